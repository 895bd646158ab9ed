package display

import android.content.Context
import app.util.DensityUtils

/** dp in whole pixels for this context's screen. */
fun Context.dpToPx(dp: Int): Int = DensityUtils.dpToPx(this, dp)
