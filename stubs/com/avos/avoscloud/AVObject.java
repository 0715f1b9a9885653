/*
 * Stand-in for LeanCloud's AVObject: the keys of one object of a cloud class, saved to and
 * fetched from the in-process store of server/Server.java. Values that are objects or files are
 * stored as pointers and come back loaded.
 */
package com.avos.avoscloud;

import com.avos.avoscloud.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AVObject {
    private static final HashMap<String, Class<? extends AVObject>> subclasses =
            new HashMap<String, Class<? extends AVObject>>();

    String className;
    String objectId;
    final HashMap<String, Object> data = new HashMap<String, Object>();
    /** Keys put since the last save. */
    final HashSet<String> dirty = new HashSet<String>();
    private boolean fetchWhenSave;

    public AVObject() {
        AVClassName name = getClass().getAnnotation(AVClassName.class);
        className = name == null ? null : name.value();
    }

    public static void registerSubclass(Class<? extends AVObject> subclass) {
        synchronized (subclasses) {
            subclasses.put(subclass.getAnnotation(AVClassName.class).value(), subclass);
        }
    }

    static AVObject create(String className) {
        AVObject o;
        if ("_User".equals(className)) {
            o = new AVUser();
        } else if ("_Installation".equals(className)) {
            o = new AVInstallation();
        } else {
            Class<? extends AVObject> c;
            synchronized (subclasses) {
                c = subclasses.get(className);
            }
            try {
                o = c == null ? new AVObject() : c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                o = new AVObject();
            }
        }
        o.className = className;
        return o;
    }

    public String getObjectId() {
        return objectId;
    }

    public void put(String key, Object value) {
        data.put(key, value);
        dirty.add(key);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v instanceof String ? (String) v : null;
    }

    public int getInt(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(data.get(key));
    }

    @SuppressWarnings("unchecked")
    public <T extends AVObject> T getAVObject(String key) {
        Object v = data.get(key);
        return v instanceof AVObject ? (T) v : null;
    }

    public AVFile getAVFile(String key) {
        Object v = data.get(key);
        return v instanceof AVFile ? (AVFile) v : null;
    }

    public <T extends AVObject> AVRelation<T> getRelation(String key) {
        return new AVRelation<T>(this, key);
    }

    public void setFetchWhenSave(boolean fetchWhenSave) {
        this.fetchWhenSave = fetchWhenSave;
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        // The save runs at once on the calling thread, not on a background thread as in the SDK;
        // only the callback is posted to the main looper.
        final AVException e = Background.attempt(this::save);
        if (callback != null) {
            Background.post(() -> callback.done(e));
        }
    }

    /**
     * includeKeys is ignored: pointers are loaded up to two levels down whatever it names, while
     * the SDK fills in only the pointers that the include keys list.
     */
    public void fetchInBackground(String includeKeys, final GetCallback<AVObject> callback) {
        final AVException e = Background.attempt(() -> load(Server.fetch(className, objectId), 0));
        Background.post(() -> callback.done(e == null ? this : null, e));
    }

    /** Sends the keys put since the last save (saving new objects they hold first). */
    void save() throws AVException {
        HashMap<String, Object> changes = new HashMap<String, Object>();
        for (String key : dirty) {
            changes.put(key, toStore(data.get(key)));
        }
        HashMap<String, Object> saved = Server.save(className, objectId, changes);
        objectId = (String) saved.get("objectId");
        dirty.clear();
        if (fetchWhenSave) {
            load(saved, 0);
        }
    }

    /** Takes a stored record's keys, except those put and not yet saved. */
    void load(Map<String, Object> record, int depth) {
        objectId = (String) record.get("objectId");
        for (Map.Entry<String, Object> e : record.entrySet()) {
            if (!"objectId".equals(e.getKey()) && !dirty.contains(e.getKey())) {
                data.put(e.getKey(), fromStore(e.getValue(), depth));
            }
        }
    }

    private static Object fromStore(Object v, int depth) {
        if (v instanceof List) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object o : (List<?>) v) {
                list.add(fromStore(o, depth));
            }
            return list;
        }
        String cls = Server.pointerClass(v);
        if (cls == null) {
            return v;
        }
        try {
            if ("_File".equals(cls)) {
                return new AVFile(Server.fetch(cls, Server.pointerId(v)));
            }
            AVObject o = create(cls);
            o.objectId = Server.pointerId(v);
            if (depth < 2) {
                o.load(Server.fetch(cls, o.objectId), depth + 1);
            }
            return o;
        } catch (AVException e) {
            return null;
        }
    }

    private static Object toStore(Object v) throws AVException {
        if (v instanceof AVObject) {
            AVObject o = (AVObject) v;
            if (o.objectId == null || !o.dirty.isEmpty()) {
                o.save();
            }
            return Server.pointer(o.className, o.objectId);
        }
        if (v instanceof AVFile) {
            AVFile f = (AVFile) v;
            if (f.getObjectId() == null) {
                f.save();
            }
            return Server.pointer("_File", f.getObjectId());
        }
        if (v instanceof List) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object o : (List<?>) v) {
                list.add(toStore(o));
            }
            return list;
        }
        return v;
    }
}
