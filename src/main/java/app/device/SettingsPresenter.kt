package app.device

import app.base.BasePresenter
import app.base.BaseView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.SubDevice
import com.qmuiteam.qmui.arch.QMUIFragment
import io.reactivex.disposables.Disposable
import presenter.applySavedSubDevice
import presenter.saveSubDevice
import presenter.showRequestError

/**
 * The device settings screens' presenter. It serves screens of several view kinds, so it holds
 * the screen as a BaseView; saveDevice stores an edited sub-device and leaves the screen.
 */
class SettingsPresenter : BasePresenter<BaseView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /**
     * Saves the edited sub-device of gateway iotId in home hid (original is the device as the screen
     * opened it, sent only when changed); the screen closes once the device is stored.
     */
    fun saveDevice(hid: String, iotId: String, edited: SubDevice, original: SubDevice): Disposable? {
        if (edited.name == original.name && edited.param == original.param) {
            (view as? QMUIFragment)?.popBackStack()
            return null
        }
        view?.showLoading()
        return client.saveSubDevice(hid, iotId, edited)
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applySavedSubDevice(edited, optional.get())
                (view as? QMUIFragment)?.popBackStack()
            }, { throwable -> showRequestError(throwable) })
    }
}
