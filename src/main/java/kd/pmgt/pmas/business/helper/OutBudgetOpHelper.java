/*
 * Handles the budget side of expenditure budget bills (pmas_outbudget). It fills a budget record
 * (pmco_budgetrecord) from a bill and checks each actual expenditure row against available budget.
 * On unsubmit it returns occupation and may restore the previous bill's, it switches record status
 * on audit and unsubmit, and it passes adjustments on to BudgetCtrlHelper. Records are linked to
 * bills only through relatebillid, so a bill must have an id before getBudgetRecord finds its
 * record. Audit marks the new record valid and the record of the previous same-year bill invalid.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

import host.budget.BudgetControlService;

/**
 * 支出预算单（pmas_outbudget）的预算处理：预算记录、预算占用与返还、预算余额校验、预算调整。
 */
public class OutBudgetOpHelper {
    private static final String OUTBUDGET_FORMID = "pmas_outbudget";
    private static final String BUDGET_RECORD = "pmco_budgetrecord";
    /**
     * Entry name shared by the bill and the record, so rows are read and written under the same
     * key.
     */
    private static final String REALBUDGETENTRY = "realbudgetentry";
    // 暂存（保存）状态
    private static final String BILLSTATUS_SAVE = "A";

    /**
     * Only static members, so no instances.
     */
    private OutBudgetOpHelper() {
    }

    /**
     * 获取项目当前生效的支出预算单（年度最近的一张）
     *
     * @param project 项目
     * @param operate 当前操作名称
     * @return 生效的支出预算单，不存在时为null
     */
    public static DynamicObject getLastBillObj(DynamicObject project, String operate) {
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter validFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
        QFilter outFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // Sorted by year descending and limited to one row, so with valid bills for two years the
        // later year's bill is returned; only id, billno and year are loaded.
        DynamicObject[] lastBillObjs = BusinessDataServiceHelper.load(OUTBUDGET_FORMID, "id,billno,year",
                new QFilter[]{proFilter, validFilter, outFilter}, "year desc", 1);
        return lastBillObjs.length > 0 ? lastBillObjs[0] : null;
    }

    /**
     * 设置预算记录的相关属性
     *
     * @param dataEntity    支出预算单
     * @param budgetRecord  预算记录
     * @param isExistRecord 是否存在预算记录
     */
    public static void setBudgetRecordFieldValue(DynamicObject dataEntity, DynamicObject budgetRecord, boolean isExistRecord) {
        // Read once, then used both for the header field and to decide whether entry rows are
        // copied.
        String budgetControlMode = dataEntity.getString("budgetcontrolmode");
        budgetRecord.set("billno", dataEntity.get("billno"));
        budgetRecord.set("billstatus", StatusEnum.UNCHECKED.getValue());
        budgetRecord.set("org", dataEntity.get("org"));
        budgetRecord.set("billsource", OUTBUDGET_FORMID);
        Long pk = (Long) dataEntity.getPkValue();
        // 单据未保存时按单据编号关联预算记录，保存后再写入关联单据id
        if (pk != 0) {
            budgetRecord.set("relatebillid", pk.toString());
        }
        budgetRecord.set("project", dataEntity.get("project"));
        budgetRecord.set("year", dataEntity.get("year"));
        budgetRecord.set("budgetstage", dataEntity.get("budgetstage"));
        budgetRecord.set("totalamount", dataEntity.get("totalamount"));
        budgetRecord.set("group", dataEntity.get("group"));
        budgetRecord.set("currency", dataEntity.get("currency"));
        budgetRecord.set("projectapplydate", dataEntity.get("projectapplydate"));
        budgetRecord.set("budgetcontrolmode", budgetControlMode);
        budgetRecord.set("projectcostcontrol", dataEntity.get("projectcostcontrol"));
        // The caller states whether the record already existed, so createtime is kept on an
        // existing record. This method does not save; the caller must.
        if (!isExistRecord) {
            budgetRecord.set("createtime", new Date());
        }
        budgetRecord.set("modifytime", new Date());

        // 实际支出预算明细：每次按单据重建，只有受控的两种方式才有明细
        DynamicObjectCollection realBudgetEntryCol = dataEntity.getDynamicObjectCollection(REALBUDGETENTRY);
        DynamicObjectCollection recordEntryCol = budgetRecord.getDynamicObjectCollection(REALBUDGETENTRY);
        // Cleared before rebuilding, so in any mode other than the two controlled ones the record
        // ends up with no entry rows.
        recordEntryCol.clear();
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())
                || StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
            // Both sides use the same field names, so each row is copied by name. realundertakeamt
            // is copied as the full amount.
            String[] fields = {"seq", "realprobudgetname", "realbudgetitem", "realundertakeorg", "realundertakeperiod",
                    "realproname", "realpronumber", "realproid", "realbeforeamt", "realundertakeamt", "realdifferenceamt"};
            for (DynamicObject realBudgetEntry : realBudgetEntryCol) {
                DynamicObject recordEntry = new DynamicObject(recordEntryCol.getDynamicObjectType());
                for (String field : fields) {
                    recordEntry.set(field, realBudgetEntry.get(field));
                }
                recordEntryCol.add(recordEntry);
            }
        }
    }

    /**
     * 校验预算可用余额：实际支出预算明细各行的承担金额不能超过预算的可用余额，余额不足时不允许提交
     *
     * @param dataEntity 支出预算单
     * @param isControl  是否控制（DefaultEnum），为否时不校验
     */
    public static void validateBudgetBalance(DynamicObject dataEntity, String isControl) {
        if (!StringUtils.equals(DefaultEnum.YES.getValue(), isControl)) {
            return;
        }
        // The currency precision only rounds the amounts in the message; the comparison uses the
        // unrounded values.
        int precision = CurrencyHelper.getAmountAccuracy(dataEntity.getDynamicObject("currency"));
        StringBuilder tip = new StringBuilder();
        DynamicObjectCollection realBudgetEntryCol = dataEntity.getDynamicObjectCollection(REALBUDGETENTRY);
        for (int i = 0; i < realBudgetEntryCol.size(); i++) {
            DynamicObject entry = realBudgetEntryCol.get(i);
            DynamicObject budgetItem = entry.getDynamicObject("realbudgetitem");
            DynamicObject org = entry.getDynamicObject("realundertakeorg");
            // Rows without a budget item or an org are skipped and never reported.
            if (budgetItem == null || org == null) {
                continue;
            }
            BigDecimal amount = entry.getBigDecimal("realundertakeamt");
            // Availability is asked per item, org, period and the row's project id, whereas the
            // approval change helper asks for the org's budget with project 0.
            BigDecimal available = BudgetControlService.available((Long) budgetItem.getPkValue(), (Long) org.getPkValue(),
                    entry.getDate("realundertakeperiod"), entry.getLong("realproid"));
            // Only a strict excess fails: 120 against 100 available is reported, 100 against 100
            // passes.
            if (amount.compareTo(available) > 0) {
                // Every short row is collected, joined by CRLF, and thrown together in one
                // exception.
                if (tip.length() > 0) {
                    tip.append("\r\n");
                }
                tip.append(String.format(ResManager.loadKDString("实际支出预算明细第%1$s行，预算项目“%2$s”的可用余额%3$s不足本次占用金额%4$s。",
                        "OutBudgetOpHelper_0", "pmgt-pmas-opplugin"), i + 1, budgetItem.getString("name"),
                        available.setScale(precision, RoundingMode.HALF_UP), amount.setScale(precision, RoundingMode.HALF_UP)));
            }
        }
        if (tip.length() > 0) {
            throw new KDBizException(tip.toString());
        }
    }

    /**
     * 返还支出预算单预留调整金额的占用
     *
     * @param dataEntity 支出预算单
     * @param operate    当前操作名称
     */
    public static void returnOccupyChangeAmount(DynamicObject dataEntity, String operate) {
        // The same return as returnOccupyAmount.
        returnOccupyAmount(dataEntity, operate);
    }

    /**
     * 撤销提交：按提交时的占用方式返还预算占用，并更新预算记录
     *
     * @param dataEntities 撤销提交的单据
     */
    public static void doUnsubmit(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            // 拆分方式为‘拆分金额’时提交未占用
            if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(obj.getString("splittype"))) {
                continue;
            }
            String budgetControlMode = obj.getString("budgetcontrolmode");
            // In adjust mode only the occupation is returned; no adjustment is reversed here.
            if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                // 返还累计预留调整金额的占用
                returnOccupyChangeAmount(obj, "unsubmit");
            } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                // 提交时做了占用，返还本单的占用
                DynamicObject lastBillObj = getLastBillObj(obj.getDynamicObject("project"), "unsubmit");
                // Always returned under "unsubmitoccupy", whatever operate is passed.
                returnOccupyAmount(obj, "unsubmit");
                // 同年度时提交返还了上一单据的占用，把之前的占用恢复好
                DynamicObject lastBudgetRecord = lastBillObj != null && isSameYear(obj, lastBillObj) ? getBudgetRecord(lastBillObj) : null;
                if (lastBudgetRecord != null) {
                    String msg = String.format(ResManager.loadKDString("支出预算单“%1$s”%2$s操作，对上一张单“%3$s”调用预算扣减接口“BgControlService.requestBudget”做占用，占用操作%4$s：",
                            "OutBudgetOpHelper_1", "pmgt-pmas-opplugin"), obj.getString("billno"), "unsubmit",
                            lastBudgetRecord.getString("billno"), "submitoccupy");
                    // The previous bill's own record is occupied again under "submitoccupy".
                    BudgetCtrlHelper.requestBudget(lastBudgetRecord, BUDGET_RECORD, "submitoccupy", true, msg);
                }
            }
            // 不受控的单据没有预算记录
            updateBudgetRecordField(obj, null, "unsubmit");
        }
    }

    /**
     * 更新预算记录的状态：审核时预算记录审核并生效，同年度上一张生效单的预算记录失效；撤销提交时预算记录回到暂存
     *
     * @param dataEntity  支出预算单
     * @param lastBillObj 审核前生效的支出预算单，可为空
     * @param operate     当前操作名称（audit、unsubmit）
     */
    public static void updateBudgetRecordField(DynamicObject dataEntity, DynamicObject lastBillObj, String operate) {
        // Only "audit" counts as audit; any other value sets the record back to status A.
        boolean isAudit = StringUtils.equals("audit", operate);
        DynamicObject budgetRecord = getBudgetRecord(dataEntity);
        if (budgetRecord != null) {
            if (isAudit) {
                budgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
                budgetRecord.set("auditor", RequestContext.get().getCurrUserId());
                budgetRecord.set("auditdate", new Date());
                // isvalid is set only on audit; unsubmit leaves it as it was.
                budgetRecord.set("isvalid", DefaultEnum.YES.getValue());
            } else {
                budgetRecord.set("billstatus", BILLSTATUS_SAVE);
            }
            budgetRecord.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
        }
        // Needs all four conditions: audit, a previous bill, one that is not this bill, and the
        // same calendar year. An earlier year's record therefore stays valid.
        if (isAudit && lastBillObj != null && !lastBillObj.getPkValue().equals(dataEntity.getPkValue())
                && isSameYear(dataEntity, lastBillObj)) {
            DynamicObject lastBudgetRecord = getBudgetRecord(lastBillObj);
            if (lastBudgetRecord != null) {
                lastBudgetRecord.set("isvalid", DefaultEnum.NO.getValue());
                lastBudgetRecord.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{lastBudgetRecord});
            }
        }
    }

    /**
     * 生成预算调整：按支出预算单的预算分摊信息调用预算调整接口
     *
     * @param dataEntity 支出预算单
     * @param budgetCtrl 调用时点
     */
    public static void generateAdjustForm(DynamicObject dataEntity, BudgetCtrlEnum budgetCtrl) {
        // Passes straight to BudgetCtrlHelper with the caller's timing.
        BudgetCtrlHelper.invokeAdjustInterface(dataEntity, budgetCtrl);
    }

    /**
     * 返还单据预算记录的占用
     */
    private static void returnOccupyAmount(DynamicObject dataEntity, String operate) {
        DynamicObject budgetRecord = getBudgetRecord(dataEntity);
        if (budgetRecord == null) {
            return;
        }
        String msg = String.format(ResManager.loadKDString("支出预算单“%1$s”%2$s操作，调用预算返还接口“BgControlService.returnBudget”，返还操作%3$s：",
                "OutBudgetOpHelper_2", "pmgt-pmas-opplugin"), dataEntity.getString("billno"), operate, "unsubmitoccupy");
        // The operation name is fixed at "unsubmitoccupy"; operate appears only in the message.
        BudgetCtrlHelper.returnBudget(budgetRecord, BUDGET_RECORD, "unsubmitoccupy", msg);
    }

    private static DynamicObject getBudgetRecord(DynamicObject dataEntity) {
        // Looks up by id only, with no bill number fallback as in the approval change helper.
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
        return BusinessDataServiceHelper.loadSingle(BUDGET_RECORD, "", new QFilter[]{qFilter});
    }

    private static boolean isSameYear(DynamicObject dataEntity, DynamicObject otherObj) {
        Date year = dataEntity.getDate("year");
        Date otherYear = otherObj.getDate("year");
        // Compares calendar years in the system default zone, so two dates in different months of
        // one year match. A null year on either side gives false, which blocks both invalidation
        // and restore.
        return year != null && otherYear != null
                && year.toInstant().atZone(ZoneId.systemDefault()).getYear()
                == otherYear.toInstant().atZone(ZoneId.systemDefault()).getYear();
    }
}
