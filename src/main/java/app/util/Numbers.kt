package app.util

/** The value as text, a whole number without ".0" (21.0 gives "21", 21.5 gives "21.5"). */
fun floatToString(value: Float): String =
    if (value == value.toLong().toFloat()) value.toLong().toString() else value.toString()
