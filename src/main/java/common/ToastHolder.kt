package common

import android.widget.Toast
import app.text.DateFormatter
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.DateFormat

/**
 * The toast on screen, kept so the next one can cancel it (toast, current and currentToast name
 * the same toast), and the home's date format by its id.
 */
object ToastHolder {

    @JvmStatic
    var toast: Toast? = null

    var current: Toast?
        get() = toast
        set(value) {
            toast = value
        }

    var currentToast: Toast?
        get() = toast
        set(value) {
            toast = value
        }

    /** The date format with this id (the home's unit setting); unknown ids give format 0. */
    @JvmStatic
    fun getDateFormat(id: Int?): DateFormat = DateFormatter.getDateFormat(id)

    fun dateFormat(id: Int?): DateFormat = getDateFormat(id)

    fun dateFormatter(id: Int?): DateFormat = getDateFormat(id)

    fun dateFormatOf(id: Int?): DateFormat = getDateFormat(id)

    /** The styled attributes WarningView reads (its big style flag). */
    val warningViewAttrs: IntArray
        get() = R.styleable.WarningView
}
