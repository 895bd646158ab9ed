/*
 * Lets the user view and change a sub-device's rainfall correction as a signed percentage, and
 * sends the change through SubDevicePresenter. onCreate reads the mid and addr arguments, looks up
 * both devices in Business and decodes the stored hex parameter into rainfallValue. initView binds
 * the views and shows or hides the editor according to canEdit. initData wires up the wheel,
 * reset, save and back controls. Every exit path compares originalParam with the re-encoded value:
 * it leaves at once when they match, and otherwise offers a save that ends in onSubDeviceSaved.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.SubDevicePresenter
import app.device.mvp.SubDeviceView
import app.device.mvp.SubDeviceStateView
import app.dialog.MiscUtils
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import text.BundleFactory
import app.util.ViewUtils
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import wheel.OnValueChangedListener
import listener.RainfallClickListener
import listener.bindClick
import theme.ThemeColors

class RainfallCorrectionFragment : BaseMvpFragment<SubDevicePresenter>(), SubDeviceView, SubDeviceStateView {

    private var mid = ""
    /**
     * Address of the sub-device under the main device identified by mid; onCreate replaces it with
     * the addr argument.
     */
    private var addr = 1
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    private var canEdit = false
    /**
     * The stored parameter string exactly as loaded, kept unchanged as the baseline for spotting
     * unsaved edits.
     */
    private var originalParam = ""
    /**
     * The parameter padded to at least two characters ("00" when shorter); only its first two hex
     * digits are decoded.
     */
    private var paramHex = ""
    /**
     * Signed correction in percent; onCreate decodes it into the range -128..127, and
     * getRainfallHex keeps only its low 8 bits.
     */
    private var rainfallValue = 0

    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSave: ImageButton
    private lateinit var rlRainfall: RelativeLayout
    private lateinit var tvRainfallCorrection: TextView
    private lateinit var ivChevron1: ImageView
    private lateinit var tvRainfallValue: TextView
    private lateinit var rlRainfallCorrection: RelativeLayout
    private lateinit var wpRainfallCorrection: WheelPicker
    private lateinit var tvRainfallUnit: TextView
    private lateinit var btnRainfallReset: ImageButton

    companion object {
        private const val DEFAULT_INDEX = 0

        /**
         * Saves the rainfall correction.
         */
        @JvmStatic
        fun RainfallCorrectionFragment.saveRainfallCorrection() {
            // An unchanged value needs no request, so the screen just closes.
            if (originalParam == getRainfallHex()) {
                popBackStack()
            } else {
                // With no sub-device loaded, nothing is sent and the screen stays open.
                subDevice?.let { oldSubDevice ->
                    val newSubDevice = oldSubDevice.copy().apply {
                        setRainfallCorrectionParam(getRainfallHex())
                    }
                    // A missing home or main device is sent as empty ids; the screen closes later
                    // in onSubDeviceSaved, not here.
                    presenter.setSubDevice(
                        Business.mHome?.hid ?: "",
                        mainDevice?.iotId ?: "",
                        newSubDevice
                    )
                }
            }
        }
    }

    /**
     * Presenter callback for the setSubDevice request; closing here is what finishes the save flow
     * started in saveRainfallCorrection.
     */
    override fun onSubDeviceSaved() {
        popBackStack()
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent?
    ): Boolean {
        // Only key code 4 is handled; any other key returns false, so it is passed on unconsumed.
        if (keyCode != 4) {
            return false
        } else {
            // Same unsaved-change check as the back button in initData: leave directly, or ask
            // whether to discard or save.
            if (originalParam == getRainfallHex()) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.SAVE_HINT,
                    dialogBuilder
                )
                dialogBuilder.setCancelListener(
                    TextManager.getText(
                        StringKey.BUTTON_DISCARD_TEXT
                    )
                ) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                // Save neither dismisses nor pops here; leaving depends on saveRainfallCorrection,
                // which pops at once when nothing changed and otherwise waits for
                // onSubDeviceSaved.
                dialogBuilder.setConfirmListener(
                    TextManager.getText(
                        StringKey.BUTTON_SAVE_TEXT
                    )
                ) { _ ->
                    saveRainfallCorrection()
                }
                dialogBuilder.fitHintGravity(false).show()
            }
            // The key counts as consumed whether the screen closes at once or the dialog is shown.
            return true
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_rainfall_correction

    override fun initData() {
        btnBack.bindClick {
            // Mirrors onKeyDown so that the toolbar back button and the hardware key behave the
            // same way.
            if (originalParam == getRainfallHex()) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.SAVE_HINT,
                    dialogBuilder
                )
                dialogBuilder.setCancelListener(
                    TextManager.getText(
                        StringKey.BUTTON_DISCARD_TEXT
                    )
                ) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                    return@setCancelListener
                }
                dialogBuilder.setConfirmListener(
                    TextManager.getText(
                        StringKey.BUTTON_SAVE_TEXT
                    )
                ) { _ ->
                    saveRainfallCorrection()
                    return@setConfirmListener
                }
                dialogBuilder.fitHintGravity(false).show()
                return@bindClick
            }
        }
        btnSave.bindClick {
            saveRainfallCorrection()
        }

        rlRainfall.setOnClickListener(RainfallClickListener(this, 2))

        wpRainfallCorrection.setOnValueChangedListener(object :
            OnValueChangedListener {
            override fun onValueChanged(
                picker: WheelPicker,
                oldVal: String,
                newVal: String
            ) {
                // Wheel values are parsed with toInt, so each picker entry has to be an integer
                // string such as "-5"; anything else throws NumberFormatException.
                rainfallValue = newVal.toInt()
                // Passing true skips setValue, because the wheel already shows the value the user
                // scrolled to.
                updateRainfallDisplay(needUpdatePicker = true)
            }
        })

        btnRainfallReset.bindClick {
            // Reset returns to 0 and passes false, so the wheel is moved back as well.
            rainfallValue = 0
            updateRainfallDisplay(needUpdatePicker = false)
        }
    }

    override fun initView() {
        // The presenter is created here but only receives this fragment as its view in onResume.
        presenter = SubDevicePresenter()

        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)
        requireView().findViewById<LinearLayout>(R.id.llRainfall)
        rlRainfall = requireView().findViewById(R.id.rlRainfall)
        tvRainfallCorrection = requireView().findViewById(R.id.tvRainfallCorrection)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        tvRainfallValue = requireView().findViewById(R.id.tvRainfallValue)
        rlRainfallCorrection = requireView().findViewById(R.id.rlRainfallCorrection)
        wpRainfallCorrection = requireView().findViewById(R.id.wpRainfallCorrection)
        tvRainfallUnit = requireView().findViewById(R.id.tvRainfallUnit)
        btnRainfallReset = requireView().findViewById(R.id.btnRainfallReset)

        // Tints the reset icon with a theme colour; SRC_IN keeps the icon's shape and replaces its
        // colour.
        val colorFilter = PorterDuffColorFilter(
            ThemeColors.getColor(
                getAppContext(),
                1
            ), PorterDuff.Mode.SRC_IN
        )
        btnRainfallReset.colorFilter = colorFilter // Apply the color filter

        setTextFromResult(
            TextManager, StringKey.DEVICE_CORRECTION, tvTitle
        )
        tvRainfallCorrection.text = TextManager.getText(
            StringKey.DEVICE_RAINFALL_CALIBRATION
        )
        // canEdit was set in onCreate; without rights, the editor row, the save button and the
        // chevron are hidden, leaving a read-only value.
        if (!canEdit) {
            rlRainfallCorrection.visibility = View.GONE
            ivChevron1.rotation = 0f
            btnSave.visibility = View.GONE
            ivChevron1.visibility = View.INVISIBLE
        } else {
            rlRainfallCorrection.visibility = View.VISIBLE
            ivChevron1.rotation = 90f
        }
        // Passing false also pushes the decoded value into the wheel, so it starts at the stored
        // correction.
        updateRainfallDisplay(needUpdatePicker = false)
    }

    /**
     * Refreshes the cached devices from Business; a missing main device finishes the hosting
     * activity and skips the sub-device lookup, and a missing sub-device also finishes it.
     */
    private fun loadDevices() {
        val mainDevice = Business.getMainDevice(mid)
        this.mainDevice = mainDevice
        if (mainDevice == null) {
            (ReactViewUtils.getHomGarActivity(this))?.finish()
            return
        }

        val subDevice = Business.getSubDevice(mid, addr)
        this.subDevice = subDevice
        if (subDevice == null) {
            (ReactViewUtils.getHomGarActivity(this))?.finish()
        }
    }

    /**
     * Encodes rainfallValue as one byte in two lowercase hex digits: 5 gives "05", while -5 masks
     * to 251 and gives "fb".
     */
    private fun getRainfallHex() = Integer.toHexString(rainfallValue and 0xFF).let {
        if (it.length == 1) {
            "0$it"
        } else {
            it
        }
    }

    private fun updateRainfallDisplay(needUpdatePicker: Boolean) {
        // Positive values start from BundleFactory.newBuilder('+') so that they show a sign; zero
        // and negative values start from an empty StringBuilder.
        tvRainfallValue.text = if (rainfallValue > 0) {
            ViewUtils.appendIntAndChar(BundleFactory.newBuilder('+'), rainfallValue, '%')
        } else {
            ViewUtils.appendIntAndChar(StringBuilder(), rainfallValue, '%')
        }
        // The wheel is set only when needUpdatePicker is false; callers pass true when the wheel
        // itself is the source of the change.
        if (!needUpdatePicker) {
            wpRainfallCorrection.setValue(rainfallValue.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        loadDevices()
        // Editing is allowed for the owner or when rightCode is 1; with no current home, both
        // checks fail and the screen is read-only.
        canEdit = Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
        // A missing sub-device or parameter defaults to "00", which means a correction of 0.
        val defaultParamValue = subDevice?.rainfallCorrectionParam ?: "00"
        originalParam = defaultParamValue
        // Shorter values are replaced by "00" only for decoding; originalParam keeps the raw
        // value.
        if (defaultParamValue.length < 2) {
            paramHex = "00"
        }
        if (defaultParamValue.length >= 2) {
            paramHex = defaultParamValue
        }
        try {
            // The first hex byte holds the correction as a signed value
            val intValue = paramHex.substring(DEFAULT_INDEX, 2).toInt(16)
            // Example: "fb" parses to 251, which is above 127, so rainfallValue becomes 251 - 256
            // = -5; "0a" simply gives 10.
            rainfallValue = if (intValue <= 127) intValue else intValue - 256
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter receives this fragment as its view on every resume, after initView has
        // created it.
        presenter.view = this
        // Devices are re-read on every resume, so the activity is also finished if a device
        // disappeared while the screen was in the background.
        loadDevices()
    }
}
