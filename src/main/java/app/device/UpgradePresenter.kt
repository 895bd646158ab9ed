package app.device

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import app.device.mvp.DeviceSettingsView
import app.base.BasePresenter
import app.dispatch2.PresenterRequestConsumer
import com.lorrotor.homgar.api.http.response.SoftUpdateResultResponse
import com.lorrotor.homgar.api.http.response.base.Optional

import app.capture.EventQuery
class UpgradePresenter : BasePresenter<DeviceSettingsView>() {

    val subject = EventQuery(2)
    /**
     * The token is read once, when the presenter is constructed.
     */
    val client = ServiceGenerator.createHomgarService(Business.mToken)

    fun upgradeDevice(did: String) {
        if (this.view != null) {
            this.view?.showLoading()
        }
        val ob = this.client.doDeviceSoftUpdate(did)
        // This requires an attached view, even though the loading call above tolerates a null one.
        // The answer reaches the view as the upgrade's state and progress; errors go to
        // PresenterRequestConsumer 21, the presenter's error branch.
        ob.configuration().`as`(view!!.bindAutoDispose<Optional<SoftUpdateResultResponse>>())
            .subscribe(
                { optional ->
                    view?.hideLoading()
                    val response = optional.includeNull
                    view?.showUpgradeProgress(response?.result, response?.progress)
                },
                PresenterRequestConsumer(this, 21),
            )
    }
}
