package app.device

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import app.device.mvp.BasePresenter
import app.device.mvp.SoftUpdateView
import app.shape.Limiter
import app.handler.ResponseHandler
import app.dispatch2.ErrorHandler

class SoftUpdatePresenter : BasePresenter<SoftUpdateView>() {
    val limiter = Limiter(4)
    val client = ServiceGenerator.createHomgarService(Business.mToken)
    fun softUpdateDevice(mid: String) {
        view?.showProgress()
        val observable = configuration(client.doDeviceSoftUpdate(mid))
        // view!! throws if no view is attached. The subscription is tied to the view through
        // bindAutoDispose.
        observable.d(view!!.bindAutoDispose()).a(ResponseHandler(this, 23), ErrorHandler(this, 27))
    }
}
