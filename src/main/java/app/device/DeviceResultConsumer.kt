/*
 * Handles the outcome of many different requests in one RxJava consumer. The type picks a branch,
 * and owner, argument and the emitted value are cast to the presenter, extra data and response or
 * Throwable that branch expects. Success branches update the shared state in Business and persist
 * it through LocalDataStore or the presenter's store. They then post EventBus messages so home
 * screens refresh, and only after that call back the owner's view. Types 1, 9 and 10 and the
 * default branch handle a Throwable instead, logging it and then either showing an error or
 * running a callback.
 */
package app.device

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.response.AddBleSubDeviceResponse
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.SoftUpdateResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.BleService
import app.ui.adapter.UtilityHelper
import app.dispatch2.EventMsgFactory
import io.reactivex.functions.Consumer
import app.dialog.MiscUtils
import org.greenrobot.eventbus.EventBus
import app.data.store.LocalDataStore
import app.text.BleSensorUploadQueue
import app.text.Logger
import util.TextKey
import app.text.TextManager
import java.util.ArrayList
import app.device.mvp.DeviceConfigView
import app.device.mvp.GatewaySettingsView
import presenter.GatewaySettingsPresenter

class DeviceResultConsumer(
    val owner: Any,
    val type: Int,
    val argument: Any?
) : Consumer<Any> {
    /**
     * Each branch casts owner for itself, and nothing else checks that type, owner and argument
     * belong together; a mismatch fails with a ClassCastException at the first cast.
     */
    override fun accept(o1: Any) {
        val b1 = owner
        when (type) {
            0 -> {
                // Type 0: a Bluetooth sub-device was added; the argument is the device info that
                // was sent and the value wraps the server's response.
                val info = argument as BleDeviceInfo
                val optional = o1 as Optional<AddBleSubDeviceResponse>
                Logger.info(
                    (b1 as AttributeReportPresenter).tag,
                    "添加蓝牙子设备成功, $optional"
                )
                val response = optional.get()
                val subDevice = response.device
                // The stored sub-device is marked enabled before it goes into the main device's
                // list.
                subDevice.enabled = 1
                // A null mid is looked up as an empty id; if that finds no main device, the mid!!
                // in the else branch throws.
                val mainDevice = Business.getMainDevice(subDevice.mid ?: "")
                if (mainDevice != null) {
                    // With an existing non-empty list, the sub-device is added only when no entry
                    // has the same did, so a repeated response leaves one copy. A null or empty
                    // list is replaced by a new list holding just this sub-device.
                    if (mainDevice.subDevices
                            ?.isNotEmpty() == true
                    ) {
                        if (mainDevice.subDevices
                                ?.find { it.did == subDevice.did } == null
                        ) {
                            mainDevice.subDevices?.add(subDevice)
                        }
                    } else {
                        mainDevice.subDevices = arrayListOf(subDevice)
                    }
                    // The updated main device goes to the in-memory list first and then to local
                    // storage.
                    Business.updateMainDevice(mainDevice)
                    LocalDataStore.saveDevice(mainDevice)
                } else {
                    // No main device is known for this mid yet, so a placeholder is built from the
                    // mid and the current home's hid, with the other fields blank or zero; mHome!!
                    // throws when no home is selected.
                    val newDevice = MainDevice(
                        subDevice.mid!!,
                        Business.mHome!!.hid, "", "", "", "", "", 1, "", "", "", 0, 0, "", 1, "", "", 0L
                    )
                    newDevice.subDevices =
                        arrayListOf(subDevice)  // 创建一个全新的 ArrayList 实例，并将 subDevice 添加到该列表中
                    // The new device is appended to Business.deviceList directly and saved; no
                    // check for an existing entry with the same mid is made here.
                    Business.deviceList
                        .add(newDevice)
                    LocalDataStore.saveDevice(newDevice)
                }
                Business.apply {
                    mHome?.let {
                        // If the response says 8 and the local home is at 7, only this change is
                        // missing, so screens just redraw and the local home is raised to 8. At 5,
                        // other changes were missed too, so HomeFragment is asked to reload the
                        // whole home. With no current home, neither event is posted.
                        if (response.homeVersion - 1 == it.homeVersion) {
                            EventBus.getDefault().post(
                                EventMsg().apply {
                                    mode = "multi"
                                    action = Action.UPDATE_HOME_FRAGMENT
                                }
                            )
                            updateCurrentHomeParamVer(response.homeVersion)
                        } else {
                            EventBus.getDefault().post(UtilityHelper.createEventMsg("HomeFragment").apply {
                                action = Action.UPDATE_HOME
                            })
                        }
                    }
                }
                // The view is given the did of the argument, not of the response; a null did
                // throws.
                b1.view?.onMessage(info.did!!)
            }

            1 -> {
                // Type 1: device configuration failed; the argument is passed to onConfigFailed,
                // which is called only when the view is a DeviceConfigView.
                val b1 = b1 as DeviceConfigPresenter
                val info = argument as String
                val it = o1 as Throwable
                b1.view?.hideLoading()
                (b1.view as? DeviceConfigView)?.onConfigFailed(info)
                // Server errors carry their own display text; anything else is logged with the
                // presenter's tag and shown as the localized unknown-error text.
                if (it is ApiException) {
                    b1.view?.showError(it.displayMessage)
                } else {
                    MiscUtils.logThrowable(it, Logger.instance, b1.tag)
                    b1.view?.showError(TextManager.TextLookup.getText(TextKey.UNKNOWN_ERROR))
                }
            }

            // Type 2 ignores the emitted value: it only hides loading and reports the verified
            // code.
            2 -> {
                (b1 as VerifyCodePresenter).view?.hideLoading()
                (b1.view)?.onCodeVerified()
            }

            // Types 3 and 4 share one firmware check, 3 for SoftUpdatePresenter2 and 4 for
            // GatewaySettingsPresenter; the argument is the main device's mid.
            3, 4 -> {
                if (type == 3) (b1 as SoftUpdatePresenter2).view?.hideLoading()
                else (b1 as GatewaySettingsPresenter).view?.hideLoading()
                val optional = o1 as Optional<SoftUpdateResponse?>
                // vn stays empty unless the response has info with a non-empty versionName; the
                // view still gets onNewFirmware with the empty string.
                var vn = ""
                val optionalInclude =
                    optional.getIncludeNull()
                val hasVersionName =
                    (optionalInclude != null && optionalInclude.info != null && (optionalInclude.info
                        ?.versionName) != null && (optionalInclude.info
                        ?.versionName?.length ?: 0) > 0)
                if (hasVersionName)
                    vn = optionalInclude?.info?.versionName.toString()
                // A non-empty softVer that differs from the cached main device's is stored and
                // saved, and home screens are told to redraw.
                val hasSoftVer =
                    (optionalInclude != null) && (optionalInclude.softVer != null) && (optionalInclude.softVer
                        ?.length ?: 0) > 0

                if (hasSoftVer) {
                    val mainDevice = Business.getMainDevice(argument as String)
                    // If no main device is found, the comparison is against null, so the redraw
                    // event is still posted although nothing was stored.
                    if (optionalInclude!!.softVer != mainDevice?.softVer) {
                        mainDevice?.softVer = optionalInclude.softVer
                        mainDevice?.let {
                            LocalDataStore.saveDevice(it)
                            Business.updateMainDevice(it)
                        }
                        val msg = EventMsg().apply { mode = "multi" }
                        EventBus.getDefault().post(msg.apply {
                            action = Action.UPDATE_HOME_FRAGMENT
                        })
                    }
                }
                // For type 3 the view is cast to GatewaySettingsView?, so a view of any other
                // class fails here.
                if (type == 3) ((b1 as SoftUpdatePresenter2).view as GatewaySettingsView?)?.onNewFirmware(vn)
                else (b1 as GatewaySettingsPresenter).view?.onNewFirmware(vn)
            }

            5 -> {
                // Type 5: a device was deleted; the argument is its id and the value carries the
                // new home version.
                val b1 = b1 as ConsoleSettingsPresenter
                val info = argument as String
                val optional = o1 as Optional<ParamVerResponse>
                b1.view?.hideLoading()
                val response = optional.get()
                Business.apply {
                    // The same one-step rule as in type 0 applies. With response 12 and local 11
                    // the deletion is applied to local data; otherwise, or with no current home,
                    // HomeFragment reloads the home.
                    if (response.homeVersion - 1 == mHome?.homeVersion) {
                        // The device's stored data, its main device entry and its status are
                        // dropped before the version is raised.
                        LocalDataStore.deleteHomeData(info)
                        deleteMainDevice(info)
                        deleteStatus(info)
                        updateCurrentHomeParamVer(response.homeVersion)
                        // Without a current home an empty list is processed, so no room changes.
                        val rooms = mHome?.rooms ?: ArrayList()
                        // Drop the deleted device from every room's comma-separated device list
                        rooms.let {
                            for (index in 0 until it.size) {
                                if (!it[index].devices.isNullOrEmpty()) {
                                    // The kept ids are joined again with commas, so ["A10", "B2"]
                                    // gives "A10,B2"; when every id was removed, the room's list
                                    // becomes empty.
                                    var devices = ""
                                    val tempDevs = it[index].devices?.let { list -> ArrayList(list.split(",")) }
                                        ?: ArrayList()
                                    var tempIndex = 0
                                    while (tempIndex < tempDevs.size) {
                                        // Matches the id before a "-" or "#", so with info "A1"
                                        // the list "A1,A1-2,A10" becomes "A10". Removing without
                                        // advancing keeps the next element from being skipped.
                                        if (tempDevs[tempIndex].split('-', '#')[0] == info) {
                                            tempDevs.removeAt(tempIndex)
                                            continue
                                        }
                                        tempIndex++
                                    }
                                    for (j in 0 until tempDevs.size) {
                                        devices += if (j == tempDevs.size - 1)
                                            tempDevs[j]
                                        else
                                            "${tempDevs[j]},"
                                    }
                                    it[index].devices = devices
                                }
                            }
                        }
                        Business.apply {
                            // The cleaned rooms are written back, the home is saved and setSubInfo
                            // runs against the new device list.
                            mHome?.rooms = rooms
                            mHome?.apply { LocalDataStore.saveHome(this) }
                            setSubInfo()
                        }
                        EventBus.getDefault().post(EventMsg().apply {
                            mode = "multi"
                            action = Action.UPDATE_HOME_FRAGMENT
                        })
                    } else {
                        EventBus.getDefault().post(UtilityHelper.createEventMsg("HomeFragment").apply {
                            action = Action.UPDATE_HOME
                        })
                    }
                }
                // onFinish is called on both the local-update path and the reload path.
                b1.view?.onFinish()
            }

            6 -> {
                // Type 6: the settings home was renamed, and the argument is the new name.
                val b1 = b1 as HomeLoader
                val info = argument as String
                b1.view?.hideLoading()
                val optional = o1 as Optional<ParamVerResponse>
                val response = optional.get()
                Business.apply {
                    // The settings home takes the name and the server's version and is saved; when
                    // it is also the current home, mHome is replaced by a copy of it.
                    mSettingHome?.homeName = info
                    mSettingHome?.homeVersion = response.homeVersion
                    mSettingHome?.let { LocalDataStore.saveHome(it) }
                    if (mHome?.hid == mSettingHome?.hid) {
                        mHome = mSettingHome?.copy()
                    }
                }
                b1.view?.onHomeRenamed(info)
            }

            7 -> {
                (b1 as MemberRightController).view?.hideLoading()
                Business.apply {
                    mSettingHome?.owner = 0
                    mSettingHome?.apply { updateHomeList(this) }
                    // Unlike type 6, mHome here becomes the same object as mSettingHome, so later
                    // changes to either show in both.
                    if (mHome?.hid == mSettingHome?.hid) {
                        mHome = mSettingHome
                    }
                    mSettingHome?.apply {
                        LocalDataStore.saveHome(this)
                    }
                }
                (b1).view?.onMemberUpdated(argument as String)
            }

            8 -> {
                // Type 8: the argument becomes the current home's infoParam, together with the new
                // version.
                val b1 = b1 as InfoSettingsPresenter
                val info = argument as String
                b1.view?.hideLoading()
                val optional = o1 as Optional<ParamVerResponse>
                val response = optional.get()
                Business.apply {
                    mHome?.infoParam = info
                    mHome?.homeVersion = response.homeVersion
                    // The home is saved through the presenter's store rather than LocalDataStore.
                    // With no current home nothing is saved, but the redraw event and the view
                    // callback still happen.
                    mHome?.apply {
                        b1.store.saveHome(this)
                    }
                }
                EventBus.getDefault().post(EventMsg().apply {
                    mode = "multi"
                    action = Action.UPDATE_HOME_FRAGMENT
                })
                b1.view?.onInfoParamUpdated()
            }

            9 -> {
                // Types 9 and 10 log the error and then run the argument as a callback, whatever
                // the error was.
                b1 as BleService
                val info = argument as () -> Unit
                val it = o1 as Throwable
                if (it is ApiException) {
                    // API errors are logged through EventMsgFactory and others through MiscUtils,
                    // both under the service's log tag.
                    EventMsgFactory.logApiException(it, Logger.instance, b1.logTag)
                } else {
                    MiscUtils.logThrowable(it, Logger.instance, b1.logTag)
                }
                info.invoke()
            }

            10 -> {
                val info = argument as () -> Unit
                val it = o1 as Throwable
                // Only the message is logged, under the TextManager owner's tag.
                Logger.error((b1 as TextManager).tag, it.message)
                info.invoke()
            }

            else -> {
                // Default branch: owner is a callback taking a Boolean; it is called with false
                // before the error is logged under the upload queue's tag.
                b1 as (a: Boolean) -> Unit
                val info = argument as BleSensorUploadQueue
                val it = o1 as Throwable
                b1.invoke(false)
                if (it is ApiException) {
                    EventMsgFactory.logApiException(it, Logger.instance, info.tag)
                } else {
                    MiscUtils.logThrowable(it, Logger.instance, info.tag)
                }
            }
        }
    }
}
