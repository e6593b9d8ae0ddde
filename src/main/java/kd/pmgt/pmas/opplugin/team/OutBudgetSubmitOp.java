/*
 * Validates expenditure budget bills when they are submitted or audited, through a validator
 * registered on the operation that reads the bill header amounts, the budget-detail tree rows and
 * the allocation rows. onPreparePropertys lists the fields the validator reads so the operation
 * loads them before validate runs. On submit, each bill not yet audited first goes through the
 * stage-amount, occupied-amount and project-approval limit checks. Unless its control mode is
 * NOTCONTROL, its allocation rows are then checked against the annual amount and the detail tree,
 * and some failures end the checks for that bill. On audit only the occupied-amount check runs,
 * and every finding is attached to the bill as an error or warning.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.BudgetBillHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.OverallCtrlYearEnums;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.ProjectCtrlBudgetEnums;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.SysCheckBudgetAmtParamEnums;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmbs.common.utils.TimeUtils;

/**
 * @Description 支出预算提交校验
 **/
public class OutBudgetSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Each key added here names a field read by the validator or its helpers, so the operation
     * loads it with the bill; a field newly read in those checks needs a matching entry here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys =e.getFieldKeys();
        fieldKeys.add("undertakeorg");
        fieldKeys.add("undertakeperiod");
        fieldKeys.add("entryproname");
        fieldKeys.add("currentratio");
        fieldKeys.add("currentamt");
        fieldKeys.add("ctrlbudgetitemname");
        fieldKeys.add("ctrlbudgetitem");
        fieldKeys.add("budgetcontrolmode");
        fieldKeys.add("controlinfoentry");
        fieldKeys.add("entryproid");
        fieldKeys.add("ctrlbudgetitem_id");
        fieldKeys.add("undertakeorg_id");
        fieldKeys.add("splittype");
        fieldKeys.add("project");
        fieldKeys.add("org");
        fieldKeys.add("type");
        fieldKeys.add("year");
        fieldKeys.add("projectcostcontrol");
        fieldKeys.add("totalamount");
        fieldKeys.add("prevamount");
        fieldKeys.add("presamount");
        fieldKeys.add("totalyearamt");
        fieldKeys.add("treeentryentity");
        fieldKeys.add("budgetamount");
        fieldKeys.add("budgetitem");
        fieldKeys.add("pid");
        fieldKeys.add("projectbudgetitem");
        fieldKeys.add("budgetitemname");
        fieldKeys.add("currency");
        fieldKeys.add("billstatus");
    }

    /**
     * Keeps whatever validators the base class registers, then appends the one that performs every
     * check in this file; validate itself decides what to do from the operation key.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new OutBudgetSubmitValidator());
    }

    /**
     * Has no fields of its own: every check reads the data entities and operation key supplied by
     * AbstractValidator and reports through addErrorMessage or addWarningMessage. The two boolean
     * helpers only tell validate whether to stop checking the current bill.
     */
    static class OutBudgetSubmitValidator extends AbstractValidator {
        @Override
        public void validate() {
            // An operation key other than submit or audit matches neither branch, so no message is
            // added for it.
            String key = this.getOperateKey();
            if (StringUtils.equals(key, OperationEnum.SUBMIT.getValue())) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // The label lets the nested loops further down abandon the current bill with continue
            // billLoop, which skips all of that bill's later checks.
            billLoop: for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                String billStatus = bill.getString("billstatus");
                //状态为 已审核的单据不做校验
                if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())) {
                    continue;
                }
                //基础校验：不允许支出预算各阶段总金额大于上阶段预算总金额
                if (checkBudgetStageAmt(dataEntity)) {
                    // checkBudgetStageAmt returns true only after adding its error.
                    continue;
                }
                //项目下审批预算项维度支出预算不能大于已占用金额
                if (checkBudgetItem(dataEntity)) {
                    // A true result means checkBudgetItem added at least one error or found no
                    // project, so a bill reaching the next lines always has a project and
                    // project.getPkValue() below is not reached with a null project.
                    continue;
                }
                DynamicObject outBudgetObj = dataEntity.getDataEntity();
                DynamicObject project = outBudgetObj.getDynamicObject("project");
                // The approval is looked up here only to read its two control settings;
                // checkBudgetAmt fetches it again for the amounts it compares.
                DynamicObject approval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
                // Without an approval record both limit checks are skipped. Each call runs only
                // the block chosen by its second argument and receives the matching approval
                // setting, which decides between an error (strict) and a warning (remind).
                if (approval != null) {
                    //整体管控年度 预算总金额
                    checkBudgetAmt(dataEntity, "overallCtrlYear", approval.getString("overallctrlyear"));
                    //项目年度支出预算总金额
                    checkBudgetAmt(dataEntity, "projectCtrlBudget", approval.getString("projectctrlbudget"));
                }
                // Only an exact NOTCONTROL value skips the remaining checks, so an empty or other
                // mode value is treated as controlled.
                String budgetControlMode = outBudgetObj.getString("budgetcontrolmode");
                // With NOTCONTROL nothing below runs, including the allocation checks.
                if(StringUtils.equals(BudgetCtlModeEnum.NOTCONTROL.getValue(), budgetControlMode)){
                    continue;
                }
                // Allocation rows read by every check below; with no rows the running total stays
                // zero, so the amount comparison then passes only when totalyearamt is zero or the
                // split type is TOTALAMTSPLIT.
                DynamicObjectCollection controlinfoentryCol = outBudgetObj.getDynamicObjectCollection("controlinfoentry");
                //分摊类型
                String splitType = outBudgetObj.getString("splittype");
                // Under CONTROLANDADJUST every allocation row needs a project name.
                if(StringUtils.equals(BudgetCtlModeEnum.CONTROLANDADJUST.getValue(), budgetControlMode)){
                    //控制并调整
                    for(DynamicObject entry : controlinfoentryCol){
                        //预算项目名称
                        String entryProName = entry.getString("entryproname");
                        if (entryProName == null || entryProName.isEmpty()) {
                            // The break means one message is added however many rows lack a name,
                            // and the bill's remaining checks still run afterwards.
                            addErrorMessage(dataEntity, ResManager.loadKDString("请选择预算项目名称。","OutBudgetSubmitOp_0","pmgt-pmas-opplugin", new Object[0]));
                            break;
                        }
                    }
                }
                //预算分摊信息分录（组织/时间/项目/预算事项）中是否存在重复的
                Map<String, List<Integer>> dimensionsLineMap = new HashMap<>(16);
                //年度支出预算总金额
                BigDecimal totalAmount = outBudgetObj.getBigDecimal("totalyearamt");
                //预算分摊本次金额合计
                BigDecimal totalEntryCurrentAmt = BigDecimal.ZERO;
                //合计本次分摊比例
                BigDecimal totalRatio = BigDecimal.ZERO;
                //控制项 预算项分组汇总本次增加金额
                Map<String, BigDecimal> budgetItemAmtMap = new HashMap<>(16);
                //控制项 预算项名称分组汇总金额
                Map<String, BigDecimal> budgetItemNameAmtMap = new HashMap<>(16);
                // One pass over the allocation rows fills the duplicate-dimension map and both
                // per-item totals; the row numbers recorded are 1-based, matching what the user
                // sees.
                for(int i =0; i<controlinfoentryCol.size(); i++) {
                    DynamicObject controlInfoEntry = controlinfoentryCol.get(i);
                    String ctrlBudgetItemId = controlInfoEntry.getString("ctrlbudgetitem_id");
                    //承担组织
                    String undertakeOrgId = controlInfoEntry.getString("undertakeorg_id");
                    //承担期间
                    Date undertakePeriodDate = controlInfoEntry.getDate("undertakeperiod");
                    //本次分摊项目名称
                    String entryProName = controlInfoEntry.getString("entryproname");
                    //本次分摊比例
                    BigDecimal currentRatio = controlInfoEntry.getBigDecimal("currentratio");
                    //分录本次增加金额
                    BigDecimal currentAmt = controlInfoEntry.getBigDecimal("currentamt");
                    // The key joins org id, the period Date's toString text, project name and item
                    // id with no separators; a null part becomes the text null. Because the full
                    // date text is used, two periods in the same month but on different days give
                    // different keys.
                    StringBuilder dimensionsKey = new StringBuilder();
                    dimensionsKey.append(undertakeOrgId).append(undertakePeriodDate).append(entryProName).append(ctrlBudgetItemId);
                    List<Integer> lineList = dimensionsLineMap.get(dimensionsKey.toString());
                    if (lineList == null) {
                        lineList = new ArrayList<>(10);
                    }
                    lineList.add(i + 1);
                    dimensionsLineMap.put(dimensionsKey.toString(), lineList);
                    totalRatio = totalRatio.add(currentRatio);
                    totalEntryCurrentAmt = totalEntryCurrentAmt.add(currentAmt);
                    //存控制项(预算项)分组汇总本次增加金额
                    BigDecimal ctrlBudgetAmt = budgetItemAmtMap.get(ctrlBudgetItemId);
                    // Sums currentamt per ctrlbudgetitem_id; rows with no item id accumulate under
                    // the null key, which HashMap permits.
                    if (ctrlBudgetAmt == null) {
                        budgetItemAmtMap.put(ctrlBudgetItemId, currentAmt);
                    } else {
                        budgetItemAmtMap.put(ctrlBudgetItemId, ctrlBudgetAmt.add(currentAmt));
                    }
                    //存 预算项名称分组汇总
                    String ctrlOutItemName = controlInfoEntry.getString("ctrlbudgetitemname");
                    // The same summing keyed by item name; this name-keyed map is what the
                    // detail-tree checks compare against, since tree rows are matched by
                    // budgetitemname.
                    BigDecimal ctrlOutItemAmt = budgetItemNameAmtMap.get(ctrlOutItemName);
                    if (ctrlOutItemAmt == null) {
                        budgetItemNameAmtMap.put(ctrlOutItemName, currentAmt);
                    } else {
                        budgetItemNameAmtMap.put(ctrlOutItemName, ctrlOutItemAmt.add(currentAmt));
                    }
                }
                Collection<List<Integer>> listCollection = dimensionsLineMap.values();
                for (List<Integer> list : listCollection) {
                    // A list of one row is unique, and TOTALAMTSPLIT allows duplicates. One
                    // message is added per duplicated key and it does not stop the bill; for
                    // example, identical rows 2 and 5 put the text [2, 5] into the message.
                    if (list.size() > 1 && !StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
                        String tipStringBuilder = String.format(ResManager.loadKDString("第%s行预算分摊信息的维度重复，请修改。","OutBudgetSubmitOp_1","pmgt-pmas-opplugin", new Object[0]), list.toString());
                        addErrorMessage(dataEntity, tipStringBuilder);
                    }
                }
                //控制预算分摊金额与年度支出预算总金额是否正确
                if (totalAmount.compareTo(totalEntryCurrentAmt) != 0 && !StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
                    // compareTo ignores scale, so 100 and 100.00 count as equal. Example:
                    // totalyearamt 100 with rows of 60 and 30 sums to 90, adds this error and
                    // skips every later check for this bill.
                    addErrorMessage(dataEntity, ResManager.loadKDString("预算分摊金额与立项年度金额不相等，请修正。","OutBudgetSubmitOp_2","pmgt-pmas-opplugin", new Object[0]));
                    continue;
                }
                //校验支出预算明细与预算分摊的对应关系及金额
                if (StringUtils.equals(SplitTypeEnum.SUMSPLIT.getValue(), splitType) || StringUtils.equals(SplitTypeEnum.BUDGETAMTSPLIT.getValue(), splitType)) {
                    //按照预算项名称 的维度控制的
                    //支出预算明细（总页签）
                    DynamicObjectCollection budgetOutCol = outBudgetObj.getDynamicObjectCollection("treeentryentity");
                    // First pass over root rows (pid 0): each named root must have an allocation
                    // total under the same name.
                    for(DynamicObject budgetOut : budgetOutCol){
                        long pid = budgetOut.getLong("pid");
                        //父级
                        if(pid == 0){
                            String outItemName = budgetOut.getString("budgetitemname");
                            if(StringUtils.isNotBlank(outItemName)){
                                BigDecimal ctrlOutItemAmt = budgetItemNameAmtMap.get(outItemName);
                                if (ctrlOutItemAmt == null) {
                                    // Each named root row needs at least one allocation row with
                                    // the same item name. The bill's validation stops at the first
                                    // root row that has none.
                                    String tip = String.format(ResManager.loadKDString("预算明细分录的%s尚未进行分摊，请修改。","OutBudgetSubmitOp_3","pmgt-pmas-opplugin", new Object[0]), outItemName);
                                    addErrorMessage(dataEntity, tip);
                                    continue billLoop;
                                }
                            }
                        }
                    }
                    // Built from the same tree, this maps each named root's item name to its
                    // budgetitem key, so each allocation row can be matched to the root row of
                    // that name.
                    Map<String, Object> itemMap = getBudgetOutRootByName(budgetOutCol);
                   //对比预算分摊，父级预算项名称需相同
                    for (DynamicObject entry : controlinfoentryCol) {
                        String ctrlBudgetItemName = entry.getString("ctrlbudgetitemname");
                        DynamicObject ctrlBudgetItem = entry.getDynamicObject("ctrlbudgetitem");
                        // One error per allocation row whose item is empty, whose name matches no
                        // named root, or whose item key differs from that root's key; these
                        // messages do not end the bill's checks.
                        if(ctrlBudgetItem == null || itemMap.get(ctrlBudgetItemName) == null || !itemMap.get(ctrlBudgetItemName).equals(ctrlBudgetItem.getPkValue())){
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预算分摊明细“%s”没有对应的支出预算项，请修改。","OutBudgetSubmitOp_4","pmgt-pmas-opplugin", new Object[0]),ctrlBudgetItemName));
                        }
                    }

                    //父级预算项金额不能大于预算分摊金额合计
                    for (DynamicObject budgetOut : budgetOutCol) {
                        // Second pass over root rows: a root whose name lacks an allocation total
                        // never gets here, because the first pass already moved on to the next
                        // bill.
                        long pid = budgetOut.getLong("pid");
                        //父级
                        if(pid == 0) {
                            String outItemName = budgetOut.getString("budgetitemname");
                            BigDecimal outItemAmt = budgetOut.getBigDecimal("budgetamount");
                            if (StringUtils.isNotBlank(outItemName)) {
                                BigDecimal ctrlOutItemAmt = budgetItemNameAmtMap.get(outItemName);
                                //根据预算分摊金额合计和支出预算明细中同名预算项的金额比较
                                if (ctrlOutItemAmt != null && outItemAmt.compareTo(ctrlOutItemAmt) > 0) {
                                    // Rounding half-up to the currency's amount accuracy is for
                                    // display only, since the comparison above used full
                                    // precision. Example with accuracy 2: a root of 1000.456
                                    // against a total of 1000.45 fails and shows 1000.46 and
                                    // 1000.45.
                                    int amountAccuracy = CurrencyHelper.getAmountAccuracy((DynamicObject)dataEntity.getValue("currency"));
                                    String tip = String.format(ResManager.loadKDString("支出预算中，预算项“%1$s”的年度预算金额（%2$s）大于预算分摊金额（%3$s），请修正。", "OutBudgetSubmitOp_5","pmgt-pmas-opplugin",  new Object[0]), outItemName, outItemAmt.setScale(amountAccuracy, RoundingMode.HALF_UP),  ctrlOutItemAmt.setScale(amountAccuracy, RoundingMode.HALF_UP));
                                    addErrorMessage(dataEntity, tip);
                                    // Only the first root that exceeds its allocation total is
                                    // reported before moving to the next bill.
                                    continue billLoop;
                                }
                            }
                        }
                    }
                }

                //控制并调整：校验预算分摊的维度组合是否重复
                if (StringUtils.equals(BudgetCtlModeEnum.CONTROLANDADJUST.getValue(), budgetControlMode)) {
                    //控制并调整
                    for (DynamicObject entry : controlinfoentryCol) {
                        // Any row without an undertaking org ends the bill's validation before the
                        // pair scan, which calls org.getPkValue() on every row.
                        DynamicObject underTakeOrg = entry.getDynamicObject("undertakeorg");
                        if (underTakeOrg == null) {
                            continue billLoop;
                        }
                    }
                    // Pair scan: i covers every row but the last and j+1 covers the rows after i,
                    // so each unordered pair is compared once. Example with three rows: (0,1),
                    // (0,2), (1,2). Three rows sharing a dimension can therefore add up to three
                    // messages.
                    for (int i = 0; i < controlinfoentryCol.size() - 1; i++) {
                        for (int j = i; j < controlinfoentryCol.size() - 1; j++) {
                            // Row i's values are re-read on each inner iteration; only row j+1
                            // changes inside the inner loop.
                            String ctrloutitemname = controlinfoentryCol.get(i).getString("ctrlbudgetitemname");
                            //重复条件：1、预算项相同；2、期间同月；3、组织相同；4、项目相同
                            DynamicObject ctrloutitem = controlinfoentryCol.get(i).getDynamicObject("ctrlbudgetitem");
                            DynamicObject org = controlinfoentryCol.get(i).getDynamicObject("undertakeorg");
                            Date period = controlinfoentryCol.get(i).getDate("undertakeperiod");
                            //承担事项
                            long proId = controlinfoentryCol.get(i).getLong("entryproid");
                            String proName = controlinfoentryCol.get(i).getString("entryproname");

                            //下一条数据
                            String ctrloutitemnameNext = controlinfoentryCol.get(j + 1).getString("ctrlbudgetitemname");
                            DynamicObject ctrloutitemNext = controlinfoentryCol.get(j + 1).getDynamicObject("ctrlbudgetitem");
                            DynamicObject orgNext = controlinfoentryCol.get(j + 1).getDynamicObject("undertakeorg");
                            Date periodNext = controlinfoentryCol.get(j + 1).getDate("undertakeperiod");
                            long proIdNext = controlinfoentryCol.get(j + 1).getLong("entryproid");

                            // BUDGETAMTSPLIT matches items by name, and SUMSPLIT below matches
                            // them by item key. Both also need the same org key, periods in the
                            // same month per TimeUtils.isSameMonth, and equal entryproid. The org
                            // is non-null here because the loop above left the bill on any empty
                            // org.
                            if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(dataEntity.getValue("splittype")) && ctrloutitemname != null && ctrloutitemname.equals(ctrloutitemnameNext) && Objects.equals(org.getPkValue(), orgNext.getPkValue()) && TimeUtils.isSameMonth(period, periodNext)&&(proId == proIdNext)) {
                                // The message shows row i's item name, org name, period formatted
                                // by DateUtil.formatDate2 and project name.
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。","OutBudgetSubmitOp_6","pmgt-pmas-opplugin", new Object[0]),ctrloutitemname,org.getString("name"),DateUtil.formatDate2(period),proName));
                            }

                            // Both item references must be present, so under SUMSPLIT a row with
                            // an empty item is never reported as a duplicate.
                            if (SplitTypeEnum.SUMSPLIT.getValue().equals(dataEntity.getValue("splittype")) && ctrloutitem != null && ctrloutitemNext != null && Objects.equals(ctrloutitem.getPkValue(), ctrloutitemNext.getPkValue()) && Objects.equals(org.getPkValue(), orgNext.getPkValue()) && TimeUtils.isSameMonth(period, periodNext)&&(proId == proIdNext)) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。","OutBudgetSubmitOp_6","pmgt-pmas-opplugin", new Object[0]),ctrloutitem.getString("name"),org.getString("name"),DateUtil.formatDate2(period),proName));
                            }
                        }
                    }
                }
            }
        } else if (StringUtils.equals(key, OperationEnum.AUDIT.getValue())) {
            // Audit reruns only the occupied-amount check, for bills in any status; its boolean
            // result is ignored and only the errors it adds matter.
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.checkBudgetItem(dataEntity);
            }
        }
        }

        /**
         * 判断整体管控
         */
        private void checkBudgetAmt(ExtendedDataEntity dataEntity , String paramsCtrl,String ctrlType){
            // Compares the project's cumulative expenditure budget, including this bill, with
            // limits on the project approval. The cumulative figure starts as totalamount. When
            // effective expenditure budgets exist, NEW replaces presamount and ADJUST replaces
            // prevamount; other types keep totalamount alone. Example: an effective sum of 500,
            // prevamount 200 and totalamount 250 give 550 for ADJUST.
            DynamicObject outBudgetObj = dataEntity.getDataEntity();
            DynamicObject project = outBudgetObj.getDynamicObject("project");
            if (project != null) {
                //新的支出预算总金额=现有生效支出预算总金额 - 原自身支出预算总金额 + 本次支出预算总金额
                BigDecimal newSumOutBudgetAmt = outBudgetObj.getBigDecimal("totalamount");
                //原项目下所有支出预算生效版金额
                BigDecimal budgetSumAmt = new BudgetBillHelper().getAllAssertBudgetSumAmt(Long.parseLong(project.getPkValue().toString()), BudgetSourceTypeEnum.OUT.getValue());
                //1、原项目下所有支出预算生效版金额(剔除自身)
                if (budgetSumAmt.compareTo(BigDecimal.ZERO) != 0) {
                    //新增：剔除自身支出预算总金额
                    //调整：剔除之前版本支出预算总金额
                    String type = outBudgetObj.getString("type");
                    if("NEW".equals(type)) {
                        BigDecimal presAmount =  outBudgetObj.getBigDecimal("presamount");
                        newSumOutBudgetAmt = budgetSumAmt.subtract(presAmount).add(newSumOutBudgetAmt);
                    }else if("ADJUST".equals(type)){
                        newSumOutBudgetAmt = budgetSumAmt.subtract(outBudgetObj.getBigDecimal("prevamount")).add(newSumOutBudgetAmt);
                    }
                }
                // Fetched here independently of the caller's lookup; when it is null, neither
                // limit block runs.
                DynamicObject approval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
                //项目下是否存在总预算单
                boolean isExist = new BudgetBillHelper().checkIsExistBudgetBill(Long.parseLong(project.getPkValue().toString()), BudgetSourceTypeEnum.TOTAL.getValue());
                //整体管控年度 预算总金额：不控制则不校验，提醒则警告，严格控制则报错
                if ("overallCtrlYear".equals(paramsCtrl) && approval != null && isExist && !StringUtils.equals(OverallCtrlYearEnums.UN_CTRL.getValue(), approval.getString("overallctrlyear"))) {
                    //项目下总预算生效金额
                    BigDecimal compareAmt = new BudgetBillHelper().getAllAssertBudgetSumAmt(Long.parseLong(project.getPkValue().toString()),BudgetSourceTypeEnum.TOTAL.getValue());
                    // The overall-year limit applies only when a total budget bill exists and the
                    // setting is not UN_CTRL; the cumulative figure is compared with the sum of
                    // effective total budgets. A ctrlType other than strict or remind adds
                    // nothing.
                    if (newSumOutBudgetAmt.compareTo(compareAmt) > 0) {
                        if (OverallCtrlYearEnums.STRICT_CTRL.getValue().equals(ctrlType)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("“年度预算累计额”超过“预算总金额”，不允许提交。","OutBudgetSubmitOp_7","pmgt-pmas-opplugin", new Object[0]));
                        } else if (OverallCtrlYearEnums.REMIND_CTRL.getValue().equals(ctrlType)) {
                            addWarningMessage(dataEntity, ResManager.loadKDString("年度预算累计额超预算总金额。","OutBudgetSubmitOp_8","pmgt-pmas-opplugin", new Object[0]));
                        }
                    }
                }
                //项目年度支出预算总金额管控
                if ("projectCtrlBudget".equals(paramsCtrl) && approval != null && !StringUtils.equals(ProjectCtrlBudgetEnums.UN_CTRL.getValue(), approval.getString("projectctrlbudget"))) {
                    //支出预算总金额
                    BigDecimal budgetTotalAmt = outBudgetObj.getBigDecimal("totalamount");
                    //项目立项年度金额
                    BigDecimal totalYearAmt = outBudgetObj.getBigDecimal("totalyearamt");
                    // This comparison uses the bill's own totalamount, not the cumulative figure,
                    // and is skipped when totalyearamt is zero or less. Example: totalamount 120
                    // with totalyearamt 100 triggers it.
                    if(totalYearAmt.compareTo(BigDecimal.ZERO)>0&&budgetTotalAmt.compareTo(totalYearAmt) > 0) {
                        if (ProjectCtrlBudgetEnums.STRICT_CTRL.getValue().equals(ctrlType)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("项目年度支出预算总金额不允许大于项目立项年度金额，建议通过“立项金额变更单”变更项目立项年度金额的值。", "OutBudgetSubmitOp_16", "pmgt-pmas-opplugin", new Object[0]));
                        } else if (ProjectCtrlBudgetEnums.REMIND_CTRL.getValue().equals(ctrlType)) {
                            addWarningMessage(dataEntity, ResManager.loadKDString("项目年度支出预算总金额不允许大于项目立项年度金额，建议通过“立项金额变更单”变更项目立项年度金额的值。", "OutBudgetSubmitOp_16", "pmgt-pmas-opplugin", new Object[0]));
                        }
                    }
                    //立项支出预算金额
                    BigDecimal compareAmt = approval.getBigDecimal("projcetbugamt");
                    // This one compares the cumulative figure with the approval's projcetbugamt
                    // and has no positivity guard, so a zero approved amount flags any positive
                    // cumulative total.
                    if (newSumOutBudgetAmt.compareTo(compareAmt) > 0) {
                        if (ProjectCtrlBudgetEnums.STRICT_CTRL.getValue().equals(ctrlType)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("项目年度支出预算总金额不允许超过项目立项年度金额，年度预算累计额超项目立项金额，系统不允许提交。","OutBudgetSubmitOp_11","pmgt-pmas-opplugin", new Object[0]));
                        } else if (ProjectCtrlBudgetEnums.REMIND_CTRL.getValue().equals(ctrlType)) {
                            addWarningMessage(dataEntity, ResManager.loadKDString("项目年度支出预算总金额不允许超过项目立项年度金额，年度预算累计额超项目立项金额。","OutBudgetSubmitOp_12","pmgt-pmas-opplugin", new Object[0]));
                        }
                    }
                }
            }
        }

        /**
         * @description 基础校验：不允许支出预算各阶段总金额大于上阶段预算总金额
         *
         * @return boolean true 校验不通过   false 校验通过
         */
        private boolean checkBudgetStageAmt(ExtendedDataEntity dataEntity) {
            // Applies only to bills with a project and an org, and only when the org's
            // multicheckamttype parameter in pmco equals UNALLOW; a missing org or parameter
            // passes.
            DynamicObject outBudgetObj = dataEntity.getDataEntity();
            DynamicObject project = outBudgetObj.getDynamicObject("project");
            if (project != null) {
                DynamicObject org = outBudgetObj.getDynamicObject("org");
                if (org == null) {
                    return false;
                }
                Object systemParameter = SystemParamHelper.getSystemParameter("multicheckamttype", "pmco", Long.parseLong(org.getPkValue().toString()));
                if (systemParameter == null) {
                    return false;
                }
                String paramValue = systemParameter.toString();
                if (StringUtils.equals(paramValue, SysCheckBudgetAmtParamEnums.UNALLOW.getValue())) {
                    //支出预算总金额 本阶段
                    BigDecimal totalAmount = outBudgetObj.getBigDecimal("totalamount");
                    BigDecimal presAmount = outBudgetObj.getBigDecimal("presamount");
                    // A presamount of zero or less counts as no previous stage. Example:
                    // presamount 1000 with totalamount 1200 fails, while 1000 passes because only
                    // a strictly larger amount is rejected.
                    if (presAmount.compareTo(BigDecimal.ZERO) > 0) {
                        //支出预算总金额 上阶段
                        if (totalAmount.compareTo(presAmount) > 0) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("本阶段“预算总金额”超出上阶段“预算总金额”，不允许提交。","OutBudgetSubmitOp_13","pmgt-pmas-opplugin", new Object[0]));
                            // True comes back only together with the error, which lets validate
                            // skip the rest of this bill.
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * @description 项目下审批预算项维度支出预算不能小于已经占用的金额
         * @return boolean true 校验不通过   false 校验通过
         */
        private boolean  checkBudgetItem(ExtendedDataEntity dataEntity){
            // errTip holds the last message added; every failing tree row is reported, and a
            // non-blank errTip at the end is what makes the result true.
            String errTip = "";
            DynamicObject outBudgetObj = dataEntity.getDataEntity();
            //币别，小数位
            DynamicObject currency = outBudgetObj.getDynamicObject("currency");
            // Sets the decimal places used only in the message: 4 when the bill has no currency.
            int precision = currency == null ? 4 : currency.getInt("amtprecision");
            DynamicObject project = outBudgetObj.getDynamicObject("project");
            if (project == null) {
                // A missing project fails here with true, so validate's later use of project is
                // reached only with a project present.
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择项目。","OutBudgetSubmitOp_14","pmgt-pmas-opplugin", new Object[0]));
                return true;
            }
            //项目下是否存在生效和变更版预算单
            boolean isExist = new BudgetBillHelper().checkIsExistBudgetBill(Long.parseLong(project.getPkValue().toString()), BudgetSourceTypeEnum.OUT.getValue());
            //提交支出预算单内期间的预算年度
            int curYear = outBudgetObj.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            boolean projectCostControl = outBudgetObj.getBoolean("projectcostcontrol");
            DynamicObject approval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
            // All four conditions must hold: cost control on the bill, an existing expenditure
            // budget bill for the project, an approval record, and probudgetctrl equal to
            // CTRL_SUMYEARBUDGET. Otherwise nothing is checked and false is returned.
            if (projectCostControl && isExist && approval != null) {
                //项目支出预算管控类型为管控年度预算累计额
                if(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue().equals(approval.getString("probudgetctrl"))){
                    DynamicObjectCollection treeEntryEntity = outBudgetObj.getDynamicObjectCollection("treeentryentity");
                    if(treeEntryEntity!=null &&treeEntryEntity.size()>0) {
                        for (DynamicObject entity : treeEntryEntity) {
                            BigDecimal budgetAmount = entity.getBigDecimal("budgetamount");//本次预算金额
                            DynamicObject budgetItem = entity.getDynamicObject("projectbudgetitem");
                            if(budgetItem!=null){
                                // Each tree row's budget item is loaded again as
                                // pmas_projectbudgetperform by its key to read its cumulative
                                // budgetamount, its occupyamt and, for adjustments, its
                                // yearbudgetrecord rows; this makes one load per linked row.
                                budgetItem = BusinessDataServiceHelper.loadSingle(Long.parseLong(budgetItem.getPkValue().toString()),"pmas_projectbudgetperform");
                                BigDecimal budgetAmt = budgetItem.getBigDecimal("budgetamount");
                                String type = outBudgetObj.getString("type");
                                if("NEW".equals(type)) {
                                    // NEW adds the row amount to the existing cumulative budget,
                                    // so a row of 300 with an existing 800 gives 1100.
                                    budgetAmount = budgetAmount.add(budgetAmt);
                                }else if("ADJUST".equals(type)){
                                    DynamicObjectCollection yearBudgetRecords = budgetItem.getDynamicObjectCollection("yearbudgetrecord");
                                    if(yearBudgetRecords.size()>0) {
                                        //预算项本次年度预算，等于预算累计值-本年度原预算金额+本次预算金额
                                        Optional<DynamicObject> first = yearBudgetRecords.stream().filter(o -> o.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear() == curYear).findFirst();
                                        // The first year record whose year, read in the system
                                        // default zone like curYear from the bill's year date,
                                        // matches is used; without one, the row amount stands
                                        // alone as the cumulative value.
                                        if(first.isPresent()){
                                            DynamicObject record = first.get();
                                            BigDecimal curYearAmt = record.getBigDecimal("curyearamt");
                                            // ADJUST swaps this year's old amount for the new one:
                                            // an existing 800, a recorded 300 for this year and a
                                            // row of 350 give 800 - 300 + 350 = 850.
                                            budgetAmount = budgetAmt.subtract(curYearAmt).add(budgetAmount);
                                        }
                                    }
                                }
                                // For a type other than NEW or ADJUST, the row amount is compared
                                // unchanged.
                                BigDecimal occupyAmt = budgetItem.getBigDecimal("occupyamt");
                                // Fails only when the cumulative value is below occupyamt, and an
                                // equal value passes; for example, 850 against 900 occupied fails.
                                if(budgetAmount.compareTo(occupyAmt)<0){
                                    errTip = String.format(ResManager.loadKDString("预算项“%1$s”的预算累计值“%2$s”，不得小于已占用金额“%3$s”。", "OutBudgetSubmitOp_15","pmgt-pmas-opplugin", new Object[0]), entity.getString("budgetitemname"),budgetAmount.setScale(precision, RoundingMode.HALF_UP),occupyAmt.setScale(precision, RoundingMode.HALF_UP));
                                    addErrorMessage(dataEntity, errTip);
                                }
                           }
                        }
                    }
                }
            }
            if(StringUtils.isNotBlank(errTip)){
                return true;
            }else {
                return false;
            }
        }
    }

    /**
     * @description<p>获取支出预算根节点</p>
     * @param treeEntryEntitys
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    private static Map<String, Object> getBudgetOutRootByName(DynamicObjectCollection treeEntryEntitys) {
        // Collects root rows, meaning those whose pid reads as the text 0, that have a non-blank
        // name and a budgetitem reference. Names are stored untrimmed although blankness is tested
        // on the trimmed text, and a later root with the same name overwrites the earlier key.
        Map<String, Object> map = new HashMap<>(16);
        for (DynamicObject entry : treeEntryEntitys) {
            String parentId = entry.getString("pid");
            String budgetItemName = entry.getString("budgetitemname");
            DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
            if (StringUtils.equals("0" , parentId) && budgetItemName != null && !budgetItemName.trim().isEmpty() && budgetItem != null) {
                 map.put(budgetItemName, budgetItem.getPkValue());
            }
        }
        return map;
    }

}
