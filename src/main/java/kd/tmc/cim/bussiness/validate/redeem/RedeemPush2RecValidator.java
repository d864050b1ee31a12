/*
 * Checks whether redeem bills may be pushed down to a receipt bill. Each bill is checked on its
 * own, and the checks have no continue between them. A bill can therefore collect several
 * messages: one from the shared redeem-bill helper, one for already having a receipt bill, and one
 * for its write-off status.
 */
package kd.tmc.cim.bussiness.validate.redeem;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.helper.PushRecBillVerifyHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RedeemPush2RecValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add( "billstatus" );
        selector.add( "ispushrec" );
        selector.add( "isrenewal" );
        selector.add("isinit" );
        selector.add("tradechannel");
        selector.add("bebankstatus");
        selector.add( "bankwriteoffstatus" );
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntities) {

            DynamicObject redeem = extData.getDataEntity();
            // The shared helper returns a message describing why the redeem cannot be pushed. An
            // empty result adds no error.
            String msg = PushRecBillVerifyHelper.verifyRedeemBill( redeem );

            if (EmptyUtil.isNoEmpty( msg )) {
                addErrorMessage( extData,  msg);
            }

            if (redeem.getBoolean( "ispushrec" )) {
                addErrorMessage( extData, ResManager.loadKDString("只有未生成收款单的赎回单才可以执行此操作。","RedeemPush2RecValidator_1", "tmc-cim-business"
                        ,new Object[0]) );
            }

            //如果核销状态是未核销或者已核销，才可以下推收款单
            if (!BankWriteOffStatusEnum.A.getValue().equals( redeem.getString( "bankwriteoffstatus" ) )
                    && !BankWriteOffStatusEnum.C.getValue().equals( redeem.getString( "bankwriteoffstatus" ) ) ) {
                // Reached when the status matches neither A's value nor C's value, which includes
                // a null status.
                addErrorMessage( extData, ResManager.loadKDString("核销状态须是未核销或者已核销。","RedeemPush2RecValidator_0", "tmc-cim-business"
                        ,new Object[0]));
            }
        }
    }
}
