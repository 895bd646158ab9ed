package theme

import android.content.Context
import android.graphics.Color
import app.dispatch2.EventMsgFactory
import com.lorrotor.homgar.msg.EventMsg

/** Colours from text and from the theme (see ThemeColors). */
object ColorHelper {

    /** The colour written as builder's text followed by hex (the builder holds "#"). */
    @JvmStatic
    fun parseColor(builder: StringBuilder, hex: String): Int = Color.parseColor(builder.append(hex).toString())

    @JvmStatic
    fun getColor(context: Context, index: Int): Int = ThemeColors.getColor(context, index)

    @JvmStatic
    fun getThemeColor(context: Context, index: Int): Int = ThemeColors.getColor(context, index)

    /** A message for the one screen named target. */
    @JvmStatic
    fun newEventMsg(target: String): EventMsg = EventMsgFactory.createTargetMsg(target)
}
