package util

import android.content.Context
import app.util.DensityUtils

/** dp to whole pixels (see DensityUtils). */
object DensityUtil {
    @JvmStatic
    fun dp2px(context: Context, dp: Int): Int = DensityUtils.dpToPx(context, dp)
}
fun Context.dp(dp: Int): Int = DensityUtils.dpToPx(this, dp)
