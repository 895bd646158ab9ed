package presenter

import app.base.BasePresenter
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import contract.PlanSettingsView
import io.reactivex.disposables.Disposable

/**
 * The plan editor's presenter: stores the sub-device's param holding the edited plans.
 */
class PlanSettingsPresenter : BasePresenter<PlanSettingsView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /**
     * Sends param (all the ports' plans) for the sub-device at addr of main device mid in home hid;
     * iotId is its gateway. Once stored, the cache takes it and the screen closes.
     */
    fun updatePlan(addr: Int, hid: String, mid: String, iotId: String, param: String): Disposable {
        view?.showLoading()
        return client.sendSubDeviceParam(mid, addr, param)
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applySubDeviceUpdate(mid, addr, optional.get()) { it.param = param }
                view?.onPlanSaved()
            }, { throwable -> showRequestError(throwable) })
    }
}
