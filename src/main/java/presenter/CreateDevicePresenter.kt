package presenter

import app.base.BasePresenter
import app.data.store.LocalDataStore
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.response.AddVirtualDevice
import com.lorrotor.homgar.api.http.response.base.Optional
import contract.CreateDeviceView

/**
 * Creating a virtual display (VD201) on a gateway: the screen sends the request through client
 * and hands the answer here.
 */
class CreateDevicePresenter : BasePresenter<CreateDeviceView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /** The display was created on gateway mid: it joins the cached gateway and the screen opens it. */
    fun onVirtualDeviceAdded(mid: String, result: Optional<AddVirtualDevice>) {
        view?.hideLoading()
        val added = result.get() ?: return
        val main = Business.getMainDevice(mid)
        if (main != null) {
            main.setSubDevice(added.virtualDevice)
            LocalDataStore.saveDevice(main)
            Business.updateMainDevice(main)
        }
        view?.onDeviceCreated(added.virtualDevice.addr)
    }

    fun onRequestError(throwable: Throwable) = showRequestError(throwable)
}
