/*
 * A text span built from a context that gives the covered text the monospace text appearance
 * style.
 */
package com.lorrotor.homgar.ui.fragment.device.HTP115FRF

import android.content.Context
import android.text.style.TextAppearanceSpan
import com.lorrotor.homgar.R

class MonospaceSpanTwo(context: Context): TextAppearanceSpan(context, R.style.style_monospace)
