/*
 * Reverses a redeem bill's audit. For non-online channels, and for online renewals, it restores
 * the linked subscription bill's redeemed and surplus figures and its status. It then deletes the
 * redeem bill's revenue bill, and for renewals the newest renewal subscription created from the
 * same subscription. Before commit, every bill's subscription has its revenue plan recalculated,
 * with a FROM_UNAUDIT marker in the shared operation variables.
 */
package kd.tmc.cim.bussiness.opservice.redeem;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RedeemBillUnAuditService extends AbstractTmcBizOppService {

    /**
     * Adds the redeem fields that process and writeBackFinBill read.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("isrevenue");
        selector.add("finbillno");
        selector.add("amount");
        selector.add("copies");
        selector.add("redeemway");
        selector.add("tradechannel");
        selector.add("realrevenue");
        selector.add("isrenewal");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            // The subscription is dereferenced below with no null check, so finbillno must be set
            // whenever the write-back or renewal branch runs.
            DynamicObject finBillF7 = dataEntity.getDynamicObject("finbillno");
            String tradeChannel = dataEntity.getString("tradechannel");
            // 非线上交易渠道，复原申购单数据
            if (!TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
                writeBackFinBill(finBillF7, dataEntity);
            }
            boolean isRevenue = dataEntity.getBoolean("isrevenue");
            Long pkID = dataEntity.getLong("id");
            // 如果存在 收益单，删除 收益单
            if (isRevenue) {
                // The revenue bill is located through its redeemid field, and only its id is
                // loaded because the bill is only passed on to directdelete.
                QFilter qFilter = new QFilter("redeemid", "=", pkID);
                DynamicObject revenueBill = TmcDataServiceHelper.loadSingle(CimEntityEnum.cim_revenue.getValue(),
                        "id", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(revenueBill)) {
                    OperationResult result = TmcOperateServiceHelper.execOperate("directdelete",
                            CimEntityEnum.cim_revenue.getValue(), new DynamicObject[]{revenueBill}, OperateOption.create());
                    // A failed delete throws with the operation's message, which stops the unaudit
                    // for every remaining bill.
                    if (!result.isSuccess()) {
                        throw new KDBizException(ResManager.loadKDString("反审核失败. 删除收益单失败,失败信息:%s。", "RedeemBillUnAuditService_1", "tmc-cim-business",
                                new Object[]{result.getMessage()}));
                    }
                }
            }
            // 如果是续签单据，删除续签生成的申购单
            boolean isRenewal = dataEntity.getBoolean("isrenewal");
            if (isRenewal) {
                // Only online renewals are restored here, because non-online bills were already
                // restored at the top of the loop.
                if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
                    writeBackFinBill(finBillF7, dataEntity);
                }
                // 查询要删除的申购单ID
                QFilter qFilter = new QFilter("sourbillno", "=", finBillF7.getString("number"));
                qFilter.and("isrenewal", "=", "1");
                DynamicObjectCollection finBills = QueryServiceHelper.query(
                        "cim_finsubscribe", "id", qFilter.toArray(), "createtime desc", 1);
                if(EmptyUtil.isNoEmpty(finBills)){
                    TmcOperateServiceHelper.execOperate("directdelete", CimEntityEnum.cim_finsubscribe.getValue(),
                            new Long[]{finBills.get(0).getLong("id")}, OperateOption.create());
                }
            }
        }
    }

    /**
     * 取消赎回单时，重置申购单上一次赎回数据
     * @param finBillF7    申购单
     * @param dataEntitie  赎回单
     */
    private void writeBackFinBill(DynamicObject finBillF7, DynamicObject dataEntitie) {
        // The subscription is reloaded by primary key, changed and saved by this method, so each
        // call commits its own save.
        DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(finBillF7.getPkValue(),
                CimEntityEnum.cim_finsubscribe.getValue());
        String redeemWay = dataEntitie.getString("redeemway");
        // The status first drops to subscribe_part and the clear date is emptied; the branches
        // below raise the status to subscribe_done only when the surplus is fully restored.
        finSubscribe.set(
                "finservicestatus",
                FinServiceStatusEnum.subscribe_part.getValue());
        finSubscribe.set("cleardate", null);
        /*
           按金额赎回：回退已赎回金额和剩余金额
         */
        if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
            BigDecimal curRedAmount = dataEntitie.getBigDecimal("amount");
            // For example, redeemamount 300 minus amount 100 gives 200, and surplusamount 700 plus
            // 100 gives 800; with a subscription amount of 1000 the status stays subscribe_part,
            // but a surplus of 900 would become 1000 and set subscribe_done.
            BigDecimal redeemAmount = finSubscribe.getBigDecimal("redeemamount").subtract(curRedAmount);
            finSubscribe.set("redeemamount", redeemAmount);
            BigDecimal surAmount = finSubscribe.getBigDecimal("surplusamount");
            BigDecimal calSurAmount = surAmount.add(curRedAmount);
            finSubscribe.set("surplusamount", calSurAmount);
            BigDecimal finAmount = finSubscribe.getBigDecimal("amount");
            if (finAmount.compareTo(calSurAmount) == 0) {
                // 剩余金额 = 金额 恢复为申购完成状态
                finSubscribe.set("finservicestatus", FinServiceStatusEnum.subscribe_done.getValue());
            }
            // In the amount branch, totalamount is reduced by realrevenue only when the redeem
            // bill carries revenue.
            boolean isRevenue = dataEntitie.getBoolean("isrevenue");
            if (isRevenue) {
                BigDecimal realRevenue = dataEntitie.getBigDecimal("realrevenue");
                finSubscribe.set("totalamount", finSubscribe.getBigDecimal("totalamount").subtract(realRevenue));
            }
        }
        /*
           按份数赎回：回退已赎回份数和剩余份数
         */
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal curCopies = dataEntitie.getBigDecimal("copies");
            BigDecimal redeemCopies = finSubscribe.getBigDecimal("redeemcopies").subtract(curCopies);
            finSubscribe.set("redeemcopies", redeemCopies);
            BigDecimal surCopies = finSubscribe.getBigDecimal("surpluscopies");
            BigDecimal calPlusCopies = surCopies.add(curCopies);
            finSubscribe.set("surpluscopies", calPlusCopies);
            // In the copies branch, totalamount is reduced by realrevenue whatever the isrevenue
            // flag says.
            finSubscribe.set("totalamount", finSubscribe.getBigDecimal("totalamount").subtract(dataEntitie.getBigDecimal("realrevenue")));
            BigDecimal finCopies = finSubscribe.getBigDecimal("buycopies");
            // For example, surpluscopies 40 plus 10 redeemed copies gives 50, which equals
            // buycopies 50 and restores subscribe_done.
            if (calPlusCopies.compareTo(finCopies) == 0) {
                // 剩余份数 = 份数 恢复为申购完成状态
                finSubscribe.set("finservicestatus", FinServiceStatusEnum.subscribe_done.getValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{finSubscribe});
    }

    /**
     * The same operationVariable map is reused for every bill, so the FROM_UNAUDIT marker is set
     * before each recalculation, which is keyed by the subscription's primary key and the revenue
     * entity.
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject finBillF7 = dataEntity.getDynamicObject("finbillno");
            // 强制刷新一次本期收益 以反审核时金额计算 传参防止获取界面参数
            operationVariable.put("FROM_UNAUDIT", "true");
            RevenuePlanCalHelper.calRevenuePlan((Long) finBillF7.getPkValue(),
                    CimEntityEnum.cim_revenue.getValue(), operationVariable);
        }
    }

}
