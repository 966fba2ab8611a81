/*
 * Stand-in for the host platform (kd.bos), not the platform itself: transactions on the stand-in's
 * database.
 */
package kd.bos.db.tx;

public class TX {

    /** Joins the transaction of this thread, or begins one that the handle commits on close. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
