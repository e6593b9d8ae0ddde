/*
 * Ways the overall budget controls year budgets: none, strict or reminder, as lowercase codes.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 总体预算控制年度预算的方式
 */
public enum OverallCtrlYearEnums {

    // 不控制
    UN_CTRL("unctrl"),
    // 严格控制
    STRICT_CTRL("strictctrl"),
    // 提示控制
    REMIND_CTRL("remindctrl");

    private final String value;

    OverallCtrlYearEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
