/*
 * Task major type constants, each holding a major type base-data code.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 任务专业类型（专业类型基础资料的编码）
 */
public enum MajorTypeEnum {

    // 可研阶段启动会
    FEASIBILITYSTUDY_S("FEASIBILITYSTUDY_S");

    private final String value;

    MajorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
