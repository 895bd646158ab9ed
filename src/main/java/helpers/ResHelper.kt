/*
 * Resolves theme attributes, following references, to a colour or to a pixel size.
 */
package helpers

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

/** Values of theme attributes. */
object ResHelper {

    @JvmStatic
    fun getAttrColor(attr: Int, theme: Resources.Theme): Int {
        val value = TypedValue()
        theme.resolveAttribute(attr, value, true)
        // When the value came from a resource, the colour is read through it with the theme;
        // otherwise the inline data is used. An unresolved attribute leaves both at 0, giving 0.
        return if (value.resourceId != 0) theme.resources.getColor(value.resourceId, theme) else value.data
    }

    @JvmStatic
    fun getAttrDimen(context: Context, attr: Int): Int {
        val value = TypedValue()
        // An attribute the theme lacks gives 0 pixels.
        if (!context.theme.resolveAttribute(attr, value, true)) return 0
        return TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
    }
}
