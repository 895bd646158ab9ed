package presenter

import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import io.reactivex.functions.Consumer

/**
 * The answer to moving gateway mid to channel: the cached gateway takes it, the screen shows it.
 * step names the screen's request, for the log.
 */
class ChannelSetConsumer(
    private val presenter: GatewaySettingsPresenter,
    private val mid: String,
    private val channel: Int,
    private val step: Int
) : Consumer<Optional<ParamVerResponse>> {
    override fun accept(optional: Optional<ParamVerResponse>) {
        presenter.view?.hideLoading()
        app.text.Logger.logError(presenter.tag, "channel of $mid set to $channel (step $step)")
        applyMainDeviceUpdate(mid, optional.get()) { it.recich = channel }
        presenter.view?.setReciCh(channel)
    }
}
