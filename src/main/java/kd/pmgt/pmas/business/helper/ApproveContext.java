/*
 * Mutable holder that passes a project approval bill and its system project together; both fields
 * start null and change only through the setters.
 */
package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目立项审核上下文：立项单与其系统项目
 */
public class ApproveContext {
    /**
     * 项目立项单
     */
    private DynamicObject approvePro;

    /**
     * 系统项目（bd_project）
     */
    private DynamicObject sysPro;

    public DynamicObject getApprovePro() {
        return approvePro;
    }

    public void setApprovePro(DynamicObject approvePro) {
        this.approvePro = approvePro;
    }

    public DynamicObject getSysPro() {
        return sysPro;
    }

    public void setSysPro(DynamicObject sysPro) {
        this.sysPro = sysPro;
    }
}
