/*
 * Routes the result or the error of an RxJava stream back to one presenter, picking the handler by
 * the integer kind fixed at construction. Most kinds treat the emitted value as a Throwable and
 * share one error pattern: hide the view's loading state, then show either an ApiException's
 * display message or the localized unknown-error text, after logging any non-API error under the
 * presenter's tag. Kinds 6, 8 and 26 instead unwrap an Optional response, and kinds 8 and 26 also
 * update shared state in Business and post event messages before telling the view. Kind 9 only
 * shows loading. Every view call goes through ?., so a presenter whose view is null is skipped
 * without error.
 */
package app.dispatch2

import app.device.ClientPresenter
import app.device.DeleteAccountPresenter
import app.device.DeviceActionPresenter
import app.device.DeviceAddPresenter
import app.device.DeviceNetworkPresenter
import app.device.ConsoleSettingsPresenter
import app.device.DeviceSettingsPresenter
import app.device.HomeLoader
import app.device.HomeTabPresenter
import app.device.HomgarRepo
import app.device.InviteMemberPresenter
import app.device.LogUploadPresenter
import app.device.MemberListPresenter
import app.device.PlanPresenter
import app.device.ProductGroupPresenter
import app.device.BacklightPresenter
import app.capture.EventQuery
import app.device.SoftUpdatePresenter
import app.device.SoftUpdatePresenter2
import app.device.StatisticsPresenter
import app.device.SubDeviceParamPresenter
import app.device.ControllerSettingsPresenter
import app.device.SubDeviceUpdatePresenter
import app.device.UpgradePresenter
import app.dialog.MiscUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.setActionAndPost
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.response.AddMainDeviceResponse
import com.lorrotor.homgar.api.http.response.UpgradeResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.presenter.EventPresenter
import io.reactivex.functions.Consumer

/**
 * The target must be the presenter type that kind selects. A mismatched target fails with
 * ClassCastException at the first cast.
 */
class PresenterRequestConsumer(val target: Any?, val kind: Int) :
    Consumer<Any?> {
    /**
     * Each emission runs exactly one branch. Because kind never changes after construction, one
     * instance always handles values the same way, and both target and o must match that branch's
     * casts.
     */
    override fun accept(o: Any?) {
        when (this.kind) {
            6 -> {
                val presenter = this.target as PlanPresenter
                // The emitted value must be an Optional. A Throwable sent to this kind fails the
                // cast before loading is hidden.
                val optional = o as Optional<*>
                presenter.view?.hideLoading()
                // The cast is to a nullable type, so a null from includeNull reaches onUpgrade as
                // null instead of failing the cast.
                presenter.view?.onUpgrade(optional.includeNull as UpgradeResponse?)
            }

            // This is the shared error shape. ApiException is split out because it carries a
            // displayMessage that is shown as is, and any other Throwable is replaced by the
            // generic UNKNOWN_ERROR text.
            7 -> {
                val presenter = this.target as LogUploadPresenter
                // o must be a Throwable here. A success value sent to an error kind fails this
                // cast before the view is touched.
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    // Non-API errors go to MiscUtils with the global Logger and the presenter's
                    // tag, so the log keeps the detail while the view shows only the generic text.
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            8 -> {
                val presenter = this.target as DeviceNetworkPresenter
                val optional = o as Optional<*>
                // The whole Optional is logged at error level under the presenter's tag before any
                // state changes.
                Logger.logError(presenter.tag, "添加成功, $optional")
                // Unlike kind 6, this unwraps with get(), because the response's device and
                // homeVersion are both read below.
                val response = optional.get() as AddMainDeviceResponse
                // Drop every cached entry of the added device before storing the new one
                var index = 0
                while (index < Business.deviceList.size) {
                    val device = Business.deviceList[index]
                    if (device.iotId == response.device.iotId) {
                        Business.deviceList.remove(device)
                        // After a removal the index stays put, because the next element has
                        // shifted into this slot. For example, with [A, B, A2] where A and A2
                        // share an iotId, index 0 removes A, then B is checked at 0, the index
                        // moves to 1 and A2 is removed, which leaves [B].
                        continue
                    }
                    index++
                }
                // The device is appended only after the purge, so the list ends with one entry for
                // this iotId, at its end.
                Business.deviceList.add(response.device)
                // Home events are rebuilt from the whole updated list, not just the added device.
                EventQuery.fillHomeEvents(Business.deviceList)
                val mHome = Business.mHome
                if (mHome != null) {
                    // The pool hears about the home only when one is cached. With no home this
                    // step is skipped, and the device list has still changed.
                    presenter.pool.onHomeChanged(mHome)
                }
                Business.setSubInfo()
                // Only a version one step ahead of the cached home can be applied in place
                val currentHome = Business.mHome
                // Worked example: a cached homeVersion of 41 and a response homeVersion of 42 give
                // 42 - 1 = 41, a match, so the version is bumped in place. A response of 44, or no
                // cached home at all, takes the else branch.
                val isNextVersion = currentHome != null
                    && currentHome.homeVersion == response.homeVersion - 1L
                if (isNextVersion) {
                    // The cached version is advanced before the UPDATE_HOME_FRAGMENT message is
                    // posted, so Business already holds the new version when the message goes out.
                    Business.updateCurrentHomeParamVer(response.homeVersion)
                    val msg = EventMsg()
                    msg.mode = "multi"
                    setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg)
                } else {
                    // Otherwise a full UPDATE_HOME is posted, through a message built by
                    // UtilityHelper for HomeFragment.
                    val msg = UtilityHelper.createEventMsg("HomeFragment")
                    setActionAndPost(msg, Action.UPDATE_HOME, msg)
                }
                presenter.view?.hideLoading()
                // The view receives the new device's mid and iotId only after the list, the home
                // events and the messages are all in place.
                presenter.view?.onDeviceAdded(response.device.mid, response.device.iotId)
            }

            9 -> {
                // Here o is never read. This kind only puts the view into its loading state.
                val presenter = this.target as DeviceAddPresenter
                presenter.view?.showLoading()
            }

            10 -> {
                val presenter = this.target as ClientPresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            11 -> {
                // HomgarRepo goes through the same error path as the presenters, using its view
                // and tag.
                val presenter = this.target as HomgarRepo
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
                // onStep(1) runs after either error branch, so every failure of this kind also
                // sends the view back to step 1.
                presenter.view?.onStep(1)
            }

            12 -> {
                val presenter = this.target as ProductGroupPresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            13 -> {
                val presenter = this.target as ControllerSettingsPresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            14 -> {
                val presenter = this.target as DeleteAccountPresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            15 -> {
                // Unlike the other error kinds, this one never calls hideLoading, so the view's
                // loading state is left unchanged.
                val presenter = this.target as EventPresenter
                val throwable = o as Throwable
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            16 -> {
                // SoftUpdatePresenter2 has its own kind, separate from SoftUpdatePresenter at kind
                // 23, although both handle errors the same way.
                val presenter = this.target as SoftUpdatePresenter2
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            17 -> {
                val presenter = this.target as SubDeviceUpdatePresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            18 -> {
                // A sub-device parameter failure follows the shared pattern, with loading hidden
                // before the message is chosen.
                val presenter = this.target as SubDeviceParamPresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            19 -> {
                val presenter = this.target as DeviceActionPresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            20 -> {
                // A failed statistics request hides loading and shows either the API text or the
                // generic text.
                val presenter = this.target as StatisticsPresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            21 -> {
                // UpgradePresenter failures use the shared pattern. Its success path is not routed
                // through this consumer.
                val presenter = this.target as UpgradePresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            22 -> {
                val presenter = this.target as ConsoleSettingsPresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            23 -> {
                val presenter = this.target as SoftUpdatePresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            24 -> {
                // A backlight failure is reported the same way, and no device state in Business is
                // touched.
                val presenter = this.target as BacklightPresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            25 -> {
                val presenter = this.target as HomeTabPresenter
                val throwable = o as Throwable
                val msg = EventMsg()
                msg.target = "HeartbeatService"
                // The heartbeat reset is posted first, addressed to HeartbeatService, and it
                // happens for every error of this kind, whether or not it is an ApiException.
                setActionAndPost(msg, Action.RESET_HEART_BEAT, msg)
                // The view's main-device callback runs once with null before loading is hidden and
                // the error text is shown.
                presenter.view?.onMainDevicesLoaded(null)
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            26 -> {
                val presenter = this.target as HomeLoader
                val optional = o as Optional<*>
                presenter.view?.hideLoading()
                // The loaded home is taken with get(), so this kind needs a value present in the
                // Optional.
                val loadedHome = optional.get() as Home
                // A null homeVersion always counts as changed. A missing settings home compares as
                // -1, so a loaded version 5 against no settings home replaces it, while a loaded 7
                // against a settings home at 7 skips the replacement and the message.
                val homeVersion: Long? = loadedHome.homeVersion
                // Only replace the settings home when the loaded version differs
                if (homeVersion == null
                    || homeVersion != (Business.mSettingHome?.homeVersion ?: -1L)) {
                    Business.mSettingHome = loadedHome
                    // mHome is refreshed only when it is the same home by hid. If mHome is null
                    // and the loaded home's hid is null, the two nulls are equal, so mHome is set
                    // as well.
                    if (Business.mHome?.hid == Business.mSettingHome?.hid) {
                        // mHome receives the result of copy() on the new settings home, rather
                        // than the same reference held in mSettingHome.
                        Business.mHome = Business.mSettingHome?.copy()
                    }
                    val msg = EventMsgFactory.createModeMsg("multi")
                    // UPDATE_SETTINGS_HOME is posted only when the settings home was replaced.
                    setActionAndPost(msg, Action.UPDATE_SETTINGS_HOME, msg)
                }
                // load() is called whether or not the settings home changed.
                presenter.view?.load()
            }

            27 -> {
                // An invite failure hides loading and then shows the message chosen by the shared
                // rule.
                val presenter = this.target as InviteMemberPresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            28 -> {
                // Member-list errors follow the same pattern as the other presenter kinds.
                val presenter = this.target as MemberListPresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }

            else -> {
                // Every kind not listed above, including values below 6 and above 28, lands here.
                // Such a consumer must therefore carry a DeviceSettingsPresenter target and
                // receive a Throwable.
                val presenter = this.target as DeviceSettingsPresenter
                val throwable = o as Throwable
                presenter.view?.hideLoading()
                if (throwable is ApiException) {
                    presenter.view?.showError(throwable.displayMessage)
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag)
                    presenter.view
                        ?.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR))
                }
            }
        }
    }
}
