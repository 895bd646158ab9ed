package helper

import app.text.Logger

/** Error log lines of the device screens. */
object LogHelper {

    /** Logs the exception's text as an error under tag; [logger] is the Logger the caller holds. */
    @JvmStatic
    fun logException(e: Throwable, logger: Any?, tag: String?) {
        Logger.logError(tag ?: "LogHelper", e.toString())
    }
}
