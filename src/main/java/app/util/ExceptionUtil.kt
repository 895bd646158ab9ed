package app.util

import android.util.Log
import app.text.Logger

/** Text forms of a throwable for the log, and the signal value conversion of the RF devices. */
object ExceptionUtil {

    /** The throwable with its stack trace, as Log prints it. */
    @JvmStatic
    fun getStackTraceString(t: Throwable?): String = Log.getStackTraceString(t)

    @JvmStatic
    fun toLogString(t: Throwable?): String = getStackTraceString(t)

    @JvmStatic
    fun stackTraceOf(t: Throwable?): String = getStackTraceString(t)

    @JvmStatic
    fun toStackString(t: Throwable?): String = getStackTraceString(t)

    @JvmStatic
    fun stackTraceString(t: Throwable?): String = getStackTraceString(t)

    @JvmStatic
    fun getStackTraceText(t: Throwable?): String = getStackTraceString(t)

    @JvmStatic
    fun getStackTrace(t: Throwable?): String = getStackTraceString(t)

    @JvmStatic
    fun describe(t: Throwable?): String = getStackTraceString(t)

    /** The throwable's own message, or its class name when it has none. */
    @JvmStatic
    fun getMessage(t: Throwable?): String = t?.message ?: t?.javaClass?.name ?: "null"

    /** Logs a failed request under tag. The logger argument names the caller's logger. */
    @JvmStatic
    fun handleError(t: Throwable?, logger: Any?, tag: String?) {
        Logger.logError(tag ?: "ExceptionUtil", getStackTraceString(t))
    }

    /**
     * The signal strength in dBm of a raw RF reading: the device sends it as an unsigned byte,
     * so 200 is -56 dBm; readings of 0 or below are already dBm.
     */
    @JvmStatic
    fun convertRssi(raw: Int): Int = if (raw > 0) raw - 256 else raw
}
