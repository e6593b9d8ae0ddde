/*
 * Validates project approval applications on submit and unaudit. onPreparePropertys loads every
 * header field and every field of each entry. For submit or unaudit, onAddValidators adds one
 * validator, which passes each bill to checkValidator. For submit, checkValidator checks that the
 * annual amount stays within the total. Depending on the control setting of the bill's project
 * kind, read by getSettingControlAmt, amountTips then compares both amounts with the linked
 * proposal's approved amounts. For unaudit, it blocks bills that are already referenced elsewhere.
 * beforeExecuteOperationTransaction and beginOperationTransaction do nothing.
 */
package kd.pmgt.pmas.opplugin.project;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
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
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.opplugin.base.AbstractPmasValidator;
import kd.pmgt.pmbs.common.enums.InvestBudgetEnum;

/**
 * @Description 项目立项申请
 */
public class ProApprovalApplyOp extends AbstractOperationServicePlugIn {


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		// billEntityType, inherited from the base plug-in, describes the bill; entry properties
		// expand into the names of their item fields, and every other property is added by its own
		// name.
		DataEntityPropertyCollection properties = billEntityType.getProperties();
		for (IDataEntityProperty property : properties) {
			// 分录实体，获取全部字段
			if (property instanceof EntryProp) {
				EntryProp entryProp = (EntryProp) property;
				DynamicObjectType entryType = entryProp.getDynamicCollectionItemPropertyType();
				DataEntityPropertyCollection entryProps = entryType.getProperties();
				for (IDataEntityProperty prop : entryProps) {
					args.getFieldKeys().add(prop.getName());
				}
			} else {
				// 单据头，添加字段
				args.getFieldKeys().add(property.getName());
			}
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		List<AbstractValidator> validators = args.getValidators();
		boolean isAddValid = false;
		for (AbstractValidator val : validators) {
			String key = val.getOperateKey();
			// The validator is added only when an existing validator has the submit or unaudit
			// key; other operations get no extra checks.
			if ("submit".equals(key) || "unaudit".equals(key)) {
				isAddValid = true;
				break;
			}
		}

		// 提交金额校验、反审核时单据已被引用校验
		if (isAddValid) {
			args.addValidator(new AbstractPmasValidator() {
				@Override
				public void validate() {
					for (ExtendedDataEntity dataEntity : getDataEntities()) {
						// Passes the anonymous validator itself so that messages raised in
						// checkValidator attach to it and to this bill.
						ProApprovalApplyOp.this.checkValidator(this,dataEntity);
					}
				}
			});
		}

	}

	/**
	 * 校验器
	 * @param abstractValidator
	 * @param dataEntity
	 */
	protected void checkValidator(AbstractPmasValidator abstractValidator, ExtendedDataEntity dataEntity) {
		String key = abstractValidator.getOperateKey();
		DynamicObject entity = dataEntity.getDataEntity();
		switch (key) {

			case "submit":
				submitValidator(abstractValidator,dataEntity);
				break;

			// The three reference checks are independent, so a bill cited by an approval bill, a
			// feasibility report and a self-research request gets three separate errors.
			case "unaudit" :
				boolean isApproval = QueryServiceHelper.exists("pmas_pro_approval", new QFilter[]{
						new QFilter("approvalapply", "=", entity.getPkValue())});
				if (isApproval) {
					abstractValidator.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”已被项目立项单引用，无法反审核。", "ProApprovalApplyOp_0", "pmgt-pmas-opplugin"), dataEntity.getBillNo()));
				}
				boolean studyApply = QueryServiceHelper.exists("pmfs_projectreport", new QFilter[]{
						new QFilter("project", "=", entity.getPkValue())});
				if (studyApply) {
					abstractValidator.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”已被项目可研申报引用，无法反审核。", "ProApprovalApplyOp_1", "pmgt-pmas-opplugin"), dataEntity.getBillNo()));
				}
				boolean selfResearch = QueryServiceHelper.exists("pmfs_selfresearch", new QFilter[]{
						new QFilter("project", "=", entity.getPkValue())});
				if (selfResearch) {
					abstractValidator.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”已被项目自研请示引用，无法反审核。", "ProApprovalApplyOp_2", "pmgt-pmas-opplugin"), dataEntity.getBillNo()));
				}
				break;

			default :
				break;
		}
	}

	/**
	 * 提交校验：提交时校验总金额、年度金额
	 * @param abstractValidator
	 * @param dataEntity
	 */
	protected void submitValidator(AbstractPmasValidator abstractValidator, ExtendedDataEntity dataEntity) {
		DynamicObject entity = dataEntity.getDataEntity();
		BigDecimal totalAmount = entity.getBigDecimal("totalamount");
		BigDecimal annualAmount = entity.getBigDecimal("annualamount");
		//提交时执行总金额、年度金额数据校验
		if (annualAmount.compareTo(totalAmount) > 0) {
			abstractValidator.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”的项目立项申请中，年度金额不得超过项目立项申请总金额。", "ProApprovalApplyOp_3", "pmgt-pmas-opplugin"), dataEntity.getBillNo()));
		}
		DynamicObject group = entity.getDynamicObject("group");
		// The control setting comes from the bill's group; a null or unrecognized value skips the
		// proposal comparison entirely.
		String controlAmt = getSettingControlAmt(group.getPkValue());
		// 严格控制或提示控制时，校验是否超过建议书金额
		if (StringUtils.equals(controlAmt, InvestBudgetEnum.STRICT_CONTROL.getValue()) || StringUtils.equals(controlAmt, InvestBudgetEnum.REMINDER_CONTROL.getValue())) {
			// 只在提交时校验
			amountTips(dataEntity, abstractValidator, controlAmt);
		}
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		String operateKey = args.getOperationKey();
		switch (operateKey) {
			case "audit":
				break;
		}
	}


	/**
	 * 校验立项申请金额是否超过项目建议书的批复金额：
	 * 提示控制时给出警告，严格控制时给出错误。
	 *
	 * @param dataEntity        单据数据
	 * @param abstractValidator 校验器
	 * @param controlAmt        控制类型
	 */
	public void amountTips(ExtendedDataEntity dataEntity, AbstractPmasValidator abstractValidator, String controlAmt) {
		DynamicObject object = dataEntity.getDataEntity();
		// Without a linked proposal, no comparison with approved amounts is made.
		DynamicObject proposal = object.getDynamicObject("proproposal");
		boolean isConfirm = false;
		if (proposal != null) {
			// 建议书
			proposal = BusinessDataServiceHelper.loadSingle(proposal.getPkValue(), EntityMetadataCache.getDataEntityType("pmim_projectproposal"));
			// 立项总金额
			BigDecimal totalAmount = object.getBigDecimal("totalamount");
			// 立项年度金额
			BigDecimal annualAmount = object.getBigDecimal("annualamount");
			// 建议书投资预算批复总额
			BigDecimal proposalAmount = proposal.getBigDecimal("proinvestbudappamt");
			// 建议书年度投资预算批复总额
			BigDecimal proposalYearAmount = proposal.getBigDecimal("yearbugapprovalamt");

			// 总金额、年度金额校验与提示
			DynamicObject group = object.getDynamicObject("group");
			if (group != null) {
				// Returns without messages when no control type is given; submitValidator already
				// ensures a value before calling.
				if (controlAmt == null) {
					return;
				}
				StringBuilder stringBuilder = new StringBuilder();

				// Each amount that exceeds its counterpart on the proposal adds one message, so up
				// to two lines are collected.
				if (totalAmount.compareTo(proposalAmount) > 0) {
					String tips;
					if (StringUtils.equals(controlAmt, InvestBudgetEnum.REMINDER_CONTROL.getValue())) {
						tips = ResManager.loadKDString("“项目立项申请总金额”超过项目建议书的“项目投资预算批复总额”，是否继续？", "ProApprovalApplyOp_4", "pmgt-pmas-opplugin");
					} else {
						tips = ResManager.loadKDString("“项目立项申请总金额”超过项目建议书中的“项目投资预算批复总额”，无法提交。", "ProApprovalApplyOp_5", "pmgt-pmas-opplugin");
					}
					stringBuilder.append(tips);
					isConfirm = true;
				}
				if (annualAmount.compareTo(proposalYearAmount) > 0) {
					String tips;
					if (StringUtils.equals(controlAmt, InvestBudgetEnum.REMINDER_CONTROL.getValue())) {
						tips = ResManager.loadKDString("“项目立项申请总金额”超过项目建议书中的“项目投资预算批复总额”，是否继续？", "ProApprovalApplyOp_6", "pmgt-pmas-opplugin");
					} else {
						tips = ResManager.loadKDString("“项目立项申请年度金额”超过项目建议书的“年度投资预算批复总额”，无法提交。", "ProApprovalApplyOp_7", "pmgt-pmas-opplugin");
					}
					// A newline separates the annual message from the total message when both
					// apply.
					if (stringBuilder.length() > 0) {
						stringBuilder.append("\n");
					}
					stringBuilder.append(tips);
					isConfirm = true;
				}
				if (stringBuilder.length() > 0) {
					// Reminder control raises a warning the user may continue past, e.g. total 150
					// against an approved 100; strict control raises an error that blocks
					// submission.
					if (isConfirm && StringUtils.equals(controlAmt, InvestBudgetEnum.REMINDER_CONTROL.getValue())) {
						abstractValidator.addWarningMessage(dataEntity, stringBuilder.toString());
					} else {
						abstractValidator.addErrorMessage(dataEntity, stringBuilder.toString());
					}
				}
			}
		}
	}


	/**
	 * Returns the proposal control type for a project kind in two loads: first the setting's id by
	 * project kind, then its proposalctrlapplyamt field. It returns null when no setting matches.
	 */
	public String getSettingControlAmt(Object groupId) {
		String controlAmt = null;
		QFilter proKindFilter = new QFilter("projectkind", "=", groupId);
		DynamicObject setting = BusinessDataServiceHelper.loadSingle(
				"pmbs_prokindctrlsetting", "id", new QFilter[]{proKindFilter});
		if (setting != null) {
			// 项目区分设置存在时，查询设置
			DynamicObject projectKindSetting = BusinessDataServiceHelper.loadSingle(setting.getPkValue(), "pmbs_prokindctrlsetting", "proposalctrlapplyamt");
			if (projectKindSetting != null) {
				// 拟投资金额设置存在
				controlAmt = projectKindSetting.getString("proposalctrlapplyamt");
			}
		}
		return controlAmt;
	}
}
