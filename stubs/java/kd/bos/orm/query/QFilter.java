// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A condition on a field or a dotted path (through references, and through entries where any row
 * matches): =, !=, &gt;, &gt;=, &lt;, &lt;=, in; joined with and/or; YEAR(field) compares the year.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        ors.add(other);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** True when the row matches every filter (null filters are passed over). */
    public static boolean matchesAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** (this and each and-ed filter) or any or-ed filter. */
    public boolean matches(DynamicObject row) {
        boolean result = matchesSelf(row);
        for (QFilter f : ands) {
            result = result && f.matches(row);
        }
        for (QFilter f : ors) {
            result = result || f.matches(row);
        }
        return result;
    }

    /**
     * The stub checks each condition against rows already held in memory, while the platform's
     * QFilter is turned into a condition of a database query.
     */
    private boolean matchesSelf(DynamicObject row) {
        String path = property;
        boolean year = false;
        if (path.toUpperCase().startsWith("YEAR(") && path.endsWith(")")) {
            year = true;
            path = path.substring(5, path.length() - 1).trim();
        }
        List<Object> found = new ArrayList<>();
        collect(row, path.toLowerCase().split("\\."), 0, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp);
        // through entries the filter matches when any row meets the condition
        for (Object v : found) {
            Object actual = year && v instanceof Date ? Integer.valueOf(yearOf((Date) v)) : v;
            if (test(actual) != negative) {
                return true;
            }
        }
        return false;
    }

    /** The values a path reaches from a row: one per entry row it passes through. */
    private static void collect(DynamicObject obj, String[] path, int i, List<Object> out) {
        if (obj == null) {
            return;
        }
        String name = path[i];
        DynamicObjectType type = obj.getDynamicObjectType();
        String kind = type.kindOf(name);
        boolean last = i == path.length - 1;
        if ("entry".equals(kind)) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
            for (DynamicObject r : rows) {
                if (last) {
                    out.add(r.getPkValue());
                } else {
                    collect(r, path, i + 1, out);
                }
            }
            return;
        }
        if (kind != null && DynamicObject.isReferenceKind(kind)) {
            if (last) {
                Object id = obj.get(name + "_id");
                out.add(id);
            } else if ("id".equals(path[i + 1]) && i + 1 == path.length - 1) {
                out.add(obj.get(name + "_id"));
            } else {
                collect(obj.getDynamicObject(name), path, i + 1, out);
            }
            return;
        }
        if (last) {
            Object v = obj.get(name);
            // an unset text equals "" alone; only an unset number or reference equals 0
            out.add(v == null && ("text".equals(kind) || "localetext".equals(kind)) ? "" : v);
        } else {
            Object v = obj.get(name);
            if (v instanceof DynamicObject) {
                collect((DynamicObject) v, path, i + 1, out);
            }
        }
    }

    /**
     * The stub handles only =, !=, <>, in, not in and the four range operators; any other
     * operator, such as like, which the platform's QFilter accepts, throws
     * IllegalArgumentException here.
     */
    private boolean test(Object actual) {
        switch (cp) {
            case "=":
                return equal(actual, value);
            case "!=":
            case "<>":
                return equal(actual, value);
            case "in":
            case "not in":
                for (Object v : asList(value)) {
                    if (equal(actual, v)) {
                        return true;
                    }
                }
                return false;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    private static List<Object> asList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> out = new ArrayList<>();
            for (long l : (long[]) value) {
                out.add(l);
            }
            return out;
        }
        return Collections.singletonList(value);
    }

    private static int yearOf(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.YEAR);
    }

    private static boolean equal(Object actual, Object expected) {
        Object a = comparable(actual);
        Object e = comparable(expected);
        if (a == null || e == null) {
            return a == null ? e == null || "".equals(e) || isZero(e) : "".equals(a);
        }
        if (a instanceof BigDecimal || e instanceof BigDecimal) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(e);
            return x != null && y != null ? x.compareTo(y) == 0 : a.toString().equals(e.toString());
        }
        if (a instanceof Boolean || e instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(e);
        }
        if (a instanceof Date || e instanceof Date) {
            return compare(a, e) == 0;
        }
        return a.toString().equals(e.toString());
    }

    private static boolean isZero(Object e) {
        BigDecimal d = toDecimal(e);
        return d != null && d.signum() == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object expected) {
        Object a = comparable(actual);
        Object e = comparable(expected);
        if (a == null || e == null) {
            return a == null ? (e == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || e instanceof Date) {
            return host.Values.toDate(a).compareTo(host.Values.toDate(e));
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(e);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return ((Comparable) a.toString()).compareTo(e.toString());
    }

    /** A value as it is compared: references and objects by id, texts by their value, numbers as decimals. */
    public static Object comparable(Object v) {
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
