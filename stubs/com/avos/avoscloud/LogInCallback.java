/*
 * Stand-in for LeanCloud's LogInCallback: called on the main looper with the outcome of a log-in
 * (see server/Server.java).
 */
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);
}
