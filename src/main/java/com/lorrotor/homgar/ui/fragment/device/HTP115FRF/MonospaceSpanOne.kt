/*
 * A text span that applies the app's monospace text appearance style to the text it covers.
 */
package com.lorrotor.homgar.ui.fragment.device.HTP115FRF

import android.content.Context
import android.text.style.TextAppearanceSpan
import com.lorrotor.homgar.R

class MonospaceSpanOne(context: Context) :
    TextAppearanceSpan(context, R.style.style_monospace)
