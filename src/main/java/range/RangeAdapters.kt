package range

import app.picker.ValueFormatter

/**
 * The parts of a duration: kind 1 is the first wheel (0 up, its end set on the picker), kind 2 the
 * seconds or minutes of the second wheel (0 to 59), kind 3 the second wheel while the first is at 0
 * (10 to 59, so a duration is never shorter than 10).
 */
class NumericRangeAdapter(private val kind: Int) : ValueFormatter() {
    override fun formatValue(value: Int): String = value.toString()

    override fun parseValue(vale: String): Int = vale.trim().toInt()

    override fun getHint(): String = "60"

    override fun getMin(): Int = if (kind == 3) 10 else 0

    override fun getMax(): Int? = if (kind == 1) null else 59
}

/** The second wheel of a duration at its longest: only 0. */
class ZeroOnlyAdapter : ValueFormatter() {
    override fun formatValue(value: Int): String = value.toString()

    override fun parseValue(vale: String): Int = vale.trim().toInt()

    override fun getHint(): String = "00"

    override fun getMin(): Int = 0

    override fun getMax(): Int = 0
}

/** Durations in whole minutes, 1 to length. */
class MinuteRangeAdapter(private val length: Int) : ValueFormatter() {
    override fun formatValue(value: Int): String = value.toString()

    override fun parseValue(vale: String): Int = vale.trim().toInt()

    override fun getHint(): String = length.toString()

    override fun getMin(): Int = 1

    override fun getMax(): Int = length

    /** The minutes a wheel text stands for. */
    fun toValue(text: String): Int = parseValue(text)
}
