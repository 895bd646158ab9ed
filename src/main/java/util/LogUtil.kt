package util

import app.text.Logger

/** The app's log, by level. */
object LogUtil {

    @JvmStatic
    fun log(tag: String, message: String) = Logger.logError(tag, message)

    @JvmStatic
    fun debug(tag: String, message: String?) = Logger.debug(tag, message ?: "null")

    @JvmStatic
    fun info(tag: String, message: String) = Logger.info(tag, message)
}
