package theme

import android.content.Context
import android.graphics.drawable.Drawable

/** A drawable of the app's resources with the current theme applied (see ThemeColors). */
fun Context.getThemeDrawable(resId: Int): Drawable? = ThemeColors.getDrawable(this, resId)
