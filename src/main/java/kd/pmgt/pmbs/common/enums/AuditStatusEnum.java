/*
 * Approval states, each carrying the lowercase code that getValue returns for comparisons.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 审批状态
 */
public enum AuditStatusEnum {

    // 审批中
    AUDITING("auditing"),
    // 已审核
    AUDITED("audited"),
    // 已驳回
    REJECTED("rejected");

    private final String value;

    AuditStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
