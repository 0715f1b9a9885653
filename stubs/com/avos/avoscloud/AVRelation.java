/*
 * Stand-in for LeanCloud's AVRelation: the objects added are kept as a list under the key of the
 * parent object and saved with it.
 */
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.List;

public class AVRelation<T extends AVObject> {
    private final AVObject parent;
    private final String key;

    AVRelation(AVObject parent, String key) {
        this.parent = parent;
        this.key = key;
    }

    @SuppressWarnings("unchecked")
    public void add(T object) {
        Object v = parent.get(key);
        List<Object> list = v instanceof List ? new ArrayList<Object>((List<Object>) v) : new ArrayList<Object>();
        if (!list.contains(object)) {
            list.add(object);
        }
        parent.put(key, list);
    }

    /** A query for the objects this relation holds. */
    @SuppressWarnings("unchecked")
    public AVQuery<T> getQuery() {
        Object v = parent.get(key);
        return new AVQuery<T>(v instanceof List ? (List<T>) v : new ArrayList<T>());
    }
}
