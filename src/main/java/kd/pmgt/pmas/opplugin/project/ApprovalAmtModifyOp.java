/*
 * Runs the submit, unsubmit, audit and delete operations of a project approval amount change bill,
 * tying its amounts to the budget records, the approval and the budget control bills.
 * onPreparePropertys names the fields the other handlers read. The validator checks submitted
 * bills first; then beforeExecuteOperationTransaction checks the balance and writes a budget
 * record, and beginOperationTransaction links that record to the bill and occupies budget,
 * releases it on unsubmit, or deletes it on delete. Budget steps are skipped when the control mode
 * is NOTCONTROL or the helper reports nothing to occupy; CONTROLANDADJUST takes the change-amount
 * and adjustment paths, while the other controlled mode uses plain occupation.
 */
package kd.pmgt.pmas.opplugin.project;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.ApprovalAmtModifyOpHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.TimeUtils;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * @Description 项目立项金额变更单操作
 */
public class ApprovalAmtModifyOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ApprovalAmtModifyOp.class);
    
    private static final String NUMBER_PREFIX = "_AMT_MODIFY_";

    /**
     * 属性
     *
     * @param e
     */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Field keys listed here are loaded onto the bills handed to the handlers and the
		// validator, so a field read below has to be named in this list.
		e.getFieldKeys().add("project");
		e.getFieldKeys().add("year");
		e.getFieldKeys().add("afterproamt");
		e.getFieldKeys().add("prooutbudgetsumamt");
		e.getFieldKeys().add("afterproyearamt");
		e.getFieldKeys().add("outamount");
		e.getFieldKeys().add("kind");
		e.getFieldKeys().add("createorg");
		e.getFieldKeys().add("currency");
		e.getFieldKeys().add("auditdate");
		e.getFieldKeys().add("creator");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("auditdate");
		e.getFieldKeys().add("modifier");
		e.getFieldKeys().add("modifytime");
		e.getFieldKeys().add("controlinfoentry");
		e.getFieldKeys().add("afterundertakeamt");
		e.getFieldKeys().add("fundsourceentry");
		e.getFieldKeys().add("fundsourcetype");
		e.getFieldKeys().add("fundscale");
		e.getFieldKeys().add("fundamount");
		e.getFieldKeys().add("entrycurrency");
		e.getFieldKeys().add("fundformofinvest");
		e.getFieldKeys().add("funddescription");
		e.getFieldKeys().add("seq");
		e.getFieldKeys().add("fundsumamount");
		e.getFieldKeys().add("fundoldamount");
		e.getFieldKeys().add("budgetcontrolmode");
		
		// Keys for the real-budget and control-info entries and their row fields; the control-info
		// fields feed the validator's duplicate-dimension check and the sum of changed undertake
		// amounts.
		e.getFieldKeys().add("realbudgetentry");
		e.getFieldKeys().add("controlinfoentry");
		e.getFieldKeys().add("realprobudgetname");
		e.getFieldKeys().add("realproname");
		e.getFieldKeys().add("realbudgetitem");
		e.getFieldKeys().add("realundertakeamt");
		e.getFieldKeys().add("realundertakeorg");
		e.getFieldKeys().add("realproid");
		e.getFieldKeys().add("realundertakeperiod");
		e.getFieldKeys().add("realdifferenceamt");
		e.getFieldKeys().add("realpronumber");
		e.getFieldKeys().add("realbeforeamt");
		e.getFieldKeys().add("ctrloutitem");
		e.getFieldKeys().add("undertakeorg");
		e.getFieldKeys().add("ctrloutitemname");
		e.getFieldKeys().add("entryproname");
		e.getFieldKeys().add("undertakeorg");
		e.getFieldKeys().add("undertakeperiod");
		e.getFieldKeys().add("undertakeamt");
		e.getFieldKeys().add("undertakeratio");
		e.getFieldKeys().add("afterundertakeamt");
		e.getFieldKeys().add("entryproid");
		e.getFieldKeys().add("differundertakeamt");
		e.getFieldKeys().add("modifybillno");
		e.getFieldKeys().add("modifyname");
		e.getFieldKeys().add("projectbugamt");
		e.getFieldKeys().add("proyearbudgetamt");
		e.getFieldKeys().add("projectapplydate");//记录原来行上项目申请日期	

	}

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs for each bill before the operation transaction starts; only submit does any work
        // here, and every other key falls through to the default branch.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            switch (operationKey) {
                case "submit":
                	// For submit, the balance check runs only in CONTROLANDADJUST mode, but the
                	// budget record is written in any controlled mode that needs occupation, and
                	// the balance check comes first.
                	String budgetControlMode = dataEntity.getString("budgetcontrolmode");
                	//不管控时,不用在这里校验
            		if (!StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
                    	//需要占用预算时校验
                    	if(ApprovalAmtModifyOpHelper.validateIsOccupyAmount(dataEntity)){

                        	//预算控制且调整时，才需要判断预算余额是否充足
                        	if(StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                        		//校验预算可用余额，如果余额不足以本次占用变更，则不允许提交
                            	ApprovalAmtModifyOpHelper.validateBudgetBalance(dataEntity);
                        	}
                        	//占预算：反写预算管控信息到预算台账
                            ApprovalAmtModifyOpHelper.saveBudgetRecord(dataEntity);
                    	}
                        
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs inside the operation transaction for each bill, dispatching on the operation key;
        // unknown keys do nothing.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            switch (operationKey) {
                case "submit":
                    //与预算管理联调
                	//预算管控模式：不控制、预算控制、预算控制且调整：
                	//单据体取各个明细行，取各个行的占预算信息，提交调用预算
            		String  budgetControlMode = dataEntity.getString("budgetcontrolmode");
                    // On submit the budget record is located and linked to the bill before
                    // occupying, so the occupy helpers receive the record that belongs to this
                    // bill.
                    if (!StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
                    	//需要占用预算时才关联预算台账再调用占预算接口
                        if(ApprovalAmtModifyOpHelper.validateIsOccupyAmount(dataEntity)){
                        	//先按关联单据id查找预算台账，找不到时按单据编号和来源查找，并回写关联单据id
                            QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
                            // loadSingle yields null when no record carries this bill's id, which
                            // triggers the lookup by bill number and source key below.
                            DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
                            if(budgetRecord==null){
                            	qFilter =  new QFilter("billno", "=", dataEntity.getString("billno"));
                            	qFilter.and("billsource", "=", "pmas_approval_amtmodify");
                            	budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
                            }
                        	 // budgetRecord can still be null at this point; it is then passed
                        	 // unchanged to the occupy helpers below.
                        	 if(budgetRecord!=null){
                            	// Writing the bill id here lets later lookups by relatebillid,
                            	// including the delete branch of this method, find this record.
                            	budgetRecord.set("relatebillid", dataEntity.getPkValue().toString());
                                SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
                            }                      	
                            //预算控制且调整时，才需要调用占预算并调整接口
                        	if(StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                        		//开启预算管控调整时:调整预算并占用预算变更金额
                        		ApprovalAmtModifyOpHelper.occupyChangeAmount(dataEntity,budgetRecord);
                        	}else{
                        		//直接根据变更金额占用预算再更新预算台账
                        		ApprovalAmtModifyOpHelper.occupyAmount(dataEntity,budgetRecord);
                        	}
                        }                    
                    }
                    break;

                case "unsubmit":
                	// Unsubmit mirrors submit: it uses the same mode and occupation tests and then
                	// releases what submit occupied.
                	String budgetControlMode1 = dataEntity.getString("budgetcontrolmode");
                	if (!StringUtils.equals(budgetControlMode1, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
                    	//需要占用预算时才处理，再判断模式是否为预算控制且调整
                        if(ApprovalAmtModifyOpHelper.validateIsOccupyAmount(dataEntity)){
	                    	//判断控制占用模式是否为控制调整
	                    	if(StringUtils.equals(budgetControlMode1, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
	                    		//释放本次占用变更预算
	                    		ApprovalAmtModifyOpHelper.returnOccupyChangeAmount(dataEntity,"unsubmit");
	                    	}else{
	                    		// In the plain control mode the whole occupied amount is released,
	                    		// not only the change amount; after either release the record's
	                    		// occupation state is updated with the same "unsubmit" key.
	                    		ApprovalAmtModifyOpHelper.returnOccupyAmount(dataEntity,"unsubmit");
	                    	}
	                        //反写预算占用状态        	
	                        ApprovalAmtModifyOpHelper.updateBudgetRecordField(dataEntity, "unsubmit");
                        }
                    }
                    break;
                case "audit":
                    // Audit applies the new amounts to the approval, the control bills and the
                    // fund source before settling the budget.
                    auditEvents(dataEntity);
                    break;
                // Delete runs whatever the control mode and removes every budget record whose
                // relatebillid equals this bill's id, that is, records linked during submit.
                case "delete":
                	//删除预算台账
                    QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
                    DeleteServiceHelper.delete("pmco_budgetrecord", new QFilter[]{qFilter});
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 1.更新审批平台立项金额以及系统平台系统项目立项金额
     * 2.同时更新预算管控金额、资金来源及预算台账
     */
    protected void auditEvents(DynamicObject dataEntity) {
        // The project must be set here; its key drives the approval lookup, and no null check is
        // made before getPkValue is read.
        DynamicObject project = dataEntity.getDynamicObject("project");
        // 更新审批平台项目立项金额(根据项目查询立项，更新立项上的项目立项金额)
        QFilter qFilter = new QFilter("pro", "=", project.getPkValue());
        // Loads the approval of the bill's project; the same object is later handed to
        // updateProjectBudgetCtrl.
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{qFilter});
        // 保存/更新审批平台立项
        ApprovalAmtModifyOpHelper.saveApprovalAndSysPro(dataEntity, approval);
        // 更新预算管控金额
        updateBudgetCtrlInfo(dataEntity);
        // 更新审批平台项目资金来源
        ApprovalAmtModifyOpHelper.saveAdjustFundSource(dataEntity);
        //根据控制模式进行不同的预算处理：
        //预算控制且调整：释放本次变更的占用金额并调用预算调整
        String budgetControlMode = dataEntity.getString("budgetcontrolmode");
        
    	// Budget settlement runs after the amount updates above: in CONTROLANDADJUST the change
    	// occupation is released and the adjustment interface called, and in the other controlled
    	// mode only the record fields are updated.
    	if (!StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
    		//需要占用预算时才进行处理
        	if(ApprovalAmtModifyOpHelper.validateIsOccupyAmount(dataEntity)){
            	//判断控制占用模式是否为控制调整
            	if(StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
            		//释放本次占用变更预算
            	    ApprovalAmtModifyOpHelper.returnOccupyChangeAmount(dataEntity,"audit");
	        		//预算调整
            	    BudgetCtrlHelper.invokeAdjustInterface(dataEntity, BudgetCtrlEnum.AUDIT);
            	}
            	//更新预算台账：占用和占用状态（审核状态）
                ApprovalAmtModifyOpHelper.updateBudgetRecordField(dataEntity, "audit");
        	}

        }
        // Runs for every control mode, including NOTCONTROL, as the last step of the audit.
        ApprovalAmtModifyOpHelper.updateProjectBudgetCtrl(approval);

    }

    /**
     * Copies afterproamt to proappamt on the project's total budget control bill and
     * afterproyearamt to yearproamt on its year budget control bill, both limited to the OUT
     * budget type; returns early without a project, and skips any bill that is not found.
     */
    private void updateBudgetCtrlInfo(DynamicObject dataEntity){
        DynamicObject project = dataEntity.getDynamicObject("project");
        if (project == null){
            return;
        }

        // 项目立项金额变更
        BigDecimal afterProAmt = dataEntity.getBigDecimal("afterproamt");
        BigDecimal afterProYearAmt =  dataEntity.getBigDecimal("afterproyearamt");
        Date year = dataEntity.getDate("year");

        // 项目总预算更新
        QFilter qFilter = new QFilter("tproject", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject totalBudgetCtrlBill = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl",
                new QFilter[]{qFilter});
        if (totalBudgetCtrlBill != null){
            totalBudgetCtrlBill.set("proappamt", afterProAmt);
            SaveServiceHelper.update(totalBudgetCtrlBill);
        }


        // 项目年度预算更新
        qFilter = new QFilter("yproject", "=", Long.parseLong(project.getPkValue().toString()));
        qFilter.and("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // The year filter is added only when the bill has a year; without it the first OUT year
        // budget bill found for the project is taken.
        if (year != null){
            // Only the calendar year of the bill's year date is kept, read in the system default
            // time zone, and matched against YEAR(yyear), so any year budget bill dated in that
            // same year matches.
            int curYearInt = year.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            qFilter.and("YEAR(yyear)", "=", curYearInt);
        }
        DynamicObject yearBudgetCtrlBill = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl",
                new QFilter[]{qFilter});
        if (yearBudgetCtrlBill != null){
            yearBudgetCtrlBill.set("yearproamt", afterProYearAmt);
            SaveServiceHelper.update(yearBudgetCtrlBill);
        }

    }

    /**
     * 校验
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator adds checks for submit only; each failed rule adds its own error to the
        // bill, so several messages can come back together.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                ExtendedDataEntity[] dataEntities = getDataEntities();
                if (StringUtils.equals("submit", key)) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject entity = dataEntity.getDataEntity();
                        DynamicObject project = entity.getDynamicObject("project");
                        if (project != null) {
                            // Looks for any unchecked change bill of the same project; if one
                            // exists, the error is added and the amount checks for this bill are
                            // not run.
                            QFilter qFilter = new QFilter("project", "=", project.getPkValue());
                            qFilter.and("billstatus", "=", StatusEnum.UNCHECKED.getValue());
                            boolean result = QueryServiceHelper.exists("pmas_approval_amtmodify", new QFilter[]{qFilter});
                            if (result) {
                                //同一个项目不能多次变更：如果存在相同项目且未审核的金额变更单，则不允许变更
                                this.addErrorMessage(dataEntity,ResManager.loadKDString("存在相同的项目金额变更单，不允许同时重复变更。", "ApprovalAmtModifyOp_1", "pmgt-pmas-opplugin", new Object[0]));
                                // The amount checks for this bill are not run.
                                continue;
                            }
                        }

                        // Both amounts are compared directly and must not be null; for example an
                        // afterproamt of 100 against a prooutbudgetsumamt of 120 gives error 2.
                        BigDecimal afterProAmt = entity.getBigDecimal("afterproamt");
                        BigDecimal proOutBudgetSumAmt = entity.getBigDecimal("prooutbudgetsumamt");
                        if (afterProAmt.compareTo(proOutBudgetSumAmt) < 0){
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("“变更后项目立项金额”不允许小于“项目支出预算总金额”。", "ApprovalAmtModifyOp_2", "pmgt-pmas-opplugin", new Object[0]));
                        }

                        // The year amount after the change must cover the year expenditure budget;
                        // an afterproyearamt of 50 against an outamount of 60 fails.
                        BigDecimal afterProYearAmt = entity.getBigDecimal("afterproyearamt");
                        BigDecimal outAmount = entity.getBigDecimal("outamount");
                        if (afterProYearAmt.compareTo(outAmount) < 0){
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("“变更后项目立项年度金额”不允许小于“项目年度支出预算总金额”。", "ApprovalAmtModifyOp_3", "pmgt-pmas-opplugin", new Object[0]));
                        }
                        //金额变更单和立项平台金额一致性校验：分摊行变更后承担金额之和=变更后项目立项年度金额
                        DynamicObjectCollection controlEntries = entity.getDynamicObjectCollection("controlinfoentry");
                        // The sum rule applies only when there are control rows; rows of 30 and 70
                        // sum to 100 and pass only if afterproyearamt is 100, and compareTo treats
                        // 100.00 and 100 as equal.
                        if (controlEntries.size() > 0) {
                            BigDecimal sumAmount = controlEntries.stream().map(b -> b.getBigDecimal("afterundertakeamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                            if (sumAmount.compareTo(afterProYearAmt) != 0) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("“变更后承担金额之和”必须等于“变更后项目立项年度金额”。", "ApprovalAmtModifyOp_4", "pmgt-pmas-opplugin", new Object[0]));
                            }
                        }
                        // The total amount after the change must be at least the year amount; an
                        // afterproamt of 80 with an afterproyearamt of 90 fails.
                        if (afterProAmt.compareTo(afterProYearAmt) < 0){
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("“变更后项目立项金额”不允许小于“变更后项目立项年度金额”。", "ApprovalAmtModifyOp_5", "pmgt-pmas-opplugin", new Object[0]));
                        }

                        //校验控制信息页签存在重复维度
                        checkBudgetControlMode(dataEntity);
                        //预算管控模式：不控制、预算控制、预算控制且调整：二开校验。
                        checkBudgetCtrlMode(dataEntity);
                    }

                }

            }

            // Checks only CONTROLANDADJUST bills for control rows sharing the same dimensions; if
            // any row has no undertake org, the whole check is skipped because that field's
            // required rule reports it.
            private void checkBudgetControlMode(ExtendedDataEntity dataEntity) {
                if(BudgetCtlModeEnum.CONTROLANDADJUST.getValue().equals(dataEntity.getValue("budgetcontrolmode"))) {
                    DynamicObjectCollection controlEntrys = (DynamicObjectCollection)dataEntity.getValue("controlinfoentry");
                    for(DynamicObject entry:controlEntrys){

                        DynamicObject underTakeOrg = entry.getDynamicObject("undertakeorg");
                        if(underTakeOrg==null){
                            //组织未选择不校验、由必填控制
                            return ;
                        }
                    }
                        // Row i is compared with row j+1 for j from i, so each pair with a lower
                        // and a higher index is compared once; with three rows the pairs are 0-1,
                        // 0-2 and 1-2, and fewer than two rows means no comparison.
                        for (int i = 0; i < controlEntrys.size()-1; i++) {
                            for (int j = i; j < controlEntrys.size()-1; j++) {
                                DynamicObject controlEntry = controlEntrys.get(i);
                                DynamicObject ctrloutitem = controlEntry.getDynamicObject("ctrloutitem");
                                DynamicObject org = controlEntry.getDynamicObject("undertakeorg");
                                Date period = controlEntry.getDate("undertakeperiod");
                                String ctrloutitemname = controlEntry.getString("ctrloutitemname");
                                //项目名称
                                String proName = controlEntrys.get(i).getString("entryproname");
                                // validateSplitTypeData returns false only for the bill's own
                                // split type, so for a given pair at most one of these three
                                // messages can be added.
                                if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(dataEntity.getValue("splittype")) && !validateSplitTypeData(dataEntity, controlEntry, controlEntrys.get(j + 1))) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。", "ApprovalAmtModifyOp_6", "pmgt-pmas-opplugin", new Object[0]), ctrloutitem.getString("name"), org.getString("name"), DateUtil.formatDateYear(period), proName));
                                }
                                // Budget-amount split names the item by ctrloutitemname rather
                                // than by the item object, and shows the period through
                                // formatDate2 instead of the year-only format.
                                if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(dataEntity.getValue("splittype")) && !validateSplitTypeData(dataEntity, controlEntry, controlEntrys.get(j + 1))) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。", "ApprovalAmtModifyOp_6", "pmgt-pmas-opplugin", new Object[0]), ctrloutitemname, org.getString("name"), DateUtil.formatDate2(period), proName));
                                }
                                // Sum split reports the same way as budget-amount split but takes
                                // the item name from the ctrloutitem object.
                                if (SplitTypeEnum.SUMSPLIT.getValue().equals(dataEntity.getValue("splittype")) && !validateSplitTypeData(dataEntity, controlEntry, controlEntrys.get(j + 1))) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。", "ApprovalAmtModifyOp_6", "pmgt-pmas-opplugin", new Object[0]), ctrloutitem.getString("name"), org.getString("name"), DateUtil.formatDate2(period), proName));
                                }
                            }
                        }
                    }
                }


            // Returns false when the two rows match in the split type's dimensions, and true otherwise.
            // Total-amount split compares the item object and the year. Budget-amount split
            // compares the item name and the month. Sum split compares the item primary key and
            // the month, along with organisation and project id. Any other split type returns
            // true.
            protected boolean validateSplitTypeData(ExtendedDataEntity dataEntity, DynamicObject controlEntry, DynamicObject controlEntryNext) {
                String ctrloutitemname = controlEntry.getString("ctrloutitemname");
                DynamicObject ctrloutitem = controlEntry.getDynamicObject("ctrloutitem");
                DynamicObject org = controlEntry.getDynamicObject("undertakeorg");
                Date period = controlEntry.getDate("undertakeperiod");
                long proId = controlEntry.getLong("entryproid");

                String ctrloutitemnameNext = controlEntryNext.getString("ctrloutitemname");
                DynamicObject ctrloutitemNext = controlEntryNext.getDynamicObject("ctrloutitem");
                DynamicObject orgNext = controlEntryNext.getDynamicObject("undertakeorg");
                Date periodNext = controlEntryNext.getDate("undertakeperiod");
                long proIdNext = controlEntryNext.getLong("entryproid");

                // The split type is read once from the bill, not from the rows, so both rows are
                // always judged by the same rule.
                String splittype = dataEntity.getDataEntity().getString("splittype");
                if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splittype)
                        && ctrloutitem.equals(ctrloutitemNext)
                        && org.getPkValue() == orgNext.getPkValue()
                        && TimeUtils.isSameYear(period, periodNext)
                        && proId == proIdNext
                    ){
                    return false;
                }

                if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splittype)
                        && ctrloutitemname.equals(ctrloutitemnameNext)
                        && org.getPkValue() == orgNext.getPkValue()
                        && TimeUtils.isSameMonth(period, periodNext)
                        && proId == proIdNext
                    ){
                    return false;
                }

                // proId and proIdNext are primitive longs, so their comparison is by value; a sum
                // split with equal item key, org, month and project returns false and is reported
                // as a duplicate.
                if (SplitTypeEnum.SUMSPLIT.getValue().equals(splittype)
                        && ctrloutitem.getPkValue()==ctrloutitemNext.getPkValue()
                        && org.getPkValue() == orgNext.getPkValue()
                        && TimeUtils.isSameMonth(period, periodNext)
                        && proId == proIdNext
                    ){
                    return false;
                }

                // Reached when the split type is none of the three, or when at least one dimension
                // differs, so the pair counts as distinct.
                return true;
            }

            // In CONTROLANDADJUST mode, each control row must name its budget project; every blank
            // row adds its own error, so two blank rows yield two identical messages.
            private void checkBudgetCtrlMode(ExtendedDataEntity exDataEntity) {
                DynamicObject dataEntity = exDataEntity.getDataEntity();
                //预算管控模式：不控制、预算控制、预算控制且调整：二开校验。
                String budgetControlMode = dataEntity.getString("budgetcontrolmode");
                //预算管控模式为预算控制且调整时，需要校验项目名称
                if(StringUtils.equals(budgetControlMode,BudgetCtlModeEnum.CONTROLANDADJUST.getValue())){
                    DynamicObjectCollection controlinfoentryCol = dataEntity.getDynamicObjectCollection("controlinfoentry");
                    for(DynamicObject entry:controlinfoentryCol){
                        String entryProName = entry.getString("entryproname");
                        if(entryProName==null||entryProName.isEmpty()){
                            this.addErrorMessage(exDataEntity, ResManager.loadKDString("请选择预算项目名称。", "ApprovalAmtModifyOp_7", "pmgt-pmas-opplugin", new Object[0]));
                        }
                    }
                }
            }
        });
    }
}
