package presenter

import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import io.reactivex.functions.Consumer

/**
 * The answer to storing the VD201 display's param without the module at position: the cached
 * display takes param and the screen drops the row.
 */
class ModuleDeleteConsumer(
    private val presenter: VD201SettingsPresenter,
    private val mid: String,
    private val addr: Int,
    private val param: String,
    private val position: Int
) : Consumer<Optional<ParamVerResponse>> {
    override fun accept(optional: Optional<ParamVerResponse>) {
        presenter.view?.hideLoading()
        applySubDeviceUpdate(mid, addr, optional.get()) { it.param = param }
        presenter.view?.removeModule(position, param)
    }
}
