package contract

import android.view.KeyEvent
import app.base.BaseView
import com.lorrotor.homgar.smartPlus.bean.DeviceBean

/**
 * The callbacks of AddMainDeviceFragment for its presenter.
 */
interface AddMainDeviceView : BaseView {
    fun showEditDialog(iotId: String, id: String, value: String)

    fun resetDialogs(iotId: String)

    fun onBackKeyDown(keyCode: Int, event: KeyEvent): Boolean

    fun onDeviceAdded(MID: String, iotId: String)

    fun onDeviceFound(device: DeviceBean)

    fun addFoundId(deviceId: String)

    fun delayNavigate(MID: String, deviceId: String)
}
