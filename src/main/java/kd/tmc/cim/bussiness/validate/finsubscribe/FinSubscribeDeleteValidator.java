/*
 * Blocks deleting a subscription bill unless its bank write-off status is
 * BankWriteOffStatusEnum.A. Each bill is checked on its own and gets one error when it fails.
 */
package kd.tmc.cim.bussiness.validate.finsubscribe;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;

/**
 * @Description 理财申购单-删除操作校验器
 */
public class FinSubscribeDeleteValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        // Adds bankwriteoffstatus to the parent's fields so the check below can read it.
        List<String> selector = super.getSelector();
        selector.add("bankwriteoffstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finSubscribe = dataEntity.getDataEntity();
            //核销状态为未核销方可删除
            if (!BankWriteOffStatusEnum.A.getValue().equals(finSubscribe.getString("bankwriteoffstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("核销状态须是未核销。", "FinSubscribeDeleteValidator_0", "tmc-cim-business", new Object[0]));
            }
        }
    }
}
