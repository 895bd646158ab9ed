/*
 * A clickable link that starts MistModeSettingsFragment from a plan settings fragment. Its
 * arguments carry the sub-device's parameter string for the fragment's current port, along with
 * that port, MID, addr and launcher_type 1.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.lorrotor.homgar.bean.SubDevice
import colors.themeColor

class MistModeLinkSpanAlt(val device: SubDevice, val fragment: PlanSettingsFragment) : ClickableSpan() {

    override fun onClick(widget: View) {
        val bundle = Bundle()

        bundle.putString("data", device.getPortParamByPort(fragment.port))
        bundle.putInt("port", fragment.port)
        bundle.putInt("launcher_type", 1)
        bundle.putString("MID", fragment.mid)
        bundle.putInt("addr", fragment.addr)

        with(fragment) {
            val mistModeSettingsFragment = MistModeSettingsFragment()
            mistModeSettingsFragment.arguments = bundle
            startFragment(mistModeSettingsFragment)
        }
    }

    /**
     * The base link styling is applied first, then the text is colored with themeColor(1) and
     * underlined.
     */
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = fragment.hostContext().themeColor(1)
        ds.isUnderlineText = true
    }

}
