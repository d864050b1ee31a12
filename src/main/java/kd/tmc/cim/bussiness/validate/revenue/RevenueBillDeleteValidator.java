/*
 * Blocks deletion of revenue bills unless their write-off status is the BankWriteOffStatusEnum A
 * value; getSelector adds that field to the parent's list, and validate records one error per
 * failing bill without stopping the loop.
 */
package kd.tmc.cim.bussiness.validate.revenue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;

public class RevenueBillDeleteValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bankwriteoffstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject revenue = dataEntity.getDataEntity();
            // A null status never equals the A value, so a bill with no status is also rejected.
            if (!BankWriteOffStatusEnum.A.getValue().equals(revenue.getString("bankwriteoffstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("核销状态须是未核销。", "RevenueBillDeleteValidator_0", "tmc-cim-business", new Object[0]));
            }
        }
    }
}
