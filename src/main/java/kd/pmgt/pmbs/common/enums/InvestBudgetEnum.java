/*
 * Investment amount control modes set per project kind: strict control refuses, reminder control
 * only warns.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 投资金额控制方式（项目区分控制设置）
 */
public enum InvestBudgetEnum {

    // 严格控制
    STRICT_CONTROL("strictcontrol"),
    // 提示控制
    REMINDER_CONTROL("remindercontrol");

    private final String value;

    InvestBudgetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
