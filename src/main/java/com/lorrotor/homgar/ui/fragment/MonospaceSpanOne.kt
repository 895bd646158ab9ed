/*
 * Text span that draws its text with the style_monospace text appearance.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Context
import android.text.style.TextAppearanceSpan
import com.lorrotor.homgar.R

class MonospaceSpanOne (context: Context) :
    TextAppearanceSpan(context, R.style.style_monospace)
