/*
 * Stand-in for LeanCloud's UpdatePasswordCallback: called on the main looper with the outcome of a password change
 * (see server/Server.java).
 */
package com.avos.avoscloud;

public abstract class UpdatePasswordCallback {
    public abstract void done(AVException e);
}
