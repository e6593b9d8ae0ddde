// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.dataentity.utils;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static String nullSafeToString(Object o) {
        return o == null ? "null" : o.toString();
    }
}
