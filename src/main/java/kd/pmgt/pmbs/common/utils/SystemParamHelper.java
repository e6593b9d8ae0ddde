package kd.pmgt.pmbs.common.utils;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 系统参数工具
 */
public class SystemParamHelper {

    private SystemParamHelper() {
    }

    /**
     * 读取应用在组织下的系统参数，未设置时返回null
     *
     * @param paramName 参数标识
     * @param appNumber 应用编码，如 pmco
     * @param orgId     组织
     */
    public static Object getSystemParameter(String paramName, String appNumber, long orgId) {
        return SystemParamServiceHelper.getParameter(appNumber, orgId, paramName);
    }
}
