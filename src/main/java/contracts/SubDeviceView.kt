package contracts

import app.base.BaseView
import com.lorrotor.homgar.bean.BleDeviceInfo

/**
 * The callbacks of AddChildBleDeviceGuideFragment, the step before a sub device is searched for
 * through its gateway or over Bluetooth.
 */
interface SubDeviceView : BaseView {
    /** The gateway's search found nothing to add. */
    fun onNoDevice()

    fun onAddCheckResult(success: Boolean)

    fun onSubDeviceFound(did: String)

    fun onErrorMessage(msg: String?)

    fun onBleDeviceFound(bleDeviceInfo: BleDeviceInfo?)

    /** The search runs: the add screen opens. */
    fun navigateToNext()
}
