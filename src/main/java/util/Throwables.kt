package util

import android.util.Log

/** The exception with its whole stack trace, for the log. */
fun Throwable.toFullString(): String = Log.getStackTraceString(this)
