/*
 * Checks deposit apply bills before un-audit. validate first blocks each online bill that already
 * has a bank status. For the continued-deposit apply type it also blocks bills whose linked
 * deposit has a bizstatus that counts as subscribe-end. Bills that pass both checks go to
 * isExistsDownstreamBill, which asks TmcBotpHelper.getDirtTargetBillMsgMap for messages about
 * cim_release and cim_noticerelease bills not in saved status, and blocks each bill that gets a
 * non-empty message.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 存款申请单反审操作操作校验器
 */
public class DepositApplyUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // id is loaded for the downstream lookup, and deposit is loaded to read the bizstatus of
        // the linked deposit bill.
        selector.add("id");
        selector.add("tradechannel");
        selector.add("bebankstatus");
        selector.add("applytype");
        selector.add("deposit");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject depositApplyBill = extendData.getDataEntity();
            String tradeChannel = depositApplyBill.getString("tradechannel");
            String beBankStat = depositApplyBill.getString("bebankstatus");
            // Only an online bill with some bebankstatus value is blocked, and offline bills skip
            // this check whatever their bank status.
            if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel) && EmptyUtil.isNoEmpty(beBankStat)) {
                this.addErrorMessage(extendData, ResManager.loadKDString("已经提交银企直联不允许反审核。", "DepositApplyUnAuditValidator_1", "tmc-cim-business", new Object[0]));
                continue;
            }
            // Only continued-deposit applies check the linked deposit, and a missing deposit
            // passes an empty status string to isSubscribeEnd.
            if (DepositApplyTypeEnum.SUBSIST.getValue().equals(depositApplyBill.getString("applytype"))) {
                //续存
                String depositBizStat = Optional.ofNullable(depositApplyBill.getDynamicObject("deposit"))
                        .map(r -> r.getString("bizstatus"))
                        .orElse("");
                if (FinServiceStatusEnum.isSubscribeEnd(depositBizStat)) {
                    this.addErrorMessage(extendData, ResManager.loadKDString("存款单存款业务状态为已解活，不允许反审核。", "DepositApplyUnAuditValidator_2", "tmc-cim-business", new Object[0]));
                    continue;
                }
            }
            dataEntityList.add(extendData);
        }
        // Bills blocked above are not passed on, so a bill that already has an error gets no
        // second message from the downstream check.
        this.isExistsDownstreamBill(dataEntityList);
    }

    /**
     * 下游存在存单生单记录不允许反审核
     *
     * @param dataEntityList 单据集合
     * @return 未被拦截的单据集合
     */
    private List<ExtendedDataEntity> isExistsDownstreamBill(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        List<Long> applyIdList = dataEntityList.stream()
                .map(r -> r.getDataEntity())
                .map(r -> r.getLong("id"))
                .collect(Collectors.toList());
        // The source entity name is taken from the first bill, so the whole batch is looked up as
        // that one entity type.
        String currentEntity = dataEntityList.get(0).getDataEntity().getDynamicObjectType().getName();

        Map<String, QFilter> filterMap = new HashMap<>(8);
        // Both target entities share this one filter object, so downstream deposit bills still in
        // saved status do not block.
        QFilter qFilter = new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        filterMap.put("cim_release", qFilter);//存单
        filterMap.put("cim_noticerelease", qFilter);//通知存单

        Map<Long, String> targetBillMsgMap = TmcBotpHelper.getDirtTargetBillMsgMap(currentEntity, applyIdList,
                null, null, filterMap);
        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());

        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject depositApply = extData.getDataEntity();
            // Example: if apply 2001 has an audited cim_release bill, its message is recorded as
            // the error and 2001 stays out of the result.
            String valideMsg = targetBillMsgMap.get(depositApply.getLong("id"));
            if (EmptyUtil.isNoEmpty(valideMsg)) {
                this.addErrorMessage(extData, valideMsg);
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }

}
