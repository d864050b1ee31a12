/*
 * Helpers of interest accrual batches.
 */
package kd.tmc.cim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class IntBillBatchHelper {

    /**
     * Whether an accrual bill is written off in red automatically: the subscription (the bill
     * itself, or the subscription a revenue bill names in finbillno) or its product says so in
     * isautowritered.
     */
    public static boolean isAutoWriteRed(DynamicObject bill) {
        DynamicObject finSubscribe = bill.getDynamicObject("finbillno") == null ? bill : bill.getDynamicObject("finbillno");
        DynamicObject product = finSubscribe.getDynamicObject("product");
        return finSubscribe.getBoolean("isautowritered") || product != null && product.getBoolean("isautowritered");
    }
}
