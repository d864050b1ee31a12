/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers.
 * Statuses of a bill at the bank; TS is success.
 */
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    TS("TS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
