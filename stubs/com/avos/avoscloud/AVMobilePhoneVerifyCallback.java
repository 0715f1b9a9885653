/*
 * Stand-in for LeanCloud's AVMobilePhoneVerifyCallback: called on the main looper with the outcome of an SMS code check
 * (see server/Server.java).
 */
package com.avos.avoscloud;

public abstract class AVMobilePhoneVerifyCallback {
    public abstract void done(AVException e);
}
