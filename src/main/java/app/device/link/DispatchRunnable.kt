/*
 * Runs one of several screen or device tasks, picked by op, reading target and x as the types that
 * task expects. Several branches block their thread with a sleep or a send loop and then post a
 * CallbackRunnable to the activity's UI thread, so they must be started off the UI thread. The
 * other branches write views or dialogs directly, which Android only allows on the UI thread.
 * Between calls, state lives on the target objects: hintDialog, wifiErrorDialog, editDialog and
 * upgradeHelper references, and the connector's isScanning, isPaused and isFinished flags, which
 * later events read back.
 */
package app.device.link

import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View

import androidx.core.content.ContextCompat

import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.bean.AddScanDevBean
import com.lorrotor.homgar.bean.BleAutoDeviceBean
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.rn.modules.OperateModule
import com.lorrotor.homgar.ui.fragment.FeedbackCreateFragment
import com.lorrotor.homgar.ui.fragment.FeedbackFragment
import com.lorrotor.homgar.ui.fragment.QuickGuideFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoMainFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoWifiFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.StartWateringHumidityFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog
import com.lorrotor.homgar.utils.BleConnectingUtils
import com.lorrotor.homgar.utils.network.NetWorkState

import app.hint.HintDialogOkAction
import app.device.DeviceNetworkPresenter
import app.device.ResultHandler
import app.device.ScreenEventRouter
import app.device.SubDeviceAddHandler
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.text.LocationUtils
import app.text.Logger
import app.text.PreferenceDelegate
import app.text.BleDeviceConnector
import app.text.DeviceUpgradeHelper
import app.text.ErrorToastConsumer
import app.text.DismissBleDialogsAction
import app.ui.adapter.ViewUtilsKt
import app.util.Defaults
import navigation.DeviceNavigator
import permission.PermissionHelper
import observer.CallbackObserver
import app.activity.ReactViewUtils
import app.ui.adapter2.UiTaskRunnable
import app.dispatch2.CallbackRunnable
import app.dispatch.TaskRunnable
import app.addauto.listeners.CancelListener
import app.addauto.listeners.WifiSettingsRetryAction
import app.adddevice.DeviceRenameAction
import app.adddevice.ApRefreshAction
import app.broadcast.BssidBroadcastCode

import kotlin.jvm.internal.Ref

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * The caller must pair op with matching target and x types, because each branch casts them without
 * checks. A wrong pairing throws ClassCastException inside run.
 */
class DispatchRunnable(
    @JvmField val target: Any?,
    @JvmField val op: Int,
    @JvmField val x: Any?): Runnable {

    /**
     * An op outside 9 to 22 matches no branch, so run returns without doing anything.
     */
    override fun run() {
        when(op) {
            // If a hint dialog is already showing, no new one is built and str is not shown; the
            // existing dialog keeps its old text.
            9 -> {
                val hASTELink =target as HomGarBaseActivity
                val str =x as String
                val mHomRemovedTipDialog: Dialog? =hASTELink.hintDialog

                if (mHomRemovedTipDialog == null ||!mHomRemovedTipDialog.isShowing) {
                    val dialogBuilder: HintDialog.DialogBuilder = HintDialog.DialogBuilder(hASTELink.hostContext)
                    dialogBuilder.setHintText(str)
                    // With outside touches and back both disabled, the single button is the only
                    // way to close the dialog.
                    dialogBuilder.dialog.setCanceledOnTouchOutside(false)
                    dialogBuilder.dialog.setCancelable(false)
                    // OK alone: the session has ended, so there is nothing to cancel.
                    dialogBuilder.setSingleButtonListener(TextManager.lookup.getText(
                        StringKey.BUTTON_OK_TEXT), HintDialogOkAction(
                        hASTELink
                    )
                    )
                    // The built dialog is stored on the activity, so the next call sees it showing
                    // and does not stack a second one.
                    val fitHintGravity = dialogBuilder.fitHintGravity(false)
                    hASTELink.hintDialog = fitHintGravity
                }
                // This runs on both paths: it shows the dialog that was just built, or the one
                // already stored.
                hASTELink.hintDialog?.show()
            }
            // x is a Ref.ObjectRef, so element is read again on every pass, and a code the caller
            // swaps in is sent on the next pass. Sends go out at about 0 s, 10 s, 20 s and so on.
            10 -> {
                @Suppress("UNCHECKED_CAST")
                val apSendDataCode = x as Ref.ObjectRef<BssidBroadcastCode>
                val sender =target as DeviceNetworkPresenter

                // resend the AP data every 10 s until stopped or interrupted
                while (!sender.stopped) {
                    // stopped is checked only between sleeps, so setting it from outside takes
                    // effect up to 10 s later unless the thread is interrupted.
                    try {
                        val channel = sender.uspClient
                        // While uspClient is null, a pass only sleeps, and the loop keeps waiting
                        // for a channel to appear.
                        if (channel != null) {
                            val payload = apSendDataCode.element.payload
                            channel.send(6550,sender.broadcastAddress ,payload)
                        }
                        Thread.sleep(10000)
                    } catch (e: InterruptedException) {
                        Logger.logError(sender.tag, "sendData is Interrupted")
                        sender.stopped = true
                    }
                }

            }
            // The whole task is the static helper call, with this runnable's target as the module
            // and x as the device.
            11 -> {
                val arg = x as MainDevice
                OperateModule.dismissFullScreenLoadingForDevice(target as OperateModule , arg)
            }
            // Ops 12, 13 and 14 differ only in the fragment type whose tvTitle receives x.
            12 -> {
                val fb: FeedbackCreateFragment =  target as FeedbackCreateFragment
                val title = x as String
                fb.tvTitle.setText(title)
            }
            13 -> {
                val fb =  target as FeedbackFragment
                val title = x as String
                fb.tvTitle.setText(title)
            }
            14 -> {
                val fragment =  target as QuickGuideFragment
                val title = x as String
                fragment.tvTitle.setText(title)
            }
            15 -> {
                // addNowPosition must be set before this runs, or the !! throws
                // NullPointerException. The row at that position is updated with the bean and the
                // value 7.
                val res =  target as AddAutoMainFragment
                val bleAutoDeviceBean = x as BleAutoDeviceBean
                res.deviceAdapter.updateItem(bleAutoDeviceBean, res.addNowPosition!! ,7)
            }
            // Here target is the flag holder and x is the fragment, the reverse of most other
            // branches. isFirst is read once, at the start.
            16 -> {
                val res = target as Ref.BooleanRef
                val isFirst = res.element
                val fragment = x as AddAutoWifiFragment

                // The Wi-Fi path runs when the reported network state name equals WIFI, or on the
                // first call whatever the network.
                if (Business.getNetworkState() == NetWorkState.WIFI.name || isFirst) {

                    // Permissions are picked by SDK level: 31 and up uses locationPermissions31,
                    // 28 to 30 uses locationPermissions28, 26 and 27 use
                    // coarseLocationPermissions, and below 26 none.
                    val PERMS :Array<String>
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PERMS =AddAutoWifiFragment.locationPermissions31
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        PERMS = AddAutoWifiFragment.locationPermissions28
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        PERMS = AddAutoWifiFragment.coarseLocationPermissions
                    } else {
                        PERMS = emptyArray()
                    }


                    val context = fragment.requireContext()
                    // all on an empty array is true, so below API 26 permission always counts as
                    // granted.
                    val hasWifiPermission =
                        PERMS.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

                    // Without permission only checkPermissions runs here, but the dialog and
                    // subtitle steps below still run.
                    if (hasWifiPermission) {
                        // With GPS off the SSID is not read; the name field becomes editable text,
                        // and btnNext keeps its current state.
                        if (LocationUtils.isGpsEnabled(fragment.requireContext())) {

                            // The old name is captured before setText overwrites it, so hasChange
                            // compares the previous name with the current SSID.
                            val oldWifi: String = fragment.etWifiName.getText().toString()
                            val wifiName = Defaults.getSsid(fragment.requireContext())

                            // true while the name field is still editable or the Wi-Fi name differs
                            val hasChange: Boolean =
                                (fragment.etWifiName.inputType != InputType.TYPE_NULL) || (oldWifi != wifiName)


                            // Next is enabled whenever the name field is filled from the SSID.
                            fragment.etWifiName.setText(wifiName)
                            fragment.btnNext.setEnabled(true)
                            // Example: the field is locked at TYPE_NULL showing "home" and the
                            // SSID is still "home", so hasChange is false and a password the user
                            // typed is kept.
                            if (hasChange) {
                                // The saved password is looked up under "wifi_" plus the SSID,
                                // with an empty string as the default when none is stored.
                                val savedPassword: String by PreferenceDelegate("wifi_$wifiName", "")

                                fragment.etPassword.setText(savedPassword)

                                //设置回显时光标定位到文本的尾部
                                fragment.etPassword.setSelection(fragment.etPassword.getText().toString().length)
                                // Only a non-empty saved password marks ivIcon2 and line2 as
                                // selected. An empty one clears both.
                                val isSelected = (savedPassword.length > 0)
                                fragment.ivIcon2.setSelected(isSelected)
                                fragment.line2.setSelected(isSelected)
                            }
                            // Locking the field after the fill means that, on the next call,
                            // hasChange depends only on whether the SSID moved.
                            fragment.etWifiName.inputType = InputType.TYPE_NULL
                            fragment.tvWifiNameHint.visibility =  View.GONE


                        } else {
                            fragment.etWifiName.inputType = InputType.TYPE_CLASS_TEXT
                        }
                    } else {
                        fragment.checkPermissions()
                    }

                    // A no-Wi-Fi dialog left from an earlier call is dismissed and its reference
                    // cleared, so the non-Wi-Fi branch can build a fresh one later.
                    val dialog = fragment.wifiErrorDialog
                    if ((dialog != null) && dialog.isShowing) {
                        fragment.wifiErrorDialog?.dismiss()
                        fragment.wifiErrorDialog = null
                    }

                    // When Wi-Fi is unavailable, the Wi-Fi block is hidden and the subtitle
                    // becomes ENTER_VALUE_HINT with [name] replaced by the password label. The
                    // other two cases both show the block with the Wi-Fi title.
                    if (Defaults.isWifiUnavailable(fragment.requireContext())) {
                        fragment.clWifi.visibility = View.GONE
                        val sb: String = TextManager.lookup.getText(StringKey.ADD_DEVICE_WIFI_PASSWORD)
                        fragment.tvSubTitle.text=TextManager.lookup.getText(
                            StringKey.ENTER_VALUE_HINT) .replace("[name]", sb)

                    } else if (Defaults.isWifiSettingsNeeded(fragment.requireContext())) {
                        fragment.clWifi.visibility = View.VISIBLE
                        ViewUtilsKt.setTextFromResult(
                            TextManager.lookup,
                            StringKey.ADD_DEVICE_WIFI_TITLE,
                            fragment.tvSubTitle
                        )
                    } else {
                        fragment.clWifi.visibility = View.VISIBLE
                        ViewUtilsKt.setTextFromResult(
                            TextManager.lookup,
                            StringKey.ADD_DEVICE_WIFI_TITLE,
                            fragment.tvSubTitle
                        )
                    }


                } else {

                    // Off Wi-Fi, and not on the first call, the name field is editable and Next is
                    // disabled, so the user cannot continue.
                    fragment.etWifiName.inputType = InputType.TYPE_CLASS_TEXT//                网络不是 WIFI
                    fragment.btnNext.setEnabled(false)
                    fragment.tvWifiNameHint.visibility = View.GONE

                    fragment.clWifi.visibility = View.VISIBLE
                    ViewUtilsKt.setTextFromResult(
                        TextManager.lookup,
                        StringKey.ADD_DEVICE_WIFI_TITLE,
                        fragment.tvSubTitle
                    )


                    val dialog = fragment.wifiErrorDialog
                    // A dialog is built only when none is showing, so repeated calls while off
                    // Wi-Fi do not stack dialogs.
                    if ((dialog == null) || !dialog.isShowing) {
                        val dialogBuilder: HintDialog.DialogBuilder = HintDialog.DialogBuilder(fragment.requireContext())
                        dialogBuilder.setHintText(TextManager.lookup.getText(StringKey.ADD_DEVICE_NO_WIFI))
                        dialogBuilder.setConfirmListener(
                            TextManager.lookup.getText(StringKey.ADD_DEVICE_GO_TO_CONNECT),
                            WifiSettingsRetryAction(fragment)
                        )
                        // Confirm runs WifiSettingsRetryAction and cancel runs CancelListener. The
                        // kept reference is what the Wi-Fi branch dismisses once Wi-Fi is back.
                        fragment.wifiErrorDialog = dialogBuilder.fitHintGravity(false)
                        fragment.wifiErrorDialog?.setOnCancelListener(CancelListener(fragment))
                        fragment.wifiErrorDialog?.show()
                    }

                }
            }
            // The countdown is stopped first on both paths. existFlag 1 means the gateway already
            // exists; any other value opens the naming dialog.
            17 -> {
                val fragment =target as AddMainDeviceApFragment
                val main = x as MainDevice
                fragment.countDownProgress.stopCountdown()
                if (fragment.existFlag == 1) {
                    ToastUtil.showShortToast(
                        TextManager.lookup.getText(
                            StringKey.ADD_DEVICE_EXIST_GATEWAY
                        )
                    )
                    // The existing gateway's page is opened by main.mid, right after the toast.
                    fragment.openDevicePage(main.mid)
                } else {
                    // Building is skipped while editDialog is showing, so a second save dialog
                    // never appears.
                    if (fragment.editDialog == null || !fragment.editDialog!!.isShowing) {
                        val name: String = TextManager.lookup.getText(StringKey.DEVICE_NAME)

                        // sb is the hint with [name] replaced by the device name label. It is also
                        // handed to DeviceRenameAction for its own use.
                        val sb: String = TextManager.lookup.getText(StringKey.ENTER_VALUE_HINT)
                            .replace("[name]", name)

                        val dialogBuilder: EditDialog.DialogBuilder = EditDialog.DialogBuilder(fragment.requireContext())
                        dialogBuilder.dialog.nameView.setText(name)
                        dialogBuilder.setHint(sb)

                        dialogBuilder.setAllowedChars()
                        dialogBuilder.disableCancel()
                        // The input is pre-filled with the device's current name.
                        dialogBuilder.setText(main.name)
                        val dismissFab = DeviceRenameAction(sb  ,main,fragment)
                        dialogBuilder.setConfirmListener(
                            TextManager.lookup.getText(StringKey.BUTTON_SAVE_TEXT),
                            dismissFab
                        )
                        // The cancel button runs ApRefreshAction with the same fragment and
                        // device.
                        dialogBuilder.setCancelListener(
                            TextManager.lookup.getText(StringKey.BUTTON_CANCEL_TEXT),
                            ApRefreshAction(fragment, main)
                        )
                        // The dialog itself is stored, not the builder, so the check above can
                        // read isShowing.
                        fragment.editDialog = dialogBuilder.dialog
                        fragment.editDialog?.show()
                    }
                }
            }
            // The thread is blocked for 1 s. Then op 14 is posted to the UI thread with res, but
            // only while the fragment is still added and its activity is found; otherwise nothing
            // is posted.
            18 -> {
                val addFragment = target as AddMainDeviceFragment
                val res = x as AddScanDevBean
                Thread.sleep(1000)
                if (addFragment.isAdded) {
                    val homGarActivity =  ReactViewUtils.getHomGarActivity(addFragment)
                    homGarActivity?.runOnUiThread(CallbackRunnable(addFragment, 14, res))
                }
            }
            // target is the device id string and x is the fragment. Nothing happens unless a
            // device is found for that id and it has a non-null mid.
            19 -> {
                val mid= target as String
                val fwd = x as AddWiredMainDeviceFragment
                val mainDevice = Business.getMainDevice(mid)
                if (mainDevice != null) {
                    val mid2 = mainDevice.mid
                    if (mid2 != null) {
                        val bundle = Bundle()
                        // The bundle carries the looked-up device's own mid under the key "MID",
                        // next to the direct mid argument.
                        bundle.putString("MID", mid2)
                        val activity = ReactViewUtils.getHomGarActivity(fwd)
                        if (activity != null) {
                            DeviceNavigator.openDevice(activity, mid2, mainDevice.modelCode, bundle)
                        }
                        // The add-device activities are finished even when no activity was found
                        // to open the device page.
                        HomgarApp.getInstance().finishAddDeviceActivities()
                    }
                }
            }
            // After a 100 ms pause, CallbackRunnable gets the dialog as target and the fragment as
            // x, the reverse of this branch. Nothing is posted if no activity is found.
            20 -> {
                val planFragment = target as BlePlanSettingsFragment
                val dismissFab = x as WaterVolumeDialog
                Thread.sleep(100)
                val activity = ReactViewUtils.getHomGarActivity(planFragment)
                activity?.runOnUiThread(CallbackRunnable(dismissFab ,18 ,planFragment ))
            }
            // This mirrors op 20 for the humidity fragment and posts op 19 instead of 18.
            21 -> {
                val csh= target as StartWateringHumidityFragment
                val dismissFab = x as WaterVolumeDialog
                Thread.sleep(100)
                val activity = ReactViewUtils.getHomGarActivity(csh)
                activity?.runOnUiThread(CallbackRunnable(dismissFab ,19 ,csh))
            }

            // The connector's event handler. Events are ignored until did is set. "multi" events
            // are checked against did through data1, while "single" events must name this device
            // in target.
            22 ->{
                val deviceConnector = target as BleDeviceConnector
                val eventMsg = x as EventMsg
                val mDeviceId = deviceConnector.did
                if (mDeviceId != null) {
                    if (eventMsg.mode == "multi") {
                        if (eventMsg.action == Action.BLE_RECEIVER_DISCONNECTED_DEVICE_SUC) {
                            val str = eventMsg.data1 as String
                            // A disconnect of this device that the connector did not start clears
                            // isFinished. If isScanning is set, the reconnect is deferred through
                            // isPaused; otherwise TaskRunnable op 27 starts on a new thread.
                            if (str == mDeviceId && !deviceConnector.isDisconnecting) {
                                deviceConnector.isFinished = false
                                if (deviceConnector.isScanning) {
                                    deviceConnector.isPaused = true
                                } else {
                                    Thread(TaskRunnable(deviceConnector ,27)).start()
                                }
                            }
                        } else if (eventMsg.action == Action.APP_BACKGROUND) {
                            // The foreground log labels isScanning as the background flag and
                            // isPaused as a disconnect seen while in the background.
                            deviceConnector.isScanning = true
                        } else if (eventMsg.action == Action.APP_FOREGROUND) {
                            val h: String = deviceConnector.logTag
                            val str2: String = "回到前台， isBackground=" + deviceConnector.isScanning + ",isBackgroundDisconnect=" + deviceConnector.isPaused
                            Logger.logError(h, str2)
                            // Example: background sets isScanning, a disconnect then sets
                            // isPaused, and the next foreground clears both and starts
                            // UiTaskRunnable op 5 exactly once.
                            deviceConnector.isScanning = false
                            if (deviceConnector.isPaused) {
                                deviceConnector.isPaused = false
                                Thread(UiTaskRunnable(deviceConnector ,5)).start()
                            }
                        }
                    } else if (eventMsg.mode == "single" && mDeviceId == eventMsg.target) {

                        val action2 = eventMsg.action
                        // As the BLE screens answer them: device ready (check for an upgrade), upgrade
                        // started, connection failed, device connected (register it when new).
                        when (action2) {
                            Action.BLE_RECEIVER_INIT_DEVICE_SUC -> {
                                // When connecting utilities exist, their BLE dialogs are
                                // dismissed, the connect thread is interrupted and the reference
                                // is cleared, so a later event finds no thread.
                                val connectingUtils: BleConnectingUtils? = deviceConnector.connectingUtils
                                if (connectingUtils != null) {
                                    PermissionHelper.execute(connectingUtils.context,DismissBleDialogsAction(connectingUtils) )
                                    val ctThread = connectingUtils.connectThread
                                    ctThread?.interrupt()
                                    connectingUtils.connectThread = null
                                }
                                // isFinished is set true whether or not connectingUtils was
                                // present.
                                deviceConnector.isFinished = true
                                val activity = deviceConnector.activity
                                if (activity.upgradeHelper == null) {
                                    // The connected device's firmware check, started once: upgradeHelper
                                    // stays set (as OperateModule's check for a main device; a BLE
                                    // device's upgrade shows no success toast).
                                    activity.runOnUiThread {
                                        activity.upgradeHelper = DeviceUpgradeHelper()
                                        activity.upgradeHelper?.startUpgrade(deviceConnector.mid, deviceConnector.port, activity) {}
                                    }
                                }
                            }
                            // Only the upgrade helper's hint dialog is closed and cleared. The
                            // helper stays in place.
                            Action.BLE_RECEIVER_UPGRADE_OPEN -> {
                                val helper = deviceConnector.activity.upgradeHelper
                                if (helper != null) {
                                    val hasDialog = helper.hintDialog
                                    hasDialog?.dismiss()
                                    helper.hintDialog = null
                                }
                            }
                            Action.BLE_RECEIVER_CONNECT_DEVICE_FAIL -> {
                                // A failed connect asks BleDeviceConnector to disconnect this
                                // device, passing 10 with the id.
                                BleDeviceConnector.disconnectDevice( 10 ,mDeviceId )
                            }
                            Action.BLE_RECEIVER_DEVICE_CONNECT -> {
                                val info = eventMsg.data1 as BleDeviceInfo
                                val appDevice = info.appDevice
                                var isAdd = false
                                // A device counts as new when it was reset, or when its appDevice
                                // reports enable == 0. If appDevice is null, nothing is sent even
                                // when reset is true.
                                if (info.isReset) {
                                    isAdd = true
                                } else if (appDevice != null && appDevice.enable != null && appDevice.enable == 0) {
                                    isAdd = true
                                }
                                if (isAdd) {
                                    // addr 0 registers the device as a main device, using mac1,
                                    // soft1Ver, hardwareVersion and transportVersion "1". Any
                                    // other addr registers a sub-device, using mac and softVer.
                                    if (appDevice != null && appDevice.addr == 0) {

                                        val json = JSONObject()
                                        json.put("hid", info.homeId)
                                        json.put("did", info.did)
                                        // A null modCode is sent as the string "0", and a null
                                        // softwareVer or hardwareCode is sent as 0.
                                        json.put("modelCode", (info.modCode ?: 0).toString())
                                        json.put("mac1",
                                            info.bleDevice.bluetoothDevice.address ,
                                        )
                                        json.put("soft1Ver", info.softwareVer ?: 0)
                                        json.put("hardwareVersion", info.hardwareCode ?: 0)
                                        json.put("transportVersion", "1")
                                        val body: RequestBody = json.toString().toRequestBody(
                                            "application/json; charset=utf-8".toMediaTypeOrNull()
                                        )

                                        // Success goes to ResultHandler with 12 and errors go to
                                        // ErrorToastConsumer with 1, both bound to this connector.
                                        deviceConnector.client.addBleMainDevice(body).configuration()
                                            .subscribe( CallbackObserver(  ResultHandler(deviceConnector,12) ,
                                                ErrorToastConsumer(deviceConnector,1) ) )
                                    } else if (appDevice != null) {
                                        val json = JSONObject()
                                        json.put("hid", info.homeId)
                                        json.put("did", info.did)
                                        json.put("modelCode", (info.modCode ?: 0).toString())
                                        json.put("mac",
                                            info.bleDevice.bluetoothDevice.address ,
                                        )
                                        json.put("softVer", info.softwareVer ?: 0)

                                        val body: RequestBody = json.toString().toRequestBody(
                                            "application/json; charset=utf-8".toMediaTypeOrNull()
                                        )

                                        // The sub-device result goes to SubDeviceAddHandler(1),
                                        // and errors go to ScreenEventRouter with this connector
                                        // and 9.
                                        deviceConnector.client.addBleSubDevice(body).configuration()
                                            .subscribe( CallbackObserver( SubDeviceAddHandler(1) , ScreenEventRouter(deviceConnector,9) ))
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }


        }
    }
}
