package presenter

import app.text.Logger
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import io.reactivex.functions.Consumer

/**
 * The answer to storing the VD201 display's param in a new module order: the cached display takes
 * param and the screen leaves sort mode. step names the screen's step that sent it (2: the sort
 * mode's save), for the log.
 */
class ParamUpdateConsumer(
    private val presenter: VD201SettingsPresenter,
    private val mid: String,
    private val addr: Int,
    private val param: String,
    private val step: Int
) : Consumer<Optional<ParamVerResponse>> {
    override fun accept(optional: Optional<ParamVerResponse>) {
        presenter.view?.hideLoading()
        Logger.logError(presenter.tag, "param of $mid/$addr stored (step $step)")
        applySubDeviceUpdate(mid, addr, optional.get()) { it.param = param }
        presenter.view?.resetSortState(param)
    }
}
