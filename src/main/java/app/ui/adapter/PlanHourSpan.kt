/*
 * A TextAppearanceSpan that applies the style_monospace text appearance resource.
 */
package app.ui.adapter

import android.content.Context
import android.text.style.TextAppearanceSpan

import com.lorrotor.homgar.R

class PlanHourSpan(context: Context) :
    TextAppearanceSpan(context, R.style.style_monospace)
