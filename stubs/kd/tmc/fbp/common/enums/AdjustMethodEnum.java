/*
 * Replacement of the treasury framework (kd.tmc.fbp), written from its callers.
 * Business-day adjustment rules of a date; the constant names are the stored rule codes.
 */
package kd.tmc.fbp.common.enums;

public enum AdjustMethodEnum {
    NONE,
    FOLLOWING,
    MODIFIED_FOLLOWING,
    PRECEDING,
    MODIFIED_PRECEDING;
}
