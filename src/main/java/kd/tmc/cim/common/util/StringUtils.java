/*
 * The application's own string checks; they hand on to commons-lang3's StringUtils.
 */
package kd.tmc.cim.common.util;

public class StringUtils {

    /** True when both strings are equal, or both null. */
    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    /** True when the string equals one of the candidates. */
    public static boolean equalsAny(String s, String... candidates) {
        return org.apache.commons.lang3.StringUtils.equalsAny(s, candidates);
    }
}
