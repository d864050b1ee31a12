/*
 * Checks revenue bills before bank write-off. The whole batch must share one organisation and one
 * currency; otherwise an exception aborts the operation for every bill. Each bill then runs
 * through independent checks with no early exit, so a single bill can collect several messages.
 * These cover audit status, receipts already pushed, write-off status, initialisation, roll-over
 * on the redeem bill, a positive amount and combined revenue.
 */
package kd.tmc.cim.bussiness.validate.revenue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RevenueWriteOffValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the fields read below to the base selector so that they are loaded.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("ispushrec");
        selector.add("bankwriteoffstatus");
        selector.add("isinit");
        selector.add("revenuesort");
        selector.add("isrollcapital");
        selector.add("amount");
        selector.add("combineinst");
        selector.add("redeemid");
        selector.add("currency");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Bills with no organisation or currency are left out of these sets, so a mix of one value
        // and nulls still counts as a single value.
        Set<Object> orgIds = Arrays.stream(dataEntities).filter(b -> b.getDataEntity().get("org") != null).map(b -> b.getDataEntity().getDynamicObject("org").getPkValue()).collect(Collectors.toSet());
        Set<Object> currencyIds = Arrays.stream(dataEntities).filter(b -> b.getDataEntity().get("currency") != null).map(b -> b.getDataEntity().getDynamicObject("currency").getPkValue()).collect(Collectors.toSet());
        // Throwing stops validation of the whole batch instead of marking single bills.
        if(orgIds.size() > 1){
            throw new KDBizException(ResManager.loadKDString("请选择收益组织相同的理财收益单。","RevenueWriteOffValidator_7", "tmc-cim-business",new Object[0]));
        }
        if(currencyIds.size() > 1){
            throw new KDBizException(ResManager.loadKDString("请选择币种相同的理财收益单。","RevenueWriteOffValidator_8", "tmc-cim-business",new Object[0]));
        }
        // There is no continue, so every check runs on every bill.
        for (ExtendedDataEntity extData : dataEntities) {
            DynamicObject revenueBill = extData.getDataEntity();
            if (!BillStatusEnum.isAudit(revenueBill.getString("billstatus"))) {
                addErrorMessage(extData, ResManager.loadKDString("单据状态须为已审核。","RevenueWriteOffValidator_0", "tmc-cim-business",new Object[0]));
            }
            if(revenueBill.getBoolean("ispushrec")){
                addErrorMessage(extData, ResManager.loadKDString("已生成收款单不允许核销。", "RevenueWriteOffValidator_1", "tmc-cim-business",new Object[0]));
            }
            // Write-off status A or D is accepted; any other value is rejected.
            if(!BankWriteOffStatusEnum.A.getValue().equals(revenueBill.getString("bankwriteoffstatus")) &&
                    !BankWriteOffStatusEnum.D.getValue().equals(revenueBill.getString("bankwriteoffstatus"))){
                addErrorMessage(extData, ResManager.loadKDString("核销状态须是未核销。", "RevenueWriteOffValidator_2","tmc-cim-business",new Object[0]));
            }
            if(revenueBill.getBoolean("isinit")){
                addErrorMessage(extData, ResManager.loadKDString("初始化生成的理财收益单不允许核销。", "RevenueWriteOffValidator_3","tmc-cim-business",new Object[0]));
            }
            String revenueSort = revenueBill.getString("revenuesort");
            if (RevenueSortEnum.redeem_revenue.getValue().equals(revenueSort)) {
                //赎回单开启本息续存时不允许核销
                DynamicObject redeemBill = QueryServiceHelper.queryOne("cim_redeem", "isrollcapital", new QFilter[]{new QFilter("id", "=",revenueBill.getLong("redeemid"))});
                if(EmptyUtil.isNoEmpty(redeemBill) && redeemBill.getBoolean("isrollcapital")){
                    addErrorMessage(extData, ResManager.loadKDString("赎回单开启本息续存时，不允许核销。", "RevenueWriteOffValidator_4","tmc-cim-business",new Object[0]));
                }
            }
            //校验实际收益金额须大于零
            if (revenueBill.getBigDecimal("amount").compareTo(BigDecimal.ZERO) <= 0) {
                addErrorMessage(extData, ResManager.loadKDString("实际收益金额为负数，不允许核销。", "RevenueWriteOffValidator_5","tmc-cim-business",new Object[0]));
            }
            //校验收益合并的理财收益单不允许核销
            if(revenueBill.getBoolean("combineinst")){
                addErrorMessage(extData, ResManager.loadKDString("收益合并的理财收益单不允许核销。", "RevenueWriteOffValidator_6","tmc-cim-business",new Object[0]));
            }
        }
    }
}
