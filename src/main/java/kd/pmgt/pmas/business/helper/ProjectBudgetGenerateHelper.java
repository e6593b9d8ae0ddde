/*
 * Called once per audited budget bill, possibly several times in one batch with the same
 * updateItems and addItems lists, which carry the built items from bill to bill; nothing is saved
 * here. Existing items are indexed by id and by number, and each detail row is matched or given a
 * new item. The new item is then linked to its parent row's item. Yearly amounts live in each
 * item's yearbudgetrecord entries, and setYearBudgetRecord rolls them up into the item total.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

/**
 * 根据审核的预算单生成项目预算项（pmas_projectbudget）。
 */
public class ProjectBudgetGenerateHelper {

    private static final String PROJECT_BUDGET = "pmas_projectbudget";

    private ProjectBudgetGenerateHelper() {
    }

    /**
     * 按预算单的预算明细生成、更新项目的预算项，并把预算项回写到明细行的 projectbudgetitem 上。
     * 明细行按 projectbudgetitem、其次按项目内的预算项编码对应已有预算项；新预算项放入 addItems，
     * 已有的放入 updateItems，由调用方保存。总体预算与年度支出预算共用支出（OUT）预算项：
     * 总体预算写预算项的预算金额；年度预算写该年度的年度预算记录，预算金额为各年度金额的累计。
     *
     * @param bill        预算单
     * @param updateItems 待更新的项目预算项
     * @param addItems    待新增的项目预算项
     * @param sourceType  预算来源类型（IN/OUT/TOTAL）
     */
    public static void generateProjectBudget(DynamicObject bill, List<DynamicObject> updateItems,
                                             List<DynamicObject> addItems, String sourceType) {
        DynamicObject project = bill.getDynamicObject("project");
        if (project == null) {
            return;
        }
        // Only IN keeps its own type. OUT and TOTAL both map to OUT, so total and yearly bills
        // write to the same items.
        String budgetType = BudgetSourceTypeEnum.IN.getValue().equals(sourceType)
                ? BudgetSourceTypeEnum.IN.getValue() : BudgetSourceTypeEnum.OUT.getValue();
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter typeFilter = new QFilter("sourcetype", "=", budgetType);
        Map<Object, DynamicObject> itemById = new HashMap<>(16);
        // Stored items of this project and type are read first; the caller's lists then replace
        // any copy with the same id.
        for (DynamicObject item : BusinessDataServiceHelper.load(PROJECT_BUDGET, "", new QFilter[]{proFilter, typeFilter})) {
            itemById.put(item.getPkValue(), item);
        }
        // 同一批审核中前面单据已生成的预算项以内存中的为准
        for (DynamicObject item : updateItems) {
            itemById.put(item.getPkValue(), item);
        }
        for (DynamicObject item : addItems) {
            itemById.put(item.getPkValue(), item);
        }
        // The number index is limited to this project, since items left in the caller's lists may
        // belong to other projects of the batch.
        Map<String, DynamicObject> itemByNumber = new HashMap<>(16);
        for (DynamicObject item : itemById.values()) {
            if (project.getPkValue().equals(item.getDynamicObject("project").getPkValue())) {
                itemByNumber.put(item.getString("number"), item);
            }
        }

        Date year = bill.getDate("year");
        Map<Object, DynamicObject> itemByEntryId = new HashMap<>(16);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entry : entries) {
            DynamicObject item = null;
            DynamicObject linkedItem = entry.getDynamicObject("projectbudgetitem");
            if (linkedItem != null) {
                item = itemById.get(linkedItem.getPkValue());
            }
            String number = entry.getString("budgetitemnum");
            if (item == null && StringUtils.isNotEmpty(number)) {
                item = itemByNumber.get(number);
            }
            // A new item receives an id at once, so it can be keyed by id and linked from the row
            // before any save. It is also indexed by number, so a later row with the same number
            // reuses it. Rows without a number are never looked up by number, so each of them gets
            // its own new item.
            if (item == null) {
                item = new DynamicObject(EntityMetadataCache.getDataEntityType(PROJECT_BUDGET));
                item.set("id", ORM.create().genLongId(PROJECT_BUDGET));
                item.set("project", project);
                item.set("sourcetype", budgetType);
                addItems.add(item);
                itemById.put(item.getPkValue(), item);
                itemByNumber.put(number, item);
            } else if (!addItems.contains(item) && !updateItems.contains(item)) {
                updateItems.add(item);
            }
            item.set("number", number);
            item.set("name", entry.getString("budgetitemname"));
            item.set("budgetitem", entry.getDynamicObject("budgetitem"));
            BigDecimal budgetAmount = entry.getBigDecimal("budgetamount");
            // A TOTAL bill writes the amount straight onto the item. IN and OUT bills record it
            // under the bill's year and let the item total be rebuilt.
            if (BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)) {
                item.set("budgetamount", budgetAmount);
            } else {
                setYearBudgetRecord(item, year, budgetAmount);
            }
            entry.set("projectbudgetitem", item);
            itemByEntryId.put(entry.getPkValue(), item);
        }
        // 上下级关系：明细行的 pid 为上级明细行的id
        for (DynamicObject entry : entries) {
            long pid = entry.getLong("pid");
            if (pid != 0L && itemByEntryId.containsKey(pid)) {
                itemByEntryId.get(entry.getPkValue()).set("parent", itemByEntryId.get(pid));
            }
        }
    }

    /**
     * 写入预算项该年度的年度预算金额，预算金额为各年度预算金额的累计。
     */
    private static void setYearBudgetRecord(DynamicObject item, Date year, BigDecimal yearAmount) {
        DynamicObjectCollection records = item.getDynamicObjectCollection("yearbudgetrecord");
        int curYear = getYear(year);
        DynamicObject yearRecord = null;
        BigDecimal sumAmount = BigDecimal.ZERO;
        // Example: records for year A with 100 and year B with 200, and a bill for year B with
        // 250. The B record becomes 250, and budgetamount becomes 100 + 250 = 350. If several
        // records share the bill's year, the last one is rewritten and none of them is counted in
        // the sum.
        for (DynamicObject record : records) {
            if (getYear(record.getDate("year")) == curYear) {
                yearRecord = record;
            } else {
                sumAmount = sumAmount.add(record.getBigDecimal("curyearamt"));
            }
        }
        if (yearRecord == null) {
            yearRecord = new DynamicObject(records.getDynamicObjectType());
            yearRecord.set("year", year);
            records.add(yearRecord);
        }
        yearRecord.set("curyearamt", yearAmount);
        item.set("budgetamount", sumAmount.add(yearAmount));
    }

    private static int getYear(Date date) {
        // A null date gives year 0, so records without a year match a bill without a year. The
        // year is taken in the system default time zone.
        return date == null ? 0 : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
    }
}
