package util

import android.text.SpannableString
import android.text.Spanned
import span.UnitSpan

/** A reading with its unit drawn smaller and raised after it, as the device cards show values. */
object SpanFormatter {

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
