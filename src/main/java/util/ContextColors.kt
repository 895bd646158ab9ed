package util

import android.content.Context
import theme.ThemeColors

/** A colour of the app's current theme (see ThemeColors). */
fun Context.resolveColor(index: Int): Int = ThemeColors.getColor(this, index)
