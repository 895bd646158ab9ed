/*
 * Shows the reset step of gateway pairing: it checks the incoming device model and Wi-Fi details,
 * shows a reset image and hint matched to the model, and forwards the same details to the next
 * screen. onCreate reads the arguments and leaves the screen when a required value is missing.
 * initViews then uses the stored device model to choose the image and hint. Ticking the guide
 * checkbox enables Next, which opens AddGatewayFragment. The other-mode link passes the same
 * arguments to the AP-mode guide and closes this fragment. Back always returns to
 * AddGatewayWifiFragment.
 */
package com.lorrotor.homgar.ui.fragment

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
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkState
import com.bumptech.glide.Glide
import app.helpers.AppUtils
import model.DeviceModels
import app.ui.bind
import app.text.TextManager
import app.text.Logger
import text.StringKey

class AddGatewayGuideFragment : BaseFragment() {


    companion object {
        /**
         * Sent as the "type" argument by goToAddGateway to tell AddGatewayFragment which route
         * started it.
         */
        const val ROUTE_CODE = 0
    }

    /**
     * Parcelable device model from the "data" argument; initViews dereferences it with !!, so it
     * relies on onCreate having found it.
     */
    var deviceData: DeviceModels.DeviceModelInfo? = null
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

    /**
     * Wi-Fi details copied from the arguments so they can be forwarded unchanged, except localIp,
     * which goToAddGateway refreshes.
     */
    var ssid: String = ""
    var password: String = ""
    var bssid: String = ""
    var localIp: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing "data" argument pops the screen and returns before any other argument is read.
        deviceData = requireArguments().getParcelable("data")

        if (deviceData == null) {
            popBackStack()
            return
        }

        ssid = requireArguments().getString("ssid", "")
        password = requireArguments().getString("password", "")
        bssid = requireArguments().getString("bssid", "")
        localIp = requireArguments().getString("localIP", "")
        // Password is not checked, so an empty password passes; an empty SSID, BSSID or local IP
        // leaves the screen.
        if (ssid.isEmpty() || localIp.isEmpty() || bssid.isEmpty()) {
            popBackStack()
            return
        }


        // The callback goes to the pairing screen whatever result code the launched activity
        // returns.
        registerForActivityResult(StartActivityForResult()) {
            goToAddGateway()
        }
    }


    override fun bindListeners() {
        btnBack.bind {
            // Back goes to the Wi-Fi entry screen, matching onKeyDown.
            popBackStack(AddGatewayWifiFragment::class.java)
        }


        tvOtherMode.bind {
            val bundle = Bundle().apply {
                putParcelable("data", deviceData)
                putString("ssid", ssid)
                putString("password", password)
                putString("bssid", bssid)
                putString("localIP", localIp)
            }
            AddGatewayApGuideFragment().apply {
                arguments = bundle
            }.also {
                // The AP-mode guide gets the same five arguments and replaces this fragment.
                startFragmentAndDestroyCurrent(it)
            }
        }

        // Next is usable only while the box is ticked; its starting state comes from the layout.
        cbGuide.setOnCheckedChangeListener { _, isChecked ->
            btnNext.isEnabled = isChecked
        }

        llCheck.setOnClickListener {
            // Tapping anywhere on the row flips the box, which also runs the listener above and
            // updates Next.
            cbGuide.isChecked = !cbGuide.isChecked
        }

        btnNext.bind {
            goToAddGateway()
        }


    }


    @NetWorkMonitor
    fun onNetWorkStateChange(netWorkState: NetWorkState) {
        Logger.logError("onNetWorkStateChange", netWorkState.name)
        // Passes the state name to Business; the two log calls are only tracing.
        Business.setNetworkState(netWorkState.name)
        Logger.logError(logTag, "onNetWorkStateChange")
    }

    override fun onResume() {
        super.onResume()

        // Texts are looked up on every resume, so they are reapplied each time the screen returns.
        tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_RESET_DEVICES)
        btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)
        tvOtherMode.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_OTHER_MODE)
        tvGuideHint.text = TextManager.TextLookup.getText(StringKey.ALL_STEPS_COMPLETED)

    }

    override fun getLayoutId() = R.layout.fragment_reset_gateway_guide

    override fun initViews() {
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


        // A non-gateway model is shown with the first gateway it belongs to
        val modelCode = if (DeviceModels.isGateway(deviceData!!.code)) {
            deviceData!!.code
        } else {
            // Needs a non-null, non-empty gatewayCodes list; otherwise this line throws.
            deviceData!!.gatewayCodes!![0]
        }

        // Also true when deviceData is null; a model code not listed below leaves the layout's
        // default image and hint.
        if (deviceData?.defaultSubDevices.isNullOrEmpty()) {
            when (modelCode) {
                DeviceModels.GATEWAY.code, DeviceModels.GATEWAY_V2.code -> {
                    ivDevice.setImageResource(R.drawable.bg_gateway_flashing_red)
                    tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_RESET_DEVICES_HINT)
                    (ivDevice.drawable as AnimationDrawable).start()

                }

                DeviceModels.HWG004WRF.code -> {
                    Glide.with(this).asGif()
                        .load(R.mipmap.img_hwg004wrf_connect)
                        .into(ivDevice)
                    tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_SOCKET_GATEWAY_RESET_HINT)

                }

                DeviceModels.HWG023WRF.code -> {
                    Glide.with(this).asGif()
                        .load(R.mipmap.img_hwg023wrf_connect)
                        .into(ivDevice)
                    tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_023_GATEWAY_RESET_HINT)

                }
            }
        } else {
            // Only a single default sub-device is handled; any other count leaves the layout
            // defaults.
            when (deviceData?.defaultSubDevices?.size) {
                1 -> {


                    when (deviceData?.defaultSubDevices?.get(0)?.modelCode) {
                        DeviceModels.HWS388WRF_V7.code, DeviceModels.WEATHER_STATION.code -> {
                            Glide.with(this).asGif()
                                .load(R.mipmap.img_hws388wrf_v7_connect).into(ivDevice)

                            var notifyText = TextManager.TextLookup.getText(StringKey.ADD_WEATHER_STATION_RESET_HINT)
                            val spannableString = SpannableString(notifyText)
                            val imageBitmap = resources.getDrawable(R.mipmap.img_wifi_icon)
                            // The top edge is -10 rather than 0, so the icon is drawn over a box
                            // 10 px taller than its intrinsic height.
                            imageBitmap.setBounds(
                                0, -10, imageBitmap.intrinsicWidth,
                                imageBitmap.intrinsicHeight
                            )
                            // Replaces up to five "[wifi_icon]" placeholders with the icon. Each
                            // placeholder is 11 characters, so the span covers index to
                            // index + 11.
                            var index: Int = notifyText.indexOf("[wifi_icon]")
                            var start = 0
                            // With a hint holding two placeholders, the loop sets two spans and
                            // ends when indexOf returns -1; a sixth placeholder stays as plain
                            // text.
                            while (index >= 0 && start < 5) {
                                val imageSpan = ImageSpan(imageBitmap)
                                spannableString.setSpan(
                                    imageSpan, index, index + 11,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                                // 从上一个占位字符之后继续查找，使位置与 spannableString 保持一致
                                val matchString = "[wifi_icon]"
                                index = notifyText.indexOf(matchString, index + matchString.length)
                                start++
                            }

                            tvHint.text = spannableString


                        }

                        // A socket sub-device reuses the HWG004WRF image and hint.
                        DeviceModels.SOCKET.code -> {
                            Glide.with(this).asGif()
                                .load(R.mipmap.img_hwg004wrf_connect)
                                .into(ivDevice)
                            tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_SOCKET_GATEWAY_RESET_HINT)

                        }

                        else -> {
                        }
                    }

                }

                else -> {
                }
            }
        }
    }


    fun goToAddGateway() {
        Bundle().apply {
            putInt("type", ROUTE_CODE)
            putString("ssid", ssid)
            putString("password", password)
            putString("bssid", bssid)
            // Assigns the fragment's field, not the Bundle, so the stored local IP is also
            // replaced by the current one before it is sent.
            localIp = AppUtils.getLocalIP()
            putString("localIP", localIp)
            putParcelable("data", deviceData)

        }.also {
            AddGatewayFragment().apply {
                arguments = it
            }.also {
                // Uses startFragment rather than startFragmentAndDestroyCurrent, so this guide
                // stays open behind the pairing screen.
                startFragment(it)
            }
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            // Returning true consumes the back key so the default back handling does not also run.
            KeyEvent.KEYCODE_BACK -> {
                popBackStack(AddGatewayWifiFragment::class.java)
                true
            }

            else -> {
                // Other keys are left to the caller's default handling.
                false
            }
        }
    }


}
