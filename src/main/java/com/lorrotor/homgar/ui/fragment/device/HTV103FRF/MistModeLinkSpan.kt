/*
 * A clickable link that, when tapped, starts a MistModeSettingsFragment from the host fragment.
 * That screen's arguments carry the device's parameter string for the host's port, the port
 * itself, a launcher_type of 1, and the host's MID and address.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import android.os.Bundle
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.lorrotor.homgar.bean.SubDevice
import theme.getThemeColor

/**
 * Mist Mode 跳转点击事件
 */
class MistModeLinkSpan constructor(
    val device: SubDevice,
    val fragment: PlanSettingsFragment
) : ClickableSpan() {
    override fun onClick(widget: View) {
        fragment.startFragment(
            MistModeSettingsFragment().apply {
                arguments = Bundle().apply {
                    putString("data", device.getPortParamByPort(fragment.port))
                    putInt("port", fragment.port)
                    putInt("launcher_type", 1)
                    putString("MID", fragment.mid)
                    putInt("addr", fragment.addr)
                }
            }
        )
    }

    /**
     * The superclass applies the default link style first, and the color is then replaced with a
     * color taken from the theme.
     */
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = fragment.getFragmentContext().getThemeColor(1)
        ds.isUnderlineText = true
    }
}
