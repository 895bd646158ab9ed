package events

import app.dispatch2.EventMsgFactory
import com.bumptech.glide.RequestBuilder
import com.lorrotor.homgar.msg.EventMsg

/**
 * Small helpers of the device screens: image requests for server paths, zero-padded numbers,
 * value-with-unit texts and the EventBus messages they post.
 */
object ImageLoader {

    /** Loads [path] under the server's image address already in [base] into the request. */
    @JvmStatic
    fun <T> load(base: StringBuilder, path: String?, request: RequestBuilder<T>): RequestBuilder<T> =
        request.load(base.append(path ?: "").toString())

    @JvmStatic
    fun <T> loadUrl(base: StringBuilder, path: String?, request: RequestBuilder<T>): RequestBuilder<T> =
        load(base, path, request)

    /** The number with [pad] before it: padZero('0', 7) gives "07". */
    @JvmStatic
    fun padZero(pad: Char, value: Int): String = "$pad$value"

    @JvmStatic
    fun joinChar(pad: Char, value: Int): String = padZero(pad, value)

    /** The value followed by its unit, appended to [builder]: "21.5" + "°C". */
    @JvmStatic
    fun buildText(builder: StringBuilder, value: Any?, unit: String?): String =
        builder.append(value).append(unit ?: "").toString()

    /** An EventBus message in the given mode ("multi" or "single"). */
    @JvmStatic
    fun newEventMsg(mode: String): EventMsg = EventMsgFactory.create(mode)

    @JvmStatic
    fun createEventMsg(mode: String): EventMsg = EventMsgFactory.create(mode)

    @JvmStatic
    fun createMessage(mode: String): EventMsg = EventMsgFactory.create(mode)
}
