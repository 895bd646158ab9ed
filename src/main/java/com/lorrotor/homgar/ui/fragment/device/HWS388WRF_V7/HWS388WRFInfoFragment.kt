/*
 * Shows a device-information screen for the main device named by the "MID" argument: ID, model,
 * MAC, Wi-Fi signal, firmware version and a battery icon. It also lets a home owner or a user with
 * rights check for firmware updates and request a fresh signal reading. onCreate reads MID and
 * loads the device records from Business. Each onResume then sets the localized titles, fills the
 * fields through refreshView and sends a silent signal request. SoftUpdatePresenter reports back
 * through onUpgradeStatus and showNewFirmwareDialog, and EventBus messages reach dealEventMsg;
 * both set the shared updating flag and redraw through refreshView.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.ui.onClick
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.setSignalStrength
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import contract.DeviceInfoView
import app.helpers.getHomGarActivity
import org.greenrobot.eventbus.Subscribe
import app.device.SoftUpdatePresenter
import app.device.SoftUpdateCallback
import app.dispatch2.PresenterConsumer
import app.dispatch2.PresenterResponseHandler
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import theme.ThemeColors
import kotlin.math.abs

class HWS388WRFInfoFragment : BaseMvpFragment<SoftUpdatePresenter>(), DeviceInfoView {

    /**
     * Read from the fragment arguments with an empty-string default, in onCreate and again in
     * refreshView; every Business lookup, update call and signal request uses it.
     */
    private lateinit var MID: String

    /**
     * Cached records replaced by loadDevices and refreshView; a null mainDevice after a lookup
     * makes the screen finish its activity.
     */
    private var mainDevice: MainDevice? = null
    private var devicePanel: DevicePanel? = null
    private var subDevice: SubDevice? = null

    lateinit var btnBack: ImageButton
    lateinit var rlCheckUpdate: RelativeLayout

    lateinit var tvTitle: TextView
    lateinit var tvDeviceIdTitle: TextView
    lateinit var tvDeviceModelTitle: TextView
    lateinit var tvMACTitle: TextView
    lateinit var tvRssiTitle: TextView
    lateinit var tvFirmwareVerTitle: TextView
    lateinit var tvUpdateHint: TextView

    lateinit var tvDeviceId: TextView
    lateinit var tvDeviceModel: TextView
    lateinit var tvFirmwareVer: TextView
    lateinit var tvMAC: TextView
    lateinit var tvRssi: TextView

    lateinit var rlBattery: RelativeLayout
    lateinit var tvBatTitle: TextView
    lateinit var ivBat: ImageView

    lateinit var ivRssiTitleHelp: ImageView
    lateinit var ivRssi: ImageView
    lateinit var llRssi: LinearLayout


    /**
     * Set by onUpgradeStatus for statuses 0 and 2 and cleared by refreshView once the main
     * firmware version differs from lastSoftVer; while true, the update row sends the update
     * command instead of checking again.
     */
    private var updating = false
    /**
     * Main firmware version captured at the end of each full refreshView, so the next refresh can
     * detect that an update finished.
     */
    private var lastSoftVer: String? = null
    /**
     * Server-aligned time in seconds computed by updateTimeOffset and passed to
     * Business.canOperateRssi to rate-limit signal requests.
     */
    private var canOperateTime = 0L
    /**
     * Allows one signal request per updateTimeOffset call: set when a request is sent and cleared
     * only there.
     */
    private var rssiRequested = false

    override fun getLayoutId2(): Int {
        return R.layout.fragment_hws388wrf_info
    }

    override fun initView() {
        // The presenter is created and bound here; onResume binds the view again.
        presenter = SoftUpdatePresenter()
        presenter.view = this

        requireView().apply {
            btnBack = findViewById(R.id.btnBack)
            rlCheckUpdate = findViewById(R.id.rlCheckUpdate)

            tvTitle = findViewById(R.id.tvTitle)
            tvDeviceIdTitle = findViewById(R.id.tvDeviceIdTitle)
            tvDeviceModelTitle = findViewById(R.id.tvDeviceModelTitle)
            tvMACTitle = findViewById(R.id.tvMACTitle)
            tvRssiTitle = findViewById(R.id.tvRssiTitle)
            tvFirmwareVerTitle = findViewById(R.id.tvFirmwareVerTitle)
            tvUpdateHint = findViewById(R.id.tvUpdateHint)

            tvDeviceId = findViewById(R.id.tvDeviceId)
            tvDeviceModel = findViewById(R.id.tvDeviceModel)
            tvFirmwareVer = findViewById(R.id.tvFirmwareVer)
            tvMAC = findViewById(R.id.tvMAC)
            tvRssi = findViewById(R.id.tvRssi)

            rlBattery = findViewById(R.id.rlBattery)
            tvBatTitle = findViewById(R.id.tvBatTitle)
            ivBat = findViewById(R.id.ivBat)

            ivRssiTitleHelp = findViewById(R.id.ivRssiTitleHelp)
            ivRssi = findViewById(R.id.ivRssi)
            llRssi = findViewById(R.id.llRssi)
        }
    }

    override fun initData() {
        btnBack.onClick {
            popBackStack()
        }

        ivRssiTitleHelp.onClick {
            HintDialog.DialogBuilder(requireHostContext()).apply {
                setContent(TextManager.getText(StringKey.SIGNAL_STRENGTH_HINT))
                setConfirmListener(TextManager.getText(StringKey.BUTTON_OK_TEXT)) {}
                fitHintGravity(false).show()
            }
        }

        // Non-owners without rights get no response at all; a disabled device shows a toast and
        // makes no request.
        rlCheckUpdate.onClick {
            // only the home owner or a user with rights may check for updates
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                if (mainDevice!!.enabled != 1) {
                    ToastUtil.showShortToast(TextManager.getText(StringKey.GATEWAY_DISABLE_HINT))
                } else {
                    if (updating) {
                        // An update is already running, so the update command is sent again
                        // directly without asking the server what is available.
                        presenter.softUpdateDevice(MID)
                    } else {
                        val mid = MID
                        // Asks the server for an available update; SoftUpdateCallback instances
                        // with 0 and 1 receive success and error, and bindLifecycle ties the
                        // stream to presenter.view.
                        presenter.client.getDeviceSoftUpdate(mid).configuration()
                            .`as`(presenter.view!!.bindLifecycle())
                            .subscribe(SoftUpdateCallback(presenter, 0), SoftUpdateCallback(presenter, 1))
                    }
                }
            }
        }

        llRssi.onClick {
            // A manual tap passes true so that every rejected request explains itself with a
            // toast.
            requestRssi(true)
        }
    }

    @Subscribe
    fun dealEventMsg(msg: EventMsg) {
        // Only messages targeted at "multi" are handled, and the three listed actions all end in
        // the same full refreshView.
        if (msg.target == "multi") {
            when (msg.action) {
                Action.UPDATE_STATUS_CHANGE,
                Action.UPDATE_STATUS_COMPLETE -> {
                    refreshView()
                }
                Action.UPDATE_HOME_FRAGMENT -> {
                    refreshView()
                }
                else -> {}
            }
        }
    }

    override fun updateTimeOffset() {
        // Milliseconds are divided down to seconds before the offset is added, e.g. 1,000,999 ms
        // gives 1,000 s, and with apiTimeDiff 5 that becomes 1,005.
        canOperateTime = (System.currentTimeMillis() / 1000 + Business.apiTimeDiff)
        rssiRequested = false
    }


    /**
     * If the main device is gone and the fragment is alive, the hosting activity is finished and
     * the sub-device and panel lookups are skipped; the sub-device is taken at address 1.
     */
    private fun loadDevices() {

        mainDevice = Business.getMainDevice(MID)
        if (mainDevice == null) {
            if(isFragmentAlive()){
                getHomGarActivity()?.finish()
            }
            return
        }

        subDevice = Business.getSubDevice(MID, 1)
        devicePanel = Business.getMainDevicePanel(Business.deviceList, MID)
    }

    private fun refreshView() {

        // Reloading first lets the comparison below see the current firmware version.
        loadDevices()

        // still updating while the firmware version has not changed
        if (updating) {
            // For example, lastSoftVer "1.2" and a reloaded softVer "1.3" end the updating state,
            // while an unchanged "1.2" keeps it.
            updating = lastSoftVer == mainDevice?.softVer
        }


        // Only owners and users with rights see the update hint; for everyone else it is hidden.
        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {

            val ssb : SpannableStringBuilder = if (updating) {
                SpannableStringBuilder(TextManager.getText(StringKey.UPDATING_TEXT))
            } else {
                SpannableStringBuilder(TextManager.getText(StringKey.ABOUT_CHECK_UPDATES))
            }
            // A size factor of 1 keeps the text size; the overridden updateDrawState paints the
            // whole hint in theme color 1 and underlines it so it reads as a link.
            ssb.setSpan(
                object : RelativeSizeSpan(1f) {
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = ThemeColors.getColor(requireHostContext(), 1)
                        ds.isUnderlineText = true
                    }
                },
                0,
                ssb.length,
                0
            )
            Logger.debug(TAG, "ssb:${ssb}")
            tvUpdateHint.text = ssb
            tvUpdateHint.visibility = View.VISIBLE
        } else {
            tvUpdateHint.visibility = View.GONE
        }


        // MID and mainDevice are looked up again, and a missing device ends the screen here before
        // any field is written.
        MID = requireArguments().getString("MID","")

        mainDevice = Business.getMainDevice(MID)
        if (mainDevice == null) {
            if(isFragmentAlive()){
                getHomGarActivity()?.finish()
            }
            return
        }

        devicePanel = Business.getMainDevicePanel(Business.deviceList,MID)

        tvDeviceId.text = mainDevice?.did

        // A non-empty displayModel wins; otherwise the raw model is shown.
        val deviceModel =  if (!mainDevice?.displayModel.isNullOrEmpty()){
            mainDevice?.displayModel
        }else {
            mainDevice?.model
        }

        tvDeviceModel.text = deviceModel
        tvMAC.text = mainDevice?.mac

        // With no panel found, the signal views keep whatever they showed before.
        devicePanel?.run {
            // Readings of 0 or 1 count as no value and show "--dBm" with an empty indicator; a
            // reading such as -60 shows "-60dBm".
            if (rssi == 1 || rssi == 0) {
                tvRssi.text = "--dBm"
                ivRssi.setSignalStrength(null, SignalType.WIFI)
            } else {
                tvRssi.text = "${rssi}dBm"
                ivRssi.setSignalStrength(rssi, SignalType.WIFI)
            }
        }

        // Joins main and sub-device versions, e.g. main "1.2" with no sub-device record gives
        // "1.2.0".
        tvFirmwareVer.text = "${mainDevice?.softVer}.${subDevice?.softVer ?: "0"}"

        lastSoftVer = mainDevice?.softVer

        // The battery icon is only updated while its row is visible.
        if (rlBattery.visibility == View.VISIBLE) {
            // This local panel value shadows the subDevice field within the block.
            val subDevice = Business.getSubDevicePanel(Business.deviceList,MID,1,1,0)
            // With both the panel and the sub-device online, bat 1, 2 and 3 pick full, low and
            // no-battery icons; 0 or any other value clears the icon.
            if (subDevice?.isTakeOn == true && devicePanel?.isTakeOn == true){
                when (subDevice.bat) {
                  0 -> {
                        ivBat.setImageDrawable(null)
                    }
                    1 -> {
                         ivBat.setImageResource(R.mipmap.img_full_battery)
                    }
                    2 -> {
                        ivBat.setImageResource(R.mipmap.img_low_battery)
                    }
                    3 -> {
                        ivBat.setImageResource(R.mipmap.img_no_battery)
                    } else -> {
                        ivBat.setImageDrawable(null)
                    }
                }
            } else {
                // Offline, only the no-battery state (3) keeps an icon; every other value clears
                // it.
                if (subDevice?.bat == 3){
                    ivBat.setImageResource(R.mipmap.img_no_battery)
                } else {
                    ivBat.setImageDrawable (null)
                }

            }
        }
    }

    /**
     * Checks run in order: rights, enabled device, online panel, rate limit; alwaysShowHint
     * decides whether a rejection shows a toast, except that missing rights never does.
     */
    private fun requestRssi(alwaysShowHint: Boolean) {
        if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
            return
        }

        val main = Business.getMainDevice(MID)
        val devicePanel = Business.getMainDevicePanel(Business.deviceList, MID)

        if (main?.enabled != 1) {
            if (alwaysShowHint) {
                ToastUtil.showShortToast(TextManager.getText(StringKey.GATEWAY_DISABLE_HINT))
            }
            return
        }

        if (devicePanel?.isTakeOn != true) {
            if (alwaysShowHint) {
                ToastUtil.showShortToast(TextManager.getText(StringKey.DEVICE_OFFLINE))
            }
            return
        }

        // Rejected when Business.canOperateRssi refuses the current canOperateTime or a request
        // was already sent since the last updateTimeOffset.
        if (!Business.canOperateRssi(canOperateTime) || rssiRequested) {
            if (alwaysShowHint) {
                ToastUtil.showShortToast(TextManager.getText(StringKey.FREQUENTLY_OPERATE_HINT))
            }
            return
        }
        // Marked before the call, so a second tap is refused even while the first request is still
        // in flight.
        rssiRequested = true
        val mid = MID
        presenter.view?.showLoading()
        val device = Business.getMainDevice(mid)
        // With org.json, putting a null deviceName or productKey leaves that key out of the body.
        val jsonObject = JSONObject()
        jsonObject.put("mid", mid)
        jsonObject.put("addr", 0)
        jsonObject.put("code", 6)
        jsonObject.put("param", "")
        jsonObject.put("deviceName", device?.deviceName)
        jsonObject.put("productKey", device?.productKey)
        val body = jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        // The result and the error are both handed to the presenter's handlers, bound to the
        // view's lifecycle.
        presenter.client.notificationSubDevice(body).configuration()
            .`as`(presenter.view!!.bindLifecycle())
            .subscribe(PresenterConsumer(presenter, 20), PresenterResponseHandler(presenter, 23))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // MID must be read before loadDevices, since every lookup uses it.
        MID = requireArguments().getString("MID","")

        loadDevices()
    }
    override fun onResume() {
        super.onResume()
        // Rebinds the view each time the screen returns, then sets the titles, redraws and sends a
        // request that shows no toast on rejection.
        presenter.view = this

        tvTitle.text = TextManager.getText(StringKey.DEVICE_INFORMATION)
        tvDeviceIdTitle.text= TextManager.getText(StringKey.DEVICE_ID)
        tvDeviceModelTitle.text= TextManager.getText(StringKey.DEVICE_MODEL)
        tvMACTitle.text= TextManager.getText(StringKey.DEVICE_MAC)
        tvRssiTitle.text= TextManager.getText(StringKey.DEVICE_WIFI_RSSI)
        tvFirmwareVerTitle.text = TextManager.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        tvBatTitle.text = TextManager.getText(StringKey.DEVICE_BAT)

        refreshView()
        requestRssi(false)
    }

    /**
     * Statuses 0 and 2 set updating, 1 and unknown values clear it, and 3, 4 and null leave it as
     * it was. Every branch ends in refreshView.
     */
    override fun onUpgradeStatus(status: Int?, progress: Int?) {
        when (status) {
            0 -> {
                ToastUtil.showShortToast(TextManager.getText(StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC))
                updating = true
            }
            1 -> {
                updating = false
                ToastUtil.showShortToast(TextManager.getText(StringKey.APP_NO_UPGRADE))
            }
            2 -> {
                updating = true
                // positive progress means upgrading, otherwise downloading
                val hint = if (progress == null) {
                    TextManager.getText(StringKey.UPDATING_TEXT)
                } else if (progress > 0) {
                    TextManager.getText(StringKey.BLE_UPDATING_UPGARDE_TEXT).replace(
                        "[progress]",
                        "${progress}%"
                    )
                } else {
                    TextManager.getText(StringKey.BLE_UPDATING_DOWNLOAD_TEXT).replace(
                        "[progress]",
                        "${abs(progress)}%"
                    )
                }
                ToastUtil.showShortToast(hint)
            }
            3 -> {
                ToastUtil.showShortToast(TextManager.getText(StringKey.GATEWAY_BUSY))
            }
            4 -> {
                ToastUtil.showShortToast(TextManager.getText(StringKey.FIRMWARE_UPGRADE_IRRIGATING_HINT))
            }
            null -> {
                ToastUtil.showShortToast(TextManager.getText(StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC))
            }
            else -> {
                updating = false
                ToastUtil.showShortToast(TextManager.getText(StringKey.UNKNOWN_ERROR))
            }
        }

        refreshView()
    }

    override fun showNewFirmwareDialog(ver: String) {
        // A non-empty version opens a confirm dialog whose button starts the update; an empty one
        // only reports that there is no upgrade.
        if (ver.isNotEmpty()){
            HintDialog.DialogBuilder(requireHostContext()).apply {
                setContent(TextManager.getText(StringKey.DEVICE_NEW_FIRMWARE))
                setConfirmListener(TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                    presenter.softUpdateDevice(MID)
                }
                fitHintGravity(false).show()
            }
        } else {
            ToastUtil.showShortToast(TextManager.getText(StringKey.APP_NO_UPGRADE))
        }
    }
    companion object {
        const val DEFAULT_INDEX = 0
    }
}
