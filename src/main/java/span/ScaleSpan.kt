package span

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Resizes the text it covers by scale and raises it by rise times the original text size.
 * ScaleSpan(1.43f) enlarges a run; ScaleSpan(0.2f, 2) draws a unit at half size, raised by a fifth
 * of the text size, beside the number it follows.
 */
open class ScaleSpan(private val scale: Float, private val rise: Float = 0f) : MetricAffectingSpan() {

    /** A unit mark: text size divided by divisor, raised by rise times the original size. */
    constructor(rise: Float, divisor: Int) : this(1f / divisor, rise)

    private fun apply(paint: TextPaint) {
        val size = paint.textSize
        paint.textSize = size * scale
        paint.baselineShift -= (size * rise).toInt()
    }

    override fun updateDrawState(paint: TextPaint) = apply(paint)

    override fun updateMeasureState(paint: TextPaint) = apply(paint)
}
