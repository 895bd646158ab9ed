package handlers

import io.reactivex.functions.Consumer
import presenter.GatewaySettingsPresenter

/**
 * The failure of the gateway's renaming on a gateway's settings screen: the loading ends and the server's
 * message shows. step names the screen's request, for the log.
 */
class RenameDeviceErrorConsumer(
    private val presenter: GatewaySettingsPresenter,
    private val step: Int
) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        app.text.Logger.logError(presenter.tag, "request $step failed: $throwable")
        presenter.onError(throwable)
    }
}
