/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers.
 * Bank write-off statuses of a bill, A to D.
 */
package kd.tmc.fbp.common.enums;

public enum BankWriteOffStatusEnum {
    A("A"),
    B("B"),
    C("C"),
    D("D");

    private final String value;

    BankWriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
