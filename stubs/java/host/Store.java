// Part of the host stand-in (not the platform itself): the in-memory store of rows per table.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * One store of rows per table. Saves write deep copies (references as ids); loads hand out fresh copies
 * whose references are resolved against the store when read. Stored rows are never changed in place, so a
 * snapshot is a copy of the maps.
 */
public final class Store {
    private static Store current = new Store();

    private Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    private long nextId = 1000L;

    public static Store get() {
        return current;
    }

    /** Starts an empty store. */
    public static void reset() {
        current = new Store();
    }

    private LinkedHashMap<Long, DynamicObject> table(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return tables.computeIfAbsent(type.getTable(), t -> new LinkedHashMap<>());
    }

    /** An unused id. */
    public synchronized long genId() {
        return nextId++;
    }

    private void seen(long id) {
        if (id >= nextId) {
            nextId = id + 1;
        }
    }

    /** A fresh copy of a row, read as the given entity, or null. */
    public synchronized DynamicObject find(String entity, long id) {
        DynamicObject row = table(entity).get(id);
        return row == null ? null : copy(row, EntityMetadataCache.getDataEntityType(entity), true);
    }

    /** Fresh copies of the rows of an entity that match every filter, ordered, at most top (top &lt;= 0: all). */
    public List<DynamicObject> query(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> rows;
        synchronized (this) {
            rows = new ArrayList<>();
            for (DynamicObject row : table(entity).values()) {
                rows.add(copy(row, type, true));
            }
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (QFilter.matchesAll(filters, row)) {
                out.add(row);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            out.sort(order(orderBy));
        }
        return top > 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> {
                Object x = QFilter.comparable(a.get(field));
                Object y = QFilter.comparable(b.get(field));
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return ((Comparable) x).compareTo(y);
            };
            c = desc ? c.reversed() : c;
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    /** Writes deep copies of the objects; new ids for rows and entry rows with id 0. */
    public synchronized void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            MainEntityType type = obj.mainType();
            assignIds(obj);
            DynamicObject stored = copy(obj, obj.getDynamicObjectType(), false);
            table(type.getName()).put((Long) stored.getPkValue(), stored);
            obj.getDataEntityState().setFromDatabase(true);
        }
    }

    private void assignIds(DynamicObject obj) {
        long id = DynamicObject.toLong(obj.getPkValue());
        if (id == 0L) {
            obj.set("id", genId());
        } else {
            seen(id);
            obj.set("id", id);
        }
        for (Object v : obj.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                    row.set("seq", seq++);
                }
            }
        }
    }

    /** Deletes rows of an entity by id; returns how many were there. */
    public synchronized int delete(String entity, Collection<Long> ids) {
        int n = 0;
        for (Long id : ids) {
            if (table(entity).remove(id) != null) {
                n++;
            }
        }
        return n;
    }

    /** Puts a preset or data-file row as it is (its id kept). */
    public synchronized void put(DynamicObject row) {
        save(new DynamicObject[]{row});
    }

    /** A copy of the maps: restoring it undoes everything written since. */
    public synchronized Map<String, LinkedHashMap<Long, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((t, rows) -> copy.put(t, new LinkedHashMap<>(rows)));
        return copy;
    }

    public synchronized void restore(Map<String, LinkedHashMap<Long, DynamicObject>> snapshot) {
        tables = new HashMap<>();
        snapshot.forEach((t, rows) -> tables.put(t, new LinkedHashMap<>(rows)));
    }

    /** The rows created, changed and deleted since a snapshot, as printable lines. */
    public synchronized List<String> changesSince(Map<String, LinkedHashMap<Long, DynamicObject>> before) {
        List<String> lines = new ArrayList<>();
        List<String> names = new ArrayList<>(tables.keySet());
        before.keySet().stream().filter(t -> !tables.containsKey(t)).forEach(names::add);
        names.sort(null);
        for (String t : names) {
            Map<Long, DynamicObject> now = tables.getOrDefault(t, new LinkedHashMap<>());
            Map<Long, DynamicObject> old = before.getOrDefault(t, new LinkedHashMap<>());
            for (Map.Entry<Long, DynamicObject> e : now.entrySet()) {
                DynamicObject was = old.get(e.getKey());
                String json = Values.json(e.getValue());
                if (was == null) {
                    lines.add("created " + e.getValue().getDynamicObjectType().getName() + " " + e.getKey() + " " + json);
                } else if (was != e.getValue() && !json.equals(Values.json(was))) {
                    lines.add("changed " + e.getValue().getDynamicObjectType().getName() + " " + e.getKey() + " " + json);
                }
            }
            for (Map.Entry<Long, DynamicObject> e : old.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    lines.add("deleted " + e.getValue().getDynamicObjectType().getName() + " " + e.getKey() + " "
                            + Values.json(e.getValue()));
                }
            }
        }
        return lines;
    }

    /**
     * A deep copy of a row as the given type; references become ids, and a loaded copy is marked as from the
     * database.
     */
    static DynamicObject copy(DynamicObject src, DynamicObjectType type, boolean loaded) {
        DynamicObject dst = new DynamicObject(type);
        Iterator<Map.Entry<String, Object>> it = src.rawValues().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> e = it.next();
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                IDataEntityProperty p = type.property(e.getKey());
                DynamicObjectType rowType = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType()
                        : rows.getDynamicObjectType();
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rowType);
                for (DynamicObject row : rows) {
                    copyRows.add(copy(row, rowType, loaded));
                }
                dst.rawValues().put(e.getKey(), copyRows);
            } else if (v instanceof DynamicObject) {
                long id = DynamicObject.toLong(((DynamicObject) v).getPkValue());
                dst.rawValues().put(e.getKey(), id == 0L ? null : Long.valueOf(id));
            } else if (v instanceof ILocaleString) {
                dst.rawValues().put(e.getKey(), LocaleString.copyOf((ILocaleString) v));
            } else if (v instanceof java.util.Date) {
                dst.rawValues().put(e.getKey(), new java.util.Date(((java.util.Date) v).getTime()));
            } else {
                dst.rawValues().put(e.getKey(), v);
            }
        }
        dst.getDataEntityState().setFromDatabase(loaded || src.getDataEntityState().getFromDatabase());
        return dst;
    }
}
