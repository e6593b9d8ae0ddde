// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * A row of an entity: values by property name, converted to the declared type on set. A dotted name reads
 * through references, "x_id" gives a reference's id, and a reference held as an id is resolved against the
 * store when it is read.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    // synchronized: a pool thread may set values of an object that the store is copying
    private final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<>());
    // the references resolved within one load, one object per referenced row (null: each read loads anew)
    private Map<String, DynamicObject> loadScope;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Shares one object per referenced row among the objects of one load. */
    public void setLoadScope(Map<String, DynamicObject> scope) {
        this.loadScope = scope;
    }

    /** The values as set, by property name (references as objects or ids). */
    public Map<String, Object> rawValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && values.containsKey(name.toLowerCase())) {
            // a flat query row keeps its selected paths as names
            return values.get(name.toLowerCase());
        }
        if (dot > 0) {
            String head = name.substring(0, dot);
            Object value = get(head);
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).get(name.substring(dot + 1));
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                return rows.isEmpty() ? null : rows.get(0).get(name.substring(dot + 1));
            }
            return null;
        }
        String key = name.toLowerCase();
        if ("id".equals(key)) {
            return getPkValue();
        }
        String kind = type.kindOf(key);
        if (kind == null && key.endsWith("_id")) {
            String refName = key.substring(0, key.length() - 3);
            String refKind = type.kindOf(refName);
            if (refKind != null && isReferenceKind(refKind)) {
                Object ref = values.get(refName);
                if (ref instanceof DynamicObject) {
                    return ((DynamicObject) ref).getPkValue();
                }
                return ref == null ? Long.valueOf(0L) : ref;
            }
        }
        if ("entry".equals(kind)) {
            return getDynamicObjectCollection(key);
        }
        if (kind != null && isReferenceKind(kind)) {
            return getDynamicObject(key);
        }
        Object v = values.get(key);
        return v == null && kind != null ? defaultOf(kind) : v;
    }

    /** The value an unset property of a kind reads as: decimal ZERO, boolean false, long/int 0, else null. */
    public static Object defaultOf(String kind) {
        switch (kind) {
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "long":
                return 0L;
            case "integer":
                return 0;
            default:
                return null;
        }
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        values.put(key, convert(type.kindOf(key), value, key));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        return toLong(v);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null ? null : (Date) convert("date", v, name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString text = new LocaleString(v == null ? null : v.toString());
        if (name.indexOf('.') < 0 && "localetext".equals(type.kindOf(name.toLowerCase()))) {
            values.put(name.toLowerCase(), text);
        }
        return text;
    }

    public DynamicObject getDynamicObject(String name) {
        if (name.indexOf('.') > 0) {
            Object v = get(name);
            return v instanceof DynamicObject ? (DynamicObject) v : null;
        }
        String key = name.toLowerCase();
        Object v = values.get(key);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        String kind = type.kindOf(key);
        if (kind == null || !isReferenceKind(kind)) {
            return null;
        }
        // This stub resolves references lazily. A reference set as an id is looked up in the
        // host's in-memory Store the first time it is read, and the object found then replaces the
        // id in the values, so later reads return that same object. When a load scope is set, the
        // objects of one load share one object per kind and id, keyed as the kind, a space and the
        // id. The platform does not read its store from a getter like this.
        DynamicObject ref;
        if (loadScope == null) {
            ref = host.Store.get().find(kind, toLong(v));
        } else {
            synchronized (loadScope) {
                String at = kind + " " + toLong(v);
                ref = loadScope.get(at);
                if (ref == null) {
                    ref = host.Store.get().find(kind, toLong(v), loadScope);
                    loadScope.put(at, ref);
                }
            }
        }
        values.put(key, ref);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase();
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty p = type.property(key);
        DynamicObjectType itemType = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType()
                : new DynamicObjectType(key, key);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
        values.put(key, rows);
        return rows;
    }

    /** True when a schema kind names another entity. */
    public static boolean isReferenceKind(String kind) {
        return !DynamicObjectType.SCALAR_KINDS.contains(kind);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    /**
     * Converts a value to a schema kind: numbers and strings to decimals, "0"/"1"/true to booleans,
     * "2026-05-01" to dates, ids to references (kept as ids until read).
     */
    @SuppressWarnings("unchecked")
    private Object convert(String kind, Object value, String key) {
        if (value == null || kind == null) {
            return value;
        }
        switch (kind) {
            case "text":
                return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
            case "localetext":
                if (value instanceof ILocaleString) {
                    return value;
                }
                if (value instanceof Map) {
                    LocaleString text = new LocaleString();
                    Map<String, Object> map = (Map<String, Object>) value;
                    text.setLocaleValue_zh_CN((String) map.get("zh_CN"));
                    text.setLocaleValue_zh_TW((String) map.get("zh_TW"));
                    text.setLocaleValue_en((String) map.get("en"));
                    return text;
                }
                return new LocaleString(value.toString());
            case "decimal":
                return "".equals(value) ? null : value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "integer":
                return (int) toLong(value);
            case "long":
                return toLong(value);
            case "boolean":
                return toBoolean(value);
            case "date":
                return host.Values.toDate(value);
            case "entry":
                DynamicObjectCollection rows = getDynamicObjectCollection(key);
                if (value != rows) {
                    rows.clear();
                    for (Object row : (Collection<Object>) value) {
                        rows.add((DynamicObject) row);
                    }
                }
                return rows;
            default:
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = toLong(value);
                return id == 0L ? null : Long.valueOf(id);
        }
    }

    /** The main entity type of an object loaded from or bound for the store. */
    public MainEntityType mainType() {
        return type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
