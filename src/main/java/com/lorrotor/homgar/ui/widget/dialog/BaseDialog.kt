/*
 * Base dialog with the shared style. Its final focus callback re-requests layout and logs an error
 * whenever the focused window's decor view has zero width or height.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.app.Dialog
import android.content.Context
import com.lorrotor.homgar.R
import app.text.Logger

open class BaseDialog(context: Context) : Dialog(context, R.style.PubDialogStyle) {


    final override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // 获得焦点后若布局尺寸为0，重新请求布局
        window?.let {
            if (hasFocus) {
                val decorView = it.decorView
                if (decorView.height == 0 || decorView.width == 0) {
                    decorView.requestLayout()
                    Logger.logError("BaseDialog", "布局异常，重新布局")
                }
            }
        }
    }

}
