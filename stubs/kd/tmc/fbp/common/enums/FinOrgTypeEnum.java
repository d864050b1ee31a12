/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers.
 * Types of a financial institution; CLEARINGHOUSE is a settlement center.
 */
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {
    CLEARINGHOUSE("clearinghouse");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
