/*
 * Read-only queries for one project on pmas_budget and pmas_pro_approval: the audited approval,
 * whether a valid budget bill of a source type exists, the sum of the valid bills' totals, and the
 * previous budget stage. The existence check and the sum share one filter set (project, source
 * type, isvalid = YES), so they agree on which bills count. getPreBudgetStage instead selects
 * bills by audited status.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 预算单据（支出、收入、总体预算单，同表 pmas_budget）的查询：项目立项信息、生效预算、上阶段预算。
 */
public class BudgetBillHelper {

    /**
     * 获取项目已审核的立项单
     *
     * @param projectId 项目id
     * @return 立项单（pmas_pro_approval），无已审核的立项单时为null
     */
    public DynamicObject getProApprovalInfo(long projectId) {
        QFilter proFilter = new QFilter("pro", "=", projectId);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Both filters must hold, so a project whose approval is not yet audited gives null.
        return BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proFilter, statusFilter});
    }

    /**
     * 项目下是否存在该来源类型的生效预算单
     *
     * @param projectId  项目id
     * @param sourceType 预算来源类型（IN/OUT/TOTAL）
     */
    public boolean checkIsExistBudgetBill(long projectId, String sourceType) {
        return QueryServiceHelper.exists("pmas_budget", getValidBudgetFilters(projectId, sourceType));
    }

    /**
     * 项目下该来源类型所有生效预算单的预算总金额合计。支出预算每年一张生效单，合计即年度预算累计额；
     * 总体预算只有一张生效单，合计即预算总金额。
     *
     * @param projectId  项目id
     * @param sourceType 预算来源类型（IN/OUT/TOTAL）
     */
    public BigDecimal getAllAssertBudgetSumAmt(long projectId, String sourceType) {
        DynamicObject[] budgets = BusinessDataServiceHelper.load("pmas_budget", "id,totalamount",
                getValidBudgetFilters(projectId, sourceType));
        BigDecimal sumAmt = BigDecimal.ZERO;
        for (DynamicObject budget : budgets) {
            // With no matching bill the result stays ZERO; two valid bills of 100 and 50 give 150.
            sumAmt = sumAmt.add(budget.getBigDecimal("totalamount"));
        }
        return sumAmt;
    }

    /**
     * 获取上阶段预算：项目下该来源类型最近审核的、预算阶段与本阶段不同的预算单的预算阶段
     *
     * @param project     项目
     * @param budgetStage 本阶段
     * @param sourceType  预算来源类型（IN/OUT/TOTAL）
     * @return 上阶段（预算阶段），无上阶段预算时为null
     */
    public DynamicObject getPreBudgetStage(DynamicObject project, DynamicObject budgetStage, String sourceType) {
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter sourceTypeFilter = new QFilter("sourcetype", "=", sourceType);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] budgets = BusinessDataServiceHelper.load("pmas_budget", "id,budgetstage,auditdate",
                new QFilter[]{proFilter, sourceTypeFilter, statusFilter});
        DynamicObject preBudget = null;
        for (DynamicObject budget : budgets) {
            DynamicObject stage = budget.getDynamicObject("budgetstage");
            // Bills without a stage, or in the current stage, are skipped; when budgetStage is
            // null only stage-less bills are skipped.
            if (stage == null || (budgetStage != null && stage.getPkValue().equals(budgetStage.getPkValue()))) {
                continue;
            }
            Date auditDate = budget.getDate("auditdate");
            Date preAuditDate = preBudget == null ? null : preBudget.getDate("auditdate");
            // The first candidate is taken even without an audit date. A dated bill replaces an
            // undated one, and of two dated bills the later one wins.
            if (preBudget == null || (auditDate != null && (preAuditDate == null || auditDate.after(preAuditDate)))) {
                preBudget = budget;
            }
        }
        // Returns the winning bill's stage, not the bill itself.
        return preBudget == null ? null : preBudget.getDynamicObject("budgetstage");
    }

    /**
     * Shared by the existence and sum queries, so both count only valid bills of the given source
     * type.
     */
    private QFilter[] getValidBudgetFilters(long projectId, String sourceType) {
        QFilter proFilter = new QFilter("project", "=", projectId);
        QFilter sourceTypeFilter = new QFilter("sourcetype", "=", sourceType);
        QFilter validFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
        return new QFilter[]{proFilter, sourceTypeFilter, validFilter};
    }
}
