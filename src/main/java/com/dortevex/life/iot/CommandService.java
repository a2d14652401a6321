/*
 * Sends a device restore command through the inherited IoT service, registered under the service
 * name command.
 */
package com.dortevex.life.iot;

import org.jivesoftware.smack.XMPPConnection;

public class CommandService extends IoTService{

    public static final String SERVICE_NAEM = "command";

    public CommandService(String jid, XMPPConnection connection) {
        super(SERVICE_NAEM, jid, connection);
    }

    public void restore(Callback callback){
        // The flag is set before update is called.
        putBoolean("restore", true);
        update(callback);
    }
}
