/*
 * Points at which the budget adjust call is made; BudgetCtrlHelper puts the code in its log
 * message.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算控制接口的调用时点
 */
public enum BudgetCtrlEnum {

    // 提交
    SUBMIT("submit"),
    // 审核
    AUDIT("audit"),
    // 反审核
    UNAUDIT("unaudit");

    private final String value;

    BudgetCtrlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
