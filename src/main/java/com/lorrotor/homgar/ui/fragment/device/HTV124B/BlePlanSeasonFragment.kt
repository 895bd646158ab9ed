/*
 * Shows and edits a twelve-month seasonal adjustment for one port of a sub device, with one
 * percentage per month. onCreate reads the member id, address and port from the arguments.
 * initView binds the views and builds the month and warning lists in January-to-December order.
 * onResume decodes the device's stored hex season string into seasonValues and draws it, and
 * initData wires the clicks according to the home's edit rights. A save is checked against the
 * gateway, the online state and maxPercent, then passed to BlePlanPresenter, and onRefresh leaves
 * the screen.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.BlePlanPresenter
import app.device.mvp.ParamUpdateView
import app.device.CommonUtils
import app.dialog.MiscUtils
import app.percent.PercentSelectListener
import permission.PermissionHelper
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.PercentSelectDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import org.greenrobot.eventbus.Subscribe
import listener.bindClick

/**
 * Implements ParamUpdateView so BlePlanPresenter, which receives this fragment as its view in
 * onResume, can report back through onRefresh and onRainDelaySelected.
 */
class BlePlanSeasonFragment : BaseMvpFragment<BlePlanPresenter>(), ParamUpdateView {

    /**
     * Filled from the arguments in onCreate. memberId and addr select the main device and sub
     * device in every Business lookup here, and port selects which of the sub device's season
     * strings is read.
     */
    private var memberId = ""
    private var addr = 0
    private var port = 1
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    /**
     * Hex text of the season values. isModified compares it with the device's stored string, and
     * saveSeasonPlan writes it into the copy it sends. An empty value makes isModified report no
     * change. It is public, so code outside this class can set it along with seasonValues.
     */
    var seasonParam = ""
    /**
     * One byte per month, with January at index 0. Every read masks with and 255, so values from
     * 128 to 255, which are held as negative bytes, come back positive.
     */
    var seasonValues: ByteArray? = null
    /**
     * Created on first use by showPercentDialog and reused for every month.
     */
    private var percentDialog: PercentSelectDialog? = null
    /**
     * Upper limit for a month's value. onResume and the UPDATE_HOME_FRAGMENT event replace it with
     * the sub device's maxSeasonMultiple. Any month above it is flagged in red and blocks saving.
     */
    private var maxPercent = 256
    /**
     * Text colour for months above maxPercent.
     */
    private val errorColor = Color.parseColor("#F53F3F")

    /**
     * Filled in initView in January-to-December order, so the list index, the seasonValues index
     * and the index passed to showPercentDialog all name the same month.
     */
    private val monthTextViews = ArrayList<TextView>()
    /**
     * Kept in the same order as monthTextViews. refreshMonthViews shows icon i only while month i
     * is over the limit.
     */
    private val warningIcons = ArrayList<ImageView>()

    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSave: ImageButton
    private lateinit var tvSeasonHint: TextView

    private lateinit var llJanuary: LinearLayout
    private lateinit var tvJanuaryTitle: TextView
    private lateinit var tvJanuary: TextView
    private lateinit var llFebruary: LinearLayout
    private lateinit var tvFebruaryTitle: TextView
    private lateinit var tvFebruary: TextView
    private lateinit var llMarch: LinearLayout
    private lateinit var tvMarchTitle: TextView
    private lateinit var tvMarch: TextView
    private lateinit var llApril: LinearLayout
    private lateinit var tvAprilTitle: TextView
    private lateinit var tvApril: TextView
    private lateinit var llMay: LinearLayout
    private lateinit var tvMayTitle: TextView
    private lateinit var tvMay: TextView
    private lateinit var llJune: LinearLayout
    private lateinit var tvJuneTitle: TextView
    private lateinit var tvJune: TextView
    private lateinit var llJuly: LinearLayout
    private lateinit var tvJulyTitle: TextView
    private lateinit var tvJuly: TextView
    private lateinit var llAugust: LinearLayout
    private lateinit var tvAugustTitle: TextView
    private lateinit var tvAugust: TextView
    private lateinit var llSeptember: LinearLayout
    private lateinit var tvSeptemberTitle: TextView
    private lateinit var tvSeptember: TextView
    private lateinit var llOctober: LinearLayout
    private lateinit var tvOctoberTitle: TextView
    private lateinit var tvOctober: TextView
    private lateinit var llNovember: LinearLayout
    private lateinit var tvNovemberTitle: TextView
    private lateinit var tvNovember: TextView
    private lateinit var llDecember: LinearLayout
    private lateinit var tvDecemberTitle: TextView
    private lateinit var tvDecember: TextView

    private lateinit var ivWarning1: ImageView
    private lateinit var ivWarning2: ImageView
    private lateinit var ivWarning3: ImageView
    private lateinit var ivWarning4: ImageView
    private lateinit var ivWarning5: ImageView
    private lateinit var ivWarning6: ImageView
    private lateinit var ivWarning7: ImageView
    private lateinit var ivWarning8: ImageView
    private lateinit var ivWarning9: ImageView
    private lateinit var ivWarning10: ImageView
    private lateinit var ivWarning11: ImageView
    private lateinit var ivWarning12: ImageView

    /**
     * Visible only to users who may edit; initData sets them.
     */
    private lateinit var ivChevron1: ImageView
    private lateinit var ivChevron2: ImageView
    private lateinit var ivChevron3: ImageView
    private lateinit var ivChevron4: ImageView
    private lateinit var ivChevron5: ImageView
    private lateinit var ivChevron6: ImageView
    private lateinit var ivChevron7: ImageView
    private lateinit var ivChevron8: ImageView
    private lateinit var ivChevron9: ImageView
    private lateinit var ivChevron10: ImageView
    private lateinit var ivChevron11: ImageView
    private lateinit var ivChevron12: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns 0 when addr or port is missing from the arguments, and that 0 replaces
        // the field defaults.
        memberId = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so the presenter created in initView has this
        // fragment as its view before any save request.
        presenter.view = this
        // Labels are set here so that each time the screen is shown they come from TextManager's
        // current lookup.
        tvTitle.text = TextManager.lookup.getText(StringKey.PLAN_SEASONAL_ADJUSTMENT)
        tvJanuaryTitle.text = TextManager.lookup.getText(StringKey.MONTH_JANUARY)
        tvFebruaryTitle.text = TextManager.lookup.getText(StringKey.MONTH_FEBRUARY)
        tvMarchTitle.text = TextManager.lookup.getText(StringKey.MONTH_MARCH)
        tvAprilTitle.text = TextManager.lookup.getText(StringKey.MONTH_APRIL)
        tvMayTitle.text = TextManager.lookup.getText(StringKey.MONTH_MAY)
        tvJuneTitle.text = TextManager.lookup.getText(StringKey.MONTH_JUNE)
        tvJulyTitle.text = TextManager.lookup.getText(StringKey.MONTH_JULY)
        tvAugustTitle.text = TextManager.lookup.getText(StringKey.MONTH_AUGUST)
        tvSeptemberTitle.text = TextManager.lookup.getText(StringKey.MONTH_SEPTEMBER)
        tvOctoberTitle.text = TextManager.lookup.getText(StringKey.MONTH_OCTOBER)
        tvNovemberTitle.text = TextManager.lookup.getText(StringKey.MONTH_NOVEMBER)
        tvDecemberTitle.text = TextManager.lookup.getText(StringKey.MONTH_DECEMBER)

        // The placeholders in the description are filled with fixed numbers, not with values read
        // from the device.
        var hintText = TextManager.lookup.getText(StringKey.PLAN_SEASONAL_FUNC_DESC_CONTROLLER)
        hintText = hintText.replace("[min_percent]", "10")
        hintText = hintText.replace("[max_percent]", "200")
        hintText = hintText.replace("[max_hour]", "12")
        tvSeasonHint.text = hintText

        // If either device can't be found, the hosting activity is finished and the rest is
        // skipped, so seasonValues keeps its previous value.
        mainDevice = Business.getMainDevice(memberId)
        if (mainDevice == null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
            return
        }
        val device = Business.getSubDevice(memberId, addr)
        subDevice = device
        if (device == null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
            return
        }
        // A null stored string becomes empty and falls through to the defaults below.
        seasonParam = device.getSeasonParam(port) ?: ""
        // One hex byte per month; without a valid stored value every month starts at 100 %
        val values = if (seasonParam.length != 0 && seasonParam.length == 24) {
            // Twenty-four hex characters give twelve bytes, one per month.
            val parsed = ByteArray(seasonParam.length / 2)
            for (i in parsed.indices) {
                // Each month takes two characters. For i = 3 the slice is characters 6 and 7. A
                // slice of C8 parses to 200, is stored as byte -56, and reads back as 200 through
                // and 255.
                val substring = seasonParam.substring(i * 2, (i * 2) + 1 + 1)
                parsed[i] = (substring.toInt(16) and 255).toByte()
            }
            parsed
        } else {
            // The same two-character decoding, applied to a built-in string when the stored value
            // is missing or has the wrong length.
            val defaults = ByteArray(12)
            for (i in defaults.indices) {
                val substring = "646464646464646464646464".substring(i * 2, (i * 2) + 1 + 1)
                defaults[i] = (substring.toInt(16) and 255).toByte()
            }
            defaults
        }
        seasonValues = values
        // The per-device limit is read before drawing so the warnings use it. refreshMonthViews
        // also depends on initView having filled the view lists.
        maxPercent = device.maxSeasonMultiple
        refreshMonthViews()
    }

    override fun initView() {
        // onResume uses the presenter and the views bound here. Reading a lateinit view before
        // this runs throws.
        presenter = BlePlanPresenter()
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnSave = requireView().findViewById(R.id.btnSave)
        tvSeasonHint = requireView().findViewById(R.id.tvSeasonHint)

        llJanuary = requireView().findViewById(R.id.llJanuary)
        tvJanuaryTitle = requireView().findViewById(R.id.tvJanuaryTitle)
        tvJanuary = requireView().findViewById(R.id.tvJanuary)
        llFebruary = requireView().findViewById(R.id.llFebruary)
        tvFebruaryTitle = requireView().findViewById(R.id.tvFebruaryTitle)
        tvFebruary = requireView().findViewById(R.id.tvFebruary)
        llMarch = requireView().findViewById(R.id.llMarch)
        tvMarchTitle = requireView().findViewById(R.id.tvMarchTitle)
        tvMarch = requireView().findViewById(R.id.tvMarch)
        llApril = requireView().findViewById(R.id.llApril)
        tvAprilTitle = requireView().findViewById(R.id.tvAprilTitle)
        tvApril = requireView().findViewById(R.id.tvApril)
        llMay = requireView().findViewById(R.id.llMay)
        tvMayTitle = requireView().findViewById(R.id.tvMayTitle)
        tvMay = requireView().findViewById(R.id.tvMay)
        llJune = requireView().findViewById(R.id.llJune)
        tvJuneTitle = requireView().findViewById(R.id.tvJuneTitle)
        tvJune = requireView().findViewById(R.id.tvJune)
        llJuly = requireView().findViewById(R.id.llJuly)
        tvJulyTitle = requireView().findViewById(R.id.tvJulyTitle)
        tvJuly = requireView().findViewById(R.id.tvJuly)
        llAugust = requireView().findViewById(R.id.llAugust)
        tvAugustTitle = requireView().findViewById(R.id.tvAugustTitle)
        tvAugust = requireView().findViewById(R.id.tvAugust)
        llSeptember = requireView().findViewById(R.id.llSeptember)
        tvSeptemberTitle = requireView().findViewById(R.id.tvSeptemberTitle)
        tvSeptember = requireView().findViewById(R.id.tvSeptember)
        llOctober = requireView().findViewById(R.id.llOctober)
        tvOctoberTitle = requireView().findViewById(R.id.tvOctoberTitle)
        tvOctober = requireView().findViewById(R.id.tvOctober)
        llNovember = requireView().findViewById(R.id.llNovember)
        tvNovemberTitle = requireView().findViewById(R.id.tvNovemberTitle)
        tvNovember = requireView().findViewById(R.id.tvNovember)
        llDecember = requireView().findViewById(R.id.llDecember)
        tvDecemberTitle = requireView().findViewById(R.id.tvDecemberTitle)
        tvDecember = requireView().findViewById(R.id.tvDecember)

        ivWarning1 = requireView().findViewById(R.id.ivWarning1)
        ivWarning2 = requireView().findViewById(R.id.ivWarning2)
        ivWarning3 = requireView().findViewById(R.id.ivWarning3)
        ivWarning4 = requireView().findViewById(R.id.ivWarning4)
        ivWarning5 = requireView().findViewById(R.id.ivWarning5)
        ivWarning6 = requireView().findViewById(R.id.ivWarning6)
        ivWarning7 = requireView().findViewById(R.id.ivWarning7)
        ivWarning8 = requireView().findViewById(R.id.ivWarning8)
        ivWarning9 = requireView().findViewById(R.id.ivWarning9)
        ivWarning10 = requireView().findViewById(R.id.ivWarning10)
        ivWarning11 = requireView().findViewById(R.id.ivWarning11)
        ivWarning12 = requireView().findViewById(R.id.ivWarning12)

        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        ivChevron3 = requireView().findViewById(R.id.ivChevron3)
        ivChevron4 = requireView().findViewById(R.id.ivChevron4)
        ivChevron5 = requireView().findViewById(R.id.ivChevron5)
        ivChevron6 = requireView().findViewById(R.id.ivChevron6)
        ivChevron7 = requireView().findViewById(R.id.ivChevron7)
        ivChevron8 = requireView().findViewById(R.id.ivChevron8)
        ivChevron9 = requireView().findViewById(R.id.ivChevron9)
        ivChevron10 = requireView().findViewById(R.id.ivChevron10)
        ivChevron11 = requireView().findViewById(R.id.ivChevron11)
        ivChevron12 = requireView().findViewById(R.id.ivChevron12)

        monthTextViews.add(tvJanuary)
        monthTextViews.add(tvFebruary)
        monthTextViews.add(tvMarch)
        monthTextViews.add(tvApril)
        monthTextViews.add(tvMay)
        monthTextViews.add(tvJune)
        monthTextViews.add(tvJuly)
        monthTextViews.add(tvAugust)
        monthTextViews.add(tvSeptember)
        monthTextViews.add(tvOctober)
        monthTextViews.add(tvNovember)
        monthTextViews.add(tvDecember)

        warningIcons.add(ivWarning1)
        warningIcons.add(ivWarning2)
        warningIcons.add(ivWarning3)
        warningIcons.add(ivWarning4)
        warningIcons.add(ivWarning5)
        warningIcons.add(ivWarning6)
        warningIcons.add(ivWarning7)
        warningIcons.add(ivWarning8)
        warningIcons.add(ivWarning9)
        warningIcons.add(ivWarning10)
        warningIcons.add(ivWarning11)
        warningIcons.add(ivWarning12)

    }

    /**
     * Handles the hardware back key like btnBack, with an added rights check first. Returning true
     * consumes the key; false leaves any other key to the caller.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A null home counts as neither owner nor editor, so it takes the early exit below.
            val isOwner = Business.mHome?.owner == 1
            // Without edit rights there is nothing to save
            if (!isOwner && Business.mHome?.rightCode != 1) {
                popBackStack()
                return true
            }
            // In the prompt, Discard closes the dialog and leaves. Save runs saveSeasonPlan, which
            // may stop on a toast or the limit hint instead of leaving.
            if (isModified()) {
                val builder = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(TextManager.lookup, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(TextManager.lookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                builder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_SAVE_TEXT)) { saveSeasonPlan() }
                builder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    /**
     * Leaves the screen on the UI thread once the write is saved.
     */
    override fun onRefresh() {
        PermissionHelper.runOnUiThread(getAppContext()) {
            popBackStack()
        }
    }

    /**
     * The body is empty, so a rain delay selection has no effect on this screen.
     */
    override fun onRainDelaySelected(option: RainDelaySelectDialog.Duration?) {
    }

    override fun initData() {
        // Same save-or-discard prompt as onKeyDown, but without the rights check that onKeyDown
        // makes first.
        btnBack.bindClick { if (isModified()) {
            val builder = HintDialog.DialogBuilder(getAppContext())
            MiscUtils.showHintDialog(TextManager.lookup, StringKey.SAVE_HINT, builder)
            builder.setCancelListener(TextManager.lookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                it.dismiss()
                popBackStack()
            }
            builder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_SAVE_TEXT)) { saveSeasonPlan() }
            builder.fitHintGravity(false).show()
        } else {
            popBackStack()
        } }
        // With no change, tapping save just leaves the screen, because saveSeasonPlan pops back
        // when isModified is false.
        btnSave.bindClick { saveSeasonPlan() }
        val isOwner = Business.mHome?.owner == 1
        // Only the owner or members with edit rights may change the monthly values
        if (isOwner || Business.mHome?.rightCode == 1) {
            llJanuary.bindClick { showPercentDialog(0) }
            llFebruary.bindClick { showPercentDialog(1) }
            llMarch.bindClick { showPercentDialog(2) }
            llApril.bindClick { showPercentDialog(3) }
            llMay.bindClick { showPercentDialog(4) }
            llJune.bindClick { showPercentDialog(5) }
            llJuly.bindClick { showPercentDialog(6) }
            llAugust.bindClick { showPercentDialog(7) }
            llSeptember.bindClick { showPercentDialog(8) }
            llOctober.bindClick { showPercentDialog(9) }
            llNovember.bindClick { showPercentDialog(10) }
            llDecember.bindClick { showPercentDialog(11) }
            // 0 is the value of View.VISIBLE.
            ivChevron1.visibility = 0
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            ivChevron4.visibility = View.VISIBLE
            ivChevron5.visibility = View.VISIBLE
            ivChevron6.visibility = View.VISIBLE
            ivChevron7.visibility = View.VISIBLE
            ivChevron8.visibility = View.VISIBLE
            ivChevron9.visibility = View.VISIBLE
            ivChevron10.visibility = View.VISIBLE
            ivChevron11.visibility = View.VISIBLE
            ivChevron12.visibility = View.VISIBLE
            btnSave.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the space of the hidden views, so the rows line up the same with or
            // without edit rights.
            ivChevron1.visibility = View.INVISIBLE
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            ivChevron4.visibility = View.INVISIBLE
            ivChevron5.visibility = View.INVISIBLE
            ivChevron6.visibility = View.INVISIBLE
            ivChevron7.visibility = View.INVISIBLE
            ivChevron8.visibility = View.INVISIBLE
            ivChevron9.visibility = View.INVISIBLE
            ivChevron10.visibility = View.INVISIBLE
            ivChevron11.visibility = View.INVISIBLE
            ivChevron12.visibility = View.INVISIBLE
            btnSave.visibility = View.INVISIBLE
        }
        // The warning icons open the limit hint for every user, whatever their rights.
        warningIcons.forEach { icon ->
            icon.bindClick { showMaxHourHint() }
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_controller_plan_season
    }

    /**
     * The checks run in order: gateway enabled; sub device online when the main device's modelCode
     * is 0; then no month above maxPercent. The first failure shows its message and nothing is
     * sent. On success the sub device copy's param goes to the presenter, and leaving the screen
     * is left to onRefresh.
     */
    fun saveSeasonPlan() {
        if (isModified()) {
            val device = mainDevice
            var isOffline = false
            // A null mainDevice counts as disabled.
            val isEnabled = if (device?.enabled == 1) true else false
            if (!isEnabled) {
                MiscUtils.showToast(TextManager.lookup, StringKey.GATEWAY_DISABLE_HINT)
            } else {
                val device2 = mainDevice
                if (device2 != null && device2.modelCode == 0) {
                    // A missing panel makes isTakeOn null, which counts as offline.
                    val isOnline = Business.getSubDevicePanel(Business.getDeviceList(), memberId, addr, 1, 0)?.isTakeOn == true
                    if (!isOnline) {
                        MiscUtils.showToast(TextManager.lookup, StringKey.DEVICE_OFFLINE)
                        isOffline = true
                    }
                }
                if (!isOffline) {
                    // Example: with maxPercent 150, a month at 200 stops the save and shows the
                    // hint, while a month at exactly 150 passes. seasonValues must be non-null
                    // here or the !! throws.
                    for (i in 0..11) {
                        if ((seasonValues!![i].toInt() and 255) > maxPercent) {
                            showMaxHourHint()
                            return
                        }
                    }
                    val device3 = Business.getSubDevice(memberId, addr)
                    // A missing sub device sends nothing and shows no message. The home id falls
                    // back to an empty string when there is no home.
                    device3?.copy()?.let { copy ->
                        copy.setSeasonParam(seasonParam)
                        presenter.requestSubDeviceParam(addr, Business.mHome?.hid ?: "", memberId, "", copy.param)
                    }
                }
            }
        } else {
            popBackStack()
        }
    }

    /**
     * The month index goes to PercentSelectListener together with this fragment, so the chosen
     * value can be tied back to that month. Each time the dialog opens, its selected value and
     * wheel are reset to that month's current value, or to 100 when seasonValues is null.
     */
    private fun showPercentDialog(index: Int) {
        if (percentDialog == null) {
            percentDialog = PercentSelectDialog(getAppContext())
        }
        val current = seasonValues?.get(index)?.toInt()?.and(255) ?: 100
        percentDialog?.run {
            selectedValue = current
            listener = PercentSelectListener(this@BlePlanSeasonFragment, index)
            wheelPicker.value = current.toString()
        }
        percentDialog?.show()
    }

    /**
     * Redraws all twelve months from seasonValues. seasonValues must be non-null and hold an entry
     * for every month view, or the !! or the indexing throws.
     */
    @SuppressLint("SetTextI18n")
    fun refreshMonthViews() {
        for (i in monthTextViews.indices) {
            val value = (seasonValues!![i].toInt() and 255)
            monthTextViews[i].text = "$value%"
            // Example: with maxPercent 120, a month at 130 shows its warning icon and red text,
            // while a month at 120 stays gray.
            if (value > maxPercent) {
                warningIcons[i].visibility = 0
                monthTextViews[i].setTextColor(errorColor)
            } else {
                warningIcons[i].visibility = View.INVISIBLE
                monthTextViews[i].setTextColor(resources.getColor(R.color.text_port_gray))
            }
        }
    }

    /**
     * True only when seasonParam is non-empty and differs from the sub device's current stored
     * string for this port. A null stored string against a non-empty seasonParam counts as a
     * change.
     */
    private fun isModified(): Boolean {
        return seasonParam.isNotEmpty() && seasonParam != subDevice?.getSeasonParam(port)
    }

    /**
     * Fills the placeholder with a fixed number, as the description in onResume does, and shows
     * the hint with a confirm button.
     */
    private fun showMaxHourHint() {
        var hintText = TextManager.lookup.getText(StringKey.PLAN_DURATION_OVERLIMIT_COMMON_HINT)
        hintText = hintText.replace("[max_hour]", "12")
        val builder = HintDialog.DialogBuilder(getAppContext())
        builder.setHintText(hintText)
        CommonUtils.showHintDialog(StringKey.BUTTON_CONFIRM_TEXT, builder, false)
    }

    /**
     * Runs when an EventMsg is posted on EventBus; only mode multi with UPDATE_HOME_FRAGMENT has
     * an effect. It rereads maxSeasonMultiple from the sub device found in onResume and redraws,
     * so the warnings follow a changed limit without touching seasonValues.
     */
    @Subscribe
    fun dealMessage(msg: EventMsg) {
        when (msg.mode) {
            "multi" -> when (msg.action) {
                Action.UPDATE_HOME_FRAGMENT -> {
                    maxPercent = subDevice!!.maxSeasonMultiple
                    refreshMonthViews()
                }
                else -> {}
            }
        }
    }
}
