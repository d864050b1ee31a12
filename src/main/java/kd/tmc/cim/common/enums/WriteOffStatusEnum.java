/*
 * Write-off statuses of an accrual bill: not written off, or written off in red.
 */
package kd.tmc.cim.common.enums;

public enum WriteOffStatusEnum {
    NO_WRITEOFF("no_writeoff"),
    RED_WRITEOFF("red_writeoff");

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
