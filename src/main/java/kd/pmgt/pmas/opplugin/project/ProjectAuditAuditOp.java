/*
 * Runs the audit and unaudit operations of a project audit bill, whose "project" field holds the
 * id of a linked pmas_pro_approval bill. For unaudit, a validator first rejects bills that are
 * already linked upward, approved through an enabled workflow, or whose approval bill has a
 * reject, fail or in-progress conclusion or an approval status. The platform calls
 * beforeExecuteOperationTransaction before beginOperationTransaction. In the first step, audit
 * moves the approval bill's project status to "in approval", and unaudit removes related business,
 * status rows and budget occupation. In the second step, each bill's report statuses are written
 * back, and proposal and budget data are synced or deleted.
 */
package kd.pmgt.pmas.opplugin.project;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.pmgt.pmas.business.helper.ApproveContext;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.business.helper.ProjectAuditHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

public class ProjectAuditAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Operation keys compared with the current operation's key; any other key makes the validator
     * and both transaction handlers do nothing.
     */
    protected static final String AUDIT = "audit";
    protected static final String UNAUDIT = "unaudit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Listed fields are loaded into the bills that the validator and transaction events
        // receive; "project" is the approval bill id that every handler reads.
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("reportstatus");
        e.getFieldKeys().add("canreport");
        e.getFieldKeys().add("lastproauditid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Acts only on unaudit; every check runs, so one bill can collect several error messages.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                ExtendedDataEntity[] dataEntities = this.getDataEntities();

                switch (operateKey) {
                    case UNAUDIT:
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            this.validateAudit(dataEntity);
                        }
                        break;
                }
            }

            private void validateAudit(ExtendedDataEntity dataEntity) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();

                // A non-empty report status means a superior approval bill is already linked, as
                // the message states.
                if (!StringUtils.isEmpty(dynamicObject.getString("reportstatus"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("已有关联的上级审批单，不允许反审核。", "ProjectAuditAuditOp_0", "pmgt-pmas-opplugin", new Object[0]));
                }

                // A checked bill whose form has at least one enabled workflow process is treated
                // as workflow-approved; a checked bill with none passes this check.
                List<EnabledProcessInfo> enabledProcessInfoList = WorkflowServiceHelper.getEnabledProcesses(dynamicObject, null);
                if (StringUtils.equals(dynamicObject.getString("billstatus"), StatusEnum.CHECKED.getValue())) {
                    if (enabledProcessInfoList != null && enabledProcessInfoList.size() > 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("工作流审批通过的单据，不可反审核。", "ProjectAuditAuditOp_1", "pmgt-pmas-opplugin", new Object[0]));
                    }
                }

                //立项单不为与上级的审批状态是审批通过时 不能反审核
                String proAppId = dynamicObject.getString("project");
                // The project id is parsed to a long before loading; its repaudstatus is then
                // compared against three blocking conclusions.
                DynamicObject proApp = BusinessDataServiceHelper.loadSingle(Long.parseLong(proAppId), "pmas_pro_approval");
                if (StringUtils.equals(proApp.getString("repaudstatus"), ReportStatusEnum.REJECT.getValue())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("审批结论为“驳回”的单据，不可反审核。", "ProjectAuditAuditOp_2", "pmgt-pmas-opplugin", new Object[0]));
                }
                if (StringUtils.equals(proApp.getString("repaudstatus"), ReportStatusEnum.FAIL.getValue())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("审批结论为“不通过”的单据，不可反审核。", "ProjectAuditAuditOp_3", "pmgt-pmas-opplugin", new Object[0]));

                }
                if (StringUtils.equals(proApp.getString("repaudstatus"), ReportStatusEnum.IS_REPORT.getValue())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("审批结论为“审批中”的单据，不可反审核。", "ProjectAuditAuditOp_4", "pmgt-pmas-opplugin", new Object[0]));
                }
                // Any non-empty approvalstatus means the approval bill has entered the approval
                // flow.
                if(StringUtils.isNotEmpty(proApp.getString("approvalstatus"))){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("项目立项单已进入核准流程，不允许反审核。", "ProjectAuditAuditOp_5", "pmgt-pmas-opplugin", new Object[0]));

                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        // Dispatches each bill to beginAudit or beginUnAudit according to the operation key.
        if (AUDIT.equals(operateKey)) {
            DynamicObject[] dynamicObjects = e.getDataEntities();
            for (DynamicObject dynamicObject : dynamicObjects) {
                this.beginAudit(dynamicObject);
            }
        } else if (UNAUDIT.equals(operateKey)) {
            DynamicObject[] dynamicObjects = e.getDataEntities();
            for (DynamicObject dynamicObject : dynamicObjects) {
                this.beginUnAudit(dynamicObject);
            }
        }
    }

    /**
     * Undoes what beginAudit synced: proposal and budget data are deleted only for approval bills
     * that need no further approval and whose conclusion is already pass; both report statuses
     * then return to "in report".
     */
    private void beginUnAudit(DynamicObject dynamicObject) {
        String appProPk = dynamicObject.getString("project");
        DynamicObject appPro = BusinessDataServiceHelper.loadSingle(appProPk, "pmas_pro_approval");
        //清除投资方案相关信息
        if (!appPro.getBoolean("needapproval")) {
            if (StringUtils.equals(ReportStatusEnum.PASS.getValue(), appPro.getString("repaudstatus"))) {
                ProjectApprovalHelper.deleteProjectProposalAndBudgetDataBase(appPro);
            }
        }
        // Runs for every bill, whether or not data was deleted above.
        ProjectAuditHelper.setLastProAuditReportStatus(dynamicObject, ReportStatusEnum.IS_REPORT.getValue());
        ProjectAuditHelper.setProAppReportStatus(dynamicObject, ReportStatusEnum.IS_REPORT.getValue());
    }

    /**
     * When canreport is false this audit is the final conclusion, so the approval bill is marked
     * pass, loaded together with its bd_project record, and saved. When canreport is true, only
     * the previous audit bill is updated.
     */
    private void beginAudit(DynamicObject dynamicObject) {
        boolean canreport = dynamicObject.getBoolean("canreport");
        if (!canreport) {
            ProjectAuditHelper.setProAppReportStatus(dynamicObject, ReportStatusEnum.PASS.getValue());
            String appProPk = dynamicObject.getString("project");
            DynamicObject appPro = BusinessDataServiceHelper.loadSingle(appProPk, "pmas_pro_approval");
            ApproveContext context = new ApproveContext();
            context.setApprovePro(appPro);
            DynamicObject project = appPro.getDynamicObject("pro");
            if (project != null) {
                // The system project is loaded only when the approval bill references one;
                // otherwise the context has no system project.
                DynamicObject sysPro = BusinessDataServiceHelper.loadSingle(appPro.getDynamicObject("pro").getPkValue(), "bd_project");
                context.setSysPro(sysPro);
            }

            // Proposal, budget, project leader and downstream bills are synced only when no
            // further approval is needed.
            if (!appPro.getBoolean("needapproval")) {
                ProjectApprovalHelper.syncProjectProposalAndBudgetDataBase(appPro);
                //同步项目负责人
                ProjectApprovalHelper.synProjLeader(context.getApprovePro());
                ProjectApprovalHelper.updateDownFlowBill(context);
            }
            // Saved in both branches of the needapproval check.
            SaveServiceHelper.save(new DynamicObject[]{context.getApprovePro()});
        }
        // Every audited bill marks its previous audit bill as passed, regardless of canreport.
        ProjectAuditHelper.setLastProAuditReportStatus(dynamicObject, ReportStatusEnum.PASS.getValue());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            // Same condition as beginAudit: only final conclusions for bills that need no further
            // approval change the project status.
            case AUDIT:
                //设置项目状态为审批中
                for (DynamicObject dynamicObject : dataEntities) {
                    boolean canreport = dynamicObject.getBoolean("canreport");
                    if (!canreport) {
                        String appProPk = dynamicObject.getString("project");
                        DynamicObject appPro = BusinessDataServiceHelper.loadSingle(appProPk, "pmas_pro_approval");
                        if (!appPro.getBoolean("needapproval")) {
                            // Loads the "in approval" project status record by its enum id and
                            // assigns it before setProStatus and the save.
                            DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(ProjectStatusEnum.APPROVAL_IN.getId(), "bd_projectstatus");
                            appPro.set("prostatus", proStatus);
                            ProjectApprovalHelper.setProStatus(appPro);
                            SaveServiceHelper.save(new DynamicObject[]{appPro});
                        }
                    }
                }
                break;
            case UNAUDIT:
                for (DynamicObject dynamicObject : dataEntities) {
                    DynamicObject proApp = BusinessDataServiceHelper
                            .loadSingle(dynamicObject.get("project"), "pmas_pro_approval");
                    DynamicObject pro = proApp.getDynamicObject("pro");
                    // Runs for every bill before the needapproval skip, so bills needing approval
                    // are also checked.
                    ProjectApprovalHelper.checkOccurUnSysBiz(pro);
                    if (proApp.getBoolean("needapproval")) {
                        continue;
                    }
                    // After related business is deleted, the approval bill is reloaded so the
                    // later steps read it as stored after the deletion.
                    ProjectApprovalHelper.deleteRelateBizExclude(proApp, pro);

                    //反审核清空立项单状态表
                    proApp = BusinessDataServiceHelper
                            .loadSingle(dynamicObject.get("project"), "pmas_pro_approval");
                    // Removes every pmas_prostatus row whose proapproval matches this approval
                    // bill.
                    DeleteServiceHelper.delete("pmas_prostatus", new QFilter[]{new QFilter("proapproval", "=", proApp.getPkValue())});
                    //反审核时释放占用的预算
                    if (StringUtils.equals(BudgetCtlModeEnum.CONTROLANDADJUST.getValue(), proApp.getString("budgetcontrolmode"))) {
                        try {
                            BudgetCtrlHelper.invokeAdjustInterface(proApp, BudgetCtrlEnum.UNAUDIT);
                        } catch (Exception exception) {
                            throw new KDBizException(exception.getMessage());
                        }
                        ProjectApprovalHelper.occupyAmount(proApp, "unaudit");
                    }
                    // Runs for every bill that needs no further approval, whatever the budget
                    // control mode.
                    ProjectApprovalHelper.updateBudgetRecordField(null, proApp, "submit");
                }
                break;
        }
    }
}
