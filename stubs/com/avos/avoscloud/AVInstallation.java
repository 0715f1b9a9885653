/*
 * Stand-in for LeanCloud's AVInstallation: this device's installation record in the store of
 * server/Server.java; the server pushes order changes to installations saved with "online" true.
 */
package com.avos.avoscloud;

import com.avos.avoscloud.server.Server;

public class AVInstallation extends AVObject {
    private static AVInstallation current;

    public AVInstallation() {
        className = "_Installation";
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        // New each process; the SDK keeps one id on the device.
        final String id = Server.installationId();
        if (current == null || !id.equals(current.objectId)) {
            final AVInstallation installation = new AVInstallation();
            installation.objectId = id;
            if (Background.attempt(() -> installation.load(Server.fetch("_Installation", id), 0)) != null) {
                installation.put("installationId", id);
                installation.put("deviceType", "android");
            }
            current = installation;
        }
        return current;
    }

    public String getInstallationId() {
        return getString("installationId");
    }
}
