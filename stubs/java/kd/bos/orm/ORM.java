// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.orm;

/**
 * Hands out ids that no row of the host's store uses.
 */
public final class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return host.Store.get().genId();
    }

    public long[] genLongIds(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, int count) {
        return genLongIds(type.getName(), count);
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(entityName);
        }
        return ids;
    }
}
