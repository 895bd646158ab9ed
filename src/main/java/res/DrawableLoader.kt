package res

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** Drawables of the app's resources for the given context (its theme applied). */
object DrawableLoader {

    @JvmStatic
    fun load(context: Context, resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)

    @JvmStatic
    fun loadDrawable(context: Context, resId: Int): Drawable? = load(context, resId)
}
