/*
 * Text appearance span that applies the style_monospace style resource.
 */
package app.ui.adapter

import android.content.Context
import android.text.style.TextAppearanceSpan
import com.lorrotor.homgar.R

class MonospaceAmPmSpan(context: Context) : TextAppearanceSpan(context,
    R.style.style_monospace
)
