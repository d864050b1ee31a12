/*
 * Checks financial subscription bills before write-off. Two batch-wide rules come first: all
 * selected bills must share one org and one currency, and a breach throws and stops the whole
 * operation. Each bill is then checked on its own fields, such as audit status, pay push,
 * write-off status, service status, origin (initialization, renewal or EAS sync) and online bank
 * status. These checks add messages without stopping the loop.
 */
package kd.tmc.cim.bussiness.validate.finsubscribe;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FinSubscribeWriteOffValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Every field that validate reads is added here so that it is loaded with each data
        // entity; the org and currency fields feed the uniqueness checks.
        List<String> selector = super.getSelector();
        selector.add("isinit");
        selector.add("isrenewal");
        selector.add("billstatus");
        selector.add("finservicestatus");
        selector.add("tradechannel");
        selector.add("bebankstatus");
        selector.add("eassrcid");
        selector.add("ispushpay");
        selector.add("org");
        selector.add("currency");
        selector.add("bankwriteoffstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Bills with no org are left out of the set. For example, orgs 1, 1 and null give a set of
        // size 1, which passes; currency is handled the same way.
        Set<Object> orgIds = Arrays.stream(dataEntity).filter(b -> b.getDataEntity().get("org") != null)
                .map(b -> b.getDataEntity().getDynamicObject("org").getPkValue()).collect(Collectors.toSet());
        Set<Object> currencyIds = Arrays.stream(dataEntity).filter(b -> b.getDataEntity().get("currency") != null)
                .map(b -> b.getDataEntity().getDynamicObject("currency").getPkValue()).collect(Collectors.toSet());
        // Mixed orgs or mixed currencies throw at once and fail the whole selection, unlike the
        // per-bill messages below.
        if (orgIds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择理财公司相同的理财申购单。","FinSubscribeWriteOffValidator_8","tmc-cim-business"));
        }
        if (currencyIds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择币种相同的理财申购单。","FinSubscribeWriteOffValidator_9","tmc-cim-business"));
        }
        // Every check below runs for each bill without stopping, so one bill can collect several
        // messages.
        for (ExtendedDataEntity extData: dataEntity) {
            DynamicObject bizBill = extData.getDataEntity();
            if(!BillStatusEnum.isAudit(bizBill.getString("billstatus"))){
                addErrorMessage(extData, ResManager.loadKDString("单据状态须为已审核。","FinSubscribeWriteOffValidator_0","tmc-cim-business"));
            }

            if (bizBill.getBoolean("ispushpay")) {
                addErrorMessage(extData, ResManager.loadKDString("已生成付款单不允许核销。","FinSubscribeWriteOffValidator_1","tmc-cim-business"));
            }

            // The status must equal the value of A or of D in BankWriteOffStatusEnum; any other
            // value, null included, fails.
            if(!BankWriteOffStatusEnum.A.getValue().equals(bizBill.getString("bankwriteoffstatus"))
                    && !BankWriteOffStatusEnum.D.getValue().equals(bizBill.getString("bankwriteoffstatus"))) {
                addErrorMessage(extData, ResManager.loadKDString("核销状态须是未核销。","FinSubscribeWriteOffValidator_2","tmc-cim-business"));
            }

            if (!FinServiceStatusEnum.isSubscribeDone(bizBill.getString("finservicestatus"))) {
                addErrorMessage(extData, ResManager.loadKDString("理财业务状态须为已申购。","FinSubscribeWriteOffValidator_3","tmc-cim-business"));
            }

            // 是否数据初始化产生的申购单
            boolean isInit = bizBill.getBoolean("isinit");
            if (isInit) {
                addErrorMessage(extData, ResManager.loadKDString("初始化生成的理财申购单不允许核销。","FinSubscribeWriteOffValidator_4","tmc-cim-business"));
            }

            // 是否续期产生的申购单
            boolean isRenewal = bizBill.getBoolean("isrenewal");
            if (isRenewal) {
                addErrorMessage(extData, ResManager.loadKDString("续期生成的申购单不允许核销。","FinSubscribeWriteOffValidator_5","tmc-cim-business"));
            }

            // 是否是eas同步的数据
            if (EmptyUtil.isNoEmpty(bizBill.getString("eassrcid"))) {
                addErrorMessage(extData, ResManager.loadKDString("EAS同步过来的数据不允许核销。","FinSubscribeWriteOffValidator_6","tmc-cim-business"));
            }

            // 交易渠道是否为在线
            if (TradeChannelEnum.isOnLine(bizBill.getString("tradechannel"))
                    && !BebankStatusEnum.TS.getValue().equals(bizBill.getString("bebankstatus"))) {
                addErrorMessage(extData, ResManager.loadKDString("交易渠道为“银企互联”时，只有“在线理财办理状态”为“成功”的记录，才能允许核销。", "FinSubscribeWriteOffValidator_7", "tmc-cim-business"));
            }
        }
    }
}
