/*
 * Business statuses of a deposit scheme after its application is audited: accepted or abandoned.
 */
package kd.tmc.cim.common.enums;

public enum SchemeBizStatusEnum {
    ACCEPT("accept"),
    ABANDON("abandon");

    private final String value;

    SchemeBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
