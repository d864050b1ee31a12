/*
 * Checks subscription bills before an automatic redemption. Each bill must be audited, be in the
 * subscribed or partly redeemed service state, and expire exactly today. Bills that pass these
 * per-bill checks are gathered into a list. validateBizBill then runs one query against cim_redeem
 * for all of them and rejects any bill that already has a redemption bill in progress. Every
 * failed check moves on to the next bill, so a bill gets at most one error message.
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
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 理财申购单-自动赎回操作校验器
 */
public class FinSubscribeAutoRedeemValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list with the three fields that validate reads from each data
        // entity.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("finservicestatus");
        selector.add("expiredate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Collects only the bills that pass every per-bill check, so the later redemption query
        // runs for just these.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);

        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject finSub = extData.getDataEntity();
            // 单据状态是否为已审核
            if (!BillStatusEnum.isAudit(finSub.getString("billstatus"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("只有已审核的单据允许下推赎回单。", "FinSubscribeAutoRedeemValidator_1", "tmc-cim-business", new Object[0]));
                continue;
            }
            // 理财服务状态是否为已申购、部分赎回然后进行校验
            String bizStatus = finSub.getString("finservicestatus");
            // Any other service state fails here, including null, because the constants are
            // compared against the field value.
            if (!FinServiceStatusEnum.subscribe_done.getValue().equals(bizStatus) && !FinServiceStatusEnum.subscribe_part.getValue().equals(bizStatus)) {
                this.addErrorMessage(extData, ResManager.loadKDString("只有已申购或已部分赎回的单据允许下推赎回单。", "FinSubscribeAutoRedeemValidator_2", "tmc-cim-business", new Object[0]));
                continue;
            }
            //理财到期日为空
            Date expireDate = finSub.getDate("expiredate");
            // A missing expiry date is reported on its own, so the date comparison below never
            // receives null.
            if (EmptyUtil.isEmpty(expireDate)) {
                this.addErrorMessage(extData, ResManager.loadKDString("申购单的理财到期日为空，不允许进行赎回操作。", "FinSubscribeAutoRedeemValidator_4", "tmc-cim-business", new Object[0]));
                continue;
            }
            //到期日不等于当前日期
            if (EmptyUtil.isNoEmpty(expireDate) && expireDate.compareTo(DateUtils.getCurrentDate()) != 0) {
                this.addErrorMessage(extData, ResManager.loadKDString("自动赎回失败，只有理财到期日等于今日的申购单才能自动赎回。", "FinSubscribeAutoRedeemValidator_5", "tmc-cim-business", new Object[0]));
                continue;
            }

            dataEntityList.add(extData);
        }

        // Runs only after the loop, so the redemption bills for all remaining subscriptions are
        // fetched in a single query.
        this.validateBizBill(dataEntityList);
    }

    /**
     * 校验申购单下是否存在流程中的赎回单
     *
     * @param dataEntityList 待校验的申购单
     * @return 校验通过的申购单
     */
    private List<ExtendedDataEntity> validateBizBill(List<ExtendedDataEntity> dataEntityList) {
        // No bill passed the per-bill checks, so no query is made.
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        List<Long> finIdList = dataEntityList.stream().map(ExtendedDataEntity::getDataEntity).map(r -> r.getLong("id"))
                .collect(Collectors.toList());

        /**
         * 申购单：存在未审核的赎回单，或者为线上单据未收到银行确认结果的赎回单，不能下推赎回单。
         */
        QFilter idFilter = new QFilter("finbillno", "in", finIdList);
        idFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        QFilter beBankFilter = new QFilter("finbillno", "in", finIdList)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("tradechannel", "=", TradeChannelEnum.ONLINE.getValue())
                .and("bebankstatus", "not in", new String[]{BebankStatusEnum.TF.getValue(), BebankStatusEnum.TS.getValue()});
        // A redemption bill matches when it belongs to one of these subscriptions and is either
        // not audited, or is audited, online and has a bank status other than TF or TS.
        QFilter qFilter = idFilter.or(beBankFilter);
        DynamicObjectCollection redeemBills = QueryServiceHelper.query("cim_redeem", "id,finbillno", qFilter.toArray());

        // Only whether a subscription has any matching redemption bill matters, so a duplicate
        // finbillno key keeps the later id instead of throwing. Example: for subscriptions 10 and
        // 20, query rows (id 5, finbillno 10) and (id 7, finbillno 10) give the map {10→7}. Bill
        // 10 gets the error and bill 20 passes.
        Map<Long, Long> fin2RedMap = redeemBills.stream().collect(Collectors.toMap(r -> r.getLong("finbillno"), r -> r.getLong("id"), (r1, r2) -> r2));
        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject finsub = extData.getDataEntity();
            Long redeemId = fin2RedMap.get(finsub.getLong("id"));
            if (EmptyUtil.isNoEmpty(redeemId)) {
                this.addErrorMessage(extData, ResManager.loadKDString("申购单下存在流程中的赎回单记录未处理，不允许进行赎回操作。", "FinSubscribeAutoRedeemValidator_3", "tmc-cim-business", new Object[0]));
                continue;
            }
            resultList.add(extData);
        }
        // Holds the bills that have no redemption bill in progress.
        return resultList;
    }
}
