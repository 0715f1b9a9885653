/*
 * Stand-in for LeanCloud's SaveCallback: called on the main looper with the outcome of a save
 * (see server/Server.java).
 */
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
