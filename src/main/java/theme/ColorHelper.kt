package theme

import android.graphics.Color

/** Colours from text. */
object ColorHelper {

    /** The colour written as builder's text followed by hex (the builder holds "#"). */
    @JvmStatic
    fun parseColor(builder: StringBuilder, hex: String): Int = Color.parseColor(builder.append(hex).toString())
}
