/*
 * Keeps project budget control records in step with audited budget bills. There are year records,
 * keyed by project, budget type and calendar year, and total records, keyed by project and type.
 * Each update loads or builds its control record, replaces the header amounts, merges per-item
 * amounts into the detail rows through setDetailBudgetAmt by budget item id, and saves. The
 * total's year sum is rebuilt from saved year records, so a year record must be saved before the
 * total is refreshed for its new amounts to count. The two check methods only query.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目预算控制：总体预算控制（pmas_totalbudgetctrl）与年度预算控制（pmas_ybudgetctrl）。
 */
public class ProBudgetControlHelper {

    /**
     * Entity keys of the two control records; the t-prefixed fields below belong to the total
     * entity and the y-prefixed ones to the year entity.
     */
    private static final String TOTAL_BUDGET_CTRL = "pmas_totalbudgetctrl";
    private static final String YEAR_BUDGET_CTRL = "pmas_ybudgetctrl";

    private ProBudgetControlHelper() {
    }

    /**
     * 项目是否按新的项目预算控制：项目已审核的立项单未选择旧的预算控制口径（控制总体预算、控制年度预算合计）时，
     * 按总体、年度预算控制数据控制。
     *
     * @param projectId 项目id
     */
    public static boolean checkIsNewProBudgetCtrl(long projectId) {
        // Looks only at an audited approval of the project; with none, the method returns false.
        QFilter proFilter = new QFilter("pro", "=", projectId);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id,probudgetctrl",
                new QFilter[]{proFilter, statusFilter});
        if (approval == null) {
            return false;
        }
        String proBudgetCtrl = approval.getString("probudgetctrl");
        // Anything but the two old modes counts as new control, null included: probudgetctrl null
        // fails both equals checks and gives true.
        return !ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue().equals(proBudgetCtrl)
                && !ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue().equals(proBudgetCtrl);
    }

    /**
     * 当年或者之前，是否存在已审核、已提交状态的年度预算
     *
     * @param projectId  项目id
     * @param budgetType 预算类型（IN/OUT）
     * @param year       年度，为空时取当年
     * @return 找到的年度预算单，不存在时为null
     */
    public static DynamicObject checkExistValidYearBudget(long projectId, String budgetType, Date year) {
        // Matches the project's bills of this type that are submitted (B) or audited (C) with a
        // year up to the given one; for 2026, a 2024 bill matches and a 2027 one does not.
        QFilter filter = new QFilter("project", "=", projectId);
        filter.and("sourcetype", "=", budgetType);
        filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())
                .or("billstatus", "=", StatusEnum.UNCHECKED.getValue()));
        // A null year means the current date's year.
        filter.and("YEAR(year)", "<=", getYear(year == null ? new Date() : year));
        return BusinessDataServiceHelper.loadSingle("pmas_budget", "id,billno,year", new QFilter[]{filter});
    }

    /**
     * 审核年度预算单后更新该年度的年度预算控制：年度预算金额、项目立项年度金额及各预算项的年度预算金额
     *
     * @param bill 审核的年度预算单（支出或收入）
     */
    public static void updateYearBudgetCtrlData(DynamicObject bill) {
        // A bill without a project changes nothing.
        DynamicObject project = bill.getDynamicObject("project");
        if (project == null) {
            return;
        }
        Date year = bill.getDate("year");
        // Keyed by project, the bill's source type and the calendar year of its year field, so a
        // later audited bill with the same key overwrites the same record.
        QFilter filter = new QFilter("yproject", "=", project.getPkValue());
        filter.and("ybudgettype", "=", bill.getString("sourcetype"));
        filter.and("YEAR(yyear)", "=", getYear(year));
        DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle(YEAR_BUDGET_CTRL, new QFilter[]{filter});
        if (yearBudgetCtrl == null) {
            // No record yet: build one holding only its key fields; the amounts below are set on
            // new and existing records alike.
            yearBudgetCtrl = new DynamicObject(EntityMetadataCache.getDataEntityType(YEAR_BUDGET_CTRL));
            yearBudgetCtrl.set("yproject", project);
            yearBudgetCtrl.set("ybudgettype", bill.getString("sourcetype"));
            yearBudgetCtrl.set("yyear", year);
        }
        // Header amounts are replaced, not added, so the record mirrors the latest audited bill.
        yearBudgetCtrl.set("ybudgetamt", bill.getBigDecimal("totalamount"));
        yearBudgetCtrl.set("yearproamt", bill.getBigDecimal("totalyearamt"));
        // Items on the record but absent from the bill drop to zero; new items get new rows.
        setDetailBudgetAmt(yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail"),
                getEntryBudgetAmt(bill), "budgetamt");
        SaveServiceHelper.save(new DynamicObject[]{yearBudgetCtrl});
    }

    /**
     * 审核年度预算单后按各年度预算控制更新总体预算控制的年度预算累计金额（总额及各预算项）
     *
     * @param bill 审核的年度预算单（支出或收入）
     */
    public static void updateTotalBudgetCtrlByYearBudget(DynamicObject bill) {
        DynamicObject project = bill.getDynamicObject("project");
        if (project == null) {
            return;
        }
        // Only the bill's project and type are read; the sum comes from every saved year record of
        // that type.
        DynamicObject totalBudgetCtrl = getTotalBudgetCtrl(project, bill.getString("sourcetype"));
        setSumYearBudgetAmt(totalBudgetCtrl, project);
        SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
    }

    /**
     * 审核总体预算单后更新支出预算的总体预算控制：预算总金额、立项金额及各预算项的预算金额
     *
     * @param bill 审核的总体预算单
     */
    public static void updateTotalBudgetCtrlData(DynamicObject bill) {
        DynamicObject project = bill.getDynamicObject("project");
        if (project == null) {
            return;
        }
        // A total budget bill always writes the OUT total record, whatever its own source type.
        DynamicObject totalBudgetCtrl = getTotalBudgetCtrl(project, BudgetSourceTypeEnum.OUT.getValue());
        totalBudgetCtrl.set("tbudgetamt", bill.getBigDecimal("totalamount"));
        totalBudgetCtrl.set("proappamt", bill.getBigDecimal("proapprovalamt"));
        setDetailBudgetAmt(totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail"),
                getEntryBudgetAmt(bill), "budgetamt");
        // Also refreshes the year sum, so a total record created here gets it before its first
        // save.
        setSumYearBudgetAmt(totalBudgetCtrl, project);
        SaveServiceHelper.save(new DynamicObject[]{totalBudgetCtrl});
    }

    /**
     * Finds the total record by project and type, or builds an unsaved one with those two fields;
     * callers save it.
     */
    private static DynamicObject getTotalBudgetCtrl(DynamicObject project, String budgetType) {
        QFilter filter = new QFilter("tproject", "=", project.getPkValue());
        filter.and("tbudgettype", "=", budgetType);
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle(TOTAL_BUDGET_CTRL, new QFilter[]{filter});
        if (totalBudgetCtrl == null) {
            totalBudgetCtrl = new DynamicObject(EntityMetadataCache.getDataEntityType(TOTAL_BUDGET_CTRL));
            totalBudgetCtrl.set("tproject", project);
            totalBudgetCtrl.set("tbudgettype", budgetType);
        }
        return totalBudgetCtrl;
    }

    /**
     * 年度预算累计金额：项目该类型各年度预算控制的年度预算金额之和，预算项按年度预算控制明细汇总
     */
    private static void setSumYearBudgetAmt(DynamicObject totalBudgetCtrl, DynamicObject project) {
        // All years of the project for the total's type.
        QFilter filter = new QFilter("yproject", "=", project.getPkValue());
        filter.and("ybudgettype", "=", totalBudgetCtrl.getString("tbudgettype"));
        BigDecimal sumBudgetAmt = BigDecimal.ZERO;
        // Item id to summed budgetamt; year records for 2025 and 2026 giving item 7 amounts of 100
        // and 50 yield 7 -> 150.
        Map<Object, BigDecimal> sumBudgetAmtMap = new LinkedHashMap<>(16);
        for (DynamicObject yearBudgetCtrl : BusinessDataServiceHelper.load(YEAR_BUDGET_CTRL, "", new QFilter[]{filter})) {
            sumBudgetAmt = sumBudgetAmt.add(yearBudgetCtrl.getBigDecimal("ybudgetamt"));
            for (DynamicObject detail : yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail")) {
                // Rows without a budget item add to no item total.
                if (detail.getDynamicObject("budget") != null) {
                    sumBudgetAmtMap.merge(detail.getDynamicObject("budget").getPkValue(),
                            detail.getBigDecimal("budgetamt"), BigDecimal::add);
                }
            }
        }
        totalBudgetCtrl.set("tsumbudamt", sumBudgetAmt);
        setDetailBudgetAmt(totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail"), sumBudgetAmtMap, "sumbudamt");
    }

    /**
     * 按预算单的预算明细取各项目预算项的预算金额
     */
    private static Map<Object, BigDecimal> getEntryBudgetAmt(DynamicObject bill) {
        // Keyed by item id in entry order; when two entries name the same item, the later amount
        // replaces the earlier.
        Map<Object, BigDecimal> budgetAmtMap = new LinkedHashMap<>(16);
        for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
            DynamicObject budget = entry.getDynamicObject("projectbudgetitem");
            if (budget != null) {
                budgetAmtMap.put(budget.getPkValue(), entry.getBigDecimal("budgetamount"));
            }
        }
        return budgetAmtMap;
    }

    /**
     * 按预算项写明细的金额字段：没有的预算项新增明细行，不在金额表中的预算项金额置0
     */
    private static void setDetailBudgetAmt(DynamicObjectCollection details, Map<Object, BigDecimal> amtMap, String amtField) {
        // Works on a copy so the caller's map is untouched; existing rows remove their items,
        // leaving only items that still need a row.
        Map<Object, BigDecimal> restAmtMap = new LinkedHashMap<>(amtMap);
        for (DynamicObject detail : details) {
            DynamicObject budget = detail.getDynamicObject("budget");
            // Rows for items A and B with the map {B: 5, C: 8} give A -> 0 and B -> 5, and then a
            // new row C -> 8 is appended.
            BigDecimal amount = budget == null ? null : restAmtMap.remove(budget.getPkValue());
            detail.set(amtField, amount == null ? BigDecimal.ZERO : amount);
        }
        for (Map.Entry<Object, BigDecimal> rest : restAmtMap.entrySet()) {
            // New rows are typed from the collection and get only the item and the chosen amount
            // field.
            DynamicObject detail = new DynamicObject(details.getDynamicObjectType());
            detail.set("budget", rest.getKey());
            detail.set(amtField, rest.getValue());
            details.add(detail);
        }
    }

    private static int getYear(Date date) {
        // Calendar year in the server's default time zone; null gives 0.
        return date == null ? 0 : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
    }
}
