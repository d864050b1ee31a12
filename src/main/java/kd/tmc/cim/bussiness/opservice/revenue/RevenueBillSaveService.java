/*
 * Fills in computed revenue fields on save, unless the "redwriteoffop" variable is set. With
 * "op_from_isc" it only records the fin subscribe to revenue link. Otherwise each bill of the
 * plain revenue sort gets interest computed from its own dates. Every other sort is rebuilt from
 * values the calling operation puts into operationVariable (redeem date, real revenue, surplus and
 * amount). Both paths then call RevenueBillHelper.writeOffInitAmount.
 */
package kd.tmc.cim.bussiness.opservice.revenue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.cim.common.helper.RevenueBillHelper;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RevenueBillSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("revenuesort");
        selector.add("revenuestartdate");
        selector.add("revenueenddate");
        selector.add("expiredate");
        selector.add("amount");
        selector.add("bankwriteoffstatus");
        selector.add("residuewriteoffamount");
        selector.add("initrealrevenue");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        if (getOperationVariable().containsKey("redwriteoffop")) {
            return;
        }
        if (getOperationVariable().containsKey("op_from_isc")) {
            // On this path nothing is recomputed and writeOffInitAmount is not called.
            saveFromISC(dataEntities);
            return;
        }
        for (DynamicObject dataEntitie : dataEntities) {
            String revenueSort = dataEntitie.getString("revenuesort");
            // Any sort other than revenue, such as a redeem, takes the botp path, which needs the
            // operation variables that createByBotpSave parses.
            if (RevenueSortEnum.revenue.getValue().equals(revenueSort)) {
                createByNormalSave(dataEntitie);
            } else {
                createByBotpSave(dataEntitie);
            }
            // 已核销金额、初始已核销金额
            RevenueBillHelper.writeOffInitAmount(dataEntitie);
        }
    }

    private void createByNormalSave(DynamicObject dataEntitie) {
        DynamicObject finBillNoF7 = dataEntitie.getDynamicObject("finbillno");
        if (EmptyUtil.isEmpty(finBillNoF7)) {
            return;
        }
        // Only bills of entity type cim_revenue get the fin-subscribe relation bound; other types
        // still get their amounts computed below.
        if ("cim_revenue".equals(dataEntitie.getDynamicObjectType().getName())) {
            FinSubscribeHelper.bindRev2FinsubBotpRelation(dataEntitie, finBillNoF7);
        }
        Date beginDate = dataEntitie.getDate("revenuestartdate");
        Date endDate = dataEntitie.getDate("expiredate");
        IntBillInfo intBill = RevenueCalcHelper.callInt((Long) finBillNoF7.getPkValue(), beginDate, endDate);
        // When callInt returns null, the bill keeps its previous revenueamount and entries.
        if (intBill != null) {
            dataEntitie.set("revenueamount", intBill.getAmount());
            DynamicObjectCollection entrys = dataEntitie.getDynamicObjectCollection("entrys");
            if (EmptyUtil.isNoEmpty(intBill.getDetails())) {
                RevenueCalcHelper.addDetail(entrys, intBill.getDetails());
            }
        }
    }

    private void createByBotpSave(DynamicObject revenueBill) {
        // 赎回日期、收益到期日、收益金额、天数
        Date redeemDate = DateUtils.stringToDate(operationVariable.get("redeemDate"), "yyyy-MM-dd");
        revenueBill.set("expiredate", redeemDate);
        revenueBill.set("billstatus", BillStatusEnum.SUBMIT.getValue());
        revenueBill.set("revenueenddate", DateUtils.getLastDay(redeemDate, 1));
        revenueBill.set("amount", new BigDecimal(operationVariable.get("realRevenue")));
        revenueBill.set("combineinst", Boolean.parseBoolean(operationVariable.get("combineinst")));
        // 重新计算：收益开始日期、收益天数、收益金额
        DynamicObject finBillF7 = revenueBill.getDynamicObject("finbillno");
        Long finBillId = (Long) finBillF7.getPkValue();
        DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(finBillId, CimEntityEnum.cim_finsubscribe.getValue());
        // 重新计算：收益开始日期
        Date newEndInstDate = finSubscribe.getDate("endinstdate");
        // The revenue start follows the subscription's endinstdate when one exists, otherwise the
        // computed start-interest date. It must be set here, because the zero-surplus branch below
        // reads it back.
        if (EmptyUtil.isNoEmpty(newEndInstDate)) {
            revenueBill.set("revenuestartdate", DateUtils.getNextDay(newEndInstDate, 1));
        } else {
            revenueBill.set("revenuestartdate", RevenueCalcHelper.getStartIntDate(finSubscribe));
        }

        // 重新计算：收益金额
        BigDecimal surplusAmount = new BigDecimal(operationVariable.get("surplusAmount"));
        IntBillInfo intBill;
        // A nonzero surplus uses the amount-based callInt at the redeem date. A zero surplus uses
        // the date range from the new start to the redeem date. compareTo ignores scale, so a
        // surplus of "0.00" counts as zero and takes the date-range branch.
        if (BigDecimal.ZERO.compareTo(surplusAmount) != 0) {
            intBill = RevenueCalcHelper.callInt(finBillId, redeemDate, new BigDecimal(operationVariable.get("amount")));
        } else {
            Date beginDate = revenueBill.getDate("revenuestartdate");
            intBill = RevenueCalcHelper.callInt(finBillId, beginDate, redeemDate);
        }
        Date revenueStartDate = revenueBill.getDate("revenuestartdate");
        Date revenueEndDate = revenueBill.getDate("revenueenddate");
        // The day count runs from revenuestartdate to revenueenddate, not to expiredate, and is
        // left unchanged if either date is missing.
        if (EmptyUtil.isNoEmpty(revenueStartDate) && EmptyUtil.isNoEmpty(revenueEndDate)) {
            // 重新计算：收益天数
            revenueBill.set("revenuedays", DateUtils.getDiffDays(revenueStartDate, revenueEndDate));
        }
        if (intBill != null) {
            revenueBill.set("revenueamount", intBill.getAmount());
            DynamicObjectCollection entrys = revenueBill.getDynamicObjectCollection("entrys");
            if (EmptyUtil.isNoEmpty(intBill.getDetails())) {
                RevenueCalcHelper.addDetail(entrys, intBill.getDetails());
            }
        }
        // Computed after the entries are updated, so the rate reflects the details just added and
        // the real revenue set into "amount". It runs even when intBill is null.
        revenueBill.set("realrate", RevenueCalcHelper.calcRealRate(revenueBill.getDynamicObjectCollection("entrys"), revenueBill.getBigDecimal("amount")));
    }

    /**
     * 保存：建立理财申购单到收益单的关联关系
     */
    private void saveFromISC(DynamicObject[] dataEntities) throws KDException {
        // Bills without a fin bill are skipped; the relation is keyed by the fin bill's id and the
        // revenue bill's own id.
        for (DynamicObject dataEntitie : dataEntities) {
            DynamicObject finBillNoF7 = dataEntitie.getDynamicObject("finbillno");
            if (EmptyUtil.isNoEmpty(finBillNoF7)) {
                TmcBotpHelper.saveRelation(CimEntityEnum.cim_finsubscribe.getValue(), (Long) finBillNoF7.getPkValue(), CimEntityEnum.cim_revenue.getValue(), (Long) dataEntitie.getPkValue());
            }
        }
    }

}
