/*
 * Stand-in for LeanCloud's AVCloud: runs the app's cloud functions in server/Server.java and hands
 * the result (HashMap, ArrayList, Integer, Boolean or String) to the callback on the main looper.
 */
package com.avos.avoscloud;

import android.util.Log;

import com.avos.avoscloud.server.Server;

import java.util.HashMap;
import java.util.Map;

public class AVCloud {
    /**
     * Ignored here; the SDK picks its cloud environment with it.
     */
    public static void setProductionMode(boolean productionMode) {
    }

    @SuppressWarnings("unchecked")
    public static <T> void callFunctionInBackground(String name, Map<String, ?> params, final FunctionCallback<T> callback) {
        Object result = null;
        AVException error = null;
        try {
            result = Server.call(name, params == null ? new HashMap<String, Object>() : params);
        } catch (AVException e) {
            error = e;
        } catch (RuntimeException e) {
            Log.e("AVCloud", name + " failed", e);
            error = new AVException(1, "服务器错误，请稍后再试");
        }
        final T r = (T) result;
        final AVException e = error;
        if (callback != null) {
            Background.post(() -> callback.done(r, e));
        }
    }
}
