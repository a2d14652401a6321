/*
 * Runs a firmware upgrade as an IoT service. The constructor stores the model, target version and
 * URL as service values, and start() calls update() with them, registers for value changes and
 * arms a three-minute fallback. parseValue keeps the notification type and, for "finish", the
 * status flag. onValueChange acts on those fields to report the result once. A failed update, a
 * finish notification or stop() cancels the fallback and unregisters the value listener.
 */
package com.dortevex.life.iot;

import android.os.Handler;
import android.util.Log;

import org.jivesoftware.smack.XMPPConnection;

public class UpgradeService extends IoTService implements IoTService.OnValueChangeListener {

    private static final String SERVICE_NAME = "upgrade";
    private static final String NAMESPACE = "http://www.vendor.example/upgrade";

    /**
     * Holds the firmware entry this service was built from. Its JID addresses the device and the
     * other fields fill the values sent by update().
     */
    private Firmwares.FirmwareInfo info;

    public interface OnUpgradeListener {
        void startUpgrade();

        void upgradeSucess();

        void upgradeFail(final Exception e);
    }

    public OnUpgradeListener mUpgradeListener;

    public void setOnUpgradeListener(OnUpgradeListener onUpgradeListener){
        this.mUpgradeListener = onUpgradeListener;
    }

    /**
     * Type of the most recent notification, as set in parseValue and read by onValueChange.
     */
    private String type;
    private boolean status;

    public UpgradeService(XMPPConnection connection, Firmwares.FirmwareInfo info) {
        super(SERVICE_NAME, info.getJid(), connection);
        this.info = info;
        putString("model", info.getModel());
        putString("version", info.getLastVersion());
        putString("url", info.getUrl());
    }

    /**
     * A Handler built with no arguments binds to the constructing thread's Looper, so the fallback
     * runs on that thread.
     */
    private Handler mHandler = new Handler();
    // Reports the last known result when no finish notification arrives in time
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            removeOnValueChangeListener(UpgradeService.this);
            if (mUpgradeListener != null) {
                if (status) {
                    mUpgradeListener.upgradeSucess();
                } else {
                    mUpgradeListener.upgradeFail(new Exception("升级失败"));
                }
            }
        }
    };

    public void start() {
        // A result from an earlier run must not count for this one.
        status = false;
        update(new Callback() {
            @Override
            public void complete(IoTService service) {
                if (mUpgradeListener != null) {
                    mUpgradeListener.startUpgrade();
                }
            }

            @Override
            public void exception(Exception exception) {
                // When the update request fails, the fallback is cancelled so the listener does
                // not also get a later timeout failure.
                removeOnValueChangeListener(UpgradeService.this);
                mHandler.removeCallbacks(mRunnable);
                if (mUpgradeListener != null) {
                    mUpgradeListener.upgradeFail(exception);
                }
            }
        });
        addOnValueChangeListener(this);
        // The fallback fires after 3 * 60 * 1000 = 180000 ms (three minutes). If no finish
        // notification arrived by then, status is still false.
        mHandler.postDelayed(mRunnable, 3 * 60 * 1000);
    }

    @Override
    public void parseValue(IoTService service) {
        Log.d("Upgrade", "parserProperty");
        type = service.getString("type");
        // Only a "finish" notification updates status. Other types leave the previous value in
        // place.
        if (!"start".equals(type) && "finish".equals(type)) {
            status = service.getBoolean("status");
        }
    }

    public void stop() {
        // Clearing the listener silences any later callback, including the fallback's.
        mUpgradeListener = null;
        mHandler.removeCallbacks(mRunnable);
        removeOnValueChangeListener(UpgradeService.this);
    }

    @Override
    public void onValueChange(IoTService service) {
        if (mUpgradeListener != null && "finish".equals(type)) {
            if (status) {
                mUpgradeListener.upgradeSucess();
            } else {
                mUpgradeListener.upgradeFail(new Exception("升级失败"));
            }
            // Dropping the listener makes any later notification a no-op, so the result is
            // reported only once.
            mUpgradeListener = null;
            mHandler.removeCallbacks(mRunnable);
            removeOnValueChangeListener(UpgradeService.this);
        }
    }
}
