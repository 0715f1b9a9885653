/*
 * Stand-in for LeanCloud's AVFile: a saved file is kept in the app's files folder by
 * server/Server.java and its URL is a file: URL.
 */
package com.avos.avoscloud;

import com.avos.avoscloud.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class AVFile {
    private final String name;
    private byte[] bytes;
    private String objectId;
    private String url;

    private AVFile(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    AVFile(Map<String, Object> record) {
        this((String) record.get("name"), null);
        objectId = (String) record.get("objectId");
        url = (String) record.get("url");
    }

    public static AVFile withFile(String name, File file) throws FileNotFoundException, IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return new AVFile(name, in.readAllBytes());
        } finally {
            in.close();
        }
    }

    public void saveInBackground(final SaveCallback callback) {
        // The SDK uploads on a background thread; here the file is written at once on the calling
        // thread, and only the callback waits for the main looper.
        final AVException e = Background.attempt(this::save);
        Background.post(() -> callback.done(e));
    }

    void save() throws AVException {
        if (objectId != null) {
            return;
        }
        Map<String, Object> record = Server.saveFile(name, bytes);
        objectId = (String) record.get("objectId");
        url = (String) record.get("url");
        bytes = null;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getUrl() {
        return url;
    }
}
