/*
 * Shows a toast with the gateway-settings-updated text from TextManager each time this singleton
 * callback is invoked.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3

import app.dialog.MiscUtils
import text.StringKey
import app.text.TextManager

object GatewaySettingsUpdateSuccess : () -> Unit {
    override fun invoke() {
        MiscUtils.showToast(
            TextManager.lookup,
            StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC,
        )
    }
}
