/*
 * Stand-in for the host platform (kd.bos), not the platform itself: users. The current user is the
 * one the host signed in for this call (kd.bos.stub.Session), 0 when nobody is.
 */
package kd.bos.servicehelper.user;

import kd.bos.stub.Session;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return Session.currentUserId();
    }
}
