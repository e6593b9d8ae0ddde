// Part of the host stand-in (not the platform itself): the in-memory store of rows per table.
package host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * whose references are resolved against the store when read, one object per referenced row within one load.
 * Stored rows are never changed in place, so a snapshot is a copy of the maps. Each thread has its own
 * transactions: a rollback puts back the rows that the transaction wrote, and no others.
 */
public final class Store {
    private static Store current = new Store();

    private Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    private long nextId = 1000L;
    // the open transactions of each thread, innermost first: a write belongs to the innermost alone
    private final ThreadLocal<Deque<Tx>> open = ThreadLocal.withInitial(ArrayDeque::new);

    /** A transaction of one thread: the store as it began, and the rows it wrote since, per table. */
    public static final class Tx {
        private final Map<String, LinkedHashMap<Long, DynamicObject>> before;
        private final Map<String, Set<Long>> written = new HashMap<>();

        private Tx(Map<String, LinkedHashMap<Long, DynamicObject>> before) {
            this.before = before;
        }
    }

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

    // Notes a write of a row in the calling thread's innermost open transaction.
    private void wrote(String entity, Long id) {
        Tx tx = open.get().peek();
        if (tx != null) {
            tx.written.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getTable(), t -> new HashSet<>()).add(id);
        }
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
    public DynamicObject find(String entity, long id) {
        return find(entity, id, new HashMap<>());
    }

    /** A fresh copy of a row, or null; its references are resolved within the scope of a load. */
    public synchronized DynamicObject find(String entity, long id, Map<String, DynamicObject> scope) {
        DynamicObject row = table(entity).get(id);
        return row == null ? null : copy(row, EntityMetadataCache.getDataEntityType(entity), scope);
    }

    /** Fresh copies of the rows of an entity that match every filter, ordered, at most top (top &lt;= 0: all). */
    public List<DynamicObject> query(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> rows;
        Map<String, DynamicObject> scope = new HashMap<>();
        synchronized (this) {
            rows = new ArrayList<>();
            for (DynamicObject row : table(entity).values()) {
                rows.add(copy(row, type, scope));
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
            DynamicObject stored = copy(obj, obj.getDynamicObjectType(), null);
            table(type.getName()).put((Long) stored.getPkValue(), stored);
            wrote(type.getName(), (Long) stored.getPkValue());
            obj.getDataEntityState().setFromDatabase(true);
        }
    }

    /** Gives an object with id 0, and each of its entry rows with id 0, a new id; numbers the entry rows. */
    void assignIds(DynamicObject obj) {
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
                wrote(entity, id);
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

    /** Begins a transaction of the calling thread, inside any it has open. */
    public synchronized Tx begin() {
        Tx tx = new Tx(snapshot());
        open.get().push(tx);
        return tx;
    }

    /** Ends a transaction of the calling thread: what it wrote stays. */
    public void end(Tx tx) {
        open.get().remove(tx);
    }

    /**
     * Undoes what a transaction wrote: those rows are put back as they were when it began. What other
     * transactions and threads wrote stays.
     */
    public synchronized void rollback(Tx tx) {
        tx.written.forEach((t, ids) -> {
            Map<Long, DynamicObject> now = tables.getOrDefault(t, new LinkedHashMap<>());
            LinkedHashMap<Long, DynamicObject> rows = new LinkedHashMap<>();
            tx.before.getOrDefault(t, new LinkedHashMap<>()).forEach((id, row) -> {
                if (ids.contains(id) || now.containsKey(id)) {
                    rows.put(id, ids.contains(id) ? row : now.get(id));
                }
            });
            now.forEach((id, row) -> {
                if (!ids.contains(id)) {
                    rows.putIfAbsent(id, row);
                }
            });
            tables.put(t, rows);
        });
        tx.written.clear();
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
     * A deep copy of a row as the given type; references become ids. A loaded copy (scope not null) is marked
     * as from the database and resolves its references within the scope of its load.
     */
    static DynamicObject copy(DynamicObject src, DynamicObjectType type, Map<String, DynamicObject> scope) {
        boolean loaded = scope != null;
        DynamicObject dst = new DynamicObject(type);
        dst.setLoadScope(scope);
        List<Map.Entry<String, Object>> values;
        // another thread may be setting values of the object being saved
        synchronized (src.rawValues()) {
            values = new ArrayList<>(src.rawValues().entrySet());
        }
        for (Map.Entry<String, Object> e : values) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                IDataEntityProperty p = type.property(e.getKey());
                DynamicObjectType rowType = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType()
                        : rows.getDynamicObjectType();
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rowType);
                for (DynamicObject row : rows) {
                    copyRows.add(copy(row, rowType, scope));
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
