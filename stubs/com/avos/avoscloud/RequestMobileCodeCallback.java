/*
 * Stand-in for LeanCloud's RequestMobileCodeCallback: called on the main looper with the outcome of an SMS code request
 * (see server/Server.java).
 */
package com.avos.avoscloud;

public abstract class RequestMobileCodeCallback {
    public abstract void done(AVException e);
}
