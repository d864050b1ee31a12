/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers: the interest of a bill over a period: its amount and one detail row a
 * period.
 */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class IntBillInfo {

    private BigDecimal amount = BigDecimal.ZERO;
    private List<IntBillDetailInfo> details = new ArrayList<>();

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public List<IntBillDetailInfo> getDetails() {
        return details;
    }
}
