/*
 * Operation codes for submit and audit, matching the operation keys passed to bills.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 操作编码
 */
public enum OperationEnum {

    // 提交
    SUBMIT("submit"),
    // 审核
    AUDIT("audit");

    private final String value;

    OperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
