/*
 * Runs the submit, audit, save, unsubmit and delete operations of the expenditure budget bill and
 * keeps its budget record (pmco_budgetrecord) and budget occupation in step with the bill. The
 * prepared field keys make the bill's header, tree entries and real-budget entries available to
 * every later hook. On submit, a validator compares the amounts with the project's total and
 * yearly control records. Then, depending on the budget control mode, a budget record is written
 * before the transaction, and budget is requested or returned through BudgetCtrlHelper inside it.
 * On audit, earlier valid bills of the same project and year are made invalid, the bill becomes
 * valid, and project budget and control data are regenerated.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.BudgetBillHelper;
import kd.pmgt.pmas.business.helper.OutBudgetOpHelper;
import kd.pmgt.pmas.business.helper.ProjectBudgetGenerateHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.OverallCtrlYearEnums;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * The class holds only static constants and a logger, so every hook works only from the entities
 * and event arguments it is given. The methods that run in different hooks find each other's
 * budget record through its relatebillid, or through its billno when relatebillid matches nothing.
 */
public class OutBudgetOp extends AbstractOperationServicePlugIn {
    /**
     * These header field keys are only added to the prepared field list in onPreparePropertys.
     * Nothing else in this class reads them.
     */
    private static final String BUDGETCTRL = "budgetctrl";
    private static final String BUDGETPRONAME = "budgetproname";
    private static final String BUDGETPRONUMBER = "budgetpronumber";
    private static final String BUDGETPRO = "budgetpro";
    // 预算控制方式
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";
    // 项目成本管控
    public static final String PROJECT_COST_CONTROL = "projectcostcontrol";
    //实体标识
    public static final String REALBUDGETENTRY="realbudgetentry";
    //支出预算单单据标识
    public static final String OUTBUDGET_FORMID = "pmas_outbudget";
    /**
     * The logger is written to only from the catch blocks of the occupation methods, just before
     * the failure is rethrown as a KDBizException.
     */
    private static final Log logger = LogFactory.getLog(OutBudgetOp.class);

    /**
     * Adds every field that the validator and the transaction hooks read, so those fields are
     * loaded on the entities the operation passes on. A field read later but not listed here may
     * be missing from those entities. Sub-entry fields use the entry.field form. The key list
     * belongs to the event, so it is changed in place rather than replaced.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("sourcetype");
        fieldKeys.add("version");
        fieldKeys.add("project");
        fieldKeys.add("isvalid");
        fieldKeys.add("currency");
        fieldKeys.add("budgetstage");
        fieldKeys.add("type");
        fieldKeys.add("totalamount");
        fieldKeys.add("year");
        fieldKeys.add("billstatus");
        fieldKeys.add("totalyearamt");
        fieldKeys.add("schangeamount");
        fieldKeys.add("vchangeamount");
        fieldKeys.add("treeentryentity");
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
        fieldKeys.add("istotal");
        fieldKeys.add("itemtotalamount");
        fieldKeys.add(BUDGETCTRL);
        fieldKeys.add(BUDGET_CONTROL_MODE);
        fieldKeys.add(PROJECT_COST_CONTROL);
        fieldKeys.add(BUDGETPRONAME);
        fieldKeys.add(BUDGETPRONUMBER);
        fieldKeys.add(BUDGETPRO);
        fieldKeys.add("budgetperiod");
        fieldKeys.add("treeentryentity.seq");
        fieldKeys.add(REALBUDGETENTRY);
        fieldKeys.add("projectapplydate");
        fieldKeys.add("group");
        fieldKeys.add("splittype");
        // The real-budget entry fields are needed because the occupation-mode submit check
        // requires this entry to be non-empty. The budget record built from the bill also selects
        // the same realbudgetentry fields.
        fieldKeys.add("realbudgetentry.seq");
        fieldKeys.add("realbudgetentry.realprobudgetname");
        fieldKeys.add("realbudgetentry.realbudgetitem");
        fieldKeys.add("realbudgetentry.realundertakeorg");
        fieldKeys.add("realbudgetentry.realundertakeperiod");
        fieldKeys.add("realbudgetentry.realproname");
        fieldKeys.add("realbudgetentry.realpronumber");
        fieldKeys.add("realbudgetentry.realproid");
        fieldKeys.add("realbudgetentry.realbeforeamt");
        fieldKeys.add("realbudgetentry.realundertakeamt");
        fieldKeys.add("realbudgetentry.realdifferenceamt");
        fieldKeys.add("treeentryentity.seq");
        fieldKeys.add("controlinfoentry.entryproid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator does work only for the submit operation. For any other operation
        // key, validate returns without adding a message.
        e.getValidators().add(new AbstractValidator() {

            // Returns true when some total row's itemtotalamount differs from the sum of its child
            // rows' itemtotalamount. Example: a total row with id 10 and amount 100, whose
            // children have pid 10 and amounts 40 and 50, gives a sum of 90, so the result is
            // true. Child rows whose pid does not belong to a total row are gathered but never
            // compared.
            private boolean checkItemTotalAmt(DynamicObject dataEntity) {
                boolean result = false;
                Map<Long, BigDecimal> itemTotalMap = new HashMap<>();
                Map<Long, BigDecimal> parentTotalAmtMap = new HashMap<>();
                DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : entryEntities) {
                    boolean isTotal = entry.getBoolean("istotal");
                    BigDecimal totalAmt = entry.getBigDecimal("itemtotalamount");
                    if (isTotal) {
                        // Total rows are keyed by their own entry id, parsed from the primary key
                        // string, so the key has the same type as the long pid of their child
                        // rows.
                        itemTotalMap.put(Long.parseLong(entry.getPkValue().toString()), totalAmt);
                    }
                    long pid = entry.getLong("pid");
                    // Rows with pid 0 are top-level and belong to no parent. A total row is never
                    // added into a parent's sum, even when it has a pid.
                    if (!isTotal && pid != 0L) {
                        BigDecimal parentTotalAmt = parentTotalAmtMap.get(pid);
                        if (parentTotalAmt == null) {
                            parentTotalAmtMap.put(pid, totalAmt);
                        } else {
                            parentTotalAmtMap.put(pid, totalAmt.add(parentTotalAmt));
                        }
                    }
                }
                // With no total row, or no child row, there is nothing to compare, so the bill
                // passes and the result is false.
                if (itemTotalMap.isEmpty() || parentTotalAmtMap.isEmpty()) {
                    return result;
                }
                for (Map.Entry<Long, BigDecimal> parentTotalAmt : parentTotalAmtMap.entrySet()) {
                    Long parentId = parentTotalAmt.getKey();
                    BigDecimal parentAmt = parentTotalAmt.getValue();
                    BigDecimal isTotalAmt = itemTotalMap.get(parentId);
                    // A parent that is not a total row has no entry in itemTotalMap and is
                    // skipped. compareTo ignores scale, so 100 and 100.00 count as equal. The loop
                    // stops at the first mismatch.
                    if (isTotalAmt != null && isTotalAmt.compareTo(parentAmt) != 0) {
                        result = true;
                        break;
                    }
                }

                return result;
            }

            // For each bill on submit, this runs the stage-versus-total check, the
            // cumulative-versus-control-total check, the child-sum check and the usage check, in
            // that order. Each check adds its own message, so one bill can collect several.
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                String operationKey = this.getOperateKey();
                if ("submit".equals(operationKey)) {
                    for (ExtendedDataEntity dataEntry : dataEntities) {
                        DynamicObject dataEntity = dataEntry.getDataEntity();
                        String billStatus = dataEntity.getString("billstatus");
                        // Bills already in CHECKED status are not rechecked. Bills without a
                        // project, or without approval info from BudgetBillHelper, get no checks
                        // at all.
                        if (!StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())) {
                            DynamicObject project = dataEntity.getDynamicObject("project");
                            if (project != null) {
                                DynamicObject approval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
                                if (approval != null) {
                                    String overallCtrlYear = approval.getString("overallctrlyear");
                                    // UN_CTRL turns off all four checks. REMIND_CTRL makes the two
                                    // amount-versus-total checks add warnings; any other value
                                    // makes them add errors. The child-sum check and the usage
                                    // check add errors in every mode that reaches them.
                                    if (!StringUtils.equals(OverallCtrlYearEnums.UN_CTRL.getValue(), overallCtrlYear)) {
                                        String tip = this.checkBudgetAmtCompareTotalAmt(dataEntity);
                                        if (StringUtils.isNotEmpty(tip)) {
                                            if (StringUtils.equals(OverallCtrlYearEnums.REMIND_CTRL.getValue(), overallCtrlYear)) {
                                                this.addWarningMessage(dataEntry, tip);
                                            } else {
                                                this.addErrorMessage(dataEntry, tip);
                                            }
                                        }

                                        // The tip variable is reused. Its first value has already
                                        // been reported, so overwriting it loses nothing.
                                        tip = this.checkSumBudgetAmtCompareTotalAmt(dataEntity, overallCtrlYear);
                                        if (StringUtils.isNotEmpty(tip)) {
                                            if (StringUtils.equals(OverallCtrlYearEnums.REMIND_CTRL.getValue(), overallCtrlYear)) {
                                                this.addWarningMessage(dataEntry, tip);
                                            } else {
                                                this.addErrorMessage(dataEntry, tip);
                                            }
                                        }

                                        boolean result = this.checkItemTotalAmt(dataEntity);
                                        if (result) {
                                            this.addErrorMessage(dataEntry, ResManager.loadKDString("下级预算项“总金额”汇总值应等于父级预算项“总金额”。", "OutBudgetOp_21", "pmgt-pmas-opplugin", new Object[0]));
                                        }

                                        this.checkBudgetAmt(dataEntry);
                                    }
                                }
                            }
                        }
                    }

                }
            }

            // Checks the project's cumulative yearly OUT budget against its total-budget control
            // record (pmas_totalbudgetctrl), first for the whole bill and then for each tree row
            // that has a matching control detail. It returns an empty string when there is no
            // project, no control record or no overrun. Otherwise it returns one message, or item
            // messages joined by CRLF, with amounts rounded half-up to the currency precision.
            private String checkSumBudgetAmtCompareTotalAmt(DynamicObject dataEntity, String overallCtrlYear) {
                StringBuffer result = new StringBuffer();
                DynamicObject currency = dataEntity.getDynamicObject("currency");
                // The precision defaults to 4 when the bill has no currency. It only affects how
                // amounts are shown in the messages, not the comparisons.
                int precision = currency == null ? 4 : currency.getInt("amtprecision");
                String type = dataEntity.getString("type");
                DynamicObject project = dataEntity.getDynamicObject("project");
                if (project != null) {
                    QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
                    qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
                    DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
                    if (totalBudgetCtrl == null) {
                        return result.toString();
                    } else {
                        BigDecimal budgetAmt = totalBudgetCtrl.getBigDecimal("tbudgetamt");
                        BigDecimal sumBudgetAmt = BigDecimal.ZERO;
                        // The accumulated amount stored on the control record is used only when
                        // the helper finds a valid yearly OUT budget for the project. Otherwise
                        // accumulation starts from zero.
                        DynamicObject exist = ProBudgetControlHelper.checkExistValidYearBudget(Long.parseLong(project.getPkValue().toString()), "OUT", null);
                        if (exist != null) {
                            sumBudgetAmt = totalBudgetCtrl.getBigDecimal("tsumbudamt");
                        }

                        // A zero accumulated amount makes the bill's own totalamount stand for the
                        // cumulative amount. Otherwise the change amount is added: schangeamount
                        // for type NEW, vchangeamount for any other type. Example: tsumbudamt 800,
                        // type NEW and schangeamount 300 give 1100. Against a tbudgetamt of 1000,
                        // that is an overrun.
                        if (sumBudgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                            sumBudgetAmt = dataEntity.getBigDecimal("totalamount");
                        } else if ("NEW".equals(type)) {
                            sumBudgetAmt = sumBudgetAmt.add(dataEntity.getBigDecimal("schangeamount"));
                        } else {
                            sumBudgetAmt = sumBudgetAmt.add(dataEntity.getBigDecimal("vchangeamount"));
                        }

                        // A total of zero or less means no limit is set. Only a positive total
                        // that is smaller than the cumulative amount produces a message.
                        if (budgetAmt.compareTo(BigDecimal.ZERO) > 0 && budgetAmt.compareTo(sumBudgetAmt) < 0) {
                            if (StringUtils.equals(overallCtrlYear, OverallCtrlYearEnums.REMIND_CTRL.getValue())) {
                                result.append(String.format(ResManager.loadKDString("年度预算累计金额%1$s超预算总金额%2$s。", "OutBudgetOp_22", "pmgt-pmas-opplugin", new Object[0]), sumBudgetAmt.setScale(precision, RoundingMode.HALF_UP), budgetAmt.setScale(precision, RoundingMode.HALF_UP)));
                            } else {
                                result.append(String.format(ResManager.loadKDString("年度预算累计金额%1$s超预算总金额%2$s，不能提交。", "OutBudgetOp_23", "pmgt-pmas-opplugin", new Object[0]), sumBudgetAmt.setScale(precision, RoundingMode.HALF_UP), budgetAmt.setScale(precision, RoundingMode.HALF_UP)));
                            }
                        }

                        // The per-item checks run only when the bill-level check produced no
                        // message, so one submission reports either the bill-level overrun or the
                        // item overruns, never both.
                        if (StringUtils.isEmpty(result)) {
                            DynamicObjectCollection details = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
                            if (details.isEmpty()) {
                                return result.toString();
                            } else {
                                DynamicObjectCollection entryEntries = dataEntity.getDynamicObjectCollection("treeentryentity");

                                for (int i = 0; i < entryEntries.size(); ++i) {
                                    DynamicObject item = entryEntries.get(i);
                                    DynamicObject proBudgetItem = item.getDynamicObject("projectbudgetitem");
                                    if (proBudgetItem != null) {
                                        long proBudgetId = Long.parseLong(proBudgetItem.getPkValue().toString());
                                        // Finds the first control detail whose budget primary key
                                        // equals the row's project budget item key. Details
                                        // without a budget are skipped. A row with no matching
                                        // detail is not checked.
                                        Optional<DynamicObject> first = details.stream().filter((o) -> {
                                            return o.getDynamicObject("budget") != null;
                                        }).filter((o) -> {
                                            return proBudgetId == Long.parseLong(o.getDynamicObject("budget").getPkValue().toString());
                                        }).findFirst();
                                        if (first.isPresent()) {
                                            DynamicObject detail = first.get();
                                            // budgetAmt and sumBudgetAmt are reused for the
                                            // matched item, since the bill-level values are no
                                            // longer needed. The same zero-or-accumulate rule
                                            // applies, using the row's budgetamount,
                                            // sichangeamount and vichangeamount.
                                            budgetAmt = detail.getBigDecimal("budgetamt");
                                            sumBudgetAmt = BigDecimal.ZERO;
                                            if (exist != null) {
                                                sumBudgetAmt = detail.getBigDecimal("sumbudamt");
                                            }

                                            if (sumBudgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                                                sumBudgetAmt = item.getBigDecimal("budgetamount");
                                            } else if ("NEW".equals(type)) {
                                                sumBudgetAmt = sumBudgetAmt.add(item.getBigDecimal("sichangeamount"));
                                            } else {
                                                sumBudgetAmt = sumBudgetAmt.add(item.getBigDecimal("vichangeamount"));
                                            }

                                            if (budgetAmt.compareTo(BigDecimal.ZERO) > 0 && budgetAmt.compareTo(sumBudgetAmt) < 0) {
                                                // Item messages are separated by CRLF. The first one
                                                // gets no separator because the result is still
                                                // empty when this branch is first entered.
                                                if (StringUtils.isNotEmpty(result.toString())) {
                                                    result.append("\r\n");
                                                }

                                                if (StringUtils.equals(overallCtrlYear, OverallCtrlYearEnums.REMIND_CTRL.getValue())) {
                                                    // The row number shown is the 1-based position in
                                                    // treeentryentity, so rows without a project budget
                                                    // item are counted too.
                                                    result.append(String.format(ResManager.loadKDString("预算明细第%1$s行，预算项年度预算累计金额%2$s超预算总金额%3$s。", "OutBudgetOp_24", "pmgt-pmas-opplugin", new Object[0]), i + 1, sumBudgetAmt.setScale(precision, RoundingMode.HALF_UP), budgetAmt.setScale(precision, RoundingMode.HALF_UP)));
                                                } else {
                                                    result.append(String.format(ResManager.loadKDString("预算明细第%1$s行，预算项年度预算累计金额%2$s超预算总金额%3$s，不能提交。", "OutBudgetOp_25", "pmgt-pmas-opplugin", new Object[0]), i + 1, sumBudgetAmt.setScale(precision, RoundingMode.HALF_UP), budgetAmt.setScale(precision, RoundingMode.HALF_UP)));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        return result.toString();
                    }
                } else {
                    return result.toString();
                }
            }

            // Returns a message at the first tree row whose itemtotalamount is positive and
            // smaller than its budgetamount. Example: a total of 500 with a stage amount of 600
            // fails. A row with a total of 0 is treated as having no total and passes. The result
            // is empty when no row fails.
            private String checkBudgetAmtCompareTotalAmt(DynamicObject dataEntity) {
                String result = "";
                DynamicObjectCollection itemEntities = dataEntity.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject itemEntity : itemEntities) {
                    BigDecimal budgetAmt = itemEntity.getBigDecimal("budgetamount");
                    BigDecimal totalAmt = itemEntity.getBigDecimal("itemtotalamount");
                    if (totalAmt.compareTo(BigDecimal.ZERO) > 0 && totalAmt.compareTo(budgetAmt) < 0) {
                        result = ResManager.loadKDString("本阶段金额“应小于”总金额。", "OutBudgetOp_26", "pmgt-pmas-opplugin", new Object[0]);
                        break;
                    }
                }

                return result;
            }

            // Compares each row's budgetamount with the used plus pre-occupied amount recorded on
            // the project's yearly OUT control record (pmas_ybudgetctrl) for the bill's year.
            // Example: usageamt 300 and preoccupyusageamt 50 give 350, so a row budget of 320 adds
            // an error that shows 350 at the currency precision.
            private void checkBudgetAmt(ExtendedDataEntity dataEntry) {
                DynamicObject dataEntity = dataEntry.getDataEntity();
                DynamicObject currency = dataEntity.getDynamicObject("currency");
                int precision = currency == null ? 4 : currency.getInt("amtprecision");
                DynamicObject project = dataEntity.getDynamicObject("project");
                if (project != null) {
                    DynamicObjectCollection details = null;
                    QFilter qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
                    qFilter.and("ybudgettype", "=", "OUT");
                    // The year filter compares the bill's year date for equality, so only a yearly
                    // control record stored with the same date value matches.
                    qFilter.and("yyear", "=", dataEntity.getDate("year"));
                    DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{qFilter});
                    if (yearBudgetCtrl != null) {
                        details = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                    }

                    // Without a yearly control record there is no usage to compare against, so the
                    // check is skipped. An empty detail list simply matches no row.
                    if (details == null) {
                        return;
                    }

                    DynamicObjectCollection itemEntities = dataEntity.getDynamicObjectCollection("treeentryentity");

                    for (int i = 0; i < itemEntities.size(); ++i) {
                        DynamicObject itemEntity = itemEntities.get(i);
                        DynamicObject projectBudget = itemEntity.getDynamicObject("projectbudgetitem");
                        if (projectBudget != null) {
                            long projectBudgetId = Long.parseLong(projectBudget.getPkValue().toString());
                            Optional<DynamicObject> first = details.stream().filter((o) -> {
                                return o.getDynamicObject("budget") != null;
                            }).filter((o) -> {
                                return Long.parseLong(o.getDynamicObject("budget").getPkValue().toString()) == projectBudgetId;
                            }).findFirst();
                            if (first.isPresent()) {
                                BigDecimal budgetAmt = itemEntity.getBigDecimal("budgetamount");
                                BigDecimal usageAmt = first.get().getBigDecimal("usageamt");
                                BigDecimal preUsageAmt = first.get().getBigDecimal("preoccupyusageamt");
                                usageAmt = usageAmt.add(preUsageAmt);
                                // A budget equal to the used plus pre-occupied amount passes; only
                                // a strictly smaller budget is an error. Each failing row adds its
                                // own message.
                                if (budgetAmt.compareTo(usageAmt) < 0) {
                                    String errorTip = String.format(ResManager.loadKDString("第%1$s行“预算金额”应大于“已使用金额”（%2$s）", "OutBudgetOp_4", "pmgt-pmas-opplugin", new Object[0]), i + 1, usageAmt.setScale(precision, RoundingMode.HALF_UP));
                                    this.addErrorMessage(dataEntry, errorTip);
                                }
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Does the data work of each operation inside its transaction, chosen by operation key. Save
     * keeps the budget record's billno in step, submit occupies budget, unsubmit goes to
     * OutBudgetOpHelper, audit returns the adjust reservation and then makes the bill valid, and
     * delete removes the budget record.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "save":
                for (DynamicObject dataEntity : dataEntities) {
                    // The primary key is cast to Long. A value of 0 marks a bill that was never
                    // stored, which no budget record can reference by relatebillid yet, so only
                    // stored bills are synced.
                    Long pk = (Long) dataEntity.getPkValue();
                    if (!pk.equals(0L)) {
                        QFilter qFilter = new QFilter("relatebillid", "=", pk.toString());
                        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});
                        if (curBudgetRecord != null) {
                            // Keeps the record's billno equal to the bill's, since the occupation
                            // methods fall back to finding a record by billno and billsource when
                            // relatebillid finds none.
                            curBudgetRecord.set("billno", dataEntity.get("billno"));
                            SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
                        }
                    }
                }
                break;
            case "submit":
                this.doSubmit(dataEntities);
                break;
            case "unsubmit":
                OutBudgetOpHelper.doUnsubmit(dataEntities);
                break;
            // For each adjust-mode bill not split by total amount, the reserved adjustment
            // occupation is returned before doAudit runs, so that doAudit can generate the adjust
            // form after the reservation is released.
            case "audit":
                for (DynamicObject dataEntity : dataEntities) {
                    String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
                    String splitType = dataEntity.getString("splittype");
                    // 如果是生效调整时，拆分方式为‘拆分金额’，则就不新增调整金额了
                    if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                        continue;
                    }
                    // 若是生效时处理预算调整
                    if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                        // 返还预留调整金额的占用
                        OutBudgetOpHelper.returnOccupyChangeAmount(dataEntity, "audit");
                    }
                }
                // doAudit runs for every bill in the batch, including the TOTALAMTSPLIT bills
                // skipped by the loop above.
                this.doAudit(dataEntities);
                break;
            // Delete has no break and falls into the empty default, which does nothing more.
            case "delete":
                for (DynamicObject obj : dataEntities) {
                    this.deleteBudgetRecord(obj);
                }
            default:
        }
    }

    /**
     * 提交时处理预算占用
     *
     * @param dataEntities 提交的单据
     */
    protected void doSubmit(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            BigDecimal version = obj.getBigDecimal("version");
            DynamicObject budgetStage = obj.getDynamicObject("budgetstage");
            DynamicObject project = obj.getDynamicObject("project");
            // compareTo makes a version of 1, 1.0 or 1.00 count as the first version.
            if (budgetStage != null && BigDecimal.valueOf(1.0).compareTo(version) == 0 && StringUtils.equals(budgetStage.getString("number"), BudgetStageEnum.PREINSTALL_2.getValue())) {
                // 首个版本且预算阶段为PREINSTALL_2时，更新项目阶段状态为审批中。
                StageStatusHelper.changeStatus(project, ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S, ProjectStatusEnum.APPROVAL_IN);
            }
            String budgetControlMode = obj.getString(BUDGET_CONTROL_MODE);
            String splitType = obj.getString("splittype");
            // 如果是生效调整时，拆分方式为‘拆分金额’，则就不占用调整金额了
            if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                continue;
            }
            if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                QFilter proFilter = new QFilter("project", "=", project.getPkValue());
                QFilter validFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
                QFilter outFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                // Only the single latest valid OUT bill of the project is fetched, ordered by year
                // descending, limit 1. When no valid bill exists, this bill's amount is occupied on
                // its own.
                DynamicObject[] lastBillObjs = BusinessDataServiceHelper.load("pmas_outbudget", "id,year", new QFilter[]{proFilter, validFilter, outFilter}, "year desc", 1);
                if (lastBillObjs.length > 0) {
                    DynamicObject lastBillObj = lastBillObjs[0];
                    Date preBudgetDate = lastBillObj.getDate("year");
                    Date budgetDate = obj.getDate("year");
                    // Both year dates are reduced to calendar years in the system default time
                    // zone, so only the year part decides whether the bills share a year.
                    int curYear = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    int preYear = preBudgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    if (preYear != curYear) {
                        // 若当前提交的支出预算单与当前有效的支出预算的年度不一样，则当前提交的支出预算再占用一次
                        this.occupyChangeAmount(obj, "submit");
                    } else {
                        // In the same year, the bill found by OutBudgetOpHelper.getLastBillObj is
                        // passed to occupyAmount, which returns that bill's occupation before
                        // requesting this bill's.
                        lastBillObj = OutBudgetOpHelper.getLastBillObj(project, "submit");
                        this.occupyAmount(obj, lastBillObj, "submit");
                    }
                } else {
                    // 不存在生效的支出预算单时，当前提交的支出预算直接占用
                    this.occupyChangeAmount(obj, "submit");
                }
            } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                // 累计预留调整金额做占用
                this.occupyChangeAmount(obj, "submit");
            }
        }

    }

    /**
     * Creates or updates the budget record that mirrors this bill, and saves it straight away. The
     * record is found by relatebillid for a stored bill, or by billno for an unsaved one. Only a
     * record whose billsource is this bill's form is updated; otherwise a new record is built.
     */
    protected void saveBudgetRecord(DynamicObject dataEntity) {
        String billNo = dataEntity.getString("billno");
        Long pk = (Long) dataEntity.getPkValue();
        QFilter qFilter;
        // An unsaved bill (pk 0) cannot be referenced by relatebillid yet, so its record is looked
        // up by billno. The occupation methods later write relatebillid onto the record.
        if (pk.equals(0L)) {
            qFilter = new QFilter("billno", "=", billNo);
        } else {
            qFilter = new QFilter("relatebillid", "=", pk.toString());
        }

        // Only the listed properties are loaded on the record, so the helper that fills it can
        // rely on these fields being present.
        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, project, relatebillid, billsource, budgetstage, totalamount, group, currency, projectapplydate, budgetcontrolmode, projectcostcontrol, isvalid, description,year,realbudgetentry.id, realbudgetentry.seq, realbudgetentry.realprobudgetname, realbudgetentry.realbudgetitem, realbudgetentry.realundertakeorg, realbudgetentry.realundertakeperiod, realbudgetentry.realproname, realbudgetentry.realpronumber, realbudgetentry.realproid, realbudgetentry.realbeforeamt, realbudgetentry.realundertakeamt, realbudgetentry.realdifferenceamt", new QFilter[]{qFilter});
        if (budgetRecord != null) {
            String billSource = budgetRecord.getString("billsource");
            // A record matched by billno but created from another source is left untouched, and a
            // new record with a freshly generated id is built instead. The helper gets true for an
            // existing record of this source and false for a new one.
            if (StringUtils.equals(OUTBUDGET_FORMID, billSource)) {
                OutBudgetOpHelper.setBudgetRecordFieldValue(dataEntity, budgetRecord, true);
            } else {
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmco_budgetrecord");
                budgetRecord = new DynamicObject(dt);
                budgetRecord.set("id", ORM.create().genLongId("pmco_budgetrecord"));
                OutBudgetOpHelper.setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
            }
        } else {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmco_budgetrecord");
            budgetRecord = new DynamicObject(dt);
            budgetRecord.set("id", ORM.create().genLongId("pmco_budgetrecord"));
            OutBudgetOpHelper.setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
        }

        // The record is saved here, before the operation transaction begins, so the submit
        // occupation inside the transaction can find it.
        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
    }

    /**
     * 重新占用支出预算金额
     *
     * @param curObj      当前单据
     * @param lastObj     上一单据
     * @param curOperate  当前操作名称
     */
    protected void occupyAmount(DynamicObject curObj, DynamicObject lastObj, String curOperate) {
        DynamicObject lastBudgetRecord = null;
        DynamicObject curBudgetRecord = null;
        String billNo = curObj.getString("billno");

        try {
            // 先取消上一单据的预算占用。
            QFilter qFilter = new QFilter("relatebillid", "=", lastObj.getPkValue().toString());
            lastBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});
            if (lastBudgetRecord != null) {
                String lastBillNo = lastBudgetRecord.getString("billno"); // 上一单据编码
                String returnMsg = String.format(ResManager.loadKDString("支出预算单“%1$s”%2$s操作，对上一张单“%3$s”调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%4$s：", "OutBudgetOp_15", "pmgt-pmas-opplugin", new Object[0]), billNo, curOperate, lastBillNo, "unsubmitoccupy");
                BudgetCtrlHelper.returnBudget(lastBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", returnMsg);
            }

            // 提交当前单据，把当前预算占用到预算里面。
            String requestMsg = String.format(ResManager.loadKDString("支出预算单“%1$s”%2$s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%3$s：", "OutBudgetOp_16", "pmgt-pmas-opplugin", new Object[0]), billNo, curOperate, "submitoccupy");
            qFilter = new QFilter("relatebillid", "=", curObj.getPkValue().toString());
            curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno, relatebillid", new QFilter[]{qFilter});
            // Falls back to billno plus billsource pmas_outbudget, which finds a record written by
            // saveBudgetRecord while the bill had no primary key and relatebillid was not yet set.
            if (curBudgetRecord == null) {
                qFilter = new QFilter("billno", "=", billNo);
                QFilter billSourceFilter = new QFilter("billsource", "=", "pmas_outbudget");
                curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno, relatebillid", new QFilter[]{qFilter, billSourceFilter});
            }
            if (curBudgetRecord != null) {
                // relatebillid is set to the bill's primary key, so later lookups in this class,
                // such as the save sync and delete, find the record directly.
                curBudgetRecord.set("relatebillid", curObj.getPkValue().toString());
                BudgetCtrlHelper.requestBudget(curBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, requestMsg);
            }
        } catch (Exception e) {
            // 若调用支出预算占用发生异常，则需要把上一单据重新占用好。
            if (lastBudgetRecord != null) {
                // The restore uses the same submitoccupy request as the original occupation. The
                // failure is then logged and rethrown with the original exception's text, so the
                // current record is not saved.
                String lastBillNo = lastBudgetRecord.getString("billno"); // 上一单据编码
                String reoccupyMsg = String.format(ResManager.loadKDString("支出预算单“%1$s”%2$s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%3$s：发生异常，对上一张单“%4$s”重新占用。", "OutBudgetOp_17", "pmgt-pmas-opplugin", new Object[0]), billNo, curOperate, "submitoccupy", lastBillNo);
                BudgetCtrlHelper.requestBudget(lastBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, reoccupyMsg);
            }
            logger.error(e);
            throw new KDBizException(e.toString());
        }

        // The save runs only after a successful request, storing the relatebillid that was set
        // above.
        if (curBudgetRecord != null) {
            SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
        }
    }

    /**
     * 反重新占用支出预算金额
     *
     * @param curObj      当前单据
     * @param lastObj     上一单据
     * @param curOperate  当前操作名称
     */
    protected void returnOccupyAmount(DynamicObject curObj, DynamicObject lastObj, String curOperate) {
        String billNo = curObj.getString("billno");
        DynamicObject lastBudgetRecord = null;

        try {
            // 先取消当前单据的预算占用。
            String returnMsg = String.format(ResManager.loadKDString("支出预算单“%1$s”%2$s操作，调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%3$s：", "OutBudgetOp_20", "pmgt-pmas-opplugin", new Object[0]), billNo, curOperate, "unsubmitoccupy");
            QFilter qFilter = new QFilter("relatebillid", "=", curObj.getPkValue().toString());
            DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});
            BudgetCtrlHelper.returnBudget(curBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", returnMsg);

            // 把之前的占用恢复好
            qFilter = new QFilter("relatebillid", "=", lastObj.getPkValue().toString());
            lastBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});
            if (lastBudgetRecord != null) {
                String lastBillNo = lastBudgetRecord.getString("billno"); // 上一单据编码
                String requestMsg = String.format(ResManager.loadKDString("支出预算单“%1$s”%2$s操作，对上一张单“%3$s”调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%4$s：", "OutBudgetOp_18", "pmgt-pmas-opplugin", new Object[0]), billNo, curOperate, lastBillNo, "submitoccupy");
                BudgetCtrlHelper.requestBudget(lastBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, requestMsg);
            }
        } catch (Exception e) {
            if (lastBudgetRecord != null) {
                String lastBillNo = lastBudgetRecord.getString("billno"); // 上一单据编码
                String errorMsg = String.format(ResManager.loadKDString("支出预算单“%1$s”%2$s操作，对上一张单“%3$s”调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%4$s：发生异常。", "OutBudgetOp_19", "pmgt-pmas-opplugin", new Object[0]), billNo, curOperate, lastBillNo, "submitoccupy");
                logger.error(errorMsg);
            }
            logger.error(e);
            throw new KDBizException(e.toString());
        }
    }

    /**
     * 占用预留调整金额
     *
     * @param curObj      当前单据
     * @param curOperate  当前操作名称
     */
    protected void occupyChangeAmount(DynamicObject curObj, String curOperate) {
        String billNo = curObj.getString("billno");
        DynamicObject curBudgetRecord = null;

        try {
            // 提交当前单据，把当前预算占用到预算里面。
            String requestMsg = String.format(ResManager.loadKDString("支出预算单“%1$s”%2$s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%3$s：", "OutBudgetOp_16", "pmgt-pmas-opplugin", new Object[0]), billNo, curOperate, "submitoccupy");
            QFilter qFilter = new QFilter("relatebillid", "=", curObj.getPkValue().toString());
            curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno, relatebillid", new QFilter[]{qFilter});
            if (curBudgetRecord == null) {
                qFilter = new QFilter("billno", "=", billNo);
                QFilter billSourceFilter = new QFilter("billsource", "=", "pmas_outbudget");
                curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno, relatebillid", new QFilter[]{qFilter, billSourceFilter});
            }
            if (curBudgetRecord != null) {
                curBudgetRecord.set("relatebillid", curObj.getPkValue().toString());
                BudgetCtrlHelper.requestBudget(curBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, requestMsg);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.toString());
        }

        if (curBudgetRecord != null) {
            SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
        }
    }

    /**
     * 审核时，做的操作
     *
     * @param dataEntities 审核的数据实体
     */
    protected void doAudit(DynamicObject[] dataEntities) {
        List<DynamicObject> updateObjs = new ArrayList<>();
        List<DynamicObject> auditObjs = new ArrayList<>(10);
        List<DynamicObject> updateProjectItems = new ArrayList<>();
        List<DynamicObject> addProjectItems = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            DynamicObject project = obj.getDynamicObject("project");
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter isValid = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
            QFilter yearValid = new QFilter("year", "=", obj.getDate("year"));
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
            // Loads every valid OUT budget of the same project with exactly this year value. Each
            // one is marked invalid, so only the bill being audited stays valid for that project
            // and year.
            DynamicObject[] validObjs = BusinessDataServiceHelper.load("pmas_budget", "id,billno,isvalid", new QFilter[]{proFilter, isValid, sourceTypeFilter, yearValid});
            if (validObjs.length > 0) {
                for (DynamicObject budget : validObjs) {
                    budget.set("isvalid", DefaultEnum.NO.getValue());
                    updateObjs.add(budget);
                    // 同一批审核中前面生效的单据，本批的单据对象也置为未生效，以免再保存为生效
                    Arrays.stream(dataEntities).filter(b -> b.getPkValue().equals(budget.getPkValue()))
                            .forEach(b -> b.set("isvalid", DefaultEnum.NO.getValue()));
                }
            }

            // This is set after the invalidation loop, so a bill that was itself among the loaded
            // valid bills ends up valid again.
            obj.set("isvalid", DefaultEnum.YES.getValue());
            String budgetControlMode = obj.getString(BUDGET_CONTROL_MODE);
            String splitType = obj.getString("splittype");
            // 拆分方式为‘拆分金额’时不生成调整单
            if (!SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)
                    && StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                DynamicObjectCollection treeEntryEntity = obj.getDynamicObjectCollection("treeentryentity");
                // An adjust form is generated only when there are tree entries to adjust.
                if (!treeEntryEntity.isEmpty()) {
                    OutBudgetOpHelper.generateAdjustForm(obj, BudgetCtrlEnum.AUDIT);
                }
            }

            auditObjs.add(obj);
            // Under the new project budget control, the project budget is always generated.
            // Otherwise it is generated when the project has no approval info, or when the
            // approval's probudgetctrl is CTRL_SUMYEARBUDGET.
            boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
            if (isNew) {
                ProjectBudgetGenerateHelper.generateProjectBudget(obj, updateProjectItems, addProjectItems, BudgetSourceTypeEnum.OUT.getValue());
            } else {
                DynamicObject projectApproval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
                if (projectApproval != null) {
                    if (ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue().equals(projectApproval.getString("probudgetctrl"))) {
                        ProjectBudgetGenerateHelper.generateProjectBudget(obj, updateProjectItems, addProjectItems, BudgetSourceTypeEnum.OUT.getValue());
                    }
                } else {
                    ProjectBudgetGenerateHelper.generateProjectBudget(obj, updateProjectItems, addProjectItems, BudgetSourceTypeEnum.OUT.getValue());
                }
            }

            // The previous bill is looked up after this bill is marked valid in memory but before
            // it is stored. TOTALAMTSPLIT bills skip the budget record update, as they also skip
            // occupation on submit.
            DynamicObject lastBillObj = OutBudgetOpHelper.getLastBillObj(project, "audit");
            if (!SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                OutBudgetOpHelper.updateBudgetRecordField(obj, lastBillObj, "audit");
            }

            // The project item lists and auditObjs are declared outside the loop, so at this point
            // they hold the entries gathered for every bill processed so far in the batch.
            if (!updateProjectItems.isEmpty()) {
                SaveServiceHelper.save(updateProjectItems.get(0).getDataEntityType(),
                        updateProjectItems.toArray(new DynamicObject[0]));
            }

            if (!addProjectItems.isEmpty()) {
                SaveServiceHelper.save(addProjectItems.get(0).getDataEntityType(),
                        addProjectItems.toArray(new DynamicObject[0]));
            }

            if (!auditObjs.isEmpty()) {
                // The bill is stored as valid before the yearly and total control data are
                // refreshed from it. The invalidated earlier bills are stored last.
                SaveServiceHelper.update(auditObjs.toArray(new DynamicObject[0]));
            }

            // Control data is refreshed from the bill only under the new project budget control
            // checked above.
            if (isNew) {
                ProBudgetControlHelper.updateYearBudgetCtrlData(obj);
                ProBudgetControlHelper.updateTotalBudgetCtrlByYearBudget(obj);
            }

            if (!updateObjs.isEmpty()) {
                SaveServiceHelper.update(updateObjs.toArray(new DynamicObject[0]));
            }
        }

    }

    /**
     * 删除业务单据时，删除预算记录（占用）
     *
     * @param dataEntity 删除的单据
     */
    protected void deleteBudgetRecord(DynamicObject dataEntity) {
        String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
        if (!StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())
                && !StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
            return;
        }
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});
        if (curBudgetRecord != null) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("pmco_budgetrecord"), new Object[]{curBudgetRecord.getPkValue()});
        }
    }

    /**
     * Runs before the operation transaction. On submit, it checks the required entries for each
     * controlled bill with a positive total and writes its budget record. On audit, it only checks
     * adjust-mode bills for tree entries. TOTALAMTSPLIT bills are skipped in both cases.
     */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "submit":
                for (DynamicObject dataEntity : dataEntities) {
                    BigDecimal totalamount = dataEntity.getBigDecimal("totalamount");
                    String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
                    String splitType = dataEntity.getString("splittype");
                    // 如果是生效调整时，拆分方式为‘拆分金额’，则提交时就不占用调整金额了
                    if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                        continue;
                    }
                    // An adjust-mode bill with a positive total needs tree entries. Otherwise the
                    // budget balance is validated through OutBudgetOpHelper before the record is
                    // saved. A bill with a total of zero or less gets no record written here.
                    if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                        // 若提交时需要加入预留调整单时
                        if (totalamount.compareTo(BigDecimal.ZERO) > 0) {
                            // 如果是调整，子表预算项不能为空。
                            DynamicObjectCollection treeEntryEntity = dataEntity.getDynamicObjectCollection("treeentryentity");
                            // Cancelling sets a message and the cancel flag, but the loop goes on,
                            // so later bills in the batch are still validated and get their
                            // records saved.
                            if (treeEntryEntity.isEmpty()) {
                                e.setCancelMessage(ResManager.loadKDString("该项目企业预算控制方式为“受控，立项时调剂”，请先填写明细支出预算项金额，再提交。", "OutBudgetOp_6", "pmgt-pmas-opplugin", new Object[0]));
                                e.setCancel(true);
                            } else {
                                OutBudgetOpHelper.validateBudgetBalance(dataEntity, DefaultEnum.YES.getValue());
                                this.saveBudgetRecord(dataEntity);
                            }
                        }
                    } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                        // 若预算控制方式为“受控，立项时占用”，则需要在提交时需要判断提交的明细分录是否有数据
                        if (totalamount.compareTo(BigDecimal.ZERO) > 0) {
                            // Occupation mode throws instead of cancelling. This stops at the
                            // first bill without real-budget entries, after earlier bills in the
                            // batch have already had their records saved.
                            DynamicObjectCollection realBudgetEntry = dataEntity.getDynamicObjectCollection("realbudgetentry");
                            if (realBudgetEntry.isEmpty()) {
                                throw new KDBizException(ResManager.loadKDString("该项目企业预算控制方式为“受控，立项时占用”，请先填写明细支出预算项金额，再提交。", "OutBudgetOp_7", "pmgt-pmas-opplugin", new Object[0]));
                            }

                            this.saveBudgetRecord(dataEntity);
                        }
                    }
                }
                break;
            // The audit check repeats the submit rule for adjust-mode bills: a positive total
            // needs tree entries, otherwise the operation is cancelled with the same message.
            case "audit":
                for (DynamicObject obj : dataEntities) {
                    BigDecimal totalamount = obj.getBigDecimal("totalamount");
                    String budgetControlMode = obj.getString(BUDGET_CONTROL_MODE);
                    String splitType = obj.getString("splittype");
                    // 拆分方式为‘拆分金额’时不校验调整明细
                    if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                        continue;
                    }
                    if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue()) && totalamount.compareTo(BigDecimal.ZERO) > 0) {
                        DynamicObjectCollection treeEntryEntity = obj.getDynamicObjectCollection("treeentryentity");
                        if (treeEntryEntity.isEmpty()) {
                            e.setCancelMessage(ResManager.loadKDString("该项目企业预算控制方式为“受控，立项时调剂”，请先填写明细支出预算项金额，再提交。", "OutBudgetOp_6", "pmgt-pmas-opplugin", new Object[0]));
                            e.setCancel(true);
                        }
                    }
                }
            // The audit case falls through to this empty default.
            default:
        }
    }
}
