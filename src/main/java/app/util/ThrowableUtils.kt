package app.util

import android.util.Log

/** Texts of exceptions for the logs. */
object ThrowableUtils {

    /** The exception with its stack trace. */
    @JvmStatic
    fun describe(e: Throwable?): String = Log.getStackTraceString(e)
}
