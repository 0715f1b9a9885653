/*
 * Stand-in for LeanCloud's GetCallback: called on the main looper with the outcome of a fetched object
 * (see server/Server.java).
 */
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
