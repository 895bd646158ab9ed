package presenters

import app.base.BasePresenter
import app.data.store.LocalDataStore
import app.text.Logger
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.AddBleSubDeviceResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.bean.BleSubDeviceBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import contract.AddChildBleView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import presenter.showRequestError
import presenter.toJsonBody

/**
 * Adds a Bluetooth sub-device to a gateway, or puts one in the place of an old one: the device
 * that connected is checked, stored on the server with the gateway, and kept in the home.
 */
class AddChildBlePresenter : BasePresenter<AddChildBleView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)
    val apiService: HomgarClient get() = client

    /** The did of the device being replaced, while a replacement runs. */
    private var replacedDid: String? = null

    /**
     * A device connected: one that another home holds may not be added; any other is detected.
     */
    fun connect(device: BleDeviceInfo) {
        val did = device.did ?: return
        val otherHome = device.recHomeId
        if (!otherHome.isNullOrEmpty() && otherHome != Business.mHome?.hid) {
            view?.onAddCheckResult(false)
            view?.onDeviceRemoved(device)
            return
        }
        view?.onDeviceDetected(did)
    }

    /** The device that connected is to replace the device deviceId. */
    fun replaceDevice(device: BleDeviceInfo, deviceId: String) {
        replacedDid = deviceId
        view?.onDeviceAttached(device.did ?: return)
    }

    /** Stores the replacement device did in the place of the replaced one. */
    fun startAdd(did: String) {
        val oldDid = replacedDid ?: return
        val old = Business.getBleSubDevice(oldDid)
        val json = JSONObject()
        json.put("mid", old?.mid)
        json.put("addr", old?.addr)
        json.put("oldDid", oldDid)
        json.put("did", did)
        send(client.replaceBleSubDevice(json.toJsonBody()).configuration())
    }

    /**
     * Stores a new device on the server with its gateway (the device's mid); addOnly adds it without
     * taking the place of another.
     */
    fun addSubDevice(device: SubDevice?, addOnly: Boolean) {
        device ?: return
        val json = JSONObject()
        json.put("mid", device.mid)
        json.put("did", device.did)
        json.put("modelCode", device.modelCode)
        json.put("name", device.name)
        json.put("addOnly", addOnly)
        send(client.addBleSubDevice(json.toJsonBody()).configuration())
    }

    /** The screen calls these off the main thread; the answer comes back on it. */
    private fun send(request: Observable<Optional<AddBleSubDeviceResponse>>) {
        request.`as`(view!!.bindAutoDispose<Optional<AddBleSubDeviceResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                optional.get()?.let { response ->
                    // the cache is only patched when the server version directly follows the cached one
                    if (Business.mHome?.homeVersion == response.homeVersion - 1L) {
                        onAddDone(response.device)
                        Business.updateCurrentHomeParamVer(response.homeVersion)
                    } else replaceDone()
                }
                replacedDid = null
                view?.onAddDeviceCleared()
            }, { throwable -> showRequestError(throwable) })
    }

    /** A stored device joins its gateway in the home, and the home screen redraws. */
    fun onAddDone(subDevice: SubDevice) {
        val main = Business.getMainDevice(subDevice.mid) ?: return
        main.setSubDevice(subDevice)
        LocalDataStore.saveDevice(main)
        Business.updateMainDevice(main)
        val msg = EventMsg()
        msg.mode = EventMsg.Multi_MODE
        msg.action = Action.UPDATE_HOME_FRAGMENT
        EventBus.getDefault().post(msg)
    }

    /** The server passed child on to its gateway; the gateway reports it back as UPDATE_ADD_DEVICE. */
    fun onGatewayDeviceAdded(child: BleSubDeviceBean, optional: Optional<Any>) =
        Logger.logError(tag, "gateway takes ${child.did}: ${optional.isEmpty}")

    fun onRequestError(throwable: Throwable) = showRequestError(throwable)

    /** A replacement is over, or an add that the cached home cannot take in place: the home screen reloads the home. */
    fun replaceDone() {
        val msg = EventMsg()
        msg.target = "HomeFragment"
        msg.action = Action.UPDATE_HOME
        EventBus.getDefault().post(msg)
    }

    /** Stops gateway mid's search and closes the add-device screens. */
    fun stopAddDevice(mid: String): Disposable {
        val mainDevice = Business.getMainDevice(mid)
        val json = JSONObject()
        json.put("iotId", mainDevice?.iotId)
        json.put("deviceName", mainDevice?.deviceName)
        json.put("productKey", mainDevice?.productKey)
        view?.showLoading()
        return client.cancelSearchSubDevice(json.toJsonBody()).configuration()
            .`as`(view!!.bindAutoDispose<Optional<Any>>())
            .subscribe({
                view?.hideLoading()
                HomgarApp.instance.finishAddDeviceActivities()
            }, { throwable -> showRequestError(throwable) })
    }
}
