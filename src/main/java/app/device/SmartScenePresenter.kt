package app.device

import app.base.BasePresenter
import app.device.mvp.SmartSceneView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.SmartSceneQueryResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import presenter.showRequestError

/**
 * The smart tab's presenter: the screen sends the scene list and switch requests through this
 * client, bound to its lifecycle, and hands the answers here.
 */
class SmartScenePresenter : BasePresenter<SmartSceneView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /** The home's scenes: kept in Business (the screen shows them at once next time) and shown. */
    fun onScenes(result: Optional<ArrayList<SmartSceneQueryResponse>>) {
        val scenes = result.get() ?: ArrayList()
        Business.sceneList = scenes
        view?.showSceneList(scenes)
    }

    /** Scene id was switched on (open 1) or off (0); the home takes the new version. */
    fun onSceneSwitched(id: Int, open: Int, result: Optional<ParamVerResponse>) {
        view?.hideLoading()
        Business.sceneList.firstOrNull { it.id == id }?.open = open
        result.get()?.let { Business.updateCurrentHomeParamVer(it.homeVersion) }
        view?.showSceneList(Business.sceneList)
    }

    fun onError(throwable: Throwable) = showRequestError(throwable)
}
