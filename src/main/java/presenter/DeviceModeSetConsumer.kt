package presenter

import com.lorrotor.homgar.api.http.response.ControlResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import io.reactivex.functions.Consumer

/**
 * The answer to the gateway's manual time setting (its work mode request): the screen says it was
 * taken. step names the screen's request, for the log.
 */
class DeviceModeSetConsumer(
    private val presenter: GatewaySettingsPresenter,
    private val step: Int
) : Consumer<Optional<ControlResponse>> {
    override fun accept(optional: Optional<ControlResponse>) {
        presenter.view?.hideLoading()
        app.text.Logger.logError(presenter.tag, "manual timing taken (step $step)")
        presenter.view?.onManualTimingSuccess()
    }
}
