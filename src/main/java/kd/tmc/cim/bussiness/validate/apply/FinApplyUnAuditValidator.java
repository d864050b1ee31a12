/*
 * Blocks un-auditing of financial apply bills (cim_finapply) that already have a downstream bill
 * that is not in saved status. validate runs two passes. Bills whose applytype equals the purchase
 * value are checked against cim_finsubscribe targets, and all other bills against cim_redeem
 * targets. Each pass splits the batch by applytype, records an error on each blocked bill and
 * returns the rest, so purchase bills that passed the first pass go through the second unchanged.
 * In each pass the source ids go to TmcBotpHelper.getDirtTargetBillMsgMap with a
 * billstatus-not-saved filter, and a non-empty message for an id marks that bill as blocked.
 */
package kd.tmc.cim.bussiness.validate.apply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinApplyTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 申请单反审核操作校验器：下游存在非暂存的申购单或赎回单时不允许反审核
 */
public class FinApplyUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds applytype to the fields loaded for each bill, since both passes split the batch on
        // it.
        List<String> selector = super.getSelector();
        selector.add("applytype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The first pass returns the non-purchase bills plus the purchase bills it did not block,
        // and the second pass takes that list, so a bill that already has an error is not checked
        // again.
        List<ExtendedDataEntity> dataEntityList = validateDownStreamFinsub(dataEntity);
        validateDownStreamRedeem(dataEntityList);
    }

    private List<ExtendedDataEntity> validateDownStreamRedeem(List<ExtendedDataEntity> dataEntityList) {
        //非申购类申请：下游存在非暂存的赎回单时拦截
        List<ExtendedDataEntity> purchaseList = dataEntityList.stream()
                .filter(r -> FinApplyTypeEnum.PURCHASE.getValue().equals(r.getDataEntity().getString("applytype")))
                .collect(Collectors.toList());
        // Any bill whose applytype differs from the purchase value, including a null applytype,
        // lands here and is treated as a redeem-side bill.
        List<ExtendedDataEntity> redeemList = dataEntityList.stream()
                .filter(r -> !FinApplyTypeEnum.PURCHASE.getValue().equals(r.getDataEntity().getString("applytype")))
                .collect(Collectors.toList());

        // With no redeem-side bills there is nothing to query, so the purchase bills are passed
        // through as they are.
        if (EmptyUtil.isEmpty(redeemList)) {
            return purchaseList;
        }
        List<ExtendedDataEntity> resultList = new ArrayList<>(purchaseList);

        List<Long> finApplyIdList = redeemList.stream()
                .map(r -> r.getDataEntity())
                .map(r -> r.getLong("id"))
                .collect(Collectors.toList());
        Set<String> includeTargetEntitys = new HashSet<>(8);
        includeTargetEntitys.add("cim_redeem");
        Map<String, QFilter> filterMap = new HashMap<>(8);
        // Redeem bills still in saved status are excluded by this filter, so only downstream
        // redeem bills past that status block the un-audit.
        filterMap.put("cim_redeem", new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()));
        Map<Long, String> targetBillMsgMap = TmcBotpHelper.getDirtTargetBillMsgMap("cim_finapply", finApplyIdList, null, includeTargetEntitys, filterMap);
        for (ExtendedDataEntity extData : redeemList) {
            DynamicObject finApply = extData.getDataEntity();
            // Example: if apply 1001 has an audited cim_redeem bill, the map holds a message under
            // 1001, that message becomes the error, and 1001 is left out of the result.
            String msg = targetBillMsgMap.get(finApply.getLong("id"));
            if (EmptyUtil.isNoEmpty(msg)) {
                this.addErrorMessage(extData, msg);
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }

    private List<ExtendedDataEntity> validateDownStreamFinsub(ExtendedDataEntity[] dataEntity) {
        //申购类申请：下游存在非暂存的申购单时拦截
        List<ExtendedDataEntity> purchaseList = Arrays.stream(dataEntity)
                .filter(r -> FinApplyTypeEnum.PURCHASE.getValue().equals(r.getDataEntity().getString("applytype")))
                .collect(Collectors.toList());
        List<ExtendedDataEntity> redeemList = Arrays.stream(dataEntity)
                .filter(r -> !FinApplyTypeEnum.PURCHASE.getValue().equals(r.getDataEntity().getString("applytype")))
                .collect(Collectors.toList());

        if (EmptyUtil.isEmpty(purchaseList)) {
            return redeemList;
        }
        // The result starts with the redeem-side bills untouched, so the second pass can still
        // check them.
        List<ExtendedDataEntity> resultList = new ArrayList<>(redeemList);

        List<Long> finApplyIdList = purchaseList.stream().map(r -> r.getDataEntity()).map(r -> r.getLong("id")).collect(Collectors.toList());
        Set<String> includeTargetEntitys = new HashSet<>(8);
        includeTargetEntitys.add("cim_finsubscribe");
        Map<String, QFilter> filterMap = new HashMap<>(8);
        filterMap.put("cim_finsubscribe", new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()));
        Map<Long, String> targetBillMsgMap = TmcBotpHelper.getDirtTargetBillMsgMap("cim_finapply", finApplyIdList, null, includeTargetEntitys, filterMap);
        for (ExtendedDataEntity extData : purchaseList) {
            DynamicObject finApply = extData.getDataEntity();
            String msg = targetBillMsgMap.get(finApply.getLong("id"));
            if (EmptyUtil.isNoEmpty(msg)) {
                this.addErrorMessage(extData, msg);
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }

}
