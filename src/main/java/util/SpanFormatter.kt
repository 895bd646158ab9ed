package util

import android.text.SpannableString
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.bean.DevicePanel
import android.text.Spanned
import span.UnitSpan

/**
 * The base of the device card holder builders (MainViewHolderBuilder, SubViewHolderBuilder) and
 * their holders, with the formatting of a reading with its unit drawn smaller and raised after it,
 * as the device cards show values.
 */
open class SpanFormatter {

    /** A device card; the panel adapter binds each card's panel through it. */
    open class Holder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind(panel: DevicePanel, withRoom: Boolean) {}
    }

    companion object {

        @JvmStatic
        fun format(value: String, unit: String): SpannableString {
            val text = SpannableString(value + unit)
            if (unit.isNotEmpty()) {
                text.setSpan(UnitSpan(), value.length, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            return text
        }

        @JvmStatic
        fun formatValueWithUnit(value: String, unit: String): SpannableString = format(value, unit)

        /** A value shown without a unit (such as "HH" or "LL" past the sensor range). */
        @JvmStatic
        fun formatWithContext(source: Any?, value: String): SpannableString = format(value, "")
    }
}
