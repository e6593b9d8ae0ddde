/*
 * Budget stage constants, each holding a stage base-data code used for lookups.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算阶段（预算阶段基础资料的编码）
 */
public enum BudgetStageEnum {

    // 可研阶段预算
    PREINSTALL_2("PREINSTALL_2");

    private final String value;

    BudgetStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
