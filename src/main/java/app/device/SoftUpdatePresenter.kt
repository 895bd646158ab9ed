/*
 * Asks the Homgar service to run a soft update on the device identified by mid. It shows progress
 * first, then hands the result to shared success and error consumers tied to the view's lifecycle.
 */
package app.device

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import app.base.BasePresenter
import app.device.mvp.SoftUpdateView
import app.device.callback.DeviceHomeDispatcher
import app.dispatch2.PresenterRequestConsumer
import app.handler.ErrorHandler

class SoftUpdatePresenter : BasePresenter<SoftUpdateView>() {
    val limiter = DeviceHomeDispatcher(4)
    val client = ServiceGenerator.createHomgarService(Business.mToken)
    fun softUpdateDevice(mid: String) {
        view?.showProgress()
        val observable = configuration(client.doDeviceSoftUpdate(mid))
        // Both consumers receive the tag 23. The view!! assertion throws if no view is attached.
        observable.`as`(view!!.bindAutoDispose()).subscribe(ErrorHandler(this, 23), PresenterRequestConsumer(this, 23))
    }
}
