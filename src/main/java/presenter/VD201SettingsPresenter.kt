package presenter

import app.base.BasePresenter
import app.data.store.LocalDataStore
import com.google.gson.Gson
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.request.DeleteSubDeviceInfo
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import contract.VD201SettingsView
import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus

/**
 * The requests of the VD201 display's settings screen: renaming the display, deleting it, and (through
 * [model], sent by the screen itself) storing its module list param.
 */
class VD201SettingsPresenter : BasePresenter<VD201SettingsView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)
    val model = VD201SettingsModel(client)

    /** Renames the display at addr of gateway mid (iotId) to name. */
    fun renameDevice(mid: String, iotId: String, addr: Int, name: String, subDevice: SubDevice) {
        view?.showLoading()
        val edited = subDevice.copy()
        edited.name = name
        client.saveSubDevice(Business.getHomeId(), iotId, edited)
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applySubDeviceUpdate(mid, addr, optional.get()) { it.name = name }
                view?.setName(name)
            }, { throwable -> showRequestError(throwable) })
    }

    /**
     * Deletes the display at addr of gateway mid; sub-devices whose param linked it lose the link.
     * The cached gateway drops it and the screen closes.
     */
    fun deleteSubDevice(mid: String, iotId: String, addr: Int) {
        val sid = Business.getSubDevice(mid, addr)?.sid
        val info = Business.getSubDeviceDeleteSubRequest(Business.getHomeId(), mid, sid, addr, 0)
        if (info == null) {
            // The gateway or the display is no longer cached: there is nothing left to delete.
            view?.closeActivity()
            return
        }
        view?.showLoading()
        val body = Gson().toJson(info.request).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        client.deleteSubDevice(body).configuration()
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                applyDeletion(mid, addr, info, optional.get())
                view?.closeActivity()
            }, { throwable -> showRequestError(throwable) })
    }

    private fun applyDeletion(mid: String, addr: Int, info: DeleteSubDeviceInfo, response: ParamVerResponse?) {
        val homeVersion = Business.mHome?.homeVersion
        if (response != null && homeVersion != null && response.homeVersion - 1 == homeVersion) {
            Business.getMainDevice(mid)?.let { main ->
                info.resultSubDevices.forEach { main.setSubDevice(it) }
                main.removeSubDevice(mid, addr)
                Business.updateMainDevice(main)
                LocalDataStore.saveDevice(main)
            }
            Business.updateCurrentHomeParamVer(response.homeVersion)
            val msg = EventMsg()
            msg.mode = EventMsg.Multi_MODE
            msg.action = Action.UPDATE_HOME_FRAGMENT
            EventBus.getDefault().post(msg)
        } else {
            // The cached home missed other changes: the home screen reloads it whole.
            val msg = EventMsg()
            msg.mode = EventMsg.SINGLE_MODE
            msg.target = "HomeFragment"
            msg.action = Action.UPDATE_HOME
            EventBus.getDefault().post(msg)
        }
    }
}

/** The display's param requests that the settings screen sends itself. */
class VD201SettingsModel(private val client: HomgarClient) {
    /** Stores a sub-device's param; body names the home, gateway, address and param. */
    fun setSubDeviceParam(body: RequestBody): Observable<Optional<ParamVerResponse>> =
        client.setSubDevice(body).configuration()
}
