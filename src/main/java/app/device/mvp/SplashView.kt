/*
 * Lists the start screen's steps that its presenter drives: upgrade, maintenance and agreement
 * checks, language setup, login, home and device loading, and token or multi-login failures. Only
 * getDeviceModelJsonFail has a default body, and that body ignores the failure, so a screen must
 * supply every other callback.
 */
package app.device.mvp

import app.base.BaseView
import com.lorrotor.homgar.api.http.response.MaintenanceResponse
import com.lorrotor.homgar.api.http.response.UpgradeResponse
import com.lorrotor.homgar.bean.AgreementUpdate
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.LanguageBean

/**
 * The callbacks of SplashActivity for its presenter.
 */
interface SplashView : BaseView {
    fun showHome(home: Home)

    fun upgradeCheck()

    fun onUpgradeCheckSuccess(response: UpgradeResponse?)

    fun onMaintenanceCheckSuccess(response: MaintenanceResponse?)

    fun onLanguageConfigSuccess(languageBeans: ArrayList<LanguageBean>)

    fun login()

    fun test(dict: String?)

    fun loadHomeList()

    fun showHomeList(homeList: ArrayList<Home>)

    fun getDeviceModelJsonFail(errorMsg: String) {}

    fun onRefreshTokenError(code: Int)

    fun getPlanType()

    fun onDevicesLoaded()

    fun onDevicesLoadFailed()

    fun getDeviceModelJsonSuccess()

    fun onLoadZoneSuccess(agreement: AgreementUpdate?)

    fun onMultiLogin()
}
