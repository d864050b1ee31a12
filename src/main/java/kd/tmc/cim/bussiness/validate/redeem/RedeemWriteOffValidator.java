/*
 * Checks a batch of financial redeem bills before bank write-off. getSelector extends the parent's
 * field list so that every field validate reads is loaded. validate first applies batch-wide rules
 * that throw and abort the whole operation when the bills span more than one org or currency. It
 * then walks each bill and records per-bill error messages, so one bill can collect several
 * messages while the other bills are still checked.
 */
package kd.tmc.cim.bussiness.validate.redeem;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class RedeemWriteOffValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The parent's list is extended in place; each name added here is a field that validate
        // reads.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("ispushrec");
        selector.add("bankwriteoffstatus");
        selector.add("isrenewal");
        selector.add("isinit");
        selector.add("tradechannel");
        selector.add("bebankstatus");
        selector.add("currency");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        // Builds the sets of distinct org and currency primary keys across the batch; bills whose
        // org or currency is null are left out, so they never trigger the mismatch errors. For
        // example, orgs 1, 1 and 2 give the set {1, 2}, whose size 2 throws.
        Set<Object> orgIds = Arrays.stream(dataEntities).filter(b -> b.getDataEntity().get("org") != null).map(b -> b.getDataEntity().getDynamicObject("org").getPkValue()).collect(Collectors.toSet());
        Set<Object> currencyIds = Arrays.stream(dataEntities).filter(b -> b.getDataEntity().get("currency") != null).map(b -> b.getDataEntity().getDynamicObject("currency").getPkValue()).collect(Collectors.toSet());
        // Throwing rather than calling addErrorMessage rejects the whole batch at once, before any
        // per-bill check runs.
        if (orgIds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择赎回组织相同的理财赎回单。", "RedeemWriteOffValidator_6", "tmc-cim-business", new Object[0]));
        }
        if (currencyIds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择币种相同的理财赎回单。", "RedeemWriteOffValidator_7", "tmc-cim-business", new Object[0]));
        }

        // The checks below are independent and none stops the loop, so a bill failing several
        // rules gets one message per rule.
        for (ExtendedDataEntity extData : dataEntities) {
            DynamicObject redeem = extData.getDataEntity();


            if (!BillStatusEnum.isAudit(redeem.getString("billstatus"))) {
                addErrorMessage(extData, ResManager.loadKDString("单据状态须为已审核。", "RedeemWriteOffValidator_0", "tmc-cim-business", new Object[0]));
            }
            if (redeem.getBoolean("ispushrec")) {
                addErrorMessage(extData, ResManager.loadKDString("已生成收款单不允许核销。", "RedeemWriteOffValidator_1", "tmc-cim-business", new Object[0]));
            }
            // Passes only when the write-off status equals the value of BankWriteOffStatusEnum A
            // or D; any other value, including null, adds the error.
            if (!BankWriteOffStatusEnum.A.getValue().equals(redeem.getString("bankwriteoffstatus"))
            && !BankWriteOffStatusEnum.D.getValue().equals(redeem.getString("bankwriteoffstatus"))) {
                addErrorMessage(extData, ResManager.loadKDString("核销状态须是未核销。", "RedeemWriteOffValidator_2", "tmc-cim-business", new Object[0]));
            }
            if (redeem.getBoolean("isrenewal")) {
                addErrorMessage(extData, ResManager.loadKDString("已开启理财续期，不允许核销。", "RedeemWriteOffValidator_3", "tmc-cim-business", new Object[0]));
            }
            if (redeem.getBoolean("isinit")) {
                addErrorMessage(extData, ResManager.loadKDString("初始化生成的赎回单不允许核销。", "RedeemWriteOffValidator_4", "tmc-cim-business", new Object[0]));
            }
            // 交易渠道为“银企互联”时，只有“在线理财办理状态”为“成功”的记录，才能允许核销。
            if (TradeChannelEnum.isOnLine(redeem.getString("tradechannel")) && !BebankStatusEnum.TS.getValue().equals(redeem.getString("bebankstatus"))) {
                // For online-channel bills, any bebankstatus other than the BebankStatusEnum TS
                // value, including an empty one, is rejected; bills on other channels skip this
                // check.
                addErrorMessage(extData, ResManager.loadKDString("交易渠道为“银企互联”时，只有“在线理财办理状态”为“成功”的记录，才能允许核销。", "RedeemWriteOffValidator_5", "tmc-cim-business", new Object[0]));
            }
        }
    }
}
