/*
 * A centered dialog that offers two choices, each shown as a button with a hint text.
 * DialogBuilder creates the dialog, and setSelectListener passes one listener, together with the
 * builder, to the click handlers of both buttons. init fills all labels from TextManager.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.ui.adapter.setTextFromResult
import com.lorrotor.homgar.R
import text.StringKey
import app.text.TextManager
import listener.bindClick

class BleDeviceAddTypeDialog(context: Context) : BaseDialog(context) {

    val homeButton: Button
    val homeText: TextView
    val mainButton: Button
    val mainText: TextView

    class DialogBuilder(context: Context) {

        @JvmField val dialog: BleDeviceAddTypeDialog = BleDeviceAddTypeDialog(context)

        /**
         * Both buttons share one listener, each wrapped in its own click class together with this
         * builder.
         */
        fun setSelectListener(listener: (Int) -> Unit) {
            dialog.homeButton.bindClick(BleAddDirectClick(listener, this))
            dialog.mainButton.bindClick(BleAddViaGatewayClick(listener, this))
        }

    }


    init {
        setContentView(R.layout.dialog_bledevice_addtype)
        window?.setGravity(Gravity.CENTER)
        window?.setWindowAnimations(R.style.dialog_animation)

        val params = window?.attributes
        // Both sides wrap their content, unlike the full-width dialogs here, so the dialog is only
        // as big as its layout.
        params?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = params

        homeButton = findViewById(R.id.btnSelectHome)
        homeText = findViewById(R.id.tvSelectHome)
        mainButton = findViewById(R.id.btnSelectMain)
        mainText = findViewById(R.id.tvSelectMain)

        // Only the home button's text goes through setTextFromResult, while the other labels
        // use getText directly.
        homeButton.setTextFromResult(TextManager, StringKey.ADD_BLE_TYPE_BLE)
        homeText.text = TextManager.getText(StringKey.ADD_BLE_TYPE_BLE_HINT)
        mainButton.text = TextManager.getText(StringKey.ADD_BLE_TYPE_GATEWAY)
        mainText.text = TextManager.getText(StringKey.ADD_BLE_TYPE_GATEWAY_HINT)
    }

}
