/*
 * Approval (ratification) states: ongoing, pass or fail, as lowercase codes.
 */
package kd.pmgt.pmbs.common.enums.approval;

/**
 * 核准状态
 */
public enum ApprovalStatusEnum {

    // 核准中
    ONGOING("ongoing"),
    // 核准通过
    PASS("pass"),
    // 核准不通过
    FAIL("fail");

    private final String value;

    ApprovalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
