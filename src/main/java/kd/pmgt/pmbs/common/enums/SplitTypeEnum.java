/*
 * Budget split modes: by total amount, by budget amount, or by summary.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算分摊方式
 */
public enum SplitTypeEnum {

    // 按总金额分摊
    TOTALAMTSPLIT("totalamtsplit"),
    // 按预算金额分摊
    BUDGETAMTSPLIT("budgetamtsplit"),
    // 按汇总分摊
    SUMSPLIT("sumsplit");

    private final String value;

    SplitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
