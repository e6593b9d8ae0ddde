/*
 * Runs the submit checks and audit effects of an overall budget bill. onPreparePropertys loads the
 * header and tree-entry fields that the checks and the audit read. onAddValidators registers
 * TotalBudgetValidator, which on submit runs a chain of amount checks on each bill.
 * beginOperationTransaction runs doAudit on audit: it marks the project's earlier valid total
 * budgets invalid and the audited bill valid, then rebuilds project budget items and saves
 * everything. It also writes the plan dates back to the project approval.
 * getProjectBudgetControlType resolves whether a failed amount check gives an error, a warning or
 * nothing.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.pmgt.pmas.business.helper.BudgetBillHelper;
import kd.pmgt.pmas.business.helper.ProjectBudgetGenerateHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.ProjectCtrlBudgetEnums;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.SysCheckBudgetAmtParamEnums;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;

/**
 * 总体预算单提交审核
 *
 */
public class TotalBudgetBillOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Lists the fields that the validator and doAudit read, so that they are present on the
        // bill objects handed to them; a field read below but not added here would not be loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("sourcetype");
        fieldKeys.add("version");
        fieldKeys.add("currency");
        /**
         * 本期免验证预算复制增加不允许---开始
         */
        fieldKeys.add("project");
        // org, budgetstage, totalamount and presamount feed checkBudgetStageAmt; org picks the
        // organisation whose system parameter is read.
        fieldKeys.add("org");
        fieldKeys.add("budgetstage");
        fieldKeys.add("totalamount");
        fieldKeys.add("presamount");
        fieldKeys.add("prevamount");

        /**
         * 本期免验证预算复制增加不允许---结束
         */
        fieldKeys.add("type");
        // isvalid is set to yes on the audited bill in doAudit.
        fieldKeys.add("isvalid");
        //校验项目预算金额是否超出项目立项金额
        fieldKeys.add("proapprovalamt");
        //计划起止日期，审核后回写到项目立项
        fieldKeys.add("planbegindate");
        // doAudit copies both plan dates onto the project approval after audit.
        fieldKeys.add("planenddate");
        fieldKeys.add("projectapplydate");

        //预算项校验
        fieldKeys.add("treeentryentity");
        fieldKeys.add("seq");
        fieldKeys.add("budgetamount");
        fieldKeys.add("budgetitem");
        fieldKeys.add("budgetitemname");
        fieldKeys.add("budgetitemnum");
        fieldKeys.add("descriptionentry");
        fieldKeys.add("isGroupNode");
        fieldKeys.add("pid");
        fieldKeys.add("projectbudgetitem");
        fieldKeys.add("siamount");
        fieldKeys.add("viamount");
        fieldKeys.add("vichangeamount");
        fieldKeys.add("sichangeamount");
        fieldKeys.add("treeentryentity.seq");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers the submit checks; they run before the operation transaction, so a bill with
        // an error never reaches doAudit in the same operation.
        e.getValidators().add(new TotalBudgetValidator());
    }

    /**
     * This validator acts only on submit. Each check returns true after adding an error, and the
     * first true returned ends the checks of that bill. Warnings alone do not stop it.
     */
    static class TotalBudgetValidator extends AbstractValidator {

        @Override
        public void validate() {
            // Every operation key other than submit, including audit, passes through with no
            // checks.
            String key = getOperateKey();
            if (StringUtils.equals(key, OperationEnum.SUBMIT.getValue())) {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // 本期免验证预算复制增加校验 开始
                    if (checkBudgetStageAmt(dataEntity)) {
                        continue;
                    }
                    // 本期免验证预算复制增加校验 结束
                    // 录入校验 、检查年度预算总额]是否大于等于所有用预算项的预算年度之和 、检查预算项金额是否大于等于单据中的已占用金额 、检查预算总额是否大于已占用金额
                    //非新项目预算控制的项目,才对预算项的金额与年度金额进行校验
                    boolean isNew = false;
                    // isNew stays false when the bill has no project, so such a bill takes the
                    // old-model path, where checkBudgetItem reports the missing project and ends
                    // the chain.
                    DynamicObject budgetObj = dataEntity.getDataEntity();
                    DynamicObject project = budgetObj.getDynamicObject("project");
                    if (null != project) {
                        isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
                    }

                    // Old-model projects check entries against occupied amounts and the total
                    // against the summed year budgets; new-model projects instead check against
                    // the pmas_totalbudgetctrl control record in checkTotalAmt.
                    if (!isNew) {
                        if (checkBudgetItem(dataEntity)) {
                            continue;
                        }
                        if (checkTotalAmtAndYearAmt(dataEntity)) {
                            continue;
                        }
                    } else {
                        if (checkTotalAmt(dataEntity)) {
                            continue;
                        }
                    }

                    // 检查预算总额是否超出项目立项金额
                    if (checkBudgetAmt(dataEntity)) {
                        continue;
                    }

                    // 检查是否存在在审批状态的总体预算单据
                    if (checkSubmitTotal(dataEntity)) {
                        continue;
                    }
                }

            }
        }

        /**
         * 预算总额校验
         *
         * @param dataEntity
         * @return
         */
        protected boolean checkTotalAmt(ExtendedDataEntity dataEntity) {
            // Used only for new-model projects. Finds the project's OUT-type control record; with
            // no project or no record it returns false, so such a bill passes this step.
            DynamicObject budgetObj = dataEntity.getDataEntity();
            DynamicObject project = budgetObj.getDynamicObject("project");
            if (null != project) {
                DynamicObject currency = budgetObj.getDynamicObject("currency");
                // The precision, 4 when the bill has no currency, only formats the amounts in
                // messages; all comparisons use the unrounded values.
                int precision = currency == null ? 4 : currency.getInt("amtprecision");

                // 根据项目查控制信息维度-总体
                QFilter qfilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
                qfilter.and("tbudgettype", "=", "OUT");
                DynamicObject totalBudgetCtrl = BusinessDataServiceHelper
                        .loadSingle("pmas_totalbudgetctrl", new QFilter[]{qfilter});

                if (null != totalBudgetCtrl) {
                    //当年或者之前，存在已通过、未审批状态的年度预算
                    DynamicObject exist = ProBudgetControlHelper.checkExistValidYearBudget(Long.parseLong(project.getPkValue().toString()), "OUT", null);

                    DynamicObjectCollection details = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                    if (!details.isEmpty()) {

                        DynamicObjectCollection entities = budgetObj.getDynamicObjectCollection("treeentryentity");
                        DynamicObject proBudgetItem;
                        // Entries without a project budget item are skipped, and so are entries
                        // whose item matches no control detail.
                        for (DynamicObject entity : entities) {
                            proBudgetItem = entity.getDynamicObject("projectbudgetitem");
                            if (proBudgetItem == null) {
                                continue;
                            }
                            long proBudgetItemId = Long.parseLong(proBudgetItem.getPkValue().toString());
                            // Picks the first control detail whose budget points at this entry's
                            // project budget item; details with no budget are filtered out before
                            // the key comparison.
                            Optional<DynamicObject> first = details.stream()
                                    .filter(o -> o.getDynamicObject("budget") != null)
                                    .filter(o -> Long.parseLong(o.getDynamicObject("budget").getPkValue().toString()) == proBudgetItemId)
                                    .findFirst();
                            if (first.isPresent()) {
                                DynamicObject detail = first.get();
                                BigDecimal budgetAmount = entity.getBigDecimal("budgetamount");
                                BigDecimal compareAmount = detail.getBigDecimal("occupyamt");
                                BigDecimal preOccupyAmt = detail.getBigDecimal("preoccupyamt");
                                // The lower bound is the largest of occupied plus pre-occupied,
                                // used plus pre-used, and sumbudamt when a year budget exists.
                                // Example: occupy 100 + pre 20 = 120, usage 90 + pre 50 = 140,
                                // sumbudamt 130 gives 140; an entry amount of 135 then fails.
                                compareAmount = compareAmount.add(preOccupyAmt);

                                BigDecimal usageAmt = detail.getBigDecimal("usageamt");
                                BigDecimal preUsageAmt = detail.getBigDecimal("preoccupyusageamt");
                                usageAmt = usageAmt.add(preUsageAmt);
                                if (compareAmount.compareTo(usageAmt) < 0) {
                                    compareAmount = usageAmt;
                                }
                                //判断是否存在年度预算，若不存在，则不判断年度金额
                                if (null != exist) {
                                    BigDecimal sumBudAmt = detail.getBigDecimal("sumbudamt");
                                    if (compareAmount.compareTo(sumBudAmt) < 0) {
                                        compareAmount = sumBudAmt;
                                    }
                                }

                                if (budgetAmount.compareTo(compareAmount) < 0) {
                                    String name = entity.getString("budgetitemname");
                                    String errorTip = String.format(ResManager.loadKDString("%1$s本阶段金额%2$s不能小于%3$s",
                                            "TotalBudgetBillOp_9", "pmgt-pmas-opplugin", new Object[0]),
                                            name,
                                            budgetAmount.setScale(precision, RoundingMode.HALF_UP),
                                            compareAmount.setScale(precision, RoundingMode.HALF_UP));
                                    // The control type is looked up again for each failing entry.
                                    // A strict type stops at the first failing entry with an
                                    // error, a remind type adds a warning per failing entry and
                                    // goes on, and no control adds nothing.
                                    ProjectCtrlBudgetEnums projectBudgetControlType = getProjectBudgetControlType(project);
                                    if (ProjectCtrlBudgetEnums.STRICT_CTRL.getValue().equals(projectBudgetControlType.getValue())) {
                                        addErrorMessage(dataEntity, errorTip);
                                        return true;
                                    } else if (ProjectCtrlBudgetEnums.REMIND_CTRL.getValue().equals(projectBudgetControlType.getValue())) {
                                        addWarningMessage(dataEntity, errorTip);
                                    }
                                }
                            }
                        }
                    }
                    // The total must cover the control record's occupied amount; this failure is
                    // always an error, whatever the project's control type.
                    BigDecimal totalAmount = budgetObj.getBigDecimal("totalamount");
                    BigDecimal occupyAmt = totalBudgetCtrl.getBigDecimal("toccupyamt");
                    if (totalAmount.compareTo(occupyAmt) < 0) {
                        String errorTip = String.format(ResManager.loadKDString("项目本阶段预算金额应大于“%1$s”。",
                                "TotalBudgetBillOp_1", "pmgt-pmas-opplugin", new Object[0]), occupyAmt.setScale(precision, RoundingMode.HALF_UP));
                        addErrorMessage(dataEntity, errorTip);
                        return true;
                    }
                    // The total is also compared with the summed year budgets, tsumbudamt. Unlike
                    // the entry check, this comparison does not depend on whether a valid year
                    // budget exists, and the control type decides between error, warning and
                    // nothing.
                    BigDecimal sumBudAmt = totalBudgetCtrl.getBigDecimal("tsumbudamt");
                    if (totalAmount.compareTo(sumBudAmt) < 0) {
                        String errorTip = String.format(ResManager.loadKDString("项目本阶段预算金额应大于“%1$s”。",
                                "TotalBudgetBillOp_1", "pmgt-pmas-opplugin", new Object[0]), sumBudAmt.setScale(precision, RoundingMode.HALF_UP));
                        ProjectCtrlBudgetEnums projectBudgetControlType = getProjectBudgetControlType(project);
                        if (ProjectCtrlBudgetEnums.STRICT_CTRL.getValue().equals(projectBudgetControlType.getValue())) {
                            addErrorMessage(dataEntity, errorTip);
                            return true;
                        } else if (ProjectCtrlBudgetEnums.REMIND_CTRL.getValue().equals(projectBudgetControlType.getValue())) {
                            addWarningMessage(dataEntity, errorTip);
                        }
                    }


                }
            }


            return false;
        }

        /**
         * 提交时，检查是否存在在审批状态的总体预算单据
         *
         * @param dataEntity
         * @return
         */
        protected boolean checkSubmitTotal(ExtendedDataEntity dataEntity) {
            // Blocks submitting while another bill of the same project is still awaiting approval.
            // It matches pmas_totalbudget bills with the unchecked status and the TOTAL source
            // type, and leaves out this bill's own id.
            DynamicObject budgetObj = dataEntity.getDataEntity();
            DynamicObject project = budgetObj.getDynamicObject("project");
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue());
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=",
                    BudgetSourceTypeEnum.TOTAL.getValue());
            QFilter idFilter = new QFilter("id", "!=", budgetObj.getPkValue());
            DynamicObject[] totalBudgets = BusinessDataServiceHelper.load("pmas_totalbudget", "id, billno",
                    new QFilter[]{proFilter, statusFilter, sourceTypeFilter, idFilter});

            // Only the first matching bill number goes into the message, however many bills match.
            if (totalBudgets.length > 0) {
                DynamicObject totalBudget = totalBudgets[0];
                String errorTip = String.format(ResManager.loadKDString("请先审核通过已提交状态的总体预算单据“%s”，再提交。",
                        "TotalBudgetBillOp_2", "pmgt-pmas-opplugin", new Object[0]), totalBudget.getString("billno"));
                addErrorMessage(dataEntity, errorTip);
                return true;
            }
            return false;
        }

        /**
         * 单据已完成累计预算金额(含本期)[totalamount]，不能大于项目立项金额[proapprovalamt]
         *
         * @return
         */
        private boolean checkBudgetAmt(ExtendedDataEntity dataEntity) {
            // Applies to both models. Nothing is checked unless totalamount exceeds
            // proapprovalamt; an equal amount passes.
            DynamicObject budgetObj = dataEntity.getDataEntity();
            DynamicObject currency = budgetObj.getDynamicObject("currency");
            int precision = currency == null ? 4 : currency.getInt("amtprecision");

            DynamicObject project = budgetObj.getDynamicObject("project");
            if (null != project) {
                BigDecimal totalAmt = budgetObj.getBigDecimal("totalamount");//累计预算（含本期）
                BigDecimal proApprovalAmt = budgetObj.getBigDecimal("proapprovalamt");//立项金额
                // Example: total 1200 against approval 1000 enters this branch. The approval
                // record's projectctrlbudget value then gives an error (strict), a warning that
                // lets the chain continue (remind), or nothing when there is no approval or
                // another value.
                if (proApprovalAmt.compareTo(totalAmt) < 0) {
                    DynamicObject approval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));

                    // This reads projectctrlbudget from the approval returned by
                    // getProApprovalInfo, not the overallctrlyear value that
                    // getProjectBudgetControlType uses for the other checks.
                    if (null != approval &&
                            ProjectCtrlBudgetEnums.STRICT_CTRL.getValue().equals(approval.getString("projectctrlbudget"))) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“项目预算金额”（%1$s）超出“项目立项金额”（%2$s），系统不允许提交。",
                                        "TotalBudgetBillOp_3", "pmgt-pmas-opplugin", new Object[0]),
                                        totalAmt.setScale(precision, RoundingMode.HALF_UP),
                                        proApprovalAmt.setScale(precision, RoundingMode.HALF_UP)));
                        return true;
                    }
                    if (null != approval &&
                            ProjectCtrlBudgetEnums.REMIND_CTRL.getValue().equals(approval.getString("projectctrlbudget"))) {
                        addWarningMessage(dataEntity,
                                String.format(ResManager.loadKDString("“项目预算金额”（%1$s）超过“项目立项金额”（%2$s）。",
                                        "TotalBudgetBillOp_4", "pmgt-pmas-opplugin", new Object[0]),
                                        totalAmt.setScale(precision, RoundingMode.HALF_UP),
                                        proApprovalAmt.setScale(precision, RoundingMode.HALF_UP)));
                        return false;
                    }


                }
            }
            return false;
        }

        /**
         * 预算项金额不能低于已占用金额校验
         *
         * @param dataEntity
         * @return
         */
        private boolean checkBudgetItem(ExtendedDataEntity dataEntity) {
            // errorTip holds the last failing entry's message; the method's result is whether any
            // message was set.
            String errorTip = "";
            DynamicObject budgetObj = dataEntity.getDataEntity();
            DynamicObject currency = budgetObj.getDynamicObject("currency");
            int precision = currency == null ? 4 : currency.getInt("amtprecision");

            DynamicObject project = budgetObj.getDynamicObject("project");
            // Because isNew is false for a bill without a project, this is the check that rejects
            // such bills on submit.
            if (project == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择项目。",
                        "TotalBudgetBillOp_5", "pmgt-pmas-opplugin", new Object[0]));
                return true;
            }

            boolean exists = new BudgetBillHelper().checkIsExistBudgetBill(Long.parseLong(project.getPkValue().toString()),
                    BudgetSourceTypeEnum.TOTAL.getValue());
            DynamicObject approval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
            /**
             * 项目成本控制开启、已存在总体预算单且按整体预算控制时，才进行此校验。
             */
            if (null != approval && approval.getBoolean("projectcostcontrol") && exists) {
                if (ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue().equals(approval.getString("probudgetctrl"))) {
                    DynamicObjectCollection treeEntryEntity = budgetObj.getDynamicObjectCollection("treeentryentity");
                    if (treeEntryEntity.size() > 0) {
                        for (DynamicObject entity : treeEntryEntity) {
                            // 本阶段金额
                            BigDecimal budgetAmount = entity.getBigDecimal("budgetamount");
                            //预算项
                            DynamicObject budgetItem = entity.getDynamicObject("projectbudgetitem");
                            if (null != budgetItem) {
                                // The entry's item is reloaded by key as
                                // pmas_projectbudgetperform, to read its stored cumulative budget
                                // and occupied amount.
                                budgetItem = BusinessDataServiceHelper
                                        .loadSingle(Long.parseLong(budgetItem.getPkValue().toString()), "pmas_projectbudgetperform");
                                // 累计预算（含本期）
                                BigDecimal budgetAmt = budgetItem.getBigDecimal("budgetamount");
                                String type = budgetObj.getString("type");
                                // For an adjustment bill, the cumulative value is the item's
                                // stored budget minus this entry's increase plus the entry amount.
                                // Example: stored 500, viamount 100, entry 50 gives 450, which
                                // fails against an occupied amount of 480. For other types the
                                // entry amount is compared directly.
                                if ("ADJUST".equals(type)) {
                                    // 本期调增金额
                                    BigDecimal viAmount = entity.getBigDecimal("viamount");
                                    // 本期累计预算=上期累计预算-本期调增金额+本阶段金额（adjustamount）
                                    budgetAmount = budgetAmt.subtract(viAmount).add(budgetAmount);
                                }
                                // 已占用金额
                                BigDecimal occupyAmt = budgetItem.getBigDecimal("occupyamt");
                                if (budgetAmount.compareTo(occupyAmt) < 0) {
                                    errorTip = String.format(
                                            ResManager.loadKDString("预算项“%1$s”的预算累计值“%2$s”，不得小于已占用金额“%3$s”。",
                                                    "TotalBudgetBillOp_6", "pmgt-pmas-opplugin", new Object[0]),
                                            entity.getString("budgetitemname"),
                                            budgetAmount.setScale(precision, RoundingMode.HALF_UP),
                                            occupyAmt.setScale(precision, RoundingMode.HALF_UP));
                                    // Unlike the other checks, this does not return at the first
                                    // failure, so every failing entry gets its own error before
                                    // the method returns true.
                                    addErrorMessage(dataEntity, errorTip);
                                }
                            }
                        }
                    }
                }
            }

            return StringUtils.isNotBlank(errorTip);
        }

        /**
         * 本阶段预算总金额不能小于年度预算金额累计值
         *
         * @param dataEntity
         * @return
         */
        private boolean checkTotalAmtAndYearAmt(ExtendedDataEntity dataEntity) {
            // Old-model rule: the bill's total must be at least the sum that BudgetBillHelper
            // gives for the project's OUT-type year budgets.
            DynamicObject budgetObj = dataEntity.getDataEntity();
            DynamicObject currency = budgetObj.getDynamicObject("currency");
            int precision = currency == null ? 4 : currency.getInt("amtprecision");
            DynamicObject project = budgetObj.getDynamicObject("project");
            if (null != project) {
                BigDecimal yearSumBudgets = new BudgetBillHelper().getAllAssertBudgetSumAmt(Long.parseLong(project.getPkValue().toString()),
                        BudgetSourceTypeEnum.OUT.getValue());
                BigDecimal totalAmt = budgetObj.getBigDecimal("totalamount");
                // Equal amounts pass. Example: a total of 900 against year sums of 950 is an
                // error, whatever the control type.
                if (totalAmt.compareTo(yearSumBudgets) < 0) {
                    String errorTip = String.format(ResManager.loadKDString("本阶段预算总金额%1$s小于年度预算金额累计值%2$s。无法提交。",
                            "TotalBudgetBillOp_7", "pmgt-pmas-opplugin", new Object[0]),
                            totalAmt.setScale(precision, RoundingMode.HALF_UP),
                            yearSumBudgets.setScale(precision, RoundingMode.HALF_UP));
                    addErrorMessage(dataEntity, errorTip);
                    return true;
                }
            }
            return false;

        }

        /**
         * 本期免验证预算复制   如果配置当前系统参数为不允许   则校验本期金额不得超过上期金额
         *
         * @param dataEntity
         * @return
         */
        private boolean checkBudgetStageAmt(ExtendedDataEntity dataEntity) {
            // The rule applies only with a project, only when the organisation's multicheckamttype
            // parameter (app pmco) equals the not-allowed value, and only when a previous budget
            // stage is found.
            DynamicObject budgetObj = dataEntity.getDataEntity();
            DynamicObject project = budgetObj.getDynamicObject("project");
            if (project != null) {
                //获取系统级参数
                DynamicObject org = budgetObj.getDynamicObject("org");
                // The parameter is read for the bill's own organisation, so bills of different
                // organisations in one batch can follow different settings.
                String paramValue = SystemParamHelper.getSystemParameter("multicheckamttype", "pmco",
                        Long.parseLong(org.getPkValue().toString())).toString();
                if (StringUtils.equals(paramValue, SysCheckBudgetAmtParamEnums.UNALLOW.getValue())) {//当前系统参数配置为不允许
                    DynamicObject budgetStage = budgetObj.getDynamicObject("budgetstage");
                    DynamicObject preBudgetStage = new BudgetBillHelper().getPreBudgetStage(project, budgetStage, BudgetSourceTypeEnum.TOTAL.getValue());
                    if (null != preBudgetStage) {
                        // 各期预算总金额
                        BigDecimal totalAmount = budgetObj.getBigDecimal("totalamount");
                        // 上期预算总金额
                        BigDecimal presAmount = budgetObj.getBigDecimal("presamount");
                        // presamount must be positive for the rule to apply, so a zero previous
                        // total never blocks. Example: previous 800 with total 850 fails, while a
                        // total of 800 passes.
                        if (presAmount.compareTo(BigDecimal.ZERO) > 0 && totalAmount.compareTo(presAmount) > 0) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("本阶段“预算总金额”超出上阶段“预算总金额”，不允许提交。",
                                            "TotalBudgetBillOp_8", "pmgt-pmas-opplugin", new Object[0]));
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // Only the audit key does work here, inside the operation's transaction, so the saves in
        // doAudit commit or roll back with the audit itself.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if ("audit".equals(operationKey)) {
            doAudit(dataEntities);
        }
    }

    /**
     * 审核生效--修改预算数据
     *
     * @param dataEntities
     */
    protected void doAudit(DynamicObject[] dataEntities) {
        // The four lists are created once for the batch and are not cleared between bills. Each
        // save in the loop therefore receives everything gathered for this and all earlier bills
        // of the batch.
        List<DynamicObject> updateBudget = new ArrayList<>(10);
        List<DynamicObject> auditBudget = new ArrayList<>(10);
        List<DynamicObject> updateProjectItems = new ArrayList<>();
        List<DynamicObject> addProjectItems = new ArrayList<>();
        for (DynamicObject budget : dataEntities) {
            DynamicObject project = budget.getDynamicObject("project");
            // 校验是否存在已审核生效的总体预算，存在则设置为未生效isvalid=0
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter isValid = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
            // Loads the project's currently valid TOTAL-type records from pmas_budget, so that
            // only one total budget stays valid per project.
            DynamicObject[] validBudgets = BusinessDataServiceHelper.load("pmas_budget", "id,billno,isvalid",
                    new QFilter[]{proFilter, isValid, sourceTypeFilter});
            if (validBudgets.length > 0) {
                for (DynamicObject validBudget : validBudgets) {
                    validBudget.set("isvalid", DefaultEnum.NO.getValue());
                    updateBudget.add(validBudget);
                    // 同一批审核中前面生效的单据，本批的单据对象也置为未生效，以免再保存为生效
                    Arrays.stream(dataEntities).filter(b -> b.getPkValue().equals(validBudget.getPkValue()))
                            .forEach(b -> b.set("isvalid", DefaultEnum.NO.getValue()));
                }

            }
            // Set after the invalidation loop, so the bill being audited ends up valid even if
            // that loop matched and cleared it.
            budget.set("isvalid", DefaultEnum.YES.getValue());
            auditBudget.add(budget);

            // 获取项目立项信息
            DynamicObject projectApproval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
            //新项目预算控制的项目，或非新预算控制的项目当“整体预算”选项选中时，生成更新项目预算项
            boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
            if (isNew) {
                ProjectBudgetGenerateHelper.generateProjectBudget(budget, updateProjectItems, addProjectItems, BudgetSourceTypeEnum.TOTAL.getValue());
            } else if (null != projectApproval &&
                    ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue().equals(projectApproval.getString("probudgetctrl"))) {
                // 根据单据生成更新   项目预算项 pmas_projectbudgetperform 信息
                ProjectBudgetGenerateHelper.generateProjectBudget(budget, updateProjectItems, addProjectItems, BudgetSourceTypeEnum.TOTAL.getValue());
            }

            if (!updateProjectItems.isEmpty()) {
                // Each list is saved as the entity type of its first element, so every object in
                // it must be of that type.
                SaveServiceHelper.save(updateProjectItems.get(0).getDataEntityType(),
                        updateProjectItems.toArray(new DynamicObject[0]));
            }
            if (!addProjectItems.isEmpty()) {
                SaveServiceHelper.save(addProjectItems.get(0).getDataEntityType(),
                        addProjectItems.toArray(new DynamicObject[0]));
            }

            if (!updateBudget.isEmpty()) {
                // Previously valid bills are written before the audited ones. Because of the
                // in-memory reset above, an earlier bill of this batch that a later bill replaces
                // is written as invalid in both updates.
                SaveServiceHelper.update(updateBudget.toArray(new DynamicObject[0]));
            }
            if (!auditBudget.isEmpty()) {
                SaveServiceHelper.update(auditBudget.toArray(new DynamicObject[0]));
            }
            // Runs only for new-model projects and after the bill and items are saved, so the
            // control record is rebuilt from the bill as audited.
            if (isNew) {
                // 根据单据生成更新   总体预算控制信息 pmas_totalbudgetctrl 信息，
                ProBudgetControlHelper.updateTotalBudgetCtrlData(budget);

            }

            //根据审核后总体预算单据的预算期间，回写到项目立项单中
            if (null != projectApproval) {
                // The audited bill's plan dates overwrite those on the project approval, which is
                // saved here for each bill.
                projectApproval.set("planbegindate", budget.getDate("planbegindate"));
                projectApproval.set("planenddate", budget.getDate("planenddate"));
                SaveServiceHelper.update(projectApproval);
            }


        }


    }


    /**
     * 获取项目预算的管控类型
     *
     * @param project
     * @return
     */
    public static ProjectCtrlBudgetEnums getProjectBudgetControlType(DynamicObject project) {
        // Resolves the control type in this order: the project's pmas_pro_approval overallctrlyear
        // value, then the project kind's pmbs_prokindctrlsetting value, then UN_CTRL. An unmatched
        // value also ends as UN_CTRL.
        ProjectCtrlBudgetEnums proBudgetCtrl = ProjectCtrlBudgetEnums.UN_CTRL;
        QFilter projectFilter = new QFilter("pro", "=", project.getPkValue());
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                "overallctrlyear", new QFilter[]{projectFilter});

        if (approval != null) {
            proBudgetCtrl = ProjectCtrlBudgetEnums.getEnumByValue(approval.getString("overallctrlyear"));
        } else {
            // With no approval, the project is reloaded by key as bd_project to read its group,
            // which serves as the key of its project kind setting.
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
            if (null != project && null != project.getDynamicObject("group")) {
                Object group = project.getDynamicObject("group").getPkValue();
                if (group != null && StringUtils.isNotEmpty(group.toString())) {
                    QFilter proKindQFilter = new QFilter("projectkind", "=", Long.parseLong(group.toString()));
                    DynamicObject projectKindSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting",
                            new QFilter[]{proKindQFilter});
                    if (projectKindSetting != null) {
                        proBudgetCtrl = ProjectCtrlBudgetEnums.getEnumByValue(projectKindSetting.getString("overallctrlyear"));
                    }
                }
            }
        }
        // getEnumByValue may return null for a missing or unknown value; falling back to UN_CTRL
        // lets callers call getValue without a null check.
        if (null == proBudgetCtrl) {
            proBudgetCtrl = ProjectCtrlBudgetEnums.UN_CTRL;
        }
        return proBudgetCtrl;
    }
}
