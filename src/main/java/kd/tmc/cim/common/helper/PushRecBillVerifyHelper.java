/*
 * Checks before a redemption or revenue bill is pushed to a receipt bill; a non-empty answer is
 * the error.
 */
package kd.tmc.cim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class PushRecBillVerifyHelper {

    public static String verifyRedeemBill(DynamicObject redeemBill) {
        throw new UnsupportedOperationException("PushRecBillVerifyHelper.verifyRedeemBill: filled by issue 4");
    }

    public static String verifyRevenueBill(DynamicObject revenueBill) {
        throw new UnsupportedOperationException("PushRecBillVerifyHelper.verifyRevenueBill: filled by issue 4");
    }
}
