/*
 * Operation plug-in for income budget bills that does its work inside the operation transaction
 * for audit, submit and unsubmit. On audit, each bill becomes the valid income budget for its
 * project and year. Other valid bills that match are flagged invalid, project budget rows are
 * generated and saved, and for projects under the new budget control the year control data and
 * then the total control data are updated. Submit and unsubmit of a version-1 bill at the
 * PREINSTALL_2 budget stage change the project's stage status. Unsubmit keeps that status when a
 * feasibility task of the project already has a report. A validator requires a project on every
 * bill.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectBudgetGenerateHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.MajorTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;

/**
 * 预算收入
 */
public class InBudgetOp extends AbstractOperationServicePlugIn {
    /**
     * Declares the header and tree-entry fields the operation loads, so the bills handed to the
     * validator and to beginOperationTransaction carry them; a field read later but not listed
     * here may be absent from the loaded bill.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("sourcetype");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("isvalid");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("totalyearamt");
        e.getFieldKeys().add("totalamount");
        e.getFieldKeys().add("budgetstage");
        e.getFieldKeys().add("schangeamount");
        e.getFieldKeys().add("vchangeamount");
        e.getFieldKeys().add("year");
        e.getFieldKeys().add("treeentryentity");
        e.getFieldKeys().add("treeentryentity.budgetamount");
        e.getFieldKeys().add("treeentryentity.budgetitem");
        e.getFieldKeys().add("treeentryentity.budgetitemname");
        e.getFieldKeys().add("treeentryentity.budgetitemnum");
        e.getFieldKeys().add("treeentryentity.descriptionentry");
        e.getFieldKeys().add("treeentryentity.isGroupNode");
        e.getFieldKeys().add("treeentryentity.pid");
        e.getFieldKeys().add("treeentryentity.projectbudgetitem");
        e.getFieldKeys().add("treeentryentity.siamount");
        e.getFieldKeys().add("treeentryentity.viamount");
        e.getFieldKeys().add("treeentryentity.vichangeamount");
        e.getFieldKeys().add("treeentryentity.seq");
    }

    /**
     * Branches on the operation key; only audit, submit and unsubmit do work, and any other key
     * falls to the empty default.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "audit":
                // These four lists are created once for the whole batch and never cleared, so on
                // each pass of the loop below the saves write everything gathered so far,
                // including bills and budget rows from earlier passes.
                ArrayList<DynamicObject> updateObjs = new ArrayList<>();
                ArrayList<DynamicObject> auditObjs = new ArrayList<>();
                ArrayList<DynamicObject> updateProjectItems = new ArrayList<>();
                ArrayList<DynamicObject> addProjectItems = new ArrayList<>();
                for (DynamicObject obj : dataEntities) {
                    // 取消同年其他预算收入单的生效性
                    QFilter projFilter = new QFilter("project", "=", obj.getDynamicObject("project").getPkValue());
                    QFilter isValid = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
                    QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue());
                    QFilter yearValid = new QFilter("year", "=", obj.getDate("year"));
                    // Only id, billno and isvalid are loaded, which is enough to flip the flag and
                    // write it back with update.
                    DynamicObject[] validObjs = BusinessDataServiceHelper.load("pmas_budget", "id,billno,isvalid", new QFilter[]{projFilter, isValid, sourceTypeFilter, yearValid});
                    if (validObjs.length > 0) {
                        for (DynamicObject budget : validObjs) {
                            budget.set("isvalid", DefaultEnum.NO.getValue());
                            updateObjs.add(budget);
                        }
                    }
                    // 将当前行生效
                    obj.set("isvalid", DefaultEnum.YES.getValue());
                    auditObjs.add(obj);
                    // 生成项目预算表及预算明细的数据
                    ProjectBudgetGenerateHelper.generateProjectBudget(obj, updateProjectItems, addProjectItems, BudgetSourceTypeEnum.IN.getValue());

                    if (auditObjs.size() > 0) {
                        SaveServiceHelper.update(auditObjs.toArray(new DynamicObject[0]));
                    }
                    if (updateProjectItems.size() > 0) {
                        //更新总预算表
                        SaveServiceHelper.save(updateProjectItems.get(0).getDataEntityType(), updateProjectItems.toArray(new DynamicObject[0]));
                    }
                    if (addProjectItems.size() > 0) {
                        //新增总预算表
                        SaveServiceHelper.save(addProjectItems.get(0).getDataEntityType(), addProjectItems.toArray(new DynamicObject[0]));
                    }
                    DynamicObject project = obj.getDynamicObject("project");
                    if (null != project) {
                        // The project key is parsed from its string form into a long; control data
                        // is refreshed only when this check reports the project as using the new
                        // budget control, and the year control is updated before the total control
                        // is derived from it.
                        boolean newProBudgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
                        if (newProBudgetCtrl) {
                            //更新年度预算控制
                            ProBudgetControlHelper.updateYearBudgetCtrlData(obj);
                            //更新总体预算控制
                            ProBudgetControlHelper.updateTotalBudgetCtrlByYearBudget(obj);
                        }
                    }
                    // The superseded bills are written last, after the current bill and the
                    // project budget rows have been saved.
                    if (updateObjs.size() > 0) {
                        SaveServiceHelper.update(updateObjs.toArray(new DynamicObject[0]));
                    }
                }
                break;
            case "submit":
                // 提交预算同步项目信息
                for (DynamicObject obj : dataEntities) {
                    BigDecimal version = obj.getBigDecimal("version");
                    DynamicObject budgetStage = obj.getDynamicObject("budgetstage");
                    DynamicObject project = obj.getDynamicObject("project");
                    // Version must equal 1 by compareTo, so 1.00 also matches, and the budget
                    // stage must be set with a number equal to the PREINSTALL_2 value; bills of
                    // later versions or other stages leave the project untouched.
                    if (budgetStage != null && BigDecimal.valueOf(1).compareTo(version) == 0 && StringUtils.equals(budgetStage.getString("number"), BudgetStageEnum.PREINSTALL_2.getValue())) {
                        // 更新项目阶段为可研阶段审批中
                        StageStatusHelper.changeStatus(project, ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S, ProjectStatusEnum.APPROVAL_IN);
                    }
                }
                break;
            case "unsubmit":
                for (DynamicObject obj : dataEntities) {
                    BigDecimal version = obj.getBigDecimal("version");
                    DynamicObject budgetStage = obj.getDynamicObject("budgetstage");
                    DynamicObject project = obj.getDynamicObject("project");
                    // Uses the same version and stage test as submit, so unsubmit only undoes a
                    // status that submit could have set.
                    if (budgetStage != null && BigDecimal.valueOf(1).compareTo(version) == 0 && StringUtils.equals(budgetStage.getString("number"), BudgetStageEnum.PREINSTALL_2.getValue())) {
                        // 判断可研阶段启动会任务是否已有汇报
                        boolean exist = false;
                        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
                        // All tasks of the project are loaded; only those whose major type number
                        // matches FEASIBILITYSTUDY_S are checked for reports below.
                        DynamicObject[] proTask = BusinessDataServiceHelper.load("pmpm_task", "assigner,projectstatus,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf, parent, controllevel, majortype, tasktype, achievementnode, pretask, logical, relativeduration, absoluteduration, planstarttime, planendtime, aimfinishtime, comptimedeviation, responsibleperson, responsibledept, cooperationperson, cooperationdept, comment, realendtime, resultdoc, prechangetask, version, realtimedeviation, belongplantype, sourcetask, completionstatus, percent, sharer, project, relationtask, islatest, taskseq, planid, riskcolor, responsiblepost, associatepost, templatetask, tasksource, expecttime, multicooperationperson, multicooperationdept, completedescription,taskresultdocentry,billstatus,meettask", new QFilter[]{projectFilter});
                        if (proTask != null && proTask.length > 0) {
                            for (DynamicObject task : proTask) {
                                DynamicObject majorType = task.getDynamicObject("majortype");
                                // 判断任务为可研阶段启动会是否有汇报
                                if (StringUtils.equals(majorType.getString("number"), MajorTypeEnum.FEASIBILITYSTUDY_S.getValue())) {
                                    // A report counts whether it is checked or unchecked; the
                                    // or-joined status filter and the task filter are passed as
                                    // separate array elements and apply together.
                                    QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                                    statusFilter.or(new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue()));
                                    QFilter taskFilter = new QFilter("task", "=", task.getPkValue());
                                    DynamicObject[] taskReport = BusinessDataServiceHelper.load("pmpm_taskreport", "id,billno,billstatus,persontype,creator,modifier,auditor,auditdate,modifytime,createtime,chengguoentity.id,chengguoentity.attachmentfield,chengguoentity.resultname,chengguoentity.desc,chengguoentity.force,chengguoentity.resultid,chengguoentity.frequency,iscomplete,completetime,tips,reportdesc,huibaojlentity.id,huibaojlentity.completeprocess,huibaojlentity.resultdate,huibaojlentity.reportperson,huibaojlentity.completedesc,huibaojlentity.taskreport,huibaojlentity.historytask,huibaojlentity.resultstatus,task,percent,huibaoperson", new QFilter[]{statusFilter, taskFilter});
                                    if (taskReport != null && taskReport.length > 0) {
                                        exist = true;
                                        // The break leaves only the task loop; one matching report
                                        // is enough to keep the project's current status.
                                        break;
                                    }
                                }
                            }
                        }
                        // Without any such report the stage is kept and the status is cleared by
                        // passing null.
                        if (!exist) {
                            // 项目阶段保持可研阶段，状态置空
                            StageStatusHelper.changeStatus(project, ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S, null);
                        }
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registered for every operation this plug-in serves; each bill without a project gets an
        // error message.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity extendDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendDataEntity.getDataEntity();
                    DynamicObject project = dataEntity.getDynamicObject("project");
                    if (project == null) {
                        this.addErrorMessage(extendDataEntity, ResManager.loadKDString("请选择项目。", "InBudgetOp_0", "pmgt-pmas-opplugin"));
                    }
                }
            }
        });
    }
}
