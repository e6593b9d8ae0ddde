// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Deletes rows from the host's in-memory store, by filters or by ids.
 */
public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : host.Store.get().query(entityName, filters, null, -1)) {
            ids.add(DynamicObject.toLong(row.getPkValue()));
        }
        return host.Store.get().delete(entityName, ids);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        List<Long> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(DynamicObject.toLong(pk));
        }
        host.Store.get().delete(type.getName(), ids);
    }
}
