/*
 * Routes asynchronous results to the presenter or service that requested them, choosing the branch
 * by caseId. The constructor's owner and argument are cast to the types that the chosen branch
 * expects, so each caseId must be paired with matching objects or the cast throws
 * ClassCastException. resolveTag works as a CompletionCallback that receives a future's completer.
 * accept works as an Rx Consumer for responses, raw bodies or errors. Most accept branches update
 * the global state in Business, persist it through LocalDataStore or preference delegates, and
 * then notify the view or post an EventMsg so that home screens refresh.
 */
package app.dispatch2

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.RxScheduler
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.response.LogResponse
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.RecDeviceModelResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.bean.LanguageBean
import com.lorrotor.homgar.bean.LoginInfo
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.BleService
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList
import java.util.NoSuchElementException
import java.util.concurrent.atomic.AtomicReference

import app.device.HomeTabPresenter
import app.device.AppSettingsPresenter
import app.device.AttributeReportPresenter
import app.device.CallbackAdapter
import app.device.ConsoleSettingsPresenter
import app.device.LanguagePresenter
import app.device.RefreshCallback
import app.device.BoolResultHandler
import app.device.RegisterEmailVerifyPresenter
import app.device.ServicePresenter
import app.device.mvp.UnitSettingsView
import app.device.ControllerSettingsPresenter
import app.device.UserAgreementPresenter

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import app.async.CompletionCallback
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import app.task.TaskHolder
import app.camera.ZoomListener
import app.device.ParamUpdateConsumer
import app.data.store.LocalDataStore
import app.util.ExceptionUtil
import app.ui.adapter.ViewUtilsKt
import app.helpers.HomeMessages
import app.ui.adapter.UtilityHelper
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import app.text.Logger
import app.text.PreferenceDelegate
import app.text.TextManager
import app.util.ThrowableUtils

/**
 * One instance serves exactly one caseId. resolveTag uses 0 and everything else, while accept uses
 * 2 to 11 and everything else, so any unlisted id falls into each method's last branch.
 */
public final class CallbackDispatcher(val owner: Any, val caseId: Int, val argument: Any) : CompletionCallback, Consumer<Any> {
    /**
     * Returns a tag string for the completer it receives, and hands that completer on so the
     * result can be set later.
     */
    override fun resolveTag(completer: Completer<Any>): String {
        when (caseId) {
            0 -> {
                val taskHolder = owner as TaskHolder
                val listener = argument as ZoomListener
                val executor = taskHolder.executor
                // The completer is not completed here; it goes with the listener into a SwitchTask
                // that runs on the holder's own executor.
                executor.execute(SwitchTask(taskHolder, completer, listener, 0))
                return "setLinearZoom"
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val completerRef = owner as AtomicReference<Any?>
                val tag = argument as String
                // Publishes the completer through the shared AtomicReference owned by the caller,
                // so whoever holds that reference can reach it. The returned tag is the given
                // argument with "-status" appended, for example "scan" becomes "scan-status".
                completerRef.set(completer)
                return "$tag-status"
            }
        }
    }

    /**
     * Every branch below reads value in the shape its request produced: an Optional-wrapped
     * response, a ResponseBody for case 9, or a Throwable for case 2.
     */
    override fun accept(value: Any?) {
        when (caseId) {
            11 -> {
                val presenter = owner as RegisterEmailVerifyPresenter
                val code = argument as String
                // Loading is dismissed before the result is reported, so the view is not left
                // showing a spinner.
                presenter.view?.dismissLoading()
                presenter.view?.onCodeVerified(code)
            }
            10 -> {
                val presenter = owner as ServicePresenter
                val unit = argument as String
                val optional = value as Optional<*>
                presenter.view?.dismissLoading()
                val response = optional.get() as ParamVerResponse
                // Applies the new unit and the server's home version to the settings copy of the
                // home, then persists that copy.
                val settingHome = Business.mSettingHome
                if (settingHome != null) {
                    settingHome.unit = unit
                }
                val versionHome = Business.mSettingHome
                if (versionHome != null) {
                    versionHome.homeVersion = response.homeVersion
                }
                val savedHome = Business.mSettingHome
                if (savedHome != null) {
                    LocalDataStore.saveHome(savedHome)
                }
                val currentHid = Business.mHome?.hid
                // Only when the edited home is the one currently shown is mHome replaced by a copy
                // of it. Other screens then learn of the change through the UPDATE_HOME_FRAGMENT
                // post.
                if (currentHid == Business.mSettingHome?.hid) {
                    Business.mHome = Business.mSettingHome?.copy()
                    val msg = EventMsg()
                    msg.mode = "multi"
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg)
                }
                (presenter.view as? UnitSettingsView)?.onUnitChanged()
            }
            9 -> {
                val presenter = owner as AppSettingsPresenter
                @Suppress("UNCHECKED_CAST")
                val modelVerDelegate = argument as PreferenceDelegate<String>
                val responseBody = value as ResponseBody
                val modelVer: String by modelVerDelegate

                // The body is read into a string once. An empty body skips all processing.
                val responseString: String = responseBody.string()
                if (responseString.length > 0) {
                    try {
                        val jsonObject = JSONObject(responseString)
                        // getInt throws JSONException when "code" is missing or not a number, and
                        // that exception is caught below. optString yields an empty string for a
                        // missing "data" key, which then skips the model update.
                        val code = jsonObject.getInt("code")
                        val data = jsonObject.optString("data")
                        if (code == 0) {
                            if (data.length > 0) {
                                val type = object : TypeToken<RecDeviceModelResponse>() {}.type
                                val responseObject = Gson().fromJson<RecDeviceModelResponse>(data, type)
                                // A changed version triggers saving the downloaded models in the
                                // background, with the new response and the same preference
                                // delegate handed to ParamUpdateConsumer. An unchanged version, or
                                // a null parse result, reloads the models already stored locally.
                                if (responseObject != null && responseObject.version != modelVer) {
                                    val saveModelsObs = Observable.create(CallbackAdapter(data, 17))
                                        .compose(RxScheduler.Obs_local_io_main())
                                    // Both subscriptions are bound to the view's lifecycle through
                                    // bindAutoDispose, which requires the view to be attached at
                                    // this point.
                                    val view = presenter.view!!
                                    saveModelsObs.`as`(view.bindAutoDispose<Any?>())
                                        .subscribe(ParamUpdateConsumer(responseObject, presenter, modelVerDelegate, 1))
                                } else {
                                    val localModelsObs = GlobalModelUtils.reinitialize()
                                        .compose(RxScheduler.Obs_local_io_main())
                                    val view = presenter.view!!
                                    localModelsObs.`as`(view.bindAutoDispose<Any?>())
                                        .subscribe(BoolResultHandler(presenter, 0), BoolResultHandler(presenter, 1))
                                }
                                val tag = presenter.tag
                                val shareTarget = Business.SHARE_TARGET
                                val modelVersion = responseObject?.version
                                Logger.logError(tag, "getAppDeviceModels $shareTarget, modelVersion: $modelVersion")
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            8 -> {
                val presenter = owner as UserAgreementPresenter
                val account = argument as String
                presenter.view?.dismissLoading()
                // The account is remembered globally before the view is told it was saved.
                Business.lastAccount = account
                presenter.view?.onAccountSaved()
            }
            7 -> {
                val presenter = owner as AppSettingsPresenter
                val account = argument as String
                val optional = value as Optional<*>
                val info = optional.get() as LoginInfo
                Logger.logError(presenter.tag, "login info received")
                val user = info.user
                LocalDataStore.saveUser(user)
                // Business.UID must be assigned before the log_upload preference is created,
                // because that preference's key is built from the UID.
                Business.UID = user.uid
                // The token is stored along with its expiry and refresh token.
                LocalDataStore.saveToken(info.tokenExpired, info.token, info.refreshToken)
                Business.lastAccount = account
                Business.mUser = info.user
                Business.setLogin(true)
                var appVersion: String by PreferenceDelegate("app_version", "")
                // A fixed version string is written into the "app_version" preference on every
                // login.
                appVersion = "2.16.2060"
                var logUpload: Int by PreferenceDelegate(Business.UID + "-log_upload", 0)
                // A user whose log field is null gets 0 stored.
                logUpload = info.user.log ?: 0
                presenter.view?.onLoginSuccess()
            }
            6 -> {
                val presenter = owner as LanguagePresenter
                val languageBean = argument as LanguageBean
                val optional = value as Optional<*>
                presenter.view?.dismissLoading()
                // The preference key is scoped per user, so the value written here belongs to the
                // current Business.UID.
                var logUpload: Int by PreferenceDelegate(Business.UID + "-log_upload", 0)
                // If get() or the log read throws NoSuchElementException, the error is logged and
                // the flag falls back to 0 instead of aborting the rest of the branch.
                try {
                    val log = (optional.get() as LogResponse).log
                    logUpload = log
                } catch (e: NoSuchElementException) {
                    Logger.logError(presenter.tag, ThrowableUtils.describe(e))
                    logUpload = 0
                }
                val user = Business.mUser
                if (user != null) {
                    user.lang = languageBean.code
                }
                // The chosen language is set on both the user and Business.languageBean, and the
                // user is persisted before the texts are reloaded.
                Business.languageBean = languageBean
                val savedUser = Business.mUser
                if (savedUser != null) {
                    LocalDataStore.saveUser(savedUser)
                }
                // The text reload reports back to the presenter through RefreshCallback.
                TextManager.lookup.reload(RefreshCallback(presenter))
            }
            5 -> {
                val presenter = owner as HomeTabPresenter
                val version = argument as String
                val optional = value as Optional<*>
                // Stores the log-upload flag in the same way as case 6, then records the accepted
                // agreement version on the stored user.
                var logUpload: Int by PreferenceDelegate(Business.UID + "-log_upload", 0)
                try {
                    val log = (optional.get() as LogResponse).log
                    logUpload = log
                } catch (e: NoSuchElementException) {
                    Logger.logError(presenter.tag, ThrowableUtils.describe(e))
                    logUpload = 0
                }
                val user = Business.mUser
                if (user != null) {
                    user.agreementVer = version
                }
                val savedUser = Business.mUser
                if (savedUser != null) {
                    LocalDataStore.saveUser(savedUser)
                }
                presenter.view?.onAgreementUpdated()
            }
            4 -> {
                val presenter = owner as ServicePresenter
                val mid = argument as String
                val optional = value as Optional<*>
                presenter.view?.dismissLoading()
                // Handles the removal of main device mid from the current home.
                val response = optional.get() as ParamVerResponse
                val home = Business.mHome
                // the cache is only patched when the server version directly follows the cached one
                val isNextVersion = home != null && response.homeVersion - 1L == home.homeVersion
                // For example, with a cached homeVersion of 41, a server version of 42 lets the
                // local cache be patched, while 43 or 41 makes the branch below post UPDATE_HOME
                // for a full reload.
                if (isNextVersion) {
                    // The device is removed from local storage, from the device list and from the
                    // status data, and the cached version is then moved up to the server's
                    // version.
                    LocalDataStore.deleteDevice(mid)
                    Business.deleteMainDevice(mid)
                    Business.deleteStatus(mid)
                    Business.updateCurrentHomeParamVer(response.homeVersion)
                    val rooms = Business.mHome?.rooms ?: ArrayList()
                    val size = rooms.size
                    for (index in 0 until size) {
                        val room = rooms[index]
                        val devices = room.devices
                        if (!devices.isNullOrEmpty()) {
                            val roomDevices = room.devices
                            // A room's devices field is a comma-separated list of ids.
                            val tempDevs: ArrayList<String> = if (roomDevices != null) {
                                ArrayList(roomDevices.split(","))
                            } else {
                                ArrayList()
                            }
                            // drop every entry of the deleted device: its id, or its id before a
                            // "-" or "#" (its sub devices and ports)
                            var tempIndex = 0
                            // The index advances only when an entry is kept, because removeAt
                            // shifts the next entry into the same slot. For example, with mid
                            // "M1", the list M1, M1-2, M2#1 is reduced to M2#1.
                            while (tempIndex < tempDevs.size) {
                                if (tempDevs[tempIndex].split('-', '#')[0] == mid) {
                                    tempDevs.removeAt(tempIndex)
                                    continue
                                }
                                tempIndex++
                            }
                            // Rejoins the remaining ids with commas and no trailing separator. For
                            // example, A and C become "A,C", and an empty list becomes "".
                            var updatedDevices = ""
                            for (deviceIndex in 0 until tempDevs.size) {
                                updatedDevices += if (deviceIndex == tempDevs.size - 1) {
                                    tempDevs[deviceIndex]
                                } else {
                                    tempDevs[deviceIndex] + ","
                                }
                            }
                            rooms[index].devices = updatedDevices
                        }
                    }
                    val roomsHome = Business.mHome
                    if (roomsHome != null) {
                        roomsHome.rooms = rooms
                    }
                    val savedHome = Business.mHome
                    if (savedHome != null) {
                        LocalDataStore.saveHome(savedHome)
                    }
                    // Sub-device information is recomputed after the rooms and the home have been
                    // saved.
                    Business.setSubInfo()
                    val msg = EventMsg()
                    msg.mode = "multi"
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg)
                } else {
                    val msg = UtilityHelper.createEventMsg("HomeFragment")
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg)
                }
                // The view is notified on both paths, whether the home was patched locally or a
                // reload was requested.
                presenter.view?.onDeviceChanged()
            }
            3 -> {
                val presenter = owner as ControllerSettingsPresenter
                val tempDevice = argument as SubDevice
                val optional = value as Optional<*>
                presenter.view?.dismissLoading()
                val response = optional.get() as ParamVerResponse
                val home = Business.mHome
                // the cache is only patched when the server version directly follows the cached one
                val isNextVersion = home != null && home.homeVersion == response.homeVersion - 1L
                // The edited sub device is attached to its main device, which is then passed to
                // the presenter's handler and stored in Business.
                if (isNextVersion) {
                    val mid = tempDevice.mid
                    val mainDevice = Business.getMainDevice(mid ?: "")
                    if (mainDevice != null) {
                        mainDevice.setSubDevice(tempDevice)
                        presenter.handler.onDeviceChanged(mainDevice)
                        Business.updateMainDevice(mainDevice)
                    }
                    // The handler is told about the home only when updateHomeVersion returns a new
                    // one.
                    val newHome = HomeMessages.updateHomeVersion(response, Business)
                    if (newHome != null) {
                        presenter.handler.onHomeChanged(newHome)
                    }
                    val msg = EventMsgFactory.createModeMsg("multi")
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg)
                } else {
                    val msg = UtilityHelper.createEventMsg("HomeFragment")
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg)
                }
                // As in case 4, the view is notified whichever path was taken.
                presenter.view?.onSubDeviceUpdated()
            }
            2 -> {
                val presenter = owner as AttributeReportPresenter
                val info = argument as BleDeviceInfo
                val error = value as Throwable
                // API errors and other throwables go to different handlers, but the view still
                // receives the original BLE device info afterwards.
                if (error is ApiException) {
                    EventMsgFactory.handleApiException(error, Logger.instance, presenter.tag)
                } else {
                    ExceptionUtil.handleError(error, Logger.instance, presenter.tag)
                }
                presenter.view?.onBleDeviceInfo(info)
            }
            else -> {
                // Handles a successful parameter reset from BleService. This branch also receives
                // any caseId not listed above.
                val service = owner as BleService
                val main = argument as MainDevice
                val optional = value as Optional<*>
                val response = optional.get() as ParamVerResponse
                Logger.logError(service.tag, "resetParam suc")
                val home = Business.mHome
                // the cache is only patched when the server version directly follows the cached one
                val isNextVersion = home != null && home.homeVersion == response.homeVersion - 1L
                if (isNextVersion) {
                    // The device keeps its old paramVersion when the response carries none.
                    val paramVersion = response.paramVersion
                    if (paramVersion != null) {
                        main.paramVersion = paramVersion
                    }
                    // The device is saved through the service's model and in Business before the
                    // home version is raised. The current home is then refreshed in the model.
                    service.model.saveMainDevice(main)
                    Business.updateMainDevice(main)
                    Business.updateCurrentHomeParamVer(response.homeVersion)
                    val currentHome = Business.mHome
                    if (currentHome != null) {
                        service.model.refreshHome(currentHome)
                    }
                    val msg = EventMsgFactory.createModeMsg("multi")
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg)
                } else {
                    val msg = UtilityHelper.createEventMsg("HomeFragment")
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg)
                }
            }
        }
    }

}
