/*
 * A TextAppearanceSpan built from the style_monospace text appearance resource.
 */
package app.ui.adapter

import android.content.Context
import android.text.style.TextAppearanceSpan

import com.lorrotor.homgar.R

class TimerMinuteSpan(context: Context) :
    TextAppearanceSpan(context, R.style.style_monospace)
