package app.device

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import app.device.mvp.DeviceSettingsView
import presenter.BasePresenter

class UpgradePresenter : BasePresenter<DeviceSettingsView>() {

    val subject = zi.s_2(2)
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
        ob.configuration().d(view!!.bindLifecycle())
            .a(
                RequestResultHandler(this, 0),
                RequestResultHandler2(this, 1),
            )
    }
}
