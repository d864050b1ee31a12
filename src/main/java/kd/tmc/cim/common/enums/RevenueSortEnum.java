/*
 * Sorts of a revenue bill: ordinary revenue, revenue at redemption, revenue at renewal.
 */
package kd.tmc.cim.common.enums;

public enum RevenueSortEnum {
    revenue("revenue"),
    redeem_revenue("redeem_revenue"),
    redeposit_revenue("redeposit_revenue");

    private final String value;

    RevenueSortEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
