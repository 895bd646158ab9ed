package presenters

import app.base.BasePresenter
import app.text.Logger
import app.text.TextManager
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import contract.PumpPlanView
import io.reactivex.disposables.Disposable
import presenter.applySubDeviceUpdate
import presenter.sendSubDeviceParam
import text.StringKey

/**
 * A pump port's plans and rain delay, both kept in the sub-device's param.
 */
class PumpPlanPresenter : BasePresenter<PumpPlanView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /** Stores param (the edited plans) of the pump at addr of main device mid. */
    fun updatePlans(addr: Int, hid: String, mid: String, iotId: String, param: String): Disposable =
        send(mid, addr, param) { view?.onDataChanged() }

    /** Stores param (the new rain delay, duration; null turns it off) of the pump at addr. */
    fun updateRainDelay(hid: String, mid: String, iotId: String, addr: Int, param: String,
                        duration: RainDelaySelectDialog.Duration?): Disposable =
        send(mid, addr, param) { view?.onRainDelaySelected(duration) }

    private fun send(mid: String, addr: Int, param: String, done: () -> Unit): Disposable {
        view?.showLoading()
        return client.sendSubDeviceParam(mid, addr, param)
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applySubDeviceUpdate(mid, addr, optional.get()) { it.param = param }
                done()
            }, { throwable ->
                view?.hideLoading()
                val message = if (throwable is ApiException) {
                    throwable.displayMessage
                } else {
                    Logger.logError(tag, throwable.toString())
                    TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR)
                }
                view?.onRequestError(message)
            })
    }
}
