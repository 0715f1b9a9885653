/*
 * Stand-in for LeanCloud's RequestPasswordResetCallback: called on the main looper with the outcome of a password-reset e-mail request
 * (see server/Server.java).
 */
package com.avos.avoscloud;

public abstract class RequestPasswordResetCallback {
    public abstract void done(AVException e);
}
