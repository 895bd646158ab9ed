package app.dispatch2

import app.base.BasePresenter
import app.device.AddDevicePresenter
import app.device.BleDevicePresenter
import app.device.DeleteAccountPresenter
import app.device.InviteMemberPresenter
import app.device.ProductGroupPresenter
import app.dialog.MiscUtils
import app.text.Logger
import app.text.TextManager
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.response.AddMainDeviceResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import io.reactivex.functions.Consumer
import presenter.applyAddedDevice
import text.StringKey

/**
 * One Rx consumer for several presenters' requests, the step picked by kind. Kinds 5, 9, 12, 19
 * and 26 take a request's Optional answer; every other kind (6, 8, 10, 11, 14, 18, 20, 22, 25, 27)
 * takes a request's error: the presenter's loading ends and its screen shows the server's message,
 * or the unknown-error text for any other failure, which is logged.
 */
class RequestCallback(val target: Any?, val kind: Int) : Consumer<Any?> {
    override fun accept(o: Any?) {
        when (kind) {
            5 -> {
                // The Wi-Fi gateway of the automatic add screen was added: it is kept in the home
                // and its row takes the new mid.
                val presenter = target as BleDevicePresenter
                val response = (o as Optional<*>).get() as AddMainDeviceResponse
                presenter.view?.hideLoading()
                applyAddedDevice(response)
                presenter.view?.onMidReceived(response.device.mid)
            }

            9 -> {
                val presenter = target as ProductGroupPresenter
                val config = (o as Optional<*>).get() as AddDeviceConfigBean
                presenter.view?.hideLoading()
                presenter.view?.onAddDeviceConfig(config)
            }

            12 -> {
                // The account is gone on the server, so the session ends before the screen leaves
                // for the login screen.
                val presenter = target as DeleteAccountPresenter
                presenter.view?.hideLoading()
                Business.exit(false)
                presenter.view?.refresh()
            }

            19 -> {
                val presenter = target as InviteMemberPresenter
                presenter.view?.hideLoading()
                presenter.view?.onInviteSuccess()
            }

            26 -> {
                val presenter = target as AddDevicePresenter
                val config = (o as Optional<*>).get() as AddDeviceConfigBean
                presenter.view?.hideLoading()
                presenter.view?.onConfig(config)
            }

            else -> {
                val presenter = target as BasePresenter<*>
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }
        }
    }
}
