/*
 * A span that styles a range of text with the monospace text appearance style, built from a
 * context.
 */
package com.lorrotor.homgar.ui.fragment.device.HTP115FRF

import android.content.Context
import android.text.style.TextAppearanceSpan
import com.lorrotor.homgar.R

class MonospaceSpanThree(context: Context): TextAppearanceSpan(context, R.style.style_monospace)
