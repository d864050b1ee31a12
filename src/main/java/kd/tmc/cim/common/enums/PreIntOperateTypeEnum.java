/*
 * Operation types of a deposit accrual bill: an accrual, or the reversal of one.
 */
package kd.tmc.cim.common.enums;

public enum PreIntOperateTypeEnum {
    PREINT("preint"),
    REVERSEINT("reverseint");

    private final String value;

    PreIntOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
