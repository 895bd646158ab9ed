/*
 * Text span that styles its range with the style_monospace text appearance.
 */
package adapter

import android.content.Context
import android.text.style.TextAppearanceSpan
import com.lorrotor.homgar.R

class MonospaceTextSpan6 @JvmOverloads constructor(context: Context) : TextAppearanceSpan(context, R.style.style_monospace)
