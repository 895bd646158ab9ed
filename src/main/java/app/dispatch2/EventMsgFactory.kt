package app.dispatch2

import app.text.Logger
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Builds the EventMsg the screens post on the EventBus, logs request failures, and answers the
 * ordinal questions of the int-valued enums (value n has ordinal n - 1).
 */
class EventMsgFactory : ObservableOnSubscribe<JSONObject> {

    /** As a source, emits the English private text from its file. */
    override fun subscribe(emitter: ObservableEmitter<JSONObject>) = TextSource.emitFile(emitter, "text_en_private.json")

    companion object {

        /** A message in the given mode ("multi" reaches every screen, "single" the one it targets). */
        @JvmStatic
        fun create(mode: String): EventMsg = EventMsg().apply { this.mode = mode }

        @JvmStatic
        fun createMsg(mode: String): EventMsg = create(mode)

        @JvmStatic
        fun createModeMsg(mode: String): EventMsg = create(mode)

        @JvmStatic
        fun newEventMsg(mode: String): EventMsg = create(mode)

        @JvmStatic
        fun withMode(mode: String): EventMsg = create(mode)

        /** A message for the one screen or service named target. */
        @JvmStatic
        fun createTargetMsg(target: String): EventMsg = EventMsg().apply { this.target = target }

        @JvmStatic
        fun setActionAndPost(msg: EventMsg, action: Action, post: EventMsg) {
            msg.action = action
            EventBus.getDefault().post(post)
        }

        /** Logs a failed request under tag: its code and the text shown for it. */
        @JvmStatic
        fun logApiException(e: ApiException, logger: Any?, tag: String?) {
            Logger.logError(tag ?: "ApiException", "code:${e.code}, message:${e.displayMessage}")
        }

        @JvmStatic
        fun logApiError(e: ApiException, logger: Any?, tag: String?) = logApiException(e, logger, tag)

        @JvmStatic
        fun dispatchError(e: ApiException, logger: Any?, tag: String?) = logApiException(e, logger, tag)

        @JvmStatic
        fun reportApiException(e: ApiException, logger: Any?, tag: String?) = logApiException(e, logger, tag)

        @JvmStatic
        fun handleApiException(e: ApiException, logger: Any?, tag: String?) = logApiException(e, logger, tag)

        /** The values 1..count of an int-valued enum with count entries. */
        @JvmStatic
        fun createValues(count: Int): IntArray = IntArray(count) { it + 1 }

        @JvmStatic
        fun ordinalOf(value: Int): Int = value - 1

        @JvmStatic
        fun getStatusType(status: Int): Int = ordinalOf(status)
    }
}
