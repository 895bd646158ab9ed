package app.dialog

import app.text.Logger

/** Log lines of the adapters, the React Native modules and the local database. */
object LogUtils {

    /** Logs the exception's text as an error under tag; [logger] is the Logger the caller holds. */
    @JvmStatic
    fun logError(e: Throwable, logger: Any?, tag: String?) {
        Logger.logError(tag ?: "LogUtils", e.toString())
    }

    /** Logs prefix + value under tag. */
    @JvmStatic
    fun logConcatenated(prefix: String, value: Any?, logger: Any?, tag: String?) {
        Logger.log(tag ?: "LogUtils", prefix + value)
    }

    /** Appends the value to the text built so far and logs it under tag. */
    @JvmStatic
    fun appendAndLog(builder: StringBuilder, value: Any?, logger: Any?, tag: String?) {
        Logger.log(tag ?: "LogUtils", builder.append(value).toString())
    }
}
