package app.consumer

import app.base.BasePresenter
import app.data.store.LocalDataStore
import app.ui.adapter.ViewUtilsKt
import app.text.Logger
import app.text.TextManager
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import consumer.ErrorConsumer
import io.reactivex.functions.Consumer
import org.json.JSONObject

/**
 * One consumer for several requests, chosen by kind. Kind 2 stores the loaded global private text
 * and kind 3 logs a failed English text load; kind 10 stores the unit code (argument) saved for
 * the home being edited. Any other kind ends a presenter's request: an error is shown as
 * ErrorConsumer shows it, and a result only ends the loading.
 */
class ResultConsumer @JvmOverloads constructor(
    @JvmField val owner: Any?,
    @JvmField val kind: Int,
    @JvmField val argument: Any? = null
) : Consumer<Any?> {

    constructor(kind: Int) : this(null, kind)

    override fun accept(value: Any?) {
        when (kind) {
            2 -> TextManager.globalPrivateText = value as JSONObject
            3 -> Logger.logError("GlobalTextUtils", (value as Throwable).message)
            10 -> {
                val presenter = owner as BasePresenter<*>
                val response = (value as Optional<*>).get() as ParamVerResponse
                val home = Business.mSettingHome
                if (home != null) {
                    home.unit = argument as String
                    home.homeVersion = response.homeVersion
                    LocalDataStore.saveHome(home)
                    // The current home takes the new unit only when it is the home edited.
                    if (Business.mHome?.hid == home.hid) {
                        Business.mHome = home.copy()
                        val msg = EventMsg()
                        msg.mode = "multi"
                        ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg)
                    }
                }
                presenter.view?.hideLoading()
            }
            else -> {
                val presenter = owner as? BasePresenter<*> ?: return
                if (value is Throwable) {
                    ErrorConsumer.showError(presenter, value)
                } else {
                    presenter.view?.hideLoading()
                }
            }
        }
    }
}
