/*
 * Project budget control modes using the same codes as the overall-control-year modes, with a
 * lookup by stored code.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目预算控制方式（与总体预算控制年度预算的方式取值相同）
 */
public enum ProjectCtrlBudgetEnums {

    // 不控制
    UN_CTRL("unctrl"),
    // 严格控制
    STRICT_CTRL("strictctrl"),
    // 提示控制
    REMIND_CTRL("remindctrl");

    private final String value;

    ProjectCtrlBudgetEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按取值查找枚举，无匹配时返回null
     */
    public static ProjectCtrlBudgetEnums getEnumByValue(String value) {
        // Linear scan over the constants; a null or unknown code returns null.
        for (ProjectCtrlBudgetEnums item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
