/*
 * Sets the signal icon for a device: when offline it shows the off image, an `rssi` of 1 shows a
 * wired-link icon, and otherwise `mainRssi` is drawn as a WiFi strength.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.widget.ImageView

import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.setSignalStrength

class HWG040WRFHolderBuilder(mContext: Context) : MainViewHolderBuilder(mContext) {
    override fun bindSignalLogo(online: Boolean, myDevicePanel: DevicePanel, ivLogo: ImageView) {
        if (!online) {
            ivLogo.setImageResource(R.mipmap.img_device_off)
        } else {
            // An `rssi` of exactly 1 is checked first and overrides any `mainRssi` reading.
            if (myDevicePanel.rssi == 1) {
                ivLogo.setImageResource(R.mipmap.img_wired_link_online)
            } else {
                ivLogo.setSignalStrength(myDevicePanel.mainRssi, SignalType.WIFI)
            }
        }
    }
}
