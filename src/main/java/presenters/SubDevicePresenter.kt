package presenters

import app.base.BasePresenter
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.SearchDeviceResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import contracts.SubDeviceView
import presenter.showRequestError

/**
 * Takes the answer to the sub-device search that AddChildBleDeviceGuideFragment sends through
 * [apiService]: a running search opens the add screen, an empty answer is reported as no device.
 */
class SubDevicePresenter : BasePresenter<SubDeviceView>() {
    val apiService: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    fun handleSearchResult(optional: Optional<SearchDeviceResponse>) {
        view?.hideLoading()
        if (optional.isEmpty) view?.onNoDevice() else view?.navigateToNext()
    }

    fun handleSearchError(throwable: Throwable) = showRequestError(throwable)
}
