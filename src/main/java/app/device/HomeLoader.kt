package app.device

import app.base.BasePresenter
import app.device.mvp.HomeSettingsView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import org.greenrobot.eventbus.EventBus
import presenter.showRequestError

/**
 * The home settings screen's presenter. The screen sends its rename, delete and device requests
 * through client; loadHome fetches the home being edited again.
 */
class HomeLoader : BasePresenter<HomeSettingsView>() {
    @JvmField val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /**
     * Fetches the settings home. A new version replaces Business.mSettingHome (and the current
     * home, when it is the same one) and tells the other screens; either way the screen reloads
     * its devices.
     */
    fun loadHome() {
        view?.showLoading()
        client.getHome(Business.mSettingHome?.hid ?: "").configuration()
            .`as`(view!!.bindAutoDispose<Optional<Home>>())
            .subscribe({ optional ->
                view?.hideLoading()
                val loadedHome = optional.get()
                if (loadedHome != null) {
                    val homeVersion: Long? = loadedHome.homeVersion
                    if (homeVersion == null || homeVersion != (Business.mSettingHome?.homeVersion ?: -1L)) {
                        Business.mSettingHome = loadedHome
                        if (Business.mHome?.hid == loadedHome.hid) {
                            Business.mHome = loadedHome.copy()
                        }
                        val msg = EventMsg()
                        msg.mode = EventMsg.Multi_MODE
                        msg.action = Action.UPDATE_SETTINGS_HOME
                        EventBus.getDefault().post(msg)
                    }
                }
                view?.loadDevices()
            }, { throwable -> showRequestError(throwable) })
    }
}
