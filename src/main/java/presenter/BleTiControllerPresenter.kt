package presenter

import app.base.BasePresenter
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.SubDevice
import contract.BleTiControllerView
import io.reactivex.disposables.Disposable
import com.google.gson.Gson
import com.lorrotor.homgar.api.http.configuration
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The BLE controller settings' presenter: stores the edited controller (name, param, style).
 */
class BleTiControllerPresenter : BasePresenter<BleTiControllerView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /**
     * Sends the edited sub-device of gateway iotId in home hid. original is the device as the screen
     * opened it: an unchanged device is not sent and the screen is told at once.
     */
    fun updateSubDevice(hid: String, iotId: String, edited: SubDevice, original: SubDevice): Disposable? {
        if (edited.name == original.name && edited.param == original.param &&
            edited.style == original.style && edited.portDescribe == original.portDescribe) {
            view?.onUpdateSuccess()
            return null
        }
        view?.showLoading()
        return client.saveSubDevice(hid, iotId, edited)
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applySavedSubDevice(edited, optional.get())
                view?.onUpdateSuccess()
            }, { throwable -> showRequestError(throwable) })
    }

    /**
     * Deletes the controller at addr of gateway mid (sid picks it when known), as the Wi-Fi
     * controller's presenter does. The screen hears onDeleteResult when the request ends; it reloads
     * the home itself. Nothing is sent when the controller is not in the cached home.
     */
    fun deleteSubDevice(hid: String, mid: String, sid: String?, addr: Int): Disposable? {
        val info = Business.getSubDeviceDeleteSubRequest(hid, mid, sid, addr, 1) ?: return null
        view?.showLoading()
        return client.deleteSubDevice(Gson().toJson(info.request).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .configuration()
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({
                view?.hideLoading()
                view?.onDeleteResult(true)
            }, { throwable ->
                showRequestError(throwable)
                view?.onDeleteResult(false)
            })
    }
}
