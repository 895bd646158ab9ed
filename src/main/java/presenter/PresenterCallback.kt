package presenter

import app.base.BasePresenter
import app.device.SmartLogsPresenter
import app.device.mvp.SmartLogsView
import app.dialog.MiscUtils
import app.text.Logger
import app.text.TextManager
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.response.SmartSceneLogResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import io.reactivex.functions.Consumer
import text.StringKey

/**
 * One consumer for several presenter requests; [kind] is the request's number at its call site.
 * Kind 3 is the next page of the smart logs (appended to the list); the other kinds are the error
 * path of a request: loading ends, and the screen shows the server's message, or the generic
 * unknown-error text (after logging) for any other failure.
 */
class PresenterCallback(val presenter: BasePresenter<*>, val kind: Int) : Consumer<Any> {
    override fun accept(value: Any) {
        when (kind) {
            3 -> {
                val logsView = (presenter as SmartLogsPresenter).view as SmartLogsView?
                @Suppress("UNCHECKED_CAST")
                logsView?.appendLogs((value as Optional<SmartSceneLogResponse>).get())
            }
            else -> {
                val error = value as Throwable
                presenter.view?.hideLoading()
                if (error is ApiException) {
                    presenter.view?.showError(error.getDisplayMessage())
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, presenter.tag)
                    presenter.view?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }
        }
    }
}
