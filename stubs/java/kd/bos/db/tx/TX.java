// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.db.tx;

/**
 * Starts transactions on the host's in-memory store.
 */
public final class TX {
    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
