package r7

import android.content.Context
import app.util.DensityUtils

/** dp and sp sizes in whole pixels (see DensityUtils). */
object DimenUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = DensityUtils.dpToPx(context, dp)

    @JvmStatic
    fun dp2px(context: Context, dp: Int): Int = DensityUtils.dpToPx(context, dp)

    @JvmStatic
    fun spToPx(context: Context, sp: Int): Int = DensityUtils.spToPx(context, sp)

    @JvmStatic
    fun sp2px(context: Context, sp: Int): Int = DensityUtils.spToPx(context, sp)
}
