/*
 * Routes callbacks from three interfaces (an RxJava Consumer, the SmartRefresh load-more listener
 * and an Activity Result callback) to per-screen handling, choosing the branch by the integer kind
 * fixed at construction and casting target to whatever type that branch expects. Most accept
 * branches handle request errors for a presenter: hide its loading indicator, then show an
 * ApiException's display message or log the throwable and show a generic unknown-error text. The
 * other accept branches unwrap an Optional payload and hand it on. Each instance serves one kind,
 * and every method has an else branch, so a call through an interface whose when does not name the
 * kind runs that else branch and its cast.
 */
package app.device

import android.net.Uri
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.response.SendContentResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AliTokenBean
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.service.BleService
import com.lorrotor.homgar.service.aliLinkkit.AliMqttService
import com.lorrotor.homgar.smartPlus.ui.fragment.SpSmartLogsFragment
import com.lorrotor.homgar.ui.fragment.FeedbackCreateFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoWifiFragment
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment
import com.lorrotor.homgar.ui.fragment.device.EventFragment
import java.util.ArrayList
import app.helpers.AppUtils
import app.dialog.MiscUtils
import app.text.TextManager
import text.StringKey
import app.text.Logger
import app.text.PictureHelper
import app.text.BleDeviceConnector
import app.text.SensorHistoryManager
import app.data.store.LocalDataStore
import app.dispatch2.EventMsgFactory
import app.device.LanguageUpdatePresenter
import app.device.DeleteAccountPresenter
import callback.ErrorCallback
import presenter.PresenterCallback

import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
/**
 * 回调分发器。
 *
 * 按构造时传入的编号 [kind]，把各函数式接口的回调分发到宿主对象 [target] 对应的处理逻辑。
 */
class CallbackDispatcher(
    val target: Any,
    val kind: Int,
) :
    Consumer<Any>,
    OnLoadMoreListener,
    ActivityResultCallback<Any> {

    /**
     * Kinds 17 and 18 are named here; every other kind reaches the background-image branch. The
     * result must be an ActivityResult for 17 and for the else branch, and a map of permission
     * results for 18.
     */
    override fun onActivityResult(result: Any) {
        when (kind) {
            17 -> {
                val fragment = target as FeedbackCreateFragment
                val activityResult = result as ActivityResult
                // The chooser callback is nullable; when it is null the parsed result is dropped.
                // Otherwise it receives whatever parseResult derives from the result code and
                // intent, including null, which completes the web page's pending file chooser.
                val callback = fragment.fileChooserCallback
                callback?.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(activityResult.resultCode, activityResult.data)
                )
            }
            18 -> {
                val fragment = target as AddAutoWifiFragment
                // The map pairs each requested permission with its grant result, and
                // containsValue(false) is true if any one was denied. For example, {A=true,
                // B=false} takes the denied path.
                val permissions = result as Map<*, *>
                // 有权限被拒绝
                if (permissions.containsValue(false)) {
                    // The WIFI_BLE flag is stored before checkPermissions runs, so that call
                    // already sees it. Both paths end in checkWifiStatus.
                    fragment.permissionCache.put("WIFI_BLE", true)
                    fragment.checkPermissions()
                    fragment.checkWifiStatus()
                } else {
                    fragment.checkWifiStatus()
                }
            }
            else -> {
                val fragment = target as BackgroundSelectFragment
                val activityResult = result as ActivityResult
                // A result code of -1 is Activity.RESULT_OK. Any other result, such as a cancel,
                // does nothing and shows no toast.
                if (activityResult.resultCode == -1) {
                    // When the returned intent carries no Uri, the earlier cameraImageUri is used
                    // instead. The chosen value is written back so the field names the image about
                    // to be cropped.
                    val uri: Uri? = activityResult.data?.data ?: fragment.cameraImageUri
                    fragment.cameraImageUri = uri
                    if (uri != null) {
                        // The two startCrop calls differ only in the code passed, and isModule
                        // picks which one is used.
                        if (fragment.isModule) {
                            PictureHelper.startCrop(fragment, uri, 3)
                        } else {
                            PictureHelper.startCrop(fragment, uri, 1)
                        }
                    } else {
                        // This is reached only when both the intent's Uri and cameraImageUri are
                        // null.
                        fragment.showToast(TextManager.getText(StringKey.READING_IMAGE_ERROR))
                    }
                }
            }
        }
    }

    /**
     * For the error kinds (0, 3, 4, 5, 7–11, 13–15, 23 and else) the value must be a Throwable.
     * For the success kinds (1, 2, 6, 12, 21, 22) it must be an Optional. Any kind not listed,
     * such as 16 to 20, falls to the SensorHistoryManager handler at the end.
     */
    override fun accept(value: Any) {
        when (kind) {
            // This branch sets the pattern that the other presenter error branches repeat. The
            // loading indicator is hidden first. An ApiException shows its own display message,
            // while any other throwable is logged with the presenter's tag and answered with the
            // generic text. The view is nullable and is read and checked again at each use, so
            // nothing is shown once it is null.
            0 -> {
                val presenter = target as BacklightPresenter
                val error = value as Throwable
                val sensorContract = presenter.view
                sensorContract?.hideLoading()

                if (error is ApiException) {
                    val contract = presenter.view
                    contract?.showToast(error.getDisplayMessage())
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, presenter.tag)
                    val contract = presenter.view
                    if (contract != null) {
                        contract.showToast(TextManager.getText(StringKey.UNKNOWN_ERROR))
                    }
                }

            }
            1 -> {
                fun modeseParm(optional: Optional<*>) {
                    val presenter = target as LanguageUpdatePresenter
                    val homeList = presenter.view
                    homeList?.hideLoading()
                    // This is an unchecked cast. A null payload becomes an empty list, so
                    // Business.homeList is never null afterwards. The list is saved under the
                    // current uid before setSubInfo runs.
                    val includeNull = optional.includeNull as ArrayList<Home>?
                    Business.homeList = includeNull ?: ArrayList()
                    LocalDataStore.saveHomes(Business.uid, Business.homeList)
                    Business.setSubInfo()

                    val view = presenter.view
                    // The view gets a clone, so later changes to Business.homeList do not alter
                    // the list it holds. The clone is shallow, so the Home objects themselves are
                    // still shared.
                    view?.showHomeList(Business.homeList.clone() as ArrayList<Home>)

                }
                modeseParm(value as Optional<*>)
            }
            2 -> {
                fun getScenenes(optional: Optional<*>) {
                    // Here target is a no-argument function rather than a presenter. It is invoked
                    // last, after the scene list has been replaced and the update message posted.
                    val function = target as Function0<*>
                    val data = optional.includeNull as ArrayList<*>?

                    val business = Business
                    // Clearing and refilling keeps the same list instance, so any holder of
                    // sceneList sees the new scenes. A null payload leaves the list empty. The
                    // cast to Collection<Nothing> only satisfies the type check of addAll.
                    business.sceneList.clear()
                    if (data != null) {
                        business.sceneList.addAll(data as Collection<Nothing>)
                    }

                    // The message asks subscribers on the default EventBus to update, with the
                    // action UPDATE_HOME_FRAGMENT and data1 set to "HomeFragment".
                    val msg = EventMsgFactory.create("multi")
                    msg.action = Action.UPDATE_HOME_FRAGMENT
                    msg.data1 = "HomeFragment"
                    EventBus.getDefault().post(msg)

                    function.invoke()
                }
                getScenenes(value as Optional<*>)
            }
            3 -> {
                // This branch behaves exactly like kind 0, but for a HomeLoader target.
                val presenter = target as HomeLoader

                val error: Throwable = value as Throwable
                val view = presenter.view
                view?.hideLoading()

                if (error is ApiException) {
                    val contract = presenter.view
                    contract?.showToast(error.getDisplayMessage())
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, presenter.tag)
                    val contract = presenter.view
                    if (contract != null) {
                        contract.showToast(TextManager.getText(StringKey.UNKNOWN_ERROR))
                    }
                }
            }
            // No loading indicator is hidden and no toast is shown. An ApiException goes to
            // logApiException and anything else to logThrowable, and both cases end in
            // onRequestFailed.
            4 -> {
                val presenter = target.let {
                    it as PushIdPresenter
                }
                val error = value as Throwable
                if (error is ApiException) {
                    EventMsgFactory.logApiException(error, Logger.instance, presenter.tag)
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, presenter.tag)
                }
                presenter.view?.onRequestFailed()
            }
            5 -> {
                // Same error handling as kind 0, applied to DeviceSettingsPresenter.
                val presenter = target as DeviceSettingsPresenter
                val error = value as Throwable
                val view = presenter.view
                view?.hideLoading()
                if (error is ApiException) {
                    val contract = presenter.view
                    contract?.showToast(error.getDisplayMessage())
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, presenter.tag)
                    val settingsView = presenter.view
                    if (settingsView != null) {
                        settingsView.showToast(TextManager.getText(StringKey.UNKNOWN_ERROR))
                    }
                }
            }
            6 -> {
                // The success payload is ignored. The view only hides loading and then refreshes.
                fun cancelSuccess(optional: Optional<*>) {
                    val presenter = target as DeleteAccountPresenter

                    val view = presenter.view
                    view?.hideLoading()

                    val view2 = presenter.view
                    if (view2 != null) {
                        view2.refresh()
                    }
                }
                cancelSuccess(value as Optional<*>)

            }
            7 -> {
                // Kind 7 repeats kind 0 for BacklightPresenter, wrapped in a local class.
                class ErrorHandler {
                    fun handle(th: Throwable) {
                        val presenter = target as BacklightPresenter

                        val view = presenter.view
                        view?.hideLoading()

                        if (th is ApiException) {
                            val view2 = presenter.view
                            view2?.showToast(th.getDisplayMessage())
                        } else {
                            MiscUtils.logThrowable(th, Logger.instance, presenter.tag)
                            val subDeviceView = presenter.view
                            if (subDeviceView != null) {
                                subDeviceView.showToast(TextManager.getText(StringKey.UNKNOWN_ERROR))
                            }
                        }
                    }
                }


                ErrorHandler().handle(value as Throwable)

            }
            8 -> {
                fun cancelSuccess(th: Throwable) {
                    // Same error handling as kind 0, for RoomSettingsPresenter.
                    val presenter = target as RoomSettingsPresenter

                    val view = presenter.view
                    view?.hideLoading()

                    if (th is ApiException) {
                        val contract = presenter.view
                        contract?.showToast(th.getDisplayMessage())
                    } else {
                        MiscUtils.logThrowable(th, Logger.instance, presenter.tag)
                        val roomView = presenter.view
                        if (roomView != null) {
                            roomView.showToast(TextManager.getText(StringKey.UNKNOWN_ERROR))
                        }
                    }
                }
                cancelSuccess(value as Throwable)
            }
            9 -> {
                fun cancelSuccess(th: Throwable) {
                    // Same error handling as kind 0, for a SubDeviceModel target.
                    val presenter = target as SubDeviceModel

                    val view = presenter.view
                    view?.hideLoading()

                    if (th is ApiException) {
                        val contract = presenter.view
                        contract?.showToast(th.getDisplayMessage())
                    } else {
                        MiscUtils.logThrowable(th, Logger.instance, presenter.tag)
                        val view = presenter.view
                        if (view != null) {
                            view.showToast(TextManager.getText(StringKey.UNKNOWN_ERROR))
                        }
                    }
                }
                cancelSuccess(value as Throwable)
            }
            10 -> {

                fun cancelSuccess(error: Throwable) {
                    // Unlike the other presenter error branches, this one never hides a loading
                    // indicator, so only the toast or the log results.
                    val presenter = target as SmartLogsPresenter

                    if (error is ApiException) {
                        val view = presenter.view
                        view?.showToast(error.getDisplayMessage())
                    } else {
                        MiscUtils.logThrowable(error, Logger.instance, presenter.tag)
                        val logsView = presenter.view
                        if (logsView != null) {
                            logsView.showToast(TextManager.getText(StringKey.UNKNOWN_ERROR))
                        }
                    }
                }

                cancelSuccess(value as Throwable)
            }
            11 -> {
                fun cancelSuccess(error: Throwable) {
                    // Same error handling as kind 0, for UserAgreementPresenter.
                    val presenter = target as UserAgreementPresenter

                    val agreementView = presenter.view
                    agreementView?.hideLoading()

                    if (error is ApiException) {
                        val contract = presenter.view
                        contract?.showToast(error.getDisplayMessage())
                    } else {
                        MiscUtils.logThrowable(error, Logger.instance, presenter.tag)
                        val agreementView = presenter.view
                        if (agreementView != null) {
                            agreementView.showToast(TextManager.getText(StringKey.UNKNOWN_ERROR))
                        }
                    }
                }

                cancelSuccess(value as Throwable)
            }
            12 -> {
                fun cancelSuccess(optional: Optional<*>) {
                    val presenter = target as AccountVerifyPresenter

                    val view = presenter.view
                    view?.hideLoading()

                    // The payload must be a SendContentResponse. Its content and email are passed
                    // on after the loading indicator is hidden.
                    val response = optional.get() as SendContentResponse
                    val contract = presenter.view
                    contract?.onCodeSendResult(response.content, response.email)
                }

                cancelSuccess(value as Optional<*>)
            }
            13 -> {

                // Same error handling as kind 0, for RegisterEmailVerifyPresenter.
                val presenter = target as RegisterEmailVerifyPresenter
                val error: Throwable = value as Throwable
                val view = presenter.view
                view?.hideLoading()

                if (error is ApiException) {
                    val contract = presenter.view
                    contract?.showToast(error.getDisplayMessage())
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, presenter.tag)
                    val view = presenter.view
                    if (view != null) {
                        view.showToast(TextManager.getText(StringKey.UNKNOWN_ERROR))
                    }
                }
            }
            14 -> {
                // For the service target the error is only logged, split by ApiException as in
                // kind 4. There is no UI feedback.
                val bleService = target as BleService
                val error = value as Throwable
                if (error is ApiException) {
                    EventMsgFactory.logApiException(error, Logger.instance, bleService.tag)
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, bleService.tag)
                }

            }
            15 -> {
                val aliService = target as AliMqttService
                val error = value as Throwable
                // Only the throwable's toString is logged, which gives its class and message but
                // no stack trace.
                Logger.logError(aliService.TAG, error.toString())
            }
            21 -> {
                fun pubUserAdvice(optional: Optional<*>) {
                    // This is an unchecked cast. The Optional's value must be an AliTokenBean, or
                    // the invoke call fails.
                    val function1 = target as Function1<AliTokenBean, Unit>
                    function1.invoke(optional.get() as AliTokenBean)
                }
                pubUserAdvice(value as Optional<*>)
            }
            22 -> {
                fun bleConnectCallBack(optional: Optional<*>) {
                    val bleDeviceConnector = target as BleDeviceConnector
                    // The activity's loading indicator is hidden before the add-device flow starts
                    // with the returned config bean.
                    bleDeviceConnector.activity.hideLoading()

                    val configBean = optional.get() as AddDeviceConfigBean
                    bleDeviceConnector.startAddDeviceFlow(configBean)

                }
                bleConnectCallBack(value as Optional<*>)

            }
            23 -> {
                fun error(error: Throwable) {
                    val manager = target as TextManager

                    // Only the throwable's message is logged, and that message may be null.
                    Logger.error(manager.tag, error.message)
                }
                error(value as Throwable)
            }

            else -> {
                class StatusErrorHandler {
                    fun handle(th: Throwable) {
                        // This runs for every kind not matched above. reportStatus(-1) is called
                        // before the error is logged.
                        val history = target as SensorHistoryManager

                        history.reportStatus(-1)
                        if (th is ApiException) {
                            EventMsgFactory.logApiException(th, Logger.instance, history.tag)
                        } else {
                            MiscUtils.logThrowable(th, Logger.instance, history.tag)
                        }
                    }
                }

                StatusErrorHandler().handle(value as Throwable)
            }
        }
    }

    /**
     * Kind 16 loads more smart logs; every other kind treats target as an EventFragment.
     */
    override fun onLoadMore(layout: RefreshLayout) {
        when (kind) {
            16 -> {
                val fragment = target as SpSmartLogsFragment
                var triggerTime: Long? = null
                // The cursor is the triggerTime of the last loaded record. It stays null when no
                // records are loaded yet.
                if (!(fragment.records.isEmpty())) {
                    triggerTime = fragment.records.last().triggerTime
                }
                val presenter = fragment.presenter

                // The request is scoped to the current home id. It is configured through
                // configuration() and then bound below.
                val configuration = presenter.client.getSmartLog(
                    "1", null, triggerTime,
                    AppUtils.getHomeId(Business),
                    null, null,
                    0, 50, null
                ).configuration()
                // The !! throws if the view is already detached. bindToLifecycle ties the
                // subscription to the view. Results go to PresenterCallback and ErrorCallback,
                // each given code 3.
                val contract = presenter.view!!
                configuration.`as`(contract.bindToLifecycle()).subscribe(
                    PresenterCallback(presenter, 3), ErrorCallback(presenter, 3))

            }
            else -> {
                val fragment = target as EventFragment
                // There are three cases. With no panel and no type filter, events load through
                // loadEvents. With a filter and events present, loadMoreDeviceEvents is used. With
                // an empty list, finishLoadMore(true) just ends the load-more state.
                if (fragment.devicePanel == null && fragment.eventType == null) {
                    if (fragment.events.isNotEmpty()) {
                        val evenPresenter = fragment.presenter
                        // The arguments are the count already loaded, the timestamp of the last
                        // event and the timestamp of the first. For example, with 20 events the
                        // call is loadEvents(20, events[19].timestamp, events[0].timestamp).
                        evenPresenter.loadEvents(
                            fragment.events.size,
                            fragment.events[fragment.events.size - 1].timestamp,
                            fragment.events[0].timestamp
                        )
                    } else {
                        fragment.refreshLayout.finishLoadMore(true)
                    }
                } else if (fragment.events.isNotEmpty()) {
                    val devicePanel: DevicePanel? = fragment.devicePanel
                    var hasPabel = false
                    if (devicePanel != null) {
                        var iDType: String? = null
                        var pos: Int? = null
                        var eventType: Int? = null
                        // 面板 ID 按 "_" 拆成 2 段或 3 段
                        val split = devicePanel.ID.split("_")
                        if (split.size != 2) {
                            if (split.size == 3) {
                                iDType = split[0]
                                pos = split[1].toInt()
                                eventType = split[2].toInt()
                            } else {
                                iDType = split[0]
                                pos = 0
                            }
                        } else {
                            iDType = split[0]
                            pos = split[1].toInt()
                        }
                        val evenPanelPresenter = fragment.presenter
                        val value = fragment.eventType
                        // The code is null when no eventType filter is set. The timestamp of the
                        // last loaded event is the paging cursor.
                        evenPanelPresenter.loadMoreDeviceEvents(
                            value?.code, iDType, pos, eventType,
                            fragment.events[fragment.events.size - 1].timestamp
                        )
                        hasPabel = true
                    }
                    // hasPabel stays false only when devicePanel is null, meaning the fragment is
                    // filtered by eventType alone. In that case the load passes no panel fields.
                    if (!hasPabel) {
                        val eventPresenter2 = fragment.presenter
                        val value2 = fragment.eventType
                        eventPresenter2.loadMoreDeviceEvents(
                            value2?.code, null, null, null,
                            fragment.events[fragment.events.size - 1].timestamp
                        )
                    }
                } else {
                    // A filtered fragment with no events yet only ends the load-more state, the
                    // same as the unfiltered empty case.
                    fragment.refreshLayout.finishLoadMore(true)
                }
            }
        }
    }
}
