package app.device

import app.base.BasePresenter
import app.device.mvp.WarningSettingsView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.SubDevice
import io.reactivex.disposables.Disposable
import presenter.applySavedSubDevice
import presenter.saveSubDevice
import presenter.showRequestError

/**
 * The sub-device warning screens' presenter: updateSubDevice saves the warning values,
 * bound to the view's lifecycle.
 */
class SubDeviceController : BasePresenter<WarningSettingsView>() {
    val api: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /**
     * Stores subDevice, a copy whose param carries the changed warning switches, for the home hid
     * (iotId is its gateway's). Once stored, the cached sub-device takes it and the screen redraws.
     */
    fun updateSubDevice(hid: String, iotId: String, subDevice: SubDevice): Disposable {
        view?.showLoading()
        return api.saveSubDevice(hid, iotId, subDevice)
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applySavedSubDevice(subDevice, optional.get())
                view?.refresh()
            }, { throwable -> showRequestError(throwable) })
    }
}
