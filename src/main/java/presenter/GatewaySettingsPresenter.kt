package presenter

import app.base.BasePresenter
import app.data.store.LocalDataStore
import app.device.mvp.GatewaySettingsView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.SoftUpdateResponse
import com.lorrotor.homgar.api.http.response.SoftUpdateResultResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * A gateway's settings (HWG007FRF): firmware check and update, signal strength report. The screen's
 * rename, channel, manual time and delete steps send their requests through [client] and answer
 * through the consumers of this package (DeviceRenamedConsumer, ChannelSetConsumer,
 * DeviceModeSetConsumer, callbacks.DeviceDeletedConsumer …).
 */
class GatewaySettingsPresenter : BasePresenter<GatewaySettingsView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /** The same client, under the name the screen's own requests use. */
    val apiService: HomgarClient get() = client

    /** Asks gateway mid to update its firmware; the screen gets the status. */
    fun requestSoftUpdate(mid: String) {
        view?.showLoading()
        client.doDeviceSoftUpdate(mid).configuration()
            .`as`(view!!.bindAutoDispose<Optional<SoftUpdateResultResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                val result = optional.get()
                view?.onUpgradeStatus(result?.result, result?.progress)
            }, { throwable -> showRequestError(throwable) })
    }

    /** Asks the server which firmware is on offer for gateway mid. */
    fun checkSoftUpdate(mid: String) {
        view?.showLoading()
        client.getDeviceSoftUpdate(mid).configuration()
            .`as`(view!!.bindAutoDispose<Optional<SoftUpdateResponse>>())
            .subscribe({ onSoftUpdateChecked(mid, it) }, { onSoftUpdateFailed(it) })
    }

    /** Asks gateway mid (command 6 through the server) to report its signal strength. */
    fun requestRssi(mid: String) {
        view?.showLoading()
        val device = Business.getMainDevice(mid)
        val body = JSONObject()
            .put("mid", mid)
            .put("addr", 0)
            .put("code", RSSI_REPORT_CODE)
            .put("param", "")
            .put("deviceName", device?.deviceName)
            .put("productKey", device?.productKey)
            .toJsonBody()
        client.notificationSubDevice(body).configuration()
            .`as`(view!!.bindAutoDispose<Optional<Any>>())
            .subscribe({ onRssiRequested(it) }, { onRssiRequestFailed(it) })
    }

    /** The firmware on offer for gateway mid: a version other than the gateway's own is newer. */
    fun onSoftUpdateChecked(mid: String, optional: Optional<SoftUpdateResponse>) {
        view?.hideLoading()
        val response = optional.get()
        val offered = response?.info?.versionName.orEmpty()
        val current = response?.softVer ?: Business.getMainDevice(mid)?.softVer.orEmpty()
        view?.onNewFirmware(if (offered.isNotEmpty() && offered != current) offered else "")
    }

    fun onSoftUpdateFailed(throwable: Throwable) = showRequestError(throwable)

    /** The gateway was asked for its signal strength; its report arrives with the device status. */
    fun onRssiRequested(optional: Optional<Any>) {
        view?.hideLoading()
        view?.markRssiOperateTime()
    }

    fun onRssiRequestFailed(throwable: Throwable) {
        showRequestError(throwable)
        view?.markRssiOperateTime()
    }

    fun onError(throwable: Throwable) = showRequestError(throwable)

    companion object {
        /** The device command that makes a gateway report its signal strength. */
        const val RSSI_REPORT_CODE = 6
    }
}

/** Posts the redraw of the open screens after a cached device changed. */
internal fun postHomeUpdate() {
    val msg = EventMsg()
    msg.mode = EventMsg.Multi_MODE
    msg.action = Action.UPDATE_HOME_FRAGMENT
    EventBus.getDefault().post(msg)
}

/** Asks the home screen to reload the whole home, when the cached one missed other changes. */
internal fun postHomeReload() {
    val msg = EventMsg()
    msg.mode = EventMsg.SINGLE_MODE
    msg.target = "HomeFragment"
    msg.action = Action.UPDATE_HOME
    EventBus.getDefault().post(msg)
}

/**
 * A deleted gateway leaves the cached home: its stored copy, its status, and its id in the rooms'
 * device lists ("mid…" entries, comma separated). Only when the cached home is one version behind
 * the server; otherwise the home reloads.
 */
internal fun applyDeletedMainDevice(mid: String, response: ParamVerResponse?) {
    val home = Business.mHome
    if (response == null || home == null || home.homeVersion == null || response.homeVersion - 1 != home.homeVersion) {
        postHomeReload()
        return
    }
    Business.deleteMainDevice(mid)
    // Storing the remaining list drops the stored copy of the deleted gateway.
    LocalDataStore.saveDevices(home.hid, ArrayList(Business.getDeviceList()))
    Business.deleteStatus(mid)
    Business.updateCurrentHomeParamVer(response.homeVersion)
    home.rooms?.forEach { room ->
        val devices = room.devices
        if (!devices.isNullOrEmpty()) {
            room.devices = devices.split(",").filterNot { it.split('-', '#')[0] == mid }.joinToString(",")
        }
    }
    LocalDataStore.saveHome(home)
    Business.setSubInfo()
    postHomeUpdate()
}

/** A main device's changed field (name, channel …) goes into the cached and stored copy. */
internal fun applyMainDeviceUpdate(mid: String, response: ParamVerResponse?, change: (com.lorrotor.homgar.bean.MainDevice) -> Unit) {
    val home = Business.mHome
    if (response == null || home == null || home.homeVersion == null || response.homeVersion - 1 != home.homeVersion) {
        postHomeReload()
        return
    }
    Business.getMainDevice(mid)?.let { device ->
        change(device)
        Business.updateMainDevice(device)
        LocalDataStore.saveDevice(device)
    }
    Business.updateCurrentHomeParamVer(response.homeVersion)
    postHomeUpdate()
}
