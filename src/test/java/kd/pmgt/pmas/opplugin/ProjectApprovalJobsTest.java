/*
 * Tests for the project approval bill (pmas_pro_approval) and the project audit bill
 * (pmas_projectaudit), each run through host.Main. Every test builds one input from the shared
 * approval data file, adds its own rows, params and steps, and gets one StepResult per step. A
 * test then checks which ids passed or which errors they got. It also reloads the stored rows and
 * reads the budget balance. Steps in one run share the same data, so a later step sees what an
 * earlier one wrote, for example audit after submit.
 */
package kd.pmgt.pmas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import host.Main;
import host.StepResult;
import host.Values;
import host.budget.BudgetControlService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The project approval (ProjectApproveOp) and the project audit bill (ProjectAudit*Op) with
 * ProjectApprovalHelper and ProjectAuditHelper, run through the host pipeline; then the rules they rest on.
 */
class ProjectApprovalJobsTest {
    /**
     * Both prefixes end in a space, so A + "submit 101" gives the "entity operation id ..." form
     * that run splits.
     */
    private static final String A = "pmas_pro_approval ";
    private static final String P = "pmas_projectaudit ";

    /**
     * Runs src/test/resources/approval/data.json with more rows ("entity": [rows], ...), the params and the steps
     * ("entity operation id id ...").
     */
    private static List<StepResult> run(String params, String moreData, String... steps) throws Exception {
        // Input is the shared data file read as a tree; data, params and steps are changed in
        // place before the whole tree is sent on as one JSON string.
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = (ObjectNode) mapper.readTree(new File("src/test/resources/approval/data.json"));
        ObjectNode data = (ObjectNode) root.get("data");
        // moreData is a list of "entity": [rows] members, so it is wrapped in braces to parse as
        // one object.
        mapper.readTree("{" + moreData + "}").fields().forEachRemaining(e -> {
            // An entity that already has rows gets the new rows appended after them, so the base
            // rows stay; a new entity gets the array as is.
            if (data.has(e.getKey())) {
                ((ArrayNode) data.get(e.getKey())).addAll((ArrayNode) e.getValue());
            } else {
                data.set(e.getKey(), e.getValue());
            }
        });
        // params replaces any params in the file; an empty string gives the empty object {}.
        root.set("params", mapper.readTree("{" + params + "}"));
        ArrayNode stepNodes = root.putArray("steps");
        for (String step : steps) {
            // Splits on single spaces: "pmas_pro_approval submit 101 104" gives entity
            // pmas_pro_approval, operation submit and ids [101, 104]; any id that is not a plain
            // long makes parseLong throw.
            String[] parts = step.split(" ");
            ArrayNode ids = stepNodes.addObject().put("entity", parts[0]).put("operation", parts[1]).putArray("ids");
            for (int i = 2; i < parts.length; i++) {
                ids.add(Long.parseLong(parts[i]));
            }
        }
        // Results come back in step order, which is why the tests pick a step with get(n).
        return Main.run(root.toString());
    }

    /**
     * Loads one stored row by primary key; the tests treat a null result as a deleted row.
     */
    private static DynamicObject row(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Loads every row of the entity whose field equals the value, selecting "id"; the tests use
     * the length and the first element.
     */
    private static DynamicObject[] rows(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter(field, "=", value)});
    }

    /** The budget record of a bill, or null. */
    private static DynamicObject record(long billId) {
        // relatebillid is matched as a string, so the long bill id is converted first; only the
        // first match is returned.
        DynamicObject[] records = rows("pmco_budgetrecord", "relatebillid", String.valueOf(billId));
        return records.length == 0 ? null : records[0];
    }

    /** Available balance of item 901, org 100, 2026 (the pool, or a project). */
    private static int available(long project) {
        // intValue drops any fraction, so a balance is compared as a whole number; project 0 reads
        // the pool.
        return BudgetControlService.available(901L, 100L, Values.toDate("2026-03-01"), project).intValue();
    }

    @Test
    void saveClearsTheStatusOfABillWithNoStatusYet() throws Exception {
        // 133 has the bill number of 132 and its own parent project, and it is refused with the
        // duplicate message.
        StepResult save = run("", """
                "pmas_pro_approval": [{"id": 131, "billno": "LX-131", "billstatus": "B", "pro": 22},
                                      {"id": 132, "billno": "LX-132", "billstatus": "A"},
                                      {"id": 133, "billno": "LX-132", "billstatus": "C", "pro": 23}]""", A + "save 100 104 131 133").get(0);
        assertTrue(save.passed(100L) && save.passed(104L));
        // a submitted or audited bill is checked against the other bills, not against its own stored row
        assertTrue(save.passed(131L), save.toString());
        assertEquals(List.of("“立项编号”、“上级项目”均已存在，请至少修改一项。"), save.errors(133L));
        // Saving 100 leaves its status empty, while 104 keeps the status 1001 it already had.
        assertNull(row("pmas_pro_approval", 100L).getDynamicObject("prostatus"));
        assertEquals(1001L, row("pmas_pro_approval", 104L).getLong("prostatus_id"));
    }

    @Test
    void submitChecksMarksTheApplyAndOccupiesTheBudget() throws Exception {
        // 134's kind 72 has no control setting, so its 500 passes over the 100 of apply 62; 103
        // points at apply 61, which 101 also uses.
        StepResult submit = run("", """
                "bd_projectkind": [{"id": 72, "name": "无管控"}],
                "pmas_approval_apply": [{"id": 62, "billno": "SQ-62", "billstatus": "C", "totalamount": 100, "annualamount": 100}],
                "pmas_pro_approval": [{"id": 103, "billno": "LX-103", "billstatus": "A", "org": 100, "syscreateorg": 100,
                  "approvalapply": 61, "budgetcontrolmode": "notcontrol"},
                  {"id": 134, "billno": "LX-134", "billstatus": "A", "org": 100, "syscreateorg": 100, "kind": 72,
                  "approvalapply": 62, "projcetbugamt": 500, "budgetcontrolmode": "notcontrol"}]""", A + "submit 101 102 103 134").get(0);
        assertTrue(submit.passed(101L));
        // a kind without a control setting lets an amount over the apply through
        assertTrue(submit.passed(134L), submit.toString());
        assertEquals(List.of("计划开始日期应早于计划完成日期。"), submit.errors(102L));
        assertEquals(List.of("此“立项申请单”的对应项目已有审批中的“项目立项单”，不允许重复申请立项。"), submit.errors(103L));
        DynamicObject bill = row("pmas_pro_approval", 101L);
        // Submit moves the bill to B, marks its apply as approved and writes a budget record in B.
        assertEquals("B", bill.getString("billstatus"));
        assertTrue(row("pmas_approval_apply", 61L).getBoolean("isapproval"));
        assertEquals("B", record(101L).getString("billstatus"));
        // The pool goes from 1000 to 700: 101 occupies 300; 134 is notcontrol, and 102 and 103 are
        // refused.
        assertEquals(700, available(0L));
        assertTrue(bill.getLong("workentity.supervisionid") > 0L);
        // Each index row gets its own light; the first passes and the second does not.
        assertEquals("pass", bill.getDynamicObjectCollection("indexentry").get(0).getString("indexwarnlight"));
        assertEquals("nopass", bill.getDynamicObjectCollection("indexentry").get(1).getString("indexwarnlight"));
    }

    @Test
    void submitStillHandlesAPlainBillAfterOneThatNeedsApproval() throws Exception {
        // 120 needs approval and comes first, so the test shows that 104 after it still gets its
        // budget record.
        StepResult submit = run("", """
                "pmas_pro_approval": [{"id": 120, "billno": "LX-120", "billstatus": "A", "org": 100, "syscreateorg": 100,
                  "needapproval": true, "reportorg": 100, "budgetcontrolmode": "notcontrol"}]""", A + "submit 120 104").get(0);
        assertTrue(submit.passed(120L) && submit.passed(104L), submit.toString());
        assertEquals("B", record(104L).getString("billstatus"));
    }

    @Test
    void unsubmitReturnsTheBudgetAndRemovesTheRecord() throws Exception {
        // get(1) is the unsubmit step, run on what the submit step wrote.
        StepResult unsubmit = run("", "", A + "submit 101 104", A + "unsubmit 101 104").get(1);
        assertTrue(unsubmit.passed(101L) && unsubmit.passed(104L));
        // Both occupations are returned, so the pool is back to its full 1000.
        assertEquals(1000, available(0L));
        assertNull(record(101L));
        assertNull(record(104L));
        assertFalse(row("pmas_approval_apply", 61L).getBoolean("isapproval"));
        assertEquals("A", row("pmas_pro_approval", 101L).getString("billstatus"));
        // The index lights set by submit are cleared as well, not just the status.
        assertNull(row("pmas_pro_approval", 101L).getDynamicObjectCollection("indexentry").get(0).get("indexwarnlight"));
    }

    /** Audit made project 'pro' of the bill: its status, status row, leader and latest team. */
    private static DynamicObject assertProjectMade(long billId, int teamSize) {
        // The project is read through the bill's pro reference, so a bill whose audit made no
        // project fails here with a null project.
        DynamicObject bill = row("pmas_pro_approval", billId);
        DynamicObject project = bill.getDynamicObject("pro");
        assertEquals(bill.getString("billno"), project.getString("number"));
        assertEquals(bill.getString("billname"), project.getString("name"));
        // teamSize is the number of current-team rows; 0 means the team was not handed down.
        assertEquals(teamSize, rows("pmas_nowteam", "project", project.getPkValue()).length);
        // The status row is found by the approval bill id and must point at the new project.
        assertEquals(project.getPkValue(), rows("pmas_prostatus", "proapproval", billId)[0].getLong("project_id"));
        assertEquals(2L, bill.getLong("proleader_id"));
        return project;
    }

    @Test
    void auditMakesTheProjectAndHandsItDownstream() throws Exception {
        // 105 is audited before 101 in the same step; get(1) is the audit step.
        StepResult audit = run("", "", A + "submit 101", A + "audit 105 101").get(1);
        assertTrue(audit.passed(101L) && audit.passed(105L));
        DynamicObject project = assertProjectMade(101L, 2);
        assertEquals(1001L, project.getLong("prostatus_id"));
        assertEquals(1001L, rows("pmas_prostatus", "proapproval", 101L)[0].getLong("prostatus_id"));
        assertEquals("C", row("pmas_pro_approval", 101L).getString("billstatus"));
        // a reported bill gets its project but no downstream team until its report is passed
        assertProjectMade(105L, 0);
    }

    @Test
    void asyncAuditDoesTheSameOnThePool() throws Exception {
        // Only the param "pmas.proapprovalasyncaudit" differs from the test above; the result must
        // be the same project, team and status.
        StepResult audit = run("\"pmas.proapprovalasyncaudit\": true", "", A + "submit 101", A + "audit 101").get(1);
        assertTrue(audit.passed(101L));
        assertEquals(1001L, assertProjectMade(101L, 2).getLong("prostatus_id"));
    }

    @Test
    void unauditRemovesWhatAuditMadeButNotForAReportedBill() throws Exception {
        // Step 2 unaudits 101 and 106 together; 106 is a reported bill.
        List<StepResult> steps = run("", "", A + "submit 101", A + "audit 101", A + "unaudit 101 106");
        // pro_id is read from the bill because the project row itself is deleted by the unaudit.
        long project = row("pmas_pro_approval", 101L).getLong("pro_id");
        StepResult unaudit = steps.get(2);
        assertTrue(unaudit.passed(101L));
        assertEquals(List.of("单据已上报，无法反审核。"), unaudit.errors(106L));
        // Unaudit removes the project, its team, its status row and the budget record, returns the
        // 300 and moves the bill back to A.
        assertNull(row("bd_project", project));
        assertEquals(0, rows("pmas_nowteam", "project", project).length);
        assertEquals(0, rows("pmas_prostatus", "proapproval", 101L).length);
        assertNull(record(101L));
        assertEquals(1000, available(0L));
        assertEquals("A", row("pmas_pro_approval", 101L).getString("billstatus"));
        // The refused bill 106 keeps its status C.
        assertEquals("C", row("pmas_pro_approval", 106L).getString("billstatus"));
    }

    @Test
    void auditRefuseReturnsTheBudgetAndSetsTheRefusedStatus() throws Exception {
        // Refusing 101 returns its 300; the budget record stays but ends in C.
        StepResult refuse = run("", "", A + "submit 101", A + "auditrefuse 101 107").get(1);
        assertTrue(refuse.passed(101L) && refuse.passed(107L));
        assertEquals(1000, available(0L));
        assertEquals("C", record(101L).getString("billstatus"));
        assertEquals(1002L, row("pmas_pro_approval", 101L).getLong("prostatus_id"));
        assertEquals(1002L, row("pmas_pro_approval", 107L).getLong("prostatus_id"));
        // Status 1002 is written on both bills and on project 12 as well.
        assertEquals(1002L, row("bd_project", 12L).getLong("prostatus_id"));
    }

    @Test
    void reportForApprovalOccupiesAndMakesTheAuditBill() throws Exception {
        // approvalsubmit reports 108 and 109; reportsubmit is then run on 104 in a separate step.
        List<StepResult> steps = run("", "", A + "approvalsubmit 108 109", A + "reportsubmit 104");
        assertTrue(steps.get(0).passed(108L) && steps.get(0).passed(109L));
        for (long id : new long[]{108L, 109L}) {
            DynamicObject bill = row("pmas_pro_approval", id);
            assertEquals("ongoing", bill.getString("approvalstatus"));
            assertEquals("isreport", bill.getString("repaudstatus"));
            // The audit bill's project field holds the approval id as a string, hence
            // String.valueOf.
            assertEquals("A", rows("pmas_projectaudit", "project", String.valueOf(id))[0].getString("billstatus"));
        }
        assertTrue(steps.get(1).passed(104L));
        assertNotNull(record(104L));
        // 104 occupies budget but gets no audit bill.
        assertEquals(0, rows("pmas_projectaudit", "project", "104").length);
        // The pool drops from 1000 to 550 across both steps.
        assertEquals(550, available(0L));
    }

    @Test
    void approvalConfirmRunsTheAuditStepsAndRefuseFails() throws Exception {
        // 108 is audited before it is confirmed; 109 is refused without an audit.
        List<StepResult> steps = run("", "", A + "approvalsubmit 108 109", A + "audit 108",
                A + "approvalconfirm 108", A + "approvalrefuse 109");
        assertTrue(steps.get(2).passed(108L) && steps.get(3).passed(109L));
        DynamicObject confirmed = row("pmas_pro_approval", 108L);
        assertEquals("pass", confirmed.getString("approvalstatus"));
        assertEquals("C", confirmed.getString("billstatus"));
        // Confirming runs the audit work, so 108 gets its project with one team row.
        assertEquals(1, rows("pmas_nowteam", "project", confirmed.getLong("pro_id")).length);
        assertEquals("fail", row("pmas_pro_approval", 109L).getString("approvalstatus"));
        // Refusing sends 109's budget record back to A, and by the end of the run the pool is
        // again 1000.
        assertEquals("A", record(109L).getString("billstatus"));
        assertEquals(1000, available(0L));
    }

    @Test
    void submitSetsAndUnsubmitRemovesTheApprovalStatus() throws Exception {
        // Both audit bills are submitted, then only 302 is unsubmitted in a second step.
        List<StepResult> steps = run("", "", P + "submit 301 302", P + "unsubmit 302");
        assertTrue(steps.get(0).passed(301L) && steps.get(0).passed(302L) && steps.get(1).passed(302L));
        // Status rows are keyed by the approval bill (201, 204), not by the audit bill: 201's row
        // points at project 21, and 204 has none.
        assertEquals(21L, rows("pmas_prostatus", "proapproval", 201L)[0].getLong("project_id"));
        assertEquals(0, rows("pmas_prostatus", "proapproval", 204L).length);
    }

    @Test
    void auditPassesTheReportAndSyncsTheProject() throws Exception {
        // 301 must be submitted first; 303 is audited alongside it in the same step.
        StepResult audit = run("", "", P + "submit 301", P + "audit 301 303").get(1);
        assertTrue(audit.passed(301L) && audit.passed(303L));
        DynamicObject approval = row("pmas_pro_approval", 201L);
        assertEquals("pass", approval.getString("repaudstatus"));
        assertEquals(1001L, approval.getLong("prostatus_id"));
        assertEquals(2L, approval.getLong("proleader_id"));
        // Audit copies the approved amount into the proposal and a budget row, and hands one team
        // row to project 21.
        assertEquals(new BigDecimal("500"), rows("pmim_projectproposal", "project", 21L)[0].getBigDecimal("proinvestbudappamt"));
        assertEquals("BI01", rows("pmas_projectbudget", "project", 21L)[0].getString("number"));
        assertEquals(1, rows("pmas_nowteam", "project", 21L).length);
        // 309 is another audit bill of the same approval; it gets the pass report status too.
        assertEquals("pass", row("pmas_projectaudit", 309L).getString("reportstatus"));
    }

    @Test
    void unauditRollsBackTheSyncAndIsRefusedForARejectedApproval() throws Exception {
        // 311's approval needs approval: it is left as it is, and the bills after it are still handled
        StepResult unaudit = run("", """
                "pmas_pro_approval": [{"id": 205, "billno": "LX-205", "billstatus": "C", "needapproval": true}],
                "pmas_projectaudit": [{"id": 311, "billno": "SP-311", "billstatus": "C", "project": "205"}]""",
                P + "submit 301", P + "audit 301", P + "unaudit 311 301 304").get(2);
        // 311's approval needs approval, so it is left as it is, and 301 after it is still rolled
        // back.
        assertTrue(unaudit.passed(311L) && unaudit.passed(301L), unaudit.toString());
        assertEquals(List.of("审批结论为“驳回”的单据，不可反审核。"), unaudit.errors(304L));
        // Rolling back 301 returns the approval to isreport and removes the proposal, budget, team
        // and status rows made by the audit.
        assertEquals("isreport", row("pmas_pro_approval", 201L).getString("repaudstatus"));
        assertEquals(0, rows("pmim_projectproposal", "project", 21L).length);
        assertEquals(0, rows("pmas_projectbudget", "project", 21L).length);
        assertEquals(0, rows("pmas_nowteam", "project", 21L).length);
        assertEquals(0, rows("pmas_prostatus", "proapproval", 201L).length);
        assertEquals("A", row("pmas_projectaudit", 301L).getString("billstatus"));
        assertEquals("C", row("pmas_projectaudit", 304L).getString("billstatus"));
    }

    /** Fail or reject of 305 (approval 201, after 309) and 306 (no approval, after 310). */
    private static void assertClosedAs(String operation, String status) throws Exception {
        // Approval 201 is submitted first so that it has a budget record, which the fail or reject
        // step then closes.
        StepResult step = run("", "", A + "submit 201", P + operation + " 305 306").get(1);
        assertTrue(step.passed(305L) && step.passed(306L));
        assertEquals(status, row("pmas_pro_approval", 201L).getString("repaudstatus"));
        // The status is written on the approval and on the other audit bills 309 and 310, not only
        // on the bills in the step.
        assertEquals(status, row("pmas_projectaudit", 309L).getString("reportstatus"));
        assertEquals(status, row("pmas_projectaudit", 310L).getString("reportstatus"));
        assertEquals("C", row("pmas_projectaudit", 305L).getString("billstatus"));
        // 306 is checked by getting auditor 1.
        assertEquals(1L, row("pmas_projectaudit", 306L).getLong("auditor_id"));
        // Closing 201 returns its occupation, so the pool is 1000 and 201's record is C.
        assertEquals(1000, available(0L));
        assertEquals("C", record(201L).getString("billstatus"));
    }

    @Test
    void failSetsFailReturnsTheBudgetAndChecksTheBill() throws Exception {
        assertClosedAs("fail", "fail");
    }

    @Test
    void rejectSetsRejectReturnsTheBudgetAndChecksTheBill() throws Exception {
        assertClosedAs("reject", "reject");
    }

    @Test
    void submitUnderControlAndAdjustChecksTheSplitAgainstTheRootItems() throws Exception {
        // Positional %d and %s count on past %1$d, so the arguments are: id, outitem of the second
        // budget row, its pid, the control item, the control project and the control amount. The
        // first budget row's id is the bill id followed by 1, for example 1111.
        String bill = """
                {"id": %d, "billno": "LX-%1$d", "billstatus": "A", "org": 100, "syscreateorg": 100, "proyearbudgetamt": 300,
                 "budgetcontrolmode": "controlandadjust", "splittype": "budgetamtsplit",
                 "budgetout": [{"id": %1$d1, "outitem": 901, "bdoutamount": 300}, {"outitem": %d, "pid": %s, "bdoutamount": 100}],
                 "controlinfoentry": [{"ctrloutitem": %d, "ctrloutitemname": "设备费", "undertakeorg": 100,
                   "undertakeperiod": "2026-03-01", "entryproname": "甲", "entryproid": %d, "undertakeamt": %d}]}""";
        // 111 gives row 902 under root 1111 and a split of 300 on project 21. 112 hangs 901 under
        // 901 and splits only 200 against a year amount of 300. 113 leaves 902 at pid 0, so it is
        // a second root that is not split. 114 splits 902 against root 901.
        StepResult submit = run("", "\"pmas_pro_approval\": [" + String.join(",",
                bill.formatted(111, 902, "1111", 901, 21, 300), bill.formatted(112, 901, "1121", 901, 0, 200),
                bill.formatted(113, 902, "0", 901, 0, 300), bill.formatted(114, 902, "1141", 902, 0, 300)) + "]",
                A + "submit 111 112 113 114").get(0);
        assertTrue(submit.passed(111L));
        // Only 111 passes, and its 300 is placed on project 21.
        assertEquals(300, available(21L));
        assertEquals(List.of("预算分摊金额与立项年度金额不相等，请修正。",
                "支出预算中，预算项“设备费”的年度预算金额（300）大于预算分摊金额（200），请修正。"), submit.errors(112L));
        assertEquals(List.of("预算明细分录的材料费尚未进行分摊，请修改。"), submit.errors(113L));
        assertEquals("支出预算和预算分摊明细中，预算项“设备费”对应的标准预算项不一致，无法提交。请重新选择预算分摊明细中的预算项名称。",
                submit.errors(114L).get(0));
    }

    @Test
    void submitIsUndoneWhenTheBudgetIsShort() throws Exception {
        // 1200 is more than the whole pool of 1000.
        StepResult submit = run("", """
                "pmas_pro_approval": [{"id": 115, "billno": "LX-115", "billstatus": "A", "org": 100, "syscreateorg": 100,
                  "budgetcontrolmode": "controlandoccupy", "realbudgetentry": [{"realbudgetitem": 901,
                  "realundertakeorg": 100, "realundertakeperiod": "2026-03-01", "realundertakeamt": 1200}]}]""",
                A + "submit 115").get(0);
        // The shortage surfaces as the step's exception, not as a per-bill error.
        assertTrue(submit.exception.contains("第1行预算余额不足"));
        // The bill stays A and the pool stays 1000, so the submit leaves nothing behind.
        assertEquals("A", row("pmas_pro_approval", 115L).getString("billstatus"));
        assertEquals(1000, available(0L));
    }

    @Test
    void unauditIsRefusedWhileBillsReferToTheProject() throws Exception {
        // Each unaudit is its own step so that the first step's exception does not hide the second
        // bill's outcome.
        List<StepResult> steps = run("", """
                "pmas_pro_approval": [{"id": 116, "billno": "LX-116", "billstatus": "C", "pro": 22},
                                      {"id": 117, "billno": "LX-117", "billstatus": "C", "pro": 23}],
                "pmas_outbudget": [{"id": 401, "billno": "ZC-401", "billstatus": "A", "project": 22}],
                "pmim_aunualinvestplan": [{"id": 402, "docuimenttype": "declare", "inventry": [{"projectno": 23}]}]""",
                A + "unaudit 116", A + "unaudit 117");
        // Project 22, which is used by expense budget 401, stops the whole step with an exception;
        // the project and bill stay as they were.
        assertTrue(steps.get(0).exception.contains("项目“项目乙”已被业务单据“年度支出预算”引用，无法反审核。"));
        assertNotNull(row("bd_project", 22L));
        assertEquals("C", row("pmas_pro_approval", 116L).getString("billstatus"));
        // Project 23's reference in the declared investment plan is reported as a per-bill error
        // instead.
        assertEquals(List.of("项目“项目丙”已关联业务单据“年度投资计划”，无法反审核。请先删除关联业务单据。"), steps.get(1).errors(117L));
    }

    @Test
    void submitRefusesAnOuterMemberAlreadyInTheProjectTeam() throws Exception {
        // 118 and 135 list outer partner 71 as role 52 for projects 22 and 25, which already have
        // that team member. 119's project 23 has no such row.
        StepResult submit = run("", """
                "pmbs_outpartner": [{"id": 71, "name": "外部甲"}], "bd_bizpartner": [{"id": 81, "name": "合作公司"}],
                "bd_project": [{"id": 25, "name": "项目戊"}],
                "pmas_outnowteam": [{"id": 501, "project": 22, "outpartner": 71, "roleobj": 52},
                                    {"id": 502, "project": 25, "outpartner": 71, "roleobj": 52}],
                "pmas_pro_approval": [{"id": 118, "billno": "LX-118", "billstatus": "A", "pro": 22, "budgetcontrolmode": "notcontrol",
                  "teamouterstaffentity": [{"outteampartner": 71, "outroleobj": 52, "outbizpartner": 81}]},
                  {"id": 119, "billno": "LX-119", "billstatus": "A", "pro": 23, "budgetcontrolmode": "notcontrol",
                  "teamouterstaffentity": [{"outteampartner": 71, "outroleobj": 52, "outbizpartner": 81}]},
                  {"id": 135, "billno": "LX-135", "billstatus": "A", "pro": 25, "budgetcontrolmode": "notcontrol",
                  "teamouterstaffentity": [{"outteampartner": 71, "outroleobj": 52}]}]""",
                A + "submit 118 119 135").get(0);
        // The message names the duplicated row number with the member's name, role and business
        // partner.
        assertEquals(List.of("项目团队-外部人员已存在与第1行重复的记录。（姓名：外部甲，角色：成员，商务伙伴：合作公司）。"), submit.errors(118L));
        // a row without a business partner gets the same message
        assertEquals(List.of("项目团队-外部人员已存在与第1行重复的记录。（姓名：外部甲，角色：成员，商务伙伴：）。"), submit.errors(135L));
        assertTrue(submit.passed(119L));
    }
}
