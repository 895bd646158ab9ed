/*
 * Passes smart-scene log responses to the screen, a refreshed set or a further page, and turns a
 * failed load into showError.
 */
package app.device.mvp

import app.base.BaseView
import com.lorrotor.homgar.api.http.response.SmartSceneLogResponse

/**
 * The callbacks of SpSmartLogsFragment for its presenter.
 */
interface SmartLogsView : BaseView {
    fun showRefreshedLogs(response: SmartSceneLogResponse)

    fun appendLogs(response: SmartSceneLogResponse)

    override fun onLoadFailed(errorMsg: String) = showError(errorMsg)
}
