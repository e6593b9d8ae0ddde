// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.dataentity.entity;

/**
 * Where a data entity came from.
 */
public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
