/*
 * Lets the user view and edit a sub-device's rainfall correction, a signed percentage stored as
 * the first byte of a hex parameter string. onCreate reads MID and addr from the arguments, looks
 * up both devices and decodes the stored hex into rainfallValue; initViews then binds the views
 * and shows that value. The wheel picker and reset button change rainfallValue, and
 * updateRainfallView keeps the label and picker in step with it. Save re-encodes the value and
 * hands it to the presenter, while the back button and back key ask before discarding a value that
 * differs from the stored one.
 */
package com.lorrotor.homgar.ui.fragment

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
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import colors.themeColor
import contract.RainfallCorrectionView
import app.ui.onClick
import text.StringKey
import app.text.TextManager
import listeners.ZoomInClickListener
import presenter.RainfallCorrectionPresenter
import wheel.OnValueChangedListener

class RainfallCorrectionFragment : BaseMvpFragment<RainfallCorrectionPresenter>(), RainfallCorrectionView {

    var mainDevice : MainDevice? = null
    var subDevice : SubDevice? = null
    /**
     * True only when the current home reports owner 1 or rightCode 1; initViews reads it to hide
     * the editing controls.
     */
    var canEdit = false

    lateinit var btnBack : ImageButton
    lateinit var tvTitle : TextView
    lateinit var btnSave : ImageButton
    lateinit var rlRainfall : RelativeLayout
    lateinit var tvRainfallCorrection : TextView
    lateinit var ivChevron : ImageView
    lateinit var tvRainfallValue : TextView
    lateinit var rlRainfallCorrection : RelativeLayout
    lateinit var wpRainfallCorrection : WheelPicker
    lateinit var btnRainfallReset : ImageButton

    /**
     * Current correction as a signed percent; it stays at DEFAULT_VALUE (0) if the stored hex
     * fails to parse.
     */
    var rainfallValue = DEFAULT_VALUE
    val dataCache = mutableMapOf<Any, Any>()
    var mid = ""
    var addr = 1
    /**
     * The parameter as loaded from the sub-device, kept as the baseline for hasUnsavedChanges.
     */
    var originalParam = ""
    var paramHex : String = ""


    /**
     * Consumes only the back key, returning true so no default handling runs; any other key
     * returns false. With no change it pops at once; otherwise it pops only after the user
     * confirms the discard dialog.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else  {
                with(HintDialog.DialogBuilder(hostContext())) {
                    setMessage(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                    setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog -> dialog.dismiss()
                        popBackStack()
                    }
                    create().show()
                }
            }
            return true
        }
        return false
    }


    override fun setupListeners() {
        btnBack.onClick {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else  {
                with(HintDialog.DialogBuilder(hostContext())) {
                    setMessage(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                    setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog -> dialog.dismiss()
                        popBackStack()
                    }
                    create().show()
                }
            }
        }

        // With no change, save just leaves the screen. Otherwise the new hex is set on
        // device.copy() and passed to the presenter, not written to subDevice directly, and a
        // missing HID or iotId is sent as an empty string.
        btnSave.onClick {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else  {
                subDevice?.let { device ->
                    val copy = device.copy()
                    copy.rainfallCorrectionParam = getRainfallCorrectionHex()
                    requirePresenter().saveSubDevice(Business.mHome?.HID ?: "", mainDevice?.iotId ?: "", copy)
                }
            }
        }

        rlRainfall.setOnClickListener(ZoomInClickListener(this, 4))

        wpRainfallCorrection.setOnValueChangedListener(object : OnValueChangedListener {
            override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
                // Passing true skips setting the picker, which already shows this value.
                rainfallValue = newVal.toInt()
                updateRainfallView(true)
            }
        })

        btnRainfallReset.onClick {
            // Reset passes false so the picker also moves to 0.
            rainfallValue = 0
            updateRainfallView(false)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")

        loadDevices()

        // Computed here because initViews relies on it to decide which controls to show.
        canEdit = (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
        originalParam = subDevice?.rainfallCorrectionParam ?: "00"

        // A stored value shorter than two characters falls back to "00", a 0% correction.
        if (originalParam.length < 2) {
            paramHex = "00"
        }

        if (originalParam.length >= 2) {
            paramHex = originalParam
        }

        try {
            // Only the first two hex digits are decoded. Values above 127 wrap to negative, so
            // "f6" gives 246 - 256 = -10, while "0a" gives 10.
            val hex = paramHex.substring(0, 2)
            rainfallValue = hex.toInt(16)
            // the first byte is a signed value
            if (rainfallValue > Byte.MAX_VALUE) {
                rainfallValue -= 256
            }

        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }


    override fun onResume() {
        super.onResume()
        // Each time the fragment resumes, this view is attached to the presenter again and both
        // devices are looked up afresh.
        requirePresenter().view = this
        loadDevices()
    }


    override fun initViews() {
        presenter = RainfallCorrectionPresenter()

        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)
        val llRainfall : LinearLayout = requireView().findViewById(R.id.llRainfall)
        rlRainfall = requireView().findViewById(R.id.rlRainfall)
        tvRainfallCorrection = requireView().findViewById(R.id.tvRainfallCorrection)
        ivChevron = requireView().findViewById(R.id.ivChevron1)
        tvRainfallValue = requireView().findViewById(R.id.tvRainfallValue)
        rlRainfallCorrection = requireView().findViewById(R.id.rlRainfallCorrection)
        wpRainfallCorrection = requireView().findViewById(R.id.wpRainfallCorrection)
        val tvRainfallUnit : TextView = requireView().findViewById(R.id.tvRainfallUnit)
        btnRainfallReset = requireView().findViewById(R.id.btnRainfallReset)

        val mColor = hostContext().themeColor(1)
        val mColorFilter = PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_IN)
        btnRainfallReset.colorFilter = mColorFilter

        tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_CORRECTION)
        tvRainfallCorrection.text = TextManager.TextLookup.getText(StringKey.DEVICE_RAINFALL_CALIBRATION)

        // Read-only users see only the value label: the picker row and the save button are hidden,
        // and the chevron is made invisible.
        if (!canEdit) {
            rlRainfallCorrection.visibility = View.GONE
            ivChevron.setImageResource(R.mipmap.img_chevron)
            btnSave.visibility = View.GONE
            ivChevron.visibility = View.INVISIBLE
        }

        // Puts the value decoded in onCreate into both the label and the picker.
        updateRainfallView(false)
    }


    /**
     * If the main device for mid or the sub-device at addr is missing, this finishes the host
     * activity and returns early.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)

        if (mainDevice == null) {
            activity?.finish()
            return
        }

        subDevice = Business.getSubDevice(mid, addr)

        if (subDevice == null) {
            activity?.finish()
            return
        }
    }


    /**
     * Encodes rainfallValue as a two-digit lowercase hex byte. For example, -10 and 0xFF is 246,
     * which gives "f6"; 5 gives "5", which is padded to "05".
     */
    fun getRainfallCorrectionHex() : String {
        val hex = (rainfallValue and 0xFF).toString(16)
        return if (hex.length == 1) '0' + hex
        else hex
    }

    /**
     * removeListener only decides whether the picker is updated: false sets both the label and the
     * picker, true sets just the label. Positive values get a plus sign, so 5 shows "+5%", -10
     * shows "-10%" and 0 shows "0%".
     */
    fun updateRainfallView(removeListener: Boolean) {
        tvRainfallValue.text = if (rainfallValue > 0) "+$rainfallValue%" else "$rainfallValue%"
        if (!removeListener) wpRainfallCorrection.setValue(rainfallValue.toString())
    }


    /**
     * Pops straight away, without the unsaved-changes check that the back button and back key
     * apply.
     */
    override fun onBack() {
        popBackStack()
    }


    override fun clearCache() {
        dataCache.clear()
    }


    override fun getLayoutId() : Int {
        return R.layout.fragment_rainfall_correction
    }


    /**
     * dataCache is emptied every time the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }


    /**
     * Compares the stored string with the current encoding, so moving the picker away and back to
     * the stored value counts as no change.
     */
    fun hasUnsavedChanges() : Boolean {
        return originalParam != getRainfallCorrectionHex()
    }


    companion object {

        const val DEFAULT_VALUE = 0
    }
}
