package app.wheel

import app.picker.ValueFormatter
import app.text.TextManager
import text.StringKey

/**
 * The hours of a 12-hour wheel: kind 2 is a clock (1 to 12), any other kind a duration (0 to 12).
 */
class NumberRangeAdapter(private val kind: Int) : ValueFormatter() {
    override fun formatValue(value: Int): String = value.toString()

    override fun parseValue(vale: String): Int = vale.trim().toInt()

    override fun getHint(): String = "12"

    override fun getMin(): Int = if (kind == 2) 1 else 0

    override fun getMax(): Int = 12
}

/** The hours of a 24-hour clock, 00 to 23. */
class Hour24Adapter : ValueFormatter() {
    override fun formatValue(value: Int): String = String.format("%02d", value)

    override fun parseValue(vale: String): Int = vale.trim().toInt()

    override fun getHint(): String = "00"

    override fun getMin(): Int = 0

    override fun getMax(): Int = 23
}

/** The minutes of a clock, 00 to 59. */
class MinuteAdapter : ValueFormatter() {
    override fun formatValue(value: Int): String = String.format("%02d", value)

    override fun parseValue(vale: String): Int = vale.trim().toInt()

    override fun getHint(): String = "00"

    override fun getMin(): Int = 0

    override fun getMax(): Int = 59
}

/** Morning and afternoon in the app's language: position 0 is the morning. */
class AmPmAdapter : ValueFormatter() {
    private fun morning(): String = TextManager.TextLookup.getText(StringKey.DAY_MORNING)

    private fun afternoon(): String = TextManager.TextLookup.getText(StringKey.DAY_AFTERNOON)

    override fun formatValue(value: Int): String = if (value == 0) morning() else afternoon()

    override fun parseValue(vale: String): Int = if (vale == afternoon()) 1 else 0

    override fun getHint(): String = if (morning().length >= afternoon().length) morning() else afternoon()

    override fun getMin(): Int = 0

    override fun getMax(): Int = 1
}
