package app.util

/** Starts a StringBuilder with a text followed by one separator, for callers that append after it. */
object TextBuilder {
    @JvmStatic
    fun startWith(text: String, separator: Char): StringBuilder = StringBuilder(text).append(separator)
}
