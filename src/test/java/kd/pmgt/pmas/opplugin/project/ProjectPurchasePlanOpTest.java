/*
 * Runs a JSON scenario through the host and checks its first step, a submit of two purchase plans.
 * Plan 101 passes and its stored status becomes B. Plan 102 is refused with an error naming the
 * 50000 limit and keeps status A.
 */
package kd.pmgt.pmas.opplugin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Main;
import host.StepResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A purchase plan is submitted only while its total stays within the purchase share of the budget.
 */
class ProjectPurchasePlanOpTest {
    @Test
    void submitPassesAtTheLimitAndFailsAboveIt() throws Exception {
        // The path is resolved against the working directory, so the test must run where stubs/ is
        // found; UTF-8 decoding keeps the Chinese expected message comparable.
        List<StepResult> steps = Main.run(new String(Files.readAllBytes(Paths.get("stubs/example.json")), "UTF-8"));

        StepResult submit = steps.get(0);
        assertTrue(submit.passed(101L));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(101L, "pmas_purchaseplan").getString("billstatus"));
        assertFalse(submit.passed(102L));
        assertTrue(submit.errors(102L).get(0).contains("机房改造采购的采购金额不允许大于50000"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(102L, "pmas_purchaseplan").getString("billstatus"));
    }
}
