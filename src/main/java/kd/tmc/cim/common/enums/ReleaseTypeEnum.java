/*
 * Release types of a deposit release; AGREEON is a release on the agreed date.
 */
package kd.tmc.cim.common.enums;

public enum ReleaseTypeEnum {
    AGREEON("agreeon");

    private final String value;

    ReleaseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** True when the code is AGREEON's value. */
    public static boolean isAgreeon(String code) {
        return AGREEON.value.equals(code);
    }
}
