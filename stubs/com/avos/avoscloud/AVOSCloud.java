/*
 * Stand-in for LeanCloud's AVOSCloud: initialize hands the application context to the in-process
 * backend (server/Server.java); SMS codes are checked there.
 */
package com.avos.avoscloud;

import android.content.Context;

import com.avos.avoscloud.server.Server;

public class AVOSCloud {
    /**
     * The id and key are ignored.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        Server.init(context);
    }

    public static void verifySMSCodeInBackground(String code, String phone, final AVMobilePhoneVerifyCallback callback) {
        final AVException e = Background.attempt(() -> Server.verifySmsCode(phone, code));
        Background.post(() -> callback.done(e));
    }
}
