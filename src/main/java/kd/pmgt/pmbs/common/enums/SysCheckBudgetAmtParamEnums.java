/*
 * Values of the budget amount check system parameter; only the disallow value is named.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 系统参数：预算金额校验
 */
public enum SysCheckBudgetAmtParamEnums {

    // 不允许
    UNALLOW("unallow");

    private final String value;

    SysCheckBudgetAmtParamEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
