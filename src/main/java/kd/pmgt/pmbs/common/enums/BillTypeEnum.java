/*
 * Bill kinds, new or adjust, with uppercase codes returned by getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据类型：新增或调整
 */
public enum BillTypeEnum {

    // 新增
    NEW("NEW"),
    // 调整
    ADJUST("ADJUST");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
