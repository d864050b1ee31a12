/*
 * Types of a deposit application: a new deposit, a release, a renewal (SUBSIST) or an agreement.
 */
package kd.tmc.cim.common.enums;

public enum DepositApplyTypeEnum {
    DEPOSIT("deposit"),
    RELEASE("release"),
    SUBSIST("subsist"),
    AGREE("agree");

    private final String value;

    DepositApplyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** True when the code is RELEASE's value. */
    public static boolean isRelease(String code) {
        return RELEASE.value.equals(code);
    }

    /** True when the code is DEPOSIT's value. */
    public static boolean isDeposit(String code) {
        return DEPOSIT.value.equals(code);
    }

    /** True when the code is AGREE's value. */
    public static boolean isAgree(String code) {
        return AGREE.value.equals(code);
    }
}
