package utils

import app.text.DateFormatter
import com.lorrotor.homgar.bean.DateFormat

/** The date format with this id (the home's unit setting). */
object DateFormatUtil {
    @JvmStatic
    fun dateFormatOf(id: Int?): DateFormat = DateFormatter.getDateFormat(id)
}
