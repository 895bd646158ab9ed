package theme

import android.content.Context

/** A colour of the app's current theme (see ThemeColors). */
fun Context.getThemeColor(index: Int): Int = ThemeColors.getColor(this, index)
