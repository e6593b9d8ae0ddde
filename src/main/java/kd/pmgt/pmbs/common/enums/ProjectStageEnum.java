/*
 * Project stage constants; StageStatusHelper writes the code into the project's stage field.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目阶段
 */
public enum ProjectStageEnum {

    // 可研阶段
    FEASIBILITYSTUDYSTAGE_S("FEASIBILITYSTUDYSTAGE_S");

    private final String value;

    ProjectStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
