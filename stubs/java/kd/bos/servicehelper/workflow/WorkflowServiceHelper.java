// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.EnabledProcessInfo;

/**
 * There is no workflow engine: the answers come from the data file's workflow section, which lists the
 * bill ids that have an enabled process ("enabled") and those still in a process ("inProcess").
 */
public final class WorkflowServiceHelper {
    private WorkflowServiceHelper() {
    }

    public static List<EnabledProcessInfo> getEnabledProcesses(DynamicObject bill, Object filter) {
        List<EnabledProcessInfo> out = new ArrayList<>();
        String id = String.valueOf(bill.getPkValue());
        if (listed("enabled", id)) {
            out.add(new EnabledProcessInfo(id));
        }
        return out;
    }

    public static boolean inProcess(String billId) {
        return listed("inProcess", billId);
    }

    private static boolean listed(String list, String id) {
        for (JsonNode n : host.Host.section("workflow").path(list)) {
            if (n.asText().equals(id)) {
                return true;
            }
        }
        return false;
    }
}
