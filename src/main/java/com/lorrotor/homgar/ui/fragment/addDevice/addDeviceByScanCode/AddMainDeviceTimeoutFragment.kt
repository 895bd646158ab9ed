/*
 * Shows the timeout screen for adding a main device and reports the failed attempt over UDP.
 * onCreate copies the fragment arguments into fields before initView and initData read them. The
 * subtitle and hint text depend on branch and type, and the hint can come from a matching step in
 * the config. elapsedTime drives three things: whether retry is shown, what back does, and whether
 * the report goes out. The report is built as an AddWifiDevBean, filled with every scanned device,
 * and sent as its string form.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import app.ui.adapter.WifiListAdapter
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import ble2.BleHelper
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.udp.UdpUtils
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddScanDevBean
import com.lorrotor.homgar.bean.AddWifiDevBean
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.helpers.getHomGarActivity
import app.util.ArrayUtils
import navigation.DeviceNavigator
import network.IpUtils
import app.ui.ClickBinder

class AddMainDeviceTimeoutFragment : BaseFragment() {

    private lateinit var backButton: ImageButton
    private lateinit var switchButton: Button
    private lateinit var retryButton: Button
    private lateinit var titleView: TextView
    private lateinit var subTitleView: TextView
    private lateinit var hintView: TextView

    /**
     * With no branch, 0 picks the plain timeout subtitle and any other value picks the AP one. It
     * is also passed to the hint lookup and to the report.
     */
    private var type = DEFAULT_VALUE
    private var config: AddDeviceConfigBean? = null
    private var scanDevices: java.util.ArrayList<AddScanDevBean>? = null
    /**
     * -1 means no "add_device_branch" argument was given, so type picks the texts. Otherwise 1
     * picks the plain timeout subtitle, and the value selects the config step group.
     */
    private var branch = -1
    private var ssid = ""
    private var password = ""
    /**
     * -1 hides retry, makes back close every activity except the main one, and suppresses the
     * report. Any other value is reported as scanDuration. The default is 120.
     */
    private var elapsedTime = 120
    override fun getLayoutId2(): Int {
        return R.layout.fragment_add_gateway_timeout
    }


    override fun initView() {
        backButton = requireView().findViewById(R.id.btnBack);

        switchButton = requireView().findViewById(R.id.btnSwitch);
        titleView = requireView().findViewById(R.id.tvTitle);
        subTitleView = requireView().findViewById(R.id.tvSubTitle);
        hintView = requireView().findViewById(R.id.tvHint)
        retryButton = requireView().findViewById(R.id.btnRetry)
        titleView.apply {
            text = TextManager.getText(StringKey.ADD_DEVICE)
        }

        // Example: branch -1 with type 0 gives ADD_DEVICE_TIME_OUT, and type 2 gives
        // ADD_DEVICE_AP_TIME_OUT.
        if (branch == -1) {
            if (type == 0) {
                subTitleView.setText(TextManager.getText(StringKey.ADD_DEVICE_TIME_OUT))
            } else {
                subTitleView.setText(TextManager.getText(StringKey.ADD_DEVICE_AP_TIME_OUT))
            }
            // The product code is looked up from the config's model code. It falls back to "" when
            // config is null or no product matches.
            hintView.text = DeviceNavigator.parse2HtmlSpan(getFragmentContext(), TextManager.getAddDeviceTimeoutHint(type, GlobalModelUtils.findMainProductByModelCode(config?.modelCode)?.code ?: ""))
        } else {
            if (branch == 1) {
                subTitleView.setText(TextManager.getText(StringKey.ADD_DEVICE_TIME_OUT))
            } else {
                subTitleView.setText(TextManager.getText(StringKey.ADD_DEVICE_AP_TIME_OUT))
            }
            var text = ""
            config?.let {
                // find returns the first step whose group equals branch and whose flag is
                // "timeout". Later duplicates are ignored.
                val step = it.steps.find { e -> e.group == branch && e.flag == "timeout" }
                if (step != null){
                    text = step.content
                }
            }
            // The default hint is used when config is null, no step matches, or the step's content
            // is empty.
            if (text.isEmpty()){
                text = TextManager.getAddDeviceTimeoutHint(type, GlobalModelUtils.findMainProductByModelCode(config?.modelCode)?.code ?: "")
            }
            hintView.text = DeviceNavigator.parse2HtmlSpan(getFragmentContext(), text)

        }


        retryButton.apply {
            text = TextManager.getText(StringKey.BUTTON_RETRY)
        }
        switchButton.apply {
            text = TextManager.getText(StringKey.ADD_DEVICE_OTHER_MODE)
            // The switch button gets its label but is always hidden on this screen.
            visibility = View.GONE
        }

        if (elapsedTime == -1) {
            retryButton.visibility = View.GONE
        }
    }

    override fun initData() {
        // When elapsedTime is -1, back closes all activities except the main one. Otherwise only
        // the hosting activity is finished.
        ClickBinder.bindClick(backButton) {
            if (elapsedTime == -1) {
                HomgarApp.getInstance().finishActivitiesExceptMain()
            } else {
                getHomGarActivity()?.finish()
            }
        }

        ClickBinder.bindClick(retryButton) {
            popBackStack(AddMainDeviceWifiFragment::class.java)
        }
    }


    /**
     * The hardware back key does the same as the back button and returns true, so the event is
     * consumed. Every other key returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        //屏蔽物理返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (elapsedTime == -1) {
                HomgarApp.getInstance().finishActivitiesExceptMain()
            } else {
                getHomGarActivity()?.finish()
            }
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws IllegalStateException if the fragment was created without
        // arguments. Every read below depends on them.
        branch = requireArguments().getInt("add_device_branch", -1)

        type = requireArguments().getInt("type")
        ssid = requireArguments().getString("ssid", "")
        password = requireArguments().getString("password", "")
        requireArguments().getString("bssid", "")
        requireArguments().getString("localIP", "")
        requireArguments().getInt("errCode", DEFAULT_VALUE)

        elapsedTime = requireArguments().getInt("elapsedTime", 120)

        // The parcelable list is copied into a new ArrayList. A missing key leaves scanDevices
        // null, and then no devices are reported.
        scanDevices =
            requireArguments().getParcelableArrayList<AddScanDevBean>("scanDevs")
                ?.let {
                    val p = java.util.ArrayList<AddScanDevBean>()
                    it.toCollection(p)
                    return@let p
                }
        requireArguments().getBoolean("need_filter")
        // A missing config finishes the activity, but onCreate keeps going. The report can still
        // be sent, with groupCode "".
        requireArguments().getParcelable<AddDeviceConfigBean?>("add_device_config")
            ?.let { bean ->
                config = bean

                Logger.info(TAG, "目标model: ${bean.model}")

            } ?: let {
            getHomGarActivity()?.finish()
        }

        // A report goes out only when elapsedTime is not -1. The password is sent masked, one
        // asterisk per character, so an 8-character password becomes "********". Status is
        // always 0 here.
        if (elapsedTime != -1) {
            val addDevProtocol = AddWifiDevBean(
                UID = Business.UID,
                type = type,
                locationPerm = ArrayUtils.hasLocationPermission(getFragmentContext()),
                isWIFIOn = IpUtils.isWifiConnected(),
                wifiName = ssid,
                wifiPwd = "*".repeat(password.length),
                blePerm = ArrayUtils.isLocationEnabled(getFragmentContext()),
                isBleOn = BleHelper.getInstance().isConnected,
                groupCode = config?.model ?: "",
                isSuc = 0,
                scanDuration = elapsedTime
            )

            // Every scanned device is added to the bean before it is turned into a string, so all
            // of them travel in one message.
            scanDevices?.forEach {
                addDevProtocol.updateAddScanDevs(it)
            }

            UdpUtils.sendUdpMessage(addDevProtocol.toString())
        }
    }

    companion object {
        private const val DEFAULT_VALUE = 0
    }

}
