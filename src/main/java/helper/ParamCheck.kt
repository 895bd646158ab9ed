package helper

import app.ui.adapter.ViewUtilsKt
import com.lorrotor.homgar.msg.EventMsg

/** Message mode checks, and a temperature with its unit. */
object ParamCheck {

    /** True when the message is in mode ("multi" or "single"); paramName names the argument checked. */
    @JvmStatic
    fun check(msg: EventMsg, paramName: String, mode: String): Boolean = ViewUtilsKt.matchesMode(msg, paramName, mode)

    @JvmStatic
    fun matches(msg: EventMsg, paramName: String, mode: String): Boolean = check(msg, paramName, mode)

    @JvmStatic
    fun matchesType(msg: EventMsg, paramName: String, mode: String): Boolean = check(msg, paramName, mode)

    @JvmStatic
    fun isSingle(msg: EventMsg, paramName: String, mode: String): Boolean = check(msg, paramName, mode)

    @JvmStatic
    fun appendTemp(builder: StringBuilder, temperature: Any?, unit: String): String =
        builder.append(temperature).append(unit).toString()
}
