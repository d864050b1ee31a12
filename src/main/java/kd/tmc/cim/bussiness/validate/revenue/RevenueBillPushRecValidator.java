/*
 * Checks revenue bills before a receipt bill is pushed from them. For each bill, validate combines
 * the shared checks of PushRecBillVerifyHelper.verifyRevenueBill with two local rules, adding one
 * error message per failed rule. getSelector loads fields that are not read in this class, such as
 * amount and redeemid, alongside the ones checked here.
 */
package kd.tmc.cim.bussiness.validate.revenue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.helper.PushRecBillVerifyHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RevenueBillPushRecValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("revenuesort");
        selector.add("billstatus");
        selector.add("ispushrec");
        selector.add("combineinst");
        selector.add("amount");
        selector.add("isinit");
        selector.add("redeemid");
        selector.add("bankwriteoffstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extData : extendedDataEntities) {
            DynamicObject revenueBill = extData.getDataEntity();
            // The helper returns an error text or an empty value, and only a non-empty text is
            // recorded. The local checks still run afterwards, so a bill can get several messages.
            String errMsg = PushRecBillVerifyHelper.verifyRevenueBill(revenueBill);
            if (EmptyUtil.isNoEmpty(errMsg)) {
                addErrorMessage(extData, errMsg);
            }
            if (revenueBill.getBoolean("ispushrec")) {
                addErrorMessage(extData, ResManager.loadKDString("只有未生成收款单的收益单才可以执行此操作。", "RevenueBillPushRecValidator_1", "tmc-cim-business", new Object[0]));
            }
            // Unlike the delete check, this accepts either the A or the C write-off status value;
            // anything else, including null, is rejected.
            if (!BankWriteOffStatusEnum.A.getValue().equals(revenueBill.getString("bankwriteoffstatus"))
                    && !BankWriteOffStatusEnum.C.getValue().equals(revenueBill.getString("bankwriteoffstatus"))) {
                addErrorMessage(extData, ResManager.loadKDString("核销状态须是未核销或者已核销。", "RevenueBillPushRecValidator_0", "tmc-cim-business", new Object[0]));
            }
        }
    }
}
