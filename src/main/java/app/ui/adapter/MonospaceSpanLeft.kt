/*
 * Applies the app's monospace text style to spanned text.
 */
package app.ui.adapter

import android.content.Context
import android.text.style.TextAppearanceSpan
import com.lorrotor.homgar.R

class MonospaceSpanLeft(context: Context) : TextAppearanceSpan(context,
    R.style.style_monospace
)
