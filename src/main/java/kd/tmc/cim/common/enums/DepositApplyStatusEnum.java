/*
 * Handling statuses of a deposit application: unhandled, or handled by a downstream bill.
 */
package kd.tmc.cim.common.enums;

public enum DepositApplyStatusEnum {
    UNHANDLE("unhandle"),
    HANDLED("handled");

    private final String value;

    DepositApplyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
