/*
 * Reads the pmas system parameter that decides whether project approval audit runs asynchronously,
 * as a system-level value under org id 0.
 */
package kd.pmgt.pmbs.business.helper.project;

import kd.pmgt.pmbs.common.utils.SystemParamHelper;

/**
 * 项目相关的系统参数读取
 */
public class ProjectPermFilterHelper {

    // 项目立项审核是否异步更新（项目管理应用的系统参数）
    private static final String PARAM_ASYNC_AUDIT = "proapprovalasyncaudit";

    // 系统级参数，不区分组织
    private static final long SYSTEM_ORG_ID = 0L;

    private ProjectPermFilterHelper() {
    }

    /**
     * 项目立项审核是否异步执行；未设置时为false
     */
    public static boolean getProApprovalAsyncAuditSysParam() {
        // A Boolean is used as is; otherwise only "1" or "true" in any case means true, and null
        // means false.
        Object value = SystemParamHelper.getSystemParameter(PARAM_ASYNC_AUDIT, "pmas", SYSTEM_ORG_ID);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
