/*
 * Each test fills the shared DATA template with its own bills and a list of operations, runs them
 * through the host, then reads stored rows and the budget service to check what submit, unsubmit,
 * save, audit and delete did to expense, income and total budget bills. The run helper turns short
 * step strings into the JSON step list and fails the test on any step exception, so refusals are
 * read from per-bill errors and warnings. Project 11 is set to strictctrl and project 12 to
 * remindctrl, which decides whether the same overrun yields an error or a warning.
 */
package kd.pmgt.pmas.opplugin.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Main;
import host.StepResult;
import host.Values;
import host.budget.BudgetControlService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The expense (pmas_outbudget), income (pmas_inbudget) and total (pmas_totalbudget) budget
 * bills, and the rules they rest on: the checks, the budget records, the project budget items and the year
 * and total budget controls.
 */
class BudgetBillJobsTest {

    // Project 11 is under the new budget control (strict) with a valid 2026 expense budget 501 (record 801),
    // a valid total budget 401 of stage 61 and its controls; project 12 keeps the old control (remind).
    private static final String DATA = """
            {"params": {"pmco.multicheckamttype": "unallow"},
             "budget": [{"item": 901, "org": 1, "period": "2026", "amount": 1000}],
             "data": {"bos_org": [{"id": 1, "name": "本部"}], "bd_budgetitem": [{"id": 901, "name": "设备费"}],
              "pmbs_budgetstage": [{"id": 61, "number": "PREINSTALL_2"}, {"id": 62, "number": "EXEC"}],
              "bd_project": [{"id": 11, "name": "项目一"}, {"id": 12, "name": "项目二"}],
              "pmas_pro_approval": [{"id": 201, "billstatus": "C", "pro": 11, "overallctrlyear": "strictctrl",
                                     "projectctrlbudget": "strictctrl", "projcetbugamt": 1000},
                                    {"id": 202, "billstatus": "C", "pro": 12, "overallctrlyear": "remindctrl",
                                     "projectctrlbudget": "remindctrl", "probudgetctrl": "ctrloverallbudget"}],
              "pmas_projectbudget": [{"id": 701, "project": 11, "sourcetype": "OUT", "number": "B01", "budgetamount": 200,
                                      "yearbudgetrecord": [{"year": "2026-01-01", "curyearamt": 200}]}],
              "pmas_totalbudgetctrl": [{"id": 731, "tproject": 11, "tbudgettype": "OUT", "tbudgetamt": 1000,
                                        "tsumbudamt": 200, "tbudgetctrldetail": [{"budget": 701, "budgetamt": 1000, "sumbudamt": 200}]},
                                       {"id": 732, "tproject": 12, "tbudgettype": "OUT", "tbudgetamt": 500}],
              "pmas_ybudgetctrl": [{"id": 741, "yproject": 11, "ybudgettype": "OUT", "yyear": "2026-01-01",
                                    "ybudgetamt": 200, "ybudgetctrldetail": [{"budget": 701, "budgetamt": 200}]}],
              "pmas_budget": [{"id": 401, "billstatus": "C", "sourcetype": "TOTAL", "isvalid": "1", "project": 11,
                               "budgetstage": 61, "totalamount": 1000},
                              {"id": 501, "billno": "ZC-1", "billstatus": "C", "sourcetype": "OUT", "isvalid": "1",
                               "project": 11, "year": "2026-01-01", "totalamount": 200}],
              "pmco_budgetrecord": [{"id": 801, "billno": "旧", "relatebillid": "501", "billsource": "pmas_outbudget", "isvalid": "1"}]%s},
             "steps": [%s]}""";

    // A 2026 expense budget of item 901: a total row (project budget 701) with one new child row, its
    // split and its real budget row.
    private static String out(long id, String mode, long project, int amount) {
        // For out(502, mode, 11, 300) the total row gets id 5021, the child row id 5022 with pid
        // 5021 and number B01502, and vchangeamount is 300 - 200 = 100 against prevamount 200;
        // tests edit this text with replace, so these exact substrings matter.
        return """
                {"id": %1$d, "billno": "ZC-%1$d", "billstatus": "A", "sourcetype": "OUT", "project": %3$d, "org": 1,
                 "year": "2026-01-01", "version": 2, "type": "ADJUST", "budgetcontrolmode": "%2$s", "splittype": "sumsplit",
                 "totalamount": %4$d, "totalyearamt": %4$d, "prevamount": 200, "vchangeamount": %5$d,
                 "treeentryentity": [{"id": %1$d1, "budgetitem": 901, "budgetitemname": "设备费", "budgetitemnum": "B01",
                                      "pid": 0, "istotal": true, "budgetamount": %4$d, "itemtotalamount": %4$d,
                                      "projectbudgetitem": 701},
                                     {"id": %1$d2, "budgetitemnum": "B01%1$d", "pid": %1$d1, "budgetamount": %4$d,
                                      "itemtotalamount": %4$d}],
                 "controlinfoentry": [{"ctrlbudgetitem": 901, "ctrlbudgetitemname": "设备费", "undertakeorg": 1,
                                       "undertakeperiod": "2026-03-01", "entryproid": %3$d, "entryproname": "项目",
                                       "currentamt": %4$d}],
                 "realbudgetentry": [{"realbudgetitem": 901, "realundertakeorg": 1, "realundertakeperiod": "2026-03-01",
                                      "realproid": %3$d, "realundertakeamt": %4$d}]}"""
                .formatted(id, mode, project, amount, amount - 200);
    }

    // A total budget of item 901 (project budget 701), previous stage amount 1000.
    private static String total(long id, String status, long project, long stage, int amount) {
        // The status is a parameter so audit tests can start from B; planenddate 2027-12-31 is the
        // value the total audit test expects to find on approval 201.
        return """
                {"id": %1$d, "billno": "ZT-%1$d", "billstatus": "%2$s", "sourcetype": "TOTAL", "project": %3$d, "org": 1,
                 "budgetstage": %4$d, "type": "ADJUST", "totalamount": %5$d, "presamount": 1000, "proapprovalamt": 1000,
                 "planbegindate": "2026-01-01", "planenddate": "2027-12-31",
                 "treeentryentity": [{"budgetitemname": "设备费", "budgetitemnum": "B01", "ispres": true,
                                      "budgetamount": %5$d, "projectbudgetitem": 701}]}"""
                .formatted(id, status, project, stage, amount);
    }

    // Steps as "<entity without pmas_> <operation> <ids>".
    private static List<StepResult> run(String rows, String... steps) throws Exception {
        StringBuilder list = new StringBuilder();
        for (String step : steps) {
            // Each step splits on single spaces into entity suffix, operation and ids, so ids must
            // be comma-separated with no spaces: "outbudget submit 502,509" gives entity
            // pmas_outbudget, operation submit and ids [502,509].
            String[] s = step.split(" ");
            // A comma goes before every step but the first, keeping the JSON array valid.
            list.append(list.length() == 0 ? "" : ",").append("{\"entity\": \"pmas_").append(s[0])
                    .append("\", \"operation\": \"").append(s[1]).append("\", \"ids\": [").append(s[2]).append("]}");
        }
        // Extra rows join the data object after pmco_budgetrecord, so the leading comma is added
        // only when rows is non-empty; an empty string leaves the data object as DATA has it.
        List<StepResult> results = Main.run(DATA.formatted(rows.isEmpty() ? "" : ", " + rows, list));
        // A step that threw fails the test with that step's text, so tests using this helper
        // cannot expect an exception; per-bill refusals still come back through errors and
        // warnings.
        for (StepResult result : results) {
            assertNull(result.exception, result.toString());
        }
        return results;
    }

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Records point back at their bill through relatebillid held as text, so the id is compared as
     * a string; tests rely on a null result to show that no record was made or that it was
     * deleted.
     */
    private static DynamicObject record(long billId) {
        return BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                new QFilter[]{new QFilter("relatebillid", "=", String.valueOf(billId))});
    }

    /**
     * Loads the single row where both fields match, for example the OUT project budget numbered
     * B01502.
     */
    private static DynamicObject find(String entity, String field, Object value, String typeField, String type) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter(field, "=", value).and(typeField, "=", type)});
    }

    /**
     * intValue drops any fraction, so all amount checks are on whole numbers.
     */
    private static int amount(DynamicObject row, String field) {
        return row.getBigDecimal(field).intValue();
    }

    /**
     * Balance of item 901 for org 1 in March 2026 as seen by one project; with the pool of 1000
     * and nothing held it reads 1000.
     */
    private static BigDecimal available(long project) {
        return BudgetControlService.available(901L, 1L, Values.toDate("2026-03-01"), project);
    }

    /**
     * Wraps bill texts in the pmas_outbudget array for run's rows argument.
     */
    private static String outBills(String... bills) {
        return "\"pmas_outbudget\": [" + String.join(",", bills) + "]";
    }

    @Test
    void submitSavesTheBudgetRecordOccupiesAndSetsTheProjectStage() throws Exception {
        // Version 1 of a 2025 bill in stage 61 under notcontrol; it passes without any budget
        // record, as record(509) being null shows.
        String firstVersion = """
                {"id": 509, "billstatus": "A", "sourcetype": "OUT", "project": 11, "org": 1, "year": "2025-01-01",
                 "version": 1, "budgetstage": 61, "type": "NEW", "budgetcontrolmode": "notcontrol", "totalamount": 100}""";
        // Submitting 502 under controlandadjust reserves its 300, so project 11's balance drops
        // from 1000 to 700.
        StepResult submit = run(outBills(out(502, "controlandadjust", 11, 300), firstVersion), "outbudget submit 502,509").get(0);

        assertTrue(submit.passed(502) && submit.passed(509), submit.toString());
        DynamicObject record = record(502);
        assertEquals("pmas_outbudget", record.getString("billsource"));
        assertEquals("B", record.getString("billstatus"));
        assertEquals(300, amount(record.getDynamicObjectCollection("realbudgetentry").get(0), "realundertakeamt"));
        assertEquals(0, available(11).compareTo(new BigDecimal(700)));
        assertEquals("FEASIBILITYSTUDYSTAGE_S", load(11, "bd_project").getString("projectstage"));
        assertNull(record(509));
    }

    @Test
    void saveGivesTheLinkedRecordTheBillNumber() throws Exception {
        // Save of the valid bill 501 writes its number ZC-1 onto the linked record 801, whose
        // billno held another value before.
        run("", "outbudget save 501");

        assertEquals("ZC-1", load(801, "pmco_budgetrecord").getString("billno"));
    }

    @Test
    void unsubmitReturnsTheReservationAndReopensTheRecord() throws Exception {
        // Submit reserves 300 and unsubmit gives it back, so the balance returns to the full 1000
        // and the record returns to status A.
        run(outBills(out(502, "controlandadjust", 11, 300)), "outbudget submit 502", "outbudget unsubmit 502");

        assertEquals(0, available(11).compareTo(new BigDecimal(1000)));
        assertEquals("A", record(502).getString("billstatus"));
    }

    @Test
    void auditSwitchesTheValidBillAndUpdatesProjectBudgetsControlsAndRecords() throws Exception {
        // 503's child number is rewritten to B01502 so both bills carry the same items; the audit
        // order 503 then 502 makes 502 the last and so the valid bill.
        run(outBills(out(502, "controlandadjust", 11, 300), out(503, "notcontrol", 11, 300).replace("B01503", "B01502")),
                "outbudget submit 502,503", "outbudget audit 503,502");

        // 503 (the same items, no control) and 502 audited together: the last one stays the valid bill
        assertEquals("0", load(501, "pmas_outbudget").getString("isvalid"));
        assertEquals("0", load(503, "pmas_outbudget").getString("isvalid"));
        assertEquals("1", load(502, "pmas_outbudget").getString("isvalid"));
        // Record 801 of the old valid bill 501 is switched off together with it.
        assertEquals("0", load(801, "pmco_budgetrecord").getString("isvalid"));
        assertEquals("C", record(502).getString("billstatus"));
        assertEquals("1", record(502).getString("isvalid"));
        // Project budget 701 goes from 200 to 300, and a child B01502 of 300 is created under it.
        assertEquals(300, amount(load(701, "pmas_projectbudget"), "budgetamount"));
        DynamicObject child = find("pmas_projectbudget", "number", "B01502", "sourcetype", "OUT");
        assertEquals(701L, child.getDynamicObject("parent").getPkValue());
        assertEquals(300, amount(child, "budgetamount"));
        // Year control 741 goes from 200 to 300 and gains a second detail for the new child; total
        // control 731's tsumbudamt also goes from 200 to 300.
        assertEquals(300, amount(load(741, "pmas_ybudgetctrl"), "ybudgetamt"));
        assertEquals(2, load(741, "pmas_ybudgetctrl").getDynamicObjectCollection("ybudgetctrldetail").size());
        assertEquals(300, amount(load(731, "pmas_totalbudgetctrl"), "tsumbudamt"));
        // the adjust moved the amount from the organisation's pool to the project
        assertEquals(0, available(11).compareTo(new BigDecimal(300)));
    }

    @Test
    void deleteRemovesTheLinkedRecord() throws Exception {
        // Delete after submit removes the record that submit created.
        run(outBills(out(502, "controlandoccupy", 11, 300)), "outbudget submit 502", "outbudget delete 502");

        assertNull(record(502));
    }

    @Test
    void incomeSubmitSetsTheProjectStatusAndUnsubmitClearsItUnlessTheKickoffWasReported() throws Exception {
        // Task 81 of project 12 has a major type numbered FEASIBILITYSTUDY_S and a task report in
        // status B; project 11 has no task.
        String rows = """
                "pmbs_majortype": [{"id": 71, "number": "FEASIBILITYSTUDY_S"}],
                "pmpm_task": [{"id": 81, "project": 12, "majortype": 71}],
                "pmpm_taskreport": [{"id": 91, "billstatus": "B", "task": 81}],
                "pmas_inbudget": [
                  {"id": 601, "billstatus": "A", "sourcetype": "IN", "project": 11, "version": 1, "budgetstage": 61},
                  {"id": 602, "billstatus": "A", "sourcetype": "IN", "project": 12, "version": 1, "budgetstage": 61}]""";
        // Both projects get status 1001 on submit.
        run(rows, "inbudget submit 601,602");

        assertEquals(1001L, load(11, "bd_project").getDynamicObject("prostatus").getPkValue());
        assertEquals(1001L, load(12, "bd_project").getDynamicObject("prostatus").getPkValue());

        // The same rows run again with an unsubmit after the submit: project 11 loses its status
        // while project 12, with its reported task, keeps 1001.
        run(rows, "inbudget submit 601,602", "inbudget unsubmit 601,602");

        assertNull(load(11, "bd_project").getDynamicObject("prostatus"));
        assertEquals(1001L, load(12, "bd_project").getDynamicObject("prostatus").getPkValue());
    }

    @Test
    void incomeAuditSwitchesTheValidBillAndMakesIncomeBudgetsAndControls() throws Exception {
        // Bill 600 is the valid 2026 income budget; auditing 601 moves validity to it and creates
        // an IN project budget S01, an IN year control and an IN total control, each at 500.
        run("""
                "pmas_inbudget": [
                  {"id": 600, "billstatus": "C", "sourcetype": "IN", "isvalid": "1", "project": 11, "year": "2026-01-01"},
                  {"id": 601, "billstatus": "B", "sourcetype": "IN", "project": 11, "year": "2026-01-01", "totalamount": 500,
                   "treeentryentity": [{"budgetitemname": "服务收入", "budgetitemnum": "S01", "budgetamount": 500}]}]""",
                "inbudget audit 601");

        assertEquals("0", load(600, "pmas_inbudget").getString("isvalid"));
        assertEquals("1", load(601, "pmas_inbudget").getString("isvalid"));
        assertEquals(500, amount(find("pmas_projectbudget", "number", "S01", "sourcetype", "IN"), "budgetamount"));
        assertEquals(500, amount(find("pmas_ybudgetctrl", "yproject", 11L, "ybudgettype", "IN"), "ybudgetamt"));
        assertEquals(500, amount(find("pmas_totalbudgetctrl", "tproject", 11L, "tbudgettype", "IN"), "tsumbudamt"));
    }

    @Test
    void totalSubmitChecksAndWarnsOverTheApprovalAmountUnderRemind() throws Exception {
        // Both bills are in stage 62; 402 at 900 stays within the 1000 approval amount, while 403
        // at 1100 exceeds it, but approval 202 of project 12 is remindctrl, so 403 passes with a
        // warning.
        StepResult submit = run("\"pmas_totalbudget\": [" + total(402, "A", 11, 62, 900) + ","
                + total(403, "A", 12, 62, 1100) + "]", "totalbudget submit 402,403").get(0);

        assertTrue(submit.passed(402) && submit.passed(403), submit.toString());
        assertTrue(submit.bill(403).warnings.get(0).contains("超过“项目立项金额”（1000"), submit.toString());
    }

    @Test
    void totalAuditSwitchesTheValidBillAndUpdatesTheTotalControlAndApproval() throws Exception {
        // Total budget 401 is project 11's valid one beforehand; the audit order 403 then 402
        // leaves only 402 valid.
        run("\"pmas_totalbudget\": [" + total(403, "B", 11, 62, 800) + "," + total(402, "B", 11, 62, 900) + "]",
                "totalbudget audit 403,402");

        // of two bills of the project audited together, the last one stays the valid total budget
        assertEquals("0", load(401, "pmas_totalbudget").getString("isvalid"));
        assertEquals("0", load(403, "pmas_totalbudget").getString("isvalid"));
        assertEquals("1", load(402, "pmas_totalbudget").getString("isvalid"));
        // The audited 900 goes to project budget 701, to control 731's tbudgetamt and to its
        // detail, while tsumbudamt keeps the year sum of 200; the approval takes the bill's end
        // date.
        assertEquals(900, amount(load(701, "pmas_projectbudget"), "budgetamount"));
        DynamicObject control = load(731, "pmas_totalbudgetctrl");
        assertEquals(900, amount(control, "tbudgetamt"));
        assertEquals(200, amount(control, "tsumbudamt"));
        assertEquals(900, amount(control.getDynamicObjectCollection("tbudgetctrldetail").get(0), "budgetamt"));
        assertEquals(Values.toDate("2027-12-31"), load(201, "pmas_pro_approval").getDate("planenddate"));
    }

    @Test
    void outSubmitRefusesANoProjectBillAndAChildSumThatDiffersFromItsTotalRowAndStillChecksTheBillsAfterThem() throws Exception {
        // A bill with no project at all, refused with the select-project message.
        String noProject = """
                {"id": 508, "billstatus": "A", "sourcetype": "OUT", "org": 1, "year": "2026-01-01"}""";
        // The replace matches only the child row, the one whose itemtotalamount closes its object,
        // so the child sums to 350 against the total row's 300.
        String childSum = out(506, "notcontrol", 11, 300).replace("\"itemtotalamount\": 300}", "\"itemtotalamount\": 350}");
        // An allocation row whose project name is empty.
        String noProjectName = out(512, "controlandadjust", 11, 300).replace("\"entryproname\": \"项目\"", "\"entryproname\": \"\"");
        // two allocation rows of 200 and 100, the second without its budget item
        String noItem = out(513, "controlandadjust", 11, 300).replace("\"currentamt\": 300}]", """
                "currentamt": 200}, {"ctrlbudgetitemname": "设备费", "undertakeorg": 1, "undertakeperiod": "2026-04-01",
                 "entryproid": 11, "entryproname": "项目", "currentamt": 100}]""");
        // under the budget-amount split, a first row of 0 without its budget item name
        String noItemName = out(514, "controlandadjust", 11, 300).replace("sumsplit", "budgetamtsplit")
                .replace("\"controlinfoentry\": [", """
                "controlinfoentry": [{"undertakeorg": 1, "undertakeperiod": "2026-04-01", "entryproid": 11, "entryproname": "项目"}, """);
        // The six bills go in one batch and each is checked on its own, so 510 (project 12,
        // notcontrol, 600) passes among refused ones; 513's second row lacks its item, so the
        // error names the row's item name, while 514's first row lacks both and shows null.
        StepResult submit = run(outBills(noProject, childSum, out(510, "notcontrol", 12, 600), noProjectName, noItem, noItemName),
                "outbudget submit 508,506,510,512,513,514").get(0);

        assertEquals(List.of("请选择项目。"), submit.errors(508));
        assertEquals(List.of("下级预算项“总金额”汇总值应等于父级预算项“总金额”。"), submit.errors(506));
        assertTrue(submit.passed(510), submit.toString());
        assertEquals(List.of("请选择预算项目名称。"), submit.errors(512));
        assertEquals(List.of("预算分摊明细“设备费”没有对应的支出预算项，请修改。"), submit.errors(513));
        assertEquals(List.of("预算分摊明细“null”没有对应的支出预算项，请修改。"), submit.errors(514));
    }

    @Test
    void yearTotalOverTheTotalControlIsAnErrorWhenStrictAndAWarningWhenRemind() throws Exception {
        // 507 brings project 11's year total to 1100 against control 731's 1000, an error under
        // strict control; 510 brings project 12 to 600 against control 732's 500, only a warning
        // under remind. Amounts print with four decimals.
        StepResult submit = run(outBills(out(507, "notcontrol", 11, 1100), out(510, "notcontrol", 12, 600)),
                "outbudget submit 507,510").get(0);

        assertFalse(submit.passed(507));
        assertTrue(submit.errors(507).contains("年度预算累计金额1100.0000超预算总金额1000.0000，不能提交。"), submit.toString());
        assertTrue(submit.passed(510), submit.toString());
        assertTrue(submit.bill(510).warnings.contains("年度预算累计金额600.0000超预算总金额500.0000。"), submit.toString());
    }

    @Test
    void adjustModeSubmitIsRefusedBeforeAnyRecordWhenTheBalanceIsShort() throws Exception {
        // Main.run is called directly because the run helper fails on any step exception, and this
        // refusal comes back as one.
        List<StepResult> steps = Main.run(DATA.formatted(", " + outBills(out(511, "controlandadjust", 12, 1200)),
                "{\"entity\": \"pmas_outbudget\", \"operation\": \"submit\", \"ids\": [511]}"));

        // 1200 under controlandadjust on project 12 against the pool of 1000 makes the step throw,
        // and neither a record nor a status change is left behind.
        assertTrue(steps.get(0).exception.contains("可用余额1000.0000不足本次占用金额1200.0000"), steps.get(0).toString());
        assertNull(record(511));
        assertEquals("A", load(511, "pmas_outbudget").getString("billstatus"));
    }

    @Test
    void auditOfAnotherYearKeepsTheValidBillAndItsRecord() throws Exception {
        // Only the year moves to 2027, since the 2026-03-01 periods do not match, and the status
        // moves to B so the bill can be audited directly.
        run(outBills(out(504, "notcontrol", 11, 300).replace("2026-01-01", "2027-01-01").replace("\"A\"", "\"B\"")),
                "outbudget audit 504");

        // A 2027 bill leaves the 2026 bill 501 and its record 801 valid; project budget 701 gets a
        // second year record, and its 500 equals the 2026 amount 200 plus this bill's 300.
        assertEquals("1", load(501, "pmas_outbudget").getString("isvalid"));
        assertEquals("1", load(801, "pmco_budgetrecord").getString("isvalid"));
        assertEquals(2, load(701, "pmas_projectbudget").getDynamicObjectCollection("yearbudgetrecord").size());
        assertEquals(500, amount(load(701, "pmas_projectbudget"), "budgetamount"));
    }

    /**
     * All three bills belong to project 11, whose approval is strictctrl, so every overrun here is
     * an error, not a warning.
     */
    @Test
    void totalSubmitChecksThePreviousStageTheYearBudgetsAndTheApprovalAmount() throws Exception {
        // one batch: a refused bill does not end the checks of the bills after it
        StepResult submit = run("\"pmas_totalbudget\": [" + total(405, "A", 11, 62, 150) + ","
                        + total(406, "A", 11, 62, 1200) + "," + total(407, "A", 11, 61, 1200) + "]",
                "totalbudget submit 405,406,407").get(0);

        // a stage amount below the project's year budgets
        assertEquals(List.of("设备费本阶段金额150.0000不能小于200.0000"), submit.errors(405));
        // above the previous stage (stage 61 of total budget 401)
        assertEquals(List.of("本阶段“预算总金额”超出上阶段“预算总金额”，不允许提交。"), submit.errors(406));
        // stage 61 has no previous stage: only the approval amount stops it
        assertEquals(List.of("“项目预算金额”（1200.0000）超出“项目立项金额”（1000.0000），系统不允许提交。"), submit.errors(407));
    }
}
