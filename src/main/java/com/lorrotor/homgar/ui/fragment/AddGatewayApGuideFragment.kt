/*
 * Shows the step of the add-gateway flow where the user is told how to put the device into AP
 * mode, with an animation and hint chosen from the device model. onCreate reads and checks the
 * arguments: device info plus ssid, password, bssid and local IP. initViews binds the views and
 * fills the model-specific art. onResume sets the labels and shows any pending error once. The
 * same arguments are forwarded unchanged to the next step or to the alternative guide, and both
 * back paths return to AddGatewayWifiFragment.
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
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.bind
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.bumptech.glide.Glide
import text.StringKey
import app.text.TextManager
import product.ProductCodes
import product.ProductCodes.DEFAULT_CODE
import product.ProductCodes.DeviceModelInfo
import product.ProductCodes.FLASHING_AP_GATEWAY
import product.ProductCodes.HWG004WRF
import product.ProductCodes.HWG023WRF
import product.ProductCodes.HWS388WRF_V7
import product.ProductCodes.SOCKET
import product.ProductCodes.WEATHER_STATION

class AddGatewayApGuideFragment : BaseFragment() {
    private lateinit var ivDevice: ImageView
    private lateinit var btnBack: ImageButton
    private lateinit var btnNext: Button
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvOtherMode: TextView
    private lateinit var cbGuide: CheckBox
    private lateinit var tvGuideHint: TextView
    private lateinit var llCheck: LinearLayout

    /**
     * A value of -1 means no error is waiting. onResume shows any other value once as a dialog and
     * then resets it.
     */
    private var pendingErrorCode = -1
    private var deviceInfo: DeviceModelInfo? = null
    private var ssid = ""
    private var password = ""
    private var bssid = ""
    private var localIp = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "data" parcelable ends the fragment early. initViews later dereferences this
        // field with !!, so it relies on this check.
        deviceInfo = requireArguments().getParcelable("data")
        if (deviceInfo == null) {
            finishFragment()
            return
        }
        ssid = requireArguments().getString("ssid", "")
        password = requireArguments().getString("password", "")
        bssid = requireArguments().getString("bssid", "")
        localIp = requireArguments().getString("localIP", "")
        // The password may be empty, but ssid, bssid and local IP must all be non-empty or the
        // fragment closes.
        if (ssid.isEmpty() || localIp.isEmpty() || bssid.isEmpty()) {
            finishFragment()
            return
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_reset_gateway_guide
    }

    override fun onResume() {
        super.onResume()
        // The labels are set on every resume, not only once, so each return to the fragment
        // re-reads them from the text lookup.
        tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_RESET_DEVICES_AP)
        btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)
        tvOtherMode.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_OTHER_MODE)
        tvGuideHint.text = TextManager.TextLookup.getText(StringKey.ALL_STEPS_COMPLETED)
        if (pendingErrorCode != -1) {
            // The code is copied and cleared before the dialog is built, so the dialog appears on
            // one resume only.
            val code = pendingErrorCode
            pendingErrorCode = -1

            // Codes 1 to 3 map to their own messages. Any other value, for example 7, falls back
            // to the first error message.
            val message = when (code) {
                1 -> TextManager.TextLookup.getText(StringKey.GATEWAY_AP_ERR_1)
                2 -> TextManager.TextLookup.getText(StringKey.GATEWAY_AP_ERR_2)
                3 -> TextManager.TextLookup.getText(StringKey.GATEWAY_AP_ERR_3)
                else -> TextManager.TextLookup.getText(StringKey.GATEWAY_AP_ERR_1)
            }
            HintDialog.DialogBuilder(dialogContext()).apply {
                setMessage(message)
                setButtonText(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT))
            }.create().show()
        }
    }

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

        // This local copy shadows the field. onCreate has already closed the fragment when the
        // field was null.
        val deviceInfo = deviceInfo!!
        // An unrecognized modelCode falls back to the first entry of modelCodes. That list must
        // then be non-null and non-empty, or this line throws.
        val modelCode =
            if (ProductCodes.isKnownCode(deviceInfo.modelCode)) deviceInfo.modelCode else deviceInfo.modelCodes!![0]
        // A null or empty sub-device list picks the art by the gateway's own model, and exactly
        // one sub-device picks it by that sub-device's model. Any other count or unmatched model
        // leaves the image and hint as the layout defines them.
        when (deviceInfo.subDevices?.size) {
            0, null -> when (modelCode) {
                DEFAULT_CODE.modelCode, FLASHING_AP_GATEWAY.modelCode -> {
                    // This drawable must be an AnimationDrawable, since it is cast and started
                    // right after.
                    ivDevice.setImageResource(R.drawable.bg_gateway_flashing_ap)
                    tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_RESET_DEVICES_AP_HINT)
                    (ivDevice.drawable as AnimationDrawable).start()
                }

                HWG004WRF.modelCode -> {
                    Glide.with(this)
                        .asGif()
                        .load(R.mipmap.img_hwg004wrf_connect)
                        .into(ivDevice)
                    tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_SOCKET_GATEWAY_RESET_AP_HINT)
                }

                HWG023WRF.modelCode -> {
                    Glide.with(this)
                        .asGif()
                        .load(R.mipmap.img_hwg023wrf_ap_connect)
                        .into(ivDevice)
                    tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_023_GATEWAY_RESET_AP_HINT)
                }
            }

            1 -> {
                when (deviceInfo.subDevices?.get(0)?.modelCode) {
                    HWS388WRF_V7.modelCode, WEATHER_STATION.modelCode -> {
                        Glide.with(this)
                            .asGif()
                            .load(R.mipmap.img_hws388wrf_v7_connect)
                            .into(ivDevice)
                        var hint = TextManager.TextLookup.getText(StringKey.ADD_WEATHER_STATION_RESET_AP_HINT)
                        val spannable = SpannableString(hint)
                        val drawable = resources.getDrawable(R.mipmap.img_wifi_icon)
                        // The bounds run from -10 to the intrinsic height, so the icon is drawn 10
                        // pixels taller than its intrinsic size and reaches above the span's top.
                        drawable.setBounds(0, -10, drawable.intrinsicWidth, drawable.intrinsicHeight)
                        // Show the wifi icon in place of up to five "[wifi_icon]" markers (11 characters each)
                        var index = hint.indexOf("[wifi_icon]")
                        var count = 0
                        while (index >= 0 && count < 5) {
                            val span = ImageSpan(drawable)
                            // Only the plain hint string gets 11 spaces in place of the marker, so
                            // the next indexOf finds the following marker. The spannable keeps the
                            // original text with the same offsets. For example, markers at 4 and
                            // 30 give spans 4..15 and 30..41.
                            hint = hint.replaceFirst("[wifi_icon]", "           ")
                            spannable.setSpan(span, index, index + 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            index = hint.indexOf("[wifi_icon]")
                            count++
                        }
                        tvHint.text = spannable
                    }

                    SOCKET.modelCode -> {
                        Glide.with(this)
                            .asGif()
                            .load(R.mipmap.img_hwg004wrf_connect)
                            .into(ivDevice)
                        tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_SOCKET_GATEWAY_RESET_AP_HINT)
                    }
                }
            }
        }
    }

    override fun setListeners() {
        // Back jumps to AddGatewayWifiFragment rather than simply the previous screen. onKeyDown
        // does the same for the hardware back key.
        btnBack.bind {
            popToFragment(AddGatewayWifiFragment::class.java)
        }
        tvOtherMode.bind {
            val bundle = Bundle()
            // The keys match those read in onCreate, so the next fragment can read the arguments
            // the same way.
            bundle.putParcelable("data", deviceInfo)
            bundle.putString("ssid", ssid)
            bundle.putString("password", password)
            bundle.putString("bssid", bssid)
            bundle.putString("localIP", localIp)
            val fragment = AddGatewayGuideFragment()
            fragment.arguments = bundle
            // startFragment is used here, while btnNext uses startFragmentAndDestroyCurrent.
            startFragment(fragment)
        }
        // btnNext follows the checkbox state. Its state before the first change comes from the
        // layout.
        cbGuide.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            btnNext.isEnabled = isChecked
        }
        // Tapping anywhere in the row toggles the box, which in turn fires the listener above.
        llCheck.setOnClickListener {
            cbGuide.isChecked = !cbGuide.isChecked
        }
        btnNext.bind {
            val bundle = Bundle()
            bundle.putParcelable("data", deviceInfo)
            bundle.putString("ssid", ssid)
            bundle.putString("password", password)
            bundle.putString("bssid", bssid)
            bundle.putString("localIP", localIp)
            val fragment = AddGatewayApWifiFragment()
            fragment.arguments = bundle
            // Moves on to AddGatewayApWifiFragment with the same arguments, calling
            // startFragmentAndDestroyCurrent.
            startFragmentAndDestroyCurrent(fragment)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            popToFragment(AddGatewayWifiFragment::class.java)
            // Returning true marks the back key as handled here. Other keys return false and are
            // left to default handling.
            return true
        }
        return false
    }
}
