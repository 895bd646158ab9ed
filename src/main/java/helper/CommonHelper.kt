package helper

import android.widget.TextView
import app.dispatch2.EventMsgFactory
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import text.StringKey

/** Rights in the current home, message checks and the text shortcuts of the settings screens. */
object CommonHelper {

    /** The user's right code in the current home (1: manager). */
    @JvmStatic
    fun getRightCode(business: Business): Int = business.mHome?.rightCode ?: 0

    @JvmStatic
    fun tagEquals(msg: EventMsg, paramName: String, mode: String): Boolean = ViewUtilsKt.matchesMode(msg, paramName, mode)

    @JvmStatic
    fun setTextFromResult(source: Any?, key: StringKey, view: TextView) {
        view.text = TextManager.TextLookup.getText(key)
    }

    @JvmStatic
    fun setLocalizedMessage(source: Any?, key: StringKey, builder: HintDialog.DialogBuilder) =
        DialogUtils.setMessage(source, key, builder)

    @JvmStatic
    fun setActionAndPost(msg: EventMsg, action: Action, post: EventMsg) = EventMsgFactory.setActionAndPost(msg, action, post)
}
