/*
 * Lets the user edit one entry of a device's tariff list (a price and, except for the entry at
 * position 0, a start and end time) and sends the changed device parameters through
 * DeviceParamPresenter. onCreate reads the arguments and makes editItem from the passed-in item;
 * initView finds the views, and initData wires the back, save, tariff and time-picker handlers.
 * Every edit goes only to editItem, which isItemChanged compares with originalItem to decide
 * whether leaving should prompt to save. saveTariff checks the times, writes editItem into a copy
 * of the device's tariff, and passes the result to updateDeviceParam.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.dialog.MiscUtils
import app.activity.ReactViewUtils
import app.device.mvp.TariffSettingView
import app.device.DeviceParamPresenter
import app.home.actions.ViewClickDispatcher
import actions.ViewClickAction
import text.StringKey
import app.text.StringResources
import app.text.ToastUtil
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.TariffBean
import com.lorrotor.homgar.bean.TariffItemBean
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TariffInputConfirm
import com.lorrotor.homgar.ui.widget.dialog.TariffInputDialog
import com.lorrotor.homgar.ui.widget.timePicker.HGTimePicker
import com.lorrotor.homgar.utils.GlobalCurrencyUtils
import app.ui.ClickBinder

/**
 * Serves as the TariffSettingView for its presenter; the presenter is created in initView and
 * attached as the view in onResume, so initView must run before onResume.
 */
class TariffItemSettingsFragment : BaseMvpFragment<DeviceParamPresenter>(), TariffSettingView {
    private var deviceId: String = ""
    private var device: MainDevice? = null
    /**
     * The item as received in the "data" argument; it is never edited and serves only as the
     * baseline for isItemChanged.
     */
    private var originalItem: TariffItemBean? = null
    /**
     * Working copy that the pickers and the tariff dialog change; it stays null when no "data"
     * argument was given.
     */
    @JvmField var editItem: TariffItemBean? = null
    /**
     * Index of this entry in the device's tariff list; 0 means the entry without its own time
     * range.
     */
    private var position: Int = DEFAULT_POSITION
    /**
     * Read once when the fragment is built; if there is no current home the comparison is false
     * and 24-hour labels are used.
     */
    private val is12Hour: Boolean = Business.mHome?.timeUnit == 1

    private lateinit var backButton: ImageButton
    private lateinit var saveButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var tariffLayout: RelativeLayout
    private lateinit var tariffTitleView: TextView
    private lateinit var tariffView: TextView
    private lateinit var timeLayout: LinearLayout
    private lateinit var startTimeLayout: RelativeLayout
    private lateinit var startChevron: ImageView
    private lateinit var startTimeTitleView: TextView
    private lateinit var startTimeView: TextView
    lateinit var startTimePicker: HGTimePicker
    private lateinit var endTimeLayout: RelativeLayout
    lateinit var endChevron: ImageView
    private lateinit var endTimeTitleView: TextView
    private lateinit var endTimeView: TextView
    lateinit var endTimePicker: HGTimePicker

    override fun getLayoutId2(): Int = R.layout.fragment_tariff_item_settings

    /**
     * Consumes the back key (returns true) and returns false for every other key, so those keys
     * are left to the caller.
     */
    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only asks to save when the edited copy differs from the item passed in; otherwise
            // popBackStack() is called straight away.
            if (isItemChanged(0)) {
                val dialogBuilder =
                    HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    StringResources,
                    StringKey.SAVE_HINT,
                    dialogBuilder
                )
                // Discard dismisses the prompt and calls popBackStack() without sending anything, so the
                // edits are dropped.
                dialogBuilder.setCancelListener(
                    StringResources.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                dialogBuilder.setConfirmListener(
                    StringResources.getText(StringKey.BUTTON_SAVE_TEXT)
                ) { dialog ->
                    saveTariff(this)
                }
                dialogBuilder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    override fun initData() {
        // Same save-or-discard prompt as onKeyDown, but the discard and save buttons are handled
        // by the TariffItemSettings*Action classes instead of inline lambdas.
        ClickBinder.bindClick(backButton) { view: View ->
            if (isItemChanged(0)) {
                val dialogBuilder: HintDialog.DialogBuilder =
                    HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    StringResources,
                    StringKey.SAVE_HINT,
                    dialogBuilder
                )
                dialogBuilder.setCancelListener(
                    StringResources.getText(StringKey.BUTTON_DISCARD_TEXT),
                    TariffItemSettingsDismissAction(
                        this
                    )
                )
                dialogBuilder.setConfirmListener(
                    StringResources.getText(StringKey.BUTTON_SAVE_TEXT),
                    TariffItemSettingsConfirmAction(
                        this
                    )
                )
                dialogBuilder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
        }
        // Saves straight away, without checking isItemChanged, so an unchanged item is still sent.
        ClickBinder.bindClick(saveButton) { view: View ->
            saveTariff(this)
        }
        // Each tap builds a new input dialog, pre-filled with the current working tariff, or 0.0
        // when editItem is null.
        ClickBinder.bindClick(tariffLayout) { view: View ->
            val inputDialogBuilder: TariffInputDialog.DialogBuilder =
                TariffInputDialog.DialogBuilder(appContext)
            inputDialogBuilder.dialog.inputEdit.setText(
                (editItem?.tariff ?: 0.0f).toString()
            )
            val confirm: TariffItemSettingsTariffAction = TariffItemSettingsTariffAction(
                this
            )
            // The confirm button goes through TariffInputConfirm, which receives both the builder
            // and the action that holds this fragment.
            ClickBinder.bindClick(
                inputDialogBuilder.dialog.confirmButton,
                TariffInputConfirm(inputDialogBuilder, confirm)
            )
            inputDialogBuilder.dialog.show()
        }
        // The start and end rows are bound through different helper classes, each given this
        // fragment and its own code.
        startTimeLayout.setOnClickListener(ViewClickAction(this, 3))
        // Each picker change writes hour and minute into editItem at once and redraws only the
        // start label; originalItem is untouched, so isItemChanged then reports true unless the
        // toParam() output comes out the same.
        startTimePicker.mListener =
            object : HGTimePicker.OnTimeChangedListener {
                override fun onTimeChanged(hour: Int, minute: Int) {
                    editItem?.startHour = hour
                    editItem?.startMinute = minute
                    if (is12Hour) {
                        startTimeView.text =
                            editItem?.getStartTime(true)
                    } else {
                        startTimeView.text =
                            editItem?.getStartTime(false)
                    }
                }
            }
        endTimeLayout.setOnClickListener(ViewClickDispatcher(this, 4))
        // Mirror of the start picker for the end fields and the end label.
        endTimePicker.mListener =
            object : HGTimePicker.OnTimeChangedListener {
                override fun onTimeChanged(hour: Int, minute: Int) {
                    editItem?.endHour = hour
                    editItem?.endMinute = minute
                    if (is12Hour) {
                        endTimeView.text =
                            editItem?.getEndTime(true)
                    } else {
                        endTimeView.text =
                            editItem?.getEndTime(false)
                    }
                }
            }
    }

    override fun initView() {
        // The presenter is created here, so saveTariff and onResume depend on initView having run
        // first.
        this.presenter = DeviceParamPresenter()
        backButton = requireView().findViewById(R.id.btnBack)
        saveButton = requireView().findViewById(R.id.btnSave)
        titleView = requireView().findViewById(R.id.tvTitle)
        tariffLayout = requireView().findViewById(R.id.rlTariff)
        val tariffChevron: ImageView = requireView().findViewById(R.id.ivChevron1)
        tariffTitleView = requireView().findViewById(R.id.tvTariffTitle)
        tariffView = requireView().findViewById(R.id.tvTariff)
        timeLayout = requireView().findViewById(R.id.llTime)
        startTimeLayout = requireView().findViewById(R.id.rlStartTime)
        startChevron = requireView().findViewById(R.id.ivChevron2)
        startTimeTitleView = requireView().findViewById(R.id.tvStartTimeTitle)
        startTimeView = requireView().findViewById(R.id.tvStartTime)
        startTimePicker = requireView().findViewById(R.id.tpStartTime)
        endTimeLayout = requireView().findViewById(R.id.rlEndTime)
        endChevron = requireView().findViewById(R.id.ivChevron3)
        endTimeTitleView = requireView().findViewById(R.id.tvEndTimeTitle)
        endTimeView = requireView().findViewById(R.id.tvEndTime)
        endTimePicker = requireView().findViewById(R.id.tpEndTime)
        // A separator is used only when the current language needs one between words.
        val space: String = if (Business.languageBean.needSpace) " " else ""
        // The title shows a 1-based number: position 2 is shown as the tariff text followed by 3.
        titleView.setText(
            StringResources.getText(StringKey.DEVICE_TARIFF) + space + (position + 1)
        )
        tariffTitleView.setText(
            StringResources.getText(StringKey.DEVICE_TARIFF)
        )
        startTimeTitleView.setText(
            StringResources.getText(StringKey.COMMON_START_TIME)
        )
        endTimeTitleView.setText(
            StringResources.getText(StringKey.COMMON_END_TIME)
        )
        // Both pickers follow the same 12- or 24-hour choice as the labels in refreshView.
        startTimePicker.set12Hour(is12Hour)
        endTimePicker.set12Hour(is12Hour)
    }

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        // The device id is stored so refreshView and saveTariff can look the device up again by
        // id.
        deviceId = requireArguments().getString("MID", "")
        originalItem = requireArguments().getParcelable("data")
        // The "is_new" flag is read but its value is not kept.
        requireArguments().getBoolean("is_new")
        position = requireArguments().getInt("position", 0)
        // Without a "data" item there is nothing to edit, so popBackStack() is called instead.
        if (originalItem != null) {
            // All edits go to this copy, which is what lets isItemChanged compare it with the
            // untouched original.
            editItem = originalItem?.copy()
            device = Business.getMainDevice(deviceId)
            if (device == null) {
                // A missing device closes the whole host activity, not only this fragment.
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
            return
        }
        popBackStack()
    }

    override fun onResume() {
        super.onResume()
        // The view is attached on every resume, before refreshView fills the screen.
        presenter.view = this
        refreshView()
    }

    fun refreshView() {
        // The device is fetched again on every refresh, so saveTariff uses the latest stored copy,
        // not the one from onCreate.
        device = Business.getMainDevice(deviceId)
        if (device == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
        // The entry at position 0 has its time rows hidden, which matches saveTariff skipping the
        // time checks for it.
        if (position == 0) {
            timeLayout.visibility = View.GONE
        } else {
            timeLayout.visibility = View.VISIBLE
        }
        val editItemBean: TariffItemBean? = editItem
        if (editItemBean != null) {
            // Pickers and labels are both filled from editItem, so a refresh keeps unsaved edits
            // on screen.
            startTimePicker.setTime(editItemBean.startHour, editItemBean.startMinute)
            endTimePicker.setTime(editItemBean.endHour, editItemBean.endMinute)
            if (is12Hour) {
                startTimeView.text = editItemBean.getStartTime(true)
            } else {
                startTimeView.text = editItemBean.getStartTime(false)
            }
            if (is12Hour) {
                endTimeView.text = editItemBean.getEndTime(true)
            } else {
                endTimeView.text = editItemBean.getEndTime(false)
            }
            // The tariff row reads currency unit, "/kWh", two spaces, then the value; a tariff of
            // 0.5 gives the unit followed by "/kWh  0.5".
            val appendTariff = StringBuilder(
                GlobalCurrencyUtils.getCurrencyUnit() + "/kWh"
            )
            appendTariff.append("  ").append(editItemBean.tariff)
            tariffView.text = appendTariff.toString()
        }
    }

    /**
     * The parameter is not used. Both items are compared by their toParam() output, so field
     * changes that do not affect that output do not count; when both items are null the result is
     * false.
     */
    fun isItemChanged(i: Int): Boolean {
        return this.editItem?.toParam() != this.originalItem?.toParam()
    }

    override fun popBackStack() {
        super.popBackStack()
    }

    /**
     * saveTariff is static and takes the fragment as an argument, so the click actions and dialog
     * callbacks can call it with only a fragment reference.
     */
    companion object {
        const val DEFAULT_POSITION = 0
        @JvmStatic
        fun saveTariff(tariffItemSettingsFragment: TariffItemSettingsFragment) {
            // Time checks apply only to entries other than position 0.
            if (tariffItemSettingsFragment.position != 0) {
                // An entry whose start equals its end is rejected and nothing is sent.
                if (tariffItemSettingsFragment.editItem?.startHour == tariffItemSettingsFragment.editItem?.endHour && tariffItemSettingsFragment.editItem?.startMinute == tariffItemSettingsFragment.editItem?.endMinute) {
                    ToastUtil.showShortToast("开始和结束时间不能一样11111")
                    return
                }
                if (tariffItemSettingsFragment.position != 0) {
                    val itemBean: TariffItemBean? = tariffItemSettingsFragment.editItem
                    if (itemBean != null) {
                        // An empty list, used when the device or its tariff is null, skips the
                        // overlap check.
                        val tariffItems: List<TariffItemBean> =
                            tariffItemSettingsFragment.device?.tariff?.getTariffItems()
                                ?: ArrayList()
                        if (tariffItems.size > 1) {
                            var containSelf: Boolean = false
                            // Index 0 is never compared, and neither is this entry's own position,
                            // so only the other timed entries are checked.
                            for (i: Int in 1 until tariffItems.size) {
                                if (i != tariffItemSettingsFragment.position) {
                                    // Times become minutes since midnight: 22:00 gives 1320.
                                    val startMin: Int =
                                        60 * itemBean.startHour +
                                            itemBean.startMinute
                                    var endMin: Int =
                                        60 * itemBean.endHour +
                                            itemBean.endMinute
                                    // A range that crosses midnight moves its end to the next day:
                                    // 22:00–02:00 becomes 1320–1560.
                                    if (endMin < startMin) {
                                        endMin += 1440
                                    }
                                    val selfStartMin: Int =
                                        60 * tariffItems[i].startHour +
                                            tariffItems[i].startMinute
                                    var selfEndMin: Int =
                                        60 * tariffItems[i].endHour +
                                            tariffItems[i].endMinute
                                    // The other entry's range is unwrapped in the same way, so
                                    // both ranges use the same scale.
                                    if (selfEndMin < selfStartMin) {
                                        selfEndMin += 1440
                                    }
                                    // Minutes since midnight; an end past 1440 wraps into the next day
                                    if ((
                                            startMin > selfStartMin ||
                                                selfStartMin >= endMin
                                            ) &&
                                        (
                                            startMin + 1 > selfEndMin ||
                                                selfEndMin > endMin
                                            ) &&
                                        (
                                            selfStartMin > startMin ||
                                                startMin >= selfEndMin
                                            ) &&
                                        (
                                            selfStartMin + 1 > endMin ||
                                                endMin > selfEndMin
                                            ) &&
                                        (
                                            endMin <= 1440 ||
                                                (
                                                    selfStartMin + 1 > endMin - 1440 ||
                                                        endMin - 1440 > selfEndMin
                                                    )
                                            ) &&
                                        (
                                            selfEndMin <= 1440 ||
                                                (
                                                    startMin + 1 > selfEndMin - 1440 ||
                                                        selfEndMin - 1440 > endMin
                                                    )
                                                )
                                    ) {
                                        // All six clauses hold only when the ranges do not
                                        // overlap, and ranges that only touch are allowed. For
                                        // example, 08:00–12:00 (480–720) against 12:00–18:00
                                        // (720–1080) passes every clause because 720 >= 720 and
                                        // 721 > 720.
                                        containSelf = false
                                    } else {
                                        // For example, 22:00–02:00 (1320–1560) against 01:00–03:00
                                        // (60–180) fails the fifth clause, because 1560 > 1440 and
                                        // 120 lies between 61 and 180, so an overlap is found.
                                        containSelf = true
                                    }
                                    // The first overlap stops the loop, so containSelf keeps the
                                    // value true for the check below.
                                    if (containSelf) {
                                        break
                                    }
                                } else {
                                    containSelf = false
                                }
                            }
                            // An overlap shows a toast and returns before any device copy is made
                            // or sent.
                            if (containSelf) {
                                ToastUtil.showShortToast("区间时间不能和其他区间时间重复1111")
                                return
                            }
                        }
                    }
                }
            }
            // The change is built on a copy of the device, so the stored device is modified only
            // through the presenter call.
            val newDevice: MainDevice? = tariffItemSettingsFragment.device?.copy()
            val tariff: TariffBean? = newDevice?.tariff
            val editItem: TariffItemBean? = tariffItemSettingsFragment.editItem
            if (editItem != null) {
                // The edited item replaces the entry at this position in the copied tariff.
                tariff?.setTariffItem(
                    tariffItemSettingsFragment.position,
                    editItem
                )
                // Saving the position-0 entry also sets tariffType to 1.
                if (tariffItemSettingsFragment.position == 0 && tariff != null) {
                    tariff.tariffType = 1
                }
            }
            if (tariff != null) {
                newDevice?.setTariff(tariff)
            }
            val presenter: DeviceParamPresenter = tariffItemSettingsFragment.presenter
            // The home id, iot id and parameter string each fall back to an empty string when
            // null, so the presenter always receives non-null strings.
            var hid: String? = Business.mHome?.hid
            if (hid == null) {
                hid = ""
            }
            val deviceId: String = tariffItemSettingsFragment.deviceId
            var iotId: String? = newDevice?.iotId
            if (iotId == null) {
                iotId = ""
            }
            var param: String? = newDevice?.param
            if (param == null) {
                param = ""
            }
            // The device's param string, rebuilt from the updated tariff, is passed to the
            // presenter; the outcome is handled outside this method.
            presenter.updateDeviceParam(hid, deviceId, iotId, param)
        }
    }
}
