/*
 * Edits the auto-flush setting for one port of a sub-device and sends the result back as an event.
 * onCreate reads the port, an optional hex payload, the main device id and the sub-device address
 * from the arguments, and looks up the sub-device. initView unpacks the payload into the suspend
 * checkbox, a flag byte, the volume and the duration. onResume's refreshUi formats those values
 * for display. The dialogs opened from the rows change durationSeconds and volume through listener
 * classes, buildParamHex packs the current state back into the same layout, and saving posts a
 * changed payload over EventBus and pops the fragment.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.dialog.MiscUtils
import app.dialog.DurationPickerDialog
import app.dispatch2.DispatchTask
import app.helpers.AppUtils
import app.device.CommonUtils
import app.text.DecimalInputFilter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.util.ViewUtils
import app.irrigation.StartIrrigationCheckListener
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog
import org.greenrobot.eventbus.EventBus
import java.math.BigDecimal
import app.ui.ClickBinder

/**
 * initData binds clicks on views that initView assigns, so initView must have run before any of
 * those handlers fire.
 */
class HTV113FRF_V4AutoFlushingFragment : BaseFragment() {
    lateinit var backButton: ImageButton
    lateinit var titleText: TextView
    lateinit var saveButton: ImageButton
    lateinit var switchTitleText: TextView
    lateinit var startIrrigationCheckBox: CheckBox
    lateinit var durationLayout: RelativeLayout
    lateinit var durationTitleText: TextView
    lateinit var durationChevron: ImageView
    lateinit var durationText: TextView
    lateinit var volumeContainer: LinearLayout
    lateinit var volumeLayout: RelativeLayout
    lateinit var volumeTitleText: TextView
    lateinit var volumeText: TextView
    lateinit var volumeIcon: ImageView

    init {
        Business.getMHome()?.getTimeUnit()
    }

    var mainDeviceId: String = ""

    /**
     * Together with mainDeviceId, this picks the sub-device in refreshDevice; the value comes from
     * the "addr" argument.
     */
    var subDeviceAddr: Int = 1
    var port: Int = 1
    var subDevice: SubDevice? = null
    /**
     * Set only by initView. While it is false the volume row stays hidden and buildParamHex
     * encodes the volume as zero, whatever volume holds.
     */
    var volumeVisible: Boolean = false
    /**
     * The second payload byte. It is read in initView and written back unchanged by buildParamHex,
     * and nothing here edits it.
     */
    var flushFlag = 0
    /**
     * The payload passed in through the "data" argument, or empty when none was given. Saving
     * compares the freshly built payload against it to decide whether anything changed.
     */
    var dataParam = ""
    var parsedData = ""
    /**
     * Measured in seconds. Zero is displayed as "none" and blocks saving, and the payload encodes
     * only its low two bytes.
     */
    @JvmField var durationSeconds: Int = 60
    /**
     * The value that refreshUi labels with the litre unit. In the payload it is stored multiplied
     * by ten.
     */
    @JvmField var volume: Float = 500.0f

    override fun getLayoutId(): Int {
        return R.layout.fragment_htv113frf_v4_autoflushing
    }

    override fun initData() {
        ClickBinder.bind(backButton) {
            popBackStack()
        }
        ClickBinder.bind(saveButton) {
            // Saving sends when the built payload differs from the one passed in, or, with none
            // passed in, when the built payload is not all zeros.
            // Note that buildParamHex runs and logs on every evaluation.
            if (dataParam.length > 0 && dataParam != buildParamHex() || dataParam.isEmpty() && buildParamHex() != "0000000000000000") {
                // Zero volume or zero duration is refused with a hint, and nothing is sent.
                if (volume == 0.0f) {
                    UtilityHelper.dispatchResult(
                        TextManager.lookup,
                        StringKey.SET_WATER_THRESHOLD_HINT
                    )
                } else if (durationSeconds == 0) {
                    UtilityHelper.dispatchResult(
                        TextManager.lookup,
                        StringKey.DEVICE_FLUSH_DURATION_SHORT_HINT
                    )
                } else {
                    // The event is addressed by the settings fragment's name string. It carries
                    // the new payload as data1 and the port as data2, and the fragment closes
                    // after posting it.
                    val msg = UtilityHelper.createEventMsg(
                        "HTV113FRF_V4SettingsFragment"
                    )
                    msg.setAction(Action.UPDATE_AUTO_FLUSH)
                    msg.setData1(buildParamHex())
                    msg.setData2(port)
                    val s =
                        AppUtils.newBuilderWith("tempParam:").append(buildParamHex())
                            .toString()
                    Logger.logError(logTag, s)
                    EventBus.getDefault().post(msg)
                    popBackStack()
                }
            } else if (!startIrrigationCheckBox.isChecked()) {
                val builder2 = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager.lookup,
                    StringKey.LOW_HUMIDITY_IRR_ACTIVE_HINT,
                    builder2
                )
                builder2.dialog.setCancelable(false)
                builder2.setSingleButtonListener(
                    TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    AutoFlushingExitDialogListener(this@HTV113FRF_V4AutoFlushingFragment)
                )
                builder2.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
        }
        startIrrigationCheckBox.setOnCheckedChangeListener(StartIrrigationCheckListener(this))
        ClickBinder.bind(durationLayout) {
            // The duration and volume rows open their editors only while the checkbox is
            // unchecked; initView greys both values out when it is checked.
            if (!startIrrigationCheckBox.isChecked()) {
                val durationPickerDialog = DurationPickerDialog(appContext, durationSeconds)
                val text = TextManager.lookup.getText(StringKey.DEVICE_FLUSH_DERATION)
                durationPickerDialog.titleText.setText(text)
                // The picker starts at the current durationSeconds, and the confirmed value is
                // handled by AutoFlushingIntValueListener.
                durationPickerDialog.showWithConfirmListener(
                    AutoFlushingIntValueListener(
                        this@HTV113FRF_V4AutoFlushingFragment
                    )
                )
            }
        }
        ClickBinder.bind(volumeLayout) {
            if (!startIrrigationCheckBox.isChecked()) {
                val builder = WaterVolumeDialog.DialogBuilder(appContext)
                val text = TextManager.lookup.getText(StringKey.DEVICE_WATER_USAGE_THRESHOLD)
                builder.dialog.titleText.setText(text)
                builder.setInputHint(3, TextManager.lookup.getText(StringKey.WATER_USAGE_INPUT_HINT))
                builder.setValue(volume)
                // DecimalInputFilter is applied to the volume input. The dialog starts from the
                // current volume, and its confirm button goes to AutoFlushingVolumeDialogListener.
                builder.dialog.inputText.setFilters(arrayOf<InputFilter>(DecimalInputFilter()))
                builder.setConfirmButton(
                    TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    AutoFlushingVolumeDialogListener(this@HTV113FRF_V4AutoFlushingFragment)
                )
                val dialog: Dialog = builder.dialog
                dialog.show()
                // The DispatchTask is created with the dialog that is already showing and runs on
                // a new thread, not the UI thread.
                val task = DispatchTask(this@HTV113FRF_V4AutoFlushingFragment, 22, dialog)
                Thread(task).start()
            }
        }
        // The info icon only explains the threshold, in a non-cancelable hint, and changes no
        // state.
        ClickBinder.bind(volumeIcon) {
            val context: Context = appContext
            val builder = HintDialog.DialogBuilder(context)
            MiscUtils.showHintDialog(
                TextManager.lookup,
                StringKey.WATER_USAGE_THRESHOLD_HINT,
                builder
            )
            builder.dialog.setCancelable(false)
            CommonUtils.showHintDialog(StringKey.BUTTON_CONFIRM_TEXT, builder, false)
        }
    }

    override fun initView() {
        backButton = requireView().findViewById(R.id.btnBack)
        titleText = requireView().findViewById(R.id.tvTitle)
        saveButton = requireView().findViewById(R.id.btnSave)
        switchTitleText = requireView().findViewById(R.id.tvSwitchTitle)
        startIrrigationCheckBox = requireView().findViewById(R.id.cbStartIrrigation)
        durationLayout = requireView().findViewById(R.id.rlDuration)
        durationTitleText = requireView().findViewById(R.id.tvDurationTitle)
        durationChevron = requireView().findViewById(R.id.ivChevron2)
        durationText = requireView().findViewById(R.id.tvDuration)
        volumeContainer = requireView().findViewById(R.id.llVolume)
        volumeLayout = requireView().findViewById(R.id.rlVolume)
        volumeTitleText = requireView().findViewById(R.id.tvVolumeTitle)
        val ivChevron3: ImageView = requireView().findViewById(R.id.ivChevron3)
        volumeText = requireView().findViewById(R.id.tvVolume)
        volumeIcon = requireView().findViewById(R.id.ivVolume)
        setTextFromResult(TextManager.lookup, StringKey.DEVICE_AUTO_FLUSH, titleText)
        switchTitleText.setText(TextManager.lookup.getText(StringKey.COMMON_SUSPEND))
        durationTitleText.setText(TextManager.lookup.getText(StringKey.DEVICE_FLUSH_DERATION))
        volumeTitleText.setText(TextManager.lookup.getText(StringKey.DEVICE_WATER_USAGE_THRESHOLD))
        parsedData = dataParam
        // The payload is read only if it has at least 16 hex digits. Digits 0-1 hold the state
        // byte, 2-3 flushFlag, 4-11 the volume and 12-15 the duration.
        if (parsedData.length > 0 && parsedData.length >= 16) {
            try {
                val parseLong = parsedData.substring(0, 2).toLong(16)
                // A set bit 0 means active, so the box is checked only when that bit is clear. For
                // example, "01" leaves it unchecked and "00" checks it.
                startIrrigationCheckBox.setChecked((parseLong.toInt() and 1) != 1)
                flushFlag = parsedData.substring(2, 4).toLong(16).toInt()
                // Example: "88130000" parses to 0x88130000. Reversing its bytes gives 0x00001388 =
                // 5000, which becomes a volume of 500.0.
                val parseLong2 = parsedData.substring(4, 12).toLong(16)
                // 4-byte value stored little-endian, in tenths
                volume =
                    (((parseLong2 shr 8 and 255) shl 16 or ((parseLong2 and 255) shl 24) or ((parseLong2 shr 16 and 255) shl 8) or (parseLong2 shr 24)) and 4294967295L)
                        .toFloat() / 10.0f
                volumeText.setText(volume.toString())
                val parseLong3 = parsedData.substring(12, 16).toLong(16).toInt()
                // The two bytes are swapped. For example, "3c00" = 0x3C00 becomes 0x003C = 60
                // seconds.
                durationSeconds = parseLong3 shl 8 or (parseLong3 shr 8) and 65535
                durationText.setText(durationSeconds.toString())
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        // The volume row starts hidden and is shown by the rules below. If softVer is not a
        // number, the exception leaves it hidden.
        volumeContainer.setVisibility(View.GONE)
        try {
            val softVer = subDevice?.softVer?.toInt()
            val pcode = subDevice?.pcode
            val modelPcode = ProductModel.HTV113FRF_V4.pCode
            // For any other product code, or no sub-device at all, the row is shown only when
            // isSupportFlow is true.
            if (pcode == null || pcode != modelPcode) {
                if (subDevice?.isSupportFlow == true) {
                    volumeContainer.setVisibility(View.VISIBLE)
                    volumeVisible = true
                }
            } else if (!(softVer != null && softVer in 1..14) && !(softVer != null && softVer in 90..95)) {
                volumeContainer.setVisibility(View.VISIBLE)
                volumeVisible = true
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        // A checked box greys both values with the lighter colour, to match the rows being locked.
        if (startIrrigationCheckBox.isChecked()) {
            volumeText.setTextColor(appContext.resources.getColor(R.color.color_999999))
            durationText.setTextColor(appContext.resources.getColor(R.color.color_999999))
        } else {
            volumeText.setTextColor(appContext.resources.getColor(R.color.color_666666))
            durationText.setTextColor(appContext.resources.getColor(R.color.color_666666))
        }
    }

    /**
     * The activity is finished if either the main device or the sub-device is missing. Otherwise
     * subDevice is refreshed, and initView uses it to decide whether the volume row is visible.
     */
    fun refreshDevice() {
        if (Business.getMainDevice(mainDeviceId) == null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(mainDeviceId, subDeviceAddr)
        if (subDevice != null) {
            return
        }
        val activity = ReactViewUtils.getHomGarActivity(this)
        activity?.finish()
    }

    /**
     * Rebuilds the 16-hex-digit payload in the layout initView reads. Example: unchecked,
     * flushFlag 0, volume 500.0 visible, 60 s gives "0100881300003c00". Digits come out in
     * lowercase.
     */
    fun buildParamHex(): String {
        val buffer = StringBuffer()
        buffer.append(padHex((if (startIrrigationCheckBox.isChecked()) 0L else 1L).toString(16), 1))
        buffer.append(padHex(flushFlag.toLong().toString(16), 1))
        var j: Long = 0
        if (volumeVisible) {
            // The volume times ten is truncated toward zero, so 12.34 becomes 123.
            j = 0 + (volume * 10).toLong()
        }
        buffer.append(
            padHex(
                ((((j shr 8 and 255) shl 16) or ((j and 255) shl 24) or ((j shr 16 and 255) shl 8) or (j shr 24)) and 4294967295L).toString(
                    16
                ), 4
            )
        )
        // Only the low two bytes of durationSeconds are encoded, swapped. For example, 60 encodes
        // as "3c00".
        val i = durationSeconds
        buffer.append(
            padHex(
                ((((i shl 8) or (i shr 8)) and 65535).toLong()).toString(16),
                2
            )
        )
        Logger.logError(logTag, "tempParam:$buffer")
        return buffer.toString()
    }

    /**
     * Left-pads with '0' to byteCount*2 digits, so padHex("3c", 2) gives "003c". A longer string
     * makes the loop run zero times and comes back unchanged.
     */
    fun padHex(hex: String, byteCount: Int): String {
        var s = hex
        if (s.length != byteCount * 2) {
            var str = ""
            val length = (byteCount * 2) - s.length
            var i = 0
            while (i < length) {
                str = ViewUtils.appendChar(str, '0')
                i++
            }
            s = UtilityHelper.concat2(str, s)
        }
        return s
    }

    /**
     * Called from onResume. It replaces the raw numbers that initView put into both text views
     * with unit-labelled text.
     */
    fun refreshUi() {
        refreshDevice()
        val text: String
        val i = durationSeconds
        // A duration equal to DEFAULT_INT, which is zero, is shown as "none".
        if (i == DEFAULT_INT) {
            setTextFromResult(TextManager.lookup, StringKey.DEVICE_BAT_NONE, durationText)
        } else {
            // Seconds are cut to whole minutes and split into hours and minutes. For example, 3900
            // s is 65 min, giving 1 hour plus 5 minutes. Any value under 60 s, such as 45, yields
            // an empty label.
            val i2 = i / 60
            val i3 = i2 % 60
            val i4 = i2 / 60
            val s = if (i4 > 0) {
                val singleBuilder =
                    (StringBuilder()).append("")
                        .append(i4)
                AppUtils.appendMappedName(
                    TextManager.lookup,
                    StringKey.TIME_HOUR_S,
                    singleBuilder
                )
            } else {
                ""
            }
            val builder: StringBuilder = AppUtils.newBuilderWith(s)

            if (i3 > 0) {
                val intBuilder = UtilityHelper.intToBuilder(i3)
                text = AppUtils.appendMappedName(
                    TextManager.lookup,
                    StringKey.TIME_MINUTE_S,
                    intBuilder
                )
            } else {
                text = ""
            }

            durationText.setText(
                builder.append(text)
                    .toString()
            )
        }
        val text2: String
        val f2 = volume
        // A zero volume is shown as "none".
        if (f2 == 0.0f) {
            text2 = TextManager.lookup.getText(StringKey.DEVICE_BAT_NONE)
        } else {
            val mHome = Business.getMHome()
            if (mHome != null && mHome.getVolumeUnit() == 0) {
                // Volume unit 0 means litres. A whole number is appended as a float, so 500 shows
                // as "500.0" followed by the litre label.
                text2 = if (volume == java.lang.Math.floor(volume.toDouble()).toFloat()) {
                    val singleBuilder =
                        (StringBuilder()).append(
                            volume
                        )
                    AppUtils.appendMappedName(
                        TextManager.lookup,
                        StringKey.UNIT_CAPACITY_L,
                        singleBuilder
                    )
                } else {
                    // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so 12.35 becomes 12.4.
                    val singleBuilder =
                        (StringBuilder()).append(
                            BigDecimal(volume.toString()).setScale(
                                1,
                                4
                            )
                        )
                    AppUtils.appendMappedName(
                        TextManager.lookup,
                        StringKey.UNIT_CAPACITY_L,
                        singleBuilder
                    )
                }

            } else {
                // litres to US gallons
                val singleBuilder =
                    (StringBuilder())
                        .append(
                            BigDecimal(
                                (volume * 0.2642f).toString()
                            )
                                .setScale(1, 4).toFloat()
                        )
                // Any other unit, or no home at all, shows gallons rounded half-up to one decimal.
                // For example, 500 L times 0.2642 gives 132.1.
                text2 = AppUtils.appendMappedName(
                    TextManager.lookup,
                    StringKey.UNIT_CAPACITY_GAL,
                    singleBuilder
                )
            }
        }
        volumeText.setText(text2)
    }

    /**
     * All four arguments are read here, before the views are built. initView parses dataParam, and
     * refreshDevice needs mainDeviceId and subDeviceAddr.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        port = requireArguments().getInt("port")
        dataParam = requireArguments().getString("data", "")
        mainDeviceId = requireArguments().getString("MID", "")
        subDeviceAddr = requireArguments().getInt("addr")
        Logger.logError(
            logTag, "param:$dataParam"
        )
        refreshDevice()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the device lookup and the formatted labels are refreshed
        // each time the fragment comes back to the foreground.
        refreshUi()
    }

    companion object {
        const val DEFAULT_INT = 0
    }
}
