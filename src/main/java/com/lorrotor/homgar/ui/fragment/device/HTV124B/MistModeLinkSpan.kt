/*
 * Clickable text span that opens the mist mode settings screen when tapped and styles itself as an
 * underlined link in a theme color. On click it gathers the plan fragment's current port, MID and
 * address, plus the sub device's stored param for that port, into a bundle and hands it to
 * BleMistModeSettingsFragment.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B

import app.ui.adapter.createEmptyBundle
import android.os.Bundle
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.lorrotor.homgar.bean.SubDevice
import theme.ThemeColors

class MistModeLinkSpan(
    device: SubDevice,
    fragment: BlePlanSettingsFragment
) : ClickableSpan() {

    val fragment: BlePlanSettingsFragment
    val device: SubDevice

    init {
        this.fragment = fragment
        this.device = device
    }

    override fun onClick(view: View) {
        val extras: Bundle = view.createEmptyBundle("widget")
        // The param is looked up at click time, so it matches whichever port the fragment holds
        // when the link is tapped.
        val paramValue = this.device.getPortParamByPort(this.fragment.port)
        extras.putString("data", paramValue)
        val port: Int = this.fragment.port
        extras.putInt("port", port)
        extras.putInt("launcher_type", 1)
        var str = this.fragment.mid
        extras.putString("MID", str)
        val addr: Int = this.fragment.addr
        extras.putInt("addr", addr)
        this.fragment.startFragment(BleMistModeSettingsFragment().apply {
            arguments = extras
        })
    }

    override fun updateDrawState(textPaint: TextPaint) {
        super.updateDrawState(textPaint)
        textPaint.color = ThemeColors.getColor(this.fragment.getAppContext(), 1)
        textPaint.isUnderlineText = true
    }
}
