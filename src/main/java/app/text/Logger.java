/*
 * Static logging helpers that write to Android's log with a "homGar:" tag prefix. They log only
 * when logging is on, either through the stored log flag read once at class load or through a
 * per-user upload flag read from preferences on each call. Error messages are also appended to a
 * text file. The first error call under those conditions opens a buffered writer in the log
 * directory and switches the shared formatter from file-name style to line-timestamp style. If a
 * write fails, the writer is closed and dropped, so the next error call opens a new file.
 */
package app.text;

import android.os.Environment;
import android.util.Log;

import app.ui.adapter.UtilityHelper;
import com.lorrotor.homgar.api.Business;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;
import kotlin.jvm.internal.PropertyReference0Impl;
import kotlin.jvm.internal.PropertyReference1Impl;

public final class Logger {
    /**
     * This is null until the first enabled error call opens the file, and becomes null again after
     * a write fails.
     */
    public static BufferedWriter logWriter;
    /**
     * This holds the file-name pattern while the file is being opened and the line-timestamp
     * pattern after that. It is null if opening failed.
     */
    public static SimpleDateFormat timeFormat;
    @SuppressWarnings("unchecked")
    public static final KProperty<Object>[] properties = new KProperty[]{new PropertyReference1Impl(Logger.class, "LOG_FLAG", "getLOG_FLAG()Z", 0), new PropertyReference0Impl(Logger.class, "temp", "<v#0>", 0)};
    public static final Logger instance = new Logger();
    /**
     * This is read once when the class loads, so PreferenceDelegate.preferences must already be
     * set by then, or loading fails. Later changes to the stored flag do not reach this field
     * unless it is assigned again.
     */
    public static boolean logEnabled = ((Boolean) new PreferenceDelegate("homgar_log_flag", false).getValue(properties[0])).booleanValue();

    public static void debug(String tag, String message) {
        // When logEnabled is false, every call does a preferences lookup for the upload flag.
        if (logEnabled || getLogUploadFlag() == 1) {
            if (message == null) {
                message = "message is null";
            }
            Log.d(UtilityHelper.concat2("homGar:", tag), message);
        }
    }

    /**
     * Unlike debug and info, errors go both to Android's log and to the log file.
     */
    public static void error(String tag, String message) {
        logError(tag, message);
    }

    public static void info(String tag, String message) {
        if (logEnabled || getLogUploadFlag() == 1) {
            if (message == null) {
                message = "message is null";
            }
            Log.i(UtilityHelper.concat2("homGar:", tag), message);
        }
    }

    public static void warnUnsupported(String tag) {
        if (logEnabled || getLogUploadFlag() == 1) {
            Log.w("homGar:" + tag, "receive 0x51,no DID,not support,back");
        }
    }

    /**
     * The key is the current user's UID followed by "-log_upload", so UID 42 reads
     * "42-log_upload". The result is 0 when the key is unset.
     */
    public static int getLogUploadFlag() {
        StringBuilder keyBuilder = new StringBuilder();
        Business business = Business.INSTANCE;
        keyBuilder.append(business.getUID());
        keyBuilder.append("-log_upload");
        return ((Number) new PreferenceDelegate(keyBuilder.toString(), 0).getValue(properties[1])).intValue();
    }

    public static void logError(String tag, String message) {
        String time;
        if (logEnabled || getLogUploadFlag() == 1) {
            if (message == null) {
                message = "message is null";
            }
            Log.e(UtilityHelper.concat2("homGar:", tag), message);
            // The tag gets its default only for the file line; the Android log call above already
            // used the original value.
            if (tag == null) {
                tag = "未知tag";
            }
            if (message == null) {
                message = "message is null";
            }
            boolean writerReady = true;
            // Opening is tried only when no writer exists. The file is named "log", then the
            // current time in the MMdd_HHmmss pattern, then ".txt", inside the log directory.
            if (logWriter == null && logWriter == null) {
                // If external storage is not mounted, the call ends after the Android log line and
                // nothing goes to the file.
                if (Intrinsics.areEqual(Environment.getExternalStorageState(), "mounted")) {
                    try {
                        timeFormat = new SimpleDateFormat("MMdd_HHmmss");
                        String logDir = FileUtils.getLogDir();
                        File file = new File(logDir);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        StringBuilder pathBuilder = new StringBuilder();
                        pathBuilder.append(logDir);
                        pathBuilder.append("log");
                        SimpleDateFormat nameFormat = timeFormat;
                        pathBuilder.append(nameFormat != null ? nameFormat.format(new Date()) : null);
                        pathBuilder.append(".txt");
                        String logPath = pathBuilder.toString();
                        File logFile = new File(logPath);
                        if (!logFile.exists()) {
                            logFile.createNewFile();
                        }
                        logWriter = new BufferedWriter(new FileWriter(logPath), 2048);
                        // The formatter is switched only after the writer opens, so every file
                        // line starts with an [HH:mm:ss] stamp.
                        timeFormat = new SimpleDateFormat("[HH:mm:ss]");
                    } catch (IOException ignored) {
                        timeFormat = null;
                        writerReady = false;
                    }
                } else {
                    writerReady = false;
                }
                // After a failed open the writer stays null, so the next error call tries to open
                // the file again.
                if (!writerReady) {
                    return;
                }
            }
            // Each line is time, tag, "|", message and a newline, such as "[14:25:30]Net|timeout".
            // The line is flushed at once, so nothing waits in the 2048-character buffer.
            try {
                BufferedWriter timeWriter = logWriter;
                if (timeWriter != null) {
                    SimpleDateFormat lineFormat = timeFormat;
                    if (lineFormat == null || (time = lineFormat.format(new Date())) == null) {
                        time = "未知时间";
                    }
                    timeWriter.write(time);
                }
                BufferedWriter tagWriter = logWriter;
                if (tagWriter != null) {
                    tagWriter.write(tag);
                }
                BufferedWriter separatorWriter = logWriter;
                if (separatorWriter != null) {
                    separatorWriter.write("|");
                }
                BufferedWriter messageWriter = logWriter;
                if (messageWriter != null) {
                    messageWriter.write(message);
                }
                BufferedWriter lineEndWriter = logWriter;
                if (lineEndWriter != null) {
                    lineEndWriter.write("\n");
                }
                BufferedWriter flushWriter = logWriter;
                if (flushWriter != null) {
                    flushWriter.flush();
                }
            } catch (IOException ignored) {
                // Closing and clearing the writer on any write error makes the next call start a
                // new file.
                try {
                    if (logWriter != null) {
                        logWriter.close();
                    }
                } catch (IOException closeFailed) {
                }
                logWriter = null;
            }
        }
    }
}
