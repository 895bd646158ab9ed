/*
 * Shows a guide panel with an add icon, a hint text and an OK button, all inflated from a layout
 * into this view, and passes OK button presses on to okClickListener.
 */
package com.lorrotor.homgar.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import text.StringKey
import app.text.StringResources
import ui.clicks
import theme.ThemeColors

class AddGuideView : ConstraintLayout {
    private lateinit var imgAdd: ImageView
    private lateinit var tvHint: TextView
    private lateinit var btnOK: Button

    /**
     * While this is null, OK presses do nothing.
     */
    var okClickListener: OkClickListener? = null

    interface OkClickListener {
        fun onClick()
    }

    constructor(context: Context) : super(context, null, 0) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        initView()
    }

    fun initView() {
        // With attachToRoot set to true, the layout's views become children of this
        // ConstraintLayout, so the lookups below find them inside it.
        val view = LayoutInflater.from(context).inflate(R.layout.view_add_guide, this, true)
        imgAdd = view.findViewById<ImageView>(R.id.imgAdd)
        tvHint = view.findViewById<TextView>(R.id.tvHint)
        btnOK = view.findViewById<Button>(R.id.btnOK)

        val image = ThemeColors.getDrawable(context, R.mipmap.btn_zoom_in)
        imgAdd.setImageDrawable(image)

        setTextFromResult(StringResources.instance, StringKey.GUIDE_CLICK_ADD_HINT, tvHint)
        // The listener is read when the click happens, so it can be set after the view is built.
        btnOK.clicks {
            okClickListener?.onClick()
        }
    }
}
