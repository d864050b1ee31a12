/*
 * Interest of a subscription: over a date range, at a redemption, or as an accrual, with its
 * detail rows, the real rate and the start date of interest.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

public class RevenueCalcHelper {

    public static IntBillInfo callInt(Long finBillId, Date beginDate, Date endDate) {
        throw new UnsupportedOperationException("RevenueCalcHelper.callInt: filled by issue 4");
    }

    public static IntBillInfo callInt(Long finBillId, Date redeemDate, BigDecimal amount) {
        throw new UnsupportedOperationException("RevenueCalcHelper.callInt: filled by issue 4");
    }

    public static IntBillInfo callPreInt(Long finBillId, Date beginDate, Date endDate) {
        throw new UnsupportedOperationException("RevenueCalcHelper.callPreInt: filled by issue 4");
    }

    public static void addDetail(DynamicObjectCollection entrys, List<?> details) {
        throw new UnsupportedOperationException("RevenueCalcHelper.addDetail: filled by issue 4");
    }

    public static BigDecimal calcRealRate(DynamicObjectCollection rows, BigDecimal realRevenueAmt) {
        throw new UnsupportedOperationException("RevenueCalcHelper.calcRealRate: filled by issue 4");
    }

    public static Date getStartIntDate(DynamicObject finSubscribe) {
        throw new UnsupportedOperationException("RevenueCalcHelper.getStartIntDate: filled by issue 4");
    }
}
