/*
 * Small working replacement for anet.channel.util.StringUtils (part of Aliyun's push SDK), written
 * from the app's calls.
 */
package anet.channel.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** True for null, empty, or only white space. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
