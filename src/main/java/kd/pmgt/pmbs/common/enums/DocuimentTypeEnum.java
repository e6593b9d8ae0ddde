/*
 * Investment plan bill kinds: annual declaration and special investment declaration codes.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 投资计划单据类型
 */
public enum DocuimentTypeEnum {

    // 年度投资计划申报
    DECLARE("declare"),
    // 专项投资申报
    SPEDECLARE("spedeclare");

    private final String value;

    DocuimentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
