/*
 * Helpers of revenue bills.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;

public class RevenueBillHelper {

    /**
     * Writes off the initial real revenue: initrealrevenue is the part of the real revenue (amount)
     * written off already; the rest is still to write off, and the bank write-off status follows
     * (none, part, all).
     */
    public static void writeOffInitAmount(DynamicObject revenueBill) {
        BigDecimal initAmount = revenueBill.getBigDecimal("initrealrevenue");
        BigDecimal residueAmount = revenueBill.getBigDecimal("amount").subtract(initAmount);
        revenueBill.set("residuewriteoffamount", residueAmount);
        if (initAmount.signum() == 0) {
            revenueBill.set("bankwriteoffstatus", BankWriteOffStatusEnum.A.getValue());
        } else {
            revenueBill.set("bankwriteoffstatus", residueAmount.signum() == 0 ? BankWriteOffStatusEnum.C.getValue() : BankWriteOffStatusEnum.D.getValue());
        }
    }
}
