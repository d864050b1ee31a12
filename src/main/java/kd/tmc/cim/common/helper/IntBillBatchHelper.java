/*
 * Helpers of interest accrual batches.
 */
package kd.tmc.cim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class IntBillBatchHelper {

    public static boolean isAutoWriteRed(DynamicObject bill) {
        throw new UnsupportedOperationException("IntBillBatchHelper.isAutoWriteRed: filled by issue 4");
    }
}
