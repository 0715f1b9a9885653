/*
 * Stand-in for LeanCloud's FindCallback: called on the main looper with the outcome of a query's objects
 * (see server/Server.java).
 */
package com.avos.avoscloud;

public abstract class FindCallback<T extends AVObject> {
    public abstract void done(java.util.List<T> objects, AVException e);
}
