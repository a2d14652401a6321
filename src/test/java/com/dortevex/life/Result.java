/*
 * Holds the single outcome of an IoTService call: complete and exception each store their value
 * and release the latch, and await fails the test unless one of them arrived within 20 seconds.
 */
package com.dortevex.life;

import static org.junit.Assert.assertTrue;

import com.dortevex.life.iot.IoTService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An IoTService callback that a test waits on. */
public class Result implements IoTService.Callback {
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Volatile, so the waiting test thread sees a value set on the callback thread.
     */
    public volatile IoTService completed;
    public volatile Exception exception;

    @Override
    public void complete(IoTService service) {
        completed = service;
        done.countDown();
    }

    @Override
    public void exception(Exception exception) {
        this.exception = exception;
        done.countDown();
    }

    public Result await() throws InterruptedException {
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return this;
    }
}
