package app.device

import app.base.BasePresenter
import app.device.mvp.SmartSceneView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator

/**
 * The smart tab's presenter: the screen sends the scene list and switch requests through this
 * client itself and binds them to the view's lifecycle.
 */
class SmartScenePresenter : BasePresenter<SmartSceneView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)
}
