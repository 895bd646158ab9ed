package support

import app.text.Logger

/** Logs a caught exception under tag; the logger argument names the caller's logger. */
object ErrorLogger {

    @JvmStatic
    fun log(e: Throwable, logger: Any?, tag: String) = Logger.logError(tag, e.toString())

    @JvmStatic
    fun logException(e: Throwable, logger: Any?, tag: String) = log(e, logger, tag)

    @JvmStatic
    fun logNumberFormatError(e: NumberFormatException, logger: Any?, tag: String) = log(e, logger, tag)
}
