package presenter

import io.reactivex.functions.Consumer

/**
 * The failure of the gateway's deletion on a gateway's settings screen: the loading ends and the server's
 * message shows. step names the screen's request, for the log.
 */
class DeleteDeviceErrorConsumer(
    private val presenter: GatewaySettingsPresenter,
    private val step: Int
) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        app.text.Logger.logError(presenter.tag, "request $step failed: $throwable")
        presenter.onError(throwable)
    }
}
