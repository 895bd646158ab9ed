package presenter

import app.base.BasePresenter
import app.data.store.LocalDataStore
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.MainDevice
import contract.AddChildDeviceView
import io.reactivex.disposables.Disposable
import org.json.JSONObject

/**
 * The screen that waits for a new sub-device: keeps the gateway with its new devices, replaces an
 * old sub-device by the one that joined, and stops the gateway's search.
 */
class AddChildDevicePresenter : BasePresenter<AddChildDeviceView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /** Keeps the gateway (with the sub-devices that joined) in the store and in Business. */
    fun saveMainDevice(mainDevice: MainDevice) {
        LocalDataStore.saveDevice(mainDevice)
        Business.updateMainDevice(mainDevice)
    }

    /**
     * The sub-device that just joined gateway mid (iotId) takes the place of the old one at address
     * oldAddr; the screen then gets the device now at that address.
     */
    fun replaceSubDevice(oldAddr: Int, mid: String, iotId: String): Disposable {
        view?.showLoading()
        val json = JSONObject()
        json.put("iotId", iotId)
        json.put("mid", mid)
        json.put("addr", oldAddr)
        return client.changeDevice(json.toJsonBody()).configuration()
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                optional.get()?.let { Business.updateCurrentHomeParamVer(it.homeVersion) }
                view?.onReplaceResult(mid, Business.getSubDevice(mid, oldAddr)?.did)
            }, { throwable -> showRequestError(throwable) })
    }

    /** Stops gateway mid's search and closes the add-device screens. */
    fun stopAddDevice(mid: String, iotId: String): Disposable {
        view?.showLoading()
        val mainDevice = Business.getMainDevice(mid)
        val json = JSONObject()
        json.put("iotId", iotId)
        json.put("deviceName", mainDevice?.deviceName)
        json.put("productKey", mainDevice?.productKey)
        return client.cancelSearchSubDevice(json.toJsonBody()).configuration()
            .`as`(view!!.bindAutoDispose<Optional<Any>>())
            .subscribe({
                view?.hideLoading()
                view?.onStateChanged(STATE_STOPPED)
                HomgarApp.instance.finishAddDeviceActivities()
            }, { throwable -> showRequestError(throwable) })
    }

    companion object {
        const val STATE_STOPPED = 0
    }
}
