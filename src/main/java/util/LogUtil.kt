package util

import app.text.Logger

/** The app's log, by level. */
object LogUtil {

    @JvmStatic
    fun debug(tag: String, message: String?) = Logger.debug(tag, message ?: "null")
}
