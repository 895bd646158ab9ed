/*
 * Shows and edits the measurement units of the home held in Business.mSettingHome: time,
 * temperature, length, air pressure, volume and date format. initViews reads the home's unit
 * string, splitting it into a flags byte and a date-format id, and shows the current choices.
 * bindEvents opens a selection dialog for each row, and the save button packs the two values back
 * into a four-hex-digit code and sends it to the server through the presenter. onResume must
 * attach this fragment as the presenter's view before save runs, because the request dereferences
 * mView with !!. Editing is only offered when the home's owner or rightCode equals 1.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.drawable.StateListDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DateFormat
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.DateFormatItemClick0
import com.lorrotor.homgar.ui.widget.dialog.DateFormatItemClick1
import com.lorrotor.homgar.ui.widget.dialog.DateFormatItemClick2
import com.lorrotor.homgar.ui.widget.dialog.DateFormatItemClick3
import com.lorrotor.homgar.ui.widget.dialog.DateFormatItemClick4
import com.lorrotor.homgar.ui.widget.dialog.DateFormatItemClick5
import com.lorrotor.homgar.ui.widget.dialog.DateFormatItemClick6
import com.lorrotor.homgar.ui.widget.dialog.DateFormatItemClick7
import com.lorrotor.homgar.ui.widget.dialog.DateFormatItemClick8
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.UnitSelectDialog
import common.ToastHolder
import app.device.mvp.UnitSettingsView
import ui.setOnClick
import org.greenrobot.eventbus.Subscribe
import text.StringKey
import app.text.TextManager
import app.dialog.CheckedChangeListener
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import mvp.PresenterErrorCallback
import presenter.PresenterSuccessCallback
import presenter.UnitSettingsPresenter
import theme.ThemeColors

/**
 * Every handler repeats the same rights test: the home must be non-null and have owner == 1 or
 * rightCode == 1. When it fails, the unit rows ignore clicks, the chevrons and save button are
 * hidden, and cbTime is disabled.
 */
class UnitSettingsFragment : BaseMvpFragment<UnitSettingsPresenter>(), UnitSettingsView {

    companion object {
        const val REQUEST_TARGET = 0
    }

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
    lateinit var cbTime: CheckBox
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron3: ImageView
    lateinit var ivChevron4: ImageView
    lateinit var ivChevron5: ImageView
    lateinit var ivChevron6: ImageView
    lateinit var btnBack: ImageButton
    lateinit var btnSave: ImageButton
    lateinit var rlAirPressure: RelativeLayout
    lateinit var rlLength: RelativeLayout
    lateinit var rlTemperature: RelativeLayout
    lateinit var rlVolume: RelativeLayout
    lateinit var rlDate: RelativeLayout

    /**
     * These unit labels are looked up once in initViews. They are reused both as the displayed
     * values and as the items offered in the selection dialogs.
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
     * The unit string as loaded, right-padded to at least four characters. It is the baseline that
     * isUnitChanged compares against and is never rewritten after a save.
     */
    var unitCode: String = ""
    /**
     * Parsed from the first two hex digits of unitCode. Save sets bit 0x80 when the chosen date
     * format puts the day before the month and clears it otherwise.
     */
    var unitFlags: Int = 0
    /**
     * Parsed from the third and fourth hex digits of unitCode. It is the id passed to
     * ToastHolder.getDateFormat and marked as selected in the date dialog.
     */
    var dateFormatId: Int = 0

    /**
     * Reacts only to messages whose msg is "multi" with action UPDATE_HOME_FRAGMENT. It re-applies
     * the rights test so that the checkbox, chevrons and save button follow changes to the home's
     * permissions while the screen is open.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.msg != "multi") return
        when (msg.action) {
            Action.UPDATE_HOME_FRAGMENT -> {
                val isChecked = Business.mSettingHome != null &&
                    (Business.mSettingHome!!.owner == 1 || Business.mSettingHome!!.rightCode == 1)
                cbTime.isEnabled = isChecked
                // INVISIBLE rather than GONE keeps the hidden icons' space, so row layouts do not
                // shift when rights change.
                val visibility = if (Business.mSettingHome != null &&
                    (Business.mSettingHome!!.owner == 1 || Business.mSettingHome!!.rightCode == 1)
                ) View.VISIBLE else View.INVISIBLE
                ivChevron2.visibility = visibility
                ivChevron3.visibility = visibility
                ivChevron4.visibility = visibility
                ivChevron5.visibility = visibility
                ivChevron6.visibility = visibility
                btnSave.visibility = visibility
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The save handler calls presenter.mView!!.bindAutoDispose(), so this assignment must have
        // happened before the first save click.
        mPresenter.mView = this
        // Titles are reassigned on every resume. Only cbTime's enabled state is refreshed here;
        // the chevrons and save button keep whatever initViews or dealMsg last set.
        tvTitle.setText(TextManager.TextLookup.getText(StringKey.HOME_SETTINGS_UNIT))
        tvTimeTitle.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_TIME)
        tvTemperatureTitle.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE)
        tvLengthTitle.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_LENGTH)
        tvAirPressureTitle.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_AIR_PRESSURE)
        tvVolumeTitle.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_VOLUME)
        tvDateTitle.text = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE)
        val isChecked = Business.mSettingHome != null &&
            (Business.mSettingHome!!.owner == 1 || Business.mSettingHome!!.rightCode == 1)
        cbTime.isEnabled = isChecked
    }

    override fun bindEvents() {
        // With unsaved changes and edit rights, a discard confirmation is shown. In every other
        // case the screen closes at once.
        btnBack.setOnClick {
            if (isUnitChanged()) {
                if (Business.mSettingHome != null &&
                    (Business.mSettingHome!!.owner == 1 || Business.mSettingHome!!.rightCode == 1)
                ) {
                    val dialogBuilder = HintDialog.DialogBuilder(getHostContext())
                    dialogBuilder.setTitle(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                    dialogBuilder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                        dialog.dismiss()
                        // The dialog is dismissed before popping, so it does not outlive the
                        // fragment's back-stack entry.
                        popBackStack()
                    }
                    dialogBuilder.create().show()
                } else {
                    popBackStack()
                }
            } else {
                popBackStack()
            }
        }
        // When nothing differs from the loaded code, save just closes the screen without sending a
        // request.
        btnSave.setOnClick {
            if (isUnitChanged()) {
                val dateFormat = ToastHolder.getDateFormat(dateFormatId)
                // indexOf returns -1 when the letter is absent. For a format such as "dd/MM/yyyy",
                // "d" is at 0 and "M" at 3, so the day-first bit is set.
                val index = dateFormat.format.indexOf("d")
                val index2 = dateFormat.format.indexOf("M")
                // 日在月之前时置最高位
                if (index < index2) {
                    // This writes into the field itself, so the bit also counts in later
                    // isUnitChanged checks even if the request fails.
                    unitFlags = unitFlags or 0x80
                } else {
                    unitFlags = unitFlags and 0x7F
                }
                // Hex digits are left-padded to two. For example, unitFlags 0x85 gives "85" and
                // dateFormatId 3 gives "3", which becomes "03", so the code is "8503".
                val sb = StringBuilder(Integer.toString(unitFlags, 16))
                while (sb.length < 2) {
                    sb.insert(0, '0')
                }
                val sb2 = StringBuilder(Integer.toString(dateFormatId, 16))
                while (sb2.length < 2) {
                    sb2.insert(0, '0')
                }
                val presenter = mPresenter
                val hid = Business.mSettingHome?.hid
                val unitCode = sb.toString() + sb2.toString()
                // Loading is shown before the request is built; the callbacks receive the
                // presenter and are left to end it.
                presenter.mView?.showLoading()
                val jsonObject = JSONObject()
                jsonObject.put("HID", Business.mSettingHome?.hid)
                jsonObject.put("unit", unitCode)
                // The body is a JSON object carrying the home's HID and the new four-digit unit
                // code.
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    jsonObject.toString()
                )
                // The subscription is bound to the view's auto-dispose scope. The success callback
                // is given the new unitCode along with the presenter.
                presenter.client.setHome(body).configuration()
                    .`as`(presenter.mView!!.bindAutoDispose())
                    .subscribe(PresenterSuccessCallback(5, presenter, unitCode), PresenterErrorCallback(presenter, 20))
            } else {
                popBackStack()
            }
        }
        // The 24h/12h switch is a checkbox rather than a dialog. Whether a user can toggle it
        // depends on isEnabled, which is set from the rights test.
        cbTime.setOnCheckedChangeListener(CheckedChangeListener(this, 1))
        rlTemperature.setOnClick {
            if (Business.mSettingHome != null &&
                (Business.mSettingHome!!.owner == 1 || Business.mSettingHome!!.rightCode == 1)
            ) {
                val dialogBuilder = UnitSelectDialog.DialogBuilder(getHostContext())
                // Item order matters to TemperatureUnitListener, which receives this fragment so
                // the choice can be applied to it.
                dialogBuilder.setItems(arrayOf(unitCelsius, unitFahrenheit))
                dialogBuilder.setOnSelectListener(TemperatureUnitListener(this@UnitSettingsFragment))
                dialogBuilder.dialog.show()
            }
        }
        rlLength.setOnClick {
            if (Business.mSettingHome != null &&
                (Business.mSettingHome!!.owner == 1 || Business.mSettingHome!!.rightCode == 1)
            ) {
                val dialogBuilder = UnitSelectDialog.DialogBuilder(getHostContext())
                dialogBuilder.setItems(arrayOf(unitLenMm, unitLenIn))
                dialogBuilder.setOnSelectListener(LengthUnitListener(this@UnitSettingsFragment))
                dialogBuilder.dialog.show()
            }
        }
        rlAirPressure.setOnClick {
            if (Business.mSettingHome != null &&
                (Business.mSettingHome!!.owner == 1 || Business.mSettingHome!!.rightCode == 1)
            ) {
                val dialogBuilder = UnitSelectDialog.DialogBuilder(getHostContext())
                // Air pressure is the only unit here with three choices, matching the three-way
                // branch in initViews.
                dialogBuilder.setItems(arrayOf(unitAirPressureMPA, unitAirPressureInHg, unitAirPressureMmHg))
                dialogBuilder.setOnSelectListener(AirPressureUnitListener(this@UnitSettingsFragment))
                dialogBuilder.dialog.show()
            }
        }
        rlVolume.setOnClick {
            if (Business.mSettingHome != null &&
                (Business.mSettingHome!!.owner == 1 || Business.mSettingHome!!.rightCode == 1)
            ) {
                val dialogBuilder = UnitSelectDialog.DialogBuilder(getHostContext())
                dialogBuilder.setItems(arrayOf(unitVolumeL, unitVolumeGal))
                dialogBuilder.setOnSelectListener(VolumeUnitListener(this@UnitSettingsFragment))
                dialogBuilder.dialog.show()
            }
        }
        rlDate.setOnClick {
            if (Business.mSettingHome != null &&
                (Business.mSettingHome!!.owner == 1 || Business.mSettingHome!!.rightCode == 1)
            ) {
                val dialogBuilder = UnitSelectDialog.DialogBuilder(getHostContext())
                // The current id is captured before the dialog is built; the check marks reflect
                // this value.
                val currentId = dateFormatId
                // List positions and ids differ: ids 2, 6 and 7 are not offered, so position 2
                // holds id 3 and position 8 holds id 11. If dateFormatId is one of the missing
                // ids, no row gets a check mark.
                dialogBuilder.dateFormats = arrayListOf(
                    DateFormat(0, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_0)),
                    DateFormat(1, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_1)),
                    DateFormat(3, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_3)),
                    DateFormat(4, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_4)),
                    DateFormat(5, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_5)),
                    DateFormat(8, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_8)),
                    DateFormat(9, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_9)),
                    DateFormat(10, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_10)),
                    DateFormat(11, TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_DATE_FORMAT_11))
                )
                // Each of the nine fixed rows shows its entry's format text through formatText as
                // a spannable, so the list must keep exactly nine entries.
                dialogBuilder.dialog.tvItem0.setText(dialogBuilder.formatText(dialogBuilder.dateFormats[0].format), TextView.BufferType.SPANNABLE)
                dialogBuilder.dialog.tvItem1.setText(dialogBuilder.formatText(dialogBuilder.dateFormats[1].format), TextView.BufferType.SPANNABLE)
                dialogBuilder.dialog.tvItem2.setText(dialogBuilder.formatText(dialogBuilder.dateFormats[2].format), TextView.BufferType.SPANNABLE)
                dialogBuilder.dialog.tvItem3.setText(dialogBuilder.formatText(dialogBuilder.dateFormats[3].format), TextView.BufferType.SPANNABLE)
                dialogBuilder.dialog.tvItem4.setText(dialogBuilder.formatText(dialogBuilder.dateFormats[4].format), TextView.BufferType.SPANNABLE)
                dialogBuilder.dialog.tvItem5.setText(dialogBuilder.formatText(dialogBuilder.dateFormats[5].format), TextView.BufferType.SPANNABLE)
                dialogBuilder.dialog.tvItem6.setText(dialogBuilder.formatText(dialogBuilder.dateFormats[6].format), TextView.BufferType.SPANNABLE)
                dialogBuilder.dialog.tvItem7.setText(dialogBuilder.formatText(dialogBuilder.dateFormats[7].format), TextView.BufferType.SPANNABLE)
                dialogBuilder.dialog.tvItem8.setText(dialogBuilder.formatText(dialogBuilder.dateFormats[8].format), TextView.BufferType.SPANNABLE)
                // Rows are matched by id, not by position, so only the row whose DateFormat id
                // equals currentId shows its check.
                dialogBuilder.dialog.ivCheck0.visibility = if (currentId == dialogBuilder.dateFormats[0].id) View.VISIBLE else View.INVISIBLE
                dialogBuilder.dialog.ivCheck1.visibility = if (currentId == dialogBuilder.dateFormats[1].id) View.VISIBLE else View.INVISIBLE
                dialogBuilder.dialog.ivCheck2.visibility = if (currentId == dialogBuilder.dateFormats[2].id) View.VISIBLE else View.INVISIBLE
                dialogBuilder.dialog.ivCheck3.visibility = if (currentId == dialogBuilder.dateFormats[3].id) View.VISIBLE else View.INVISIBLE
                dialogBuilder.dialog.ivCheck4.visibility = if (currentId == dialogBuilder.dateFormats[4].id) View.VISIBLE else View.INVISIBLE
                dialogBuilder.dialog.ivCheck5.visibility = if (currentId == dialogBuilder.dateFormats[5].id) View.VISIBLE else View.INVISIBLE
                dialogBuilder.dialog.ivCheck6.visibility = if (currentId == dialogBuilder.dateFormats[6].id) View.VISIBLE else View.INVISIBLE
                dialogBuilder.dialog.ivCheck7.visibility = if (currentId == dialogBuilder.dateFormats[7].id) View.VISIBLE else View.INVISIBLE
                dialogBuilder.dialog.ivCheck8.visibility = if (currentId == dialogBuilder.dateFormats[8].id) View.VISIBLE else View.INVISIBLE
                // All nine rows share one listener bound to this fragment. Each row has its own
                // click class that is given the builder and this listener.
                val listener = DateFormatListener(this@UnitSettingsFragment)
                dialogBuilder.dialog.rlItem0.setOnClick(DateFormatItemClick0(dialogBuilder, listener))
                dialogBuilder.dialog.rlItem1.setOnClick(DateFormatItemClick1(dialogBuilder, listener))
                dialogBuilder.dialog.rlItem2.setOnClick(DateFormatItemClick2(dialogBuilder, listener))
                dialogBuilder.dialog.rlItem3.setOnClick(DateFormatItemClick3(dialogBuilder, listener))
                dialogBuilder.dialog.rlItem4.setOnClick(DateFormatItemClick4(dialogBuilder, listener))
                dialogBuilder.dialog.rlItem5.setOnClick(DateFormatItemClick5(dialogBuilder, listener))
                dialogBuilder.dialog.rlItem6.setOnClick(DateFormatItemClick6(dialogBuilder, listener))
                dialogBuilder.dialog.rlItem7.setOnClick(DateFormatItemClick7(dialogBuilder, listener))
                dialogBuilder.dialog.rlItem8.setOnClick(DateFormatItemClick8(dialogBuilder, listener))
                dialogBuilder.dialog.show()
            }
        }
    }

    override fun initViews() {
        // The presenter is created here, and its view is attached later in onResume.
        mPresenter = UnitSettingsPresenter()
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
        val rlTime: RelativeLayout = requireView().findViewById(R.id.rlTime)
        rlVolume = requireView().findViewById(R.id.rlVolume)
        rlDate = requireView().findViewById(R.id.rlDate)

        // Each state set names both checked and enabled, so exactly one of the four entries
        // matches any checkbox state. The checked images are loaded through ThemeColors, while the
        // unchecked ones come straight from the context.
        val stateListDrawable = StateListDrawable()
        stateListDrawable.addState(
            intArrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled),
            getHostContext().getDrawable(R.mipmap.img_plan_check_off)
        )
        stateListDrawable.addState(
            intArrayOf(android.R.attr.state_checked, android.R.attr.state_enabled),
            ThemeColors.getDrawable(getHostContext(), R.mipmap.img_plan_check_on)
        )
        stateListDrawable.addState(
            intArrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled),
            getHostContext().getDrawable(R.mipmap.img_plan_check_off_disable)
        )
        stateListDrawable.addState(
            intArrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled),
            ThemeColors.getDrawable(getHostContext(), R.mipmap.img_plan_check_on_disable)
        )
        cbTime.background = stateListDrawable

        unit24H = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_24H)
        unit12H = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_12H)
        unitCelsius = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_CELSIUS)
        unitFahrenheit = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_FAHRENHEIT)
        unitLenMm = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MM)
        unitLenIn = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_IN)
        unitAirPressureMPA = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_PA)
        unitAirPressureInHg = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_INHG)
        unitAirPressureMmHg = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG)
        unitVolumeL = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_L)
        unitVolumeGal = TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_UNIT_GALLON)

        // A home with no unit string, or no home at all, starts from "0000", which gives flags 0
        // and date-format id 0.
        unitCode = Business.mSettingHome?.unit ?: "0000"

        // unitFlags: unitCode前两位
        while (unitCode.length < 2) {
            // Padding is added on the right, so a one-character code "5" becomes "50", giving
            // unitFlags 0x50.
            unitCode += '0'
        }
        val unitLowHex = unitCode.substring(0, 2)
        // toInt(16) throws NumberFormatException if these two characters are not hex digits.
        unitFlags = unitLowHex.toInt(16)

        // dateFormatId: unitCode第三、四位
        while (unitCode.length < 4) {
            unitCode += '0'
        }
        val unitHighHex = unitCode.substring(2, 4)
        // For example, "8503" gives unitFlags 0x85 and dateFormatId 3.
        dateFormatId = unitHighHex.toInt(16)

        // With no home, timeUnit is null and therefore not 0, so the 12h label shows and the box
        // is unchecked. The other units likewise fall to their non-zero labels.
        if (Business.mSettingHome?.timeUnit == 0) {
            tvTime.text = unit24H
            cbTime.isChecked = true
        } else {
            tvTime.text = unit12H
            cbTime.isChecked = false
        }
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
        // Here 0 maps to the first label and 1 to inHg; any other value, including null, shows
        // mmHg.
        if (Business.mSettingHome?.airPressureUnit == 0) {
            tvAirPressure.text = unitAirPressureMPA
        } else if (Business.mSettingHome?.airPressureUnit == 1) {
            tvAirPressure.text = unitAirPressureInHg
        } else {
            tvAirPressure.text = unitAirPressureMmHg
        }
        if (Business.mSettingHome?.volumeUnit == 0) {
            tvVolume.text = unitVolumeL
        } else {
            tvVolume.text = unitVolumeGal
        }
        // The date label comes from the home's dateFormat field, not from the dateFormatId parsed
        // out of the unit string above.
        tvDate.text = ToastHolder.getDateFormat(Business.mSettingHome?.dateFormat).format

        // Users with edit rights keep the chevrons and save button as the layout defines them;
        // everyone else has them hidden.
        if (Business.mSettingHome != null &&
            (Business.mSettingHome!!.owner == 1 || Business.mSettingHome!!.rightCode == 1)
        ) {
            return
        }
        ivChevron2.visibility = View.INVISIBLE
        ivChevron3.visibility = View.INVISIBLE
        ivChevron4.visibility = View.INVISIBLE
        ivChevron5.visibility = View.INVISIBLE
        ivChevron6.visibility = View.INVISIBLE
        btnSave.visibility = View.INVISIBLE
    }

    /**
     * Rebuilds the code from the current fields with the same padding as save and compares it to
     * the loaded string. Loaded "0503" with no edits rebuilds as "0503" and returns false.
     */
    fun isUnitChanged(): Boolean {
        val sb = StringBuilder(Integer.toString(unitFlags, 16))
        while (sb.length < 2) {
            sb.insert(0, '0')
        }
        val sb2 = StringBuilder(Integer.toString(dateFormatId, 16))
        while (sb2.length < 2) {
            sb2.insert(0, '0')
        }
        val unitCode = sb.toString() + sb2.toString()
        return this.unitCode != unitCode
    }

    /**
     * Part of UnitSettingsView. It closes the screen, the same way save does when nothing has
     * changed.
     */
    override fun onSaveFinished() {
        popBackStack()
    }

    /**
     * Unlike the back button, the hardware back key shows the discard dialog whenever the units
     * differ, without checking edit rights.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isUnitChanged()) {
                val dialogBuilder = HintDialog.DialogBuilder(getHostContext())
                dialogBuilder.setTitle(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                dialogBuilder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                dialogBuilder.create().show()
            } else {
                popBackStack()
            }
            // Returning true marks the back key as handled, so the default back behaviour does not
            // run as well; other keys return false and are passed on.
            return true
        }
        return false
    }

    /**
     * The layout must contain every id looked up in initViews, because each lookup is stored in a
     * non-null lateinit field.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_home_unit_settings
    }
}
