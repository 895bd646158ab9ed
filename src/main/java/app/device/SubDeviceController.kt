package app.device

import app.base.BasePresenter
import app.device.mvp.WarningSettingsView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator

/**
 * The sub-device warning screens' presenter: the screens save the warning values through api,
 * bound to the view's lifecycle.
 */
class SubDeviceController : BasePresenter<WarningSettingsView>() {
    val api: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)
}
