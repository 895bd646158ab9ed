/*
 * Marks a span of text with the monospace text appearance style, so its characters keep a fixed
 * width.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B

import android.content.Context
import android.text.style.TextAppearanceSpan
import com.lorrotor.homgar.R

class RemainSecondsSpan(context: Context) :
    TextAppearanceSpan(context, R.style.style_monospace)
