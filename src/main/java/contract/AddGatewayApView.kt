package contract

import app.base.BaseView
import com.lorrotor.homgar.smartConfig.bean.FoundDevice

/**
 * The screen that adds a gateway through the gateway's own access point.
 */
interface AddGatewayApView : BaseView {
    /** The gateway answered the pairing request. */
    fun onFoundDevice(foundDevice: FoundDevice)

    /** The gateway is bound to the home. */
    fun onDeviceAdded(mid: String, modelCode: String)

    fun onDeviceReady(mid: String)

    /** No answer came in time: the screen asks again. */
    fun onReconnect()
}
