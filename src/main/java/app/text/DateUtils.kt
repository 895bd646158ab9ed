package app.text

import com.lorrotor.homgar.bean.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Dates read from and written in the app's patterns (see DateFormatter). */
object DateUtils {

    /** The date text parses to under pattern, or null when it does not. */
    @JvmStatic
    fun parseDate(pattern: String, text: String): Date? = try {
        SimpleDateFormat(pattern, Locale.ENGLISH).parse(text)
    } catch (e: ParseException) {
        null
    }

    /** The date format with this id (the home's unit setting). */
    @JvmStatic
    fun dateFormatOf(id: Int?): DateFormat = DateFormatter.getDateFormat(id)

    /** time (ms) written with pattern in timeZone, or the device's zone when it is null. */
    @JvmStatic
    fun format(pattern: String, time: Long, timeZone: TimeZone?): String =
        DateFormatter.formatWithPattern(pattern, time, timeZone)

    /** time (ms) written with pattern in the device's zone; the first argument is this object. */
    @JvmStatic
    fun formatDefault(utils: DateUtils, pattern: String, time: Long): String = format(pattern, time, null)
}
