/*
 * Runs one deferred UI action chosen by an integer code, applied to a target object (usually a
 * fragment, dialog or bean) and an argument. The actions include injecting a language JSON string
 * into a web view, uploading a profile photo URL, updating an adapter row, opening the device-add
 * timeout page, showing or replacing a hint dialog, and starting a one-time main-device add. The
 * rest post a background-change event, reload an event list, focus a volume input, and refresh or
 * leave the member settings page. Each branch reads and writes the target's fields directly, so
 * the target must already hold the state that branch uses.
 */
package app.dispatch2

import android.os.Bundle
import android.view.View
import app.adddevice.DialogDismissAction
import events.MessageBus
import app.device.AccountSettingsPresenter
import app.device.DeviceNetworkPresenter
import com.lorrotor.homgar.smartPlus.bean.DeviceBean
import com.lorrotor.homgar.smartConfig.bean.FoundDevice
import app.dispatch.DispatchRunnable
import app.util.Defaults
import app.activity.ReactViewUtils
import com.lorrotor.homgar.api.http.response.LogResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import app.text.Logger
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.BleAutoDeviceBean
import com.lorrotor.homgar.bean.Member
import com.lorrotor.homgar.bean.PhotoBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.MainFragment
import com.lorrotor.homgar.ui.fragment.ProductDescFragment
import com.lorrotor.homgar.ui.fragment.account.AccountSettingsFragment
import com.lorrotor.homgar.ui.fragment.addDevice.RouterSettingsHintFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoMainFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceTimeoutFragment
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment
import com.lorrotor.homgar.ui.fragment.device.EventFragment
import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFWarningFragment
import com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4.HTV113FRF_V4AutoFlushingFragment
import com.lorrotor.homgar.ui.fragment.home.MemberSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

/**
 * Runnable that performs one of several deferred actions, selected by [code],
 * on [target] with [argument].
 */
class DeferredUiRunnable(
    @JvmField val target: Any?,
    @JvmField val code: Int,
    @JvmField val argument: Any?
) : Runnable
{
    // Only codes 14 through 25 have branches. Apart from its three constructor fields the instance
    // holds no state, so running it again repeats the same action.
    override fun run()
    {
        // A code without its own branch does nothing. Each branch casts target and argument to
        // fixed types, so a pairing that does not match throws ClassCastException.
        when (code)
        {
            14 -> {
                val productDescFragment = target as ProductDescFragment
                val jsonString = argument as String
                // Backslashes are escaped before single quotes so the result stays inside the
                // single-quoted JavaScript literal. For example, a'b\c becomes a\'b\\c. With the
                // order reversed, the backslash added for the quote would be doubled as well, and
                // the quote would close the literal.
                productDescFragment.wvProduct.loadUrl("javascript:window.setLangConfig('" + jsonString.replace("\\", "\\\\").replace("'", "\\'") + "')")
            }
            15 -> {
                val accountSettingsFragment = target as AccountSettingsFragment
                val url = argument as String
                // The target's presenter must be an AccountSettingsPresenter, or the cast throws.
                val presenter = accountSettingsFragment.getPresenter() as AccountSettingsPresenter
                presenter.view?.showLoading()
                val photoBean = PhotoBean(url)
                // The URL is wrapped in a PhotoBean, and Gson serializes it to the JSON sent as
                // the setUser request body.
                val json = Gson().toJson(photoBean)
                val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                val body = RequestBody.create(mediaType, json)
                val observable = presenter.api.setUser(body).configuration()
                val view = presenter.view!!
                // bindAutoDispose ties the request to the view's lifecycle. On success onPhotoSet
                // receives the same url that was uploaded; on failure onError receives the
                // throwable.
                observable.`as`(view.bindAutoDispose<Optional<LogResponse>>())
                    .subscribe({ presenter.onPhotoSet(url) }, { throwable -> presenter.onError(throwable) })
            }
            16 -> {
                val routerSettingsHintFragment = target as RouterSettingsHintFragment
                val jsonString = argument as String
                routerSettingsHintFragment.webView.loadUrl("javascript:window.setLangConfig('" + jsonString.replace("\\", "\\\\").replace("'", "\\'") + "')")
            }
            17 -> {
                val addAutoMainFragment = target as AddAutoMainFragment
                val bleAutoDeviceBean = argument as BleAutoDeviceBean
                val deviceAdapter = addAutoMainFragment.deviceAdapter
                // addNowPosition must be set before this runs, or the !! throws. The literal 5 is
                // passed through to updateItem unchanged.
                val position = addAutoMainFragment.addNowPosition!!
                deviceAdapter.updateItem(bleAutoDeviceBean, position, 5)
            }
            18 -> {
                val addMainDeviceApFragment = target as AddMainDeviceApFragment
                val foundDevice = argument as FoundDevice
                // The bundle hands the AP setup session (network name, password, BSSID, local IP,
                // config, elapsed countdown time and scanned devices) to the timeout page. The
                // found device's result goes in as errCode, and type is fixed at 1.
                val bundle = Bundle()
                bundle.putInt("add_device_branch", addMainDeviceApFragment.branch)
                bundle.putInt("type", 1)
                bundle.putString("ssid", addMainDeviceApFragment.mSsid)
                bundle.putString("password", addMainDeviceApFragment.mPassword)
                bundle.putString("bssid", addMainDeviceApFragment.mBssid)
                bundle.putString("localIP", addMainDeviceApFragment.mLocalIp)
                bundle.putParcelable("add_device_config", addMainDeviceApFragment.config)
                bundle.putInt("errCode", foundDevice.result)
                bundle.putInt("elapsedTime", addMainDeviceApFragment.countDownProgress.elapsedTime)
                bundle.putParcelableArrayList("scanDevs", addMainDeviceApFragment.addWifiDevBean.scanDevBeans)
                val addMainDeviceTimeoutFragment = AddMainDeviceTimeoutFragment()
                addMainDeviceTimeoutFragment.arguments = bundle
                addMainDeviceApFragment.startFragment(addMainDeviceTimeoutFragment)
                // The flag is set only after the timeout fragment has been started.
                addMainDeviceApFragment.showTimeoutPage = true
            }
            19 -> {
                val addMainDeviceFragment = target as AddMainDeviceFragment
                val text = argument as String
                val shownDialog = addMainDeviceFragment.stopDialog
                // If a dialog showing the same text is already open, it is kept and the second
                // block is skipped. If it shows a different text, it is dismissed, cancelled and
                // cleared, so the second block builds a new one. For example, showing "A" with
                // text "B" replaces it, while showing "B" with text "B" leaves it alone.
                if (shownDialog != null && shownDialog.isShowing)
                {
                    val hintDialog = addMainDeviceFragment.stopDialog
                    // Replace the dialog only when it shows a different text
                    if (text != (if (hintDialog != null) hintDialog.hintView.text.toString() else null))
                    {
                        addMainDeviceFragment.stopDialog?.dismiss()
                        addMainDeviceFragment.stopDialog?.cancel()
                        addMainDeviceFragment.stopDialog = null
                    }
                }
                val currentDialog = addMainDeviceFragment.stopDialog
                if (currentDialog == null || !currentDialog.isShowing)
                {
                    // This drops a reference to a dialog that still exists but is no longer
                    // showing.
                    addMainDeviceFragment.stopDialog = null
                    val dialogBuilder = HintDialog.DialogBuilder(addMainDeviceFragment.getHostContext())
                    dialogBuilder.setHintText(text)
                    // The single button's label comes from TextManager, and its action is a
                    // DialogDismissAction bound to this fragment.
                    dialogBuilder.setSingleButtonListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DialogDismissAction(addMainDeviceFragment))
                    // fitHintGravity returns the built dialog. It may be null, so the show call is
                    // null-safe.
                    val dialog = dialogBuilder.fitHintGravity(false)
                    addMainDeviceFragment.stopDialog = dialog
                    dialog?.show()
                }
            }
            20 -> {
                val deviceBean = target as DeviceBean
                val addMainDeviceFragment = argument as AddMainDeviceFragment
                // Nothing happens unless Business knows a main device with this device's iotId.
                val mainDevice = Business.getMainDeviceByIotId(deviceBean.iotId)
                if (mainDevice != null)
                {
                    synchronized(addMainDeviceFragment.selectedId)
                    {
                        // An empty selectedId means no device has been chosen yet. The first
                        // qualifying call records its iotId and starts addDevice, and later calls
                        // see a non-empty id and skip.
                        if (addMainDeviceFragment.selectedId == "")
                        {
                            addMainDeviceFragment.selectedId = deviceBean.iotId
                            val deviceNetworkPresenter: DeviceNetworkPresenter = addMainDeviceFragment.getPresenter()
                            // The current home must already be loaded, or the !! throws.
                            val home = Business.mHome!!
                            deviceNetworkPresenter.addDevice(home.hid, mainDevice.name, deviceBean.iotId, deviceBean.type)
                        }
                    }
                }
            }
            21 -> {
                val backgroundSelectFragment = target as BackgroundSelectFragment
                val path = argument as String
                val msg = EventMsg()
                msg.target = backgroundSelectFragment.target
                // isModule selects the panel-background action over the device-background action.
                // The fragment's mid, addr, the chosen path and the background list ride along as
                // data fields.
                msg.action = if (backgroundSelectFragment.isModule) Action.CHANGE_PANEL_BG else Action.CHANGE_DEVICE_BG
                msg.data1 = backgroundSelectFragment.mid
                msg.data2 = backgroundSelectFragment.addr
                msg.data3 = path
                msg.data4 = 2
                msg.data5 = backgroundSelectFragment.backgroundList
                MessageBus.getInstance().post(msg)
                // The follow-up is posted only while the fragment is alive and a host activity is
                // found. It is a TaskRunnable with code 13 run on the UI thread.
                if (backgroundSelectFragment.isFragmentAlive())
                {
                    val activity = ReactViewUtils.getHomGarActivity(backgroundSelectFragment)
                    activity?.runOnUiThread(androidx.activity.TaskRunnable(backgroundSelectFragment, 13))
                }
            }
            22 -> {
                val eventFragment = target as EventFragment
                Logger.logError(eventFragment.logTag, "runAfterResumed")
                // With no panel and no event type, the initial events are loaded. Otherwise a
                // filtered query is made.
                if (eventFragment.devicePanel == null && eventFragment.eventType == null)
                {
                    eventFragment.events.clear()
                    eventFragment.adapter.setEvents(eventFragment.events)
                    // The list was just cleared, so its size is 0 and load-more stays off until
                    // new events arrive.
                    eventFragment.refreshLayout.setEnableLoadMore(eventFragment.events.size != 0)
                    eventFragment.getPresenter().loadInitialEvents()
                } else {
                    eventFragment.events.clear()
                    eventFragment.adapter.setEvents(eventFragment.events)
                    eventFragment.refreshLayout.setEnableLoadMore(eventFragment.events.size != 0)
                    val devicePanel = eventFragment.devicePanel
                    if (devicePanel != null)
                    {
                        // The panel id is "prefix", "prefix_index" or "prefix_index_subIndex"
                        val parts = devicePanel.ID.split("_")
                        val idPrefix: String
                        val idIndex: Int?
                        val idSubIndex: Int?
                        when (parts.size)
                        {
                            // For example, "valve_3" gives prefix "valve", index 3 and no
                            // sub-index.
                            2 -> {
                                idPrefix = parts[0]
                                // A non-numeric segment makes toInt throw NumberFormatException.
                                idIndex = parts[1].toInt()
                                idSubIndex = null
                            }
                            // For example, "valve_3_1" gives prefix "valve", index 3 and sub-index
                            // 1.
                            3 -> {
                                idPrefix = parts[0]
                                idIndex = parts[1].toInt()
                                idSubIndex = parts[2].toInt()
                            }
                            else -> {
                                // An id without an underscore uses index 0. An id with four or
                                // more parts also lands here, and only its first part is kept.
                                idPrefix = parts[0]
                                idIndex = 0
                                idSubIndex = null
                            }
                        }
                        val eventPresenter = eventFragment.getPresenter()
                        val eventType = eventFragment.eventType
                        // The event type's code may be null, which leaves the query unfiltered by
                        // type. The last parameter is always null here.
                        eventPresenter.queryEvents(eventType?.code, idPrefix, idIndex, idSubIndex, null)
                    } else {
                        val eventPresenter = eventFragment.getPresenter()
                        val eventType = eventFragment.eventType
                        eventPresenter.queryEvents(eventType?.code, null, null, null, null)
                    }
                }
            }
            23 -> {
                val waterVolumeDialog = target as WaterVolumeDialog
                val warningFragment = argument as HCS008FRFWarningFragment
                // The dialog may already have been dismissed before this runs, so focus and
                // keyboard are requested only while it is still showing. The argument is only
                // cast.
                if (waterVolumeDialog.isShowing)
                {
                    waterVolumeDialog.requestInputFocus()
                    BaseFragment.showKeyboard(waterVolumeDialog.input)
                }
            }
            24 -> {
                val waterVolumeDialog = target as WaterVolumeDialog
                val autoFlushingFragment = argument as HTV113FRF_V4AutoFlushingFragment
                if (waterVolumeDialog.isShowing)
                {
                    waterVolumeDialog.requestInputFocus()
                    BaseFragment.showKeyboard(waterVolumeDialog.input)
                }
            }
            25 -> {
                val memberSettingsFragment = target as MemberSettingsFragment
                val eventMsg = argument as EventMsg
                // data1 must hold a list of Member. The cast is unchecked, so a list of another
                // type fails only later, when an element is used.
                val members = eventMsg.data1 as ArrayList<Member>
                memberSettingsFragment.members = members
                var isExited = false
                // The loop swaps the fragment's member for the fresh instance with the same uid.
                // If the fragment has no member, its uid is null and matches only a member whose
                // uid is also null.
                for (member in members)
                {
                    if (member.uid == memberSettingsFragment.member?.uid)
                    {
                        memberSettingsFragment.member = member
                        isExited = true
                    }
                }
                // If the current member is still in the list, the page is refreshed. If the member
                // is gone, for example after being removed from the home, the fragment pops back
                // to MainFragment.
                if (isExited)
                {
                    memberSettingsFragment.refreshInfo()
                } else {
                    memberSettingsFragment.popBackStack(MainFragment::class.java)
                }
            }
        }
    }
}
