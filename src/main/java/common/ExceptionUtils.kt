package common

import android.util.Log

/** Texts of exceptions for the logs. */
object ExceptionUtils {

    /** The full stack trace as text. */
    @JvmStatic
    fun getStackTraceString(e: Throwable?): String = Log.getStackTraceString(e)

    @JvmStatic
    fun stackTraceOf(e: Throwable?): String = getStackTraceString(e)

    /** The exception's class and message, e.g. "java.io.IOException: closed". */
    @JvmStatic
    fun toText(e: Throwable?): String = e?.toString() ?: ""

    @JvmStatic
    fun toLogString(e: Throwable?): String = toText(e)
}
