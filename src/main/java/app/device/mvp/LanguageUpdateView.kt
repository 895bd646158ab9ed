package app.device.mvp

import com.lorrotor.homgar.bean.AgreementUpdate
import com.lorrotor.homgar.bean.LanguageBean

/**
 * The start screen as the language and agreement checks see it: the start screen's own callbacks.
 * The checks' handlers name some of them differently; those hand on here.
 */
interface LanguageUpdateView : SplashView {
    /** The agreement check answered: the newer agreement, or null when the stored one is current. */
    fun onAgreementUpdate(agreement: AgreementUpdate?) = onLoadZoneSuccess(agreement)

    /** A request of the start failed with this API code. */
    fun onErrorCode(code: Int) = onRefreshTokenError(code)

    /** The device models could not be loaded. */
    fun onCheckFailed() = getDeviceModelJsonFail("")

    /** The language list request ended; null when it failed. */
    fun onLanguageResult(languageBeans: ArrayList<LanguageBean>?) = onLanguageConfigSuccess(languageBeans ?: ArrayList())

    /** The server has no language texts to check, so the start goes on to the login step. */
    fun onLanguageConfigEmpty() = login()
}
