/*
 * Shows the details of one sub-device, picked by its gateway mid and its addr, and lets the user
 * ask that device to report its signal strength. onCreate reads the two arguments and loads the
 * cached SubDevice and DevicePanel from Business. initView binds the views and fills them, and
 * onResume sets the localized titles. EventBus messages refresh the screen on the UI thread. A tap
 * on the RSSI row sends a notify request through the presenter's client. Whether that call
 * succeeds or fails, it ends in recordSyncTime, which clears the in-flight flag and stamps the
 * server-side time that the rate limit checks.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.SignalType
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.setSignalStrength
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.device.CommonUtils
import app.dialog.MiscUtils
import app.ui.adapter.ViewUtilsKt
import mvp.ControllerInfoView
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject
import app.device.HomeClientPresenter
import text.StringKey
import app.text.TextManager
import app.helpers.TransformUtils
import listener.click
import app.util.ExceptionUtil

/**
 * HTV103FRF设备信息界面
 */
class ControllerInformationFragment : BaseMvpFragment<HomeClientPresenter>(), ControllerInfoView {
    /**
     * Gateway id and sub-device address, read from the fragment arguments in onCreate; together
     * they select the entries returned by the Business lookups.
     */
    private var mid: String = ""
    private var addr: Int = 0
    /**
     * Cached snapshots, reloaded by loadDeviceState before each refresh so the views never show
     * stale lookups.
     */
    private var subDevice: SubDevice? = null
    private var devicePanel: DevicePanel? = null

    private lateinit var deviceIdView: TextView //deviceID
    private lateinit var deviceModelView: TextView  //deviceModel
    private lateinit var deviceAddressView: TextView //deviceAddress
    private lateinit var rssiView: TextView //rssi
    private lateinit var batteryView: ImageView //电量
    private lateinit var firmwareVerView: TextView //firmwareVer
    private lateinit var titleView: TextView //标题
    private lateinit var deviceIdTitleView: TextView //deviceID
    private lateinit var deviceModelTitleView: TextView  //deviceModel
    private lateinit var deviceAddressTitleView: TextView //deviceAddress
    private lateinit var batteryTitleView: TextView //电量
    private lateinit var rssiTitleView: TextView //rssi
    private lateinit var firmwareVerTitleView: TextView //firmwareVer
    private lateinit var backButton:ImageButton
    private lateinit var rssiHelpIconView:ImageView
    private lateinit var rssiIconView: ImageView
    private lateinit var rssiLayout: LinearLayout


    /**
     * Runs after the RSSI request completes, from both the success and the error callback. It
     * stores the current time shifted by Business.apiTimeDiff, in seconds, so the next tap's
     * canOperateRssi check compares against that moment. It also clears rssiOperating to allow the
     * next request.
     */
    override fun recordSyncTime() {
        apiTimeSeconds = System.currentTimeMillis() / 1000 + Business.apiTimeDiff
        rssiOperating = false
    }
    /**
     * True from the moment an RSSI request is sent until recordSyncTime runs; it blocks a second
     * tap while a request is still pending.
     */
    private var rssiOperating = false
    private var apiTimeSeconds: Long = 0

    override fun initData(){
        rssiHelpIconView.click{
            val builder = HintDialog.DialogBuilder(mContext)
            MiscUtils.showHintDialog(TextManager, StringKey.SIGNAL_STRENGTH_HINT, builder)
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, builder, false)
        }

        backButton.click {
            popBackStack()
        }
        rssiLayout.click {
            // Only a home owner, or a user whose rightCode is 1, may trigger an RSSI report;
            // anyone else's tap is ignored without a message.
            if(Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1){
                return@click
            }
            val gatewayDevice = Business.getMainDevice(mid)
            val gatewayDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)
            if(gatewayDevice?.enabled != 1) {
                MiscUtils.showToast(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                return@click
            }

            // The sub-device panel and its gateway panel must both report isTakeOn; a null panel
            // counts as offline.
            if(devicePanel?.isTakeOn != true || gatewayDevicePanel?.isTakeOn != true) {
                MiscUtils.showToast(TextManager, StringKey.DEVICE_OFFLINE)
                return@click
            }
            // Rejects the tap if the last sync was too recent or a request is still pending.
            if(!Business.canOperateRssi(apiTimeSeconds) || rssiOperating) {
                //短时间操作限制
                MiscUtils.showToast(TextManager, StringKey.FREQUENTLY_OPERATE_HINT)
                return@click
            }
            // Set before the request is sent, so a fast second tap is refused by the check above.
            rssiOperating = true
            // Presenter, mid and addr are copied to locals so the asynchronous callbacks use the
            // values from the time of the tap.
            val clientPresenter = presenter
            val deviceMid = mid
            val deviceAddr = addr
            clientPresenter.view?.showLoading()
            val mainDevice = Business.getMainDevice(deviceMid)
            // ask the sub-device to report its signal strength
            val jsonObject = JSONObject()
            jsonObject.put("mid", deviceMid)
            jsonObject.put("addr", deviceAddr)
            // Code 6 with an empty param is the request sent to the sub-device to report its
            // signal strength; deviceName and productKey come from the gateway, not from the
            // sub-device.
            jsonObject.put("code", 6)
            jsonObject.put("param", "")
            jsonObject.put("deviceName", mainDevice?.deviceName)
            jsonObject.put("productKey", mainDevice?.productKey)
            val body = jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            // The subscription goes through the view's bindAutoDispose, and both outcomes hide the
            // loading state and call recordSyncTime.
            clientPresenter.client.notificationSubDevice(body).configuration()
                    .`as`(clientPresenter.view!!.bindAutoDispose())
                    .subscribe({
                        clientPresenter.view?.hideLoading()
                        clientPresenter.view?.recordSyncTime()
                    }, {
                        clientPresenter.view?.hideLoading()
                        clientPresenter.view?.recordSyncTime()
                    })
        }
    }

    override fun initView() {
        // The presenter must exist before refreshViews runs at the end of this method. Every
        // lateinit view must be bound before that call, or it throws.
        presenter = HomeClientPresenter()
        presenter.view = this
        deviceIdView = requireView().findViewById(R.id.tvDeviceId) //deviceID
        deviceModelView = requireView().findViewById(R.id.tvDeviceModel)  //deviceModel
        deviceAddressView = requireView().findViewById(R.id.tvDeviceAddress) //deviceAddress
        rssiView = requireView().findViewById(R.id.tvRssi) //rssi
        batteryView = requireView().findViewById(R.id.ivBat) //电量
        firmwareVerView = requireView().findViewById(R.id.tvFirmwareVer) //firmwareVer
        titleView = requireView().findViewById(R.id.tvTitle) //标题
        deviceIdTitleView = requireView().findViewById(R.id.tvDeviceIdTitle) //deviceID
        deviceModelTitleView = requireView().findViewById(R.id.tvDeviceModelTitle)  //deviceModel
        deviceAddressTitleView = requireView().findViewById(R.id.tvDeviceAddressTitle) //deviceAddress
        batteryTitleView = requireView().findViewById(R.id.tvBatTitle) //电量
        rssiTitleView = requireView().findViewById(R.id.tvRssiTitle) //rssi
        firmwareVerTitleView = requireView().findViewById(R.id.tvFirmwareVerTitle) //firmwareVer
        backButton = requireView().findViewById(R.id.btnBack)
        rssiHelpIconView = requireView().findViewById(R.id.ivRssiTitleHelp) //rssi
        rssiIconView = requireView().findViewById(R.id.ivRssi)
        rssiLayout = requireView().findViewById(R.id.llRssi)
        refreshViews()
    }

    override fun getLayoutId(): Int = R.layout.fragment_controller_settings_info

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values have defaults: mid becomes empty and addr becomes 0 when the argument is
        // absent.
        mid = requireArguments().getString("MID","")
        addr = requireArguments().getInt("addr")
        loadDeviceState()
    }
    private fun refreshViews() {
        loadDeviceState()
        deviceIdView.text = subDevice?.did        //deviceID
        // Shows displayModel when it is non-empty and falls back to model otherwise; a null
        // displayModel leaves the text null.
        deviceModelView.text = subDevice?.displayModel?.ifEmpty { subDevice?.model?:"" }
        deviceAddressView.text = subDevice?.addr.toString()
        // rssi
        var rssi1 = Business.getMainDevicePanel(Business.deviceList, mid)
        // Signal and battery are shown only when both the sub-device panel and the gateway panel
        // are online; after that check, rssi1 is switched to the sub-device panel.
        if (devicePanel?.isTakeOn == true && rssi1?.isTakeOn == true) {
            rssi1 = devicePanel!!
            // With isDpStatus the stored rssi is used as is; otherwise it goes through
            // ExceptionUtil.convertRssi first.
            var rssi = if (rssi1!!.isDpStatus) rssi1!!.rssi else ExceptionUtil.convertRssi(rssi1!!.rssi)
            rssiIconView.setSignalStrength(rssi, SignalType.RF)
            var rssi2Str = ""
            // When rssi2 is non-empty, a second reading produced by TransformUtils.concatChar with
            // '/' is appended. For example, rssi -70 with an empty rssi2 gives "-70dBm".
            if (devicePanel!!.rssi2.length > 0) {
                rssi2Str = TransformUtils.concatChar('/', devicePanel!!.rssi2)
            }
            rssiView.text = rssi.toString() + rssi2Str + "dBm"
            // bat 1, 2 and 3 select the full, low and no-battery images; any other value,
            // including null, clears the image.
            when(devicePanel?.bat) {
                1 -> {
                    batteryView.setImageResource(R.mipmap.img_full_battery)
                }
                2 -> {
                    batteryView.setImageResource(R.mipmap.img_low_battery)
                }
                3 -> {
                    batteryView.setImageResource(R.mipmap.img_no_battery)
                }
                else -> {
                    batteryView.setImageDrawable(null)
                }
            }
        }else {
            rssiIconView.setSignalStrength(null, SignalType.RF)
            rssiView.text = "--" + "dBm"
            // While offline, only the no-battery state (bat 3) is still shown; every other state
            // clears the image.
            if(devicePanel?.bat == 3) {
                batteryView.setImageResource(R.mipmap.img_no_battery)
            }else {
                batteryView.setImageDrawable(null)
            }
        }
        firmwareVerView.text = subDevice?.softVer
    }

    // 加载设备信息
    private fun loadDeviceState() {
        subDevice = Business.getSubDevice(mid, addr)
        // Passes 1 and 0 as the two trailing arguments of the sub-device panel lookup for this mid
        // and addr.
        devicePanel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
    }

    @Subscribe
    fun dealEventMsg(eventMsg: EventMsg) {
        // Only messages that ViewUtilsKt.matchesMode accepts for "msg" and "multi" are handled.
        // Home updates and status-change or status-complete actions all redraw the screen on the
        // UI thread, because refreshViews touches views.
        if (ViewUtilsKt.matchesMode(eventMsg, "msg", "multi")) {
            if (eventMsg.action == Action.UPDATE_HOME_FRAGMENT) {
                mContext.runOnUiThread {
                    refreshViews()
                }
            } else if (eventMsg.action == Action.UPDATE_STATUS_CHANGE || eventMsg.action == Action.UPDATE_STATUS_COMPLETE) { // 设备并网状态改变
                mContext.runOnUiThread {
                    refreshViews()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter's view is reassigned on every resume, so the request callbacks reach this
        // fragment.
        presenter.view = this
        // Titles are reloaded from TextManager on every resume so a changed language shows up;
        // refreshViews then updates the values from the latest cached state.
        ViewUtilsKt.setTextFromResult(TextManager, StringKey.DEVICE_INFORMATION, titleView)
        deviceIdTitleView.text = TextManager.getText(StringKey.DEVICE_ID)//deviceID
        deviceModelTitleView.text = TextManager.getText(StringKey.DEVICE_MODEL) // deviceModel
        deviceAddressTitleView.text = TextManager.getText(StringKey.DEVICE_ADDRESS)//deviceAddress
        batteryTitleView.text = TextManager.getText(StringKey.DEVICE_BAT)//电量
        rssiTitleView.text = TextManager.getText(StringKey.DEVICE_RF_RSSI)//rssi
        firmwareVerTitleView.text = TextManager.getText(StringKey.DEVICE_FIRMWARE_VERSION) //Firmware version
        refreshViews()
    }
}
