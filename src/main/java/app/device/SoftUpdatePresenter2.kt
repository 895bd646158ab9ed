package app.device

import app.base.BasePresenter
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import app.device.callback.DeviceHomeDispatcher
import app.dispatch2.PresenterResponseHandler
import app.device.mvp.LoadingView

class SoftUpdatePresenter2 : BasePresenter<LoadingView>() {
    val scheduler = DeviceHomeDispatcher(2)

    /**
     * The token is read once, when the presenter is built.
     */
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /**
     * view!! throws if no view is attached. The result goes to SoftUpdateResultHandler type 0 and errors to
     * PresenterResponseHandler type 16, bound to the view's lifecycle.
     */
    fun requestSoftUpdate(mid: String) {
        view?.showLoading()
        configuration(client.doDeviceSoftUpdate(mid))
            .`as`(view!!.bindLifecycle())
            .subscribe(
                SoftUpdateResultHandler(this, 0),
                PresenterResponseHandler(this, 16)
            )
    }
}
