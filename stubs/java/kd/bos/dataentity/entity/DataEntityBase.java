// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.dataentity.entity;

/**
 * The base of data entities: a primary key and a state.
 */
public abstract class DataEntityBase {
    private final DataEntityState state = new DataEntityState();

    public abstract Object getPkValue();

    public DataEntityState getDataEntityState() {
        return state;
    }
}
