/*
 * Checks subscription bills before they are pushed down to payment bills. For each bill it first
 * calls PushPayBillVerifyHelper.verifyFinsubBill, whose non-empty return is the error text. It
 * then requires the bank write-off status to be BankWriteOffStatusEnum.A or C. Both checks run on
 * every bill, so one bill can get two messages.
 */
package kd.tmc.cim.bussiness.validate.finsubscribe;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.helper.PushPayBillVerifyHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 理财申购单-下推付款单操作校验器
 */
public class FinSubscribePushPayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the fields that the helper and the write-off check read from each bill.
        List<String> selector = super.getSelector();
        selector.add("isinit");
        selector.add("isrenewal");
        selector.add("billstatus");
        selector.add("finservicestatus");
        selector.add("tradechannel");
        selector.add("bebankstatus");
        selector.add("eassrcid");
        selector.add("bankwriteoffstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject finBill = extData.getDataEntity();
            //校验申购单是否允许下推付款单
            String errMsg = PushPayBillVerifyHelper.verifyFinsubBill(finBill);
            // An empty message means the helper found nothing to block. No continue follows, so
            // the write-off check still runs.
            if (EmptyUtil.isNoEmpty(errMsg)) {
                this.addErrorMessage(extData, errMsg);
            }

            //核销状态为未核销或已核销方可下推
            if (!BankWriteOffStatusEnum.A.getValue().equals(finBill.getString("bankwriteoffstatus")) &&
                    !BankWriteOffStatusEnum.C.getValue().equals(finBill.getString("bankwriteoffstatus"))) {
                addErrorMessage(extData, ResManager.loadKDString("核销状态须是未核销或者已核销。", "FinSubscribePushPayValidator_0", "tmc-cim-business", new Object[0]));
            }

        }
    }

}
