/*
 * Runs project-team bills, team adjustments and join-team applications through Main.run, which
 * loads fixed users, roles, an outer person, a business partner and three projects, adds each
 * test's own rows, and runs the given operation steps in order. Each test reads the per-bill
 * StepResult (passed, errors, warnings, messages, cancel text). It then queries the store through
 * BusinessDataServiceHelper and the sent-message record in Messages to check the end state.
 * Main.run resets both the store and the message record, so every call starts fresh and later
 * queries see only that call's end state.
 */
package kd.pmgt.pmas.opplugin.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Main;
import host.Messages;
import host.StepResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Team bills (ProjTeamOp with ProjTeamOpHelper) and join-team bills (AddTmemberOp), run through the
 * host pipeline; then the rules they rest on.
 */
class ProjectTeamJobsTest {
    /** Users 1-5, roles 61 (manager) and 62 (member), outer person 71, business partner 81, projects 11-13. */
    private static List<StepResult> run(String data, String steps) throws Exception {
        // The data argument lands after the preset sections inside the data object, so it must
        // hold one or more comma-separated JSON sections and must not start with a comma. The
        // steps argument is a comma-separated list of step objects. The current user is id 1,
        // which the audit and reject tests later expect as the acting user.
        return Main.run("""
                {"user": {"id": 1, "name": "管理员"},
                 "data": {"bos_user": [{"id": 1, "name": "管理员"}, {"id": 2, "name": "张三"}, {"id": 3, "name": "李四"},
                                       {"id": 4, "name": "王五"}, {"id": 5, "name": "赵六"}],
                          "pmbs_role": [{"id": 61, "name": "项目经理"}, {"id": 62, "name": "成员"}],
                          "pmbs_outpartner": [{"id": 71, "name": "外部甲"}], "bd_bizpartner": [{"id": 81, "name": "合作公司"}],
                          "bd_project": [{"id": 11, "name": "项目一"}, {"id": 12, "name": "项目二"}, {"id": 13, "name": "项目三"}],
                          %s},
                 "steps": [%s]}""".formatted(data, steps));
    }

    /** The given reference's ids over the project's rows of a latest-team entity. */
    private static Set<Long> team(String entity, long project, String field) {
        // Loads only the named field of every row whose project equals the given id and reads the
        // reference id from the field's "_id" property. Repeated members collapse into one entry,
        // and a project with no rows gives an empty set.
        return Arrays.stream(BusinessDataServiceHelper.load(entity, field, new QFilter[]{new QFilter("project", "=", project)}))
                .map(row -> row.getLong(field + "_id")).collect(Collectors.toSet());
    }

    /**
     * Reads the join-team bill's stored state after the steps have run, not the object the step
     * worked on.
     */
    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pmas_addtmemberbill");
    }

    /**
     * Turned into a set so that the order of receivers within one message does not affect
     * comparisons.
     */
    private static Set<Long> receivers(MessageInfo message) {
        return new HashSet<>(message.getUserIds());
    }

    /**
     * Latest team of project 11. Users 1 and 2 both hold role 61 with ischarge set, and user 3 is
     * a plain member (role 62). The join tests rely on this: users 1 and 2 are the managers to
     * notify, and an application for user 3 is already in the team.
     */
    private static final String NOW_TEAM_11 = """
            "pmas_nowteam": [{"id": 801, "project": 11, "member": 1, "role": 61, "ischarge": true},
                             {"id": 802, "project": 11, "member": 2, "role": 61, "ischarge": true},
                             {"id": 803, "project": 11, "member": 3, "role": 62}]""";

    @Test
    void saveNoticesASecondTeamOfTheSameProject() throws Exception {
        // Two stored bills are loaded by id and one new bill is given inline. Main appends the
        // inline bills after the id-loaded ones, so the new bill is index 2 of the step's bills.
        List<StepResult> steps = run("""
                "pmas_team": [{"id": 501, "billno": "TD-1", "type": "NEW", "project": 11},
                              {"id": 502, "billno": "TD-2", "type": "NEW", "project": 12}]""",
                """
                {"entity": "pmas_team", "operation": "save", "ids": [501, 502],
                 "bills": [{"billno": "TD-3", "type": "NEW", "project": 11}]}""");
        StepResult save = steps.get(0);
        // The new bill is for project 11, which bill 501 already covers. It gets only an info
        // message (the project already has a team), so it still passes and is stored, giving three
        // pmas_team rows.
        assertTrue(save.passed(501L) && save.passed(502L) && save.bills.get(2).passed);
        assertEquals(List.of("单据编号：TD-3，项目：项目一。已创建团队，请勿重复新增。"), save.bills.get(2).messages);
        // Bill 502 is alone for project 12, so no message.
        assertTrue(save.bill(502L).messages.isEmpty());
        assertEquals(3, BusinessDataServiceHelper.load("pmas_team", "id", new QFilter[0]).length);
    }

    @Test
    void submitChecksTeamsAndAdjustments() throws Exception {
        // Three steps run against this data. Step 0 submits team bills 501 and 502. Step 1 submits
        // 503, another team for project 11. Step 2 submits three adjustments of project 12, whose
        // team bill 500 is already audited (C).
        List<StepResult> steps = run("""
                "pmas_team": [{"id": 500, "billno": "TD-0", "billstatus": "C", "type": "NEW", "project": 12},
                              {"id": 501, "billno": "TD-1", "type": "NEW", "project": 11, "teamentry": [{"member": 3, "role": 62}]},
                              {"id": 502, "billno": "TD-2", "type": "NEW", "project": 13,
                               "teamentry": [{"member": 2, "role": 61, "ischarge": true}]},
                              {"id": 503, "billno": "TD-3", "type": "NEW", "project": 11}],
                "pmas_teamadjust": [
                  {"id": 511, "billno": "TZ-1", "type": "ADJUST", "project": 12, "chteamentry": [{"chmember": 3}],
                   "chdteamentry": [{"chdmember": 3, "chdrole": 62}]},
                  {"id": 512, "billno": "TZ-2", "type": "ADJUST", "project": 12},
                  {"id": 513, "billno": "TZ-3", "type": "ADJUST", "project": 12, "chteamouterentry": [{"choutpartner": 71}],
                   "outchdteamentry": [{"outchdpartner": 71, "outchdroleobj": 62}, {"outchdpartner": 71, "outchdroleobj": 62}]}]""",
                """
                {"entity": "pmas_team", "operation": "submit", "ids": [501, 502]},
                {"entity": "pmas_team", "operation": "submit", "ids": [503]},
                {"entity": "pmas_teamadjust", "operation": "submit", "ids": [511, 512, 513]}""");
        assertTrue(steps.get(0).passed(501L) && steps.get(0).passed(502L));
        // Bill 501's only row is user 3 with role 62 and no ischarge, so it gets the
        // missing-manager warning. A warning does not fail the bill. Bill 502's row has role 61
        // with ischarge, so it gets none.
        assertEquals(List.of("当前项目未设置项目管理员。"), steps.get(0).bill(501L).warnings);
        assertTrue(steps.get(0).bill(502L).warnings.isEmpty());
        // A non-empty cancel text can only come from beforeExecuteOperationTransaction. The whole
        // step is refused because step 0 left bill 501 of the same project submitted, and the text
        // names that bill.
        assertEquals("单据编号：TD-3。项目“项目一”已有提交或审核的团队（单据编号：TD-1），请勿重复新增。", steps.get(1).cancel);
        // A cancel returns before the submit action runs, so the bill keeps its unset status
        // instead of B.
        assertNull(BusinessDataServiceHelper.loadSingle(503L, "pmas_team").getString("billstatus"));
        StepResult adjust = steps.get(2);
        assertTrue(adjust.passed(511L));
        assertEquals(List.of("当前项目未设置项目管理员"), adjust.bill(511L).warnings);
        // Bill 512 has none of the adjustment entry collections.
        assertEquals(List.of("调整明细(内部人员或者外部)需至少有一行调整记录。"), adjust.errors(512L));
        // Bill 513's two outer rows are identical (partner 71, role 62), so the second is reported
        // against row 1.
        assertEquals(List.of("项目团队调整后，“外部人员”已存在与第1行重复的记录（姓名：外部甲，角色：成员）。"), adjust.errors(513L));
        // Only the warning was raised for 511, so it went through the submit action and was stored
        // as B.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(511L, "pmas_teamadjust").getString("billstatus"));
    }

    /**
     * Bill 501 (project 11) has manager 1, member 3 with a phone number, and outer person 71. Bill
     * 502 (project 12) has member 2. Adjustment 511 of project 11 lists member 3 in chteamentry
     * and has chdteamentry rows for manager 1 and member 4. Project 12 already has a latest team
     * of member 5.
     */
    private static final String TEAM_BILLS = """
            "pmas_team": [{"id": 501, "billno": "TD-1", "billstatus": "B", "type": "NEW", "project": 11,
                           "teamentry": [{"member": 1, "role": 61, "ischarge": true}, {"member": 3, "role": 62, "telno": "139"}],
                           "outerteamentry": [{"outerteamuser": "外部甲", "outpartner": 71, "outroleobj": 62, "outbizparter": 81}]},
                          {"id": 502, "billno": "TD-2", "billstatus": "B", "type": "NEW", "project": 12,
                           "teamentry": [{"member": 2, "role": 62}]}],
            "pmas_teamadjust": [{"id": 511, "billno": "TZ-1", "billstatus": "B", "type": "ADJUST", "project": 11,
                                 "chteamentry": [{"chmember": 3}],
                                 "chdteamentry": [{"chdmember": 1, "chdrole": 61, "ischargechd": true}, {"chdmember": 4, "chdrole": 62}]}],
            "pmas_nowteam": [{"id": 801, "project": 12, "member": 5, "role": 61, "ischarge": true}]""";

    /**
     * The team bills are audited in one step and the adjustment in a second, so they are results 0
     * and 1.
     */
    private static final String AUDIT_TEAMS = """
            {"entity": "pmas_team", "operation": "audit", "ids": [501, 502]},
            {"entity": "pmas_teamadjust", "operation": "audit", "ids": [511]}""";

    @Test
    void auditSetsAndUnauditRestoresTheLatestTeam() throws Exception {
        // Bill 501 first sets project 11's team to {1, 3}, then adjustment 511 turns it into {1,
        // 4}. Bill 502 replaces project 12's existing {5} with {2}.
        List<StepResult> steps = run(TEAM_BILLS, AUDIT_TEAMS);
        assertTrue(steps.get(0).passed(501L) && steps.get(0).passed(502L) && steps.get(1).passed(511L));
        // the adjustment replaces the internal team only (it has no outer adjustment rows), keeping the team before it
        assertEquals(Set.of(1L, 4L), team("pmas_nowteam", 11, "member"));
        assertEquals(Set.of(2L), team("pmas_nowteam", 12, "member"));
        assertEquals(Set.of(71L), team("pmas_outnowteam", 11, "outpartner"));
        DynamicObject manager = BusinessDataServiceHelper.loadSingle("pmas_nowteam", "ischarge",
                new QFilter[]{new QFilter("member", "=", 1L)});
        assertTrue(manager.getBoolean("ischarge"));
        // The adjustment records the internal team as it was before its audit: the two rows,
        // members 1 and 3, from bill 501.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(511L, "pmas_teamadjust").getDynamicObjectCollection("beforeteamentry").size());

        // Each run replays the same data and audits on a reset store, so result 2 is the
        // adjustment's unaudit. It is expected to bring back members 1 and 3, with member 3's
        // phone number intact.
        steps = run(TEAM_BILLS, AUDIT_TEAMS + """
                , {"entity": "pmas_teamadjust", "operation": "unaudit", "ids": [511]}""");
        assertTrue(steps.get(2).passed(511L));
        assertEquals(Set.of(1L, 3L), team("pmas_nowteam", 11, "member"));
        assertEquals("139", BusinessDataServiceHelper.loadSingle("pmas_nowteam", "telno",
                new QFilter[]{new QFilter("member", "=", 3L)}).getString("telno"));

        // Result 3 is the team bills' unaudit, run after the adjustment's unaudit.
        steps = run(TEAM_BILLS, AUDIT_TEAMS + """
                , {"entity": "pmas_teamadjust", "operation": "unaudit", "ids": [511]},
                {"entity": "pmas_team", "operation": "unaudit", "ids": [501, 502]}""");
        assertTrue(steps.get(3).passed(501L) && steps.get(3).passed(502L));
        // Project 11 had no latest team before bill 501, so none remains.
        assertTrue(team("pmas_nowteam", 11, "member").isEmpty());
        // project 12 had a team before its new team bill: it comes back
        assertEquals(Set.of(5L), team("pmas_nowteam", 12, "member"));
        // Only project 11 had outer rows, and they go with bill 501's unaudit.
        assertEquals(0, BusinessDataServiceHelper.load("pmas_outnowteam", "id", new QFilter[0]).length);
    }

    @Test
    void submitNotifiesEachManagerOfTheProject() throws Exception {
        // All three applications are for project 11, whose team is NOW_TEAM_11. Applicants 4 and 5
        // are new. Bill 603 applies for user 3, who is already a member, so it fails.
        List<StepResult> steps = run(NOW_TEAM_11 + """
                , "pmas_addtmemberbill": [
                  {"id": 601, "billno": "JR-1", "project": 11, "applicant": 4, "tmemberentry": [{"member": 4, "role": 62}]},
                  {"id": 602, "billno": "JR-2", "project": 11, "applicant": 5, "tmemberentry": [{"member": 5, "role": 62}]},
                  {"id": 603, "billno": "JR-3", "project": 11, "applicant": 3, "tmemberentry": [{"member": 3, "role": 62}]}]""",
                """
                {"entity": "pmas_addtmemberbill", "operation": "submit", "ids": [601, 602, 603]}""");
        StepResult submit = steps.get(0);
        assertTrue(submit.passed(601L) && submit.passed(602L));
        assertEquals("auditing", bill(601L).getString("auditstatus"));
        assertEquals(List.of("单据编号：JR-3。申请明细（姓名：李四，角色：成员）在项目团队中已存在。请移除该申请明细。"), submit.errors(603L));
        List<MessageInfo> sent = Messages.sent();
        // One message per passing bill, not one per manager: each is addressed to both managers,
        // users 1 and 2, at once.
        assertEquals(2, sent.size());
        assertEquals(Set.of(1L, 2L), receivers(sent.get(0)));
        // The second message belongs to bill 602, so it names applicant 5 and project 11.
        assertTrue(sent.get(1).getMessageContent().getLocaleValue().contains("“赵六”发起加入团队申请单，申请加入项目“项目一”"));
    }

    @Test
    void unsubmitClearsTheAuditStatus() throws Exception {
        // Both bills are submitted with audit status auditing. After unsubmit, the status is
        // expected to be back to A and the audit status cleared.
        List<StepResult> steps = run("""
                "pmas_addtmemberbill": [
                  {"id": 601, "billno": "JR-1", "billstatus": "B", "auditstatus": "auditing", "project": 11, "applicant": 4},
                  {"id": 602, "billno": "JR-2", "billstatus": "B", "auditstatus": "auditing", "project": 12, "applicant": 5}]""",
                """
                {"entity": "pmas_addtmemberbatch", "operation": "unsubmit", "ids": [601, 602]}""");
        assertTrue(steps.get(0).passed(601L) && steps.get(0).passed(602L));
        for (long id : new long[]{601L, 602L}) {
            assertNull(bill(id).getString("auditstatus"));
            assertEquals("A", bill(id).getString("billstatus"));
        }
    }

    @Test
    void auditAddsMembersAndNotifiesTheApplicant() throws Exception {
        // Bill 601 adds member 4 with a phone number and outer person 71 to project 11. Bill 602
        // adds member 5 to project 12, which has no latest team yet. Bill 603 asks for user 2, who
        // is already a manager of project 11.
        List<StepResult> steps = run(NOW_TEAM_11 + """
                , "pmas_addtmemberbill": [
                  {"id": 601, "billno": "JR-1", "billstatus": "B", "project": 11, "applicant": 4,
                   "tmemberentry": [{"member": 4, "role": 62, "telno": "137"}],
                   "outtmemberentry": [{"outmember": "外部甲", "outpartner": 71, "outroleobj": 62, "outbizparter": 81}]},
                  {"id": 602, "billno": "JR-2", "billstatus": "B", "project": 12, "applicant": 5,
                   "tmemberentry": [{"member": 5, "role": 62}]},
                  {"id": 603, "billno": "JR-3", "billstatus": "B", "project": 11, "applicant": 3,
                   "tmemberentry": [{"member": 2, "role": 61}]}]""",
                """
                {"entity": "pmas_addtmemberbill", "operation": "audit", "ids": [601, 602, 603]}""");
        StepResult audit = steps.get(0);
        assertTrue(audit.passed(601L) && audit.passed(602L));
        // the audit checks the internal members again: one already in the team stops the bill
        assertEquals(List.of("单据编号：JR-3。申请明细（姓名：张三，角色：项目经理）在项目团队中已存在。请移除该申请明细。"), audit.errors(603L));
        // Project 11 ends with the three original members plus 4, and project 12's latest team is
        // created with 5 alone.
        assertEquals(Set.of(1L, 2L, 3L, 4L), team("pmas_nowteam", 11, "member"));
        assertEquals(Set.of(5L), team("pmas_nowteam", 12, "member"));
        DynamicObject added = BusinessDataServiceHelper.loadSingle("pmas_nowteam", "telno,ischarge",
                new QFilter[]{new QFilter("member", "=", 4L)});
        assertEquals("137", added.getString("telno"));
        // The new member keeps the application row's phone number and is not marked as in charge.
        assertFalse(added.getBoolean("ischarge"));
        // Only bill 601 has an outer application row. The latest outer row takes the name, role
        // and business partner from its outmember, outroleobj and outbizparter fields.
        DynamicObject outer = BusinessDataServiceHelper.load("pmas_outnowteam", "member,roleobj,outbizparter", new QFilter[0])[0];
        assertEquals("外部甲", outer.getString("member"));
        assertEquals(62L, outer.getLong("roleobj_id"));
        assertEquals(81L, outer.getLong("outbizparter_id"));
        assertEquals("audited", bill(601L).getString("auditstatus"));
        assertEquals("C", bill(602L).getString("billstatus"));
        List<MessageInfo> sent = Messages.sent();
        // One message per passing bill, sent in bill order, each only to that bill's applicant.
        // The approval text names user 1, the current user.
        assertEquals(2, sent.size());
        assertEquals(List.of(4L), sent.get(0).getUserIds());
        assertEquals(List.of(5L), sent.get(1).getUserIds());
        assertEquals("项目管理员“管理员”已同意您的申请，请查看单据详情。", sent.get(0).getMessageContent().getLocaleValue());
    }

    @Test
    void directRejectChecksTheBillAndNotifiesTheApplicant() throws Exception {
        // The key direcreject has neither a host status check nor a host action in Pipeline, so
        // every check and field change expected here comes from the plug-ins. Bills 603 and 604
        // are already audited (C), while 601 and 602 are submitted.
        List<StepResult> steps = run("""
                "pmas_addtmemberbill": [
                  {"id": 601, "billno": "JR-1", "billstatus": "B", "project": 11, "applicant": 4},
                  {"id": 602, "billno": "JR-2", "billstatus": "B", "project": 12, "applicant": 5},
                  {"id": 603, "billno": "JR-3", "billstatus": "C", "project": 12, "applicant": 3},
                  {"id": 604, "billno": "JR-4", "billstatus": "C", "project": 12, "applicant": 2}]""",
                """
                {"entity": "pmas_addtmemberbill", "operation": "direcreject", "ids": [603, 601, 602, 604]}""");
        StepResult reject = steps.get(0);
        // Passing bills keep their input order after the failing 603 is left out, so the messages
        // go first to applicant 4 (bill 601), then to applicant 5 (bill 602).
        assertTrue(reject.passed(601L) && reject.passed(602L));
        // each audited bill of the batch is refused, not only the first
        assertEquals(List.of("单据编号“JR-3”为已审核状态，无法驳回。"), reject.errors(603L));
        assertEquals(List.of("单据编号“JR-4”为已审核状态，无法驳回。"), reject.errors(604L));
        DynamicObject rejected = bill(601L);
        assertEquals("C", rejected.getString("billstatus"));
        assertEquals("rejected", rejected.getString("auditstatus"));
        // The reject records the current user, id 1, as the auditor.
        assertEquals(1L, rejected.getLong("auditor_id"));
        assertEquals(List.of(4L), Messages.sent().get(0).getUserIds());
        assertEquals(List.of(5L), Messages.sent().get(1).getUserIds());
        assertEquals(2, Messages.sent().size());
    }

    @Test
    void submitIsCancelledForAnAdjustmentWithoutATeamOrBesideAnOpenOneAndForRepeatedMembers() throws Exception {
        // Step 0: adjustment 511 is for project 11, which has no audited team. Step 1: adjustment
        // 521 is for project 12, which has audited team 500 but also the submitted adjustment 520.
        // Step 2: team bill 530 repeats member 2 with role 62 in rows 1 and 3.
        List<StepResult> steps = run("""
                "pmas_team": [{"id": 500, "billno": "TD-0", "billstatus": "C", "type": "NEW", "project": 12},
                              {"id": 530, "billno": "TD-3", "type": "NEW", "project": 13,
                               "teamentry": [{"member": 2, "role": 62}, {"member": 3, "role": 62}, {"member": 2, "role": 62}]}],
                "pmas_teamadjust": [{"id": 511, "billno": "TZ-1", "type": "ADJUST", "project": 11, "chteamentry": [{"chmember": 3}]},
                                    {"id": 520, "billno": "TZ-2", "billstatus": "B", "type": "ADJUST", "project": 12},
                                    {"id": 521, "billno": "TZ-3", "type": "ADJUST", "project": 12, "chteamentry": [{"chmember": 3}]}]""",
                """
                {"entity": "pmas_teamadjust", "operation": "submit", "ids": [511]},
                {"entity": "pmas_teamadjust", "operation": "submit", "ids": [521]},
                {"entity": "pmas_team", "operation": "submit", "ids": [530]}""");
        assertEquals("单据编号：TZ-1。项目“项目一”尚无已审核的项目团队，无法调整。", steps.get(0).cancel);
        assertEquals("单据编号：TZ-3。项目“项目二”已有未审核的团队调整单（单据编号：TZ-2），请先处理。", steps.get(1).cancel);
        // Repeated internal members cancel the whole step here, while the repeated outer rows of
        // adjustment 513 earlier failed only that bill with an error.
        assertEquals("单据编号：TD-3。第3行（姓名：张三，角色：成员）与第1行重复。", steps.get(2).cancel);
        assertNull(BusinessDataServiceHelper.loadSingle(530L, "pmas_team").getString("billstatus"));
    }

    @Test
    void unauditIsCancelledOnlyByTeamBillsThatCameLater() throws Exception {
        // Team bill 500 (project 11) has the submitted adjustment 510 after it. Team bill 501
        // (project 12) has join bill 601, audited later than 501. Join bill 602 of project 13 was
        // audited earlier than team bill 502, so it does not block 502.
        List<StepResult> steps = run("""
                "pmas_team": [{"id": 500, "billno": "TD-0", "billstatus": "C", "auditdate": "2026-01-01", "type": "NEW", "project": 11},
                              {"id": 501, "billno": "TD-1", "billstatus": "C", "auditdate": "2026-01-01", "type": "NEW", "project": 12},
                              {"id": 502, "billno": "TD-2", "billstatus": "C", "auditdate": "2026-03-01", "type": "NEW", "project": 13,
                               "teamentry": [{"member": 2}]}],
                "pmas_teamadjust": [{"id": 510, "billno": "TZ-1", "billstatus": "B", "type": "ADJUST", "project": 11}],
                "pmas_addtmemberbill": [
                  {"id": 601, "billstatus": "C", "auditstatus": "audited", "auditdate": "2026-02-01", "project": 12},
                  {"id": 602, "billstatus": "C", "auditstatus": "audited", "auditdate": "2026-01-01", "project": 13}],
                "pmas_nowteam": [{"id": 801, "project": 13, "member": 2}]""",
                """
                {"entity": "pmas_team", "operation": "unaudit", "ids": [500, 501]},
                {"entity": "pmas_team", "operation": "unaudit", "ids": [502]}""");
        // Both refused bills of one step are reported in a single cancel text, one line each.
        assertEquals("单据编号：TD-0。项目“项目一”在本单审核后已有团队调整或加入团队申请，请先处理后续单据。\n"
                + "单据编号：TD-1。项目“项目二”在本单审核后已有团队调整或加入团队申请，请先处理后续单据。", steps.get(0).cancel);
        assertEquals("C", BusinessDataServiceHelper.loadSingle(500L, "pmas_team").getString("billstatus"));
        // Bill 502's unaudit goes through and clears project 13's latest team, which held member
        // 2.
        assertTrue(steps.get(1).passed(502L));
        assertTrue(team("pmas_nowteam", 13, "member").isEmpty());
    }

    @Test
    void joinSubmitRefusesEmptyRepeatedAndExistingApplications() throws Exception {
        // Bill 700 is never submitted, but it is an existing bill by applicant 4 for project 11,
        // which bill 703 is checked against. Outer row 901 holds partner 71 with role 62 and no
        // business partner.
        List<StepResult> steps = run("""
                "pmas_outnowteam": [{"id": 901, "project": 11, "outpartner": 71, "roleobj": 62}],
                "pmas_addtmemberbill": [
                  {"id": 700, "billno": "JR-0", "project": 11, "applicant": 4},
                  {"id": 701, "billno": "JR-1", "project": 11, "applicant": 2},
                  {"id": 703, "billno": "JR-3", "project": 11, "applicant": 4, "tmemberentry": [{"member": 4, "role": 62}]},
                  {"id": 704, "billno": "JR-4", "project": 11, "applicant": 1,
                   "outtmemberentry": [{"outpartner": 71, "outroleobj": 62, "outbizparter": 81}]},
                  {"id": 705, "billno": "JR-5", "project": 12, "applicant": 3,
                   "outtmemberentry": [{"outpartner": 71, "outroleobj": 62, "outbizparter": 81},
                                       {"outpartner": 71, "outroleobj": 62, "outbizparter": 81}]},
                  {"id": 706, "billno": "JR-6", "project": 11, "applicant": 5, "isapplybill": true,
                   "tmemberentry": [{"member": 5, "role": 62}]},
                  {"id": 707, "billno": "JR-7", "project": 11, "applicant": 3, "outtmemberentry": [{"outpartner": 71, "outroleobj": 62}]}]""",
                """
                {"entity": "pmas_addtmemberbill", "operation": "submit", "ids": [701, 703, 704, 705, 706, 707]}""");
        StepResult submit = steps.get(0);
        // Bill 701 has neither an internal nor an outer application row.
        assertEquals(List.of("单据编号：JR-1。请至少填写一行申请明细。"), submit.errors(701L));
        assertEquals(List.of("“王五”已完成项目“项目一”的“申请加入团队”单，状态为待审核，请勿重复申请。"), submit.errors(703L));
        // Bill 704 carries business partner 81 and bill 707 none, yet both are reported as already
        // in the outer team against row 901, which has no partner. The test expects the match to
        // ignore the business partner.
        assertEquals(List.of("单据编号：JR-4，申请明细-外部人员（姓名：外部甲；角色：成员；商务伙伴：合作公司）在最新外部项目团队中已存在，请从申请明细中移除。"),
                submit.errors(704L));
        // Bill 705 is for project 12, which has no outer team. Its error comes from its own two
        // identical rows.
        assertEquals(List.of("单据编号：JR-5，申请明细-外部人员（姓名：外部甲；角色：成员；商务伙伴：合作公司），存在与第1行重复的记录。"),
                submit.errors(705L));
        assertEquals(List.of("单据编号：JR-7，申请明细-外部人员（姓名：外部甲；角色：成员；商务伙伴：）在最新外部项目团队中已存在，请从申请明细中移除。"),
                submit.errors(707L));
        // an application bill passes, but its submit sends no notice
        assertTrue(submit.passed(706L));
        // Bill 706 is the only bill that passes, so no bill of the step sends a message.
        assertTrue(Messages.sent().isEmpty());
    }
}
