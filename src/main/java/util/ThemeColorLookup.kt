package util

import android.content.Context
import theme.ThemeColors

/** A colour of the app's current theme (see ThemeColors). */
fun resolveColor(context: Context, index: Int): Int = ThemeColors.getColor(context, index)
