package presenter

import app.device.BacklightPresenter
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import io.reactivex.functions.Consumer

/**
 * Success of the gateway delete that HWS388WRF_V7SettingsFragment sends through its
 * BacklightPresenter (DeleteDeviceHandler): the gateway leaves the cached home, as the gateway
 * settings' delete does, and the screen closes (finishActivity). kind is the form the handler
 * passes (3, a main-device delete).
 */
class PresenterResultConsumer(
    private val presenter: BacklightPresenter,
    kind: Int,
    private val mid: String
) : Consumer<Optional<ParamVerResponse>> {
    override fun accept(optional: Optional<ParamVerResponse>) {
        presenter.view?.hideLoading()
        applyDeletedMainDevice(mid, optional.get())
        presenter.view?.finishActivity()
    }
}
