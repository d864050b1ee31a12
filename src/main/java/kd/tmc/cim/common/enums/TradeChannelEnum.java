/*
 * Trade channels of a bill; ONLINE is the bank-enterprise link.
 */
package kd.tmc.cim.common.enums;

public enum TradeChannelEnum {
    ONLINE("online");

    private final String value;

    TradeChannelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** True when the code is ONLINE's value. */
    public static boolean isOnLine(String code) {
        return ONLINE.value.equals(code);
    }
}
