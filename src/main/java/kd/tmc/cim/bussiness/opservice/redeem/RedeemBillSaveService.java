/*
 * Saves wealth-management redemption bills. Each bill is linked to its subscription bill and
 * passed through RedeemBillHelper for source-bill relations, receivable amount and initial
 * write-off. After that, the product applications of the whole batch are written back in one call.
 */
package kd.tmc.cim.bussiness.opservice.redeem;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 理财赎回单保存
 */
public class RedeemBillSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the fields that the helper calls read or set, so they are loaded with the bill.
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("sourcebilltype");
        selector.add("sourcebillid");
        selector.add("amount");
        selector.add("redeemway");
        selector.add("isrevenue");
        selector.add("combineinst");
        selector.add("realrevenue");
        selector.add("recamount");
        selector.add("redeemapply");
        selector.add("bankwriteoffstatus");
        selector.add("initrealrevenue");
        selector.add("residuewriteoffamount");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntitie : dataEntities){
            DynamicObject finBillNoF7 = dataEntitie.getDynamicObject("finbillno");
            if (EmptyUtil.isNoEmpty(finBillNoF7)){
                TmcBotpHelper.saveRelation(CimEntityEnum.cim_finsubscribe.getValue(), (Long)finBillNoF7.getPkValue(), CimEntityEnum.cim_redeem.getValue(), (Long)dataEntitie.getPkValue());
            }
            RedeemBillHelper.dealBotpRelation(dataEntitie);
            RedeemBillHelper.setRecAmount(dataEntitie);
            RedeemBillHelper.writeOffInitAmount(dataEntitie);
        }
        // 回写产品申请单
        RedeemBillHelper.writeBackFinApply(dataEntities);
    }
}
