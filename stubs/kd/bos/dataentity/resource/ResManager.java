/*
 * Stand-in of the host platform (kd.bos): localized texts. The given text is the text; with arguments it is formatted
 * with them (a text without placeholders is left as it is).
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0 || !text.contains("%")) {
            return text;
        }
        return String.format(text, args);
    }
}
