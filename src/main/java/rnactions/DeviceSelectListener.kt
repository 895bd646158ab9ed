package rnactions

import android.os.Bundle
import app.device.CommonUtils
import app.dialog.MiscUtils
import app.dialog.DeviceSelectDialog
import app.text.TextManager
import app.ui.adapter.UtilityHelper
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.ui.activity.RnActivity
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import text.StringKey

/**
 * The add button of the child-device dialog that a React Native screen opens for a hub. The checks
 * run in a fixed order: manage right, hub enabled, hub online. The first one that fails shows its
 * hint and stops; otherwise the device picker opens for the hub.
 */
class DeviceSelectListener(
    private val mainDevice: MainDevice?,
    private val activity: RnActivity,
    private val mainDevicePanel: DevicePanel?,
    private val mid: String
) : DeviceSelectDialog.OnConfirmListener {

    override fun onConfirm() {
        // Manage right goes to the home owner (owner == 1) or to a member whose right code is 1.
        val home = Business.mHome
        if (home?.owner != 1 && home?.rightCode != 1) {
            UtilityHelper.dispatchResult(TextManager.Companion, StringKey.NON_ADMIN_ADD_DEVICE_HINT)
            return
        }
        // A missing hub or an enabled value other than 1 counts as disabled.
        if (mainDevice?.enabled != 1) {
            val builder = HintDialog.DialogBuilder(activity.hostContext)
            MiscUtils.showHintDialog(TextManager.Companion, StringKey.GATEWAY_DISABLE_HINT, builder)
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, builder, false)
            return
        }
        // A missing panel counts as offline.
        if (mainDevicePanel == null || !mainDevicePanel.isTakeOn) {
            val builder = HintDialog.DialogBuilder(activity.hostContext)
            MiscUtils.showHintDialog(TextManager.Companion, StringKey.DEVICE_OFFLINE, builder)
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, builder, false)
            return
        }
        val bundle = Bundle().apply {
            putString("MID", mid)
            putString("iot_id", mainDevice.iotId)
        }
        val intent = QMUIFragmentActivity.intentOf(
            activity,
            SmartConfigActivity::class.java,
            ChooseRealDeviceFragment::class.java,
            bundle
        )
        activity.startActivity(intent)
    }
}
