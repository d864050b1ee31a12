/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers.
 * Bill statuses: saved (A), submitted (B), audited (C).
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** True when the code is AUDIT's value. */
    public static boolean isAudit(String code) {
        return AUDIT.value.equals(code);
    }
}
