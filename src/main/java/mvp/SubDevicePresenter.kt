package mvp

import app.base.BasePresenter
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.SearchDeviceResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import contract.SubDeviceStepView
import presenter.showRequestError

/**
 * Takes the answer to the sub-device search that AddSubDeviceStepFragment sends through [api]: a
 * search time opens the add screen, an empty answer is reported as no search.
 */
class SubDevicePresenter : BasePresenter<SubDeviceStepView>() {
    val api: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    fun onSearchResponse(optional: Optional<SearchDeviceResponse>) {
        view?.hideLoading()
        if (optional.isEmpty) view?.onSearchEmpty() else view?.goToAddSubDevice(optional.get().time)
    }

    fun onSearchError(throwable: Throwable) = showRequestError(throwable)
}
