/*
 * Operation plug-in for project team bills and team adjustment bills. It declares the fields to
 * load and passes submit and unaudit work before the transaction, and audit and unaudit work
 * inside it, to ProjTeamOpHelper. Its own logic is a validator that is added only when a save or
 * submit validator already exists. On save and submit, that validator reports a second new-type
 * team bill for the same project. For adjustments it requires change rows and rejects duplicate
 * external members, and it warns when no project manager is flagged.
 */
package kd.pmgt.pmas.opplugin.team;

import java.util.ArrayList;
import java.util.List;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjTeamOpHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class ProjTeamOp extends AbstractOperationServicePlugIn {
    /**
     * Declares the fields read by the validator below and by the helper calls: team bill header,
     * internal and external team entries, and the child-project entries used by adjustments.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("teamentry");
        e.getFieldKeys().add("member");
        e.getFieldKeys().add("role");
        e.getFieldKeys().add("telno");
        e.getFieldKeys().add("note");
        e.getFieldKeys().add("ischarge");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("chdteamentry");
        e.getFieldKeys().add("ischargechd");
        e.getFieldKeys().add("chteamouterentry");
        e.getFieldKeys().add("outchdteamentry");// 子项目外部团队组
        e.getFieldKeys().add("outerteamentry");// 项目（创建）外部团队组
        e.getFieldKeys().add("outerteamuser");// 项目（创建）外部人员
        e.getFieldKeys().add("outteamrole");// 项目（创建）外部角色
        e.getFieldKeys().add("outerteamtelno");
        e.getFieldKeys().add("outerteamdescription");
        e.getFieldKeys().add("entryorg");
        e.getFieldKeys().add("entrycompany");
        e.getFieldKeys().add("outpartner");
        e.getFieldKeys().add("outroleobj");
        e.getFieldKeys().add("entryorg");
        e.getFieldKeys().add("entrycompany");
        e.getFieldKeys().add("outroleobj");
        e.getFieldKeys().add("outpartner");
        // 子项目外部人员
        e.getFieldKeys().add("outchdpartner");
        e.getFieldKeys().add("outchdroleobj");
        e.getFieldKeys().add("chdorg");
        e.getFieldKeys().add("chdcompany");
    }

    /**
     * Runs before the operation's transaction starts; submit and unaudit hand the whole argument
     * object to the helper, and other keys do nothing here.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        switch (operationKey) {
            case "submit":
                ProjTeamOpHelper.beforeDoSubmitOp(e);
                break;
            case "unaudit":
                ProjTeamOpHelper.beforeDoUnaudit(e);
                break;
            default:
        }
    }

    /**
     * Only applies to bills of the NEW type. It returns true when another team bill, of any
     * status, exists for the same project. With no project, only other team bills without a
     * project count.
     */
    private boolean checkBillMutex(DynamicObject obj) {
        if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
            DynamicObject proj = obj.getDynamicObject("project");
            Object projPk = proj == null ? null : proj.getPkValue();

            List<QFilter> qFilterList = new ArrayList<>();
            // Excluding the bill's own id keeps an existing bill from matching itself when it is
            // saved or submitted again.
            QFilter billFilter = new QFilter("id", "!=", obj.getPkValue());
            qFilterList.add(billFilter);
            // The project key is parsed through its string form into a Long before it is compared.
            qFilterList.add(new QFilter("project", "=", projPk != null ? Long.valueOf(projPk.toString()) : 0L));

            DynamicObject[] exists = BusinessDataServiceHelper.load("pmas_team",
                    "id,billname,billno,billstatus",
                    qFilterList.toArray(new QFilter[]{}));
            // Only the number of matches matters; the loaded fields are not read.
            return exists.length > 0;
        }
        return false;
    }

    /**
     * Inside the transaction, audit and unaudit pass the loaded bills to the helper, so unaudit
     * has helper work both before and within the transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "audit":
                ProjTeamOpHelper.doBeginAudit(dataEntities);
                break;
            case "unaudit":
                ProjTeamOpHelper.doBeginUnAudit(dataEntities);
                break;
            default:
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 若存在保存/提交的校验
        List<AbstractValidator> validators = e.getValidators();
        // The extra validator is added only when the operation already carries a validator whose
        // key is save or submit; for any other operation none of the checks below run.
        boolean isAddValid = false;
        for (AbstractValidator val : validators) {
            String key = val.getOperateKey();
            // 提交/保存
            if (StringUtils.equals("save", key) || StringUtils.equals("submit", key)) {
                isAddValid = true;
                break;
            }
        }
        if (isAddValid) {
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    String operateKey = this.getOperateKey();
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject obj = dataEntity.getDataEntity();
                        // The entity name of the bill, used in the submit branch to recognise
                        // adjustment bills of pmas_teamadjust.
                        String billSign = obj.getDynamicObjectType().getName();
                        switch (operateKey) {
                            case "save":
                                // On save a duplicate new-type team bill is reported through
                                // addMessage, while the adjustment checks on submit use
                                // addErrorMessage and the manager checks use addWarningMessage.
                                if (checkBillMutex(obj)) {
                                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号：%1$s，项目：%2$s。已创建团队，请勿重复新增。", "ProjTeamOp_6", "pmgt-pmas-opplugin"),
                                            obj.getString("billno"),
                                            obj.getString("project.name")));
                                }
                                break;
                            case "submit":
                                // 团队调整
                                if (StringUtils.equals("pmas_teamadjust", billSign)) {
                                    DynamicObjectCollection chTeamEntrys = obj.getDynamicObjectCollection("chteamentry");
                                    DynamicObjectCollection outChTeamEntrys = obj.getDynamicObjectCollection("chteamouterentry");
                                    // An adjustment needs at least one row in either the internal
                                    // or the external change entry; the error is raised only when
                                    // both are empty.
                                    if (CollectionUtils.isEmpty(chTeamEntrys) && CollectionUtils.isEmpty(outChTeamEntrys)) {
                                        this.addErrorMessage(dataEntity,
                                                ResManager.loadKDString("调整明细(内部人员或者外部)需至少有一行调整记录。", "ProjTeamOp_7", "pmgt-pmas-opplugin"));
                                    }
                                    // 检查外部人员是否重复
                                    DynamicObjectCollection outChdTeamEntrys = obj.getDynamicObjectCollection("outchdteamentry");
                                    if (!CollectionUtils.isEmpty(outChdTeamEntrys)) {
                                        int line = 1;
                                        for (DynamicObject targetObj : outChdTeamEntrys) {
                                            String targetMember = "";
                                            DynamicObject outchdpartner = targetObj.getDynamicObject("outchdpartner");
                                            // A row without a partner keeps an empty name, so two
                                            // such rows with the same role also count as
                                            // duplicates.
                                            if (outchdpartner != null)
                                                targetMember = outchdpartner.getString("name");
                                            DynamicObject targetRole = targetObj.getDynamicObject("outchdroleobj");
                                            // Copied into an effectively final local so the lambda
                                            // below can read it.
                                            String finalTargetMember = targetMember;
                                            // 计算与该行人员、角色相同的记录数
                                            long count = outChdTeamEntrys.stream().filter(itemObj -> {
                                                String member = "";
                                                DynamicObject memberDyn = itemObj.getDynamicObject("outchdpartner");
                                                if (memberDyn != null)
                                                    member = memberDyn.getString("name");
                                                DynamicObject role = itemObj.getDynamicObject("outchdroleobj");
                                                // 是否角色一致
                                                boolean isCompare = false;
                                                if (role == null && targetRole == null) {
                                                    isCompare = true;
                                                } else {
                                                    if (role != null && targetRole != null) {
                                                        isCompare = role.getPkValue().equals(targetRole.getPkValue());
                                                    }
                                                }
                                                return StringUtils.equals(finalTargetMember, member) && isCompare;
                                            }).count();
                                            if (count > 1) {
                                                this.addErrorMessage(dataEntity,
                                                        String.format(ResManager.loadKDString("项目团队调整后，“外部人员”已存在与第%1$s行重复的记录（姓名：%2$s，角色：%3$s）。",
                                                                "ProjTeamOp_8", "pmgt-pmas-opplugin"),
                                                                line, targetMember, (targetRole != null ? targetRole.getString("name") : null)));
                                                break;
                                            }
                                            line++;
                                        }
                                    }
                                }
                                // For new-type bills a missing manager is only a warning, and it
                                // is raised only when the team entry has rows but none is flagged
                                // ischarge; an empty team entry raises no warning.
                                if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
                                    // 若团队组存在记录，请检查并且维护项目管理员
                                    DynamicObjectCollection entries = obj.getDynamicObjectCollection("teamentry");
                                    if (!entries.isEmpty()) {
                                        boolean isExistCharge = false;
                                        for (DynamicObject teamObj : entries) {
                                            // Stops at the first flagged row; when no row is
                                            // flagged, isExistCharge ends false.
                                            isExistCharge = teamObj.getBoolean("ischarge");
                                            if (isExistCharge)
                                                break;
                                        }
                                        if (!isExistCharge) {
                                            this.addWarningMessage(dataEntity, ResManager.loadKDString("当前项目未设置项目管理员。", "ProjTeamOp_9", "pmgt-pmas-opplugin"));
                                        }
                                    }
                                    if (checkBillMutex(obj)) {
                                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号：%1$s，项目：%2$s。已创建团队，请勿重复新增。", "ProjTeamOp_6", "pmgt-pmas-opplugin"),
                                                obj.getString("billno"),
                                                obj.getString("project.name")));
                                    }
                                    // This break leaves the switch, so a new-type bill never
                                    // reaches the adjust-type check below.
                                    break;
                                }
                                if (BillTypeEnum.ADJUST.getValue().equals(obj.getString("type"))) {
                                    boolean fromDatabase = obj.getDataEntityState().getFromDatabase(); // 是否来自数据库
                                    // 已保存的单据重新加载后台数据再判断
                                    if (fromDatabase && (Long) obj.getPkValue() != 0L) {
                                        obj = BusinessDataServiceHelper.loadSingle(
                                                obj.getPkValue(),
                                                "pmas_teamadjust");
                                    }
                                    DynamicObjectCollection chdEntries = obj.getDynamicObjectCollection("chdteamentry");
                                    if (!chdEntries.isEmpty()) {
                                        boolean isExistCharge = false;
                                        for (DynamicObject entry : chdEntries) {
                                            // Reads the child-project manager flag from
                                            // ischargechd as a boxed Boolean and stops at the
                                            // first flagged row.
                                            Boolean ischarge = (Boolean) entry.get("ischargechd");
                                            if (ischarge) {
                                                isExistCharge = true;
                                                break;
                                            }
                                        }
                                        if (!isExistCharge) {
                                            // As in the new-type branch, this is a warning, and an
                                            // empty child entry raises none.
                                            this.addWarningMessage(dataEntity, ResManager.loadKDString("当前项目未设置项目管理员", "ProjTeamOp_10", "pmgt-pmas-opplugin"));
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }
}
