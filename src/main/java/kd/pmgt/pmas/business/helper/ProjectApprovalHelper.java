/*
 * Keeps the records that hang off a project approval bill in step with it. On audit,
 * saveSysProAuto builds or refreshes a system project (bd_project) from the bill and links it
 * back. updateDownFlowBill then rebuilds that project's current internal and external team rows,
 * and other methods mirror the bill's status row, proposal and outgoing budget items. On unaudit,
 * checkOccurUnSysBiz refuses while a listed business bill still points at the project, and the
 * delete methods remove what audit produced. Budget occupation goes through a budget record:
 * occupyAmount links it to the bill id, and the return and update methods later find it by that
 * link.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * 项目立项单帮助类：项目状态、系统项目、下游单据、预算占用以及反审核时的关联数据处理
 */
public class ProjectApprovalHelper {

    private static final String PROSTATUS = "pmas_prostatus";
    private static final String BUDGET_RECORD = "pmco_budgetrecord";
    private static final String NOW_TEAM = "pmas_nowteam";
    private static final String OUT_NOW_TEAM = "pmas_outnowteam";

    /**
     * 引用项目的业务单据及其项目字段
     */
    private static final String[][] BIZ_BILLS = {{"pmas_outbudget", "project"}, {"pmas_inbudget", "project"},
            {"pmas_totalbudget", "project"}, {"pmas_approval_amtmodify", "project"}, {"pmas_projectadjust", "pro"},
            {"pmas_team", "project"}, {"pmas_addtmemberbill", "project"}};

    private ProjectApprovalHelper() {
    }

    /**
     * 记录立项单当前的项目状态（每张立项单一行）
     *
     * @param proApp 项目立项单
     */
    public static void setProStatus(DynamicObject proApp) {
        // Looks up by the bill's pk. When no row is found, a new one is created and bound to the
        // bill. When a row exists, the same row is reused, so repeated calls overwrite project and
        // status instead of adding rows.
        DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(PROSTATUS, "id,proapproval,project,prostatus",
                new QFilter[]{new QFilter("proapproval", "=", proApp.getPkValue())});
        if (proStatus == null) {
            proStatus = BusinessDataServiceHelper.newDynamicObject(PROSTATUS);
            proStatus.set("proapproval", proApp.getPkValue());
        }
        proStatus.set("project", proApp.get("pro"));
        proStatus.set("prostatus", proApp.get("prostatus"));
        SaveServiceHelper.save(new DynamicObject[]{proStatus});
    }

    /**
     * 删除立项单的项目状态
     *
     * @param proApp 项目立项单
     */
    public static void deleteProStatus(DynamicObject proApp) {
        DeleteServiceHelper.delete(PROSTATUS, new QFilter[]{new QFilter("proapproval", "=", proApp.getPkValue())});
    }

    /**
     * 审核立项单自动生成（或更新）系统项目，并关联到立项单
     *
     * @param dataEntity 项目立项单
     * @param context    审核上下文
     */
    public static void saveSysProAuto(DynamicObject dataEntity, ApproveContext context) {
        // The context may already carry a system project from an earlier audit. A new bd_project
        // numbered with the bill number is made only when it holds none, and an existing project
        // keeps its number.
        DynamicObject sysPro = context.getSysPro();
        if (sysPro == null) {
            sysPro = BusinessDataServiceHelper.newDynamicObject("bd_project");
            sysPro.set("number", dataEntity.get("billno"));
        }
        // The leader is copied onto the bill before the bill is saved at the end of this method,
        // so the stored bill holds both the leader and the project link.
        synProjLeader(dataEntity);
        setSysProValue(dataEntity, sysPro);
        SaveServiceHelper.save(new DynamicObject[]{sysPro});
        // The context and its approval bill both receive the project, because updateDownFlowBill
        // reads them from the context rather than from the saved data.
        context.setSysPro(sysPro);
        context.getApprovePro().set("pro", sysPro);
        // The link is saved here too, so the stored bill holds it before the operation saves the bill.
        dataEntity.set("pro", sysPro);
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }

    private static void setSysProValue(DynamicObject proApp, DynamicObject sysPro) {
        String name = proApp.getString("billname");
        DynamicObject parent = proApp.getDynamicObject("parentpro");
        sysPro.set("name", name);
        // Example: with a parent whose full name is "A.B" and a bill named "C", the full name
        // becomes "A.B.C"; without a parent it is just "C". The parent's full name is read in the
        // current locale.
        sysPro.set("fullname", parent == null ? name : parent.getLocaleString("fullname").getLocaleValue() + "." + name);
        sysPro.set("parent", parent);
        sysPro.set("group", proApp.get("kind"));
        sysPro.set("prostatus", proApp.get("prostatus"));
        sysPro.set("planbegindate", proApp.get("planbegindate"));
        sysPro.set("planenddate", proApp.get("planenddate"));
        sysPro.set("proaddress", proApp.get("proaddress"));
        sysPro.set("department", proApp.get("department"));
        sysPro.set("pmascreateorg", proApp.get("createorg"));
    }

    /**
     * 同步项目经理：取项目团队中的负责人
     *
     * @param proApp 项目立项单
     */
    public static void synProjLeader(DynamicObject proApp) {
        // The first team row that is marked in charge and has a user wins. If no row qualifies,
        // proleader keeps whatever value the bill already had.
        for (DynamicObject team : proApp.getDynamicObjectCollection("proappteamentity")) {
            if (team.getBoolean("ischarge") && team.getDynamicObject("teamuser") != null) {
                proApp.set("proleader", team.getDynamicObject("teamuser"));
                return;
            }
        }
    }

    /**
     * 更新下游单据：系统项目的立项信息，项目的最新团队（内部、外部人员）
     *
     * @param context 审核上下文
     */
    public static void updateDownFlowBill(ApproveContext context) {
        DynamicObject proApp = context.getApprovePro();
        DynamicObject sysPro = context.getSysPro();
        // Without a system project in the context, for example when saveSysProAuto has not run for
        // it, there is nothing to sync.
        if (sysPro == null) {
            return;
        }
        setSysProValue(proApp, sysPro);
        // The project's earlier team rows are removed first, so each run replaces the team instead
        // of adding to the rows from a previous audit.
        deleteNowTeam(sysPro);
        List<DynamicObject> saveObjs = new ArrayList<>();
        saveObjs.add(sysPro);
        for (DynamicObject team : proApp.getDynamicObjectCollection("proappteamentity")) {
            DynamicObject nowTeam = BusinessDataServiceHelper.newDynamicObject(NOW_TEAM);
            nowTeam.set("project", sysPro);
            nowTeam.set("member", team.get("teamuser"));
            nowTeam.set("role", team.get("teamrole"));
            nowTeam.set("telno", team.get("teamtelno"));
            nowTeam.set("ischarge", team.getBoolean("ischarge"));
            nowTeam.set("description", team.get("teamdescription"));
            nowTeam.set("org", proApp.get("org"));
            saveObjs.add(nowTeam);
        }
        for (DynamicObject outTeam : proApp.getDynamicObjectCollection("teamouterstaffentity")) {
            DynamicObject outNowTeam = BusinessDataServiceHelper.newDynamicObject(OUT_NOW_TEAM);
            outNowTeam.set("project", sysPro);
            outNowTeam.set("member", outTeam.get("outerteamuser"));
            outNowTeam.set("role", outTeam.get("outteamrole"));
            outNowTeam.set("telno", outTeam.get("outerteamtelno"));
            outNowTeam.set("description", outTeam.get("outerteamdescription"));
            outNowTeam.set("outpartner", outTeam.get("outteampartner"));
            outNowTeam.set("roleobj", outTeam.get("outroleobj"));
            outNowTeam.set("outbizparter", outTeam.get("outbizpartner"));
            saveObjs.add(outNowTeam);
        }
        // The project and all new team rows are written in a single save call.
        SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
    }

    private static void deleteNowTeam(DynamicObject pro) {
        // One project filter serves both the internal and the external team entities.
        QFilter[] filters = new QFilter[]{new QFilter("project", "=", pro.getPkValue())};
        DeleteServiceHelper.delete(NOW_TEAM, filters);
        DeleteServiceHelper.delete(OUT_NOW_TEAM, filters);
    }

    /**
     * 同步项目建议书和项目预算库：按立项单生成项目的建议书和支出预算项
     *
     * @param proApp 项目立项单
     */
    public static void syncProjectProposalAndBudgetDataBase(DynamicObject proApp) {
        DynamicObject pro = proApp.getDynamicObject("pro");
        if (pro == null) {
            return;
        }
        // Earlier proposals and OUT budget items of the project are removed first, so a repeated
        // sync leaves one proposal and one fresh item set.
        deleteProjectProposalAndBudgetDataBase(proApp);
        List<DynamicObject> saveObjs = new ArrayList<>();
        DynamicObject proposal = BusinessDataServiceHelper.newDynamicObject("pmim_projectproposal");
        proposal.set("billno", proApp.get("billno"));
        proposal.set("name", proApp.get("billname"));
        proposal.set("billstatus", StatusEnum.CHECKED.getValue());
        proposal.set("project", pro);
        proposal.set("proinvestbudappamt", proApp.get("projcetbugamt"));
        proposal.set("yearbugapprovalamt", proApp.get("proyearbudgetamt"));
        saveObjs.add(proposal);
        // Rows without an outgoing item are skipped. Each remaining row gives one OUT budget item
        // carrying only the item's number and name; the row amounts are not copied.
        for (DynamicObject budgetOut : proApp.getDynamicObjectCollection("budgetout")) {
            DynamicObject outItem = budgetOut.getDynamicObject("outitem");
            if (outItem == null) {
                continue;
            }
            DynamicObject proBudget = BusinessDataServiceHelper.newDynamicObject("pmas_projectbudget");
            proBudget.set("project", pro);
            proBudget.set("sourcetype", BudgetSourceTypeEnum.OUT.getValue());
            proBudget.set("number", outItem.get("number"));
            proBudget.set("name", outItem.get("name"));
            saveObjs.add(proBudget);
        }
        SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 删除同步生成的项目建议书和项目支出预算项
     *
     * @param proApp 项目立项单
     */
    public static void deleteProjectProposalAndBudgetDataBase(DynamicObject proApp) {
        DynamicObject pro = proApp.getDynamicObject("pro");
        if (pro == null) {
            return;
        }
        QFilter projectFilter = new QFilter("project", "=", pro.getPkValue());
        DeleteServiceHelper.delete("pmim_projectproposal", new QFilter[]{projectFilter});
        // Only items with OUT source are removed; project budget items of other source types stay.
        DeleteServiceHelper.delete("pmas_projectbudget", new QFilter[]{projectFilter,
                new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue())});
    }

    /**
     * 校验是否存在业务单据引用了立项生成的项目，存在时不允许反审核
     *
     * @param pro 系统项目
     */
    public static void checkOccurUnSysBiz(DynamicObject pro) {
        if (pro == null) {
            return;
        }
        // Bills are checked in BIZ_BILLS order, each through its own project field. For example,
        // pmas_projectadjust is matched on "pro". The first bill type with a referencing row stops
        // the unaudit, with a message naming the project and that bill type's display name.
        for (String[] bizBill : BIZ_BILLS) {
            if (QueryServiceHelper.exists(bizBill[0], new QFilter[]{new QFilter(bizBill[1], "=", pro.getPkValue())})) {
                String billName = EntityMetadataCache.getDataEntityType(bizBill[0]).getDisplayName().toString();
                throw new KDBizException(String.format(ResManager.loadKDString("项目“%1$s”已被业务单据“%2$s”引用，无法反审核。请先删除关联业务单据。",
                        "ProjectApprovalHelper_0", "pmgt-pmas-opplugin"), pro.getString("name"), billName));
            }
        }
    }

    /**
     * 删除审核生成的关联数据：最新团队、项目状态和系统项目
     *
     * @param proApp 项目立项单
     * @param pro    系统项目
     */
    public static void deleteRelateBiz(DynamicObject proApp, DynamicObject pro) {
        // The team rows go first, then the status row. The system project itself is deleted by id
        // only when one is passed.
        deleteRelateBizExclude(proApp, pro);
        deleteProStatus(proApp);
        if (pro != null) {
            DeleteServiceHelper.delete("bd_project", new QFilter[]{new QFilter("id", "=", pro.getPkValue())});
        }
    }

    /**
     * 删除审核生成的关联数据，保留系统项目和项目状态：项目的最新团队
     *
     * @param proApp 项目立项单
     * @param pro    系统项目
     */
    public static void deleteRelateBizExclude(DynamicObject proApp, DynamicObject pro) {
        if (pro != null) {
            deleteNowTeam(pro);
        }
    }

    /**
     * 外部人员及角色是否已在项目的最新外部团队中
     */
    public static boolean existsOutMember(DynamicObject member, DynamicObject role, DynamicObject project) {
        // A match needs all three filters: same project, same outer partner and same role object.
        // Member, role and project are dereferenced for their pks, so none may be null.
        return QueryServiceHelper.exists(OUT_NOW_TEAM, new QFilter[]{new QFilter("project", "=", project.getPkValue()),
                new QFilter("outpartner", "=", member.getPkValue()), new QFilter("roleobj", "=", role.getPkValue())});
    }

    /**
     * 支出预算顶级预算项的年度金额，按预算项名称
     */
    public static Map<String, BigDecimal> getBudgetOutRoot(DynamicObjectCollection budgetOutEntrys) {
        Map<String, BigDecimal> rootMap = new HashMap<>();
        for (DynamicObject budgetOut : budgetOutEntrys) {
            DynamicObject outItem = budgetOut.getDynamicObject("outitem");
            // Only top-level rows (pid 0) with an item count. Rows sharing a name are summed
            // through merge; for example, two rows named X with 100 and 50 give X → 150.
            if (outItem != null && budgetOut.getLong("pid") == 0L) {
                rootMap.merge(outItem.getString("name"), budgetOut.getBigDecimal("bdoutamount"), BigDecimal::add);
            }
        }
        return rootMap;
    }

    /**
     * 支出预算顶级预算项的名称与预算项id
     */
    public static Map<String, Object> getBudgetOutRootByName(DynamicObjectCollection budgetOutEntrys) {
        Map<String, Object> itemMap = new HashMap<>();
        for (DynamicObject budgetOut : budgetOutEntrys) {
            DynamicObject outItem = budgetOut.getDynamicObject("outitem");
            if (outItem != null && budgetOut.getLong("pid") == 0L) {
                // put is used here, so when two top-level rows share a name, the item id of the
                // later row wins.
                itemMap.put(outItem.getString("name"), outItem.getPkValue());
            }
        }
        return itemMap;
    }

    /**
     * 预算分摊明细的分摊金额，按预算项名称汇总
     */
    public static Map<String, BigDecimal> getControlinfoEntryByName(DynamicObjectCollection controlEntrys) {
        Map<String, BigDecimal> controlMap = new HashMap<>();
        for (DynamicObject controlEntry : controlEntrys) {
            // Unlike the outgoing-budget maps, there is no top-level filter here: every control
            // row adds its amount under its item name.
            controlMap.merge(controlEntry.getString("ctrloutitemname"), controlEntry.getBigDecimal("undertakeamt"), BigDecimal::add);
        }
        return controlMap;
    }

    /**
     * 立项单上报审批：生成项目审批单，立项单的上报审批状态为审批中
     *
     * @param proApp 项目立项单
     */
    public static void proAppApprovalReport(DynamicObject proApp) {
        // The audit bill starts in status "A", reuses the approval bill number, and stores the
        // approval bill's pk as text in project. ProjectAuditHelper later reads that field back as
        // a long to reach this bill. Both bills are saved in one call.
        DynamicObject proAudit = BusinessDataServiceHelper.newDynamicObject("pmas_projectaudit");
        proAudit.set("billno", proApp.get("billno"));
        proAudit.set("billstatus", "A");
        proAudit.set("project", proApp.getPkValue().toString());
        proAudit.set("org", proApp.get("reportorg"));
        proApp.set("repaudstatus", ReportStatusEnum.IS_REPORT.getValue());
        SaveServiceHelper.save(new DynamicObject[]{proAudit, proApp});
    }

    /**
     * 占用立项单的支出预算：按立项单的预算记录调用预算扣减接口
     *
     * @param proApp  项目立项单
     * @param operate 当前操作
     */
    public static void occupyAmount(DynamicObject proApp, String operate) {
        // getBudgetRecord also finds a record that was saved before the bill had an id, by falling
        // back to the bill number.
        DynamicObject budgetRecord = getBudgetRecord(proApp);
        if (budgetRecord == null) {
            return;
        }
        // The record is linked to the bill id before the request, so that return, update and delete find it.
        budgetRecord.set("relatebillid", proApp.getPkValue().toString());
        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
        String msg = String.format(ResManager.loadKDString("项目立项单“%1$s”%2$s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%3$s：",
                "ProjectApprovalHelper_1", "pmgt-pmas-opplugin"), proApp.getString("billno"), operate, "submitoccupy");
        // The registered operation passed to the budget service is fixed as "submitoccupy",
        // whatever operate the caller reports; operate only appears in the log message.
        BudgetCtrlHelper.requestBudget(budgetRecord, BUDGET_RECORD, "submitoccupy", true, msg);
    }

    /**
     * 返还立项单占用的支出预算，清除其占用
     *
     * @param proApp     项目立项单
     * @param curOperate 当前操作
     * @param registerOp 返还操作
     */
    public static void returnOccupyAmtAndClearRecord(DynamicObject proApp, String curOperate, String registerOp) {
        // Found only through relatebillid, so a record that occupyAmount never linked to this bill
        // is not returned and nothing is given back.
        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle(BUDGET_RECORD, "id,billno",
                new QFilter[]{new QFilter("relatebillid", "=", proApp.getPkValue().toString())});
        if (budgetRecord == null) {
            return;
        }
        String msg = String.format(ResManager.loadKDString("项目立项单“%1$s”%2$s操作，调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%3$s：",
                "ProjectApprovalHelper_2", "pmgt-pmas-opplugin"), proApp.getString("billno"), curOperate, registerOp);
        BudgetCtrlHelper.returnBudget(budgetRecord, BUDGET_RECORD, registerOp, msg);
    }

    /**
     * 按操作更新预算记录的状态和项目
     *
     * @param context 审核上下文，可为空
     * @param proApp  项目立项单
     * @param operate 操作：submit 为已提交，auditrefuse 为已审核（审核不通过），其余为暂存
     */
    public static void updateBudgetRecordField(ApproveContext context, DynamicObject proApp, String operate) {
        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle(BUDGET_RECORD,
                new QFilter[]{new QFilter("relatebillid", "=", proApp.getPkValue().toString())});
        if (budgetRecord == null) {
            return;
        }
        String billStatus = "A";
        if ("submit".equals(operate)) {
            billStatus = StatusEnum.UNCHECKED.getValue();
        } else if ("auditrefuse".equals(operate)) {
            billStatus = StatusEnum.CHECKED.getValue();
        }
        budgetRecord.set("billstatus", billStatus);
        // Without a context, the bill's own pro is used. With a context, the context's system
        // project is used, which is null until saveSysProAuto has set it.
        budgetRecord.set("project", context == null ? proApp.get("pro") : context.getSysPro());
        // Each update stamps the current user and the current time onto the record.
        budgetRecord.set("modifier", RequestContext.get().getCurrUserId());
        budgetRecord.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
    }

    private static DynamicObject getBudgetRecord(DynamicObject proApp) {
        // The link written by occupyAmount is tried first.
        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle(BUDGET_RECORD,
                new QFilter[]{new QFilter("relatebillid", "=", proApp.getPkValue().toString())});
        if (budgetRecord == null) {
            // A record saved while the bill had no id yet is found by its number.
            budgetRecord = BusinessDataServiceHelper.loadSingle(BUDGET_RECORD, new QFilter[]{
                    new QFilter("billno", "=", proApp.getString("billno")), new QFilter("billsource", "=", "pmas_pro_approval")});
        }
        return budgetRecord;
    }
}
