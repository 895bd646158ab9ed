package com.lorrotor.homgar.utils

import android.view.Gravity
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import text.StringKey

/**
 * Shows one toast at a time, centred: a new one cancels the one on screen (toast and
 * currentToast name the same toast).
 */
object ToastUtils {

    @JvmStatic
    var toast: Toast? = null

    var currentToast: Toast?
        get() = toast
        set(value) {
            toast = value
        }

    fun showToast(message: String) {
        toast?.cancel()
        toast = Toast.makeText(HomgarApp.context, message, Toast.LENGTH_SHORT).apply {
            setGravity(Gravity.CENTER, 0, 0)
            show()
        }
    }

    /** The text of key; lookup is the text source the caller names (all read TextManager). */
    fun showToast(lookup: Any?, key: StringKey) = showToast(app.text.TextManager.TextLookup.getText(key))

    fun showText(lookup: Any?, key: StringKey) = showToast(lookup, key)

    fun showGatewayOfflineToast(lookup: Any?, key: StringKey) = showToast(lookup, key)
}
