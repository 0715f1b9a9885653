/*
 * Stand-in for LeanCloud's AVUser: the user logged in on this device, and the log-in, SMS-code,
 * password and third-party calls, all served by server/Server.java.
 */
package com.avos.avoscloud;

import com.avos.avoscloud.server.Server;

import java.util.HashMap;

public class AVUser extends AVObject {
    private static AVUser current;
    private static int seenModCount = -1;

    public AVUser() {
        className = "_User";
    }

    /** A platform's account (WeChat: snsType "weixin", userId the openid) to log in with. */
    public static class AVThirdPartyUserAuth {
        final String accessToken;
        final String expiredAt;
        final String snsType;
        final String userId;

        public AVThirdPartyUserAuth(String accessToken, String expiredAt, String snsType, String userId) {
            this.accessToken = accessToken;
            this.expiredAt = expiredAt;
            this.snsType = snsType;
            this.userId = userId;
        }

        HashMap<String, Object> authData() {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("uid", userId);
            m.put("access_token", accessToken);
            m.put("expires_at", expiredAt);
            return m;
        }
    }

    /** The logged-in user, kept until logOut; it takes up the server's later changes to it. */
    public static synchronized AVUser getCurrentUser() {
        // The session is held only by the in-process store, so it ends with the process, while the
        // SDK keeps the logged-in user on the device across restarts.
        String id = Server.sessionUserId();
        if (id == null) {
            current = null;
            return null;
        }
        if (current == null || !id.equals(current.objectId)) {
            current = new AVUser();
            current.objectId = id;
            seenModCount = -1;
        }
        // Unlike the SDK, which hands back its local copy without asking the server, this reloads
        // the user from the store whenever any record has changed since the last call; keys put
        // and not yet saved are kept, and changes made on the server show up.
        if (seenModCount != Server.modCount()) {
            seenModCount = Server.modCount();
            Background.attempt(() -> current.load(Server.fetch("_User", id), 0));
        }
        return current;
    }

    public static synchronized void logOut() {
        Server.logOut();
        current = null;
    }

    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public String getMobilePhoneNumber() {
        return getString("mobilePhoneNumber");
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        put("mobilePhoneNumber", mobilePhoneNumber);
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public void updatePasswordInBackground(String oldPassword, String newPassword, final UpdatePasswordCallback callback) {
        final AVException e = Background.attempt(() -> Server.updatePassword(objectId, oldPassword, newPassword));
        Background.post(() -> callback.done(e));
    }

    public static void logInInBackground(String username, String password, LogInCallback<AVUser> callback) {
        logIn(() -> Server.logIn("username", username, password), callback);
    }

    public static void loginByMobilePhoneNumberInBackground(String phone, String password, LogInCallback<AVUser> callback) {
        logIn(() -> Server.logIn("mobilePhoneNumber", phone, password), callback);
    }

    public static void loginWithAuthData(AVThirdPartyUserAuth auth, LogInCallback<AVUser> callback) {
        logIn(() -> Server.logInWithAuthData(auth.snsType, auth.authData()), callback);
    }

    private static void logIn(Background.Work work, final LogInCallback<AVUser> callback) {
        final AVException e = Background.attempt(work);
        final AVUser user = e == null ? getCurrentUser() : null;
        Background.post(() -> callback.done(user, e));
    }

    public static void associateWithAuthData(AVUser user, AVThirdPartyUserAuth auth, final SaveCallback callback) {
        final AVException e = Background.attempt(
                () -> Server.associateAuthData(user == null ? null : user.objectId, auth.snsType, auth.authData()));
        Background.post(() -> callback.done(e));
    }

    public static void requestMobilePhoneVerifyInBackground(String phone, final RequestMobileCodeCallback callback) {
        final AVException e = Background.attempt(() -> Server.requestMobilePhoneVerify(phone));
        Background.post(() -> callback.done(e));
    }

    public static void verifyMobilePhoneInBackground(String code, final AVMobilePhoneVerifyCallback callback) {
        final AVException e = Background.attempt(() -> Server.verifyMobilePhone(code));
        Background.post(() -> callback.done(e));
    }

    public static void requestPasswordResetBySmsCodeInBackground(String phone, final RequestMobileCodeCallback callback) {
        final AVException e = Background.attempt(() -> Server.requestPasswordResetBySms(phone));
        Background.post(() -> callback.done(e));
    }

    public static void resetPasswordBySmsCodeInBackground(String code, String password, final UpdatePasswordCallback callback) {
        final AVException e = Background.attempt(() -> Server.resetPasswordBySms(code, password));
        Background.post(() -> callback.done(e));
    }

    public static void requestPasswordResetInBackground(String email, final RequestPasswordResetCallback callback) {
        final AVException e = Background.attempt(() -> Server.requestPasswordResetByEmail(email));
        Background.post(() -> callback.done(e));
    }
}
