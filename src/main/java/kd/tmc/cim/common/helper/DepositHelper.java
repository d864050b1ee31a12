/*
 * Helpers of deposit bills: settlement-center and notice deposits, the push of a release bill,
 * release values written back to the deposit, and the checks of hand-entered init values
 * (the validateHand* methods return true when the rule is violated).
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DepositHelper {

    public static boolean isSettleCenterBill(DynamicObject bill) {
        throw new UnsupportedOperationException("DepositHelper.isSettleCenterBill: filled by issue 3");
    }

    public static boolean isNoticeDeposit(DynamicObject bill) {
        throw new UnsupportedOperationException("DepositHelper.isNoticeDeposit: filled by issue 3");
    }

    public static void doPush2ReleaseBill(DynamicObject apply) {
        throw new UnsupportedOperationException("DepositHelper.doPush2ReleaseBill: filled by issue 3");
    }

    public static BigDecimal calcRealRate(DynamicObjectCollection rows, BigDecimal realRevenueAmt) {
        throw new UnsupportedOperationException("DepositHelper.calcRealRate: filled by issue 3");
    }

    public static boolean isCimRelateAppSet() {
        throw new UnsupportedOperationException("DepositHelper.isCimRelateAppSet: filled by issue 3");
    }

    public static void setSrcDepositBillValues(DynamicObject depositBill, DynamicObject releaseBill) {
        throw new UnsupportedOperationException("DepositHelper.setSrcDepositBillValues: filled by issue 3");
    }

    public static boolean isExistsRedepositBill(String depositBillNo) {
        throw new UnsupportedOperationException("DepositHelper.isExistsRedepositBill: filled by issue 3");
    }

    public static Map<Long, DynamicObject> getDepositId2BillMap(DynamicObject[] revenueBills) {
        throw new UnsupportedOperationException("DepositHelper.getDepositId2BillMap: filled by issue 3");
    }

    public static boolean validateHandRedeemAmt(BigDecimal handRedeemAmt, BigDecimal amount) {
        throw new UnsupportedOperationException("DepositHelper.validateHandRedeemAmt: filled by issue 3");
    }

    public static boolean validateHandAmtAndDate(Date date, BigDecimal amount) {
        throw new UnsupportedOperationException("DepositHelper.validateHandAmtAndDate: filled by issue 3");
    }

    public static boolean validateHandEndPre(Date lastPreDate, Date startDate) {
        throw new UnsupportedOperationException("DepositHelper.validateHandEndPre: filled by issue 3");
    }

    public static boolean validateHandLastRev(Date date, Date startDate) {
        throw new UnsupportedOperationException("DepositHelper.validateHandLastRev: filled by issue 3");
    }

    public static boolean validateHandEndPreAndRev(Date lastPreDate, Date lastRevenueDate) {
        throw new UnsupportedOperationException("DepositHelper.validateHandEndPreAndRev: filled by issue 3");
    }
}
