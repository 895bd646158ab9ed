/*
 * Shows a bottom-anchored, full-width dialog with up to seven numbered style choices as radio
 * buttons in one RadioGroup. The constructor builds and labels every view and exposes the buttons,
 * the group and six item views as fields. The nested DialogBuilder can then pre-check the current
 * style and hide the choices beyond a given count. A caller creates the builder, which makes the
 * dialog at once, and then calls selectStyle and hideStyles on it.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.lorrotor.homgar.R
import app.ui.ClickBinder
import listener.ModuleCancelClickListener
import text.StringKey
import app.text.TextManager

class ModuleStyleDialog(context: Context) : BaseDialog(context) {

    @JvmField
    val styleGroup: RadioGroup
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
    /**
     * Item views pair with buttons by an offset of one: hideStyles hides styleItemN together with
     * styleButton(N+1), so there are six items for seven buttons.
     */
    @JvmField
    val styleItem0: View
    @JvmField
    val styleItem1: View
    @JvmField
    val styleItem2: View
    @JvmField
    val styleItem3: View
    @JvmField
    val styleItem4: View
    @JvmField
    val styleItem5: View

    init
    {
        setContentView(R.layout.dialog_module_style)

        // Anchors the window at the bottom, uses the shared dialog animation and clears the dim
        // flag so the screen behind stays undimmed.
        window?.setGravity(Gravity.BOTTOM)
        window?.setWindowAnimations(R.style.dialog_animation)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        // The attributes are changed and written back through window.attributes so the window
        // fills the screen width and wraps its content height.
        val params = window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = params

        val tvName: TextView = findViewById(R.id.tvName)
        styleGroup = findViewById<RadioGroup>(R.id.rgStyle)
        styleButton0 = findViewById<RadioButton>(R.id.rbStyle0)
        styleButton1 = findViewById<RadioButton>(R.id.rbStyle1)
        styleButton2 = findViewById<RadioButton>(R.id.rbStyle2)
        styleButton3 = findViewById<RadioButton>(R.id.rbStyle3)
        styleButton4 = findViewById<RadioButton>(R.id.rbStyle4)
        styleButton5 = findViewById<RadioButton>(R.id.rbStyle5)
        styleButton6 = findViewById<RadioButton>(R.id.rbStyle6)
        styleItem0 = findViewById<View>(R.id.view0)
        styleItem1 = findViewById<View>(R.id.view1)
        styleItem2 = findViewById<View>(R.id.view2)
        styleItem3 = findViewById<View>(R.id.view3)
        styleItem4 = findViewById<View>(R.id.view4)
        styleItem5 = findViewById<View>(R.id.view5)
        val btnCancel: TextView = findViewById(R.id.btnCancel)
        val btnConfirm: TextView = findViewById(R.id.btnConfirm)
        val line: View = findViewById(R.id.line)

        tvName.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODULE_STYLE)

        // Every label is the same looked-up text followed by a one-based number, so styleButton0
        // shows the text plus " 1" and styleButton6 the text plus " 7".
        styleButton0.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODULE_STYLE_TEXT)+" 1"
        styleButton1.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODULE_STYLE_TEXT)+" 2"
        styleButton2.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODULE_STYLE_TEXT)+" 3"
        styleButton3.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODULE_STYLE_TEXT)+" 4"
        styleButton4.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODULE_STYLE_TEXT)+" 5"
        styleButton5.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODULE_STYLE_TEXT)+" 6"
        styleButton6.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODULE_STYLE_TEXT)+" 7"

        ClickBinder.bind(btnCancel, ModuleCancelClickListener(this))
    }

    class DialogBuilder(context: Context)
    {
        @JvmField
        val dialog: ModuleStyleDialog = ModuleStyleDialog(context)

        /**
         * Checks one button and unchecks none itself; 1 to 6 map to styleButton1 to styleButton6,
         * while 0 and any other value, such as -1 or 9, fall to styleButton0.
         */
        fun selectStyle(style: Int) {
            when (style) {
                1 -> dialog.styleButton1.isChecked = true
                2 -> dialog.styleButton2.isChecked = true
                3 -> dialog.styleButton3.isChecked = true
                4 -> dialog.styleButton4.isChecked = true
                5 -> dialog.styleButton5.isChecked = true
                6 -> dialog.styleButton6.isChecked = true
                else -> dialog.styleButton0.isChecked = true
            }
        }

        // Hides every style option (and its item view) beyond the given number of styles.
        fun hideStyles(styleCount: Int) {
            // The checks are cumulative rather than exclusive: for styleCount 3 the first four
            // blocks run, hiding styleButton3 to styleButton6 and styleItem2 to styleItem5, while
            // styleButton0 to styleButton2 stay. A count of 7 or more hides nothing, and 1, 0 or a
            // negative count leaves only styleButton0. Views are only ever set to GONE, so a later
            // call with a larger count does not show them again.
            if (styleCount <= 6) {
                dialog.styleButton6.visibility = View.GONE
                dialog.styleItem5.visibility = View.GONE
            }
            if (styleCount <= 5) {
                dialog.styleButton5.visibility = View.GONE
                dialog.styleItem4.visibility = View.GONE
            }
            if (styleCount <= 4) {
                dialog.styleButton4.visibility = View.GONE
                dialog.styleItem3.visibility = View.GONE
            }
            if (styleCount <= 3) {
                dialog.styleButton3.visibility = View.GONE
                dialog.styleItem2.visibility = View.GONE
            }
            if (styleCount <= 2) {
                dialog.styleButton2.visibility = View.GONE
                dialog.styleItem1.visibility = View.GONE
            }
            if (styleCount <= 1) {
                dialog.styleButton1.visibility = View.GONE
                dialog.styleItem0.visibility = View.GONE
            }
        }
    }
}
