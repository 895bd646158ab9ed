package presenter

import app.base.BasePresenter
import app.base.BaseView
import app.data.store.LocalDataStore
import app.text.Logger
import app.text.TextManager
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import text.StringKey

/** A JSON object as a request body. */
internal fun JSONObject.toJsonBody(): RequestBody =
    toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

/**
 * Sends an edited sub-device (its name, param, style and port names) to the server for the home hid; the
 * gateway iotId goes with it. The answer carries the home's new version.
 */
internal fun HomgarClient.saveSubDevice(hid: String, iotId: String, edited: SubDevice): Observable<Optional<ParamVerResponse>> {
    val json = JSONObject()
    json.put("hid", hid)
    json.put("iotId", iotId)
    json.put("sid", edited.sid)
    json.put("mid", edited.mid)
    json.put("name", edited.name)
    json.put("param", edited.param)
    json.put("style", edited.style)
    json.put("portDescribe", edited.portDescribe)
    return setSubDevice(json.toJsonBody()).configuration()
}

/** Sends a new param for the sub-device at addr of main device mid. */
internal fun HomgarClient.sendSubDeviceParam(mid: String, addr: Int, param: String): Observable<Optional<ParamVerResponse>> {
    val subDevice = Business.getSubDevice(mid, addr)
    val json = JSONObject()
    json.put("sid", subDevice?.sid)
    json.put("mid", mid)
    json.put("param", param)
    return setSubDevice(json.toJsonBody()).configuration()
}

/**
 * Keeps a saved change in the cached home. When the cached home is exactly one version behind the
 * server's, the sub-device at mid/addr takes the change, is stored, the home takes the new version
 * and the open screens redraw; otherwise the home screen reloads the whole home.
 */
internal fun applySubDeviceUpdate(mid: String?, addr: Int, response: ParamVerResponse?, change: (SubDevice) -> Unit) {
    val homeVersion = Business.mHome?.homeVersion
    if (response != null && homeVersion != null && homeVersion == response.homeVersion - 1) {
        val main = Business.getMainDevice(mid)
        val subDevice = Business.getSubDevice(mid, addr)
        if (main != null && subDevice != null) {
            change(subDevice)
            response.paramVersion?.let { subDevice.paramVersion = it }
            main.setSubDevice(subDevice)
            LocalDataStore.saveDevice(main)
            Business.updateMainDevice(main)
        }
        Business.updateCurrentHomeParamVer(response.homeVersion)
        Business.mHome?.let { LocalDataStore.saveHome(it) }
        val msg = EventMsg()
        msg.mode = EventMsg.Multi_MODE
        msg.action = Action.UPDATE_HOME_FRAGMENT
        EventBus.getDefault().post(msg)
    } else {
        val msg = EventMsg()
        msg.target = "HomeFragment"
        msg.action = Action.UPDATE_HOME
        EventBus.getDefault().post(msg)
    }
}

/** An edited sub-device was saved: its name and param replace the cached ones. */
internal fun applySavedSubDevice(edited: SubDevice, response: ParamVerResponse?) =
    applySubDeviceUpdate(edited.mid, edited.addr, response) { cached ->
        cached.name = edited.name
        cached.param = edited.param
        cached.style = edited.style
        cached.portDescribe = edited.portDescribe
    }

/** A failed request: the loading ends and the server's message (or the unknown error) shows. */
internal fun <V : BaseView> BasePresenter<V>.showRequestError(throwable: Throwable) {
    view?.hideLoading()
    val message = if (throwable is ApiException) {
        throwable.displayMessage
    } else {
        Logger.logError(tag, throwable.toString())
        TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR)
    }
    view?.showError(message)
}
