/*
 * Runs bills through the host pipeline from JSON seed data and steps, then checks per-bill errors,
 * warnings and stored records. Main.run returns one StepResult per step; errors, passed and bill
 * read results by bill id, and BusinessDataServiceHelper reads stored data after the run. Covers
 * approval application submit and unaudit, project adjust submit and audit, and item number checks
 * on expense budget submit.
 */
package kd.pmgt.pmas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Main;
import host.StepResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Project apply, project adjust and the budget item checks, run through the host pipeline.
 */
class ApplyAdjustBudgetJobsTest {

    /**
     * Shared seed: kind 21 is under strict control, 22 under reminder control, 23 has no setting;
     * proposal 31 holds 1000 and 300 in its two approved-amount fields.
     */
    private static final String APPLY_DATA = """
            "bd_projectkind": [{"id": 21}, {"id": 22}, {"id": 23}],
            "pmbs_prokindctrlsetting": [{"id": 41, "projectkind": 21, "proposalctrlapplyamt": "strictcontrol"},
                                        {"id": 42, "projectkind": 22, "proposalctrlapplyamt": "remindercontrol"}],
            "pmim_projectproposal": [{"id": 31, "proinvestbudappamt": 1000, "yearbugapprovalamt": 300}],
            """;

    /** Strict control refuses, reminder control warns, no setting and a missing proposal pass. */
    @Test
    void submitApplyChecksAmountsPerKindSetting() throws Exception {
        // S1 is strict with 1200 over 1000; S2 is reminder with total 1200 over 1000 and annual
        // 400 over 300; S3 has no setting; S4 has no proposal, annual 600 over total 500; S5
        // equals both limits.
        StepResult step = Main.run("""
                {"data": {""" + APPLY_DATA + """
                  "pmas_approval_apply": [
                    {"id": 101, "billno": "S1", "billstatus": "A", "group": 21, "proproposal": 31, "totalamount": 1200, "annualamount": 200},
                    {"id": 102, "billno": "S2", "billstatus": "A", "group": 22, "proproposal": 31, "totalamount": 1200, "annualamount": 400},
                    {"id": 103, "billno": "S3", "billstatus": "A", "group": 23, "proproposal": 31, "totalamount": 1200, "annualamount": 400},
                    {"id": 104, "billno": "S4", "billstatus": "A", "group": 21, "totalamount": 500, "annualamount": 600},
                    {"id": 105, "billno": "S5", "billstatus": "A", "group": 21, "proproposal": 31, "totalamount": 1000, "annualamount": 300}]},
                 "steps": [{"entity": "pmas_approval_apply", "operation": "submit", "ids": [101, 102, 103, 104, 105]}]}
                """).get(0);
        // One message only: S1's annual 200 stays under 300.
        assertEquals(List.of("“项目立项申请总金额”超过项目建议书中的“项目投资预算批复总额”，无法提交。"), step.errors(101));
        assertTrue(step.passed(102));
        // One warning of two newline-separated lines, for the total and the annual excess.
        assertEquals(2, step.bill(102).warnings.get(0).split("\n").length);
        assertTrue(step.passed(103));
        assertTrue(step.bill(103).warnings.isEmpty());
        // no proposal: only the annual amount against the total is checked
        assertEquals(1, step.errors(104).size());
        assertTrue(step.errors(104).get(0).contains("年度金额不得超过"));
        // equal amounts pass
        assertTrue(step.passed(105));
        // A warned bill still submits and is saved with status B.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(102L, "pmas_approval_apply").getString("billstatus"));
    }

    /** Each kind of reference refuses the unaudit with its own message. */
    @Test
    void unauditApplyRefusedWhileReferenced() throws Exception {
        // S11 is referenced by an approval, a project report and a self-research bill; S12 only by
        // a report; S13 by nothing.
        StepResult step = Main.run("""
                {"data": {
                  "pmas_approval_apply": [{"id": 111, "billno": "S11", "billstatus": "C"}, {"id": 112, "billno": "S12", "billstatus": "C"},
                                          {"id": 113, "billno": "S13", "billstatus": "C"}],
                  "pmas_pro_approval": [{"id": 201, "approvalapply": 111}],
                  "pmfs_projectreport": [{"id": 301, "project": 111}, {"id": 302, "project": 112}],
                  "pmfs_selfresearch": [{"id": 303, "project": 111}]},
                 "steps": [{"entity": "pmas_approval_apply", "operation": "unaudit", "ids": [111, 112, 113]}]}
                """).get(0);
        // One error per reference, the approval's first.
        assertEquals(3, step.errors(111).size());
        assertTrue(step.errors(111).get(0).contains("项目立项单引用"));
        assertEquals(List.of("单据“S12”已被项目可研申报引用，无法反审核。"), step.errors(112));
        assertTrue(step.passed(113));
        // A passed unaudit returns the bill to status A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(113L, "pmas_approval_apply").getString("billstatus"));
    }

    /** An adjust without a project name cannot be submitted. */
    @Test
    void submitAdjustNeedsProjectName() throws Exception {
        StepResult step = Main.run("""
                {"data": {"pmas_projectadjust": [{"id": 401, "billno": "T1", "billstatus": "A", "proname": "新名"},
                                                 {"id": 402, "billno": "T2", "billstatus": "A"}]},
                 "steps": [{"entity": "pmas_projectadjust", "operation": "submit", "ids": [401, 402]}]}
                """).get(0);
        assertTrue(step.passed(401));
        // The message names the bill number; 401 has a name and passes.
        assertEquals(List.of("单据“T2”的项目名称字段不能为空。"), step.errors(402));
    }

    /**
     * The rename rebuilds the full names of the project and two levels of children, the project and its
     * approval take the dates and orgs, and each changed purpose adds a goal version; an unchanged one adds none.
     */
    @Test
    void auditAdjustRenamesProjectAndVersionsGoal() throws Exception {
        // Three audits of project 11 in separate steps: 401 sets goal one, 402 changes it to goal
        // two, and 403 keeps goal two but sets dates and orgs; the seeded full names are stale so
        // the rebuild shows.
        List<StepResult> steps = Main.run("""
                {"coderule": {"pmas_projectobjective": {"prefix": "GOAL-", "next": 1}},
                 "data": {
                  "bos_org": [{"id": 1}, {"id": 2}],
                  "bd_project": [{"id": 10, "number": "P0", "name": "总", "fullname": "总"},
                                 {"id": 11, "number": "P1", "name": "甲", "fullname": "总.甲", "parent": 10},
                                 {"id": 12, "number": "P2", "name": "乙", "fullname": "甲.乙", "parent": 11},
                                 {"id": 13, "number": "P3", "name": "丙", "fullname": "旧.丙", "parent": 12}],
                  "pmas_pro_approval": [{"id": 201, "pro": 11, "org": 1, "createorg": 1}],
                  "pmas_projectadjust": [
                    {"id": 401, "billstatus": "B", "pro": 11, "parentpro": 10, "proname": "新甲", "purpose": "目标一"},
                    {"id": 402, "billstatus": "B", "pro": 11, "parentpro": 10, "proname": "新甲", "purpose": "目标二"},
                    {"id": 403, "billstatus": "B", "pro": 11, "parentpro": 10, "proname": "新甲", "planbegindate": "2026-02-01",
                     "department": 2, "accountorg": 2, "purpose": "目标二"}]},
                 "steps": [{"entity": "pmas_projectadjust", "operation": "audit", "ids": [401]},
                           {"entity": "pmas_projectadjust", "operation": "audit", "ids": [402]},
                           {"entity": "pmas_projectadjust", "operation": "audit", "ids": [403]}]}
                """);
        // Each step has one bill, which must pass; the step text is the failure message.
        steps.forEach(step -> assertTrue(step.bills.get(0).passed, step.toString()));
        DynamicObject project = BusinessDataServiceHelper.loadSingle(11L, "bd_project");
        assertEquals("新甲", project.getString("name"));
        // Full name is the parent's full name plus the name, and the children's names are rebuilt
        // from it two levels down.
        assertEquals("总.新甲", project.getString("fullname"));
        assertEquals("总.新甲.乙", BusinessDataServiceHelper.loadSingle(12L, "bd_project").getString("fullname"));
        assertEquals("总.新甲.乙.丙", BusinessDataServiceHelper.loadSingle(13L, "bd_project").getString("fullname"));
        assertEquals(2L, project.getLong("department"));
        assertEquals("2026-02-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(project.getDate("planbegindate")));
        // The approval of project 11 takes accountorg 2 from 403.
        assertEquals(2L, BusinessDataServiceHelper.loadSingle(201L, "pmas_pro_approval").getLong("accountorg"));

        // The project's goals ordered by version.
        DynamicObject[] goals = BusinessDataServiceHelper.load("pmas_projectobjective", "id",
                new QFilter[]{new QFilter("project", "=", 11L)}, "version");
        // Two goals: 403 repeats goal two and adds none.
        assertEquals(2, goals.length);
        assertEquals("GOAL-1", goals[0].getString("billno"));
        // The first version turns invalid once the second exists; numbers come from the coderule
        // seed, GOAL- counting up from 1, and the second links back through relationobj.
        assertEquals("invalid", goals[0].getString("objstatus"));
        assertEquals("GOAL-2", goals[1].getString("billno"));
        assertEquals("valid", goals[1].getString("objstatus"));
        assertEquals(2, goals[1].getBigDecimal("version").intValue());
        assertEquals(goals[0].getPkValue(), goals[1].getDynamicObject("relationobj").getPkValue());
    }

    /** A top-level item beside a total row, a repeated number and a number the project has are refused. */
    @Test
    void submitBudgetChecksItemNumbers() throws Exception {
        // Row 1 is a total row and row 2 (pid 0) a top-level item; rows 3 to 6 are children. The
        // project already holds B02 under OUT and B03 under IN.
        StepResult step = Main.run("""
                {"data": {
                  "bd_project": [{"id": 11, "number": "P1"}],
                  "pmas_projectbudget": [{"id": 61, "project": 11, "sourcetype": "OUT", "number": "B02"},
                                         {"id": 62, "project": 11, "sourcetype": "IN", "number": "B03"}],
                  "pmas_outbudget": [{"id": 501, "billstatus": "A", "project": 11, "sourcetype": "OUT", "treeentryentity": [
                      {"seq": 1, "istotal": true, "budgetitemnum": "T"}, {"seq": 2, "pid": 0, "budgetitemnum": "B01"},
                      {"seq": 3, "pid": 7, "budgetitemnum": "B01"}, {"seq": 4, "pid": 7, "budgetitemnum": "B02"},
                      {"seq": 5, "pid": 7, "budgetitemnum": "B03"}, {"seq": 6, "pid": 7, "ispres": true, "budgetitemnum": "B02"}]}]},
                 "steps": [{"entity": "pmas_outbudget", "operation": "submit", "ids": [501]}]}
                """).get(0);
        List<String> errors = step.errors(501);
        assertTrue(errors.contains("年度支出预算编制不允许增加顶级预算项。只允许增加下级预算项，只能通过总体预算编制增加顶级预算项。"), errors.toString());
        // A duplicate names the earlier row and the later row: rows 2 and 3 share B01, and rows 4
        // and 6 share B02.
        assertTrue(errors.contains("第2行与第3行预算项编码重复，请修改。"), errors.toString());
        assertTrue(errors.contains("第4行与第6行预算项编码重复，请修改。"), errors.toString());
        // B02 is already held by the project's OUT budget record 61.
        assertTrue(errors.contains("项目预算项编码：B02，项目内已存在。"), errors.toString());
        // B03 is held only by the project's IN record, and no error may name it.
        assertFalse(errors.stream().anyMatch(e -> e.contains("B03")), errors.toString());
    }
}
