/*
 * Stand-in for LeanCloud's FunctionCallback: called on the main looper with the outcome of a cloud function's result
 * (see server/Server.java).
 */
package com.avos.avoscloud;

public abstract class FunctionCallback<T> {
    public abstract void done(T object, AVException e);
}
