/*
 * Operation types recorded on accrual bills; INTERESTREV marks an interest revenue accrual.
 */
package kd.tmc.cim.common.enums;

public enum OperaTypeEnum {
    INTERESTREV("interestrev");

    private final String value;

    OperaTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
