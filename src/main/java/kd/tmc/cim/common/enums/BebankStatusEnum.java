/*
 * Bank-link statuses of a bill sent to the bank: TS succeeded, TF failed.
 */
package kd.tmc.cim.common.enums;

public enum BebankStatusEnum {
    TS("TS"),
    TF("TF");

    private final String value;

    BebankStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
