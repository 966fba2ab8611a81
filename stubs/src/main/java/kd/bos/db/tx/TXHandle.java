/*
 * Stand-in for the host platform (kd.bos), not the platform itself: a transaction handle; closing the
 * handle that began the transaction commits it.
 */
package kd.bos.db.tx;

import kd.bos.stub.Database;

public class TXHandle implements AutoCloseable {

    private final boolean owner = Database.begin();

    @Override
    public void close() {
        Database.end(owner, true);
    }
}
