/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers: one detail row of an interest calculation: the period, its days, the
 * principal, the annual rate in percent, the day basis and the interest.
 */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

public class IntBillDetailInfo {

    private Date beginDate;
    private Date endDate;
    private int days;
    private BigDecimal principal;
    private BigDecimal rate;
    private int basisDay;
    private BigDecimal amount;

    public IntBillDetailInfo(Date beginDate, Date endDate, int days, BigDecimal principal, BigDecimal rate, int basisDay, BigDecimal amount) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.days = days;
        this.principal = principal;
        this.rate = rate;
        this.basisDay = basisDay;
        this.amount = amount;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getDays() {
        return days;
    }

    public BigDecimal getPrincipal() {
        return principal;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public int getBasisDay() {
        return basisDay;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
