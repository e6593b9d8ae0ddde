/*
 * Checks project budget bills when they are submitted. onPreparePropertys lists the header and
 * tree-entry fields, and the validator added in onAddValidators reads them. Bills not yet at
 * CHECKED status that have a project are checked three ways. Outgoing bills with a total row may
 * not add top-level items. Item codes must be unique within the bill. Each ordinary item code must
 * not already exist in pmas_projectbudget for the same project and source type.
 */
package kd.pmgt.pmas.opplugin;

import java.util.ArrayList;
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
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * @description: 项目预算操作插件
 */
public class BudgetOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Registers every field the validator reads, including the tree-entry columns, so they are
        // loaded with the bill before validation runs.
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("sourcetype");
        e.getFieldKeys().add("year");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("treeentryentity");
        e.getFieldKeys().add("pid");
        e.getFieldKeys().add("istotal");
        e.getFieldKeys().add("ispres");
        e.getFieldKeys().add("isprev");
        e.getFieldKeys().add("budgetitemnum");
        e.getFieldKeys().add("budgetitem");
        e.getFieldKeys().add("budgetamount");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                String operationKey = this.getOperateKey();
                // Only the submit operation is validated; other operations pass without errors.
                if ("submit".equals(operationKey)) {
                    for (ExtendedDataEntity dataEntry : dataEntities) {
                        DynamicObject dataEntity = dataEntry.getDataEntity();
                        String billStatus = dataEntity.getString("billstatus");
                        // Bills whose status already equals CHECKED are skipped entirely.
                        if(!StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())) {
                            DynamicObject project = dataEntity.getDynamicObject("project");
                            if (project != null) {
                                QFilter qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
                                // Any source type other than "IN", including null, is looked up as
                                // OUT. The top-level check below compares the raw value, so a null
                                // source type gets the OUT filter but skips that check.
                                String sourceType = StringUtils.equals("IN", dataEntity.getString("sourcetype")) ? "IN" : "OUT";
                                qFilter.and("sourcetype", "=", sourceType);
                                DynamicObjectCollection itemEntities = dataEntity.getDynamicObjectCollection("treeentryentity");
                                if("OUT".equals(dataEntity.getString("sourcetype")) && !itemEntities.isEmpty()){
                                    Optional<DynamicObject> isTotal = itemEntities.stream().filter(o -> o.getBoolean("istotal")).findFirst();
                                    // A top-level item is a non-total row whose pid is 0. The
                                    // error is added once per bill, however many such rows exist.
                                    Optional<DynamicObject> topLevel = itemEntities.stream().filter(o -> !o.getBoolean("istotal")).filter(o -> o.getLong("pid") == 0).findFirst();
                                    if(isTotal.isPresent() && topLevel.isPresent()){
                                        this.addErrorMessage(dataEntry, ResManager.loadKDString("年度支出预算编制不允许增加顶级预算项。只允许增加下级预算项，只能通过总体预算编制增加顶级预算项。", "BudgetOp_0", "pmgt-pmas-opplugin", new Object[0]));
                                    }
                                }

                                // Holds the first row seen for each code, so later rows are
                                // reported against it. For example, if rows 2, 5 and 7 share
                                // "A01", the messages pair 2 with 5 and 2 with 7.
                                List<DynamicObject> numberList=new ArrayList<>();
                                for (DynamicObject itemEntity : itemEntities) {
                                    String itemNum = itemEntity.getString("budgetitemnum");
                                    // Rows with an empty code are neither checked for duplicates
                                    // nor looked up.
                                    if(StringUtils.isEmpty(itemNum)){
                                        continue;
                                    }
                                    Optional<DynamicObject> first = numberList.stream().filter(o -> StringUtils.equals(o.getString("budgetitemnum"), itemNum)).findFirst();
                                    if(first.isPresent()){
                                        DynamicObject sameEntity = first.get();
                                        String sameSeq = sameEntity.getString("seq");
                                        String curSeq = itemEntity.getString("seq");
                                        String tip = String.format(ResManager.loadKDString("第%1$s行与第%2$s行预算项编码重复，请修改。", "BudgetOp_1", "pmgt-pmas-opplugin", new Object[0]), sameSeq, curSeq);
                                        this.addErrorMessage(dataEntry,tip);
                                        // A duplicate row is not added to the list and skips the
                                        // database lookup, so each code is queried at most once.
                                        continue;
                                    }
                                    numberList.add(itemEntity);
                                    boolean isPres = itemEntity.getBoolean("ispres");
                                    boolean isPrev = itemEntity.getBoolean("isprev");
                                    boolean isTotal = itemEntity.getBoolean("istotal");
                                    // Rows flagged ispres, isprev or istotal are kept for the
                                    // duplicate check but not compared with stored budgets.
                                    if (isPres || isPrev || isTotal) {
                                        continue;
                                    }
                                    QFilter numQFilter = new QFilter("number", "=", itemNum);
                                    // Runs one exists query per remaining row, combining the
                                    // project and source-type filter with the item code.
                                    boolean exists = QueryServiceHelper.exists("pmas_projectbudget", new QFilter[]{qFilter, numQFilter});
                                    if (exists) {
                                        this.addErrorMessage(dataEntry, String.format(ResManager.loadKDString("项目预算项编码：%1$s，项目内已存在。", "BudgetOp_2", "pmgt-pmas-opplugin", new Object[0]), itemNum));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

}
