/*
 * Writes a report status onto a bill linked from a project audit bill: either the previous audit
 * bill (lastproauditid) or the approval bill stored in project. Both paths go through saveStatus,
 * which loads that bill by id and saves it with one field changed.
 */
package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目审批单帮助类：回写上一张项目审批单和项目立项单的上报状态
 */
public class ProjectAuditHelper {

    private ProjectAuditHelper() {
    }

    /**
     * 设置上一张项目审批单（lastproauditid）的上报状态
     *
     * @param proAudit     项目审批单
     * @param reportStatus 上报状态
     */
    public static void setLastProAuditReportStatus(DynamicObject proAudit, String reportStatus) {
        saveStatus(proAudit.getLong("lastproauditid"), "pmas_projectaudit", "reportstatus", reportStatus);
    }

    /**
     * 设置项目审批单关联的项目立项单（project）的上报审批状态
     *
     * @param proAudit     项目审批单
     * @param reportStatus 上报审批状态
     */
    public static void setProAppReportStatus(DynamicObject proAudit, String reportStatus) {
        saveStatus(proAudit.getLong("project"), "pmas_pro_approval", "repaudstatus", reportStatus);
    }

    private static void saveStatus(long billId, String entityName, String field, String status) {
        // An id of 0 means no linked bill, so nothing is loaded. A bill that cannot be found is
        // skipped without an error as well.
        DynamicObject bill = billId == 0L ? null : BusinessDataServiceHelper.loadSingle(billId, entityName);
        if (bill != null) {
            bill.set(field, status);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }
}
