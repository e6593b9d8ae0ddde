/*
 * Keeps the budget side of a project approval amount change in step with the bill. It decides
 * whether the year amount grew, checks each allocation row's adjustable balance, and writes one
 * budget record (pmco_budgetrecord) that carries only the difference. It then occupies or returns
 * budget through that record. On audit it writes the new amounts back to the approval, the system
 * project, the fund source entries and the total budget control. Records are found by related bill
 * id, or by bill number plus FORM_ID before the bill has an id, so saveBudgetRecord has to run
 * before returnOccupyAmount or updateBudgetRecordField can find one.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import host.budget.BudgetControlService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * 项目立项金额变更单帮助类：变更金额的预算占用、预算台账，以及审核时回写立项、系统项目、资金来源和项目预算控制
 */
public class ApprovalAmtModifyOpHelper {

    /**
     * Written into the record's billsource and used with the bill number in getBudgetRecord, so a
     * record of another form with the same bill number is not matched.
     */
    private static final String FORM_ID = "pmas_approval_amtmodify";
    /**
     * Entity of the budget record, also passed to BudgetCtrlHelper as the form id of the record it
     * occupies or returns against.
     */
    private static final String BUDGET_RECORD = "pmco_budgetrecord";

    /**
     * Only static members, so no instances.
     */
    private ApprovalAmtModifyOpHelper() {
    }

    /**
     * 是否需要占用预算：变更后项目立项年度金额大于变更前时，增加的金额才需要占用（受控时调剂）预算
     *
     * @param dataEntity 立项金额变更单
     */
    public static boolean validateIsOccupyAmount(DynamicObject dataEntity) {
        // Strictly greater: 100 before and 100 after gives false, and a decrease such as 100 to 80
        // also gives false, so only an increase leads to occupation.
        return dataEntity.getBigDecimal("afterproyearamt").compareTo(dataEntity.getBigDecimal("proyearbudgetamt")) > 0;
    }

    /**
     * 受控，立项时调剂：预算分摊各行增加的承担金额从组织的预算调剂到项目，可调剂余额不足时不允许提交
     *
     * @param dataEntity 立项金额变更单
     */
    public static void validateBudgetBalance(DynamicObject dataEntity) {
        // Each row pairs a control item, undertaking org and period with the amounts before and
        // after the change.
        DynamicObjectCollection controlEntries = dataEntity.getDynamicObjectCollection("controlinfoentry");
        for (int i = 0; i < controlEntries.size(); i++) {
            DynamicObject entry = controlEntries.get(i);
            // The increase per row, e.g. 80 before and 120 after needs 40 moved to the project;
            // rows whose amount is unchanged or lower are skipped.
            BigDecimal changeAmt = entry.getBigDecimal("afterundertakeamt").subtract(entry.getBigDecimal("undertakeamt"));
            if (changeAmt.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // 可调剂余额取组织的预算（不指定项目）
            BigDecimal available = BudgetControlService.available(entry.getLong("ctrloutitem_id"),
                    entry.getLong("undertakeorg_id"), entry.getDate("undertakeperiod"), 0L);
            // The first short row stops the loop with its 1-based row number, so later rows are
            // not checked. Example: need 40, available 30.00 throws, with the amounts printed as
            // 40 and 30 after trailing zeros are stripped.
            if (available.compareTo(changeAmt) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("预算分摊第%1$s行可调剂余额不足：本次变更需调剂%2$s，可调剂余额%3$s，不允许提交。",
                        "ApprovalAmtModifyOpHelper_0", "pmgt-pmas-opplugin"), i + 1, changeAmt.stripTrailingZeros().toPlainString(),
                        available.stripTrailingZeros().toPlainString()));
            }
        }
    }

    /**
     * 保存变更单的预算台账：实际支出预算明细各行只承担本次变更的金额（差额）
     *
     * @param dataEntity 立项金额变更单
     */
    public static void saveBudgetRecord(DynamicObject dataEntity) {
        // Reusing a found record means saving the bill again updates one record instead of adding
        // another; creator and creation time are set only on a new record.
        DynamicObject budgetRecord = getBudgetRecord(dataEntity);
        if (budgetRecord == null) {
            budgetRecord = BusinessDataServiceHelper.newDynamicObject(BUDGET_RECORD);
            budgetRecord.set("creator", RequestContext.get().getCurrUserId());
            budgetRecord.set("createtime", new Date());
        }
        budgetRecord.set("billno", dataEntity.get("billno"));
        budgetRecord.set("billstatus", StatusEnum.UNCHECKED.getValue());
        budgetRecord.set("billsource", FORM_ID);
        Long pk = (Long) dataEntity.getPkValue();
        // 新单据尚无id，按单据编号和来源关联，提交时回写关联单据id
        if (pk != 0L) {
            // Once the bill has an id, relatebillid lets getBudgetRecord find the record by id
            // first.
            budgetRecord.set("relatebillid", pk.toString());
        }
        budgetRecord.set("org", dataEntity.get("createorg"));
        budgetRecord.set("project", dataEntity.get("project"));
        budgetRecord.set("group", dataEntity.get("kind"));
        budgetRecord.set("currency", dataEntity.get("currency"));
        budgetRecord.set("year", dataEntity.get("year"));
        budgetRecord.set("projectapplydate", dataEntity.get("projectapplydate"));
        budgetRecord.set("budgetcontrolmode", dataEntity.get("budgetcontrolmode"));
        // Year amount after minus before, e.g. 120 − 100 = 20; it is negative when the amount
        // drops.
        budgetRecord.set("totalamount", dataEntity.getBigDecimal("afterproyearamt").subtract(dataEntity.getBigDecimal("proyearbudgetamt")));
        budgetRecord.set("modifier", RequestContext.get().getCurrUserId());
        budgetRecord.set("modifytime", new Date());

        // The entries are cleared and rebuilt from the bill each time, so rows removed from the
        // bill do not linger and repeated saves do not duplicate rows.
        DynamicObjectCollection recordEntries = budgetRecord.getDynamicObjectCollection("realbudgetentry");
        recordEntries.clear();
        for (DynamicObject realBudgetEntry : dataEntity.getDynamicObjectCollection("realbudgetentry")) {
            DynamicObject recordEntry = new DynamicObject(recordEntries.getDynamicObjectType());
            // Copying seq keeps the record's rows in the bill's row order.
            recordEntry.set("seq", realBudgetEntry.get("seq"));
            recordEntry.set("realprobudgetname", realBudgetEntry.get("realprobudgetname"));
            recordEntry.set("realbudgetitem", realBudgetEntry.get("realbudgetitem"));
            recordEntry.set("realundertakeorg", realBudgetEntry.get("realundertakeorg"));
            recordEntry.set("realundertakeperiod", realBudgetEntry.get("realundertakeperiod"));
            recordEntry.set("realproname", realBudgetEntry.get("realproname"));
            recordEntry.set("realpronumber", realBudgetEntry.get("realpronumber"));
            recordEntry.set("realproid", realBudgetEntry.get("realproid"));
            recordEntry.set("realbeforeamt", realBudgetEntry.get("realbeforeamt"));
            recordEntry.set("realdifferenceamt", realBudgetEntry.get("realdifferenceamt"));
            // 立项单的预算台账已占用变更前的金额，变更单只占用差额
            recordEntry.set("realundertakeamt", realBudgetEntry.get("realdifferenceamt"));
            recordEntries.add(recordEntry);
        }
        // One save writes the header and the rebuilt entries together.
        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
    }

    /**
     * 受控，立项时调剂：先按预算分摊把增加的金额调剂到项目，再按预算台账占用变更金额；占用失败时撤回调剂
     *
     * @param dataEntity   立项金额变更单
     * @param budgetRecord 变更单的预算台账
     */
    public static void occupyChangeAmount(DynamicObject dataEntity, DynamicObject budgetRecord) {
        // Without a record there is nothing to occupy against, and the adjustment is not made
        // either.
        if (budgetRecord == null) {
            return;
        }
        // The adjustment runs before occupation. Only a KDBizException from occupation triggers
        // the UNAUDIT reversal; the exception is rethrown so the caller still fails.
        BudgetCtrlHelper.invokeAdjustInterface(dataEntity, BudgetCtrlEnum.SUBMIT);
        try {
            requestBudget(dataEntity, budgetRecord, "submit");
        } catch (KDBizException e) {
            BudgetCtrlHelper.invokeAdjustInterface(dataEntity, BudgetCtrlEnum.UNAUDIT);
            throw e;
        }
    }

    /**
     * 受控，立项时占用：按预算台账占用变更金额
     *
     * @param dataEntity   立项金额变更单
     * @param budgetRecord 变更单的预算台账
     */
    public static void occupyAmount(DynamicObject dataEntity, DynamicObject budgetRecord) {
        // Same guard as occupyChangeAmount, but this mode makes no adjustment.
        if (budgetRecord == null) {
            return;
        }
        requestBudget(dataEntity, budgetRecord, "submit");
    }

    /**
     * 受控，立项时调剂：返还本次变更的占用，并撤回提交时的预算调剂
     *
     * @param dataEntity 立项金额变更单
     * @param operate    当前操作
     */
    public static void returnOccupyChangeAmount(DynamicObject dataEntity, String operate) {
        // Runs in reverse order to occupyChangeAmount: the occupation is returned first, then the
        // adjustment is withdrawn.
        returnOccupyAmount(dataEntity, operate);
        BudgetCtrlHelper.invokeAdjustInterface(dataEntity, BudgetCtrlEnum.UNAUDIT);
    }

    /**
     * 返还本次变更占用的预算
     *
     * @param dataEntity 立项金额变更单
     * @param operate    当前操作
     */
    public static void returnOccupyAmount(DynamicObject dataEntity, String operate) {
        // Finds the record by id or by bill number; with no record the call does nothing.
        DynamicObject budgetRecord = getBudgetRecord(dataEntity);
        if (budgetRecord == null) {
            return;
        }
        String msg = String.format(ResManager.loadKDString("立项金额变更单“%1$s”%2$s操作，调用预算返还接口，返还操作%3$s：",
                "ApprovalAmtModifyOpHelper_1", "pmgt-pmas-opplugin"), dataEntity.getString("billno"), operate, operate + "occupy");
        // The return operation name is the operate value plus "occupy", e.g. "unsubmit" becomes
        // "unsubmitoccupy".
        BudgetCtrlHelper.returnBudget(budgetRecord, BUDGET_RECORD, operate + "occupy", msg);
    }

    /**
     * 回写预算台账：撤销提交时为暂存；审核时按台账重新占用变更金额，并记为已审核
     *
     * @param dataEntity 立项金额变更单
     * @param operate    当前操作：unsubmit、audit
     */
    public static void updateBudgetRecordField(DynamicObject dataEntity, String operate) {
        DynamicObject budgetRecord = getBudgetRecord(dataEntity);
        if (budgetRecord == null) {
            return;
        }
        // On audit the change amount is occupied again as "auditoccupy" before the status changes;
        // if that call throws, the new status is never saved.
        if ("audit".equals(operate)) {
            requestBudget(dataEntity, budgetRecord, operate);
            budgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
            budgetRecord.set("auditor", RequestContext.get().getCurrUserId());
            budgetRecord.set("auditdate", new Date());
        } else {
            // Any operate value other than "audit" resets the record to status "A".
            budgetRecord.set("billstatus", "A");
        }
        budgetRecord.set("modifier", RequestContext.get().getCurrUserId());
        budgetRecord.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
    }

    /**
     * 回写变更后的金额：立项单的项目立项金额、立项年度金额，系统项目的立项金额
     *
     * @param dataEntity 立项金额变更单
     * @param approval   项目的立项单，可为空；在此对象上修改，调用方随后按它更新项目预算控制
     */
    public static void saveApprovalAndSysPro(DynamicObject dataEntity, DynamicObject approval) {
        // The same after-change project amount goes to both the approval and the system project.
        BigDecimal afterProAmt = dataEntity.getBigDecimal("afterproamt");
        if (approval != null) {
            // The approval is changed in place, so a later updateProjectBudgetCtrl call with this
            // same object reads the new projcetbugamt.
            approval.set("projcetbugamt", afterProAmt);
            approval.set("proyearbudgetamt", dataEntity.getBigDecimal("afterproyearamt"));
            SaveServiceHelper.save(new DynamicObject[]{approval});
        }
        // The bill must have a project, since its primary key is read directly here.
        DynamicObject sysPro = BusinessDataServiceHelper.loadSingle(dataEntity.getDynamicObject("project").getPkValue(), "bd_project");
        if (sysPro != null) {
            sysPro.set("proappamt", afterProAmt);
            SaveServiceHelper.save(new DynamicObject[]{sysPro});
        }
    }

    /**
     * 以变更后的资金来源重建立项单的资金来源分录
     *
     * @param dataEntity 立项金额变更单
     */
    public static void saveAdjustFundSource(DynamicObject dataEntity) {
        // The approval is looked up by project alone, with no status filter.
        QFilter qFilter = new QFilter("pro", "=", dataEntity.getDynamicObject("project").getPkValue());
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{qFilter});
        if (approval == null) {
            return;
        }
        DynamicObjectCollection sourceEntries = approval.getDynamicObjectCollection("fundsourceentry");
        // All existing fund source rows are dropped and replaced, so the approval ends up with
        // exactly the bill's rows.
        sourceEntries.clear();
        for (DynamicObject fund : dataEntity.getDynamicObjectCollection("fundsourceentry")) {
            DynamicObject source = new DynamicObject(sourceEntries.getDynamicObjectType());
            source.set("seq", fund.get("seq"));
            source.set("fundsourcetype", fund.get("fundsourcetype"));
            source.set("fundscale", fund.get("fundscale"));
            // The bill and approval use different names for the amounts: fundamount goes to amount
            // and fundsumamount to sumamount.
            source.set("amount", fund.get("fundamount"));
            source.set("sumamount", fund.get("fundsumamount"));
            source.set("entrycurrency", fund.get("entrycurrency"));
            source.set("fundformofinvest", fund.get("fundformofinvest"));
            source.set("funddescription", fund.get("funddescription"));
            sourceEntries.add(source);
        }
        SaveServiceHelper.save(new DynamicObject[]{approval});
    }

    /**
     * 按立项单的项目立项金额更新项目的支出总体预算控制
     *
     * @param approval 项目的立项单，可为空
     */
    public static void updateProjectBudgetCtrl(DynamicObject approval) {
        // Nothing to update without an approval or its project.
        if (approval == null || approval.getDynamicObject("pro") == null) {
            return;
        }
        QFilter qFilter = new QFilter("tproject", "=", approval.getDynamicObject("pro").getPkValue());
        // Only the expenditure (OUT) control row of the project is updated.
        qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{qFilter});
        if (totalBudgetCtrl != null) {
            totalBudgetCtrl.set("proappamt", approval.getBigDecimal("projcetbugamt"));
            SaveServiceHelper.update(totalBudgetCtrl);
        }
    }

    private static void requestBudget(DynamicObject dataEntity, DynamicObject budgetRecord, String operate) {
        // The occupy operation name is built the same way as for returns, e.g. "audit" becomes
        // "auditoccupy"; the message records the bill number and both operation names.
        String msg = String.format(ResManager.loadKDString("立项金额变更单“%1$s”%2$s操作，调用预算扣减接口做占用，占用操作%3$s：",
                "ApprovalAmtModifyOpHelper_2", "pmgt-pmas-opplugin"), dataEntity.getString("billno"), operate, operate + "occupy");
        BudgetCtrlHelper.requestBudget(budgetRecord, BUDGET_RECORD, operate + "occupy", true, msg);
    }

    // 先按关联单据id查找预算台账，找不到时按单据编号和来源查找
    private static DynamicObject getBudgetRecord(DynamicObject dataEntity) {
        // relatebillid holds the id as text, matching what saveBudgetRecord writes.
        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle(BUDGET_RECORD,
                new QFilter[]{new QFilter("relatebillid", "=", dataEntity.getPkValue().toString())});
        if (budgetRecord == null) {
            // The fallback also filters on billsource, so a record that another form saved under
            // the same bill number is not picked up.
            budgetRecord = BusinessDataServiceHelper.loadSingle(BUDGET_RECORD, new QFilter[]{
                    new QFilter("billno", "=", dataEntity.getString("billno")), new QFilter("billsource", "=", FORM_ID)});
        }
        return budgetRecord;
    }
}
