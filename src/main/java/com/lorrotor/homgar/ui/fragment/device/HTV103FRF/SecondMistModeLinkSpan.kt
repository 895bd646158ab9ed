/*
 * A clickable link that opens the mist mode settings screen from the host plan settings fragment.
 * Its arguments hold the device's parameter string for the host's port, along with that port, a
 * launcher_type of 1, and the host's MID and address.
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
class SecondMistModeLinkSpan constructor(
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
                    putInt("addr",fragment.addr)
                }
            }
        )
    }

    /**
     * The default link styling from the superclass is applied first, and then the text color is
     * overridden with a color taken from the theme.
     */
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = fragment.getFragmentContext().getThemeColor(1)
        ds.isUnderlineText = true
    }
}
