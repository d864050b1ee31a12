/*
 * Audits wealth-management redemption bills. For each bill, process links it to its subscription
 * and its redemption application, and for offline channels writes the redeemed amount or copies
 * and the earned income back onto the subscription. It queues the linked revenue bill for audit,
 * and runs the renewal operation on the subscription when the redemption renews. After the loop,
 * each queued revenue bill has its amount aligned with the redemption's real revenue, and all of
 * them are audited in one call. beforeCommit then recalculates the revenue plan of every
 * referenced subscription.
 */
package kd.tmc.cim.bussiness.opservice.redeem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 理财赎回单审核
 */
public class RedeemBillAuditService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(RedeemBillAuditService.class);

    @Override
    public List<String> getSelector() {
        // Extends the inherited field list with the redemption fields that process,
        // writeBackFinBill and updateRealRevenueAmt read.
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("amount");
        selector.add("copies");
        selector.add("tradechannel");
        selector.add("redeemway");
        selector.add("isrevenue");
        selector.add("realrevenue");
        selector.add("isrenewal");
        selector.add("ispushrev");
        selector.add("redeemdate");
        selector.add("redeemapply");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Collects the primary keys of revenue bills to audit after all redemptions are processed,
        // so they can be updated and audited in one batch.
        List<Object> auditID = new ArrayList<>();
        for (DynamicObject dataEntitie : dataEntities){
            DynamicObject finBillF7 = dataEntitie.getDynamicObject("finbillno");
            if (EmptyUtil.isNoEmpty(finBillF7)){
                // Records the source-to-target link from the subscription bill to this redemption.
                TmcBotpHelper.saveRelation(CimEntityEnum.cim_finsubscribe.getValue(), (Long)finBillF7.getPkValue(), CimEntityEnum.cim_redeem.getValue(), (Long)dataEntitie.getPkValue());
            }
            DynamicObject redeemApply = dataEntitie.getDynamicObject("redeemapply");
            if (EmptyUtil.isNoEmpty(redeemApply)){
                TmcBotpHelper.saveRelation("cim_finapply", (Long)redeemApply.getPkValue(), CimEntityEnum.cim_redeem.getValue(), (Long)dataEntitie.getPkValue());
            }
            // Reloads the full subscription bill, because the reference field does not carry the
            // amount, copies and status fields that the write-back changes. A redemption without a
            // subscription has nothing to write back or renew.
            DynamicObject finSubscribe = EmptyUtil.isNoEmpty(finBillF7) ? TmcDataServiceHelper.loadSingle(finBillF7.getPkValue(), CimEntityEnum.cim_finsubscribe.getValue()) : null;
            String tradeChannel = dataEntitie.getString("tradechannel");
            // Offline redemptions update the subscription immediately. Online ones do so only
            // after a renewal, further down.
            if (EmptyUtil.isNoEmpty(finSubscribe) && !TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)){
                //非线上渠道：回写理财单的金额、状态
                writeBackFinBill(finSubscribe, dataEntitie);
            }

            boolean isRevenue = dataEntitie.getBoolean("isrevenue");
            boolean isPushRev = dataEntitie.getBoolean("ispushrev");
            // A revenue bill is looked up only when the redemption has revenue and a revenue bill
            // was pushed for it. The lookup finds it through its redeemid field.
            if (isRevenue && isPushRev){
                //审核收益单
                QFilter qFilter = new QFilter("redeemid", "=", dataEntitie.getPkValue());
                DynamicObject revenueBill = TmcDataServiceHelper.loadSingle(CimEntityEnum.cim_revenue.getValue(), "id", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(revenueBill)
                        && (!TradeChannelEnum.ONLINE.getValue().equals(tradeChannel) || dataEntitie.getBoolean("isrenewal"))){
                    //不是线上渠道的赎回，在这里审核收益
                    //线上渠道的赎回，续期时才在这里审核收益
                    auditID.add(revenueBill.getPkValue());
                }
            }
            boolean isRenewal = dataEntitie.getBoolean("isrenewal");
            if (isRenewal && EmptyUtil.isNoEmpty(finSubscribe)) {
                //续期
                copyFinSubscribe(finSubscribe, dataEntitie);
                if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)){
                    //线上渠道续期后回写理财单的金额、状态
                    writeBackFinBill(finSubscribe, dataEntitie);
                }
            }
        }
        if (auditID.size() > 0){
            // Amounts are corrected first so that the audit operation sees the real revenue. The
            // redeemAudit variable tells that operation it is triggered from here.
            updateRealRevenueAmt(dataEntities, auditID);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("redeemAudit", "true");
            TmcOperateServiceHelper.execOperate("audit", CimEntityEnum.cim_revenue.getValue(), auditID.toArray(), operateOption);
        }
    }

    private void writeBackFinBill(DynamicObject finSubscribe, DynamicObject dataEntitie) {
        String redeemWay = dataEntitie.getString("redeemway");
        // Defaults to partly redeemed, and moves to ended only when nothing remains.
        finSubscribe.set("finservicestatus", FinServiceStatusEnum.subscribe_part.getValue());
        //回写金额
        if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)){
            // Example: amount 1000, 400 already redeemed and 600 redeemed now gives redeemamount
            // 1000 and surplus 0. The status becomes ended and cleardate takes the redemption
            // date.
            BigDecimal redeemAmount = finSubscribe.getBigDecimal("redeemamount").add(dataEntitie.getBigDecimal("amount"));
            finSubscribe.set("redeemamount", redeemAmount);
            BigDecimal finAmount = finSubscribe.getBigDecimal("amount");
            BigDecimal surplusAmount = finAmount.subtract(redeemAmount);
            finSubscribe.set("surplusamount", surplusAmount);
            if (BigDecimal.ZERO.compareTo(surplusAmount) == 0) {
                finSubscribe.set("finservicestatus", FinServiceStatusEnum.subscribe_end.getValue());
                finSubscribe.set("cleardate", dataEntitie.getDate("redeemdate"));
            }
            //回写累计收益
            boolean isRevenue = dataEntitie.getBoolean("isrevenue");
            // In amount mode, cumulative income grows only when the redemption has revenue. In
            // copies mode it is added unconditionally.
            if (isRevenue){
                BigDecimal realRevenue = dataEntitie.getBigDecimal("realrevenue");
                finSubscribe.set("totalamount", finSubscribe.getBigDecimal("totalamount").add((realRevenue)));
            }
        }
        //回写份额
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)){
            // Same accounting as above, but on copies: redeemed copies accumulate and surplus =
            // buycopies − redeemcopies.
            BigDecimal redeemCopies = finSubscribe.getBigDecimal("redeemcopies").add(dataEntitie.getBigDecimal("copies"));
            finSubscribe.set("redeemcopies", redeemCopies);
            BigDecimal finCopies = finSubscribe.getBigDecimal("buycopies");
            BigDecimal surplusCopies = finCopies.subtract(redeemCopies);
            finSubscribe.set("surpluscopies", surplusCopies);
            finSubscribe.set("totalamount", finSubscribe.getBigDecimal("totalamount").add((dataEntitie.getBigDecimal("realrevenue"))));
            if (EmptyUtil.isEmpty(surplusCopies)) {
                finSubscribe.set("finservicestatus", FinServiceStatusEnum.subscribe_end.getValue());
                finSubscribe.set("cleardate", dataEntitie.getDate("redeemdate"));
            }
        }
        // Saves the subscription right away, separate from the audit transaction of the redemption
        // bills.
        SaveServiceHelper.save(new DynamicObject[]{finSubscribe});
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        //计算收益测算表
        for (DynamicObject dataEntitie : dataEntities){
            DynamicObject finBillF7 = dataEntitie.getDynamicObject("finbillno");
            if (EmptyUtil.isEmpty(finBillF7)) {
                continue;
            }
            // Each redemption triggers a recalculation of its subscription's revenue plan, using
            // the operation's variables. A subscription shared by several redemptions is
            // recalculated once per bill.
            Object finId = finBillF7.getPkValue();
            // 计算收益测算
            RevenuePlanCalHelper.calRevenuePlan((Long)finId, CimEntityEnum.cim_finsubscribe.getValue(), operationVariable);
        }
    }

    private void copyFinSubscribe(DynamicObject finSubscribe, DynamicObject redeemBill) {
        OperateOption option = OperateOption.create();
        // The variables mark the call as coming from a redemption renewal and pass the redemption
        // id to the renewal operation.
        option.setVariableValue("from_redeemrenewal", " true");
        option.setVariableValue("redeembillid", redeemBill.getPkValue().toString());
        TmcOperateServiceHelper.execOperate("redeemrenewal", CimEntityEnum.cim_finsubscribe.getValue(),
                new DynamicObject[]{finSubscribe}, option);
    }

    private void updateRealRevenueAmt(DynamicObject[] redeemBills, List<Object> revenueBillIds) {
        // Maps each redemption id to its real revenue, using only redemptions that have both the
        // revenue and pushed-revenue flags. These are the same conditions under which revenue
        // bills were queued.
        Map<Long, BigDecimal> realRevenueMap = Arrays.stream(redeemBills)
                .filter(d -> d.getBoolean("isrevenue") && d.getBoolean("ispushrev"))
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getBigDecimal("realrevenue")));
        if (EmptyUtil.isEmpty(realRevenueMap)) {
            return;
        }
        //实际收益不等于收益单金额，则更新收益单
        DynamicObject[] revenueBills = TmcDataServiceHelper.load(revenueBillIds.toArray(), MetadataServiceHelper.getDataEntityType(CimEntityEnum.cim_revenue.getValue()));
        List<String> updateBills = new ArrayList<>(revenueBills.length);
        for (DynamicObject revenueBill : revenueBills) {
            long redeemId = revenueBill.getLong("redeemid");
            // Revenue bills are matched back to their redemption through redeemid.
            BigDecimal realRevenueAmt = realRevenueMap.get(redeemId);
            // Example: revenue bill amount 120 and real revenue 118 differ, so the amount becomes
            // 118 and the real rate is recalculated from the detail rows.
            if (revenueBill.getBigDecimal("amount").compareTo(realRevenueAmt) != 0) {
                revenueBill.set("amount", realRevenueAmt);
                DynamicObjectCollection rows = revenueBill.getDynamicObjectCollection("entrys");
                if (EmptyUtil.isEmpty(rows)) {
                    revenueBill.set("realrate",BigDecimal.ZERO);
                }
                //重新计算实际收益率
                revenueBill.set("realrate", RevenueCalcHelper.calcRealRate(rows, realRevenueAmt));
                updateBills.add(revenueBill.getString("billno"));
            }
        }
        if (updateBills.size() > 0) {
            //更新收益单
            SaveServiceHelper.update(revenueBills);
            logger.info("updateRealRevenueAmt : " + String.join("\n", updateBills));
        }
    }

}
