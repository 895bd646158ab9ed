/*
 * One class serves as a list load-more listener, an RxJava consumer and observable source, an
 * activity-result callback and a calendar month listener; the constructor's kind picks which body
 * runs, and target is cast to the type that body expects. Load-more pages event lists through a
 * presenter or API call, and accept turns errors or success into view messages, logs or a supplied
 * function call. onMonthChange and subscribe ignore kind: one refreshes a plan calendar, the other
 * merges freshly fetched device-model JSON with the cached copy and emits whether saving worked. A
 * kind paired with a target of the wrong type fails with ClassCastException at the cast.
 */
package app.device

import android.util.Log
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.base.BasePresenter
import consumer.ErrorConsumer
import callback.NextConsumer
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.service.HeartbeatService
import com.lorrotor.homgar.smartPlus.ui.fragment.SpEventFragment
import com.lorrotor.homgar.ui.fragment.FaqFragment
import com.lorrotor.homgar.ui.fragment.FeedbackCreateFragment
import com.lorrotor.homgar.ui.fragment.FeedbackFragment
import com.lorrotor.homgar.ui.fragment.device.DeviceEventFragment
import com.lorrotor.homgar.ui.fragment.device.PlanCalendarFragment
import com.haibin.calendarview.CalendarView
import app.text.DeviceModelCache
import app.text.Logger
import text.StringKey
import app.text.TextManager.TextLookup
import contract.ErrorMessageView
import contract.RequestResultView
import app.dialog.MiscUtils.logThrowable
import app.dialog.MiscUtils.showHintDialog
import navigation.DeviceNavigator
import app.home.actions.FeedbackCreateCancelAction
import app.home.actions.FeedbackCreateHintCancelAction
import app.home.actions.FeedbackCreatePermissionAction
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

import androidx.core.app.ActivityCompat
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Consumer
/**
 * Shared callback implementation; [kind] selects which callback body runs for [target].
 */
class CallbackAdapter(val target: Any?, val kind: Int) :
    Consumer<Any?>,
    OnLoadMoreListener,
    ActivityResultCallback<Any?>,
    CalendarView.OnMonthChangeListener,
    ObservableOnSubscribe<Any?> {

    /**
     * Kind 10 pages an SpEventFragment; any other kind pages a DeviceEventFragment by calling the
     * API directly rather than through a presenter method.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        when (kind) {
            10 -> {
                val fragment = target as SpEventFragment
                // With no device panel and no event type set, the plain event loader gets the
                // number of events already held, the last entry's timestamp and the first entry's
                // timestamp.
                if (fragment.devicePanel == null && fragment.eventType == null) {
                    if (fragment.eventList.isNotEmpty()) {
                        fragment.presenter.loadEvents(
                            fragment.eventList.size,
                            fragment.eventList[fragment.eventList.size - 1].timestamp,
                            fragment.eventList[0].timestamp
                        )
                    } else {
                        // An empty list gives no timestamp to page from, so loading is finished at
                        // once with success so the footer stops spinning.
                        fragment.refreshLayout.finishLoadMore(true)
                    }
                } else if (fragment.eventList.isNotEmpty()) {
                    val panel = fragment.devicePanel
                    if (panel != null) {
                        // The panel id is "deviceId", "deviceId_address" or "deviceId_address_port"
                        val parts = panel.ID.split("_")
                        val deviceId: String
                        var address = 0
                        val port: Int
                        // Worked splits: "abc_5_2" gives deviceId abc, address 5, port 2; "abc_5"
                        // gives address 5, port 1; "abc" or any id with four or more parts keeps
                        // address 0 and port 0. A non-numeric address or port part makes toInt
                        // throw NumberFormatException out of onLoadMore.
                        when (parts.size) {
                            2 -> {
                                deviceId = parts[0]
                                address = parts[1].toInt()
                                port = 1
                            }
                            3 -> {
                                deviceId = parts[0]
                                address = parts[1].toInt()
                                port = parts[2].toInt()
                            }
                            else -> {
                                deviceId = parts[0]
                                // address is still its initial 0 here, so port becomes 0 as well.
                                port = address
                            }
                        }
                        fragment.presenter.loadMoreDeviceEvents(
                            fragment.eventType?.code,
                            deviceId,
                            address,
                            port,
                            fragment.eventList[fragment.eventList.size - 1].timestamp
                        )
                    } else {
                        // Without a panel, only the event type and the last event's timestamp
                        // narrow the request; the device fields are passed as null.
                        fragment.presenter.loadMoreDeviceEvents(
                            fragment.eventType?.code,
                            null,
                            null,
                            null,
                            fragment.eventList[fragment.eventList.size - 1].timestamp
                        )
                    }
                } else {
                    // A panel or type filter with no loaded events leaves nothing to page after,
                    // so loading is ended right away.
                    fragment.refreshLayout.finishLoadMore(true)
                }
            }
            else -> {
                val fragment = target as DeviceEventFragment
                // Stays null when no events are loaded, and that null is passed on as the paging
                // timestamp.
                var lastTimestamp: Long? = null
                if (fragment.events.isNotEmpty()) {
                    val list = fragment.events
                    lastTimestamp = list[list.size - 1].timestamp
                }
                val presenter = fragment.presenter
                val eventType = fragment.eventCode
                val deviceId = fragment.mainDeviceId
                val address = fragment.subDeviceAddr
                val port = fragment.devicePort
                val client = presenter.api
                // With no current home, an empty hid is sent.
                val hid = Business.mHome?.hid ?: ""
                // presenter.view must be non-null here because of the !!; the result goes to
                // NextConsumer kind 20 and errors to ErrorConsumer kind 13.
                client.getDeviceEventList(address, null, eventType, lastTimestamp, hid, deviceId, port, presenter.pageSize)
                    .configuration()
                    .`as`(presenter.view!!.bindToLifecycle())
                    .subscribe(NextConsumer(presenter, 20), ErrorConsumer(presenter, 13))
            }
        }
    }

    /**
     * Kinds 0 to 8 expect a BasePresenter target and, apart from kind 2, a Throwable value; kind 9
     * expects a HeartbeatService, and any other kind a function that receives the error.
     */
    override fun accept(value: Any?) {
        when (kind) {
            // Kinds 0, 1, 3, 5, 6, 7 and 8 run the same steps: hide loading, show an
            // ApiException's displayMessage as is, otherwise log the throwable under the
            // presenter's tag and show the generic unknown-error text.
            0 -> {
                val fr = target as BasePresenter<*>
                val err = value as Throwable
                fr.view?.hideLoading()
                if (err is ApiException) {
                    fr.view?.showMessage(err.displayMessage)
                } else {
                    logThrowable(err, Logger.instance, fr.tag)
                    fr.view?.showMessage(TextLookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }
            1 -> {
                val fr = target as BasePresenter<*>
                val err = value as Throwable
                fr.view?.hideLoading()
                if (err is ApiException) {
                    fr.view?.showMessage(err.displayMessage)
                } else {
                    logThrowable(err, Logger.instance, fr.tag)
                    fr.view?.showMessage(TextLookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }
            // Kind 2 is a success handler: the value is ignored, and the view must be a
            // RequestResultView or null, else the cast throws.
            2 -> {
                val fr = target as BasePresenter<*>
                fr.view?.hideLoading()
                (fr.view as RequestResultView?)?.onRequestSuccess()
            }
            3 -> {
                val fr = target as BasePresenter<*>
                val err = value as Throwable
                fr.view?.hideLoading()
                if (err is ApiException) {
                    fr.view?.showMessage(err.displayMessage)
                } else {
                    logThrowable(err, Logger.instance, fr.tag)
                    fr.view?.showMessage(TextLookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }
            // Same split as the other error kinds, but the text goes to
            // ErrorMessageView.showErrorMessage, so the view must implement that interface.
            4 -> {
                val fr = target as BasePresenter<*>
                val err = value as Throwable
                fr.view?.hideLoading()
                if (err is ApiException) {
                    (fr.view as ErrorMessageView?)?.showErrorMessage(err.displayMessage)
                } else {
                    logThrowable(err, Logger.instance, fr.tag)
                    (fr.view as ErrorMessageView?)?.showErrorMessage(TextLookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }
            5 -> {
                val fr = target as BasePresenter<*>
                val err = value as Throwable
                fr.view?.hideLoading()
                if (err is ApiException) {
                    fr.view?.showMessage(err.displayMessage)
                } else {
                    logThrowable(err, Logger.instance, fr.tag)
                    fr.view?.showMessage(TextLookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }
            6 -> {
                val fr = target as BasePresenter<*>
                val err = value as Throwable
                fr.view?.hideLoading()
                if (err is ApiException) {
                    fr.view?.showMessage(err.displayMessage)
                } else {
                    logThrowable(err, Logger.instance, fr.tag)
                    fr.view?.showMessage(TextLookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }
            7 -> {
                val fr = target as BasePresenter<*>
                val err = value as Throwable
                fr.view?.hideLoading()
                if (err is ApiException) {
                    fr.view?.showMessage(err.displayMessage)
                } else {
                    logThrowable(err, Logger.instance, fr.tag)
                    fr.view?.showMessage(TextLookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }
            8 -> {
                val fr = target as BasePresenter<*>
                val err = value as Throwable
                fr.view?.hideLoading()
                if (err is ApiException) {
                    fr.view?.showMessage(err.displayMessage)
                } else {
                    logThrowable(err, Logger.instance, fr.tag)
                    fr.view?.showMessage(TextLookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }
            // Heartbeat failures reach no UI; only a log line with a fixed prefix is written,
            // using displayMessage for ApiException and the throwable's string form otherwise.
            9 -> {
                val service = target as HeartbeatService
                val err = value as Throwable
                if (err is ApiException) {
                    Logger.logError(service.tag, "心跳 : " + err.displayMessage)
                } else {
                    Logger.logError(service.tag, "心跳 : $err")
                }
            }
            else -> {
                // Unchecked cast: the target must be a one-argument function taking the Throwable,
                // and nothing else is done with the error.
                val block = target as Function1<Throwable, Unit>
                val err = value as Throwable
                block.invoke(err)
            }
        }
    }

    /**
     * Kind is not consulted; every instance used as a month listener must wrap a
     * PlanCalendarFragment.
     */
    override fun onMonthChange(year: Int, month: Int) {
        val fragment = target as PlanCalendarFragment
        // The selected year and month are stored before the date text and calendar schemes are
        // rebuilt, so both of those steps work on the new month.
        fragment.selectedYear = year
        fragment.selectedMonth = month
        fragment.updateDateText()
        fragment.buildCalendarSchemes(fragment.selectedYear, fragment.selectedMonth)
    }

    /**
     * Kind is ignored and target must be the new model JSON string; each path below emits exactly
     * one Boolean and returns, and onComplete is never called.
     */
    @Throws(IOException::class)
    override fun subscribe(emitter: ObservableEmitter<Any?>) {
        val input = target as String
        val newModels = DeviceNavigator.jsonToMap(input)
        // A new payload that parses to an empty map is treated as nothing to save, and false is
        // emitted without touching the cache.
        if (newModels.isEmpty()) {
            Logger.logError(DeviceModelCache.TAG, "getAppDeviceModels " + Business.SHARE_TARGET + ", new model is Empty")
            emitter.onNext(false)
            return
        }
        DeviceModelCache.flushModelCache()
        val cached = DeviceModelCache.readCachedModels()
        // No readable cache yields false, while an empty cached string means there is nothing to
        // merge, so the new input is saved unchanged and the save result emitted.
        if (cached == null) {
            emitter.onNext(false)
            return
        }
        if (cached.isEmpty()) {
            Logger.logError(DeviceModelCache.TAG, "getAppDeviceModels " + Business.SHARE_TARGET + ", modelData: " + input)
            emitter.onNext(DeviceModelCache.saveModelList(input))
            return
        }
        // A missing key makes its JSONArray cast fail; that and any JSON error are caught below
        // and reported as false.
        try {
            val cachedMapJson = DeviceNavigator.jsonToMap(cached)
            val cachedModels = cachedMapJson["models"] as JSONArray
            val cachedGroups = cachedMapJson["groups"] as JSONArray
            val newModelCodes = newModels["modelCodes"] as JSONArray
            val newModelList = newModels["models"] as JSONArray
            // Add cached entries for model codes the new data lists without a model
            for (i in 0 until newModelCodes.length()) {
                // Example: modelCodes [A, B] with models holding only A appends the first cached
                // model whose modelCode is B; a code found in neither list is simply skipped.
                // Matching uses equals, so a code stored as a number will not match the same code
                // stored as a string.
                val code = newModelCodes.get(i)
                var found = false
                for (j in 0 until newModelList.length()) {
                    if (newModelList.getJSONObject(j).get("modelCode") == code) {
                        found = true
                    }
                }
                if (!found) {
                    for (j in 0 until cachedModels.length()) {
                        val obj = cachedModels.getJSONObject(j)
                        if (obj.get("modelCode") == code) {
                            // put mutates the JSONArray held inside newModels, which is why the
                            // serialization further down includes the added entries.
                            newModelList.put(obj)
                            break
                        }
                    }
                }
            }
            // Groups are filled the same way, keyed by groupCode, using the cached groups array.
            val newGroupCodes = newModels["groupCodes"] as JSONArray
            val newGroups = newModels["groups"] as JSONArray
            for (i in 0 until newGroupCodes.length()) {
                val code = newGroupCodes.get(i)
                var found = false
                for (j in 0 until newGroups.length()) {
                    if (newGroups.getJSONObject(j).get("groupCode") == code) {
                        found = true
                    }
                }
                if (!found) {
                    for (j in 0 until cachedGroups.length()) {
                        val obj = cachedGroups.getJSONObject(j)
                        if (obj.get("groupCode") == code) {
                            newGroups.put(obj)
                            break
                        }
                    }
                }
            }
            Logger.logError(DeviceModelCache.TAG, "getAppDeviceModels " + Business.SHARE_TARGET + ", modelData: " + input)
            // The merged map is written back as one JSON object, and the emitted value is whatever
            // saveModelList returns.
            val resultJson = JSONObject(newModels).toString()
            emitter.onNext(DeviceModelCache.saveModelList(resultJson))
        } catch (e: Exception) {
            // Any failure during the merge logs the full stack trace with the share target and
            // emits false instead of an error, so subscribers see a Boolean on every handled path.
            val stack = Log.getStackTraceString(e)
            Logger.logError(DeviceModelCache.TAG, "getAppDeviceModels " + Business.SHARE_TARGET + ", " + stack)
            emitter.onNext(false)
        }
    }

    override fun onActivityResult(result: Any?) {
        when (kind) {
            // For a file chooser started from the FAQ web view, the chooser result is parsed into
            // URIs and handed to the pending callback; with no pending callback nothing happens.
            11 -> {
                val dialog = target as FaqFragment
                val res = result as ActivityResult
                dialog.filePathCallback?.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
                )
            }
            // Kind 12 receives a multiple-permission result map and reacts only when CAMERA was
            // among the requested permissions.
            12 -> {
                val fragment = target as FeedbackCreateFragment
                val permissions = result as Map<String, Boolean>
                if (permissions.containsKey("android.permission.CAMERA")) {
                    if (permissions.containsValue(false)) {
                        // Collects the denied permissions in request order so each one can be
                        // checked for rationale below.
                        val denied = LinkedHashMap<String, Boolean>()
                        for (entry in permissions) {
                            if (!entry.value) {
                                denied[entry.key] = entry.value
                            }
                        }
                        var needMark = false
                        for (key in denied.keys) {
                            // If ActivityCompat.shouldShowRequestPermissionRationale returns false for any denied permission, the settings
                            // hint is shown. Otherwise the common camera hint offers another
                            // request.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(fragment.requireActivity(), key)) {
                                needMark = true
                            }
                        }
                        // Both dialogs are made non-cancelable so the user must press a button;
                        // they differ in the hint text and the confirm action, settings here and a
                        // fresh permission request below.
                        if (needMark) {
                            val builder = com.lorrotor.homgar.ui.widget.dialog.HintDialog.DialogBuilder(fragment.getAppContext())
                            showHintDialog(TextLookup, StringKey.ANDROID_PERM_DENIED_HINT, builder)
                            builder.setCancelListener(TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT), FeedbackCreateCancelAction(fragment))
                            builder.setConfirmListener(TextLookup.getText(StringKey.BUTTON_SETTINGS_TEXT), FeedbackCreateHintCancelAction(fragment))
                            builder.setDialogCancelable(false).dialog.show()
                        } else {
                            val builder = com.lorrotor.homgar.ui.widget.dialog.HintDialog.DialogBuilder(fragment.getAppContext())
                            showHintDialog(TextLookup, StringKey.ANDROID_GET_CAMERA_PERM_COMMON_HINT, builder)
                            builder.setCancelListener(TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT), FeedbackCreateCancelAction(fragment))
                            builder.setConfirmListener(TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), FeedbackCreatePermissionAction(fragment))
                            builder.setDialogCancelable(false).dialog.show()
                        }
                    } else {
                        // Every requested permission was granted, so picking an image proceeds
                        // directly.
                        fragment.checkPermissionAndPickImage()
                    }
                }
            }
            else -> {
                // The remaining kind serves the feedback web view's file chooser.
                val dialog = target as FeedbackFragment
                val res = result as ActivityResult
                // Without a pending callback there is nobody to receive a result, so parsing is
                // skipped.
                if (dialog.filePathCallback == null) return
                // -1 is Activity.RESULT_OK; when an OK result carries no data URI but a camera
                // image URI was prepared, that URI is delivered as a one-element array instead.
                if (res.resultCode == -1) {
                    val intent = res.data
                    if (intent?.data == null && dialog.cameraImageUri != null) {
                        dialog.filePathCallback?.onReceiveValue(arrayOf(dialog.cameraImageUri!!))
                        return
                    }
                }
                // Other cases go through parseResult, which yields null for a non-OK result, so a
                // cancelled chooser still completes the callback.
                dialog.filePathCallback?.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
                )
            }
        }
    }
}
