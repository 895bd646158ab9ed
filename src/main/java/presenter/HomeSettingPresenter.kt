package presenter

import app.base.BasePresenter
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import contract.HomeSettingView

/**
 * The unit settings screen's presenter: the screen saves the home's unit code through this client,
 * bound to the view's lifecycle.
 */
class HomeSettingPresenter : BasePresenter<HomeSettingView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)
}
