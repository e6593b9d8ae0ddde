/*
 * Validates and applies project team bills. Before submit and before unaudit it collects errors
 * for every bill and cancels the operation once with all of them. On audit it swaps the project's
 * current team rows for the bill's rows and stores the replaced rows on the bill; on unaudit it
 * swaps those stored rows back. SIDES and FIELDS run the inner and outer teams through the same
 * code, and copy maps fields by position between any two names in FIELDS. Unaudit depends on the
 * before-team entries filled at audit.
 */
package kd.pmgt.pmas.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.AuditStatusEnum;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目团队单据（新增团队 pmas_team、团队调整 pmas_teamadjust）的提交、反审核校验与审核、反审核处理。
 * 审核时单据上的团队成为项目的最新团队（内部人员 pmas_nowteam，外部人员 pmas_outnowteam），
 * 反审核时放回审核前的团队。
 */
public class ProjTeamOpHelper {
    /**
     * New and adjustment team bills share this entity and are told apart by their type field.
     */
    private static final String TEAM_BILL = "pmas_team";

    /**
     * 内部、外部两组：最新团队实体、调整明细分录、新增团队的团队组分录、调整后团队组分录、审核前团队分录（审核时记下被替换的最新团队，反审核据此放回）
     */
    private static final String[][] SIDES = {
            {"pmas_nowteam", "chteamentry", "teamentry", "chdteamentry", "beforeteamentry"},
            {"pmas_outnowteam", "chteamouterentry", "outerteamentry", "outchdteamentry", "beforeouterentry"}};

    /**
     * 最新团队与各分录的字段，同一组内按位置一一对应
     */
    private static final Map<String, String[]> FIELDS = Map.of(
            "pmas_nowteam", new String[]{"member", "role", "telno", "description", "ischarge", "org", "company"},
            "teamentry", new String[]{"member", "role", "telno", "note", "ischarge", "entryorg", "entrycompany"},
            "chdteamentry", new String[]{"chdmember", "chdrole", "chdtelno", "chdnote", "ischargechd", "chdorg", "chdcompany"},
            "beforeteamentry", new String[]{"bfmember", "bfrole", "bftelno", "bfdescription", "bfischarge", "bforg", "bfcompany"},
            "pmas_outnowteam", new String[]{"member", "role", "telno", "description", "outpartner", "roleobj", "outbizparter"},
            "outerteamentry", new String[]{"outerteamuser", "outteamrole", "outerteamtelno", "outerteamdescription",
                    "outpartner", "outroleobj", "outbizparter"},
            "outchdteamentry", new String[]{"outchduser", "outchdrole", "outchdtelno", "outchddescription",
                    "outchdpartner", "outchdroleobj", "outchdbizparter"},
            "beforeouterentry", new String[]{"bfouteruser", "bfouterrole", "bfoutertelno", "bfouterdescription",
                    "bfoutpartner", "bfoutroleobj", "bfoutbizparter"});

    /**
     * 提交前校验：新增团队不能与同项目已提交或已审核的新增团队重复；调整单的项目须已有审核的团队，且没有其他未审核的调整单；
     * 团队（新增团队的内部、外部团队组，调整后的内部团队组）中同一人员、同一角色不能重复。有错误时取消提交。
     */
    public static void beforeDoSubmitOp(BeforeOperationArgs e) {
        // Errors from all bills are collected and reported together by cancelOnErrors.
        List<String> errors = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            String billNo = bill.getString("billno");
            DynamicObject project = bill.getDynamicObject("project");
            // A bill without a project gets one error and skips its other checks.
            if (project == null) {
                errors.add(String.format(ResManager.loadKDString("单据编号：%s。请选择项目。", "ProjTeamOpHelper_0", "pmgt-pmas-opplugin"), billNo));
                continue;
            }
            String projectName = project.getString("name");
            // Excluding the bill's own id keeps a resubmitted bill from matching itself.
            QFilter otherBills = new QFilter("project", "=", project.getPkValue()).and("id", "!=", bill.getPkValue());
            if (isAdjust(bill)) {
                // Any other checked team bill of the project satisfies this, whatever its type.
                if (!QueryServiceHelper.exists(TEAM_BILL, new QFilter[]{otherBills, new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())})) {
                    errors.add(String.format(ResManager.loadKDString("单据编号：%1$s。项目“%2$s”尚无已审核的项目团队，无法调整。", "ProjTeamOpHelper_1", "pmgt-pmas-opplugin"),
                            billNo, projectName));
                }
                // Another unchecked adjustment bill blocks this one; only the first found bill
                // number is shown.
                DynamicObject[] openAdjusts = BusinessDataServiceHelper.load(TEAM_BILL, "id,billno", new QFilter[]{otherBills,
                        new QFilter("type", "=", BillTypeEnum.ADJUST.getValue()), new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue())});
                if (openAdjusts.length > 0) {
                    errors.add(String.format(ResManager.loadKDString("单据编号：%1$s。项目“%2$s”已有未审核的团队调整单（单据编号：%3$s），请先处理。", "ProjTeamOpHelper_2", "pmgt-pmas-opplugin"),
                            billNo, projectName, openAdjusts[0].getString("billno")));
                }
                // For adjustment bills only the inner adjusted group, chdteamentry, is checked
                // here.
                checkRepeatRows(errors, billNo, bill.getDynamicObjectCollection("chdteamentry"), "chdmember", "chdrole");
            } else {
                // Another new bill that is submitted or checked blocks this one; saved-only bills
                // do not.
                DynamicObject[] teams = BusinessDataServiceHelper.load(TEAM_BILL, "id,billno", new QFilter[]{otherBills,
                        new QFilter("type", "=", BillTypeEnum.NEW.getValue()),
                        new QFilter("billstatus", "in", new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()})});
                if (teams.length > 0) {
                    errors.add(String.format(ResManager.loadKDString("单据编号：%1$s。项目“%2$s”已有提交或审核的团队（单据编号：%3$s），请勿重复新增。", "ProjTeamOpHelper_3", "pmgt-pmas-opplugin"),
                            billNo, projectName, teams[0].getString("billno")));
                }
                checkRepeatRows(errors, billNo, bill.getDynamicObjectCollection("teamentry"), "member", "role");
                // The outer group's duplicate key is partner plus role object, not the user field.
                checkRepeatRows(errors, billNo, bill.getDynamicObjectCollection("outerteamentry"), "outpartner", "outroleobj");
            }
        }
        // Cancels only when at least one error was collected.
        cancelOnErrors(e, errors);
    }

    /**
     * 反审核前校验：本单审核后项目又有已提交或已审核的团队调整单，或已审核的加入团队申请时，最新团队已不是本单审核时的团队，取消反审核。
     */
    public static void beforeDoUnaudit(BeforeOperationArgs e) {
        List<String> errors = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObject project = bill.getDynamicObject("project");
            if (project == null) {
                continue;
            }
            // Without an audit date no date bound is added, so any checked adjustment bill or
            // audited join bill of the project blocks.
            Date auditDate = bill.getDate("auditdate");
            QFilter auditedLater = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter joinedLater = new QFilter("auditstatus", "=", AuditStatusEnum.AUDITED.getValue());
            if (auditDate != null) {
                // ">=" means a bill audited at the same instant also counts as later.
                auditedLater.and("auditdate", ">=", auditDate);
                joinedLater.and("auditdate", ">=", auditDate);
            }
            QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
            // Blocks on another adjustment bill that is either still unchecked, whenever it was
            // made, or checked since this bill's audit.
            QFilter[] adjustFilters = {projectFilter, new QFilter("id", "!=", bill.getPkValue()),
                    new QFilter("type", "=", BillTypeEnum.ADJUST.getValue()),
                    new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue()).or(auditedLater)};
            if (QueryServiceHelper.exists(TEAM_BILL, adjustFilters)
                    || QueryServiceHelper.exists("pmas_addtmemberbill", new QFilter[]{projectFilter, joinedLater})) {
                errors.add(String.format(ResManager.loadKDString("单据编号：%1$s。项目“%2$s”在本单审核后已有团队调整或加入团队申请，请先处理后续单据。", "ProjTeamOpHelper_4", "pmgt-pmas-opplugin"),
                        bill.getString("billno"), project.getString("name")));
            }
        }
        cancelOnErrors(e, errors);
    }

    /**
     * 审核：新增团队以团队组替换项目的最新团队（内部、外部两组）；调整单只替换有调整明细的一组，以调整后团队组替换。
     * 被替换的最新团队记入单据的审核前团队分录（随审核保存），供反审核放回。
     */
    public static void doBeginAudit(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            // The project must be set, since its key is read directly.
            Object projectId = bill.getDynamicObject("project").getPkValue();
            boolean adjust = isAdjust(bill);
            for (String[] side : SIDES) {
                // An adjustment bill with no change detail for a side leaves that team as it is; a
                // new bill replaces both sides, and an empty group empties that team.
                if (adjust && bill.getDynamicObjectCollection(side[1]).isEmpty()) {
                    continue;
                }
                // Columns 2 and 3 of SIDES are the new bill's group entry and the adjusted group
                // entry.
                String entry = adjust ? side[3] : side[2];
                DynamicObject[] before = replaceNowTeam(side[0], projectId, bill.getDynamicObjectCollection(entry), entry);
                DynamicObjectCollection kept = bill.getDynamicObjectCollection(side[4]);
                // Clearing first keeps only the snapshot from this audit in the before-team entry.
                kept.clear();
                for (DynamicObject row : before) {
                    // Rows loaded from the current team are copied into the before-team field
                    // names.
                    copy(row, side[0], kept.addNew(), side[4]);
                }
            }
        }
    }

    /**
     * 反审核：审核时替换过的各组放回审核前的最新团队。
     */
    public static void doBeginUnAudit(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            Object projectId = bill.getDynamicObject("project").getPkValue();
            boolean adjust = isAdjust(bill);
            for (String[] side : SIDES) {
                // Uses the same side selection as audit, so only sides that audit replaced are put
                // back from the before-team entry.
                if (!adjust || !bill.getDynamicObjectCollection(side[1]).isEmpty()) {
                    replaceNowTeam(side[0], projectId, bill.getDynamicObjectCollection(side[4]), side[4]);
                }
            }
        }
    }

    private static boolean isAdjust(DynamicObject bill) {
        // Any type other than ADJUST is handled as a new team.
        return BillTypeEnum.ADJUST.getValue().equals(bill.getString("type"));
    }

    /**
     * 删除项目在 nowTeam 中的全部行，按分录行新建；返回删除前的行
     */
    private static DynamicObject[] replaceNowTeam(String nowTeam, Object projectId, List<DynamicObject> rows, String entry) {
        QFilter[] projectFilter = {new QFilter("project", "=", projectId)};
        // Loaded before deleting, with just the project and the mapped fields, so the returned
        // rows still hold the old values.
        DynamicObject[] before = BusinessDataServiceHelper.load(nowTeam, "project," + String.join(",", FIELDS.get(nowTeam)), projectFilter);
        // Deletes every row of the project in that team, then saves the new rows; with no rows the
        // team is left empty.
        DeleteServiceHelper.delete(nowTeam, projectFilter);
        List<DynamicObject> after = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject now = BusinessDataServiceHelper.newDynamicObject(nowTeam);
            now.set("project", projectId);
            copy(row, entry, now, nowTeam);
            after.add(now);
        }
        SaveServiceHelper.save(after.toArray(new DynamicObject[0]));
        return before;
    }

    private static void copy(DynamicObject from, String fromName, DynamicObject to, String toName) {
        // The mapping is positional, e.g. index 3 maps teamentry "note" to pmas_nowteam
        // "description".
        String[] fromFields = FIELDS.get(fromName);
        String[] toFields = FIELDS.get(toName);
        for (int i = 0; i < fromFields.length; i++) {
            to.set(toFields[i], from.get(fromFields[i]));
        }
    }

    /**
     * 同一人员、同一角色出现在多行时报第一处重复；未填人员的行不比较
     */
    private static void checkRepeatRows(List<String> errors, String billNo, DynamicObjectCollection rows, String memberField, String roleField) {
        Map<String, Integer> lines = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject member = rows.get(i).getDynamicObject(memberField);
            if (member == null) {
                continue;
            }
            DynamicObject role = rows.get(i).getDynamicObject(roleField);
            // The key is member id and role id, or member id and "null" when there is no role.
            // putIfAbsent returns the earlier 1-based row, e.g. rows 2 and 5 alike report row 5 as
            // repeating row 2.
            Integer first = lines.putIfAbsent(member.getPkValue() + "," + (role == null ? null : role.getPkValue()), i + 1);
            if (first != null) {
                errors.add(String.format(ResManager.loadKDString("单据编号：%1$s。第%2$s行（姓名：%3$s，角色：%4$s）与第%5$s行重复。", "ProjTeamOpHelper_5", "pmgt-pmas-opplugin"),
                        billNo, i + 1, member.getString("name"), role == null ? "" : role.getString("name"), first));
                // Stops after the first duplicate, so each collection adds at most one error.
                return;
            }
        }
    }

    private static void cancelOnErrors(BeforeOperationArgs e, List<String> errors) {
        if (!errors.isEmpty()) {
            e.setCancel(true);
            // Messages from all bills are joined with newlines into one cancel message.
            e.setCancelMessage(String.join("\n", errors));
        }
    }
}
