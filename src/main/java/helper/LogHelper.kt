package helper

/** The log helper that ReactViewUtils holds; errors are logged through MiscUtils.logThrowable. */
object LogHelper
