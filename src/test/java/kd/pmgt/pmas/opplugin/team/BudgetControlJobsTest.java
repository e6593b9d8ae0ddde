/*
 * Every test seeds the same five 2026 expense bills into one template, runs pmas_outbudget
 * operations in order, then reads the stored bill status and the budget service's available
 * balance. Bills 301, 302 and 303 (600, 500 and 1100) compete for item 901's pool of 1000 on
 * project 11, while 311 (adjust) and 312 (occupy) each ask 300 of item 902's 800 on project 12.
 * Refusals come back as a step's exception, which run does not check, so each test reads it
 * itself.
 */
package kd.pmgt.pmas.opplugin.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Main;
import host.StepResult;
import host.Values;
import host.budget.BudgetControlService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Budget control through the expense budget jobs: occupation on submit, refusal over the
 * balance, return on unsubmit, and in control-and-adjust mode the reservation on submit that
 * audit turns into an adjust from the organisation's pool to the project.
 */
class BudgetControlJobsTest {

    // Pools of 1000 (item 901) and 800 (item 902); project 11 has a valid 2025 expense budget, project 12 none.
    private static final String DATA = """
            {"budget": [{"item": 901, "org": 100, "period": "2026", "amount": 1000},
                        {"item": 902, "org": 100, "period": "2026", "amount": 800}],
             "data": {"bos_org": [{"id": 100, "name": "总部"}],
                      "bd_budgetitem": [{"id": 901, "name": "设备费"}, {"id": 902, "name": "材料费"}],
                      "bd_project": [{"id": 11, "name": "项目一"}, {"id": 12, "name": "项目二"}],
                      "pmas_outbudget": [{"id": 300, "billno": "OB-300", "billstatus": "C", "sourcetype": "OUT",
                                          "isvalid": "1", "project": 11, "year": "2025-01-01"},
                                         %s, %s, %s, %s, %s]},
             "steps": [%s]}""";

    /**
     * One tree row, one allocation row and one real row, all at the full amount, for the given
     * item at org 100 in period March 2026.
     */
    private static String bill(long id, String mode, long project, long item, int amount) {
        return """
                {"id": %1$d, "billno": "OB-%1$d", "billstatus": "A", "sourcetype": "OUT", "project": %3$d,
                 "org": 100, "year": "2026-01-01", "budgetcontrolmode": "%2$s", "totalamount": %5$d,
                 "totalyearamt": %5$d,
                 "treeentryentity": [{"budgetitem": %4$d, "budgetitemname": "预算项", "pid": 0,
                                      "budgetamount": %5$d, "itemtotalamount": %5$d}],
                 "controlinfoentry": [{"ctrlbudgetitem": %4$d, "undertakeorg": 100, "undertakeperiod": "2026-03-01",
                                       "entryproid": %3$d, "entryproname": "项目", "currentamt": %5$d}],
                 "realbudgetentry": [{"realbudgetitem": %4$d, "realundertakeorg": 100,
                                      "realundertakeperiod": "2026-03-01", "realproid": %3$d,
                                      "realundertakeamt": %5$d}]}""".formatted(id, mode, project, item, amount);
    }

    /**
     * Steps are "<operation> <ids>" with ids comma-separated and no spaces, all on pmas_outbudget.
     */
    private static List<StepResult> run(String... steps) throws Exception {
        StringBuilder list = new StringBuilder();
        for (String step : steps) {
            String[] s = step.split(" ");
            list.append(list.length() == 0 ? "" : ",").append("{\"entity\": \"pmas_outbudget\", \"operation\": \"")
                    .append(s[0]).append("\", \"ids\": [").append(s[1]).append("]}");
        }
        // The five bills fill the template's first five slots in this order and the step list
        // fills the sixth.
        return Main.run(DATA.formatted(bill(301, "controlandoccupy", 11, 901, 600),
                bill(302, "controlandoccupy", 11, 901, 500), bill(303, "controlandoccupy", 11, 901, 1100),
                bill(311, "controlandadjust", 12, 902, 300), bill(312, "controlandoccupy", 12, 902, 300), list));
    }

    /**
     * Balance of an item at org 100 for March 2026 as seen by the given project.
     */
    private static BigDecimal available(long item, long project) {
        return BudgetControlService.available(item, 100L, Values.toDate("2026-03-01"), project);
    }

    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pmas_outbudget").getString("billstatus");
    }

    @Test
    void occupyModeSubmitOccupiesAndRefusesABillOverTheBalance() throws Exception {
        // 301 takes 600 of 1000, leaving 400, and 312 takes 300 of 800, leaving 500; 302 then asks
        // 500 against 400 and is refused with a shortfall of 100, staying in status A.
        List<StepResult> steps = run("submit 301,312", "submit 302");

        assertTrue(steps.get(0).passed(301), steps.get(0).toString());
        assertEquals("B", status(301));
        // the first expense budget of a project occupies too
        assertEquals(0, available(902, 12).compareTo(new BigDecimal(500)));
        String refusal = steps.get(1).exception;
        assertTrue(refusal != null && refusal.contains("第1行预算余额不足") && refusal.contains("差额 100"), steps.get(1).toString());
        assertEquals("A", status(302));
        assertEquals(0, available(901, 11).compareTo(new BigDecimal(400)));
    }

    @Test
    void unsubmitGivesTheOccupationBack() throws Exception {
        // Once unsubmit gives back both 600 and 300, 302's 500 fits: 1000 - 500 = 500 on item 901,
        // and item 902 is back at 800.
        List<StepResult> steps = run("submit 301,312", "unsubmit 301,312", "submit 302");

        assertNull(steps.get(1).exception, steps.get(1).toString());
        assertTrue(steps.get(2).passed(302), steps.get(2).toString());
        assertEquals(0, available(901, 11).compareTo(new BigDecimal(500)));
        assertEquals(0, available(902, 12).compareTo(new BigDecimal(800)));
    }

    @Test
    void sameYearSubmitReplacesTheValidBillsOccupationAndKeepsItWhenRefused() throws Exception {
        // Once 301 is audited it is the project's valid 2026 budget: a later bill of that year
        // occupies in its place, and a refused one leaves 301's occupation held.
        List<StepResult> steps = run("submit 301", "audit 301", "submit 303");

        // 303 asks 1100 against the 1000 that 301's 600 would free, so it falls short by 100, and
        // 301's occupation stays, leaving 400.
        assertTrue(steps.get(2).exception.contains("差额 100"), steps.get(2).toString());
        assertEquals(0, available(901, 11).compareTo(new BigDecimal(400)));

        // 302's 500 takes the place of 301's 600, so the balance is 1000 - 500 = 500.
        steps = run("submit 301", "audit 301", "submit 302");

        assertTrue(steps.get(2).passed(302), steps.get(2).toString());
        assertEquals(0, available(901, 11).compareTo(new BigDecimal(500)));
    }

    @Test
    void adjustModeReservesOnSubmitAndAuditMovesThePoolToTheProject() throws Exception {
        // Submit under controlandadjust reserves 311's 300, so project 12 sees 800 - 300 = 500.
        run("submit 311");

        assertEquals(0, available(902, 12).compareTo(new BigDecimal(500)));

        // After audit, the read with project 0 shows 500 and project 12 now sees 300.
        List<StepResult> steps = run("submit 311", "audit 311");

        assertTrue(steps.get(1).passed(311), steps.get(1).toString());
        assertEquals("C", status(311));
        assertEquals(0, available(902, 0).compareTo(new BigDecimal(500)));
        assertEquals(0, available(902, 12).compareTo(new BigDecimal(300)));
    }
}
