// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Queries on the host's in-memory store that return flat rows keyed by the selected names.
 */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !host.Store.get().query(entityName, filters, null, 1).isEmpty();
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        DynamicObjectType flat = new DynamicObjectType(entityName, entityName);
        DynamicObjectCollection out = new DynamicObjectCollection(flat);
        List<DynamicObject> rows = host.Store.get().query(entityName, filters, orderBy, top);
        for (DynamicObject row : rows) {
            DynamicObject item = new DynamicObject(flat);
            for (String field : selectFields.split(",")) {
                String[] parts = field.trim().split("\\s+(?i:as)\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                Object v = row.get(parts[0]);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                }
                item.rawValues().put((parts.length > 1 ? parts[1] : parts[0]).toLowerCase(), v);
            }
            out.add(item);
        }
        return out;
    }
}
