/*
 * Keeps the project status of the linked approval bill in step with submitting a project audit
 * bill. For each bill, the approval bill is loaded by the id in "project". On submit the project
 * status is set, and on unsubmit it is deleted; any other operation key changes nothing.
 */
package kd.pmgt.pmas.opplugin.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;

public class ProjectAuditSubmitOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(ProjectAuditSubmitOp.class);
    protected static final String SUBMIT = "submit";
    protected static final String UN_SUBMIT = "unsubmit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the approval bill id is needed from each bill.
        e.getFieldKeys().add("project");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        String operateKey = e.getOperationKey();
        if (SUBMIT.equals(operateKey)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String proAppId = dynamicObject.getString("project");
                // Loaded by the string id as stored in the field.
                DynamicObject proApp = BusinessDataServiceHelper.loadSingle(proAppId, "pmas_pro_approval");
                ProjectApprovalHelper.setProStatus(proApp);
            }
        } else if (UN_SUBMIT.equals(operateKey)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String proAppId = dynamicObject.getString("project");
                DynamicObject proApp = BusinessDataServiceHelper.loadSingle(proAppId, "pmas_pro_approval");
                ProjectApprovalHelper.deleteProStatus(proApp);
            }
        }
    }
}
