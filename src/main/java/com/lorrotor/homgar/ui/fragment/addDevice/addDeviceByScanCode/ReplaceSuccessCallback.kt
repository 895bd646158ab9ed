/*
 * A singleton function object that, when invoked with any context, dispatches the
 * REPLACE_DEVICE_CHILD_SUC text through UtilityHelper.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.content.Context
import text.StringKey
import app.text.TextManager
import app.ui.adapter.UtilityHelper

object ReplaceSuccessCallback : (Context) -> Unit {
    override fun invoke(p1: Context) {
        UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.REPLACE_DEVICE_CHILD_SUC)
    }

}
