// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Writes deep copies of objects to the host's in-memory store; new objects and entry rows get ids.
 */
public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        host.Store.get().save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] rows = new DynamicObject[dataEntities.length];
        System.arraycopy(dataEntities, 0, rows, 0, rows.length);
        return save(rows);
    }

    public static void update(DynamicObject[] dataEntities) {
        host.Store.get().save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }
}
