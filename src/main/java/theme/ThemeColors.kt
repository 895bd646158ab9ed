package theme

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import com.lorrotor.homgar.R

/**
 * The colours of the app's current theme and images tinted with them. Colour 1 is the theme's
 * accent (the colour of selected and active controls); any other index is its primary colour.
 */
object ThemeColors {

    @JvmStatic
    fun getColor(context: Context, index: Int): Int {
        val attr = if (index == 1) R.attr.colorAccent else R.attr.colorPrimary
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
    }

    @JvmStatic
    fun getThemeColor(context: Context, index: Int): Int = getColor(context, index)

    @JvmStatic
    fun resolveColor(context: Context, index: Int): Int = getColor(context, index)

    @JvmStatic
    fun resolveThemeColor(context: Context, index: Int): Int = getColor(context, index)

    @JvmStatic
    fun attrColor(context: Context, index: Int): Int = getColor(context, index)

    @JvmStatic
    fun colorOf(context: Context, index: Int): Int = getColor(context, index)

    /** The image tinted with the theme's accent, as selected controls show it. */
    @JvmStatic
    fun getDrawable(context: Context, resId: Int): Drawable? =
        context.getDrawable(resId)?.mutate()?.apply { setTint(getColor(context, 1)) }

    @JvmStatic
    fun getThemedDrawable(context: Context, resId: Int): Drawable? = getDrawable(context, resId)

    @JvmStatic
    fun themedDrawable(context: Context, resId: Int): Drawable? = getDrawable(context, resId)

    @JvmStatic
    fun selectedDrawable(context: Context, resId: Int): Drawable? = getDrawable(context, resId)
}
