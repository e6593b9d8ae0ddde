/*
 * Blocks submitting a purchase plan whose total amount exceeds the project budget times the
 * purchase control percentage. For example, a scale of 30 with a budget of 1,000,000 gives 0.3 ×
 * 1,000,000 = 300,000. A total of 300,001 is rejected with a message naming the bill and the
 * limit, while 300,000 passes. Other operation keys are not checked.
 */
package kd.pmgt.pmas.opplugin.project;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class ProjectPurchasePlanOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("purchasescale");
        e.getFieldKeys().add("projectbugamt");
        e.getFieldKeys().add("totalamount");
        e.getFieldKeys().add("billname");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String key = this.getOperateKey();
                if ("submit".equalsIgnoreCase(key)) {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();

                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject entity = dataEntity.getDataEntity();
                        BigDecimal purchaseScale = entity.getBigDecimal("purchasescale");
                        BigDecimal projectBugamt = entity.getBigDecimal("projectbugamt");
                        BigDecimal totalAmount = entity.getBigDecimal("totalamount");
                        // The scale is a percentage; dividing by 100 always has an exact decimal
                        // result, so the unscaled divide cannot throw.
                        BigDecimal purchaseAmount = purchaseScale.divide(BigDecimal.valueOf(100)).multiply(projectBugamt);

                        // Strictly greater fails, so a total equal to the limit passes; compareTo
                        // ignores scale, so 300000 and 300000.00 count as equal.
                        if (totalAmount.compareTo(purchaseAmount) > 0) {
                            //单据：%1$s的采购金额不允许大于%2$s（项目立项金额*采购费用控制比例），请修改后提交。
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据：%1$s的采购金额不允许大于%2$s（项目立项金额*采购费用控制比例），请修改后提交。", "ProjectPurchasePlanOp_1", "pmgt-pmas-opplugin", new Object[0]), entity.getString("billname"), purchaseAmount));
                        }
                    }
                }
            }
        });
    }
}
