/*
 * An EditText that keeps the cursor at the end of its text and swallows any touch-down arriving
 * within 500 ms of the previous one, so text can only be added or removed at the end.
 */
package com.lorrotor.homgar.ui.widget.VerifyCodeView

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

class HGEditText : AppCompatEditText {
    /**
     * Time in ms of the last ACTION_DOWN seen, whether it was passed on or swallowed.
     */
    var lastTouchTime: Long = 0

    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)


    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // 光标始终保持在末尾
        setSelection(text!!.length)
    }



    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 500ms内的重复按下直接消费
        if (event.action == MotionEvent.ACTION_DOWN) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastTouchTime < 500) {
                // This is updated even when a touch is swallowed, so steady fast tapping stays
                // blocked: downs 300 ms apart are all dropped after the first, since each gap is
                // under 500.
                lastTouchTime = currentTime
                return true
            }
            lastTouchTime = currentTime
        }
        return super.onTouchEvent(event)
    }

}
