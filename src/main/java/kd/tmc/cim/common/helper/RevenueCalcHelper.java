/*
 * Interest of a subscription: over a date range, at a redemption, or as an accrual, with its
 * detail rows, the real rate and the start date of interest. The interest of a period is its
 * principal times the subscription's annual rate planrevenue (%) times its days over the day basis
 * (basis, 365 when not set), to the cent. A range counts its first day and not its last; an
 * accrual counts its last day too. Without a principal, a rate or both dates there is no interest
 * (null), and the caller keeps what the bill had.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RevenueCalcHelper {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** 申购单剩余金额在日期区间内的收益 */
    public static IntBillInfo callInt(Long finBillId, Date beginDate, Date endDate) {
        return callInt(loadFinSubscribe(finBillId), beginDate, endDate);
    }

    /** The same, for a subscription already loaded. */
    static IntBillInfo callInt(DynamicObject finSubscribe, Date beginDate, Date endDate) {
        return calc(finSubscribe, beginDate, endDate, getPrincipal(finSubscribe), 0);
    }

    /** 赎回金额从起息日到赎回日的收益 */
    public static IntBillInfo callInt(Long finBillId, Date redeemDate, BigDecimal amount) {
        DynamicObject finSubscribe = loadFinSubscribe(finBillId);
        return calc(finSubscribe, getStartIntDate(finSubscribe), redeemDate, amount, 0);
    }

    /** 预提收益：计至预提日当天 */
    public static IntBillInfo callPreInt(Long finBillId, Date beginDate, Date endDate) {
        DynamicObject finSubscribe = loadFinSubscribe(finBillId);
        return calc(finSubscribe, beginDate, endDate, getPrincipal(finSubscribe), 1);
    }

    /** Replaces the bill's entry rows with the detail rows. */
    public static void addDetail(DynamicObjectCollection entrys, List<IntBillDetailInfo> details) {
        entrys.clear();
        for (IntBillDetailInfo detail : details) {
            DynamicObject row = entrys.addNew();
            row.set("startdate", detail.getBeginDate());
            row.set("enddate", detail.getEndDate());
            row.set("days", detail.getDays());
            row.set("finamount", detail.getPrincipal());
            row.set("eplanrevenue", detail.getRate());
            row.set("convertdays", detail.getBasisDay());
            row.set("erevenueamount", detail.getAmount());
        }
    }

    /** Real rate (%) = real revenue / Σ(principal × days / day basis) × 100; zero without rows. */
    public static BigDecimal calcRealRate(DynamicObjectCollection rows, BigDecimal realRevenueAmt) {
        return calcRealRate(rows, realRevenueAmt, "finamount", "days", "convertdays");
    }

    /** The real rate over rows whose principal, days and day basis stand in the named fields. */
    static BigDecimal calcRealRate(DynamicObjectCollection rows, BigDecimal realRevenueAmt, String principalField, String daysField, String basisField) {
        BigDecimal yearPrincipal = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            BigDecimal principal = row.getBigDecimal(principalField);
            int basis = row.getInt(basisField);
            if (basis != 0) {
                yearPrincipal = yearPrincipal.add(principal.multiply(BigDecimal.valueOf(row.getInt(daysField)))
                        .divide(BigDecimal.valueOf(basis), 10, RoundingMode.HALF_UP));
            }
        }
        if (yearPrincipal.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return realRevenueAmt.multiply(HUNDRED).divide(yearPrincipal, 4, RoundingMode.HALF_UP);
    }

    /** 起息日：末次收益计算日的次日，没有收益时为理财起始日 */
    public static Date getStartIntDate(DynamicObject finSubscribe) {
        Date endInstDate = finSubscribe.getDate("endinstdate");
        return endInstDate == null ? finSubscribe.getDate("valuedate") : DateUtils.getNextDay(endInstDate, 1);
    }

    private static DynamicObject loadFinSubscribe(Long finBillId) {
        return TmcDataServiceHelper.loadSingle(finBillId, CimEntityEnum.cim_finsubscribe.getValue());
    }

    /** 剩余金额，没有时为理财金额 */
    private static BigDecimal getPrincipal(DynamicObject finSubscribe) {
        BigDecimal surplus = finSubscribe.getBigDecimal("surplusamount");
        return surplus.signum() != 0 ? surplus : finSubscribe.getBigDecimal("amount");
    }

    private static IntBillInfo calc(DynamicObject finSubscribe, Date beginDate, Date endDate, BigDecimal principal, int lastDay) {
        BigDecimal rate = finSubscribe.getBigDecimal("planrevenue");
        if (EmptyUtil.isAnyoneEmpty(beginDate, endDate, principal, rate)) {
            return null;
        }
        int basis = finSubscribe.getInt("basis") == 0 ? 365 : finSubscribe.getInt("basis");
        int days = DateUtils.getDiffDays(beginDate, endDate) + lastDay;
        BigDecimal amount = principal.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(HUNDRED.multiply(BigDecimal.valueOf(basis)), 2, RoundingMode.HALF_UP);
        IntBillInfo info = new IntBillInfo();
        info.getDetails().add(new IntBillDetailInfo(beginDate, DateUtils.getLastDay(endDate, 1 - lastDay), days, principal, rate, basis, amount));
        info.setAmount(amount);
        return info;
    }
}
