// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.servicehelper.parameter;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * System parameters: the data file's params section, keyed "app.name" (or "name" for every app).
 */
public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** The parameter's text, or null when it is not set. */
    public static Object getParameter(String appNumber, long orgId, String name) {
        JsonNode params = host.Host.section("params");
        JsonNode v = params.path(appNumber + "." + name);
        if (v.isMissingNode() || v.isNull()) {
            v = params.path(name);
        }
        return v.isMissingNode() || v.isNull() ? null : v.asText();
    }
}
