/*
 * A top-anchored, undimmed status dialog that exposes hintText for callers. Its window flags let
 * touches and focus fall through to the screen below.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.lorrotor.homgar.R

class BleConnectingDialog(context: Context) : BaseDialog(context) {

    val hintText: TextView


    init {
        setContentView(R.layout.dialog_tip_nofocus)
        window?.setGravity(Gravity.TOP)
        window?.setWindowAnimations(R.style.dialog_animation)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        val params = window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Assigning flags replaces the window's whole flag set. These three flags make the dialog
        // ignore touches, never take focus, and pass outside touches on.
        params?.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        window?.attributes = params

        hintText = findViewById(R.id.tvHint)

        setCanceledOnTouchOutside(false)
    }

}
