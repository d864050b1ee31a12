/*
 * Helpers of redemption bills: links, received amount, init write-off, source applications,
 * and the checks of earlier redemptions and revenue bills.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * setRecAmount and writeOffInitAmount only change the bill in memory and leave saving to the
 * caller. writeBackFinApply saves the applications itself, and the last three methods only read
 * the store.
 */
public class RedeemBillHelper {

    /**
     * 建立来源单据（如赎回申请）与赎回单的关联关系
     */
    public static void dealBotpRelation(DynamicObject redeemBill) {
        String sourceBillType = redeemBill.getString("sourcebilltype");
        long sourceBillId = redeemBill.getLong("sourcebillid");
        // The relation is saved only when both the source type and the source id are set;
        // otherwise nothing happens.
        if (EmptyUtil.isNoEmpty(sourceBillType) && EmptyUtil.isNoEmpty(sourceBillId)) {
            TmcBotpHelper.saveRelation(sourceBillType, sourceBillId, CimEntityEnum.cim_redeem.getValue(), redeemBill.getLong("id"));
        }
    }

    /**
     * 回款金额 = 赎回金额，合并收息时加上实际收益
     */
    public static void setRecAmount(DynamicObject redeemBill) {
        // Example: amount 1000 and realrevenue 25 give recamount 1025 with combineinst, or 1000
        // without it. writeOffInitAmount reads recamount, so this must run first.
        BigDecimal recAmount = redeemBill.getBigDecimal("amount");
        if (redeemBill.getBoolean("combineinst")) {
            recAmount = recAmount.add(redeemBill.getBigDecimal("realrevenue"));
        }
        redeemBill.set("recamount", recAmount);
    }

    /**
     * 未核销金额 = 回款金额 - 初始已核销金额；核销状态随之为未核销、部分核销或已核销
     */
    public static void writeOffInitAmount(DynamicObject redeemBill) {
        BigDecimal recAmount = redeemBill.getBigDecimal("recamount");
        BigDecimal initAmount = redeemBill.getBigDecimal("initrealrevenue");
        // Example with recamount 1025: initrealrevenue 0 gives residue 1025 and status A; 500
        // gives 525 and D; 1025 gives 0 and C; 1100 gives -75, which is not above zero, so also C.
        BigDecimal residue = recAmount.subtract(initAmount);
        redeemBill.set("residuewriteoffamount", residue);
        if (initAmount.signum() == 0) {
            redeemBill.set("bankwriteoffstatus", BankWriteOffStatusEnum.A.getValue());
        } else {
            redeemBill.set("bankwriteoffstatus", residue.signum() > 0 ? BankWriteOffStatusEnum.D.getValue() : BankWriteOffStatusEnum.C.getValue());
        }
    }

    /**
     * 反写赎回申请单的已赎回回款金额：库中其它赎回单与本次赎回单的回款金额之和，
     * 不含已被银行驳回后再次提交的新单（bankcheckflag 为原单id）取代的原单
     */
    public static void writeBackFinApply(DynamicObject[] redeemBills) {
        // Only applications named by the passed bills are updated. If none names one, nothing is
        // queried or saved.
        Set<Long> applyIds = Arrays.stream(redeemBills).map(r -> r.getLong("redeemapply")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        if (applyIds.isEmpty()) {
            return;
        }
        List<Long> redeemIds = Arrays.stream(redeemBills).map(r -> r.getLong("id")).collect(Collectors.toList());
        // The passed bills are left out of the query and added back from memory, so their unsaved
        // recamount is what counts.
        QFilter filter = new QFilter("redeemapply", "in", applyIds).and("id", "not in", redeemIds);
        DynamicObjectCollection otherRedeems = QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(), "id,redeemapply,recamount,bankcheckflag", filter.toArray());
        // Every bankcheckflag in either set marks an id as replaced. Example: rejected bill 7 and
        // its resubmission 9 with bankcheckflag 7 both name one application; 7 is skipped and 9
        // counts.
        Set<Long> replacedIds = Stream.concat(otherRedeems.stream(), Arrays.stream(redeemBills)).map(r -> r.getLong("bankcheckflag")).collect(Collectors.toSet());
        Map<Long, BigDecimal> applyAmounts = new HashMap<>();
        Stream.concat(otherRedeems.stream(), Arrays.stream(redeemBills))
                .filter(r -> EmptyUtil.isNoEmpty(r.getLong("redeemapply")) && !replacedIds.contains(r.getLong("id")))
                .forEach(r -> applyAmounts.merge(r.getLong("redeemapply"), r.getBigDecimal("recamount"), BigDecimal::add));
        DynamicObject[] applyBills = TmcDataServiceHelper.load("cim_finapply", "id,redeemamount", new QFilter[]{new QFilter("id", "in", applyIds)});
        for (DynamicObject applyBill : applyBills) {
            // An application whose redemptions were all replaced has no entry in the map, so its
            // redeemamount is set to null.
            applyBill.set("redeemamount", applyAmounts.get(applyBill.getLong("id")));
        }
        // All loaded applications are saved in a single call.
        SaveServiceHelper.save(applyBills);
    }

    /**
     * 申购单已审核赎回单的最近赎回日期
     */
    public static Map<Long, Date> checkLastRedeemDate(List<Long> finBillIds) {
        QFilter filter = new QFilter("finbillno", "in", finBillIds).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        Map<Long, Date> lastDates = new HashMap<>();
        // Ascending order makes the last put for each subscription the latest date. Subscriptions
        // without an audited redemption are absent from the map.
        for (DynamicObject redeem : QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(), "finbillno,redeemdate", filter.toArray(), "redeemdate asc")) {
            lastDates.put(redeem.getLong("finbillno"), redeem.getDate("redeemdate"));
        }
        return lastDates;
    }

    /**
     * 申购单下流程中的其它赎回单：未审核，或已审核的线上赎回单银行状态不是交易失败、交易成功
     */
    public static Map<Long, Long> getFinRedMapFromDb(List<ExtendedDataEntity> dataEntities) {
        List<Long> finIds = dataEntities.stream().map(r -> r.getDataEntity().getLong("finbillno.id")).collect(Collectors.toList());
        List<Long> redeemIds = dataEntities.stream().map(r -> r.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Matches audited online redemptions whose bank outcome is not yet TF or TS.
        QFilter beBankFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("tradechannel", "=", TradeChannelEnum.ONLINE.getValue())
                .and("bebankstatus", "not in", new String[]{BebankStatusEnum.TF.getValue(), BebankStatusEnum.TS.getValue()});
        // The bills being validated are excluded, so a bill never finds itself. The or-clause adds
        // any unaudited redemption of the same subscription.
        QFilter filter = new QFilter("finbillno", "in", finIds).and("id", "not in", redeemIds)
                .and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()).or(beBankFilter));
        Map<Long, Long> fin2Redeem = new HashMap<>();
        for (DynamicObject redeem : QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(), "id,finbillno", filter.toArray())) {
            // When there are several in-flight redemptions, only the last one returned is kept per
            // subscription. A missing key means none.
            fin2Redeem.put(redeem.getLong("finbillno"), redeem.getLong("id"));
        }
        return fin2Redeem;
    }

    /**
     * 收益单须是申购单下同一数据来源的最后一笔已审核收益单
     */
    public static String checkIsLastRevenue(Object finBillId, DynamicObject revenueBill, String dataSource) {
        // Only other audited bills of the same subscription and data source with a strictly later
        // revenueenddate count; an equal end date does not block.
        QFilter filter = new QFilter("finbillno", "=", finBillId).and("datasource", "=", dataSource)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("id", "!=", revenueBill.getLong("id"))
                .and("revenueenddate", ">", revenueBill.getDate("revenueenddate"));
        // The entity name comes from the bill itself, so the query runs against whichever revenue
        // entity the bill belongs to.
        DynamicObjectCollection laterBills = QueryServiceHelper.query(revenueBill.getDataEntityType().getName(), "billno", filter.toArray(), "revenueenddate desc");
        if (laterBills.isEmpty()) {
            return "";
        }
        // The bill numbers are joined with commas, latest end date first.
        return String.format(ResManager.loadKDString("存在更晚的收益单%s，请先反审核该收益单。", "RedeemBillHelper_0", "tmc-cim-business", new Object[0]),
                laterBills.stream().map(r -> r.getString("billno")).collect(Collectors.joining(",")));
    }
}
