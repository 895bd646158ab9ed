/*
 * Shows a home's units for time, temperature, length, air pressure, volume and date, and lets a
 * user whose home has owner or rightCode equal to 1 change them; all but time are saved as one
 * four-character hex code. initView reads the stored code from Business.mSettingHome into
 * unitFlags and dateFormatCode, and fills the labels from the home's separate unit fields.
 * initData wires the rows so each selection dialog rewrites its bits in unitFlags, or sets
 * dateFormatCode for dates. isModified rebuilds the code from those two fields and compares it
 * with the stored one; the back button, the back key and the save button all consult it.
 * saveSettings in the companion posts the new code through the presenter, which onResume must
 * already have linked to this view.
 */
package com.lorrotor.homgar.ui.fragment.home

import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.consumer.ResultConsumer
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DateFormat
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.DayMonthYearSlashClick
import com.lorrotor.homgar.ui.widget.dialog.UnpaddedDayMonthYearClick
import com.lorrotor.homgar.ui.widget.dialog.UnpaddedMonthDayYearClick
import com.lorrotor.homgar.ui.widget.dialog.MonthDayYearSlashClick
import com.lorrotor.homgar.ui.widget.dialog.YearMonthDaySlashClick
import com.lorrotor.homgar.ui.widget.dialog.DayMonthYearDashClick
import com.lorrotor.homgar.ui.widget.dialog.MonthDayYearDashClick
import com.lorrotor.homgar.ui.widget.dialog.YearMonthDayDashClick
import com.lorrotor.homgar.ui.widget.dialog.DayMonthYearDotClick
import com.lorrotor.homgar.ui.widget.dialog.MonthDayYearDotClick
import com.lorrotor.homgar.ui.widget.dialog.YearMonthDayDotClick
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.UnitSelectDialog
import contract.HomeSettingView
import app.ui.onClick
import org.greenrobot.eventbus.Subscribe
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import consumer.ErrorConsumer
import presenter.HomeSettingPresenter
import helper.CommonHelper
import utils.DateFormatUtil
import app.dialog.MiscUtils
import app.text.TextManager
import text.StringKey
import java.util.Locale

/**
 * Acts as the HomeSettingView of its HomeSettingPresenter; initView creates the presenter and
 * onResume links it back to this fragment.
 */
class UnitSettingsFragment : BaseMvpFragment<HomeSettingPresenter>(), HomeSettingView {
    // Hex string: first byte holds the unit flags, second byte the date format id
    var unitCode = ""
    /**
     * Packed unit choices from the first two hex characters of unitCode. Bit 1 (0x02) is
     * temperature, bit 2 (0x04) length, bit 4 (0x10) volume, and bits 5 and 6 (0x60) an air
     * pressure index from 0 to 2. Bit 7 (0x80) is set by saveSettings from the date pattern, and
     * other bits are kept as loaded. For example, 0x24 means Celsius, inches, litres and inHg.
     */
    @JvmField var unitFlags = 0
    /**
     * Date format id from the third and fourth hex characters of unitCode. The date dialog's rows
     * set it, and it is written back as two hex digits, so id 13 becomes "0d" before uppercasing.
     */
    @JvmField var dateFormatCode = 0

    /**
     * Localised labels filled in initView; reading any of them before initView runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var unit24H: String
    lateinit var unit12H: String
    lateinit var unitCelsius: String
    lateinit var unitFahrenheit: String
    lateinit var unitLenMm: String
    lateinit var unitLenIn: String
    lateinit var unitAirPressureMPA: String
    lateinit var unitAirPressureInHg: String
    lateinit var unitAirPressureMmHg: String
    lateinit var unitVolumeL: String
    lateinit var unitVolumeGal: String

    /**
     * Bound in initView by findViewById on requireView(), so they are only usable once the
     * fragment's view exists.
     */
    lateinit var tvTitle: TextView
    lateinit var tvTemperature: TextView
    lateinit var tvTime: TextView
    lateinit var tvAirPressure: TextView
    lateinit var tvAirPressureTitle: TextView
    lateinit var tvLength: TextView
    lateinit var tvLengthTitle: TextView
    lateinit var tvTemperatureTitle: TextView
    lateinit var tvTimeTitle: TextView
    lateinit var tvVolume: TextView
    lateinit var tvVolumeTitle: TextView
    lateinit var tvDate: TextView
    lateinit var tvDateTitle: TextView
    
    /**
     * Checked means the 24-hour label is shown.
     */
    lateinit var cbTime: CheckBox
    
    /**
     * Edit chevrons, hidden or shown together with btnSave according to the owner and rightCode
     * check.
     */
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron3: ImageView
    lateinit var ivChevron4: ImageView
    lateinit var ivChevron5: ImageView
    lateinit var ivChevron6: ImageView
    
    lateinit var btnBack: ImageButton
    lateinit var btnSave: ImageButton
    
    /**
     * Rows whose clicks open a selection dialog for their unit.
     */
    lateinit var rlAirPressure: RelativeLayout
    lateinit var rlLength: RelativeLayout
    lateinit var rlTemperature: RelativeLayout
    lateinit var rlVolume: RelativeLayout
    lateinit var rlDate: RelativeLayout

    /**
     * initView looks up every view by id in this layout.
     */
    override fun getLayoutId2(): Int {
        return R.layout.fragment_home_unit_settings
    }

    /**
     * Attaches all listeners. Each row handler returns early unless mSettingHome is present and
     * its owner or rightCode equals 1. Users without that right can therefore look at the units
     * but not open any dialog, and a null mSettingHome makes row clicks do nothing.
     */
    override fun initData() {
        // With unsaved changes, only a user with edit rights is asked to save or discard.
        // Otherwise, and also when nothing changed or mSettingHome is null, the back stack is
        // popped and any edits are dropped.
        btnBack.onClick {
            if (isModified()) {
                if (Business.mSettingHome != null) {
                    val isOwner = Business.mSettingHome?.owner == 1
                    val hasRight = Business.mSettingHome?.rightCode == 1
                    if (!isOwner && !hasRight) {
                        popBackStack()
                    } else {
                        // Discard dismisses the dialog and pops the back stack; Save hands off to
                        // saveSettings.
                        val builder = HintDialog.DialogBuilder(appContext)
                        MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.SAVE_HINT, builder)
                        with(builder) {
                            setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                                it.dismiss()
                                popBackStack()
                            }
                            setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)) {
                                saveSettings(this@UnitSettingsFragment)
                            }
                            fitHintGravity(false).show()
                        }
                    }
                } else {
                    popBackStack()
                }
            } else {
                popBackStack()
            }
        }

        btnSave.onClick {
            saveSettings(this@UnitSettingsFragment)
        }

        // The label only changes on a user press, because isPressed is false when isChecked is set
        // from code. The choice is never written into unitFlags, so it has no effect on isModified
        // or on the saved code.
        cbTime.setOnCheckedChangeListener { switchCompat, isChecked ->
            if (switchCompat.isPressed) {
                if (isChecked) {
                    tvTime.text = unit24H
                } else {
                    tvTime.text = unit12H
                }
            }
        }

        // The four unit rows share this rights guard and differ only in the bits they read and
        // write.
        rlTemperature.onClick {
            if (Business.mSettingHome != null) {
                val isOwner = Business.mSettingHome?.owner == 1
                val hasRight = Business.mSettingHome?.rightCode == 1
                if (!isOwner && !hasRight) {
                    return@onClick
                }
                UnitSelectDialog.DialogBuilder(appContext).run {
                    // Preselects bit 1: 0 for Celsius, 1 for Fahrenheit.
                    val unitIndex = unitFlags shr 1 and 1
                    setOptions(unitIndex, unitCelsius, unitFahrenheit)
                    setItemClickListener {
                        tvTemperature.text = if (it == 0) unitCelsius else unitFahrenheit
                        // The 0xfd mask clears only bit 1, keeping bit 0 and all the others, then
                        // the chosen index goes into bit 1. Flags 0x22 with Celsius (0) give 0x20,
                        // and 0x20 with Fahrenheit (1) give 0x22.
                        unitFlags = (unitFlags and 0x1) or (unitFlags and 0xfd) or (it shl 1)
                    }
                    dialog.show()
                }
            }
        }

        rlLength.onClick {
            if (Business.mSettingHome != null) {
                val isOwner = Business.mSettingHome?.owner == 1
                val hasRight = Business.mSettingHome?.rightCode == 1
                if (!isOwner && !hasRight) {
                    return@onClick
                }
                UnitSelectDialog.DialogBuilder(appContext).run {
                    // Preselects bit 2: 0 for millimetres, 1 for inches.
                    val unitIndex = unitFlags shr 2 and 1
                    setOptions(unitIndex, unitLenMm, unitLenIn)
                    setItemClickListener {
                        tvLength.text = if (it == 0) unitLenMm else unitLenIn
                        // The 0xfb mask clears only bit 2, so choosing inches (1) on 0x20 gives
                        // 0x24.
                        unitFlags = (unitFlags and 0x1) or (unitFlags and 0xfb) or (it shl 2)
                    }
                    dialog.show()
                }
            }
        }

        rlAirPressure.onClick {
            if (Business.mSettingHome != null) {
                val isOwner = Business.mSettingHome?.owner == 1
                val hasRight = Business.mSettingHome?.rightCode == 1
                if (!isOwner && !hasRight) {
                    return@onClick
                }
                UnitSelectDialog.DialogBuilder(appContext).run {
                    // Two-bit index from bits 5 and 6, matching the order of the three options
                    // passed next.
                    val unitIndex = unitFlags shr 5 and 3
                    setOptions(unitIndex, unitAirPressureMPA, unitAirPressureInHg, unitAirPressureMmHg)
                    setItemClickListener {
                        // Any index other than 0 or 1 shows the mmHg label.
                        tvAirPressure.text = when (it) {
                            0 -> unitAirPressureMPA
                            1 -> unitAirPressureInHg
                            else -> unitAirPressureMmHg
                        }
                        // Together the two masks keep every bit except 5 and 6 (0x9f), then the
                        // index is shifted into them. For example, 0x24 with mmHg (2) gives 0x04
                        // or 0x40, which is 0x44.
                        unitFlags = (unitFlags and 0x1f) or (unitFlags and 0x9f) or (it shl 5)
                    }
                    dialog.show()
                }
            }
        }

        rlVolume.onClick {
            if (Business.mSettingHome != null) {
                val isOwner = Business.mSettingHome?.owner == 1
                val hasRight = Business.mSettingHome?.rightCode == 1
                if (!isOwner && !hasRight) {
                    return@onClick
                }
                UnitSelectDialog.DialogBuilder(appContext).run {
                    // Preselects bit 4: 0 for litres, 1 for gallons.
                    val unitIndex = unitFlags shr 4 and 1
                    setOptions(unitIndex, unitVolumeL, unitVolumeGal)
                    setItemClickListener {
                        tvVolume.text = if (it == 0) unitVolumeL else unitVolumeGal
                        // The masks leave every bit except bit 4, so choosing gallons on 0x44
                        // gives 0x54.
                        unitFlags = (unitFlags and 0xf) or (unitFlags and 0xef) or (it shl 4)
                    }
                    dialog.show()
                }
            }
        }

        // Same rights guard as the unit rows, but the choice goes into dateFormatCode rather than
        // unitFlags.
        rlDate.onClick {
            if (Business.mSettingHome != null) {
                val isOwner = Business.mSettingHome?.owner == 1
                val hasRight = Business.mSettingHome?.rightCode == 1
                if (!isOwner && !hasRight) {
                    return@onClick
                }
                // The dialog is filled by hand: for each entry in dateFormats it shows a row with
                // that entry's text and a selection mark.
                val builder = UnitSelectDialog.DialogBuilder(appContext)
                val selectedId = dateFormatCode
                // The ids are not contiguous (2, 6 and 7 are absent), so a row's position differs
                // from its id. The mark compares ids, so a dateFormatCode of 8 marks the sixth
                // row.
                val list = ArrayList<DateFormat>()
                list.add(DateFormat(0, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_0)))
                list.add(DateFormat(1, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_1)))
                list.add(DateFormat(3, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_3)))
                list.add(DateFormat(4, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_4)))
                list.add(DateFormat(5, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_5)))
                list.add(DateFormat(8, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_8)))
                list.add(DateFormat(9, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_9)))
                list.add(DateFormat(10, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_10)))
                list.add(DateFormat(11, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_11)))
                list.add(DateFormat(12, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_12)))
                list.add(DateFormat(13, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_13)))
                builder.dateFormats = list
                // Show one row per format and mark the currently selected one
                if (list.size >= 1) {
                    builder.dialog.value1Layout.visibility = View.VISIBLE
                    builder.dialog.value1Text.setText(builder.buildDateTitle(builder.dateFormats[0].format), TextView.BufferType.SPANNABLE)
                    if (selectedId == builder.dateFormats[0].id) {
                        builder.dialog.select1Image.visibility = View.VISIBLE
                    } else {
                        builder.dialog.select1Image.visibility = View.INVISIBLE
                    }
                }
                // Each block shows row k only when the list holds at least k entries; with the
                // eleven entries built above, all eleven rows appear.
                if (builder.dateFormats.size >= 2) {
                    builder.dialog.value2Layout.visibility = View.VISIBLE
                    builder.dialog.value2Text.setText(builder.buildDateTitle(builder.dateFormats[1].format), TextView.BufferType.SPANNABLE)
                    if (selectedId == builder.dateFormats[1].id) {
                        builder.dialog.select2Image.visibility = View.VISIBLE
                    } else {
                        builder.dialog.select2Image.visibility = View.INVISIBLE
                    }
                }
                if (builder.dateFormats.size >= 3) {
                    builder.dialog.value3Layout.visibility = View.VISIBLE
                    builder.dialog.value3Text.setText(builder.buildDateTitle(builder.dateFormats[2].format), TextView.BufferType.SPANNABLE)
                    if (selectedId == builder.dateFormats[2].id) {
                        builder.dialog.select3Image.visibility = View.VISIBLE
                    } else {
                        builder.dialog.select3Image.visibility = View.INVISIBLE
                    }
                }
                if (builder.dateFormats.size >= 4) {
                    builder.dialog.value4Layout.visibility = View.VISIBLE
                    builder.dialog.value4Text.setText(builder.buildDateTitle(builder.dateFormats[3].format), TextView.BufferType.SPANNABLE)
                    if (selectedId == builder.dateFormats[3].id) {
                        builder.dialog.select4Image.visibility = View.VISIBLE
                    } else {
                        builder.dialog.select4Image.visibility = View.INVISIBLE
                    }
                }
                if (builder.dateFormats.size >= 5) {
                    builder.dialog.value5Layout.visibility = View.VISIBLE
                    builder.dialog.value5Text.setText(builder.buildDateTitle(builder.dateFormats[4].format), TextView.BufferType.SPANNABLE)
                    if (selectedId == builder.dateFormats[4].id) {
                        builder.dialog.select5Image.visibility = View.VISIBLE
                    } else {
                        builder.dialog.select5Image.visibility = View.INVISIBLE
                    }
                }
                if (builder.dateFormats.size >= 6) {
                    builder.dialog.value6Layout.visibility = View.VISIBLE
                    builder.dialog.value6Text.setText(builder.buildDateTitle(builder.dateFormats[5].format), TextView.BufferType.SPANNABLE)
                    if (selectedId == builder.dateFormats[5].id) {
                        builder.dialog.select6Image.visibility = View.VISIBLE
                    } else {
                        builder.dialog.select6Image.visibility = View.INVISIBLE
                    }
                }
                if (builder.dateFormats.size >= 7) {
                    builder.dialog.value7Layout.visibility = View.VISIBLE
                    builder.dialog.value7Text.setText(builder.buildDateTitle(builder.dateFormats[6].format), TextView.BufferType.SPANNABLE)
                    if (selectedId == builder.dateFormats[6].id) {
                        builder.dialog.select7Image.visibility = View.VISIBLE
                    } else {
                        builder.dialog.select7Image.visibility = View.INVISIBLE
                    }
                }
                if (builder.dateFormats.size >= 8) {
                    builder.dialog.value8Layout.visibility = View.VISIBLE
                    builder.dialog.value8Text.setText(builder.buildDateTitle(builder.dateFormats[7].format), TextView.BufferType.SPANNABLE)
                    if (selectedId == builder.dateFormats[7].id) {
                        builder.dialog.select8Image.visibility = View.VISIBLE
                    } else {
                        builder.dialog.select8Image.visibility = View.INVISIBLE
                    }
                }
                if (builder.dateFormats.size >= 9) {
                    builder.dialog.value9Layout.visibility = View.VISIBLE
                    builder.dialog.value9Text.setText(builder.buildDateTitle(builder.dateFormats[8].format), TextView.BufferType.SPANNABLE)
                    if (selectedId == builder.dateFormats[8].id) {
                        builder.dialog.select9Image.visibility = View.VISIBLE
                    } else {
                        builder.dialog.select9Image.visibility = View.INVISIBLE
                    }
                }
                if (builder.dateFormats.size >= 10) {
                    builder.dialog.value10Layout.visibility = View.VISIBLE
                    builder.dialog.value10Text.setText(builder.buildDateTitle(builder.dateFormats[9].format), TextView.BufferType.SPANNABLE)
                    if (selectedId == builder.dateFormats[9].id) {
                        builder.dialog.select10Image.visibility = View.VISIBLE
                    } else {
                        builder.dialog.select10Image.visibility = View.INVISIBLE
                    }
                }
                if (builder.dateFormats.size >= 11) {
                    builder.dialog.value11Layout.visibility = View.VISIBLE
                    builder.dialog.value11Text.setText(builder.buildDateTitle(builder.dateFormats[10].format), TextView.BufferType.SPANNABLE)
                    if (selectedId == builder.dateFormats[10].id) {
                        builder.dialog.select11Image.visibility = View.VISIBLE
                    } else {
                        builder.dialog.select11Image.visibility = View.INVISIBLE
                    }
                }
                // Row handlers call this with a format id. It updates the label and
                // dateFormatCode, which isModified and saveSettings then read; each handler class
                // decides which id it passes.
                val onSelected: (Int) -> Unit = {
                    tvDate.text = DateFormatUtil.dateFormatOf(it).format
                    dateFormatCode = it
                }
                // A handler is bound to each of the eleven rows whatever the size checks above
                // decided.
                builder.dialog.value1Layout.onClick(DayMonthYearSlashClick(builder, onSelected))
                builder.dialog.value2Layout.onClick(MonthDayYearSlashClick(builder, onSelected))
                builder.dialog.value3Layout.onClick(YearMonthDaySlashClick(builder, onSelected))
                builder.dialog.value4Layout.onClick(DayMonthYearDashClick(builder, onSelected))
                builder.dialog.value5Layout.onClick(MonthDayYearDashClick(builder, onSelected))
                builder.dialog.value6Layout.onClick(YearMonthDayDashClick(builder, onSelected))
                builder.dialog.value7Layout.onClick(DayMonthYearDotClick(builder, onSelected))
                builder.dialog.value8Layout.onClick(MonthDayYearDotClick(builder, onSelected))
                builder.dialog.value9Layout.onClick(YearMonthDayDotClick(builder, onSelected))
                builder.dialog.value10Layout.onClick(UnpaddedDayMonthYearClick(builder, onSelected))
                builder.dialog.value11Layout.onClick(UnpaddedMonthDayYearClick(builder, onSelected))
                builder.dialog.show()
            }
        }
    }

    /**
     * Creates the presenter, binds the views and labels, then decodes the stored unit code. The
     * labels come from mSettingHome's separate unit fields, while the dialogs preselect from
     * unitFlags, so both must agree for the screen to look consistent.
     */
    override fun initView() {
        presenter = HomeSettingPresenter()
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvTemperature = requireView().findViewById(R.id.tvTemperature)
        tvTime = requireView().findViewById(R.id.tvTime)
        tvAirPressure = requireView().findViewById(R.id.tvAirPressure)
        tvAirPressureTitle = requireView().findViewById(R.id.tvAirPressureTitle)
        tvLength = requireView().findViewById(R.id.tvLength)
        tvLengthTitle = requireView().findViewById(R.id.tvLengthTitle)
        tvTemperatureTitle = requireView().findViewById(R.id.tvTemperatureTitle)
        tvTimeTitle = requireView().findViewById(R.id.tvTimeTitle)
        tvVolume = requireView().findViewById(R.id.tvVolume)
        tvVolumeTitle = requireView().findViewById(R.id.tvVolumeTitle)
        tvDate = requireView().findViewById(R.id.tvDate)
        tvDateTitle = requireView().findViewById(R.id.tvDateTitle)

        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        ivChevron4 = requireView().findViewById(R.id.ivChevron4)
        ivChevron5 = requireView().findViewById(R.id.ivChevron5)
        ivChevron6 = requireView().findViewById(R.id.ivChevron6)

        cbTime = requireView().findViewById(R.id.cbTime)
        
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSave = requireView().findViewById(R.id.btnSave)

        rlAirPressure = requireView().findViewById(R.id.rlAirPressure)
        rlLength = requireView().findViewById(R.id.rlLength)
        rlTemperature = requireView().findViewById(R.id.rlTemperature)
        requireView().findViewById<RelativeLayout>(R.id.rlTime)
        rlVolume = requireView().findViewById(R.id.rlVolume)
        rlDate = requireView().findViewById(R.id.rlDate)

        unit24H = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_24H)
        unit12H = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_12H)
        unitCelsius = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_CELSIUS)
        unitFahrenheit = TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        unitLenMm = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MM)
        unitLenIn = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_IN)
        unitAirPressureMPA = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
        unitAirPressureInHg = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
        unitAirPressureMmHg = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
        unitVolumeL = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_L)
        unitVolumeGal = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_GALLON)

        // With no home, or a null unit, the code falls back to "0000": all flags zero and date
        // format 0.
        unitCode = Business.mSettingHome?.unit ?: "0000"
        // Right-padding keeps the substring calls in range. A stored "2" becomes "20", so
        // unitFlags is 0x20, and then "2000", so dateFormatCode is 0. An empty string yields zeros
        // for both.
        while (unitCode.length < 2) {
            unitCode += '0'
        }
        // Parses the first two characters as hex, so "2A05" gives 0x2A (42). A non-hex character
        // makes toInt(16) throw NumberFormatException.
        unitFlags = unitCode.substring(0, 2).toInt(16)

        while (unitCode.length < 4) {
            unitCode += '0'
        }
        // For "2A05" this gives 5.
        dateFormatCode = unitCode.substring(2, 4).toInt(16)

        // A timeUnit of 0 means 24-hour; any other value, or a missing home, shows 12-hour.
        if (Business.mSettingHome?.timeUnit == 0) {
            tvTime.text = unit24H
            cbTime.isChecked = true
        } else {
            tvTime.text = unit12H
            cbTime.isChecked = false
        }

        // When mSettingHome is null none of these comparisons are true, so the labels show
        // Fahrenheit, inches, mmHg and gallons.
        if (Business.mSettingHome?.temperatureUnit == 0) {
            tvTemperature.text = unitCelsius
        } else {
            tvTemperature.text = unitFahrenheit
        }

        if (Business.mSettingHome?.lengthUnit == 0) {
            tvLength.text = unitLenMm
        } else {
            tvLength.text = unitLenIn
        }

        if (Business.mSettingHome?.airPressureUnit == 0) {
            tvAirPressure.text = unitAirPressureMPA
        } else {
            if (Business.mSettingHome?.airPressureUnit == 1) {
                tvAirPressure.text = unitAirPressureInHg
            } else {
                tvAirPressure.text = unitAirPressureMmHg
            }
        }

        if (Business.mSettingHome?.volumeUnit == 0) {
            tvVolume.text = unitVolumeL
        } else {
            tvVolume.text = unitVolumeGal
        }

        tvDate.text = DateFormatUtil.dateFormatOf(Business.mSettingHome?.dateFormat).format

        // Both inequalities hold when mSettingHome is null, since null != 1, so with no home the
        // chevrons and save button are hidden as well.
        if (Business.mSettingHome?.owner != 1 && Business.mSettingHome?.rightCode != 1) {
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            ivChevron4.visibility = View.INVISIBLE
            ivChevron5.visibility = View.INVISIBLE
            ivChevron6.visibility = View.INVISIBLE
            btnSave.visibility = View.INVISIBLE
        }
    }

    /**
     * EventBus handler for an UPDATE_HOME_FRAGMENT message whose tag CommonHelper.tagEquals
     * matches against "msg" and "multi". It re-applies the edit right to the checkbox, chevrons
     * and save button from the current mSettingHome. Unlike initView, it also shows the controls
     * again when the right is present.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (CommonHelper.tagEquals(msg, "msg", "multi") && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            cbTime.isEnabled = Business.mSettingHome?.owner == 1 || Business.mSettingHome?.rightCode == 1

            if (Business.mSettingHome?.owner == 1 || Business.mSettingHome?.rightCode == 1) {
                ivChevron2.visibility = View.VISIBLE
                ivChevron3.visibility = View.VISIBLE
                ivChevron4.visibility = View.VISIBLE
                ivChevron5.visibility = View.VISIBLE
                ivChevron6.visibility = View.VISIBLE
                btnSave.visibility = View.VISIBLE
            } else {
                ivChevron2.visibility = View.INVISIBLE
                ivChevron3.visibility = View.INVISIBLE
                ivChevron4.visibility = View.INVISIBLE
                ivChevron5.visibility = View.INVISIBLE
                ivChevron6.visibility = View.INVISIBLE
                btnSave.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Handles only the back key and consumes it by returning true; every other key returns false.
     * Unlike btnBack, this path asks to save whenever isModified is true, without checking owner
     * or rightCode.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            
            if(isModified()) {
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.SAVE_HINT, builder)
                with(builder) {
                    setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                        it.dismiss()
                        popBackStack()
                    }
                    setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)) {
                        saveSettings(this@UnitSettingsFragment)
                    }
                    fitHintGravity(false).show()
                }
                return true
            }
            popBackStack()
            return true
        }
        return false
    }

    /**
     * Rebuilds the code from unitFlags and dateFormatCode, each left-padded to two hex digits, and
     * compares it with the stored code without regard to case. For example, unitFlags 0x4 with
     * date 5 gives "0405", which matches a stored "0405" or "04" padded to "0400" only if the date
     * is 0.
     */
    fun isModified(): Boolean {
        var modifyCode = unitFlags.toString(16)
        while (modifyCode.length < 2) {
            modifyCode = '0' + modifyCode
        }
        var dateCode = dateFormatCode.toString(16)
        while (dateCode.length < 2) {
            dateCode = '0' + dateCode
        }
        modifyCode += dateCode

        // The home's unit as last stored (a save stores it) is compared, padded as when the screen
        // opened, so a saved change no longer counts.
        return (Business.mSettingHome?.unit ?: unitCode).padEnd(4, '0').uppercase(Locale.ENGLISH) != modifyCode.uppercase(Locale.ENGLISH)
    }

    /**
     * Links the presenter to this view. saveSettings dereferences presenter.view with !!, so
     * saving before the first onResume would throw. The titles and the checkbox's enabled state
     * are refreshed on every resume.
     */
    override fun onResume() {
        super.onResume()
        
        presenter.view = this
        tvTitle.text = TextManager.TextLookup.getText(StringKey.HOME_SETTINGS_UNIT)
        tvTimeTitle.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_TIME)
        tvTemperatureTitle.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE)
        tvLengthTitle.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_LENGTH)
        tvAirPressureTitle.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_AIR_PRESSURE)
        tvVolumeTitle.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_VOLUME)
        tvDateTitle.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE)

        cbTime.isEnabled = Business.mSettingHome?.owner == 1 || Business.mSettingHome?.rightCode == 1
    }

    /**
     * Leaves at once, without the isModified prompt that onKeyDown and btnBack show.
     */
    override fun onBackPressed() {
        popBackStack()
    }

    companion object {
        /**
         * Static, so btnSave and both dialogs' Save listeners can call it with the fragment. With
         * no change it just leaves the screen; otherwise it adjusts bit 0x80, encodes the code and
         * sends it.
         */
        @JvmStatic
        fun saveSettings(fragment: UnitSettingsFragment) {
            // This runs before bit 0x80 is adjusted, so a change to that bit alone never triggers
            // a request.
            if (!fragment.isModified()) {
                fragment.popBackStack()
            } else {
                // indexOf returns -1 for a missing letter. A pattern such as dd/MM/yyyy (d at 0, M
                // at 3) sets 0x80, and yyyy-MM-dd (M at 5, d at 8) clears it. A pattern with M but
                // no d sets it, and one with neither letter clears it.
                val dateFormat = DateFormatUtil.dateFormatOf(fragment.dateFormatCode)
                // Bit 0x80 marks formats where the day comes before the month
                if (dateFormat.format.indexOf("d") <
                    dateFormat.format.indexOf("M")) {
                    fragment.unitFlags = fragment.unitFlags or 0x80
                } else {
                    fragment.unitFlags = fragment.unitFlags and 0x7f
                }
                // Left-pads to two hex digits, so 0x84 gives "84" and 0x4 gives "04".
                var unitCode = fragment.unitFlags.toString(16)
                while (unitCode.length < 2) {
                    unitCode = '0' + unitCode
                }
                var dateCode = fragment.dateFormatCode.toString(16)
                while (dateCode.length < 2) {
                    dateCode = '0' + dateCode
                }
                val mac = fragment.presenter
                val hid = Business.mSettingHome?.hid
                // Uppercased, so flags 0xa4 with date 13 give "A40D", the same case isModified
                // compares.
                val code = (unitCode + dateCode).uppercase(Locale.ENGLISH)

                // Shows loading on the presenter's view, when one is attached, before the request
                // is built.
                mac.view?.showLoading()
                // The body is {"hid": hid, "unit": code} sent as UTF-8 JSON; org.json leaves out
                // the hid key when hid is null.
                val jsonObject = JSONObject()
                jsonObject.put("hid", hid)
                jsonObject.put("unit", code)
                val body = jsonObject.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                // The call is tied to the view's lifecycle through bindLifecycle, whose !! needs
                // presenter.view to be set. Success goes to ResultConsumer, together with the code
                // that was sent, and failure goes to ErrorConsumer; each consumer receives its own
                // number.
                mac.client.setHome(body).configuration()
                    .`as`(mac.view!!.bindLifecycle())
                    .subscribe(ResultConsumer(mac, 10, code), ErrorConsumer(mac, 11))
            }
        }
    }
}
