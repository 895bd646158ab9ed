/*
 * Shows a bottom sheet whose rows come from a ListView backed by ValueSelectAdapter, with a cancel
 * label that dismisses it. The nested DialogBuilder owns one dialog, fills its items through
 * setItems and routes list-item taps through setItemClickListener to a callback that takes a
 * ValueBean.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.lorrotor.homgar.R
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ValueSelectAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.ui.ClickBinder
import java.util.ArrayList

class ValueSelectDialog(context: Context) : BaseDialog(context) {

    val listView: ListView

    var cancelText: TextView? = null
    var items: ArrayList<ValueSelectAdapter.ValueBean> = ArrayList()
    var multiSelect = false

    init {
        setContentView(R.layout.dialog_value_select)
        // 80 is the value of Gravity.BOTTOM, so the sheet sits at the bottom of the screen.
        window?.setGravity(80)
        window?.setWindowAnimations(R.style.dialog_animation)
        val attributes = window?.attributes
        attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = attributes
        this.listView = findViewById(R.id.lvItem)
        // Brand-specific layout check
        if ("BrandAlpha" != "BrandBeta") {
            this.cancelText = findViewById(R.id.tvCancel)
        }
        this.cancelText?.let {
            setTextFromResult(TextManager.lookup, StringKey.BUTTON_CANCEL_TEXT, it)
        }
        this.cancelText?.let {
            ClickBinder.setOnClick(it) { dismiss() }
        }
    }

    class DialogBuilder(context: Context) {

        val dialog: ValueSelectDialog = ValueSelectDialog(context)

        fun setItemClickListener(function1: Function1<ValueSelectAdapter.ValueBean, *>) {
            ClickBinder.setOnItemClick(this.dialog.listView, ValueSelectItemClick(this, function1))
        }

        /**
         * Stores the list, turns multiSelect on and only then builds the adapter, which reads both
         * fields. Every call therefore yields a multi-select adapter, and the same list object is
         * handed to it.
         */
        fun setItems(arrayList: ArrayList<ValueSelectAdapter.ValueBean>) {
            this.dialog.items = arrayList
            this.dialog.multiSelect = true
            this.dialog.listView.adapter = ValueSelectAdapter(this.dialog.context, this.dialog.items, this.dialog.multiSelect)
        }

    }

}
