/*
 * Shows a bottom-anchored, full-width dialog with seven style radio buttons under a looked-up
 * title, set up like the module style dialog but keeping no RadioGroup. The constructor finds the
 * buttons and wires only the cancel button. The nested DialogBuilder creates the dialog and
 * attaches to every button a change listener that forwards to one caller-supplied callback. It
 * also sets the current choice with selectStyle. When setStyleListener runs before selectStyle,
 * every button whose checked state selectStyle changes fires its listener.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.TextView
import com.lorrotor.homgar.R
import app.ui.ClickBinder
import listener.TitleCancelClickListener
import listener.TitleStyle1Listener
import listener.TitleStyle2Listener
import listener.TitleStyle3Listener
import listener.TitleStyle4Listener
import listener.TitleStyle5Listener
import listener.TitleStyleListener
import text.StringKey
import app.text.TextManager

class TitleStyleDialog(context: Context) : BaseDialog(context) {

    @JvmField
    val styleButton0: RadioButton
    @JvmField
    val styleButton1: RadioButton
    @JvmField
    val styleButton2: RadioButton
    @JvmField
    val styleButton3: RadioButton
    @JvmField
    val styleButton4: RadioButton
    @JvmField
    val styleButton5: RadioButton
    @JvmField
    val styleButton6: RadioButton

    init
    {
        setContentView(R.layout.dialog_title_style)

        // Same window setup as the module dialog: bottom gravity, shared animation, no dimming
        // behind, full width and content height.
        window?.setGravity(Gravity.BOTTOM)
        window?.setWindowAnimations(R.style.dialog_animation)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        val params = window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = params

        val tvName: TextView = findViewById(R.id.tvName)
        styleButton0 = findViewById<RadioButton>(R.id.rbStyle0)
        styleButton1 = findViewById<RadioButton>(R.id.rbStyle1)
        styleButton2 = findViewById<RadioButton>(R.id.rbStyle2)
        styleButton3 = findViewById<RadioButton>(R.id.rbStyle3)
        styleButton4 = findViewById<RadioButton>(R.id.rbStyle4)
        styleButton5 = findViewById<RadioButton>(R.id.rbStyle5)
        styleButton6 = findViewById<RadioButton>(R.id.rbStyle6)
        val btnCancel: TextView = findViewById(R.id.btnCancel)
        val btnConfirm: TextView = findViewById(R.id.btnConfirm)
        val line: View = findViewById(R.id.line)

        // Only the title text is set in code here; the button labels are not assigned by this
        // class.
        tvName.text = TextManager.TextLookup.getText(StringKey.DEVICE_TITLE_STYLE)

        ClickBinder.bind(btnCancel, TitleCancelClickListener(this))
    }

    class DialogBuilder(context: Context)
    {
        @JvmField
        val dialog: TitleStyleDialog = TitleStyleDialog(context)

        /**
         * Each button gets its own listener object holding the callback and this builder. The two
         * ends share the TitleStyleListener class and differ only by its last argument, 0 for
         * styleButton0 and 1 for styleButton6, while styleButton1 to styleButton5 each use a
         * separate class. Calling this again replaces all seven listeners, since a CompoundButton
         * keeps a single OnCheckedChangeListener.
         */
        fun setStyleListener(styleListener: (Int) -> Unit) {
            dialog.styleButton0.setOnCheckedChangeListener(TitleStyleListener(styleListener, this, 0))
            dialog.styleButton1.setOnCheckedChangeListener(TitleStyle1Listener(styleListener, this))
            dialog.styleButton2.setOnCheckedChangeListener(TitleStyle2Listener(styleListener, this))
            dialog.styleButton3.setOnCheckedChangeListener(TitleStyle3Listener(styleListener, this))
            dialog.styleButton4.setOnCheckedChangeListener(TitleStyle4Listener(styleListener, this))
            dialog.styleButton5.setOnCheckedChangeListener(TitleStyle5Listener(styleListener, this))
            dialog.styleButton6.setOnCheckedChangeListener(TitleStyleListener(styleListener, this, 1))
        }

        /**
         * This class keeps no RadioGroup, so the method writes all seven buttons itself to leave
         * exactly one checked. Values 1 to 6 pick styleButton1 to styleButton6, while 0 and
         * anything else, such as -1 or 7, pick styleButton0.
         */
        fun selectStyle(style: Int) {
            when (style) {
                // Buttons are written in index order, and listener calls follow that order. Going
                // from style 5 to style 1, styleButton1's check is reported before styleButton5's
                // uncheck; going from 1 to 5, the uncheck comes first. A button already in its
                // target state triggers no call.
                1 -> {
                    dialog.styleButton0.isChecked = false
                    dialog.styleButton1.isChecked = true
                    dialog.styleButton2.isChecked = false
                    dialog.styleButton3.isChecked = false
                    dialog.styleButton4.isChecked = false
                    dialog.styleButton5.isChecked = false
                    dialog.styleButton6.isChecked = false
                }
                2 -> {
                    dialog.styleButton0.isChecked = false
                    dialog.styleButton1.isChecked = false
                    dialog.styleButton2.isChecked = true
                    dialog.styleButton3.isChecked = false
                    dialog.styleButton4.isChecked = false
                    dialog.styleButton5.isChecked = false
                    dialog.styleButton6.isChecked = false
                }
                3 -> {
                    dialog.styleButton0.isChecked = false
                    dialog.styleButton1.isChecked = false
                    dialog.styleButton2.isChecked = false
                    dialog.styleButton3.isChecked = true
                    dialog.styleButton4.isChecked = false
                    dialog.styleButton5.isChecked = false
                    dialog.styleButton6.isChecked = false
                }
                4 -> {
                    dialog.styleButton0.isChecked = false
                    dialog.styleButton1.isChecked = false
                    dialog.styleButton2.isChecked = false
                    dialog.styleButton3.isChecked = false
                    dialog.styleButton4.isChecked = true
                    dialog.styleButton5.isChecked = false
                    dialog.styleButton6.isChecked = false
                }
                5 -> {
                    dialog.styleButton0.isChecked = false
                    dialog.styleButton1.isChecked = false
                    dialog.styleButton2.isChecked = false
                    dialog.styleButton3.isChecked = false
                    dialog.styleButton4.isChecked = false
                    dialog.styleButton5.isChecked = true
                    dialog.styleButton6.isChecked = false
                }
                6 -> {
                    dialog.styleButton0.isChecked = false
                    dialog.styleButton1.isChecked = false
                    dialog.styleButton2.isChecked = false
                    dialog.styleButton3.isChecked = false
                    dialog.styleButton4.isChecked = false
                    dialog.styleButton5.isChecked = false
                    dialog.styleButton6.isChecked = true
                }
                else -> {
                    // Also the starting state when a stored style is missing or out of range,
                    // since every value outside 1 to 6 lands here.
                    dialog.styleButton0.isChecked = true
                    dialog.styleButton1.isChecked = false
                    dialog.styleButton2.isChecked = false
                    dialog.styleButton3.isChecked = false
                    dialog.styleButton4.isChecked = false
                    dialog.styleButton5.isChecked = false
                    dialog.styleButton6.isChecked = false
                }
            }
        }
    }
}
