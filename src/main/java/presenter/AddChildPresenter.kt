package presenter

import app.base.BasePresenter
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.SearchDeviceResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import contract.AddChildDeviceView
import io.reactivex.disposables.Disposable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Starts a gateway's search for a new sub-device of the given models.
 */
class AddChildPresenter : BasePresenter<AddChildDeviceView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /**
     * Asks gateway mid (iotId) to search for a sub-device of one of the model codes; deviceId names
     * the sub-device being replaced ("0" for a new one). The answer says how long the search runs.
     */
    fun requestAddChild(mid: String, iotId: String, models: Array<Int>, deviceId: String): Disposable {
        view?.showLoading()
        val mainDevice = Business.getMainDevice(mid)
        val json = JSONObject()
        json.put("mid", mid)
        json.put("iotId", iotId)
        json.put("deviceName", mainDevice?.deviceName)
        json.put("productKey", mainDevice?.productKey)
        json.put("modelCodes", JSONArray(models.toList()))
        json.put("deviceId", deviceId)
        return client.searchSubDevice(json.toJsonBody()).configuration()
            .`as`(view!!.bindAutoDispose<Optional<SearchDeviceResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                view?.navigateToAddChild(optional.get()?.time ?: 0)
            }, { throwable -> showRequestError(throwable) })
    }
}
