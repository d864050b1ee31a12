/*
 * Helpers of revenue bills.
 */
package kd.tmc.cim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class RevenueBillHelper {

    public static void writeOffInitAmount(DynamicObject revenueBill) {
        throw new UnsupportedOperationException("RevenueBillHelper.writeOffInitAmount: filled by issue 4");
    }
}
