/*
 * Keeps all HTV103FRFHolderBuilder behaviour except checkTiDevice, which does nothing.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import com.lorrotor.homgar.bean.DevicePanel

class HTP115FRFHolderBuilder(mContext: Context) : HTV103FRFHolderBuilder(mContext) {

  override fun checkTiDevice(mPanel: DevicePanel) {
  }
}
