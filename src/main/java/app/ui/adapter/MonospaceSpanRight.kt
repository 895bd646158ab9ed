/*
 * Applies the same monospace style resource as MonospaceSpanLeft to spanned text.
 */
package app.ui.adapter

import android.content.Context
import android.text.style.TextAppearanceSpan
import com.lorrotor.homgar.R

class MonospaceSpanRight(context: Context) : TextAppearanceSpan(context,
    R.style.style_monospace
)
