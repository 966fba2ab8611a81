/*
 * Stand-in for the host platform (kd.bos), not the platform itself: who is signed in on this
 * thread, set by the host for each call; 0 when nobody is.
 */
package kd.bos.stub;

public final class Session {

    private static final ThreadLocal<Long> USER = ThreadLocal.withInitial(() -> 0L);

    private Session() {
    }

    public static void signIn(long userId) {
        USER.set(userId);
    }

    public static long currentUserId() {
        return USER.get();
    }
}
