/*
 * Checks for and starts firmware upgrades of a main device or one of its sub-devices through the
 * server. Address 0 means the main device itself, found by mid; any other address selects the
 * sub-device that Business holds at that address under mid, which is queried by its sid. Each call
 * shows loading, ties the request to the view with bindAutoDispose, and passes errors to
 * showRequestError.
 */
package presenter

import app.base.BasePresenter
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.SoftUpdateResponse
import com.lorrotor.homgar.api.http.response.SoftUpdateResultResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import io.reactivex.Observable
import contract.BleControllerView

/**
 * The BLE controller's firmware: asks the server whether a newer firmware exists for the main
 * device (addr 0) or the sub-device at addr, and starts its upgrade.
 */
class BleControllerPresenter : BasePresenter<BleControllerView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    fun checkFirmwareVersion(addr: Int, mid: String) {
        val request: Observable<Optional<SoftUpdateResponse>> = if (addr == 0) {
            client.getDeviceSoftUpdate(mid).configuration()
        } else {
            // An unknown sub-device still sends a request, with an empty sid.
            client.getSubDeviceSoftUpdate(Business.getSubDevice(mid, addr)?.sid ?: "").configuration()
        }
        view?.showLoading()
        request.`as`(view!!.bindAutoDispose<Optional<SoftUpdateResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                val response = optional.get()
                // An empty answer goes to onDataEmpty instead of a version.
                if (response == null) {
                    view?.onDataEmpty()
                } else {
                    view?.showFirmwareVersion(response.info.versionName, response.softVer)
                }
            }, { throwable -> showRequestError(throwable) })
    }

    fun startFirmwareUpgrade(addr: Int, mid: String) {
        view?.showLoading()
        // The upgrade call takes null for the main device and the address itself for a sub-device.
        client.doDeviceSoftUpdate(mid, if (addr == 0) null else addr).configuration()
            .`as`(view!!.bindAutoDispose<Optional<SoftUpdateResultResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                val result = optional.get()
                // Both values are null when the answer is empty.
                view?.onUpgradeStatus(result?.result, result?.progress)
            }, { throwable -> showRequestError(throwable) })
    }
}
