/*
 * Stand-in for LeanCloud's AVUtils: copies a map's entries into an AVObject as they are.
 */
package com.avos.avoscloud;

import java.util.Map;

public class AVUtils {
    public static void copyPropertiesFromMapToAVObject(Map<String, Object> map, AVObject object) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            object.put(e.getKey(), e.getValue());
        }
    }
}
