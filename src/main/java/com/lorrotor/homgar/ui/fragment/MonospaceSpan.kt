/*
 * A text span that applies the style_monospace text appearance to the characters it covers.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Context
import android.text.style.TextAppearanceSpan
import com.lorrotor.homgar.R

class MonospaceSpan(context: Context) :
    TextAppearanceSpan(context, R.style.style_monospace)
