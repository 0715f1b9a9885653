/*
 * Part of the LeanCloud SDK stand-in: runs a store call at once and hands its outcome to the
 * caller's callback later, on the main looper, as the SDK's *InBackground calls do.
 */
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

final class Background {
    interface Work {
        void run() throws AVException;
    }

    private Background() {
    }

    static AVException attempt(Work work) {
        try {
            work.run();
            return null;
        } catch (AVException e) {
            return e;
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
