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
}
