package consumer

import com.lorrotor.homgar.api.http.response.SoftUpdateResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import io.reactivex.functions.Consumer
import presenter.BleControllerPresenter

/**
 * Answer to the firmware query BleControllerFragment sends each time the BLE controller is ready
 * again: loading ends, and a newer firmware (updateMode 1 offers it, 2 requires it) is announced
 * through onUpgradeRemind, which shows nothing while a prompt is already open. kind is the
 * query's number at its call site.
 */
class UpdateInfoConsumer(
    private val presenter: BleControllerPresenter,
    private val kind: Int
) : Consumer<Optional<SoftUpdateResponse>> {
    override fun accept(optional: Optional<SoftUpdateResponse>) {
        presenter.view?.hideLoading()
        val info = optional.getIncludeNull()?.info ?: return
        if (info.updateMode > 0) {
            presenter.view?.onUpgradeRemind(info.updateMode, info.versionName)
        }
    }
}
