/*
 * On audit of a project adjustment bill, copies the adjusted values onto the referenced bd_project
 * record and its pmas_pro_approval bill. When the name changed, it rebuilds the dotted full names
 * of the project and every descendant project. When the purpose text differs from the current one,
 * it creates a new valid project-objective version that supersedes the current one.
 * onPreparePropertys lists the fields these steps read, and beginOperationTransaction runs
 * updateProjectData only for the "audit" key. For each bill, updateProjectData calls
 * updateFullName, which recurses, and then saveProGoal. On submit, a validator added in
 * onAddValidators rejects bills whose project name is empty.
 */
package kd.pmgt.pmas.opplugin.project;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.coderule.CodeRuleHelper;

/**
 * 项目调整表单提交、审核操作插件
 */
public class ProApprovalAdjustOp extends AbstractOperationServicePlugIn {

	/**
	 * Used only to log a failed project save before that save's transaction is marked for rollback
	 * and the exception is rethrown.
	 */
	private static final Log logger = LogFactory.getLog(ProApprovalAdjustOp.class);

	/**
	 * Adds the adjustment-bill fields that the audit and submit logic read to the set loaded for
	 * the operation, so each field used below must be listed here.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("proname");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("pro");
		e.getFieldKeys().add("parentpro");
		e.getFieldKeys().add("planbegindate");
		e.getFieldKeys().add("planenddate");
		e.getFieldKeys().add("proaddress");
		e.getFieldKeys().add("department");
		e.getFieldKeys().add("accountorg");
		e.getFieldKeys().add("createorg");
		e.getFieldKeys().add("purpose");// 项目目标
	}

	/**
	 * Only the "audit" key changes data here; submit and any other operation key pass through
	 * without effect.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		// 审核时修改项目相关属性
		if (StringUtils.equals(operationKey, "audit")) {
			// 更新项目、立项单据相关信息、生成项目目标
			updateProjectData(dataEntities);
		}
	}

	/**
	 * 更新项目及立项单据信息，修改项目名称时处理子级项目的管理全称
	 * 
	 * @param dataEntities
	 */
	private void updateProjectData(DynamicObject[] dataEntities) {
		// Bills are handled one at a time, and an exception from any bill's save stops the loop
		// for the remaining bills.
		for (DynamicObject dataEntity : dataEntities) {
			ILocaleString proName = dataEntity.getLocaleString("proname");
			DynamicObject pro = dataEntity.getDynamicObject("pro");
			String name = pro.getString("name");
			// 项目及其项目立项单
			DynamicObject project = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "bd_project");
			QFilter projectFilter = new QFilter("pro", "=", project.getPkValue());
			DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[] { projectFilter });

			// 项目名称修改时更新管理全称
			List<DynamicObject> updateProList = new ArrayList<>();
			updateProList.add(project);
			// The stored project name is compared with the new name in the current locale, and
			// only a difference triggers the full-name rebuild for the project and its subtree.
			if (!StringUtils.equals(name, proName.getLocaleValue())) {
				// 获取上级项目信息
				DynamicObject parentPro = dataEntity.getDynamicObject("parentpro");
				if (parentPro == null) {
					// A project with no parent uses its own name as its full name.
					project.set("fullname", proName);
				} else {
					ILocaleString parentFullName = parentPro.getLocaleString("fullname");
					LocaleString fullName = new LocaleString();
					// Each of the three languages is joined with a dot, e.g. parent full name "A"
					// and new name "B" give "A.B"; no other locale is filled.
					fullName.setLocaleValue_en(
							String.format("%s.%s", parentFullName.getLocaleValue_en(), proName.getLocaleValue_en()));
					fullName.setLocaleValue_zh_CN(String.format("%s.%s", parentFullName.getLocaleValue_zh_CN(),
							proName.getLocaleValue_zh_CN()));
					fullName.setLocaleValue_zh_TW(String.format("%s.%s", parentFullName.getLocaleValue_zh_TW(),
							proName.getLocaleValue_zh_TW()));
					project.set("fullname", fullName);
				}
				// The project is passed as the parent. Its direct children are then renamed as its
				// new full name + "." + child name, for example "A.B.C".
				updateFullName(updateProList, project.getLocaleString("fullname"), project);
			}
			// The department and accounting organization go to the approval bill, which is saved
			// at once, outside the separate transaction used below for the projects.
			projectApproval.set("department",dataEntity.getDynamicObject("department"));
			projectApproval.set("accountorg",dataEntity.getDynamicObject("accountorg"));
			SaveServiceHelper.update(projectApproval);

			// The name is overwritten only after the comparison above, which relied on the old
			// value captured in name.
			project.set("name", proName);
			project.set("planbegindate", dataEntity.get("planbegindate"));
			project.set("planenddate", dataEntity.get("planenddate"));
			project.set("proaddress", dataEntity.get("proaddress"));
			project.set("department", dataEntity.get("department"));
			project.set("pmascreateorg",dataEntity.get("createorg"));
			// The project and its renamed descendants are saved in a new transaction of their own;
			// on failure it is marked for rollback and the exception propagates, so the whole
			// operation fails.
			try (TXHandle txHandle = TX.requiresNew()) {
				try {
					SaveServiceHelper.save(updateProList.toArray(new DynamicObject[0]));
				} catch (Exception ex) {
					logger.error("更新项目异常。", ex);
					txHandle.markRollback();
					throw ex;
				}
			}

			// 生成项目目标
			saveProGoal(dataEntity, project, projectApproval);
		}
	}

	/**
	 * Keeps one valid pmas_projectobjective per project: it adds a new version carrying the
	 * adjusted purpose and invalidates the previous one, saving both in one call.
	 */
	private static void saveProGoal(DynamicObject proApprovalAdjust, DynamicObject project, DynamicObject projectApproval) {
		List<DynamicObject> goalList = new ArrayList<>();
		String purpose = proApprovalAdjust.getString("purpose");
		QFilter proIdFilter = new QFilter("project", "=", project.getPkValue());
		QFilter statusFilter = new QFilter("objstatus", "=", ProjValidEnum.VALID.getValue());
		DynamicObject relationObj = BusinessDataServiceHelper.loadSingle("pmas_projectobjective",
				new QFilter[] { proIdFilter, statusFilter });

		// Nothing changes when a valid objective exists with the same text, e.g. purpose "X"
		// against stored "X". A null purpose or no existing objective always leads to a new
		// record.
		boolean isPurposeSame = relationObj != null && purpose != null && purpose.equals(relationObj.getString("objective"));
		if (isPurposeSame) {
			return;
		}

		// The new objective copies org, kind, creator, auditor and modifier from the approval
		// bill, is marked valid and checked, and all three timestamps share one instant.
		DynamicObject goal = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_projectobjective"));
		goalList.add(goal);
		DynamicObject org = projectApproval.getDynamicObject("org");
		goal.set("org", org);
		goal.set("project", project);
		goal.set("issys", DefaultEnum.YES.getValue());
		goal.set("projkind", projectApproval.get("kind"));
		goal.set("objstatus", ProjValidEnum.VALID.getValue());
		goal.set("billstatus", StatusEnum.CHECKED.getValue());
		goal.set("creator", projectApproval.get("creator"));
		Date now = new Date();
		goal.set("createtime", now);
		goal.set("auditor", projectApproval.get("auditor"));
		goal.set("auditdate", now);
		goal.set("modifier", projectApproval.get("modifier"));
		goal.set("modifytime", now);
		// 版本号
		BigDecimal version = BigDecimal.ONE;
		// The previous objective is made invalid, stamped with the current user and time, and
		// linked from the new one, which takes its version plus one, e.g. version 2 gives version
		// 3.
		if (relationObj != null) {
			relationObj.set("objstatus", ProjValidEnum.INVALID.getValue());
			relationObj.set("operationdate", new Date());
			relationObj.set("operator", RequestContext.get().getUserId());
			relationObj.set("opinion", ResManager.loadKDString("已进行调整。", "ProApprovalAdjustOp_0", "pmgt-pmas-opplugin"));

			goal.set("relationobj", relationObj);
			version = relationObj.getBigDecimal("version").add(BigDecimal.ONE);

			goalList.add(relationObj);
		}
		// 单据名称 name_version
		goal.set("billname", String.format(ResManager.loadKDString("%1$s_项目目标_%2$s", "ProApprovalAdjustOp_1", "pmgt-pmas-opplugin"), project.get("name"), version));
		// 生成项目目标编码
		// 单据编号
		String billNo = CodeRuleHelper.getBillNo("pmas_projectobjective", goal, org.getPkValue().toString());
		// When the code rule yields no number, a fallback is built, e.g. project number "PRJ01"
		// and version 3 give "PRJ01_GOAL_3".
		if (StringUtils.isEmpty(billNo)) {
			billNo = project.get("number") + "_GOAL_" + version;
		}
		goal.set("billno", billNo);
		goal.set("version", version);
		goal.set("objective", purpose);
		// 归属管理组织
		goal.set("createorg", projectApproval.get("createorg"));
		SaveServiceHelper.save(goalList.toArray(new DynamicObject[0]));
	}

	/**
	 * 更新管理全称
	 * 
	 * @param updateProList 所有更新的项目
	 * @param proName       父级项目的管理全称
	 * @param parentPro     父级项目
	 */
	private void updateFullName(List<DynamicObject> updateProList, ILocaleString proName,
			DynamicObject parentPro) {
		// 查询子级项目
		QFilter parentFilter = new QFilter("parent", "=", parentPro.getPkValue());
		// Queries the direct children of parentPro; each child then recurses, so every descendant
		// at any depth is appended to updateProList.
		DynamicObject[] sonProjects = BusinessDataServiceHelper.load("bd_project", "id,name,fullname", new QFilter[] { parentFilter });
		if (sonProjects != null && sonProjects.length > 0) {
			// The children are reloaded by id with the whole bd_project type, because the query
			// above fetched only id, name and fullname.
			Set<Object> sonProjectIdSet = Arrays.stream(sonProjects).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
			// 按ID重新加载完整的子级项目
			sonProjects = BusinessDataServiceHelper.load(sonProjectIdSet.toArray(),
					EntityMetadataCache.getDataEntityType("bd_project"));
			for (DynamicObject sonProject : sonProjects) {
				LocaleString fullName = new LocaleString();
				ILocaleString sonProjectName = sonProject.getLocaleString("name");
				// 子级更新全称
				fullName.setLocaleValue_en(String.format("%s.%s", proName.getLocaleValue_en(),
						sonProjectName.getLocaleValue_en()));
				fullName.setLocaleValue_zh_CN(String.format("%s.%s", proName.getLocaleValue_zh_CN(),
						sonProjectName.getLocaleValue_zh_CN()));
				fullName.setLocaleValue_zh_TW(String.format("%s.%s", proName.getLocaleValue_zh_TW(),
						sonProjectName.getLocaleValue_zh_TW()));
				sonProject.set("fullname", fullName);
				updateProList.add(sonProject);
				// The recursion is depth-first. Each child's new full name becomes the prefix for
				// its children's full names.
				updateFullName(updateProList, fullName, sonProject);
			}
		}
	}

	/**
	 * The name check is registered only when one of the existing validators has the "submit"
	 * operate key.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		List<AbstractValidator> validators = e.getValidators();
		boolean isAddValid = false;
		for (AbstractValidator val : validators) {
			String key = val.getOperateKey();
			if ("submit".equals(key)) {
				isAddValid = true;
				break;
			}
		}

		// 项目名称不能为空
		if (isAddValid) {
			e.getValidators().add(new AbstractValidator() {

				@Override
				public void validate() {
					String operateKey = getOperateKey();
					ExtendedDataEntity[] dataEntities = getDataEntities();
					switch (operateKey) {
						case "submit" :
							for (ExtendedDataEntity dataEntity : dataEntities) {
								// 校验项目名称
								String proAdjustName = dataEntity.getDataEntity().getLocaleString("proname").getLocaleValue();
								String billno = (String) dataEntity.getValue("billno");
								if (StringUtils.isEmpty(proAdjustName)) {
									addErrorMessage(dataEntity, String.format(
											ResManager.loadKDString("单据“%s”的项目名称字段不能为空。", "ProApprovalAdjustOp_2", "pmgt-pmas-opplugin"),
											billno));
								}
							}
							break;
						default :
					}

				}
			});
		}
	}
}
