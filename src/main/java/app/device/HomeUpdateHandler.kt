/*
 * Completes a home parameter-version request in one of two ways, chosen by mode. Mode 0 records
 * value as the currency of Business.mSettingHome, stores the server's homeVersion and persists the
 * home. If that home is also the current one, it refreshes mHome and posts UPDATE_HOME_FRAGMENT.
 * Every other mode treats value as a scene id and reconciles the local scene list with the server
 * version. Each branch casts presenter to a different class, so the mode must match the presenter
 * that was passed in.
 */
package app.device

import app.data.store.LocalDataStore
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.SmartSceneQueryResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import app.dispatch2.EventMsgFactory
import app.ui.adapter.ViewUtilsKt
import app.ui.adapter.UtilityHelper
import app.base.BasePresenter

import io.reactivex.functions.Consumer
class HomeUpdateHandler(val presenter: BasePresenter<*>, val value: Int, val mode: Int) : Consumer<Any> {
    override fun accept(t: Any) {
        when (mode) {
            0 -> {
                // With mode 0 the presenter must be a ModelPresenter, or this cast throws
                // ClassCastException.
                val v = presenter as ModelPresenter
                val t = t as Optional<ParamVerResponse>
                v.view?.showLoading()
                val response = t.get()
                val b = Business
                // If mSettingHome is null, these assignments and the save below are skipped.
                b.mSettingHome?.currency = value
                b.mSettingHome?.homeVersion = response.homeVersion
                b.mSettingHome?.let {
                    LocalDataStore.saveHome(it)
                }
                // If both mHome and mSettingHome are null, the hids compare equal and mHome is set
                // to null.
                if (b.mHome?.hid == b.mSettingHome?.hid) {
                    b.mHome = b.mSettingHome?.copy()
                    val msg = EventMsg()
                    msg.mode = "multi"
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg)
                }
                v.view?.hideLoading()
                v.view?.onCurrencySaved()
            }
            else -> {
                // Any mode other than 0 requires a ClientPresenterAlt here.
                val v = presenter as ClientPresenterAlt
                val t = t as Optional<ParamVerResponse>
                v.view?.showLoading()
                val response = t.get()
                val b = Business
                val mHome = b.mHome
                // When the server version is exactly one above the cached homeVersion, the scene
                // with id value is dropped locally and a lighter UPDATE_HOME_FRAGMENT is posted.
                // Any other gap posts UPDATE_HOME instead. The cached homeVersion is advanced to
                // the server version in the first case.
                if (mHome != null && mHome.homeVersion == response.homeVersion - 1) {
                    b.updateCurrentHomeParamVer(response.homeVersion)
                    var sceneResp: SmartSceneQueryResponse? = null
                    // The linear search stops at the first scene whose id equals value, so at most
                    // one scene is removed.
                    for (sc in b.sceneList) {
                        if (sc.id == value) {
                            sceneResp = sc
                            break
                        }
                    }
                    if (sceneResp != null) {
                        b.sceneList.remove(sceneResp)
                    }
                    val msg = EventMsgFactory.create("multi")
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg)
                } else {
                    val msg = UtilityHelper.createEventMsg("HomeFragment")
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg)
                }
                v.view?.onViewDestroyed()
            }
        }
    }
}
