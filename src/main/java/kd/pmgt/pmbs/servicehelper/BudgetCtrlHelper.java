package kd.pmgt.pmbs.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import host.budget.BudgetControlService;
import host.budget.BudgetControlService.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;

/**
 * 企业预算控制服务调用：预算记录的占用（BgControlService.requestBudget）、返还（BgControlService.returnBudget）
 * 以及单据的预算调剂接口。每次调用记录调用方的说明和服务的应答；服务拒绝时抛出带有其原因的 KDBizException。
 */
public class BudgetCtrlHelper {
    private static final Log logger = LogFactory.getLog(BudgetCtrlHelper.class);

    private BudgetCtrlHelper() {
    }

    /**
     * 占用预算：按已保存的预算记录的实际支出预算明细（realbudgetentry）占用，替换该记录原有的占用
     *
     * @param budgetRecord 预算记录
     * @param entityName   预算记录的实体标识
     * @param operation    占用操作
     * @param isControl    是否控制余额，控制时余额不足则拒绝
     * @param message      调用说明
     */
    public static void requestBudget(DynamicObject budgetRecord, String entityName, String operation, boolean isControl, String message) {
        // The service reads the record as saved, whatever fields the caller loaded.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(budgetRecord.getPkValue(), entityName);
        if (record == null) {
            record = budgetRecord;
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject entry : record.getDynamicObjectCollection("realbudgetentry")) {
            rows.add(new Row(entry.getLong("realbudgetitem_id"), entry.getLong("realundertakeorg_id"),
                    entry.getDate("realundertakeperiod"), entry.getLong("realproid"), entry.getBigDecimal("realundertakeamt")));
        }
        answer(message, BudgetControlService.request(entityName, record.getLong("id"), operation, isControl, rows));
    }

    /**
     * 返还预算：返还预算记录占用的全部金额
     *
     * @param budgetRecord 预算记录
     * @param entityName   预算记录的实体标识
     * @param operation    返还操作
     * @param message      调用说明
     */
    public static void returnBudget(DynamicObject budgetRecord, String entityName, String operation, String message) {
        answer(message, BudgetControlService.returnBudget(entityName, budgetRecord.getLong("id"), operation));
    }

    /**
     * 预算调剂接口：提交、审核时按预算分摊明细（controlinfoentry）把金额从组织的预算调剂到项目，反审核时撤回
     *
     * @param bill     单据（立项、立项金额变更、支出预算）
     * @param ctrlEnum 调用时点
     */
    public static void invokeAdjustInterface(DynamicObject bill, BudgetCtrlEnum ctrlEnum) {
        String entityName = bill.getDataEntityType().getName();
        // An expense budget names its item ctrlbudgetitem and adjusts the amount it adds this time
        // (currentamt); an amount change adjusts only the difference to what its approval adjusted.
        boolean isOutBudget = "pmas_outbudget".equals(entityName);
        boolean isChange = "pmas_approval_amtmodify".equals(entityName);
        List<Row> rows = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("controlinfoentry")) {
            BigDecimal amount = entry.getBigDecimal(isOutBudget ? "currentamt" : "undertakeamt");
            if (isChange) {
                amount = entry.getBigDecimal("afterundertakeamt").subtract(amount);
            }
            rows.add(new Row(entry.getLong(isOutBudget ? "ctrlbudgetitem_id" : "ctrloutitem_id"),
                    entry.getLong("undertakeorg_id"), entry.getDate("undertakeperiod"), entry.getLong("entryproid"), amount));
        }
        String billNo = bill.getString("billno");
        String message = String.format(ResManager.loadKDString("单据“%1$s”调用企业预算“预算调剂接口”，调剂操作%2$s：",
                "BudgetCtrlHelper_0", "pmgt-pmas-opplugin"), billNo, ctrlEnum.getValue());
        answer(message, BudgetControlService.adjust(entityName, billNo, ctrlEnum.getValue(), rows));
    }

    // Logs the call with the service's answer; a reason means the service refused.
    private static void answer(String message, String reason) {
        if (reason == null) {
            logger.info(message + ResManager.loadKDString("成功。", "BudgetCtrlHelper_1", "pmgt-pmas-opplugin"));
            return;
        }
        logger.error(message + reason);
        throw new KDBizException(reason);
    }
}
