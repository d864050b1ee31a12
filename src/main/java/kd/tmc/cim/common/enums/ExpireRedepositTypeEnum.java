/*
 * What happens to a fixed deposit at expiry: no renewal, automatic renewal of the principal,
 * or automatic renewal of principal and interest.
 */
package kd.tmc.cim.common.enums;

public enum ExpireRedepositTypeEnum {
    NOREDEPOSIT("noredeposit"),
    PRINCIPALREDEPOSIT("principalredeposit"),
    PRININTREDEPOSIT("prinintredeposit");

    private final String value;

    ExpireRedepositTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** True for either automatic renewal. */
    public static boolean isAutoRedeposit(String code) {
        return PRINCIPALREDEPOSIT.value.equals(code) || PRININTREDEPOSIT.value.equals(code);
    }
}
