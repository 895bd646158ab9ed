/*
 * Shows the access-point setup step for adding a gateway: it reads a DeviceModel and the Wi-Fi
 * details from its arguments, picks an animation and setup hint for the model, and lets Next work
 * only after the checkbox is ticked. onCreate checks the arguments and pops back if a required one
 * is missing. findViews binds the views and chooses the image and hint. onResume sets the
 * localized texts and shows an error dialog once when errorType has been set. Both forward routes
 * pass the same five arguments on, while the back button and the Back key return to
 * AddGatewayWifiFragment.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.KeyEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.bumptech.glide.Glide

import model.DeviceModels
import com.lorrotor.homgar.constant.ProductModel.DeviceModel
import app.device.CommonUtils
import ui.setClickAction
import app.text.TextManager
import text.StringKey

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

    private var deviceInfo: DeviceModel? = null

    /**
     * Public so a caller can set it before this screen resumes. DEFAULT_FLAG means no error.
     * Values 1 to 3 pick a matching message, and any other value falls back to the first message.
     */
    var errorType = DEFAULT_FLAG

    /**
     * These four values come from the arguments and default to empty when a key is absent. They
     * are passed unchanged to whichever fragment comes next.
     */
    private var ssid = ""
    private var password = ""
    private var bssid = ""
    private var localIP = ""

    companion object {
        const val DEFAULT_FLAG = -1
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_reset_gateway_guide
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "data" argument is required. Without it the fragment pops itself and skips reading
        // the Wi-Fi values.
        deviceInfo = requireArguments().getParcelable<DeviceModel>("data")
        if(deviceInfo == null) {
            popBackStack()
            return
        }

        ssid = requireArguments().getString("ssid", "")
        password = requireArguments().getString("password", "")
        bssid = requireArguments().getString("bssid", "")
        localIP = requireArguments().getString("localIP", "")
        // The password is not checked, so an empty password passes. An empty ssid, localIP or
        // bssid makes the fragment leave.
        if(ssid.isEmpty() || localIP.isEmpty() || bssid.isEmpty()) {
            popBackStack()
            return
        }
    }

    override fun onResume() {
        super.onResume()
        tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_RESET_DEVICES_AP)
        btnNext.text =  TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)
        tvOtherMode.text =  TextManager.TextLookup.getText(StringKey.ADD_DEVICE_OTHER_MODE)
        tvGuideHint.text =  TextManager.TextLookup.getText(StringKey.ALL_STEPS_COMPLETED)

        if (errorType != DEFAULT_FLAG) {
            val hint = when (errorType) {
                1 -> TextManager.TextLookup.getText(StringKey.GATEWAY_AP_ERR_1)
                2 -> TextManager.TextLookup.getText(StringKey.GATEWAY_AP_ERR_2)
                3 -> TextManager.TextLookup.getText(StringKey.GATEWAY_AP_ERR_3)
                else -> TextManager.TextLookup.getText(StringKey.GATEWAY_AP_ERR_1)
            }
            // Reset before the dialog is shown, so the same error is not shown again when the
            // fragment resumes later.
            errorType = DEFAULT_FLAG
            val builder = HintDialog.DialogBuilder(getHostContext())
            builder.setMessage(hint)
            CommonUtils.showHintDialog(StringKey.BUTTON_OK_TEXT, builder, false)
        }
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

        // Gateways use their own type code, other devices the first of their model codes
        val modelCode =  if (DeviceModels.isGateway(deviceInfo!!.typeCode)) deviceInfo!!.typeCode else deviceInfo!!.modelCodes!![0]

        // The hint and image are set only when the device has a code. Otherwise the views keep
        // whatever the layout gives them.
        deviceInfo?.code?.let {
            var hint = TextManager.TextLookup.getAddDeviceTimeoutHint(1, it)
            // With exactly one sub-device, the image is chosen by that sub-device's model code.
            // With no sub-devices, or a null list, it is chosen by the modelCode worked out above.
            // With two or more sub-devices, nothing is set.
            when (deviceInfo?.subDevices?.size) {
                1 -> {
                    val deviceInfoSub = deviceInfo?.subDevices?.get(0)
                    when (deviceInfoSub?.modelCode) {
                        DeviceModels.hws388DeviceOne.typeCode, DeviceModels.hws388DeviceTwo.typeCode -> {
                            Glide.with(this).asGif().load(R.mipmap.img_hws388wrf_v7_connect).into(ivDevice)
                            // The span text is taken before any replacement. Its offsets still
                            // match hint, because each marker is swapped for spaces of the same
                            // length.
                            val span = SpannableString(hint)
                            val drawable = resources.getDrawable(R.mipmap.img_wifi_icon)
                            // The bounds run from -10 to intrinsicHeight, so the icon's box is 10
                            // pixels taller than its natural height and reaches above the top.
                            drawable.setBounds(0, -10, drawable.intrinsicWidth, drawable.intrinsicHeight)
                            var index = hint.indexOf("[wifi_icon]")
                            var repeatTime = 0
                            // Replace up to five "[wifi_icon]" markers with the wifi icon
                            while (index >= 0 && repeatTime < 5) {
                                val span1 = ImageSpan(drawable)
                                // "[wifi_icon]" is 11 characters and is replaced by 11 spaces, so
                                // the string length stays the same. The next indexOf then finds
                                // the following marker at the same offset it has in span. For
                                // example, in "Tap [wifi_icon] then [wifi_icon]" the loop covers
                                // 4..15 and then 21..32.
                                hint = hint.replaceFirst("[wifi_icon]", "           ")
                                span.setSpan(span1, index, index + 11, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                                index = hint.indexOf("[wifi_icon]")
                                repeatTime++
                            }
                            tvHint.text = span
                        }
                        DeviceModels.hwg004Device.typeCode -> {
                            Glide.with(this).asGif().load(R.mipmap.img_hwg004wrf_connect).into(ivDevice)
                            tvHint.text = hint
                        }
                        // Same animation and icon substitution as the first two sub-device models.
                        DeviceModels.hws388DeviceThree.typeCode -> {
                            Glide.with(this).asGif().load(R.mipmap.img_hws388wrf_v7_connect).into(ivDevice)
                            val span = SpannableString(hint)
                            val drawable = resources.getDrawable(R.mipmap.img_wifi_icon)
                            drawable.setBounds(0, -10, drawable.intrinsicWidth, drawable.intrinsicHeight)
                            var index = hint.indexOf("[wifi_icon]")
                            var repeatTime = 0
                            // The loop stops after five markers. Any marker after the fifth stays
                            // as plain text.
                            while (index >= 0 && repeatTime < 5) {
                                val span1 = ImageSpan(drawable)
                                hint = hint.replaceFirst("[wifi_icon]", "           ")
                                span.setSpan(span1, index, index + 11, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                                index = hint.indexOf("[wifi_icon]")
                                repeatTime++
                            }
                            tvHint.text = span
                        }
                    }

                }
                0, null -> {
                    when (modelCode) {
                        // These two models use a local frame animation instead of a GIF.
                        DeviceModels.flashingApGatewayOne.typeCode, DeviceModels.flashingApGatewayTwo.typeCode -> {
                            ivDevice.setImageResource(R.drawable.bg_gateway_flashing_ap)
                            tvHint.text = hint
                            (ivDevice.drawable as AnimationDrawable).start()
                        }
                        DeviceModels.hwg004Gateway.typeCode -> {
                            Glide.with(this).asGif().load(R.mipmap.img_hwg004wrf_connect).into(ivDevice)
                            tvHint.text = hint
                        }
                        DeviceModels.hwg023Gateway.typeCode -> {
                            Glide.with(this).asGif().load(R.mipmap.img_hwg023wrf_ap_connect).into(ivDevice)
                            tvHint.text = hint
                        }
                    }
                }
            }
        }
    }

    override fun bindListeners() {
        btnBack.setClickAction {
            // Leaves this step and returns to AddGatewayWifiFragment, the same target as the Back
            // key in onKeyDown.
            popBackStack(AddGatewayWifiFragment::class.java)
        }
        // Switches to the other setup mode, handing over the same device and Wi-Fi arguments.
        tvOtherMode.setClickAction {
            val bundle = Bundle()
            bundle.putParcelable("data", deviceInfo)
            bundle.putString("ssid", ssid)
            bundle.putString("password", password)
            bundle.putString("bssid", bssid)
            bundle.putString("localIP", localIP)
            val fragment = AddGatewayGuideFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
        // Next is enabled only while the box is ticked. Its state before the first change comes
        // from the layout.
        cbGuide.setOnCheckedChangeListener { _, isChecked ->
            btnNext.isEnabled = isChecked
        }
        // Tapping anywhere on the row toggles the box, and that toggle then fires the listener
        // above.
        llCheck.setOnClickListener {
            cbGuide.isChecked = !cbGuide.isChecked
        }
        btnNext.setClickAction {
            val bundle = Bundle()
            bundle.putParcelable("data", deviceInfo)
            bundle.putString("ssid", ssid)
            bundle.putString("password", password)
            bundle.putString("bssid", bssid)
            bundle.putString("localIP", localIP)
            val fragment = AddGatewayApWifiFragment()
            fragment.arguments = bundle
            startFragment(fragment)

        }
    }

    /**
     * Returns true only for the Back key, which consumes it. Every other key returns false and is
     * left to other handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            popBackStack(AddGatewayWifiFragment::class.java)
            return true
        }
        return false
    }

}
