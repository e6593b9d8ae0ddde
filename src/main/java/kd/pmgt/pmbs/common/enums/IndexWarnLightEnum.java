/*
 * Indicator warning results, pass or no pass, as lowercase codes.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 指标预警灯
 */
public enum IndexWarnLightEnum {

    // 通过
    PASS("pass"),
    // 不通过
    NO_PASS("nopass");

    private final String value;

    IndexWarnLightEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
