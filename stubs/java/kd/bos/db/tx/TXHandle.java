// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A transaction on the host's in-memory store: markRollback puts the store back as it was when the handle
 * was made.
 */
public class TXHandle implements AutoCloseable {
    private final Map<String, LinkedHashMap<Long, DynamicObject>> snapshot = host.Store.get().snapshot();

    public void markRollback() {
        host.Store.get().restore(snapshot);
    }

    @Override
    public void close() {
        // nothing is held open
    }
}
