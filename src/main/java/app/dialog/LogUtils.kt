package app.dialog

import app.text.Logger

/** Log lines of the adapters, the React Native modules and the local database. */
object LogUtils {

    /** Logs prefix + value under tag. */
    @JvmStatic
    fun logConcatenated(prefix: String, value: Any?, logger: Any?, tag: String?) {
        Logger.logError(tag ?: "LogUtils", prefix + value)
    }

    /** Appends the value to the text built so far and logs it under tag. */
    @JvmStatic
    fun appendAndLog(builder: StringBuilder, value: Any?, logger: Any?, tag: String?) {
        Logger.logError(tag ?: "LogUtils", builder.append(value).toString())
    }
}
