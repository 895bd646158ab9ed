package presenter

import app.base.BasePresenter
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.AddMainDeviceResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.smartConfig.bean.FoundDevice
import contract.AddGatewayApView

/**
 * Adds a gateway through its access point: sends it the home network (ApPairing), then binds the
 * gateway that answered to the home.
 */
class AddGatewayApPresenter : BasePresenter<AddGatewayApView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)
    private var found: FoundDevice? = null
    private val pairing = ApPairing({ device ->
        found = device
        view?.onFoundDevice(device)
    }, { view?.onReconnect() })

    /** The gateway is at serverIp on its own network; bssid, ssid and password are the home's. */
    fun connect(serverIp: String, bssid: String, ssid: String, password: String) =
        pairing.start(serverIp, bssid, ssid, password)

    fun stopConfig() = pairing.stop()

    /** Binds the gateway that answered: mode 0 as a new device, 1 again under its stored name. */
    fun bindDevice(mode: Int, hid: String, name: String) {
        val device = found ?: return
        view?.showLoading()
        client.bindFoundDevice(hid, device, if (mode == 0) "" else name)
            .`as`(view!!.bindAutoDispose<Optional<AddMainDeviceResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                val response = optional.get() ?: return@subscribe
                applyAddedDevice(response)
                view?.onDeviceAdded(response.device.mid, response.device.modelCode.toString())
            }, { throwable -> showRequestError(throwable) })
    }
}
