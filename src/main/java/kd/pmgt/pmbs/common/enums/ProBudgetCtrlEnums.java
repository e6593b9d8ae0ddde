/*
 * The two old project budget control modes; checkIsNewProBudgetCtrl treats any other value as new
 * control.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目预算控制口径
 */
public enum ProBudgetCtrlEnums {

    // 控制总体预算
    CTRL_OVERALLBUDGET("ctrloverallbudget"),
    // 控制年度预算合计
    CTRL_SUMYEARBUDGET("ctrlsumyearbudget");

    private final String value;

    ProBudgetCtrlEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
