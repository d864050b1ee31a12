/*
 * Handling statuses of an investment application: unhandled, or handled by a downstream bill.
 */
package kd.tmc.cim.common.enums;

public enum FinBizStatusEnum {
    UNHANDLE("unhandle"),
    HANDLED("handled");

    private final String value;

    FinBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
