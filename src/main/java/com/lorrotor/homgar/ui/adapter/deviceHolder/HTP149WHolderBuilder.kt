/*
 * Extends HTV124LTHolderBuilder for this model. The logo shows an off image when status is false,
 * and otherwise shows mainRssi as Wi-Fi strength. The next plan time comes from the main device,
 * and onPanelBound does nothing.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.widget.ImageView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.setSignalStrength

class HTP149WHolderBuilder(mContext: Context) : HTV124LTHolderBuilder(mContext) {
  override fun bindSignalLogo(status: Boolean, panel: DevicePanel, ivLogo: ImageView) {
    // 信号强度
    if (!status) {
      ivLogo.setImageResource(R.mipmap.img_device_off)
    } else {
      ivLogo.setSignalStrength(panel.mainRssi, SignalType.WIFI)
    }
  }

  override fun loadNextPlanTime(mPanel: DevicePanel): String? {
    val home = Business.getMainDevice(mPanel.panelId.mid)
    // Returns null when no main device is found for the panel's mid.
    return home?.getPumpNextPlanTime(1)
  }

  override fun onPanelBound(mPanel: DevicePanel) {

  }
}
