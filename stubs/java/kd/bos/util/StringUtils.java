// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.util;

/**
 * Null-safe string checks.
 */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
