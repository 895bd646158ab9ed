/*
 * Writes warnings to the Android log under the tag LOTTIE, at most once per distinct message text.
 * Both overloads share the static WarnedMessages.messages set.
 */
package app.animation;

import android.util.Log;

import java.util.HashSet;

public final class WarningLogger {
    public static WarnedMessages logger = new WarnedMessages();

    public static void prepare() {
        logger.getClass();
    }

    // Logs each distinct warning message only once.
    public static void warn(String str) {
        WarnedMessages warnedMessages = logger;
        warnedMessages.getClass();
        HashSet<String> set = WarnedMessages.messages;
        if (!set.contains(str)) {
            Log.w("LOTTIE", str, (Throwable) null);
            set.add(str);
        }
    }

    /**
     * Duplicates are detected by message text alone, so a later call with the same text but a
     * different Throwable logs nothing.
     */
    public static void warn(String str, Throwable th) {
        WarnedMessages warnedMessages = logger;
        warnedMessages.getClass();
        HashSet<String> set = WarnedMessages.messages;
        if (!set.contains(str)) {
            Log.w("LOTTIE", str, th);
            set.add(str);
        }
    }
}
