/*
 * Project statuses holding both a numeric id and a code; StageStatusHelper writes the id into
 * prostatus.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目状态：id为预置的项目状态（bd_projectstatus）数据的主键，value为其编码
 */
public enum ProjectStatusEnum {

    // 审批中
    APPROVAL_IN(1001L, "approvalin"),
    // 审核不通过
    APPROVAL_FAIL(1002L, "approvalfail");

    private final Long id;

    private final String value;

    ProjectStatusEnum(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
