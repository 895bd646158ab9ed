/*
 * Shows a guide screen for a device being added, choosing its image or GIF and hint text from the
 * device data passed in the arguments. onCreate reads the "data" parcelable and the ssid,
 * password, bssid and localIP strings, and pops the back stack if the device data is missing or
 * any of ssid, bssid or localIP is empty. findViews binds the views and picks the artwork and
 * hint, onResume fills the localized labels, and bindListeners wires the controls. The back button
 * and back key return to AddGatewayWifiFragment, the other-mode text forwards the same five
 * arguments to AddGatewayApGuideFragment, and the next button opens AddGatewayFragment with a
 * freshly read local IP.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.KeyEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import text.BundleFactory
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkState
import com.bumptech.glide.Glide
import app.text.TextManager
import app.text.Logger
import text.StringKey
import model.DeviceModels
import com.lorrotor.homgar.constant.ProductModel.DeviceModel
import helper.BundleUtils
import app.ui.adapter.ViewUtilsKt
import listeners.GuideCheckChangeListener
import listeners.GuideClickListener
import network.DeviceNetInfo

class AddGatewayGuideFragment : BaseFragment() {
    /**
     * Device data from the "data" argument; findViews dereferences it with !!, so it relies on
     * onCreate having found it.
     */
    var deviceInfo: DeviceModel? = null
    /**
     * Wi-Fi details from the arguments, empty until onCreate reads them; they are forwarded to the
     * next screens, except that navigateToAddGateway overwrites localIP first.
     */
    var ssid = ""
    var password = ""
    var bssid = ""
    var localIP = ""

    /**
     * Assigned in findViews; onResume and bindListeners use them, so touching one before findViews
     * has run throws UninitializedPropertyAccessException.
     */
    lateinit var ivDevice: ImageView
    lateinit var btnBack: ImageButton
    lateinit var btnNext: Button
    lateinit var tvTitle: TextView
    lateinit var tvSubTitle: TextView
    lateinit var tvHint: TextView
    lateinit var tvOtherMode: TextView
    lateinit var cbGuide: CheckBox
    lateinit var tvGuideHint: TextView
    lateinit var llCheck: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without device data nothing else is read from the arguments; popBackStack() is called and onCreate
        // stops here.
        deviceInfo = this@AddGatewayGuideFragment.requireArguments().getParcelable("data")
        if (deviceInfo == null) {
            popBackStack()
            return
        }
        ssid = this@AddGatewayGuideFragment.requireArguments().getString("ssid", "")
        password = this@AddGatewayGuideFragment.requireArguments().getString("password", "")
        bssid = this@AddGatewayGuideFragment.requireArguments().getString("bssid", "")
        localIP = this@AddGatewayGuideFragment.requireArguments().getString("localIP", "")
        // An empty password is accepted; only ssid, localIP and bssid must be non-empty for the
        // screen to stay open.
        if (ssid.isNotEmpty() && localIP.isNotEmpty() && bssid.isNotEmpty()) {
            registerForActivityResult(StartActivityForResult()) { }
        } else {
            popBackStack()
        }
    }

    override fun onResume() {
        super.onResume()
        // Labels are set on every resume rather than once, so they pick up whatever TextLookup
        // returns at that moment.
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.ADD_DEVICE, tvTitle)
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_RESET_DEVICES)
        btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)
        tvOtherMode.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_OTHER_MODE)
        tvGuideHint.text = TextManager.TextLookup.getText(StringKey.ALL_STEPS_COMPLETED)
    }

    /**
     * 监听网络
     */
    @NetWorkMonitor
    fun onNetWorkStateChange(state: NetWorkState) {
        Logger.logError("onNetWorkStateChange", state.name)
        // The state's enum name, not the enum value, is handed to Business.
        Business.setNetworkState(state.name)
        Logger.logError(TAG, "onNetWorkStateChange")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed by returning true after going back to the Wi-Fi step; any other key
        // returns false and is left to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            popBackStack(AddGatewayWifiFragment::class.java)
            return true
        }
        return false
    }

    override fun findViews() {
        ivDevice = requireView().findViewById(R.id.ivDevice)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnNext = requireView().findViewById(R.id.btnNext)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        tvOtherMode = requireView().findViewById(R.id.tvOtherMode)
        cbGuide = requireView().findViewById(R.id.cbGuide)
        tvGuideHint = requireView().findViewById(R.id.tvGuideHint)
        llCheck = requireView().findViewById(R.id.llCheck)
        // Gateways are matched on their own type; other devices use the first entry of modelIds,
        // which must then be non-null and non-empty or this line throws.
        val deviceType: Int
        val isGateway = DeviceModels.isGateway(deviceInfo!!.type)
        if (isGateway) {
            deviceType = deviceInfo!!.type
        } else {
            deviceType = deviceInfo!!.modelIds!![0]
        }
        // With no code there is no hint lookup and no artwork change, so the layout's defaults
        // stay.
        val hintKey = deviceInfo?.code
        if (hintKey != null) {
            var hint = TextManager.TextLookup.getAddDeviceTimeoutHint(0, hintKey)
            // Only zero or one sub device is handled; with two or more, or with a type or model
            // code matching none of the listed ones, ivDevice and tvHint are left unchanged.
            when {
                deviceInfo?.subDevices.isNullOrEmpty() -> {
                    if (deviceType == DeviceModels.DeviceTypeAp.type ||
                        deviceType == DeviceModels.DeviceTypeApFlashing.type) {
                        ivDevice.setImageResource(R.drawable.bg_gateway_flashing_red)
                        tvHint.text = hint
                        // The cast requires bg_gateway_flashing_red to be an animation drawable,
                        // and start() is needed because an AnimationDrawable does not play on its
                        // own.
                        val animationDrawable = ivDevice.drawable as AnimationDrawable
                        animationDrawable.start()
                    } else if (deviceType == DeviceModels.DeviceTypeHwg004Wrf.type) {
                        // The GIF request is bound to this fragment, so Glide ties the load to the
                        // fragment's lifecycle.
                        Glide.with(this@AddGatewayGuideFragment)
                            ?.asGif()
                            ?.load(R.mipmap.img_hwg004wrf_connect)
                            ?.into(ivDevice)
                        tvHint.text = hint
                    } else if (deviceType == DeviceModels.DeviceTypeHwg023Wrf.type) {
                        Glide.with(this@AddGatewayGuideFragment)
                            ?.asGif()
                            ?.load(R.mipmap.img_hwg023wrf_connect)
                            ?.into(ivDevice)
                        tvHint.text = hint
                    }
                }
                deviceInfo?.subDevices?.size == 1 -> {
                    val subDeviceModelCode = deviceInfo?.subDevices?.get(0)?.modelCode
                    // Both model codes share the same GIF and the same icon-inlined hint.
                    val isL = subDeviceModelCode == DeviceModels.SubDeviceHws388Primary.type
                    val isG = subDeviceModelCode == DeviceModels.SubDeviceHws388Secondary.type
                    if (isL || isG) {
                        Glide.with(this@AddGatewayGuideFragment)
                            ?.asGif()
                            ?.load(R.mipmap.img_hws388wrf_v7_connect)
                            ?.into(ivDevice)
                        val stringBuilder = SpannableString(hint)
                        val wifiIconDrawable =
                            resources.getDrawable(R.mipmap.img_wifi_icon)
                        // The bounds run from -10 to the intrinsic height, so the icon is drawn 10
                        // pixels taller than its natural size and reaches above its usual top.
                        wifiIconDrawable.setBounds(
                            0, -10, wifiIconDrawable.intrinsicWidth,
                            wifiIconDrawable.intrinsicHeight
                        )
                        // Each "[wifi_icon]" token, 11 characters long, is covered by an ImageSpan
                        // so the icon is drawn in its place. Example: in "Tap [wifi_icon] now" the
                        // token starts at 4, the span covers 4 to 15, and the next search begins
                        // at 15.
                        var start =
                            hint.indexOf("[wifi_icon]")
                        // 设置图标
                        var i = 0
                        // At most five tokens are replaced; a sixth and later ones stay as plain
                        // text. Searching hint works because the SpannableString holds the same
                        // characters, so indices match.
                        while (start >= 0 && i < 5) {
                            // A new ImageSpan is made per token because setting one span object
                            // again would move it rather than add a second range; all spans share
                            // one drawable.
                            val imageSpan = ImageSpan(wifiIconDrawable)
                            stringBuilder.setSpan(
                                imageSpan, start, start + 11,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            start = hint.indexOf("[wifi_icon]", start + 11)
                            i++
                        }
                        tvHint.setText(stringBuilder)
                    } else if (subDeviceModelCode == DeviceModels.SubDeviceHwg004Wrf.type) {
                        Glide.with(this@AddGatewayGuideFragment)
                            ?.asGif()
                            ?.load(R.mipmap.img_hwg004wrf_connect)
                            ?.into(ivDevice)
                        tvHint.text = hint
                    } else if (subDeviceModelCode == DeviceModels.SubDeviceHws388Extra.type) {
                        // Same GIF and icon replacement as the first single-sub-device branch, for
                        // this third model code.
                        Glide.with(this@AddGatewayGuideFragment)
                            ?.asGif()
                            ?.load(R.mipmap.img_hws388wrf_v7_connect)
                            ?.into(ivDevice)
                        val stringBuilder = SpannableString(hint)
                        val wifiIconDrawable =
                            resources.getDrawable(R.mipmap.img_wifi_icon)
                        wifiIconDrawable.setBounds(
                            0, -10, wifiIconDrawable.intrinsicWidth,
                            wifiIconDrawable.intrinsicHeight
                        )
                        var start =
                            hint.indexOf("[wifi_icon]")
                        // 设置图标
                        var i = 0
                        while (start >= 0 && i < 5) {
                            val imageSpan = ImageSpan(wifiIconDrawable)
                            stringBuilder.setSpan(
                                imageSpan, start, start + 11,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            start = hint.indexOf("[wifi_icon]", start + 11)
                            i++
                        }
                        tvHint.setText(stringBuilder)
                    }
                }
            }
        }
    }

    override fun bindListeners() {
        ClickBinder.bindClick(btnBack) {
            popBackStack(AddGatewayWifiFragment::class.java)
        }
        ClickBinder.bindClick(tvOtherMode) {
            // The bundle carries the same five keys onCreate reads, so the AP guide receives the
            // values this screen was opened with.
            val bundle =
                BundleUtils.createBundle(it, "it")
            bundle.putParcelable("data", deviceInfo)
            bundle.putString("ssid", ssid)
            bundle.putString("password", password)
            bundle.putString("bssid", bssid)
            bundle.putString("localIP", localIP)
            startFragment(AddGatewayApGuideFragment().apply {
                arguments = bundle
            })
        }
        cbGuide.setOnCheckedChangeListener(GuideCheckChangeListener(this))
        llCheck.setOnClickListener(GuideClickListener(this, 0))
        ClickBinder.bindClick(btnNext) {
            navigateToAddGateway()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_reset_gateway_guide
    }

    fun navigateToAddGateway() {
        // "type" 0 is sent along with the same keys onCreate reads.
        val bundle = BundleFactory.create("type", 0)
        bundle.putString("ssid", ssid)
        bundle.putString("password", password)
        bundle.putString("bssid", bssid)
        // The local IP is read again at tap time, replacing the argument value in both the bundle
        // and the localIP field; ssid, password and bssid are forwarded unchanged.
        localIP = DeviceNetInfo.getLocalIp()
        bundle.putString("localIP", localIP)
        bundle.putParcelable("data", deviceInfo)
        startFragment(AddGatewayFragment().apply {
            arguments = bundle
        })
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
