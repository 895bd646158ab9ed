package callbacks

import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import io.reactivex.functions.Consumer
import presenter.GatewaySettingsPresenter
import presenter.applyDeletedMainDevice

/**
 * The answer to deleting gateway mid: it leaves the cached home and the device's activity closes.
 * step names the screen's request, for the log.
 */
class DeviceDeletedConsumer(
    private val presenter: GatewaySettingsPresenter,
    private val step: Int,
    private val mid: String
) : Consumer<Optional<ParamVerResponse>> {
    override fun accept(optional: Optional<ParamVerResponse>) {
        presenter.view?.hideLoading()
        app.text.Logger.logError(presenter.tag, "deleted $mid (step $step)")
        applyDeletedMainDevice(mid, optional.get())
        presenter.view?.finishActivity()
    }
}
