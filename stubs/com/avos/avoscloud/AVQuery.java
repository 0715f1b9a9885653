/*
 * Stand-in for LeanCloud's AVQuery: finds every stored object of a class, or the objects of a
 * relation (pointers always come loaded, so include has nothing to add).
 */
package com.avos.avoscloud;

import com.avos.avoscloud.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AVQuery<T extends AVObject> {
    private final String className;
    private List<T> held;

    public AVQuery(String className) {
        this.className = className;
    }

    AVQuery(List<T> held) {
        this((String) null);
        this.held = held;
    }

    public static <T extends AVObject> AVQuery<T> getQuery(String className) {
        return new AVQuery<T>(className);
    }

    public AVQuery<T> include(String key) {
        return this;
    }

    @SuppressWarnings("unchecked")
    public void findInBackground(final FindCallback<T> callback) {
        final ArrayList<T> list = new ArrayList<T>();
        if (held != null) {
            list.addAll(held);
        } else {
            // No limit here; SDK queries return at most 100 by default.
            for (HashMap<String, Object> record : Server.find(className)) {
                AVObject o = AVObject.create(className);
                o.load(record, 0);
                list.add((T) o);
            }
        }
        Background.post(() -> callback.done(list, null));
    }
}
