/*
 * Records a "reject" conclusion on project audit bills inside the operation transaction. Each bill
 * writes REJECT to its previous audit bill and linked approval bill. For approval bills needing no
 * further approval, it returns budget occupation with the "reject" action and marks the budget
 * record as refused. The bill is then set to checked, with the current user as auditor and the
 * current time as audit date, and updated.
 */
package kd.pmgt.pmas.opplugin.project;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.business.helper.ProjectAuditHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;

public class ProjectAuditRejectOp extends AbstractOperationServicePlugIn {
    protected static final String REJECT = "reject";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // billstatus, auditor and auditdate are loaded because beginReject writes them before the
        // update.
        e.getFieldKeys().add("canreport");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("lastproauditid");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        if (REJECT.equals(operateKey)) {
            DynamicObject[] dynamicObjects = e.getDataEntities();
            for (DynamicObject dynamicObject : dynamicObjects) {
                this.beginReject(dynamicObject);
            }
        }
    }

    private void beginReject(DynamicObject dynamicObject) {
        ProjectAuditHelper.setLastProAuditReportStatus(dynamicObject, ReportStatusEnum.REJECT.getValue());
        ProjectAuditHelper.setProAppReportStatus(dynamicObject, ReportStatusEnum.REJECT.getValue());
        String proAppId = dynamicObject.getString("project");
        // The approval bill is loaded only when a project id is present; the two status helpers
        // above run either way.
        if (!StringUtils.isEmpty(proAppId)) {
            DynamicObject proApp = BusinessDataServiceHelper.loadSingle(Long.parseLong(proAppId), "pmas_pro_approval");
            boolean needapproval = proApp.getBoolean("needapproval");
            if (!needapproval) {
                ProjectApprovalHelper.returnOccupyAmtAndClearRecord(proApp, "reject", "unsubmitoccupy");
                ProjectApprovalHelper.updateBudgetRecordField(null, proApp, "auditrefuse");
            }
        }
        // Checked status is set although the conclusion is reject, so the bill counts as audited.
        dynamicObject.set("billstatus", StatusEnum.CHECKED.getValue());
        dynamicObject.set("auditor", RequestContext.get().getUserId());
        dynamicObject.set("auditdate", new Date());
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }
}
