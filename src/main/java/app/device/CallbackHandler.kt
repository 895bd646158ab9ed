/*
 * Routes callbacks from three interfaces (Rx Consumer, pull-to-refresh listener and
 * activity-result callback) to the screen or service chosen by the integer kind fixed at
 * construction. Each branch casts target to the one type that kind expects, so a mismatched kind
 * and target pair fails with ClassCastException at the first cast. Most error kinds share one
 * pattern: hide loading, show an ApiException's display message, or else log the throwable under
 * the owner's tag and show generic text. Refresh kind 11 builds a kind 4 CallbackHandler to
 * receive its own result, so one class handles both the request and the response of that flow.
 * Permission results choose between a dialog that leads to settings and one that explains the
 * request again.
 */
package app.device

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.dialog.MiscUtils
import app.dispatch2.EventMsgFactory
import app.helpers.AppUtils
import app.helpers.RadixUtils
import app.text.DeviceUpgradeHelper
import app.text.Logger
import app.text.PictureHelper
import app.text.SensorHistoryManager
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.response.RecentDataModel
import com.lorrotor.homgar.api.http.response.RecentDataResponse
import com.lorrotor.homgar.api.http.response.SmartSceneLogResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.api.http.response.SubscribeResponse
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.BleService
import com.lorrotor.homgar.service.aliLinkkit.AliMqttService
import com.lorrotor.homgar.smartPlus.ui.fragment.SpHomeFragment
import com.lorrotor.homgar.smartPlus.ui.fragment.SpSmartLogsFragment
import com.lorrotor.homgar.ui.activity.AddDeviceScanCodeActivity
import com.lorrotor.homgar.ui.activity.RnActivity
import com.lorrotor.homgar.ui.fragment.account.AccountSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment
import com.lorrotor.homgar.ui.fragment.device.EventFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import app.device.mvp.ClientHolderView
import app.device.mvp.RealDeviceView
import app.device.mvp.RetrieveVerifyCodeView
import app.device.mvp.ResetPasswordView
import app.device.mvp.ServiceView
import app.device.mvp.SmartLogsView
import app.device.mvp.SensorSettingsView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import listeners.AccountAlbumPermissionLambda
import listeners.AccountAlbumSettingsLambda
import listeners.AccountCameraPermissionLambda
import listeners.AddDevicePermissionDialogLambda
import listeners.AddDeviceSettingsDialogLambda
import listeners.RnCameraSettingsDialogLambda
import listeners.RnLocationPermissionDialogLambda
import listeners.RnPhotoPermissionDialogLambda

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import com.scwang.smart.refresh.layout.api.RefreshLayout
/**
 * Shared callback object: [kind] picks the body that runs against [target].
 *
 * [accept] handles Rx results and errors (kinds 0–9, 17, 18; any other kind falls to the last branch).
 * [d] handles pull-to-refresh (kinds 10, 11; any other kind falls to the last branch).
 * [onActivityResult] handles activity results (kinds 12–14; any other kind falls to the last branch).
 * [apply] groups metadata rows read from a cursor by their id into [target].
 */
class CallbackHandler(val target: Any, val kind: Int) :
    Consumer<Any>,
    OnRefreshListener,
    ActivityResultCallback<Any> {
    /**
     * Dispatches on kind. Kinds 0, 1, 3, 5, 6 and 7 report a Throwable to a presenter's view.
     * Kinds 2, 4, 9 and 18 unwrap an Optional success value. Kinds 8 and 17 handle errors for a
     * service submitter and for a plain function. Every other kind only logs a DeviceUpgradeHelper
     * error. value is cast without a check, so a value of the wrong type throws
     * ClassCastException.
     */
    override fun accept(value: Any) {
        when (kind) {
            0 -> {
                val p = target as ResetPasswordPresenter
                val t = value as Throwable
                (p.view as ResetPasswordView?)?.hideLoading()
                // Loading is hidden before either branch, so the indicator clears whatever the
                // error. An ApiException already carries a displayMessage for the user. Any other
                // throwable is logged under the presenter's tag and the user sees the generic
                // unknown-error text. When view is null every view call is skipped, but logging
                // still runs.
                if (t is ApiException) (p.view as ResetPasswordView?)?.showError(t.displayMessage) else {
                    MiscUtils.logThrowable(t, Logger.instance, p.tag)
                    (p.view as ResetPasswordView?)?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            1 -> {
                val p = target as AddDevicePresenter
                val t = value as Throwable
                (p.view as RealDeviceView?)?.hideLoading()
                // Same error pattern as kind 0, except that RealDeviceView reports through onError
                // rather than showError.
                if (t is ApiException) (p.view as RealDeviceView?)?.onError(t.displayMessage) else {
                    MiscUtils.logThrowable(t, Logger.instance, p.tag)
                    (p.view as RealDeviceView?)?.onError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            2 -> {
                val m = target as SubDeviceModel
                val o = value as Optional<*>
                (m.view as SensorSettingsView?)?.hideLoading()
                // The config is read from the Optional only after loading is hidden, so the
                // indicator clears before onConfig runs.
                val config = o.get() as AddDeviceConfigBean
                (m.view as SensorSettingsView?)?.onConfig(config)
            }

            3 -> {
                val p = target as ClientHolderPresenter
                val t = value as Throwable
                (p.view as ClientHolderView?)?.hideLoading()
                // Same error pattern as kind 0, reported through ClientHolderView.
                if (t is ApiException) (p.view as ClientHolderView?)?.showError(t.displayMessage) else {
                    MiscUtils.logThrowable(t, Logger.instance, p.tag)
                    (p.view as ClientHolderView?)?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            4 -> {
                val p = target as SmartLogsPresenter
                val o = value as Optional<*>
                // Success half of the log refresh started by onRefresh kind 11, which subscribes a
                // kind 4 handler with the same presenter.
                val response = o.get() as SmartSceneLogResponse
                (p.view as SmartLogsView?)?.showRefreshedLogs(response)
            }

            5 -> {
                val p = target as HomgarServicePresenter
                val t = value as Throwable
                (p.view as ServiceView?)?.hideLoading()
                // Same error pattern as kind 0, reported through ServiceView.
                if (t is ApiException) (p.view as ServiceView?)?.showError(t.displayMessage) else {
                    MiscUtils.logThrowable(t, Logger.instance, p.tag)
                    (p.view as ServiceView?)?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            6 -> {
                val p = target as TemporaryEmailPresenter
                val t = value as Throwable
                p.view?.hideLoading()
                // Same error pattern as kind 0. This view is used without a cast.
                if (t is ApiException) p.view?.showError(t.displayMessage) else {
                    MiscUtils.logThrowable(t, Logger.instance, p.tag)
                    p.view?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            7 -> {
                val p = target as AccountVerifyPresenter
                val t = value as Throwable
                (p.view as RetrieveVerifyCodeView?)?.hideLoading()
                // Same error pattern as kind 0, reported through RetrieveVerifyCodeView.
                if (t is ApiException) (p.view as RetrieveVerifyCodeView?)?.showError(t.displayMessage) else {
                    MiscUtils.logThrowable(t, Logger.instance, p.tag)
                    (p.view as RetrieveVerifyCodeView?)?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            8 -> {
                val s = target as BleService.EventSubmitter
                val t = value as Throwable
                // Nothing is shown to the user here. ApiExceptions go through
                // EventMsgFactory.logApiException and any other throwable goes through
                // MiscUtils.logThrowable, both under the submitter's tag.
                if (t is ApiException) EventMsgFactory.logApiException(t, Logger.instance, s.tag) else MiscUtils.logThrowable(t, Logger.instance, s.tag)
                // Blocks the thread that delivers the error for one second before the retry
                // decision.
                Thread.sleep(1000L)
                // The prefix decrement runs before the comparison. With retryCount 3 it becomes 2
                // and events are submitted again. With retryCount 1 it becomes 0 and running is
                // set to false. So a count of N allows at most N−1 resubmissions from this branch.
                if (--s.retryCount > 0) s.submitEvents() else s.running = false
            }

            // The generic type of the Optional is cast unchecked and is only verified where
            // AliMqttService reads the content.
            9 -> (target as AliMqttService).onSubscribeStatusReceived(
                value as Optional<SubscribeResponse>
            )

            17 -> {
                // Here target is itself the failure function. The cast to (Throwable) -> Unit is
                // unchecked on its parameter type.
                val fail = target as (Throwable) -> Unit
                val t = value as Throwable
                fail(t)
            }

            18 -> {
                val m = target as SensorHistoryManager
                val o = value as Optional<*>
                // The success value must be a list of RecentDataResponse. Each data item is cast
                // to RecentDataModel as it is read.
                val responses = o.get() as ArrayList<RecentDataResponse>
                Logger.logError(m.tag, "getRecentData suc")
                // Only a first response whose first data item has a non-null param takes the time
                // path. An empty list, empty data or a null param skips straight to
                // sendReadHistoryEvent.
                if (responses.size > 0 && responses[0].data.size > 0 && (responses[0].data[0] as RecentDataModel).param != null) {
                    val firstItem = responses[0].data[0] as RecentDataModel
                    // param is a little-endian hex count of seconds since 2020-01-01 UTC
                    val param = firstItem.param
                    val lastServerTime = if (param == null) {
                        0L
                    } else {
                        // Two hex characters make one byte, so an odd trailing character is
                        // dropped. A non-hex pair throws NumberFormatException. For example,
                        // "0A000000" gives the bytes 0A 00 00 00.
                        val length = param.length / 2
                        val bytes = ByteArray(length)
                        for (i in 0 until length) {
                            val index = i * 2
                            bytes[i] = (param.substring(index, index + 2).toInt(16) and 0xff).toByte()
                        }
                        // The buffer is padded to at least 8 bytes so that ByteBuffer.getLong has
                        // a full long to read. When there are more than 8 bytes, only the first 8
                        // are read. The example bytes padded to 8 read little-endian as 10.
                        val size = if (length >= 8) length else 8
                        val padded = ByteArray(size)
                        for (i in 0 until length) {
                            if (i < size) padded[i] = bytes[i]
                        }
                        ByteBuffer.wrap(padded).order(ByteOrder.LITTLE_ENDIAN).long
                    }
                    // Adds the fixed offset 1577836800 and one extra second, then converts to
                    // milliseconds. For example, 10 becomes (1577836800 + 11) × 1000 =
                    // 1577836811000.
                    val lastTimestamp = (1577836800 + lastServerTime + 1L) * 1000
                    val tempTime = T4Date.getTimeByTimeStamp(lastTimestamp)
                    val paramByDateValue = tempTime.getParamByDate()
                    // Splits the low 32 bits of the date parameter into four bytes, lowest first.
                    // The i == 0 branch is equal to a shift by 0. For example, 0x12345678 becomes
                    // 78 56 34 12.
                    val sanity = ByteArray(4)
                    for (i in 0..3) {
                        sanity[i] = if (i == 0) {
                            (paramByDateValue and 0xffL).toByte()
                        } else {
                            ((paramByDateValue shr i * 8) and 0xffL).toByte()
                        }
                    }
                    // The next history read starts from the default param stored here, and the
                    // explicit param is cleared.
                    m.defaultHistoryParam = RadixUtils.toHex(sanity)
                    m.param = ""
                    Logger.logError(m.tag, "lastServerTime=$lastServerTime, lastTimestamp=$lastTimestamp")
                    val now = T4Date.getT4DateCurrentTimeWithSecond().timeStampInMillis
                    // 3600000 ms is one hour. When the last server record is under an hour old,
                    // the handler returns and no history read is sent. For example, a gap of
                    // 1,800,000 ms returns here.
                    if (now - lastTimestamp < 3600000L) return
                }
                // Reached when there is no usable record or when the last record is at least an
                // hour old.
                m.sendReadHistoryEvent()
            }

            else -> {
                // Fallback for any kind not listed above, including kinds 10–16. It only logs the
                // throwable, through the same two loggers as kind 8.
                val d = target as DeviceUpgradeHelper
                val t = value as Throwable
                if (t is ApiException) EventMsgFactory.logApiException(t, Logger.instance, d.tag) else MiscUtils.logThrowable(t, Logger.instance, d.tag)
            }
        }
    }

    /**
     * Dispatches on kind. Kind 10 reloads the home tab, kind 11 reloads the smart logs, and every
     * other kind refreshes an EventFragment's event list.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        when (kind) {
            10 -> {
                val f = target as SpHomeFragment
                // The event is posted with mode "multi" and the HOME_INFO_REFRESH action to every
                // subscriber on the default EventBus.
                val msg = EventMsg().apply {
                    mode = "multi"
                    action = Action.HOME_INFO_REFRESH
                }
                // broadcast the home refresh request
                EventBus.getDefault().post(msg)
                val p = f.presenter as HomeTabPresenter
                // Passes -1L as the first argument. The home id falls back to an empty string when
                // Business has no current home.
                p.loadHome(-1L, Business.mHome?.hid ?: "")
            }

            11 -> {
                val f = target as SpSmartLogsFragment
                val p = f.presenter as SmartLogsPresenter
                // Asks for the first 50 smart logs of the current home with appCode "1". Success
                // goes to a kind 4 handler (showRefreshedLogs) and errors go to CallbackDispatcher
                // kind 10. p.view!! throws NullPointerException when the view is detached.
                // bindToLifecycle ties the subscription to that view.
                p.client.getSmartLog(
                    appCode = "1",
                    hid = AppUtils.getHomeId(Business),
                    pageSize = 50
                ).configuration().`as`((p.view!! as SmartLogsView).bindToLifecycle()).subscribe(
                    CallbackHandler(p, 4),
                    CallbackDispatcher(p, 10)
                )
            }

            else -> {
                // Fallback refresh for an EventFragment. The arguments passed to queryEvents
                // depend on which filters the fragment holds.
                val f = target as EventFragment
                val p = f.presenter
                // With neither a device panel nor an event type set, the presenter performs a
                // plain refresh.
                if (f.devicePanel == null && f.eventType == null) {
                    p.refreshEvents()
                } else {
                    // With a filter set and events already loaded, the first loaded event's
                    // timestamp is passed as the last argument. With no events loaded, null is
                    // passed instead.
                    if (f.events.isNotEmpty()) {
                        f.devicePanel?.let { panel ->
                            val (deviceId, subdevice, channel) = panel.ID.split("_").let {
                                // Splits the panel ID on underscores. "abc_2_5" gives ("abc", 2,
                                // 5), "abc_2" gives ("abc", 2, null), and "abc" gives ("abc", 0,
                                // null). Four or more parts also give ("abc", 0, null). A
                                // non-numeric second or third part throws NumberFormatException.
                                when (it.size) {
                                    3 -> Triple(
                                        it[0],
                                        it[1].toInt(),
                                        it[2].toInt()
                                    )

                                    2 -> Triple(
                                        it[0],
                                        it[1].toInt(),
                                        null
                                    )

                                    else -> Triple(
                                        it[0],
                                        0,
                                        null
                                    )
                                }
                            }
                            // Passes the event type code, which may be null, together with the
                            // parsed device, subdevice and channel.
                            p.queryEvents(
                                f.eventType?.code,
                                deviceId,
                                subdevice,
                                channel,
                                f.events[0].timestamp
                            )
                        } ?: run {
                            // devicePanel is null here, so by the check above eventType is set and
                            // only its code filters the query.
                            p.queryEvents(
                                f.eventType?.code,
                                null,
                                null,
                                null,
                                f.events[0].timestamp
                            )
                        }
                    } else {
                        f.devicePanel?.let { panel ->
                            val (deviceId, subdevice, channel) = panel.ID.split("_").let {
                                // Same ID parsing as the non-empty case above.
                                when (it.size) {
                                    3 -> Triple(
                                        it[0],
                                        it[1].toInt(),
                                        it[2].toInt()
                                    )

                                    2 -> Triple(
                                        it[0],
                                        it[1].toInt(),
                                        null
                                    )

                                    else -> Triple(
                                        it[0],
                                        0,
                                        null
                                    )
                                }
                            }
                            // Same device filter as above, but with no timestamp because the list
                            // is empty.
                            p.queryEvents(
                                f.eventType?.code,
                                deviceId,
                                subdevice,
                                channel,
                                null
                            )
                        } ?: run {
                            // Only the event type filters this query, with no timestamp.
                            p.queryEvents(
                                f.eventType?.code,
                                null,
                                null,
                                null,
                                null
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on kind. Kind 12 takes a single Boolean grant, kinds 13 and 14 take a map from
     * permission name to grant, and every other kind takes an image-picker ActivityResult.
     */
    override fun onActivityResult(value: Any) {
        when (kind) {
            12 -> {
                val f = target as AddDeviceScanCodeActivity
                val it = value as Boolean
                // On a grant, camera permission is checked again with checkSelfPermission. A
                // result of 0 is PERMISSION_GRANTED, and only then does the scanner start.
                if (it) {
                    if (ContextCompat.checkSelfPermission(
                            f.hostContext,
                            "android.permission.CAMERA"
                        ) == 0
                    ) {
                        f.cameraScan.startCamera()
                    }
                } else {
                    // After a denial, a false rationale result leads to a dialog whose Settings
                    // button uses AddDeviceSettingsDialogLambda. A true result shows the camera
                    // hint with a Confirm button that uses AddDevicePermissionDialogLambda.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(f, f.cameraPermission)) {
                        HintDialog.DialogBuilder(f.hostContext).apply {
                            MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_PERM_DENIED_HINT, this)
                            setConfirmListener(
                                TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT),
                                AddDeviceSettingsDialogLambda(f)
                            )
                            fitHintGravity(false).show()
                        }
                    } else {
                        HintDialog.DialogBuilder(f.hostContext).apply {
                            MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_GET_CAMERA_BY_SCAN_CODE, this)
                            setConfirmListener(
                                TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                AddDevicePermissionDialogLambda(f)
                            )
                            fitHintGravity(false).show()
                        }
                    }
                }
            }

            13 -> {
                val a = target as RnActivity
                val map = value as MutableMap<String, Boolean>
                // A result that includes CAMERA is handled entirely in this block, which returns
                // at the end. The code below therefore only sees requests without CAMERA.
                if (map.containsKey("android.permission.CAMERA")) {
                    if (map.containsValue(false)) {
                        // For example, {CAMERA: true, X: false} gives denied = {X: false}.
                        val denied = map.filter { !it.value }
                        // If any denied permission no longer shows a rationale, the settings
                        // dialog appears. Otherwise the common album hint appears with a Confirm
                        // button that uses RnPhotoPermissionDialogLambda.
                        if (denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(a, it.key) }) {
                            HintDialog.DialogBuilder(a.hostContext).apply {
                                MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_PERM_DENIED_HINT, this)
                                setConfirmListener(
                                    TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT),
                                    RnCameraSettingsDialogLambda(a)
                                )
                                fitHintGravity(false).show()
                            }
                        } else {
                            HintDialog.DialogBuilder(a.hostContext).apply {
                                MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_GET_ALBUM_PERM_COMMON_HINT, this)
                                setConfirmListener(
                                    TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                    RnPhotoPermissionDialogLambda(a)
                                )
                                fitHintGravity(false).show()
                            }
                        }
                    } else {
                        // All permissions are granted, so wifiSsidCallback receives true. Nothing
                        // happens when the callback is null.
                        a.wifiSsidCallback?.invoke(true)
                    }
                    return
                }
                // Requests without CAMERA use the same test but a different hint, with a Confirm
                // button that uses RnLocationPermissionDialogLambda.
                if (map.containsValue(false)) {
                    val denied = map.filter { !it.value }
                    if (denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(a, it.key) }) {
                        HintDialog.DialogBuilder(a.hostContext).apply {
                            MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_PERM_DENIED_HINT, this)
                            setConfirmListener(
                                TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT),
                                RnCameraSettingsDialogLambda(a)
                            )
                            fitHintGravity(false).show()
                        }
                    } else {
                        HintDialog.DialogBuilder(a.hostContext).apply {
                            MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_GET_ALBUM_PERM_HINT, this)
                            setConfirmListener(
                                TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                RnLocationPermissionDialogLambda(a)
                            )
                            fitHintGravity(false).show()
                        }
                    }
                } else {
                    // All permissions are granted, so wifiSsidCallback receives true.
                    a.wifiSsidCallback?.invoke(true)
                }
            }

            14 -> {
                // Same structure as kind 13. The rationale is checked against requireActivity(),
                // which throws if the fragment is not attached.
                val f = target as AccountSettingsFragment
                val map = value as MutableMap<String, Boolean>
                if (map.containsKey("android.permission.CAMERA")) {
                    if (map.containsValue(false)) {
                        val denied = map.filter { !it.value }
                        if (denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(f.requireActivity(), it.key) }) {
                            HintDialog.DialogBuilder(f.getAppContext()).apply {
                                MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_PERM_DENIED_HINT, this)
                                setConfirmListener(
                                    TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT),
                                    AccountAlbumSettingsLambda(f)
                                )
                                fitHintGravity(false).show()
                            }
                        } else {
                            HintDialog.DialogBuilder(f.getAppContext()).apply {
                                // Shows the camera hint when every denied permission can still
                                // show a rationale.
                                MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_GET_CAMERA_PERM_HINT, this)
                                setConfirmListener(
                                    TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                    AccountCameraPermissionLambda(f)
                                )
                                fitHintGravity(false).show()
                            }
                        }
                    } else {
                        // When every permission in a request with CAMERA is granted, the
                        // fragment's camera request runs.
                        f.requestCameraPermission()
                    }
                    return
                }
                if (map.containsValue(false)) {
                    val denied = map.filter { !it.value }
                    if (denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(f.requireActivity(), it.key) }) {
                        HintDialog.DialogBuilder(f.getAppContext()).apply {
                            MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_PERM_DENIED_HINT, this)
                            setConfirmListener(
                                TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT),
                                AccountAlbumSettingsLambda(f)
                            )
                            fitHintGravity(false).show()
                        }
                    } else {
                        HintDialog.DialogBuilder(f.getAppContext()).apply {
                            // When every denied permission in a request without CAMERA can still
                            // show a rationale, the album hint is shown.
                            MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_GET_ALBUM_PERM_HINT, this)
                            setConfirmListener(
                                TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                                AccountAlbumPermissionLambda(f)
                            )
                            fitHintGravity(false).show()
                        }
                    }
                } else {
                    // When every permission in a request without CAMERA is granted, the fragment's
                    // album request runs.
                    f.requestAlbumPermission()
                }
            }

            else -> {
                // Fallback handles the image picker result for a BackgroundSelectFragment.
                val f = target as BackgroundSelectFragment
                val result = value as ActivityResult
                // -1 is Activity.RESULT_OK. Any other result code, such as a cancel, is ignored
                // with no message.
                if (result.resultCode == -1) {
                    val uri = result.data?.data
                    if (uri != null) {
                        // The crop starts with 3 as its third argument when isModule is true, and
                        // with 1 otherwise.
                        if (f.isModule) {
                            PictureHelper.startCrop(
                                f,
                                uri,
                                3
                            )
                        } else {
                            PictureHelper.startCrop(
                                f,
                                uri,
                                1
                            )
                        }
                    } else {
                        // An OK result that carries no data URI shows the image-read error toast.
                        f.showToast(TextManager.lookup.getText(StringKey.READING_IMAGE_ERROR))
                    }
                }
            }
        }
    }
}
