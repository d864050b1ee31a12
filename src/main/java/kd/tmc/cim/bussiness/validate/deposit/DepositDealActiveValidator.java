/*
 * Lets the activate-deposit operation run only on deposit bills whose bizstatus counts as manually
 * settled (isHandEnd), and adds an error to each other bill.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description 手工结清的业务单 激活存单操作校验器
 */
public class DepositDealActiveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // bizstatus is the only field the check reads.
        selector.add("bizstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedData : dataEntity) {
            DynamicObject dealDeposit = extendedData.getDataEntity();
            // Each bill is judged on its own with no batch query, so a failing bill never stops
            // the others.
            if (!FinServiceStatusEnum.isHandEnd(dealDeposit.getString("bizstatus"))) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("只有存款业务状态为“手工结清”，才能操作“激活存单”。", "DepositDealActiveValidator_0", "tmc-cim-business", new Object[0]));
            }
        }
    }

}
