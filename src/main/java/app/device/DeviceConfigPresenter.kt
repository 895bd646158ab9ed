package app.device

import app.base.BasePresenter
import app.base.BaseView
import app.device.mvp.DeviceConfigView
import app.udp.UdpSocketServer
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.AddMainDeviceResponse
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.smartConfig.bean.FoundDevice
import com.qmuiteam.qmui.arch.QMUIFragment
import presenter.ApPairing
import presenter.applyAddedDevice
import presenter.applySubDeviceUpdate
import presenter.bindFoundDevice
import presenter.sendSubDeviceParam
import presenter.showRequestError

/**
 * Device set-up: adds a Wi-Fi device through its access point (ApPairing, then binding it to the
 * home) and stores a sub-device's display settings. It serves screens of both kinds, so it holds
 * the screen as a BaseView.
 */
class DeviceConfigPresenter : BasePresenter<BaseView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)
    private var found: FoundDevice? = null

    // Read and cleared by the first commit's AP receive path (RequestResultCallback's default
    // subscribe reads 0x99 answers from udpServer; PresenterConsumer kind 7 hands the found device
    // on and stops). ApPairing below does the exchange today, so nothing sets them yet.
    @JvmField @Volatile var stopped = false
    @JvmField var udpServer: UdpSocketServer? = null
    @JvmField var udpThread: Thread? = null

    // The add screen times the pairing out itself, so a device that never answers is left to it.
    private val pairing = ApPairing({ device ->
        found = device
        (view as? DeviceConfigView)?.onDeviceFound(device)
    }, {})

    /** The device is at serverIp on its own network; bssid, ssid and password are the home's. */
    fun startDeviceConfig(serverIp: String, bssid: String, ssid: String, password: String) =
        pairing.start(serverIp, bssid, ssid, password)

    fun stop() = pairing.stop()

    /**
     * Binds the device that answered: mode 0 as a new device, 1 again under the name given. The
     * screen takes the bound device from the home's update (a new one is named, a known one opens).
     */
    fun bindDevice(mode: Int, hid: String, name: String) {
        val device = found ?: return
        view?.showLoading()
        client.bindFoundDevice(hid, device, if (mode == 0) "" else name)
            .`as`(view!!.bindAutoDispose<Optional<AddMainDeviceResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                val response = optional.get() ?: return@subscribe
                applyAddedDevice(response)
            }, { throwable -> showRequestError(throwable) })
    }

    /** Stores param (the display settings) of subDevice; the screen closes once it is stored. */
    fun setSubDeviceParam(hid: String, iotId: String, param: String, subDevice: SubDevice?) {
        val device = subDevice ?: return
        val mid = device.mid ?: return
        view?.showLoading()
        client.sendSubDeviceParam(mid, device.addr, param)
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applySubDeviceUpdate(mid, device.addr, optional.get()) { it.param = param }
                (view as? QMUIFragment)?.popBackStack()
            }, { throwable -> showRequestError(throwable) })
    }
}
