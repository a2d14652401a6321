/*
 * Registers interest in model m1 and records each online, status and offline callback as one text
 * line, so tests can assert on both the content and the order of device events. Its
 * content-provider methods hold no data and return null or 0.
 */
package com.dortevex.life;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dortevex.life.core.DeviceServiceProvider;
import com.dortevex.life.iot.IoTService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;

/** The app's provider for robots of model m1: records each device callback as a line. */
public class RobotProvider extends DeviceServiceProvider {
    /**
     * Thread-safe, because the callbacks and the test's reads may run on different threads.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public List<String> getSupportModel() {
        // Only m1 is listed, the model the DeviceStub in these tests is created with.
        return Arrays.asList("m1");
    }

    @Override
    public void onDeviceOnline(XMPPConnection connection, String bareJid, String model, String version) {
        events.add("online " + bareJid + " " + model + " " + version);
    }

    @Override
    public void onDeviceStatusChange(XMPPConnection connection, String bareJid, IoTService service, String model, String version) {
        // The service name comes from the IoTService. For example, a command change from
        // device@localhost running m1 1.0 gives "status device@localhost command m1 1.0".
        events.add("status " + bareJid + " " + service.getService() + " " + model + " " + version);
    }

    @Override
    public void onDeviceOffline(XMPPConnection connection, String bareJid, String model, String version) {
        events.add("offline " + bareJid + " " + model + " " + version);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
