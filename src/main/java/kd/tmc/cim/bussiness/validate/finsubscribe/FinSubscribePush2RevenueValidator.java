/*
 * Checks subscription bills before they are pushed down to revenue bills. Each bill must be
 * audited and must not use copies redemption. When traded online it must be in the subscribed
 * state. Once the subscription has ended, it must not already have all its revenue collected.
 * Bills that pass go through one query against cim_revenue, and any bill with a revenue bill not
 * yet audited is rejected. Each failed check moves on to the next bill, so a bill gets at most one
 * message.
 */
package kd.tmc.cim.bussiness.validate.finsubscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 理财申购单-下推收益单操作校验器
 */
public class FinSubscribePush2RevenueValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list with the fields this operation loads, including those
        // the checks below read.
        List<String> selector = super.getSelector();
        selector.add("endinstdate");
        selector.add("revenueproject");
        selector.add("valuedate");
        selector.add("expiredate");
        selector.add("surplusamount");
        selector.add("surpluscopies");
        selector.add("billstatus");
        selector.add("finservicestatus");
        selector.add("redeemway");
        selector.add("tradechannel");
        selector.add("revenue_entry");
        selector.add("revenuestate");
        selector.add("revenuedate");
        selector.add("cleardate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Holds the bills that passed every per-bill check, to be checked together in one batch
        // query afterwards.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            //单据状态是否为已审核
            if (!BillStatusEnum.isAudit(bill.getString("billstatus"))) {
                addErrorMessage(entity, ResManager.loadKDString("只有单据状态为“已审核”且理财业务状态不等于“已结清”，方可进行收益操作。", "FinSubscribeAutoRevenueValidator_04", "tmc-cim-business", new Object[0]));
                continue;
            }
            //赎回方式是否为金额赎回
            if (RedeemWayEnum.copies_redeem.getValue().equals(bill.getString("redeemway"))) {
                addErrorMessage(entity, ResManager.loadKDString("只有赎回方式为金额赎回，才允许进行收益操作。", "FinSubscribeAutoRevenueValidator_05", "tmc-cim-business", new Object[0]));
                continue;
            }
            // Offline bills skip this check, so they may be in any service state that got past the
            // audit test.
            if (TradeChannelEnum.ONLINE.getValue().equals(bill.getString("tradechannel")) && !FinServiceStatusEnum.subscribe_done.getValue().equals(bill.getString("finservicestatus"))) {
                addErrorMessage(entity, ResManager.loadKDString("交易渠道为银企直联时，只有已申购的单据才允许进行收益操作。", "FinSubscribeAutoRevenueValidator_06", "tmc-cim-business", new Object[0]));
                continue;
            }
            //申购已结束且末次收益计算日的次日等于清算日时，收益已全部获取
            Date lastIntDate = bill.getDate("endinstdate");
            Date clearDate = bill.getDate("cleardate");
            // The revenue-complete check applies only when isSubscribeEnd holds for the service
            // state. Bills in other states go straight on.
            if (FinServiceStatusEnum.isSubscribeEnd(bill.getString("finservicestatus"))) {
                // If either date is empty, the check is skipped and the bill passes. Otherwise, if
                // the last revenue date is day N, a clear date of day N+1 means revenue is
                // complete and the bill is rejected. A clear date of day N+3 lets the bill
                // through.
                if (!EmptyUtil.isAnyoneEmpty(new Object[]{lastIntDate, clearDate}) && DateUtils.getNextDay(lastIntDate, 1).compareTo(clearDate) == 0) {
                    addErrorMessage(entity, ResManager.loadKDString("收益已全部获取，不能再次获取收益。", "FinSubscribeAutoRevenueValidator_02", "tmc-cim-business", new Object[0]));
                    continue;
                }
            }

            dataEntityList.add(entity);
        }

        // Runs once after the loop, so revenue bills for all remaining subscriptions are fetched
        // in a single query.
        this.validateExistDoingBill(dataEntityList);
    }

    /**
     * 存在非审核状态的收益单进行提示
     */
    private List<ExtendedDataEntity> validateExistDoingBill(List<ExtendedDataEntity> dataEntityList) {
        // No bill passed the per-bill checks, so no query is run.
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        List<Long> finsubIdList = dataEntityList.stream().map(ExtendedDataEntity::getDataEntity).map(r -> r.getLong("id"))
                .collect(Collectors.toList());
        QFilter finbillnoFilter = new QFilter("finbillno", "in", finsubIdList);
        QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        // The finbillno filter and the status filter are passed together, selecting unaudited
        // revenue bills that belong to these subscriptions.
        DynamicObjectCollection dbRevenueBills = QueryServiceHelper.query("cim_revenue", "id,finbillno", new QFilter[]{finbillnoFilter, statusFilter});
        // Presence is all that counts, so a duplicate finbillno key keeps the later id instead of
        // throwing. Example: for subscriptions 3 and 4, one unaudited revenue bill with finbillno
        // 4 gives a map with key 4. Bill 4 is rejected and bill 3 passes.
        Map<Long, Long> fin2RevMap = dbRevenueBills.stream().collect(Collectors.toMap(r -> r.getLong("finbillno"), r -> r.getLong("id"), (r1, r2) -> r2));
        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject finsub = extData.getDataEntity();
            Long revenueId = fin2RevMap.get(finsub.getLong("id"));
            if (EmptyUtil.isNoEmpty(revenueId)) {
                this.addErrorMessage(extData, ResManager.loadKDString("理财申购单已存在非审核状态的收益单。", "FinSubscribeAutoRevenueValidator_03", "tmc-cim-business", new Object[0]));
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }
}
