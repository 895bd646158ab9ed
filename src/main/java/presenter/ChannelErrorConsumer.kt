package presenter

import io.reactivex.functions.Consumer

/**
 * The failure of a request on a gateway's settings screen (time setting, renaming, channel change,
 * deletion): the loading ends and the server's
 * message shows. step names the screen's request, for the log.
 */
class ChannelErrorConsumer(
    private val presenter: GatewaySettingsPresenter,
    private val step: Int
) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        app.text.Logger.logError(presenter.tag, "request $step failed: $throwable")
        presenter.onError(throwable)
    }
}
