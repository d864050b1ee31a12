/*
 * Ways to redeem a subscription: by amount or by copies.
 */
package kd.tmc.cim.common.enums;

public enum RedeemWayEnum {
    amount_redeem("amount_redeem"),
    copies_redeem("copies_redeem");

    private final String value;

    RedeemWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** True when the code is amount_redeem's value. */
    public static boolean isAmountRedeem(String code) {
        return amount_redeem.value.equals(code);
    }

    /** True when the code is copies_redeem's value. */
    public static boolean isCopiesRedeem(String code) {
        return copies_redeem.value.equals(code);
    }
}
