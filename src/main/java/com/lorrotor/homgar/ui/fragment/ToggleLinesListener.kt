package com.lorrotor.homgar.ui.fragment

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.lorrotor.homgar.R

/**
 * Switches a notice's content between one line and up to ten lines.
 */
object ToggleLinesListener : Function4<AdapterView<*>, View, Int, Long, Unit> {
    override fun invoke(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {
        val tvContent = view.findViewById<TextView>(R.id.tvContent)
        // Any value other than 1 collapses back to one line, so the first tap after layout expands
        // to ten.
        if (tvContent.maxLines == 1) {
            tvContent.maxLines = 10
        } else {
            tvContent.maxLines = 1
        }
    }
}
