/*
 * Shows a localized toast for a successful update; g3 passes it to
 * DeviceUpgradeHelper.startUpgrade.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF

import text.StringKey
import app.text.TextManager
import app.dialog.MiscUtils

object UpdateSuccessAction : () -> Unit {
    override fun invoke() {
        MiscUtils.showToast(
            TextManager,
            StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC
        )
    }
}
