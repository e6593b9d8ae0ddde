/*
 * Enable state with a single constant whose code is "1".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 启用状态
 */
public enum EnableEnum {

    // 可用
    ENABLE("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
