/*
 * Runs the operation hooks for pmas_pro_approval bills: it names the fields to load, adds a
 * validator whose checks depend on the operation key, and then, per bill and per operation key,
 * keeps budget records in pmco_budgetrecord, project status, warning lights and the linked
 * approval apply in step. The needapproval, isreport and budgetcontrolmode fields of each bill
 * pick the branch in the hooks, and the same needapproval flag leads to opposite handling under
 * different keys. Budget records are written in beforeExecuteOperationTransaction, most status and
 * write-back work happens in beginOperationTransaction, and budget occupation for the submit
 * family runs in endOperationTransaction. Database work is done directly through
 * ProjectApprovalHelper, BudgetCtrlHelper and the service helpers, and some saves run in their own
 * TX.requiresNew transaction.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.form.i18n.MMPMsgUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.pmgt.pmas.business.helper.ApproveContext;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.DocuimentTypeEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.IndexWarnLightEnum;
import kd.pmgt.pmbs.common.enums.InvestBudgetEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;
import kd.pmgt.pmbs.common.thread.PmgtThreadPools;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.TimeUtils;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no instance state besides the static logger and key constants; every hook reads and
 * changes only the bills in its event arguments, and batches of several bills are handled bill by
 * bill in a loop.
 */
public class ProjectApproveOp extends AbstractOperationServicePlugIn {
    /**
     * Written to only by the error handler of the asynchronous audit task, which logs the failure
     * message before turning it into a KDBizException.
     */
    private static final Log logger = LogFactory.getLog(ProjectApproveOp.class);

    /**
     * Entity key for project status records; the audit and approvalconfirm branches load the
     * APPROVAL_IN status through it by id, while afterAuditRefuse queries the same entity by
     * number.
     */
    private static final String PROSTATUS_FORM_KEY = "bd_projectstatus";

    /**
     * Field key of the enterprise budget control mode: NOTCONTROL makes saveBudgetRecord and
     * deleteBudgetRecord return at once, CONTROLANDADJUST turns on the adjust-interface calls and
     * split checks, and CONTROLANDOCCUPY requires real budget rows.
     */
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";
    public static final String PROJECT_COST_CONTROL = "projectcostcontrol";
    /**
     * Marks a reported bill; reported bills skip the budget return on unaudit, keep their warning
     * lights and budget record there, and stop before afterAudit in the audit branch.
     */
    public static final String ISREPORT = "isreport";
    public static final String REALBUDGETENTRY = "realbudgetentry";

    /**
     * Operation keys compared against getOperationKey in the hooks and in the validator; plain
     * submit, save, audit, unaudit, unsubmit and auditrefuse are written as literals instead.
     */
    private static final String OPERATION_APPROVAL_SUBMIT = "approvalsubmit";
    private static final String OPERATION_REPORT_SUBMIT = "reportsubmit";
    private static final String OPERATION_APPROVAL_CONFIRM = "approvalconfirm";
    private static final String OPERATION_APPROVAL_REFUSE = "approvalrefuse";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("pro");     //立项关联项目
        e.getFieldKeys().add("billname");     //立项名称
        e.getFieldKeys().add("billno");  //立项编号
        e.getFieldKeys().add("parentpro");   //上级项目
        e.getFieldKeys().add("budgetctrl");  //计划预算归口
        e.getFieldKeys().add("budgetcontrolmode");  //企业预算控制方式
        e.getFieldKeys().add("projectcostcontrol");  //项目成本控制方式
        e.getFieldKeys().add("budgetpro");  //预算项目
        e.getFieldKeys().add("budgetpronumber");  //预算项目编号
        e.getFieldKeys().add("budgetproname");  //预算项目名称
        e.getFieldKeys().add("budgetperiod");  //预算期间
        e.getFieldKeys().add("proleader"); //项目经理
        e.getFieldKeys().add("syscreateorg");
        e.getFieldKeys().add("org"); //立项组织
        e.getFieldKeys().add("outamount"); //立项金额
        e.getFieldKeys().add("currencyfield"); //币种
        e.getFieldKeys().add("prostatus"); //状态
        e.getFieldKeys().add("planbegindate"); //计划开始日期
        e.getFieldKeys().add("planenddate"); //计划完成日期
        e.getFieldKeys().add("leaderconttype"); //委托类型
        e.getFieldKeys().add("budgetout"); //支出预算分录
        e.getFieldKeys().add("budgetout"); //支出预算分录
        e.getFieldKeys().add("budgetout.pid");   //支出预算分录
        e.getFieldKeys().add("outitem");   //支出预算明细预算项
        e.getFieldKeys().add("bdoutamount");   //支出预算明细预算金额
        e.getFieldKeys().add("outbudsumamount");   //支出预算明细预算汇总金额
        e.getFieldKeys().add("promanager");   //项目管理组织
        e.getFieldKeys().add("kind");   //项目分类
        e.getFieldKeys().add("fundsourceentry");   //资金来源分录
        e.getFieldKeys().add("amount");   //资金来源分录.金额
        e.getFieldKeys().add("sumamount");   //资金来源分录.总金额
        e.getFieldKeys().add("ischarge");   //项目团队.是否负责人
        e.getFieldKeys().add("teamrole");   //项目团队.角色
        e.getFieldKeys().add("teamuser");   //项目团队.人员
        e.getFieldKeys().add("teamtelno");   //项目团队分录.联系电话
        e.getFieldKeys().add("teamdescription");   //项目团队分录.说明
        e.getFieldKeys().add("isreport");   //是否上报
        e.getFieldKeys().add("reportorg");
        e.getFieldKeys().add("repaudstatus");
        e.getFieldKeys().add("splittype");  //预算分摊方式
        e.getFieldKeys().add("projectapplydate");  //项目申请日期
        e.getFieldKeys().add("upfile");  //项目分类控制附件
        e.getFieldKeys().add("teamouterstaffentity");   //项目团队-外部人员
        e.getFieldKeys().add("outerteamuser");    //项目团队-外部人员
        e.getFieldKeys().add("outteamrole");    //项目团队-外部人员
        e.getFieldKeys().add("outerteamtelno");    //项目团队-外部人员
        e.getFieldKeys().add("outteampartner");   //外部团队字段
        e.getFieldKeys().add("outroleobj");  //角色
        e.getFieldKeys().add("outbizpartner");
        e.getFieldKeys().add("outerteamdescription");
        e.getFieldKeys().add("proappteamentity");  //项目团队
        e.getFieldKeys().add("projectapplydate");     //项目申请日期
        e.getFieldKeys().add("outamount");//立项金额
        e.getFieldKeys().add("budgetstage");//预算阶段
        // These are the columns setBudgetRecordFieldValue copies row by row from the bill into the
        // budget record.
        e.getFieldKeys().add(REALBUDGETENTRY);//实际支出预算分录
        e.getFieldKeys().add("realbudgetentry.seq");//序号
        e.getFieldKeys().add("realbudgetentry.realprobudgetname");//实际支出预算项目名称
        e.getFieldKeys().add("realbudgetentry.realbudgetitem");//实际支出预算分录项目
        e.getFieldKeys().add("realbudgetentry.realundertakeorg");//实际承接组织
        e.getFieldKeys().add("realbudgetentry.realundertakeperiod");//实际占用日期
        e.getFieldKeys().add("realbudgetentry.realproname");//实际项目名称
        e.getFieldKeys().add("realbudgetentry.realpronumber");//实际项目编号
        e.getFieldKeys().add("realbudgetentry.realproid");//实际项目id
        e.getFieldKeys().add("realbudgetentry.realundertakeamt");//实际金额
        // Split rows read by checkBudgetControlMode and checkBudgetCtrlMode: their amounts are
        // summed against proyearbudgetamt, and item, organisation, period and project form the
        // duplicate key.
        e.getFieldKeys().add("controlinfoentry");//预算管控分录
        e.getFieldKeys().add("controlinfoentry.seq");//序号
        e.getFieldKeys().add("controlinfoentry.ctrloutitem");//预算项目
        e.getFieldKeys().add("controlinfoentry.ctrloutitemname");//预算项目名称
        e.getFieldKeys().add("controlinfoentry.undertakeorg");//承接组织
        e.getFieldKeys().add("controlinfoentry.undertakeperiod");//承接期间
        e.getFieldKeys().add("controlinfoentry.entryproname");//项目名称
        e.getFieldKeys().add("controlinfoentry.entrypronumber");//项目编号
        e.getFieldKeys().add("controlinfoentry.entryproid");//项目Id
        e.getFieldKeys().add("controlinfoentry.undertakeamt");//承接金额
        e.getFieldKeys().add("budgetout.seq");//序号
        e.getFieldKeys().add("workentity");//量化目标（投资协议）
        e.getFieldKeys().add("projectstage");//项目阶段
        e.getFieldKeys().add("workitem");//工作项（投资协议）
        e.getFieldKeys().add("keyitem");//关键节点（投资协议）
        e.getFieldKeys().add("sysbill");//系统单据
        e.getFieldKeys().add("keypropconfig");//重点项目配置（投资协议）
        e.getFieldKeys().add("keypropertyid");//投资协议单据id（投资协议）
        e.getFieldKeys().add("estimateendtime");//预计完成时间
        e.getFieldKeys().add("supervisionid");//督办单id
        e.getFieldKeys().add("hiddendata");//附加数据
        e.getFieldKeys().add("pmbs_prokindctrlsetting");//项目分类
        e.getFieldKeys().add("declarevalue");//申报值
        e.getFieldKeys().add("standardindex");//达标值
        e.getFieldKeys().add("indexwarnlight");//指标预警灯

        // approvalstatus and needapproval steer the approval-submit, confirm and refuse branches;
        // needapproval is read by most branches of every transaction hook.
        e.getFieldKeys().add("approvalstatus");        //单据审批状态
        e.getFieldKeys().add("needapproval");  //是否需要审批
        e.getFieldKeys().add("proyearbudgetamt");   //项目立项年度金额
        e.getFieldKeys().add("sourceamount");   //资金来源分录.金额
        e.getFieldKeys().add("sourcesumamount");   //资金来源分录.总金额
        e.getFieldKeys().add("projcetbugamt");   //项目立项金额
        e.getFieldKeys().add("probudgetctrl");
        e.getFieldKeys().add("proaddress");
        e.getFieldKeys().add("department");
        e.getFieldKeys().add("approvalapply");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("isupdateflow");
        e.getFieldKeys().add("purchaseplanentry");
        e.getFieldKeys().add("purchaseprice");
        e.getFieldKeys().add("purchaseamount");
        e.getFieldKeys().add("purchasebaseunit");
        e.getFieldKeys().add("purchasegroup");
        e.getFieldKeys().add("purchaseqty");
        e.getFieldKeys().add("purchasematerial");
        e.getFieldKeys().add("purchasedescription");
        e.getFieldKeys().add("purchasescale");
        e.getFieldKeys().add("isneedpurchaseplan");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            switch (operationKey) {
                // Plain submit of a bill that needs approval writes no budget record here;
                // approvalsubmit and reportsubmit write it.
                case "submit": {
                    //标识是否需要审批
                    boolean needApproval = dataEntity.getBoolean("needapproval");
                    //申报审批
                    if (needApproval) {
                        continue;
                    }
                    //未触发审批流直接保存预算记录
                    saveBudgetRecord(dataEntity);
                    break;

                }


                // saveBudgetRecord runs before needapproval is read, so even a bill that needs no
                // approval gets its budget record here; only a bill that needs approval is set to
                // ONGOING and saved at once.
                case OPERATION_APPROVAL_SUBMIT: {
                    saveBudgetRecord(dataEntity);
                    //标识是否需要审批
                    boolean needApproval = dataEntity.getBoolean("needapproval");
                    //不需要审批则无操作
                    if (!needApproval) {
                        continue;
                    }
                    dataEntity.set("approvalstatus", ApprovalStatusEnum.ONGOING.getValue());
                    SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                    break;
                }
                // Same record write as approvalsubmit, but a bill that needs approval is saved
                // without changing its approvalstatus.
                case OPERATION_REPORT_SUBMIT: {
                    saveBudgetRecord(dataEntity);
                    //标识是否需要审批
                    boolean needApproval = dataEntity.getBoolean("needapproval");
                    //不需要审批则无操作
                    if (!needApproval) {
                        continue;
                    }
                    SaveServiceHelper.save(new DynamicObject[]{dataEntity});

                    break;

                }
                // afterUnAudit runs for every bill, reported or not; the occupied amount is
                // returned with register op unauditoccupy and the record updated only for
                // non-reported bills, and the unaudit branch of beginOperationTransaction deletes
                // that record for the same bills.
                case "unaudit": {

                    afterUnAudit(dataEntity);
                    if (!dataEntity.getBoolean(ISREPORT)) {
                        returnOccupyAmtAndClearRecord(dataEntity, "unaudit","unauditoccupy");
                        updateBudgetRecordField(null, dataEntity, "unaudit");
                    }

                    break;
                }
                default:
                    break;
            }
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        boolean needApproval;
        for (DynamicObject dataEntity : dataEntities) {
            switch (operationKey) {
                case "save":
                    saveOperation(e, dataEntity);
                    break;

                // The approval apply is marked as taken for every submitted bill before
                // needapproval is checked, so a bill that needs approval still blocks the same
                // apply for later submits through checkApplyIsApproval.
                case "submit": {
                    //反写立项申请单状态
                    reverseWritingToApprovalApply(dataEntity, "submit");

                    //标识是否需要审批
                     needApproval = dataEntity.getBoolean("needapproval");
                    //申报审批
                    if (needApproval) {
                        // A bill that needs approval gets its approval apply written back, but
                        // afterSubmit is deferred to approvalsubmit or reportsubmit.
                        continue;
                    }
                    //未触发审批流直接执行提交后处理
                    afterSubmit(dataEntity);


                    break;
                }

                // Both approval keys share one branch here and differ in the other hooks: how the
                // bill is saved before the transaction, and the report call in
                // endOperationTransaction.
                case OPERATION_APPROVAL_SUBMIT:
                case OPERATION_REPORT_SUBMIT: {
                    //标识是否需要审批
                    needApproval = dataEntity.getBoolean("needapproval");
                    //不需要审批则无操作
                    if (!needApproval) {
                        // Under approvalsubmit and reportsubmit the rule is inverted: only bills
                        // that need approval run afterSubmit.
                        continue;
                    }
                    afterSubmit(dataEntity);
                    break;
                }

                // The apply is released for every bill; for a bill without approval the occupied
                // budget is returned first, and afterUnSubmit then removes status, lights and the
                // budget record, so the return happens before that record is deleted.
                case "unsubmit": {
                    reverseWritingToApprovalApply(dataEntity, "unsubmit");
                    //标识是否需要审批
                    needApproval = dataEntity.getBoolean("needapproval");
                    //申报审批
                    if (needApproval) {
                        continue;
                    }
                    returnOccupyAmtAndClearRecord(dataEntity, "unsubmit","unsubmitoccupy");
                    afterUnSubmit(dataEntity);
                    break;
                }

                // A bill that needs approval leaves the loop through continue, so it skips
                // updateBudgetRecordField too; only a bill without approval has its budget
                // returned, its status set by afterAuditRefuse and its record updated with
                // auditrefuse.
                case "auditrefuse": {

                    //标识是否需要审批
                     needApproval = dataEntity.getBoolean("needapproval");
                    //申报审批
                    if (needApproval) {
                        continue;
                    } else {
                        returnOccupyAmtAndClearRecord(dataEntity, "auditrefuse","auditrefuseoccupy");
                        afterAuditRefuse(dataEntity);
                    }

                    updateBudgetRecordField(null, dataEntity, "auditrefuse");

                    break;
                }

                case "audit":
                    // 判断是否需要异步更新审核流程属性值
                    boolean isAsyncAudit = ProjectPermFilterHelper.getProApprovalAsyncAuditSysParam();
                    if (isAsyncAudit) {
                        dataEntity.set("isupdateflow", true);
                        boolean isReport = dataEntity.getBoolean(ISREPORT);
                        boolean needApprovalF = dataEntity.getBoolean("needapproval");
                        //非上报也非审批，则状态为审批中
                        if (!isReport && !needApprovalF) {

                            DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(
                                    ProjectStatusEnum.APPROVAL_IN.getId(), PROSTATUS_FORM_KEY);
                            dataEntity.set("prostatus", proStatus);
                        }
                        // Asynchronous audit path. The work runs on PROJECT_AUDIT_BOTPPRO_POOL and
                        // the operation waits for it, so the bill is saved by the operation only
                        // after the task has finished with it, and a failure of the task fails the
                        // audit. isupdateflow is set to true both before and inside the task, and
                        // the task sets it back to false only at its end or in the error handler.
                        CompletableFuture.runAsync(() -> {
                            dataEntity.set("isupdateflow", true);
                            ProjectApprovalHelper.setProStatus(dataEntity);

                            boolean isReport2 = dataEntity.getBoolean(ISREPORT);
                            boolean needApprovalF2 = dataEntity.getBoolean("needapproval");
                            //非上报也非审批，则状态为审批中
                            if (!isReport2 && !needApprovalF2) {
                                DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(
                                        ProjectStatusEnum.APPROVAL_IN.getId(), PROSTATUS_FORM_KEY);
                                dataEntity.set("prostatus", proStatus);
                            }

                            // 构建审核上下文, 审核项目立项单自动生成项目
                            ApproveContext context = buildApprovalContext(dataEntity);
                            ProjectApprovalHelper.saveSysProAuto(dataEntity, context);

                            // 重新获取状态
                            ProjectApprovalHelper.setProStatus(dataEntity);

                            // isReport and needApprovalF were read before the task started, so
                            // these early returns use the flags as they stood then, not the values
                            // read inside the task after setProStatus.
                            if (isReport) {
                                return;
                            }
                            //需要审批，则不进行审核流更新操作，只更新状态字段
                            if (needApprovalF) {
                                return;
                            }
                            afterAudit(dataEntity);
                            dataEntity.set("isupdateflow", false);
                        }, PmgtThreadPools.PROJECT_AUDIT_BOTPPRO_POOL::execute)
                                .exceptionally(exception -> {
                                    logger.error("UpdateFlowException：" + exception.getMessage());
                                    dataEntity.set("isupdateflow", false);
                                    throw new KDBizException(exception.getMessage());
                                }).join();

                    } else {
                        // Inline path: isupdateflow starts false here, and setProStatus runs
                        // before the APPROVAL_IN override, so for a bill neither reported nor
                        // needing approval the loaded APPROVAL_IN status is in place when the
                        // context is built.
                        dataEntity.set("isupdateflow", false);
                        ProjectApprovalHelper.setProStatus(dataEntity);
                        boolean isReport2 = dataEntity.getBoolean(ISREPORT);
                        boolean needApprovalF2 = dataEntity.getBoolean("needapproval");
                        //非上报也非审批，则状态为审批中
                        if (!isReport2 && !needApprovalF2) {
                            DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(
                                    ProjectStatusEnum.APPROVAL_IN.getId(), PROSTATUS_FORM_KEY);
                            dataEntity.set("prostatus", proStatus);
                        }

                        // 构建审核上下文, 审核项目立项单自动生成项目
                        ApproveContext context = buildApprovalContext(dataEntity);
                        ProjectApprovalHelper.saveSysProAuto(dataEntity, context);

                        // 重新获取状态
                        ProjectApprovalHelper.setProStatus(dataEntity);

                        // Reported bills and bills that need approval stop once the project is
                        // generated and the status refreshed; continue leaves isupdateflow false
                        // for them.
                        if (isReport2) {
                            continue;
                        }
                        if (needApprovalF2) {
                            continue;
                        }
                        afterAudit(dataEntity);
                        dataEntity.set("isupdateflow", false);
                    }
                    break;

                // Marks the approval as passed and the status as APPROVAL_IN and writes both with
                // update first; only a bill that needs approval then returns the occupied budget
                // with register op unsubmitoccupy, syncs the project leader and runs afterAudit.
                case OPERATION_APPROVAL_CONFIRM: {
                    //修改审批状态为通过
                    dataEntity.set("approvalstatus", ApprovalStatusEnum.PASS.getValue());
                    DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(
                            ProjectStatusEnum.APPROVAL_IN.getId(), PROSTATUS_FORM_KEY);
                    dataEntity.set("prostatus", proStatus);
                    needApproval = dataEntity.getBoolean("needapproval");
                    SaveServiceHelper.update(dataEntity);
                    if (needApproval) {
                        returnOccupyAmtAndClearRecord(dataEntity, "approvalconfirm","unsubmitoccupy");
                        ProjectApprovalHelper.synProjLeader(dataEntity);
                        afterAudit(dataEntity);
                    }
                    break;
                }
                // Unaudit releases the linked apply for every bill, reported or not.
                case "unaudit": {
                    // 反审核时，反写立项申请单状态
                    reverseWritingToApprovalApply(dataEntity, "unaudit");
                    boolean isReport = dataEntity.getBoolean(ISREPORT);
                    // A reported bill keeps its warning lights and budget record.
                    if (isReport) {
                        // 上报项目，无需清空指标预警灯
                        continue;
                    }
                    // For a non-reported bill the lights are cleared on the in-memory rows and the
                    // budget record tied to the bill through relatebillid is deleted.
                    clearIndexWarnLight(dataEntity);
                    //删除预算记录
                    deleteBudgetRecord(dataEntity, "delete");

                    break;
                }
                // Refused approval returns the occupied budget, updates the budget record with the
                // unsubmit operate string rather than approvalrefuse, and writes approvalstatus
                // FAIL with update; needapproval is not checked here.
                case OPERATION_APPROVAL_REFUSE: {
                    returnOccupyAmtAndClearRecord(dataEntity, OPERATION_APPROVAL_REFUSE,"unsubmitoccupy");
                    updateBudgetRecordField(null, dataEntity, "unsubmit");
                    dataEntity.set("approvalstatus", ApprovalStatusEnum.FAIL.getValue());
                    SaveServiceHelper.update(dataEntity);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Writes the state of the linked approval apply: submit sets isapproval to true, unsubmit and
     * unaudit set it to false, and any other operation string saves the apply back unchanged. Only
     * the isapproval field is loaded, and with no linked apply nothing happens;
     * checkApplyIsApproval in the validator reads the same flag to block a second submit on one
     * apply.
     */
    private void reverseWritingToApprovalApply(DynamicObject dataEntity, String operation) {
        // 反写立项申请单状态
        DynamicObject approvalApplyBaseData = dataEntity.getDynamicObject("approvalapply");

        if (approvalApplyBaseData != null) {
            DynamicObject approvalApplyBill = BusinessDataServiceHelper.loadSingle(approvalApplyBaseData.getPkValue(), "pmas_approval_apply", "isapproval");

            if (StringUtils.equals(operation, "submit")) {
                approvalApplyBill.set("isapproval", Boolean.TRUE);
            } else if (StringUtils.equals(operation, "unsubmit") || StringUtils.equals(operation, "unaudit")) {
                approvalApplyBill.set("isapproval", Boolean.FALSE);
            }
            SaveServiceHelper.save(new DynamicObject[]{approvalApplyBill});
        }
    }

    /**
     * 清空指标预警灯
     *
     * @param dataEntity
     */
    private void clearIndexWarnLight(DynamicObject dataEntity) {
        DynamicObjectCollection indexEntry = dataEntity.getDynamicObjectCollection("indexentry");
        for (DynamicObject index : indexEntry) {
            index.set("indexwarnlight", null);
        }
    }

    /**
     * Overridable hook that hands the bill and the operation key to
     * ProjectApprovalHelper.occupyAmount; endOperationTransaction calls it for the submit family.
     */
    protected void occupyAmount(DynamicObject obj, String operate) {
        ProjectApprovalHelper.occupyAmount(obj, operate);
    }

    /**
     * Overridable hook around ProjectApprovalHelper.returnOccupyAmtAndClearRecord. Callers pair
     * the current operation with a register operation: unaudit with unauditoccupy, unsubmit with
     * unsubmitoccupy, auditrefuse with auditrefuseoccupy, and approvalconfirm and approvalrefuse
     * both with unsubmitoccupy.
     */
    protected void returnOccupyAmtAndClearRecord(DynamicObject obj, String curOperate,String registerOp) {
        ProjectApprovalHelper.returnOccupyAmtAndClearRecord(obj, curOperate,registerOp);
    }



    /**
     * Acts only when billstatus is null: prostatus is cleared, and when the operation reports
     * itself cancelled the bill is saved here directly, so the cleared status is written by this
     * explicit save.
     */
    protected void saveOperation(BeginOperationTransactionArgs e, DynamicObject dataEntity) {
        if (dataEntity.getString("billstatus") == null) {
            dataEntity.set("prostatus", null);
            if (e.isCancelOperation()) {
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operateKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equals("submit", operateKey) || StringUtils.equals(OPERATION_APPROVAL_SUBMIT, operateKey) || StringUtils.equals(OPERATION_REPORT_SUBMIT, operateKey)) {
            for (DynamicObject obj : dataEntities) {
                boolean needApproval = obj.getBoolean("needapproval");
                //申报审批
                if (needApproval && !StringUtils.equals(OPERATION_APPROVAL_SUBMIT, operateKey)) {
                    // For plain submit or reportsubmit, a bill that needs approval occupies no
                    // budget here. Under approvalsubmit every bill occupies budget and is then
                    // reported.
                    continue;
                }
                // 占用支出预算
                occupyAmount(obj, operateKey);
                // After its budget is occupied, a bill under approvalsubmit is reported through
                // proAppApprovalReport, whether or not it needs approval.
                if (StringUtils.equals(OPERATION_APPROVAL_SUBMIT, operateKey)) {
                    ProjectApprovalHelper.proAppApprovalReport(obj);
                }
            }
        }


    }


    /**
     * Undoes project-side work on unaudit. With no linked project it returns at once and skips
     * deleteRelateBiz as well. The project and the stored bill are reloaded by primary key, so the
     * budget control mode is taken from the stored bill, not the in-memory one. For a non-reported
     * bill checkOccurUnSysBiz runs on the project and, under CONTROLANDADJUST, the adjust
     * interface is called with UNAUDIT; any exception it throws becomes a KDBizException with the
     * same message.
     */
    protected void afterUnAudit(DynamicObject dataEntity) {
        DynamicObject pro = dataEntity.getDynamicObject("pro");
        if (pro == null) {
            return;
        }
        pro =  BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "bd_project");
        // 立项单据
        DynamicObject appPro = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmas_pro_approval");
        if (!dataEntity.getBoolean(ISREPORT)) {
            // 校验是否存在业务单据引用了审核的立项生成项目对象
            ProjectApprovalHelper.checkOccurUnSysBiz(pro);

            //受控，立项时调剂：反审核时调用调剂接口
            String budgetControlMode = appPro.getString(BUDGET_CONTROL_MODE);
            if(StringUtils.equals(budgetControlMode,  BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                try {
                    BudgetCtrlHelper.invokeAdjustInterface(dataEntity, BudgetCtrlEnum.UNAUDIT);
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }

        // 删除关联业务数据
        ProjectApprovalHelper.deleteRelateBiz(appPro, pro);
    }


    protected void afterAudit(DynamicObject dataEntity) {
        // The bill is first saved as UNCHECKED in its own requires-new transaction; if that save
        // throws, the handle is marked for rollback and the exception is rethrown, so the
        // downstream update below never runs.
        try (TXHandle h = TX.requiresNew()) {
            try {
                dataEntity.set("billstatus", StatusEnum.UNCHECKED.getValue());
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }

        // 初始化：立项单
        ApproveContext context = buildApprovalContext(dataEntity);
        // 更新下游单据
        ProjectApprovalHelper.updateDownFlowBill(context);

        DynamicObject approvePro = context.getApprovePro();
        approvePro.set("billstatus", StatusEnum.CHECKED.getValue());
        approvePro.set("isupdateflow", false);

        // 保存项目立项单
        SaveServiceHelper.save(new DynamicObject[]{context.getApprovePro()});
    }

    /**
     * 构建审核上下文
     *
     * @param dataEntity
     * @return
     */
    @NotNull
    private ApproveContext buildApprovalContext(DynamicObject dataEntity) {
        //初始化：立项单
        ApproveContext context = new ApproveContext();
        DynamicObject appPro = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmas_pro_approval");
        //获取审核人、审核日期
        appPro.set("auditor", dataEntity.get("auditor"));
        appPro.set("auditdate", dataEntity.get("auditdate"));
        //初始化上下文
        context.setApprovePro(appPro);
        //初始化：项目
        DynamicObject project = appPro.getDynamicObject("pro");
        if (project != null) {
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
            context.setSysPro(project);
            appPro.set("pro", project);
        } else {
            project = dataEntity.getDynamicObject("pro");
            if (project != null) {
                project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
                context.setSysPro(project);
                appPro.set("pro", project);
            }
        }
        // 同步项目经理
        ProjectApprovalHelper.synProjLeader(appPro);
        return context;
    }

    /**
     * Overridable hook around ProjectApprovalHelper.updateBudgetRecordField; every call in this
     * class passes a null context with the operate string unaudit, auditrefuse or unsubmit.
     */
    protected void updateBudgetRecordField(ApproveContext context, DynamicObject dataEntity, String operate) {
        ProjectApprovalHelper.updateBudgetRecordField(context, dataEntity, operate);
    }

    /**
     * 查询项目主数据控制视图
     *
     * @return
     */
    protected DynamicObject[] getProjectMainDataCtrlView() {
        QFilter qFilter = new QFilter("basedata", "=", "bd_project");
        DynamicObject[] bdBasedataviews = BusinessDataServiceHelper.load("bd_basedataview", "id,basedata,ctrlview",
                new QFilter[]{qFilter});
        if (bdBasedataviews.length == 0) {
            QFilter strategyFilter = new QFilter("basedataid", "=", "bd_project");
            bdBasedataviews = BusinessDataServiceHelper.load("bd_bddefctrlstrtgy", "id,basedataid,ctrlview",
                    new QFilter[]{strategyFilter});
        }
        return bdBasedataviews;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        List<AbstractValidator> validators = e.getValidators();
        boolean isAddValid = false;
        for (AbstractValidator val : validators) {
            String key = val.getOperateKey();
            List<String> operationArrays = Arrays.asList("submit", "unaudit",
                    "audit", "save", OPERATION_APPROVAL_SUBMIT, OPERATION_REPORT_SUBMIT);
            if (operationArrays.contains(key)) {
                isAddValid = true;
                break;
            }
        }
        if (isAddValid) {
            // Anonymous validator whose checks are chosen by the operation key of the current run.
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    String operateKey = getOperateKey();
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    // Apply ids claimed by earlier bills of the same batch; checkApplyIsApproval
                    // uses it so two bills in one submit cannot share an apply.
                    Set<Object> isApprovalApplyIds = new HashSet<>(16);
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject projectApproval = dataEntity.getDataEntity();
                        switch (operateKey) {
                            // Report submit checks only that annual amounts do not exceed totals.
                            case OPERATION_REPORT_SUBMIT: {
                                validateEntryAmt(dataEntity);
                                break;
                            }
                            // Approval submit runs the submit checks, checking attachments for
                            // every bill, but skips the apply duplicate check and the purchase
                            // plan check.
                            case OPERATION_APPROVAL_SUBMIT: {
                                validateSubmit(dataEntity);
                                //校验必填项分录行
                                validateBeforeSubmit(dataEntity, false);
                                validateEntryAmt(dataEntity);
                                //项目分类控制检查
                                checkProjectAttachment(dataEntity);
                                checkBudgetControlMode(dataEntity);
                                //校验企业预算控制方式
                                checkBudgetCtrlMode(dataEntity);
                                break;
                            }
                            // Plain submit passes false to validateBeforeSubmit, so the bill
                            // number and parent project pair is checked only on save.
                            case "submit": {
                                validateSubmit(dataEntity);
                                //校验必填项分录行
                                validateBeforeSubmit(dataEntity, false);
                                validateEntryAmt(dataEntity);
                                //项目分类控制检查:仅检查不需要审批的项目
                                boolean needApproval = dataEntity.getDataEntity().getBoolean("needapproval");
                                if (!needApproval) {
                                    checkProjectAttachment(dataEntity);
                                }

                                checkBudgetControlMode(dataEntity);
                                //校验企业预算控制方式
                                checkBudgetCtrlMode(dataEntity);
                                //校验立项申请单是否已有立项
                                checkApplyIsApproval(dataEntity,isApprovalApplyIds);

                                // 采购计划分录校验
                                checkPurchasePlanAmount(dataEntity);
                                break;
                            }
                            case "unaudit": {
                                validateUnaudit(dataEntity);
                                break;
                            }
                            // Save is validated only for bills already CHECKED or UNCHECKED;
                            // number and parent uniqueness is checked only when the bill is not in
                            // a workflow and isapprovalstatus is false, while the project, team
                            // and amount checks of validateBeforeSubmit still run.
                            case "save": {
                                if (Arrays.asList(StatusEnum.CHECKED.getValue(),
                                        StatusEnum.UNCHECKED.getValue())
                                        .contains(projectApproval.getString("billstatus"))) {

                                    //不在审批流中且非审批状态时，校验立项编号和上级项目
                                    boolean isInProcess = WorkflowServiceHelper.inProcess
                                            (ObjectUtils.nullSafeToString(projectApproval.getPkValue()
                                                    .toString()));
                                    boolean isApprovalStatus = projectApproval.getBoolean
                                            ("isapprovalstatus");

                                    boolean validateBillNoAndParent = !isApprovalStatus
                                            && !isInProcess;
                                    validateBeforeSubmit(dataEntity, validateBillNoAndParent);
                                }

                                break;
                            }
                            default:
                                break;
                        }
                    }
                }

                // Rejects the bill when its apply already has isapproval set by an earlier submit,
                // or when an earlier bill in the same batch claimed it; otherwise the apply id is
                // recorded. Example: bills A and B both link apply 100 whose isapproval is false;
                // A adds 100 to the set and B gets the error.
                private void checkApplyIsApproval(ExtendedDataEntity dataEntity, Set<Object> isApprovalApplyIds) {
                    DynamicObject approvalApply = dataEntity.getDataEntity().getDynamicObject("approvalapply");
                    if (approvalApply != null) {
                        if (approvalApply.getBoolean("isapproval") || isApprovalApplyIds.contains(approvalApply.getPkValue())) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("此“立项申请单”的对应项目已有审批中的“项目立项单”，不允许重复申请立项。", "ProjectApproveOp_0", "pmgt-pmas-opplugin", new Object[0]));
                        } else {
                            isApprovalApplyIds.add(approvalApply.getPkValue());
                        }
                    }
                }

                @Deprecated
                protected void hasApprovalSubmitWorkFlow(ExtendedDataEntity dataEntity) {
                }

                // Applies only to CHECKED bills. A non-empty repaudstatus adds an error; then
                // declare-type annual investment plans and, if none is found, special-declare
                // investments are searched for the project in their inventry rows. Without a
                // project the search is filtered by document type alone and no error follows,
                // since the message needs the project name. Both errors can be added for one bill.
                private void validateUnaudit(ExtendedDataEntity dataEntity) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    String billStatus = obj.getString("billstatus");
                    //已审核
                    if (billStatus.equals(StatusEnum.CHECKED.getValue())) {
                        String repaudstatus = obj.getString("repaudstatus");
                        if (repaudstatus != null && !repaudstatus.isEmpty()) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("单据已上报，无法反审核。", "ProjectApproveOp_1", "pmgt-pmas-opplugin", new Object[0]));
                        }
                        //项目已被年度投资计划或专项投资申报引用时，不允许反审核
                        DynamicObject project = obj.getDynamicObject("pro");
                        QFilter qFilter = new QFilter("docuimenttype", "=", DocuimentTypeEnum.DECLARE.getValue());
                        if (project != null) {
                            qFilter.and(new QFilter("inventry.projectno", "=", Long.parseLong(project.getPkValue().toString())));
                        }
                        DynamicObject[] plans = BusinessDataServiceHelper.load("pmim_aunualinvestplan", "", new QFilter[]{qFilter});
                        String refFormId = "";
                        if (plans.length > 0) {
                            refFormId = "pmim_aunualinvestplan";
                        }
                        if (StringUtils.isEmpty(refFormId)) {
                            qFilter = new QFilter("docuimenttype", "=", DocuimentTypeEnum.SPEDECLARE.getValue());
                            if (project != null) {
                                qFilter.and(new QFilter("inventry.projectno", "=", Long.parseLong(project.getPkValue().toString())));
                            }
                            plans = BusinessDataServiceHelper.load("pmim_specialdeclarainvest", "", new QFilter[]{qFilter});
                            if (plans.length > 0) {
                                refFormId = "pmim_specialdeclarainvest";
                            }
                        }
                        if (StringUtils.isNotEmpty(refFormId) && project != null) {
                            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refFormId);
                            String billName = refMainType.getDisplayName().toString();
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("项目“%1$s”已关联业务单据“%2$s”，无法反审核。请先删除关联业务单据。", "ProjectApproveOp_2", "pmgt-pmas-opplugin", new Object[0]), project.getString("name"), billName));
                        }
                    }
                }

                // Collects one message line per offending row of fundsourceentry and budgetout and
                // adds them as a single error. A row fails only when both amounts are positive and
                // the total is below the annual amount: amount 120 with sumamount 100 fails, while
                // amount 120 with sumamount 0 passes because a zero total is not compared. Row
                // numbers in the message start at 1.
                private void validateEntryAmt(ExtendedDataEntity dataEntity) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    StringBuilder msgTip = new StringBuilder();
                    DynamicObjectCollection sourceEntry = obj.getDynamicObjectCollection("fundsourceentry");
                    if (sourceEntry.size() > 0) {
                        for (int i = 0; i < sourceEntry.size(); i++) {
                            DynamicObject source = sourceEntry.get(i);
                            BigDecimal amount = source.getBigDecimal("amount");
                            BigDecimal sumAmount = source.getBigDecimal("sumamount");
                            if (amount.compareTo(BigDecimal.ZERO) > 0 && sumAmount.compareTo(BigDecimal.ZERO) > 0 && sumAmount.compareTo(amount) < 0) {
                                if (StringUtils.isNotBlank(msgTip.toString())) {
                                    msgTip.append("\n");
                                }
                                msgTip.append(String.format(ResManager.loadKDString("“资金来源”第%1$s行：年度金额不得大于总金额。", "ProjectApproveOp_3", "pmgt-pmas-opplugin", new Object[0]), i + 1));
                            }
                        }
                    }
                    DynamicObjectCollection outBudgets = obj.getDynamicObjectCollection("budgetout");
                    if (outBudgets.size() > 0) {
                        for (int i = 0; i < outBudgets.size(); i++) {
                            DynamicObject outBudget = outBudgets.get(i);
                            BigDecimal outAmount = outBudget.getBigDecimal("bdoutamount");
                            BigDecimal outBudSumAmt = outBudget.getBigDecimal("outbudsumamount");
                            if (outAmount.compareTo(BigDecimal.ZERO) > 0 && outBudSumAmt.compareTo(BigDecimal.ZERO) > 0 && outBudSumAmt.compareTo(outAmount) < 0) {
                                if (StringUtils.isNotBlank(msgTip.toString())) {
                                    msgTip.append("\n");
                                }
                                msgTip.append(String.format(ResManager.loadKDString("“支出预算”第%1$s行：年度金额不得大于总金额。", "ProjectApproveOp_4", "pmgt-pmas-opplugin", new Object[0]), i + 1));
                            }
                        }
                    }
                    if (StringUtils.isNotBlank(msgTip.toString())) {
                        addErrorMessage(dataEntity, msgTip.toString());
                    }
                }

                // Checks in order and stops at the first error: the plan start must not be after
                // the plan end, and a reported bill or one needing approval must have a reporting
                // organisation. The team checks only add warnings: no charge person, a repeated
                // user and role pair, or an empty team.
                private void validateSubmit(ExtendedDataEntity dataEntity) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    Date begin = obj.getDate("planbegindate");
                    Date end = obj.getDate("planenddate");
                    if (begin != null && end != null && begin.getTime() > end.getTime()) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("计划开始日期应早于计划完成日期。", "ProjectApproveOp_5", "pmgt-pmas-opplugin", new Object[0]));
                        return;
                    }
                    if (obj.getDynamicObject("reportorg") == null && (obj.getBoolean("isreport") || obj.getBoolean("needapproval"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("当前上报组织设置为空，请先在“项目云>基础资料>上报组织层级设置”中维护上报组织。",
                                "ProjectApproveOp_6", "pmgt-pmas-opplugin", new Object[0]));
                        return;
                    }
                    DynamicObjectCollection entryEntity = (DynamicObjectCollection) dataEntity.getValue("proappteamentity");
                    if (!entryEntity.isEmpty()) {
                        boolean isExistCharge = false;
                        //项目管理员不存在的话，警告用户
                        for (DynamicObject teamObj : entryEntity) {
                            isExistCharge = teamObj.getBoolean("ischarge");
                            if (isExistCharge) {
                                break;
                            }
                        }
                        if (!isExistCharge) {
                            addWarningMessage(dataEntity, ResManager.loadKDString("当前项目未设置项目管理员。", "ProjectApproveOp_8", "pmgt-pmas-opplugin", new Object[0]));
                        }
                        // Groups rows by the key userPk#rolePk, leaving out rows without a user or
                        // a role; any group with more than one row raises a single warning,
                        // however many duplicates exist. Example: rows (u1, r1), (u1, r1), (u1,
                        // r2) give groups of 2 and 1, so one warning.
                        Map<String, List<DynamicObject>> collect = entryEntity.stream().filter(d -> d.get("teamuser") != null && d.get("teamrole") != null).collect(Collectors.groupingBy(d -> d.getDynamicObject("teamuser").getPkValue() + "#" + d.getDynamicObject("teamrole").getPkValue()));
                        collect.values().stream().filter(d -> d.size() > 1).findFirst().ifPresent(t -> {
                            addWarningMessage(dataEntity, ResManager.loadKDString("项目团队中存在重复的角色。", "ProjectApproveOp_9", "pmgt-pmas-opplugin", new Object[0]));
                        });
                        return;
                    }
                    addWarningMessage(dataEntity, ResManager.loadKDString("当前项目未设置人员", "ProjectApproveOp_7", "pmgt-pmas-opplugin", new Object[0]));
                }


                /**
                 * 当企业预算控制方式为受控，立项时调剂时
                 *         校验：1	预算分摊金额=立项年度金额，否则不允许提交；
                 *               2	预算分摊明细，同一维度组合不允许超过1条，维度组合：预算项目，组织，期间，项目；
                 *               3	预算分摊方式为预算金额分摊、汇总金额分摊时，支出预算的预算项必须经过分摊
                 * @param dataEntity
                 */
                private void checkBudgetControlMode(ExtendedDataEntity dataEntity) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    if(BudgetCtlModeEnum.CONTROLANDADJUST.getValue().equals(dataEntity.getValue(BUDGET_CONTROL_MODE))) {
                        /**
                         * 校验1：预算分摊金额=立项年度金额，否则不允许提交
                         */
                        DynamicObjectCollection controlEntrys =
                                (DynamicObjectCollection) dataEntity.getValue("controlinfoentry");
                        BigDecimal undertakeTotalAmount = BigDecimal.ZERO;
                        for (DynamicObject entry : controlEntrys) {
                            undertakeTotalAmount = undertakeTotalAmount.add((BigDecimal) entry.get("undertakeamt"));
                        }
                        if(undertakeTotalAmount.compareTo((BigDecimal) dataEntity.getValue("proyearbudgetamt")) != 0) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("预算分摊金额与立项年度金额不相等，请修正。",
                                    "ProjectApproveOp_10", "pmgt-pmas-opplugin", new Object[0]));
                        }
                        /**
                         * 校验3：预算分摊方式为预算金额分摊、汇总金额分摊，支出预算明细的预算项必须经过分摊。
                         */
                        if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(dataEntity.getValue("splittype"))
                                || SplitTypeEnum.SUMSPLIT.getValue().equals(dataEntity.getValue("splittype"))) {
                            DynamicObjectCollection budgetOutEntrys = obj.getDynamicObjectCollection("budgetout");
                            // budgetOutMap and controlMap map item names to amounts and itemMap
                            // maps budget-out item names to item ids, all built by
                            // ProjectApprovalHelper; the checks below compare them by name.
                            Map<String, BigDecimal> budgetOutMap = ProjectApprovalHelper.getBudgetOutRoot(budgetOutEntrys);
                            Map<String, BigDecimal> controlMap = ProjectApprovalHelper.getControlinfoEntryByName(controlEntrys);

                            //获取支出预算的预算项名称和id的关系
                            Map<String, Object> itemMap = ProjectApprovalHelper.getBudgetOutRootByName(budgetOutEntrys);
                            //校验支出预算的预算项是否都已在预算分摊明细中
                            for (Map.Entry<String, Object> entry : itemMap.entrySet()) {
                                String outItemName = entry.getKey();
                                if(!controlMap.containsKey(outItemName)) {
                                    //不一致，报错
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                            "预算明细分录的%s尚未进行分摊，请修改。", "ProjectApproveOp_11",
                                            "pmgt-pmas-opplugin", new Object[0]), outItemName));
                                    return;
                                }
                            }

                            // 支出预算明细预算项须等于分摊明细的标准预算项（ctrloutitem）
                            for (DynamicObject entry : controlEntrys) {
                                String ctrlOutItemName = entry.getString("ctrloutitemname");
                                DynamicObject ctrlOutItem = entry.getDynamicObject("ctrloutitem");
                                if(ctrlOutItem == null || itemMap.get(ctrlOutItemName) == null
                                        || !itemMap.get(ctrlOutItemName).equals(ctrlOutItem.getPkValue())) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                            "支出预算和预算分摊明细中，预算项“%s”对应的标准预算项不一致，无法提交。请重新选择预算分摊明细中的预算项名称。", "ProjectApproveOp_12",
                                            "pmgt-pmas-opplugin", new Object[0]), ctrlOutItemName));
                                    return;
                                }
                            }

                            // 预算分摊金额应大于等于预算项对应的支出预算年度金额
                            for (Map.Entry<String, BigDecimal> entry : controlMap.entrySet()) {
                                if(!budgetOutMap.containsKey(entry.getKey()) ||
                                        entry.getValue().compareTo(budgetOutMap.get(entry.getKey()))
                                                < 0) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("支出预算中，预算项“%1$s”的年度预算金额（%2$s）大于预算分摊金额（%3$s），请修正。", "ProjectApproveOp_13",
                                            "pmgt-pmas-opplugin", new Object[0]), entry.getKey(), budgetOutMap.get(entry.getKey()), entry.getValue()));
                                    return;
                                }
                            }
                        }

                        /**
                         * 存在承接组织为空的分摊明细时，不做重复维度校验
                         */
                        for (DynamicObject entry : controlEntrys) {
                            DynamicObject underTakeOrg = entry.getDynamicObject("undertakeorg");
                            if(underTakeOrg ==null) {
                                return;
                            }
                        }

                        /**
                         * 校验2：预算分摊明细，同一维度组合不允许超过1条，维度组合：预算项目，组织，期间，项目
                         */
                        for(int i = 0; i < controlEntrys.size()-1; i++) {
                            for(int j = i; j< controlEntrys.size()-1; j++) {
                                String ctrloutitemname = controlEntrys.get(i).getString("ctrloutitemname");
                                DynamicObject ctrloutitem = controlEntrys.get(i).getDynamicObject("ctrloutitem");
                                DynamicObject org = controlEntrys.get(i).getDynamicObject("undertakeorg");
                                Date period = controlEntrys.get(i).getDate("undertakeperiod");
                                long proId = controlEntrys.get(i).getLong("entryproid");
                                String proName = controlEntrys.get(i).getString("entryproname");

                                String ctrloutitemnameNext = controlEntrys.get(j+1).getString("ctrloutitemname");
                                DynamicObject ctrloutitemNext = controlEntrys.get(j+1).getDynamicObject("ctrloutitem");
                                DynamicObject orgNext = controlEntrys.get(j+1).getDynamicObject("undertakeorg");
                                Date periodNext = controlEntrys.get(j+1).getDate("undertakeperiod");
                                long proIdNext = controlEntrys.get(j+1).getLong("entryproid");
                                // TOTALAMTSPLIT matches on organisation, item object, same year
                                // and project id; BUDGETAMTSPLIT on item name, organisation, same
                                // month and project id; SUMSPLIT on item id, organisation, same
                                // month and project id. The TOTALAMTSPLIT message prints the year
                                // of the row, the others its date.
                                if(SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(dataEntity.getValue("splittype"))
                                        && Objects.equals(org.getPkValue(), orgNext.getPkValue())
                                        && ctrloutitem.equals(ctrloutitemNext)
                                        && TimeUtils.isSameYear(period,periodNext)
                                        && proId == proIdNext) {

                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。", "ProjectApproveOp_14",
                                            "pmgt-pmas-opplugin", new Object[0]), ctrloutitem.getString("name"), org.getString("name"), DateUtil.formatDateYear(period), proName));
                                }
                                if(SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(dataEntity.getValue("splittype"))
                                        && ctrloutitemname.equals(ctrloutitemnameNext)
                                        && Objects.equals(org.getPkValue(), orgNext.getPkValue())
                                        && TimeUtils.isSameMonth(period,periodNext)
                                        && proId == proIdNext) {
                                    String msg = String.format(ResManager.loadKDString("预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。", "ProjectApproveOp_14",
                                            "pmgt-pmas-opplugin", new Object[0]), ctrloutitemname, org.getString("name"), DateUtil.formatDate2(period), proName);

                                    // The BUDGETAMTSPLIT message is passed through
                                    // MMPMsgUtils.getMessageInfo with a message code before being
                                    // added.
                                    String messageInfo = MMPMsgUtils.getMessageInfo(msg,"PMAS-P-173751");
                                    addErrorMessage(dataEntity, messageInfo);
                                }
                                if(SplitTypeEnum.SUMSPLIT.getValue().equals(dataEntity.getValue("splittype"))
                                        && Objects.equals(ctrloutitem.getPkValue(), ctrloutitemNext.getPkValue())
                                        && Objects.equals(org.getPkValue(), orgNext.getPkValue())
                                        && TimeUtils.isSameMonth(period,periodNext)
                                        && proId == proIdNext) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。", "ProjectApproveOp_14",
                                            "pmgt-pmas-opplugin", new Object[0]), ctrloutitem.getString("name"), org.getString("name"), DateUtil.formatDate2(period), proName));
                                }
                            }
                        }
                    }
                }

                /**
                 * @description 校验项目分类控制的附件项是否填写，如果未填写给与提示
                 * @param dataEntity
                 */
                private void checkProjectAttachment(ExtendedDataEntity dataEntity) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    DynamicObject kind = obj.getDynamicObject("kind");
                    //项目分类存在
                    if (kind != null) {
                        QFilter projectKindFilter = new QFilter("projectkind", "=", kind.getPkValue());
                        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
                        //查询该项目分类的控制规则
                        DynamicObject proKindCtrl = BusinessDataServiceHelper.loadSingle(
                                "pmbs_prokindctrlsetting",
                                "attachtypeentry,attachtypeentry.attachtype,attachtypeentry.necessary",
                                new QFilter[]{projectKindFilter, enableFilter});
                        //控制规则不存在则视为不管控此分类
                        if (proKindCtrl != null) {
                            //项目控制配置分录
                            DynamicObjectCollection fileCtrls = proKindCtrl.getDynamicObjectCollection("attachtypeentry");
                            //项目申请单上传的附件
                            DynamicObjectCollection proFileEntrys = obj.getDynamicObjectCollection("attachtypeentry");
                            //在每个附件类型分录中查询文件附件不为空
                            for (DynamicObject proFileEntry : proFileEntrys) {
                                //当前文件分录的文件类型
                                DynamicObject proType = proFileEntry.getDynamicObject("attachtype");
                                //当前文件分录的文件清单
                                DynamicObjectCollection files = proFileEntry.getDynamicObjectCollection("upfile");
                                for (DynamicObject fileCtrl : fileCtrls) {
                                    //配置规则的文件类型
                                    DynamicObject ctrlType = fileCtrl.getDynamicObject("attachtype");
                                    //配置规则该项是否为必填
                                    boolean isMustPut = fileCtrl.getBoolean("necessary");
                                    //文件类型进行比对，且配置规则为必填但文件为空时添加提示信息
                                    if (     proType != null
                                            && ctrlType != null
                                            && proType.getPkValue().equals(ctrlType.getPkValue())
                                            && isMustPut && files.isEmpty()) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("请根据“项目分类管控”的设置条件上传相关立项申报材料。", "ProjectApproveOp_15", "pmgt-pmas-opplugin", new Object[0]));
                                    }
                                }
                            }
                        }
                    }
                }

                // Checks bill number and parent project uniqueness when asked, one approval bill
                // per project or else a project control view, duplicate external team members, and
                // the amount cap against the linked apply.
                private void validateBeforeSubmit(ExtendedDataEntity exDataEntity, boolean validateBillNoAndParent) {
                    DynamicObject dataEntity = exDataEntity.getDataEntity();
                    DynamicObject project = dataEntity.getDynamicObject("pro");

                    if (validateBillNoAndParent) {
                        // A null parent project is matched as id 0L. The bill itself is left out
                        // by id, so any other approval bill with the same number and parent raises
                        // the error.
                        DynamicObject[] numApprove = BusinessDataServiceHelper.load("pmas_pro_approval",
                                "billno,billstatus",
                                new QFilter[]{new QFilter("billno", "=", dataEntity.getString("billno")),
                                        new QFilter("parentpro", "=", dataEntity.getDynamicObject("parentpro") != null ?
                                                dataEntity.getDynamicObject("parentpro").getPkValue() : 0L),
                                        new QFilter("id", "!=", dataEntity.getPkValue())});
                        if (numApprove != null && numApprove.length > 0) {
                            this.addErrorMessage(exDataEntity,
                                    ResManager.loadKDString("“立项编号”、“上级项目”均已存在，请至少修改一项。", "ProjectApproveOp_16", "pmgt-pmas-opplugin", new Object[0]));
                        }
                    }
                    //立项对应项目多次填写校验
                    if (project != null) {
                        // Counts approval bills linked to the project. Example for bill 10 with
                        // project P: stored bills [10] pass, [11] fail and [10, 11] fail; the
                        // message names the first bill found.
                        DynamicObject[] projectApprove = BusinessDataServiceHelper.load("pmas_pro_approval",
                                "billno,billstatus", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                        //大于1，已存在关联记录
                        if (projectApprove.length > 1) {
                            this.addErrorMessage(exDataEntity,
                                    String.format(ResManager.loadKDString("项目“%1$s”已存在立项编号为“%2$s”的项目立项记录。", "ProjectApproveOp_17",
                                            "pmgt-pmas-opplugin", new Object[0]), project.get("name"), projectApprove[0].getString("billno")));

                        } else if (projectApprove.length > 0) {
                            // 唯一的立项记录不是当前单据
                            if (!dataEntity.getPkValue().toString().equals(projectApprove[0].getPkValue().
                                    toString())) {
                                this.addErrorMessage(exDataEntity,
                                        String.format(ResManager.loadKDString("项目“%1$s”已存在立项编号为“%2$s”的项目立项记录。", "ProjectApproveOp_17",
                                                "pmgt-pmas-opplugin", new Object[0]), project.get("name"), projectApprove[0].getString("billno")));
                            }
                        }

                    } else {
                        // Without a project, a bd_project control view must exist; after that a
                        // missing syscreateorg adds an error naming the bill's org.
                        DynamicObject[] view = getProjectMainDataCtrlView();
                        if (CollectionUtils.isEmpty(Arrays.asList(view))) {
                            this.addErrorMessage(exDataEntity,
                                    ResManager.loadKDString("请先在“基础服务云>企业建模>管控策略>基础数据管控策略”配置主数据“项目”的“控制视图”，再提交。",
                                            "ProjectApproveOp_18", "pmgt-pmas-opplugin", new Object[0]));
                        } else {
                            //组织的检查
                            DynamicObject sysOrg = dataEntity.getDynamicObject("syscreateorg");
                            DynamicObject org = dataEntity.getDynamicObject("org");
                            //组织不在项目主数据控制视图中时给与提示
                            if (sysOrg == null) {
                                this.addErrorMessage(exDataEntity,
                                        String.format(ResManager.loadKDString("请检查“系统云>基础资料>主数据”下项目主数据控制视图中是否包含组织“%s”。", "ProjectApproveOp_19",
                                                "pmgt-pmas-opplugin", new Object[0]), org.getString("name")));
                            }
                        }
                    }

                    //检查外部人员是否重复或已经存在于项目团队中
                    DynamicObjectCollection outUsers = dataEntity.getDynamicObjectCollection("teamouterstaffentity");
                    if (!CollectionUtils.isEmpty(outUsers)) {
                        int line = 1;
                        for (DynamicObject targetObj : outUsers) {
                            DynamicObject targetMember = targetObj.getDynamicObject("outteampartner");
                            DynamicObject targetRole = targetObj.getDynamicObject("outroleobj");
                            DynamicObject targetBizPartner = targetObj.getDynamicObject("outbizpartner");
                            // Counts rows with the same member, role and business partner by id,
                            // the row itself included, so a count above 1 means a duplicate.
                            // objEquals is false when either side is null, so a row missing any of
                            // the three never matches, not even itself. line is 1-based and fills
                            // the fourth placeholder of the message.
                            long count = outUsers.stream().filter(itemObj -> {
                                DynamicObject member = itemObj.getDynamicObject("outteampartner");
                                DynamicObject role = itemObj.getDynamicObject("outroleobj");
                                DynamicObject bizPartner = itemObj.getDynamicObject("outbizpartner");
                                return objEquals(targetMember, member)
                                        && objEquals(targetRole, role)
                                        && objEquals(targetBizPartner, bizPartner);
                            }).count();
                            if (count > 1) {
                                //外部重复
                                this.addErrorMessage(exDataEntity,
                                        String.format(ResManager.loadKDString("申请明细-外部人员存在与第%4$s行重复的记录（姓名：%1$s；角色：%2$s；商务伙伴：%3$s）。", "ProjectApproveOp_20",
                                                "pmgt-pmas-opplugin", new Object[0]), targetMember.getString("name"), targetRole.getString("name"), targetBizPartner.getString("name"), line));
                            }
                            // With project, member and role present, existsOutMember is asked
                            // about the pair for this project; the partner name falls back to an
                            // empty string in that message.
                            if (project != null && targetMember != null && targetRole != null) {
                                //满足项目、人员、角色同时存在，则二次检查是否存在
                                boolean exists = ProjectApprovalHelper.existsOutMember(targetMember, targetRole, project);
                                if (exists) {
                                    this.addErrorMessage(exDataEntity,
                                            String.format(ResManager.loadKDString("项目团队-外部人员已存在与第%1$s行重复的记录。（姓名：%2$s，角色：%3$s，商务伙伴：%4$s）。", "ProjectApproveOp_21",
                                                    "pmgt-pmas-opplugin", new Object[0]), line, targetMember.getString("name"), targetRole.getString("name"),
                                            targetBizPartner != null ? targetBizPartner.getString("name") : ""));
                                }

                            }
                            line++;
                        }
                    }

                    //当前立项存在立项申请单时，校验金额是否超过申请金额
                    DynamicObject approvalApply = dataEntity.getDynamicObject("approvalapply");
                    DynamicObject kind = dataEntity.getDynamicObject("kind");
                    // The amount cap against the approval apply applies only when both the apply
                    // and a kind are set. REMINDER_CONTROL gives a warning, STRICT_CONTROL blocks
                    // the submit, and any other setting, or none for the kind, lets an excess through.
                    if (approvalApply != null && kind != null) {
                        //项目立项总金额 projcetbugamt 立项年度金额 proyearbudgetamt
                        BigDecimal projectBudgetAmt = dataEntity.getBigDecimal("projcetbugamt");
                        BigDecimal proYearBudgetAmt = dataEntity.getBigDecimal("proyearbudgetamt");
                        //立项申请单上的总金额  totalamount 年度金额 annualamount
                        BigDecimal applyBudgetAmt = approvalApply.getBigDecimal("totalamount");
                        BigDecimal applyYearBudgetAmt = approvalApply.getBigDecimal("annualamount");
                        //查询当前项目类别的管控规则 applyctrlapprovalamt:项目立项管控方式
                        // 选择类：提示控制，严格控制
                        QFilter projectKindFilter = new QFilter("projectkind", "=", kind.getPkValue());
                        //查询该项目分类的控制规则
                        DynamicObject projectKindControlSetting = QueryServiceHelper.queryOne(
                                "pmbs_prokindctrlsetting",
                                "applyctrlapprovalamt",
                                projectKindFilter.toArray());
                        String applyCtrlApprovalAmt = projectKindControlSetting != null ? projectKindControlSetting.getString("applyctrlapprovalamt") : null;
                        // Either the total or the annual amount above the apply triggers the rule.
                        // Example: projcetbugamt 1200 against totalamount 1000 exceeds even when
                        // the annual amounts match. The setting is read by kind alone, without the
                        // enable filter used in checkProjectAttachment.
                        if (projectBudgetAmt.compareTo(applyBudgetAmt) > 0 || proYearBudgetAmt.compareTo(applyYearBudgetAmt) > 0) {
                            if (StringUtils.equals(InvestBudgetEnum.REMINDER_CONTROL.getValue(), applyCtrlApprovalAmt)) {
                                this.addWarningMessage(exDataEntity, ResManager.loadKDString("项目立项金额超过立项申请总金额，或项目立项年度金额超过立项申请年度金额。是否继续？", "ProjectApproveOp_22",
                                        "pmgt-pmas-opplugin", new Object[0]));
                            } else if (StringUtils.equals(InvestBudgetEnum.STRICT_CONTROL.getValue(), applyCtrlApprovalAmt)) {
                                this.addErrorMessage(exDataEntity, ResManager.loadKDString("项目立项金额超过立项申请总金额，或项目立项年度金额超过立项申请年度金额。无法提交。", "ProjectApproveOp_23",
                                        "pmgt-pmas-opplugin", new Object[0]));
                            }
                        }
                    }

                }




                // Compares two references by primary key; two nulls count as unequal.
                protected boolean objEquals(DynamicObject source, DynamicObject target) {
                    if (source != null && target != null) {
                        return source.getPkValue().equals(target.getPkValue());
                    }
                    return false;
                }
                /**
                 * 企业预算控制方式校验规则如下：
                 * 【企业预算控制方式】=受控，立项时调剂：校验预算分摊明细的项目名称、支出预算明细及可调剂金额。
                 * 【企业预算控制方式】=受控，立项时占用：立项年度金额大于等于0时，实际支出预算明细不能为空。
                 * @param exDataEntity
                 */
                private void checkBudgetCtrlMode(ExtendedDataEntity exDataEntity) {
                    DynamicObject dataEntity = exDataEntity.getDataEntity();
                    String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
                    //【企业预算控制方式】=受控，立项时调剂
                    if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                        String splitType = dataEntity.getString("splittype");

                        //预算分摊分录 校验预算分摊明细中项目名称必填
                        DynamicObjectCollection controlinfoentryCol = dataEntity.getDynamicObjectCollection("controlinfoentry");
                        for (DynamicObject entry : controlinfoentryCol) {
                            String entryProName = entry.getString("entryproname");
                            if (StringUtils.isNotEmpty(entryProName)) {
                                continue;
                            }
                            addErrorMessage(exDataEntity, ResManager.loadKDString("请选择预算项目名称。", "ProjectApproveOp_24", "pmgt-pmas-opplugin", new Object[0]));
                        }

                        //立项年度金额大于0
                        BigDecimal outBudgetAmount = dataEntity.getBigDecimal("proyearbudgetamt");
                        if (outBudgetAmount.compareTo(BigDecimal.ZERO) > 0) {
                            DynamicObjectCollection budgetoutEntries = dataEntity.getDynamicObjectCollection("budgetout");
                            if (budgetoutEntries.getRowCount() <= 0 && !StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
                                addErrorMessage(exDataEntity, ResManager.loadKDString("该项目企业预算控制方式为“受控，立项时调剂”，请先填写明细支出预算项金额，再提交。", "ProjectApproveOp_25", "pmgt-pmas-opplugin", new Object[0]));
                            }
                            try {
                                //立项时调剂需校验可调剂金额
                                BudgetCtrlHelper.invokeAdjustInterface(dataEntity, BudgetCtrlEnum.SUBMIT);
                            } catch (Exception e) {
                                addErrorMessage(exDataEntity, e.getMessage());
                            }

                        } else if (outBudgetAmount.compareTo(BigDecimal.ZERO) == 0) {
                            DynamicObjectCollection budgetoutEntries = dataEntity.getDynamicObjectCollection("budgetout");
                            if (budgetoutEntries.getRowCount() <= 0 && !StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
                                addErrorMessage(exDataEntity, ResManager.loadKDString("该项目企业预算控制方式为“受控，立项时调剂”，请先填写明细支出预算项金额，再提交。", "ProjectApproveOp_25", "pmgt-pmas-opplugin", new Object[0]));
                            }
                        }

                    } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                        //【企业预算控制方式】=受控，立项时占用
                        //立项年度金额大于0，或等于0，则需要校验实际支出预算明细
                        BigDecimal outBudgetAmount = dataEntity.getBigDecimal("proyearbudgetamt");
                        if (outBudgetAmount.compareTo(BigDecimal.ZERO) > 0 || outBudgetAmount.compareTo(BigDecimal.ZERO) == 0) {
                            String splitType = dataEntity.getString("splittype");
                            DynamicObjectCollection realBudgetEntry = dataEntity.getDynamicObjectCollection("realbudgetentry");
                            if (realBudgetEntry.getRowCount() <= 0 && !StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
                                addErrorMessage(exDataEntity, ResManager.loadKDString("该项目企业预算控制方式为“受控，立项时占用”，请先填写明细支出预算项金额，再提交。", "ProjectApproveOp_26", "pmgt-pmas-opplugin", new Object[0]));
                            }
                        }
                    }
                }

                // Applies only when isneedpurchaseplan is set; with no plan rows one error is
                // added and the amount check is skipped. The cap is purchasescale divided by 100
                // times projcetbugamt, and dividing by 100 always terminates, so BigDecimal.divide
                // needs no rounding mode. Example: scale 30 and project amount 1000 give 300; plan
                // rows of 200 and 150 sum to 350 and fail.
                private void checkPurchasePlanAmount(ExtendedDataEntity dataEntity) {
                    DynamicObject entity = dataEntity.getDataEntity();
                    boolean isNeedPurchase = entity.getBoolean("isneedpurchaseplan");
                    if(isNeedPurchase){
                        // 1、采购计划分录至少填写一行校验
                        DynamicObjectCollection entries = entity.getDynamicObjectCollection("purchaseplanentry");
                        if(entries.size()==0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "请新增采购计划分录。", "ProjectApproveOp_29", "pmgt-pmas-opplugin",
                                    new Object[0]), entity.getString("billname")));
                            return;
                        }
                        //2、采购计划分录行金额汇总，应小于等于立项总金额*采购费用控制比例
                        BigDecimal purchaseScale = entity.getBigDecimal("purchasescale");
                        BigDecimal projectBugamt = entity.getBigDecimal("projcetbugamt");
                        BigDecimal purchaseAmount = purchaseScale.divide(BigDecimal.valueOf(100)).multiply(projectBugamt);
                        BigDecimal totalAmount = entries.stream()
                                .map(obj -> obj.getBigDecimal("purchaseamount"))
                                .reduce(BigDecimal::add)
                                .orElse(BigDecimal.ZERO);
                        if(totalAmount.compareTo(purchaseScale.divide(BigDecimal.valueOf(100)).multiply(projectBugamt)) > 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "单据：%1$s的采购金额不允许大于%2$s（项目立项金额*采购费用控制比例），请修改后提交。",
                                    "ProjectApproveOp_30", "pmgt-pmas-opplugin",
                                    new Object[0]), entity.getString("billname"), purchaseAmount));
                        }
                    }
                }
            });
        }
    }

    /**
     * Post-submit work on the in-memory bill: supervision ids for work rows, then warning lights;
     * neither step saves.
     */
    protected void afterSubmit(DynamicObject obj) {
        // 生成督办单id
        updateSupervision(obj);
        //设置指标预警灯
        setIndexWarnLight(obj);
    }

    /**
     * Sets the light of each index row from its declared and standard values: a zero in either
     * clears it, declare at or above standard passes, below fails. Example: 100 against 100
     * passes, 80 against 100 fails, 0 against 100 is cleared.
     */
    private void setIndexWarnLight(DynamicObject obj) {
        DynamicObjectCollection indexEntry = obj.getDynamicObjectCollection("indexentry");
        for (DynamicObject index : indexEntry) {
            BigDecimal declareValue = index.getBigDecimal("declarevalue");
            BigDecimal standardIndex = index.getBigDecimal("standardindex");
            //有一项为0则清空预警灯
            if (declareValue.compareTo(BigDecimal.ZERO) == 0 || standardIndex.compareTo(BigDecimal.ZERO) == 0) {
                index.set("indexwarnlight", null);
                continue;
            }
            if (declareValue.compareTo(standardIndex) >= 0) {
                index.set("indexwarnlight", IndexWarnLightEnum.PASS.getValue());
            } else {
                index.set("indexwarnlight", IndexWarnLightEnum.NO_PASS.getValue());
            }
        }
    }

    /**
     * Draws one new id per workentity row for the pmbs_workexecution type and writes them in row
     * order to supervisionid, replacing earlier ids, so each submit gives fresh ids; a null or
     * empty entry is left alone.
     */
    private void updateSupervision(DynamicObject obj) {
        DynamicObjectCollection workEntry = obj.getDynamicObjectCollection("workentity");
        if (workEntry != null && !workEntry.isEmpty()) {
            MainEntityType workExecutionType = EntityMetadataCache.getDataEntityType("pmbs_workexecution");
            ORM orm = ORM.create();
            long[] ids = orm.genLongIds(workExecutionType, workEntry.size());
            int i = 0;
            for (DynamicObject work : workEntry) {
                work.set("supervisionid", ids[i]);
                i++;
            }
        }
    }

    /**
     * 保存预算记录
     * @param dataEntity
     */
    protected void saveBudgetRecord(DynamicObject dataEntity) {
        //若【企业预算控制方式】为不受控，则不生成预算记录单据
        String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
            return;
        }
        String billNo = dataEntity.getString("billno");
        Long pk = (Long) dataEntity.getPkValue();
        QFilter qFilter;
        if(pk == 0) {
            qFilter = new QFilter("billno","=", billNo);
        }else {
            // relatebillid holds the primary key as a string, matching what
            // setBudgetRecordFieldValue writes.
            qFilter = new QFilter("relatebillid", "=", pk.toString());
        }
        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle(
                "pmco_budgetrecord",
                "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, project, relatebillid, billsource," +
                        " budgetstage, totalamount, group, currency, projectapplydate, budgetcontrolmode, projectcostcontrol, isvalid, description," +
                        "yearrealbudgetentry.id, realbudgetentry.seq, realbudgetentry.realprobudgetname, realbudgetentry.realbudgetitem," +
                        " realbudgetentry.realundertakeorg, realbudgetentry.realundertakeperiod, realbudgetentry.realproname," +
                        " realbudgetentry.realpronumber, realbudgetentry.realproid, realbudgetentry.realundertakeamt",
                new QFilter[]{qFilter});
        if (budgetRecord != null) {
            String billSource = budgetRecord.getString("billsource");
            if (StringUtils.equals("pmas_pro_approval", billSource)) {
                // 修改
                setBudgetRecordFieldValue(dataEntity, budgetRecord, true);
            } else {
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmco_budgetrecord");
                // 新增
                budgetRecord = new DynamicObject(dt);
                // A fresh id is set before the fields are copied, so the save writes a record
                // separate from the one found.
                budgetRecord.set("id", ORM.create().genLongId("pmco_budgetrecord"));

                setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
            }
        } else {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmco_budgetrecord");
            // 新增
            budgetRecord = new DynamicObject(dt);
            budgetRecord.set("id", ORM.create().genLongId("pmco_budgetrecord"));

            setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
        }
        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
    }

    /**
     * 设置预算控制记录的相关属性
     *
     * @param dataEntity 项目立项单
     * @param budgetRecord 预算控制记录
     * @param isExistRecord 是否存在预算记录
     */
    protected void setBudgetRecordFieldValue(DynamicObject dataEntity, DynamicObject budgetRecord, boolean isExistRecord) {
        String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
        budgetRecord.set("billno", dataEntity.get("billno"));
        budgetRecord.set("billstatus", StatusEnum.UNCHECKED.getValue());
        budgetRecord.set("org", dataEntity.get("org"));
        budgetRecord.set("billsource", "pmas_pro_approval");
        Long pk = (Long) dataEntity.getPkValue();
        if (pk != 0) {
            budgetRecord.set("relatebillid", pk.toString());
        }
        budgetRecord.set("budgetstage", dataEntity.get("budgetstage"));
        budgetRecord.set("totalamount", dataEntity.get("outamount"));
        budgetRecord.set("group", dataEntity.get("kind"));
        budgetRecord.set("currency", dataEntity.get("currencyfield"));
        budgetRecord.set("projectapplydate", dataEntity.get("projectapplydate"));
        budgetRecord.set("budgetcontrolmode", dataEntity.get(BUDGET_CONTROL_MODE));
        budgetRecord.set("projectcostcontrol", dataEntity.get(PROJECT_COST_CONTROL));
        if (!isExistRecord) {
            budgetRecord.set("createtime", new Date());
        }
        budgetRecord.set("modifytime", new Date());

        //实际支出预算明细
        DynamicObjectCollection realBudgetEntryCol = dataEntity.getDynamicObjectCollection(REALBUDGETENTRY);
        DynamicObjectCollection outBudgetControlInfoEntry = budgetRecord.getDynamicObjectCollection(REALBUDGETENTRY);
        DynamicObjectType type = outBudgetControlInfoEntry.getDynamicObjectType();
        // The record's real budget rows are cleared and rebuilt only under CONTROLANDOCCUPY or
        // CONTROLANDADJUST; under any other mode the record ends with no rows.
        outBudgetControlInfoEntry.clear();
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())
        || StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
            for (DynamicObject realBudgetEntry : realBudgetEntryCol) {
                DynamicObject outBudgetControlInfo = new DynamicObject(type);
                outBudgetControlInfo.set("seq", realBudgetEntry.get("seq"));
                outBudgetControlInfo.set("realprobudgetname", realBudgetEntry.get("realprobudgetname"));
                outBudgetControlInfo.set("realbudgetitem", realBudgetEntry.get("realbudgetitem"));
                outBudgetControlInfo.set("realundertakeorg", realBudgetEntry.get("realundertakeorg"));
                outBudgetControlInfo.set("realundertakeperiod", realBudgetEntry.get("realundertakeperiod"));
                outBudgetControlInfo.set("realproname", realBudgetEntry.get("realproname"));
                outBudgetControlInfo.set("realpronumber", realBudgetEntry.get("realpronumber"));
                outBudgetControlInfo.set("realproid", realBudgetEntry.get("realproid"));
                outBudgetControlInfo.set("realundertakeamt", realBudgetEntry.get("realundertakeamt"));
                outBudgetControlInfoEntry.add(outBudgetControlInfo);
            }
        }
    }

    /**
     * 删除预算记录
     * @param dataEntity
     * @param operate
     */
    protected void deleteBudgetRecord(DynamicObject dataEntity, String operate) {
        //若【企业预算控制方式】为不受控，则不存在预算记录单据
        String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
            return;
        }
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                "id, billno",
                new QFilter[]{qFilter});
        if (curBudgetRecord != null) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("pmco_budgetrecord"),
                    new Object[]{curBudgetRecord.getPkValue()});
        }
    }

    /**
     * The project status is removed, the budget record is updated with unsubmit, lights are
     * cleared, and the record is deleted last, so the update acts on a record that still exists.
     */
    protected void afterUnSubmit(DynamicObject obj) {
        ProjectApprovalHelper.deleteProStatus(obj);
        //更新预算记录
        updateBudgetRecordField(null, obj, "unsubmit");
        //清空指标预警灯
        clearIndexWarnLight(obj);
        //删除预算记录
        deleteBudgetRecord(obj, "delete");
    }

    /**
     * Marks the refusal: the stored bill is reloaded, given the project status whose number is
     * APPROVAL_FAIL, and saved with billstatus CHECKED. The linked project, when present, gets the
     * same status and is saved in its own requires-new transaction, which is marked for rollback
     * and rethrows if the save fails.
     */
    protected void afterAuditRefuse(DynamicObject obj) {
        DynamicObject pro = (DynamicObject) obj.get("pro");
        Object pkValue = obj.getPkValue();
        DynamicObject appPro = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_pro_approval");
        // 查询：审核不通过状态
        DynamicObject[] proStatuses = BusinessDataServiceHelper.load("bd_projectstatus", "id",
                new QFilter[]{new QFilter("number", "=", ProjectStatusEnum.APPROVAL_FAIL.getValue())});
        DynamicObject appFailStatus = proStatuses[0];
        appPro.set("prostatus", appFailStatus);
        if (pro != null) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "bd_project");
            project.set("prostatus", appFailStatus);

            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{project});
                } catch (Exception ex) {
                    h.markRollback();
                    throw ex;
                }
            }
        }
        appPro.set("billstatus", StatusEnum.CHECKED.getValue());
        SaveServiceHelper.save(new DynamicObject[]{appPro});
    }

}
