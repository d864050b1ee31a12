/*
 * Entity names of the application's bills; each value is the entity name itself.
 */
package kd.tmc.cim.common.enums;

public enum CimEntityEnum {
    cim_finsubscribe("cim_finsubscribe"),
    cim_redeem("cim_redeem"),
    cim_revenue("cim_revenue");

    private final String value;

    CimEntityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
