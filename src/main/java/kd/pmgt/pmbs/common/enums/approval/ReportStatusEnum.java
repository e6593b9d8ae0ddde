/*
 * Report approval states: in approval, pass, fail or rejected, as lowercase codes.
 */
package kd.pmgt.pmbs.common.enums.approval;

/**
 * 上报审批状态
 */
public enum ReportStatusEnum {

    // 审批中
    IS_REPORT("isreport"),
    // 通过
    PASS("pass"),
    // 不通过
    FAIL("fail"),
    // 驳回
    REJECT("reject");

    private final String value;

    ReportStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
