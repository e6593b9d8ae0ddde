package kd.pmgt.pmbs.common.utils.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编码规则工具
 */
public class CodeRuleHelper {

    private CodeRuleHelper() {
    }

    /**
     * 按实体的编码规则生成单据编号；实体无编码规则时返回空串
     *
     * @param entityNumber 实体标识
     * @param dataEntity   单据数据
     * @param orgId        组织
     */
    public static String getBillNo(String entityNumber, DynamicObject dataEntity, String orgId) {
        return CodeRuleServiceHelper.getNumber(entityNumber, dataEntity, orgId);
    }
}
