package presenter

import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import io.reactivex.functions.Consumer

/**
 * The answer to renaming gateway mid to name: the cached gateway takes the name, the screen shows
 * it. step names the screen's request, for the log.
 */
class DeviceRenamedConsumer(
    private val presenter: GatewaySettingsPresenter,
    private val mid: String,
    private val name: String,
    private val step: Int
) : Consumer<Optional<ParamVerResponse>> {
    override fun accept(optional: Optional<ParamVerResponse>) {
        presenter.view?.hideLoading()
        app.text.Logger.logError(presenter.tag, "renamed $mid (step $step)")
        applyMainDeviceUpdate(mid, optional.get()) { it.name = name }
        presenter.view?.onNameChanged(name)
    }
}
