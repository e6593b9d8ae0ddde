/*
 * Enterprise budget control modes: no control, control and occupy, or control and adjust, as
 * string codes.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 企业预算控制方式
 */
public enum BudgetCtlModeEnum {

    // 不控制
    NOTCONTROL("notcontrol"),
    // 控制并占用
    CONTROLANDOCCUPY("controlandoccupy"),
    // 控制并调整
    CONTROLANDADJUST("controlandadjust");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
