/*
 * Business statuses of a subscription or deposit: subscribing, subscribed, partly redeemed,
 * ended, pledged, or settled by hand.
 */
package kd.tmc.cim.common.enums;

public enum FinServiceStatusEnum {
    subscribe_ing("subscribe_ing"),
    subscribe_done("subscribe_done"),
    subscribe_part("subscribe_part"),
    subscribe_end("subscribe_end"),
    pledge_ing("pledge_ing"),
    hand_end("hand_end");

    private final String value;

    FinServiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** True when the code is subscribe_end's value. */
    public static boolean isSubscribeEnd(String code) {
        return subscribe_end.value.equals(code);
    }

    /** True when the code is subscribe_done's value. */
    public static boolean isSubscribeDone(String code) {
        return subscribe_done.value.equals(code);
    }

    /** True when the code is hand_end's value (settled by hand). */
    public static boolean isHandEnd(String code) {
        return hand_end.value.equals(code);
    }

    /** True when the code is pledge_ing's value. */
    public static boolean isPledgeIng(String code) {
        return pledge_ing.value.equals(code);
    }
}
