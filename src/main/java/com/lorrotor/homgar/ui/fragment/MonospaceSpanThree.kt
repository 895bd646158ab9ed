/*
 * Span that applies the style_monospace text appearance to the text it covers.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Context
import android.text.style.TextAppearanceSpan
import com.lorrotor.homgar.R

class MonospaceSpanThree (context: Context) :
    TextAppearanceSpan(context, R.style.style_monospace)
