/*
 * Statuses of an agreement deposit; NORMAL is an agreement still in force.
 */
package kd.tmc.cim.common.enums;

public enum AgreeDepositStatusEnum {
    NORMAL("normal");

    private final String value;

    AgreeDepositStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** True when the code is NORMAL's value. */
    public static boolean isNormal(String code) {
        return NORMAL.value.equals(code);
    }
}
