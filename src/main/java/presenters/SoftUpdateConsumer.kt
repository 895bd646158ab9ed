package presenters

import app.device.HomgarRepo
import com.lorrotor.homgar.api.http.response.SoftUpdateResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import io.reactivex.functions.Consumer

/**
 * Answer to the newest-firmware query of the BLE controller firmware screen (main device or sub
 * device): loading ends and the screen gets the offered version (empty when there is none) and
 * the firmware file's address. kind is the query's number at its call site.
 */
class SoftUpdateConsumer(
    private val presenter: HomgarRepo,
    private val kind: Int
) : Consumer<Optional<SoftUpdateResponse>> {
    override fun accept(optional: Optional<SoftUpdateResponse>) {
        presenter.view?.hideLoading()
        val info = optional.getIncludeNull()?.info
        presenter.view?.onVersionReceived(info?.versionName ?: "", info?.fileUrl)
    }
}
