/*
 * Writes a project's stage code and status id onto its saved bd_project record and saves it at
 * once.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

/**
 * 项目阶段、状态更新工具
 */
public class StageStatusHelper {

    private StageStatusHelper() {
    }

    /**
     * 设置项目的阶段和状态并保存；状态为空时清空项目状态
     *
     * @param project 项目（bd_project）
     * @param stage   项目阶段
     * @param status  项目状态，可为空
     */
    public static void changeStatus(DynamicObject project, ProjectStageEnum stage, ProjectStatusEnum status) {
        if (project == null) {
            return;
        }
        // Reloads by primary key so the save writes the full stored record, not just the fields
        // the caller's object holds.
        DynamicObject sysProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
        // null clears the field; the stage stores its code, the status its id, so APPROVAL_IN
        // writes 1001.
        sysProject.set("projectstage", stage == null ? null : stage.getValue());
        sysProject.set("prostatus", status == null ? null : status.getId());
        SaveServiceHelper.save(new DynamicObject[]{sysProject});
    }
}
