// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.servicehelper.coderule;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Bill numbers from a code rule: the data file's coderule section gives per entity a prefix and the next
 * serial; an entity with no rule gets an empty number.
 */
public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entityName, DynamicObject bill, String orgId) {
        JsonNode rule = host.Host.section("coderule").path(entityName);
        if (rule.isMissingNode()) {
            return "";
        }
        return rule.path("prefix").asText("") + host.Host.nextSerial(entityName, rule.path("next").asLong(1L));
    }
}
