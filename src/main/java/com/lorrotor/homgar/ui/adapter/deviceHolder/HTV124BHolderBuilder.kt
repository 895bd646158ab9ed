/*
 * Reuses the HTV103FRF valve holders unchanged, except that the checkTiDevice hook does nothing.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import com.lorrotor.homgar.bean.DevicePanel

internal class HTV124BHolderBuilder constructor(
    mContext: Context
) : HTV103FRFHolderBuilder(mContext) {
    override fun checkTiDevice(devicePanel: DevicePanel) {
        // nothing to do
    }
}
