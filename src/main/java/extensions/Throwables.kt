package extensions

import android.util.Log

/** The exception with its whole stack trace, for the log. */
fun Throwable.getStackTraceString(): String = Log.getStackTraceString(this)
