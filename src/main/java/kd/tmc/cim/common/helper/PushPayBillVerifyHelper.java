/*
 * Checks before a subscription is pushed to a payment bill; a non-empty answer is the error.
 */
package kd.tmc.cim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class PushPayBillVerifyHelper {

    public static String verifyFinsubBill(DynamicObject finSubscribe) {
        throw new UnsupportedOperationException("PushPayBillVerifyHelper.verifyFinsubBill: filled by issue 5");
    }
}
