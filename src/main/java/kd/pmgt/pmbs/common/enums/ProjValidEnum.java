/*
 * Goal version states; a newer version leaves older ones marked invalid.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目目标版本状态
 */
public enum ProjValidEnum {

    // 有效
    VALID("valid"),
    // 失效
    INVALID("invalid");

    private final String value;

    ProjValidEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
