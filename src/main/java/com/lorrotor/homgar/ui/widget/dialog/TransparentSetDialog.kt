/*
 * A bottom-sheet dialog for setting background transparency with a slider, showing the number
 * beside it and leaving the screen behind undimmed. The builder owns the dialog. setProgress moves
 * the slider and rewrites the number label together. Every listener setter ends in a single
 * slider.setCallback call made through a TransparentSetSliderListener.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import app.dialog.TransparentSetCancelAction
import app.dialog.TransparentSetDismissListener
import text.StringKey
import app.text.TextManager
import app.ui.adapter.setTextFromResult
import com.lorrotor.homgar.R
import com.qmuiteam.qmui.widget.QMUISlider
import app.ui.ClickBinder

class TransparentSetDialog(context: Context) : BaseDialog(context) {

    val nameText: TextView
    val valueText: TextView
    val slider: QMUISlider
    val cancelButton: TextView
    val confirmButton: TextView
    val divider: View

    init {
        setContentView(R.layout.dialog_transparent_settings)
        window?.setGravity(Gravity.BOTTOM)
        window?.setWindowAnimations(R.style.dialog_animation)
        // Clearing FLAG_DIM_BEHIND keeps the content behind the dialog at full brightness while
        // the slider changes.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val params = window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = params

        nameText = findViewById(R.id.tvName)
        valueText = findViewById(R.id.tvValue)
        slider = findViewById(R.id.slider)
        cancelButton = findViewById(R.id.btnCancel)
        confirmButton = findViewById(R.id.btnConfirm)
        divider = findViewById(R.id.line)

        TextManager.lookup.setTextFromResult(StringKey.DEVICE_BACKGROUND_TRANSPARENCY, nameText)
        cancelButton.text = TextManager.getText(StringKey.BUTTON_CANCEL_TEXT)
        confirmButton.text = TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
        // Lets a click on the slider change its progress, not only dragging it.
        slider.setClickToChangeProgress(true)

        ClickBinder.bind(cancelButton, TransparentSetCancelAction(this))
        // Confirm is bound to the same kind of listener object as dismissal, with the dialog
        // passed in.
        ClickBinder.bind(confirmButton, TransparentSetDismissListener(this))
    }

    class DialogBuilder(mContext: Context) {
        val dialog = TransparentSetDialog(mContext)

        /**
         * The listener gets the slider's progress as an Int, and its return value R is not used
         * here.
         */
        fun <R> setOnProgressListener(listener: (Int) -> R) {
            dialog.slider.setCallback(TransparentSetSliderListener(this, listener))
        }

        fun setTransparency(progress: Int) = setProgress(progress)
        /**
         * The confirm and select setters both forward to setOnProgressListener, so they all go to
         * the same slider.setCallback.
         */
        fun <R> setOnConfirmListener(listener: (Int) -> R) = setOnProgressListener(listener)
        fun <R> setOnTransparencySelectListener(listener: (Int) -> R) = setOnProgressListener(listener)

        /**
         * Sets the slider and the label together so they agree. For example, 40 moves the slider
         * to 40 and shows "40".
         */
        fun setProgress(progress: Int) {
            dialog.slider.setCurrentProgress(progress)
            dialog.valueText.text = progress.toString()
        }
    }
}
