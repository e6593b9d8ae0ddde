/*
 * Bill status codes, B for submitted and C for audited, as matched against billstatus.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {

    // 已提交
    UNCHECKED("B"),
    // 已审核
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
