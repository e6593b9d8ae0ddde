// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.db.tx;

import host.Store;

/**
 * A new transaction of the calling thread on the host's in-memory store: markRollback puts back the rows it
 * wrote as they were when the handle was made; what it wrote before close stays, even if an outer
 * transaction rolls back.
 */
public class TXHandle implements AutoCloseable {
    private final Store.Tx tx = Store.get().begin();

    public void markRollback() {
        Store.get().rollback(tx);
    }

    @Override
    public void close() {
        Store.get().end(tx);
    }
}
