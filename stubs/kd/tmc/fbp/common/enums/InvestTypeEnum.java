/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers.
 * Investment types of an investment variety; FIXED is a fixed-term deposit.
 */
package kd.tmc.fbp.common.enums;

public enum InvestTypeEnum {
    FIXED("fixed");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** True when the code is FIXED's value. */
    public static boolean isFixed(String code) {
        return FIXED.value.equals(code);
    }
}
