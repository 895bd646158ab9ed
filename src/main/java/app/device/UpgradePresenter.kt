package app.device

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import app.device.mvp.DeviceSettingsView
import app.base.BasePresenter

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
        ob.configuration().`as`(view!!.bindLifecycle())
            .subscribe(
                RequestResultHandler(this, 0),
                RequestResultHandler2(this, 1),
            )
    }
}
