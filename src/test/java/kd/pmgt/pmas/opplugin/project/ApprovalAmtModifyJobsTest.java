/*
 * Tests the approval amount change bill (pmas_approval_amtmodify) through host.Main. Each run
 * fills one fixed template with the whole bill list and the steps: a 1000 pool on item 901,
 * project 12 holding 100, and the approval and control rows of projects 11 to 13. Each test checks
 * the StepResults, then the budget record linked to a bill, the balances of the pool and of
 * projects, and the amounts written back to the approval, project and control rows.
 */
package kd.pmgt.pmas.opplugin.project;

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
 * The approval amount change submitted, unsubmitted, audited and deleted, and the rules
 * they rest on: the validator's checks, the balance checks of both controlled modes, and which changes
 * do no budget work at all.
 */
class ApprovalAmtModifyJobsTest {

    // Item 901 has a pool of 1000; project 12 (control-and-adjust) already holds 100 of it.
    private static final String DATA = """
            {"budget": [{"item": 901, "org": 100, "period": "2026", "amount": 1000},
                        {"item": 901, "org": 100, "period": "2026", "project": 12, "amount": 100}],
             "data": {"bos_org": [{"id": 100, "name": "总部"}], "bd_budgetitem": [{"id": 901, "name": "设备费"}],
                      "bd_project": [{"id": 11, "name": "项目一"}, {"id": 12, "name": "项目二"}, {"id": 13, "name": "项目三"}],
                      "pmas_pro_approval": [{"id": 201, "pro": 11, "projcetbugamt": 800, "proyearbudgetamt": 300},
                                            {"id": 202, "pro": 12, "projcetbugamt": 600, "proyearbudgetamt": 100,
                                             "fundsourceentry": [{"fundsourcetype": "自有资金", "amount": 100}]}],
                      "pmas_totalbudgetctrl": [{"id": 402, "tproject": 12, "tbudgettype": "OUT", "proappamt": 600}],
                      "pmas_ybudgetctrl": [{"id": 412, "yproject": 12, "ybudgettype": "OUT", "yyear": "2026-01-01",
                                            "yearproamt": 100}],
                      "pmas_approval_amtmodify": [%s]},
             "steps": [%s]}""";

    /**
     * Every run carries all of these bills, and a step acts only on those it names. 505's extra
     * totals of 900 and 350 exceed its after amounts of 800 and 300. 506's year amount of 320
     * differs from its split of 300. 507 and 508 raise by 1100. 509 lowers 300 to 200. 510 to 512
     * have two control rows each.
     */
    private static final String BILLS = String.join(",",
            bill(501, 11, "controlandoccupy", 300, 400, 400, ""),
            bill(502, 12, "controlandadjust", 100, 250, 250, ""),
            bill(503, 11, "notcontrol", 300, 400, 400, ""),
            bill(504, 13, "notcontrol", 200, 300, 300, ""),
            bill(505, 13, "notcontrol", 200, 300, 300, ", \"prooutbudgetsumamt\": 900, \"outamount\": 350"),
            bill(506, 13, "notcontrol", 200, 300, 320, ""),
            bill(507, 13, "controlandadjust", 100, 1200, 1200, ""),
            bill(508, 13, "controlandoccupy", 100, 1200, 1200, ""),
            bill(509, 11, "controlandoccupy", 300, 200, 200, ""),
            twoRows(510, "2026-04-01"), twoRows(511, "2026-03-01"),
            twoRows(512, "2026-03-01").replace("\"splittype\": \"sumsplit\", ", ""));

    // One control row and one real budget row of item 901 raise the year amount from before to after; the
    // bill's own year amount is yearAfter and its total yearAfter + 500.
    private static String bill(long id, long project, String mode, int before, int after, int yearAfter, String extra) {
        // The arguments are: 1 id, 2 project, 3 mode, 4 before, 5 after, 6 total (yearAfter +
        // 500), 7 difference (after - before), 8 extra and 9 yearAfter. For 502 that gives a raise
        // of 150, a year amount of 250 and a total of 750.
        return """
                {"id": %1$d, "billno": "BG-%1$d", "billstatus": "A", "project": %2$d, "year": "2026-01-01",
                 "createorg": 100, "budgetcontrolmode": "%3$s", "splittype": "sumsplit", "proyearbudgetamt": %4$d,
                 "afterproyearamt": %9$d, "afterproamt": %6$d,
                 "controlinfoentry": [{"ctrloutitem": 901, "undertakeorg": 100, "undertakeperiod": "2026-03-01",
                                       "entryproid": %2$d, "entryproname": "项目", "undertakeamt": %4$d,
                                       "afterundertakeamt": %5$d}],
                 "realbudgetentry": [{"realbudgetitem": 901, "realundertakeorg": 100, "realundertakeperiod": "2026-03-01",
                                      "realproid": %2$d, "realbeforeamt": %4$d, "realundertakeamt": %5$d,
                                      "realdifferenceamt": %7$d}],
                 "fundsourceentry": [{"fundsourcetype": "财政拨款", "fundamount": %9$d, "fundsumamount": %6$d}]%8$s}"""
                .formatted(id, project, mode, before, after, yearAfter + 500, after - before, extra, yearAfter);
    }

    // A control-and-adjust bill of project 13 with no raise: a row of 0 in the given month, then its March row.
    private static String twoRows(long id, String period) {
        // The extra row has no amounts and goes in front of the March row, so only its period
        // decides whether the two rows share dimensions.
        return bill(id, 13, "controlandadjust", 300, 300, 300, "").replace("\"controlinfoentry\": [",
                "\"controlinfoentry\": [{\"ctrloutitem\": 901, \"undertakeorg\": 100, \"undertakeperiod\": \"" + period
                        + "\", \"entryproid\": 13, \"entryproname\": \"项目\"}, ");
    }

    /**
     * Each step is "operation ids" with the ids comma-separated and no spaces; "submit 501,502"
     * becomes ids [501,502], copied as text into the JSON.
     */
    private static List<StepResult> run(String... steps) throws Exception {
        StringBuilder list = new StringBuilder();
        for (String step : steps) {
            String[] s = step.split(" ");
            list.append(list.length() == 0 ? "" : ",").append("{\"entity\": \"pmas_approval_amtmodify\", \"operation\": \"")
                    .append(s[0]).append("\", \"ids\": [").append(s[1]).append("]}");
        }
        // BILLS fills the first %s and the step list the second.
        return Main.run(DATA.formatted(BILLS, list));
    }

    private static void assertAmount(int expected, BigDecimal actual) {
        // compareTo ignores scale, so 750.00 matches 750; the plain string is the failure message.
        assertEquals(0, actual.compareTo(BigDecimal.valueOf(expected)), actual.toPlainString());
    }

    private static BigDecimal available(long project) {
        return BudgetControlService.available(901L, 100L, Values.toDate("2026-03-01"), project);
    }

    private static DynamicObject record(long billId) {
        // Finds the budget record by the bill id as a string; the tests read null as no record.
        return BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                new QFilter[]{new QFilter("relatebillid", "=", String.valueOf(billId))});
    }

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void submitSavesTheRecordAndOccupiesOnlyTheRaise() throws Exception {
        StepResult submit = run("submit 501,502").get(0);

        assertTrue(submit.passed(501) && submit.passed(502), submit.toString());
        // The record holds the raise of 100 (400 - 300), not the new amount of 400.
        DynamicObject record = record(501);
        assertEquals("pmas_approval_amtmodify", record.getString("billsource"));
        assertEquals("B", record.getString("billstatus"));
        assertAmount(100, record.getDynamicObjectCollection("realbudgetentry").get(0).getBigDecimal("realundertakeamt"));
        // 501 occupies 100 of the pool; 502 moves its raise of 150 from the pool to project 12 and occupies it there.
        assertAmount(750, available(11));
        assertAmount(100, available(12));
    }

    @Test
    void unsubmitReturnsTheOccupationAndTheAdjust() throws Exception {
        // The records stay after unsubmit and go back to A, and both the occupation and the moved
        // 150 are returned.
        StepResult unsubmit = run("submit 501,502", "unsubmit 501,502").get(1);

        assertNull(unsubmit.exception, unsubmit.toString());
        assertEquals("A", record(501).getString("billstatus"));
        assertEquals("A", record(502).getString("billstatus"));
        assertAmount(1000, available(11));
        assertAmount(100, available(12));
    }

    @Test
    void auditWritesTheNewAmountsAndKeepsTheRaiseOnTheProject() throws Exception {
        // 502 must be submitted first so that its raise is adjusted and occupied before the audit.
        StepResult audit = run("submit 502", "audit 502").get(1);

        assertTrue(audit.passed(502), audit.toString());
        DynamicObject approval = load(202, "pmas_pro_approval");
        // The total of 750 is 250 + 500, and the one fund source row of 250 replaces the earlier
        // row of 100.
        assertAmount(750, approval.getBigDecimal("projcetbugamt"));
        assertAmount(250, approval.getBigDecimal("proyearbudgetamt"));
        assertEquals(1, approval.getDynamicObjectCollection("fundsourceentry").size());
        assertAmount(250, approval.getDynamicObjectCollection("fundsourceentry").get(0).getBigDecimal("amount"));
        assertAmount(750, load(12, "bd_project").getBigDecimal("proappamt"));
        assertAmount(750, load(402, "pmas_totalbudgetctrl").getBigDecimal("proappamt"));
        assertAmount(250, load(412, "pmas_ybudgetctrl").getBigDecimal("yearproamt"));
        assertEquals("C", record(502).getString("billstatus"));
        // The project now holds 250 of which the raise of 150 is occupied; the pool gave 150.
        assertAmount(100, available(12));
        // The pool stays 150 lower, at 850.
        assertAmount(850, available(0));
    }

    @Test
    void deleteRemovesTheLinkedRecord() throws Exception {
        // The delete runs after the unsubmit; the test checks that it removes the linked record.
        StepResult delete = run("submit 501", "unsubmit 501", "delete 501").get(2);

        assertTrue(delete.passed(501), delete.toString());
        assertNull(record(501));
    }

    @Test
    void submitRefusesASecondOpenChangeAnAmountUnderTheExpenseBudgetAndControlRowsOffTheYearAmount() throws Exception {
        // 503 (a second open change of project 11) first: the bills after it are still checked
        StepResult submit = run("submit 501", "submit 503,505,506").get(1);

        // 505 gets both amount errors in one list.
        assertEquals(List.of("“变更后项目立项金额”不允许小于“项目支出预算总金额”。",
                "“变更后项目立项年度金额”不允许小于“项目年度支出预算总金额”。"), submit.errors(505));
        assertEquals(List.of("“变更后承担金额之和”必须等于“变更后项目立项年度金额”。"), submit.errors(506));
        assertEquals(List.of("存在相同的项目金额变更单，不允许同时重复变更。"), submit.errors(503));
        // 503 is refused because 501 is already an open change of project 11, and it stays A.
        assertEquals("A", load(503, "pmas_approval_amtmodify").getString("billstatus"));
    }

    @Test
    void controlAndAdjustRefusesEachPairOfControlRowsWithTheSameDimensionsOnce() throws Exception {
        // 510 has an April row and a March row, 511 has two March rows, and 512 has no split type.
        StepResult submit = run("submit 510,511,512").get(0);

        assertTrue(submit.passed(510), submit.toString());
        // without a split type there are no dimensions to compare
        assertTrue(submit.passed(512), submit.toString());
        // One message for the pair, with the item, org, period and project of the repeated rows.
        assertEquals(List.of("预算分摊存在重复的维度组合：设备费预算项，总部组织，2026-03期间，项目项目。"), submit.errors(511));
    }

    @Test
    void aRaiseOverTheBalanceIsRefusedInBothControlledModes() throws Exception {
        // Control-and-adjust checks the pool before any record is written.
        StepResult adjust = run("submit 507").get(0);

        // Raise 1100 (1200 - 100) against an adjustable pool of 1000, and no record is written.
        assertEquals("预算分摊第1行可调剂余额不足：本次变更需调剂1100，可调剂余额1000，不允许提交。", adjust.exception);
        assertNull(record(507));

        // Control-and-occupy leaves the refusal to the budget service; the bill stays unsubmitted.
        StepResult occupy = run("submit 508").get(0);

        assertTrue(occupy.exception.contains("预算余额不足"), occupy.toString());
        assertEquals("A", load(508, "pmas_approval_amtmodify").getString("billstatus"));
        // Project 13's balance reads the full 1000.
        assertAmount(1000, available(13));
    }

    @Test
    void noBudgetWorkWithoutControlOrWithoutARaiseButTheAmountsAreStillWritten() throws Exception {
        // 504 is notcontrol and 509 lowers its amount, so neither writes a budget record.
        StepResult audit = run("submit 504,509", "audit 504,509").get(1);

        assertTrue(audit.passed(504) && audit.passed(509), audit.toString());
        assertNull(record(504));
        assertNull(record(509));
        assertAmount(1000, available(11));
        // 509's change still sets approval 201's year amount to 200.
        assertAmount(200, load(201, "pmas_pro_approval").getBigDecimal("proyearbudgetamt"));
        // Project 13 has no approval: only the system project takes the new amount.
        assertAmount(800, load(13, "bd_project").getBigDecimal("proappamt"));
    }
}
