/*
 * Edits the mist duration and mist interval of one controller port using two collapsible duration
 * pickers. onCreate reads the launch arguments, initViews seeds both pickers from the parsed port
 * parameters or from defaults, and each picker change rewrites its summary label. Saving is
 * skipped when nothing changed and rejected when either value is below 5. Otherwise, launcher type
 * 1 saves a copied sub-device through the presenter and onSaveSuccess then posts SET_MIST_PARAM,
 * while other launcher types post UPDATE_MIST_PARAM straight away. The hardware back key and the
 * back button share the same discard check.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.timePicker.HGValveDurationPicker
import app.device.mvp.ControllerSettingsView
import text.StringKey
import app.text.TextManager
import presenter.ControllerSettingsPresenter
import common.ToastHolder
import app.ui.ClickBinder

import org.greenrobot.eventbus.EventBus
/**
 * 雾化模式设置界面
 * 雾化时间 + 雾化间隔设置
 */
class MistModeSettingsFragment : BaseMvpFragment<ControllerSettingsPresenter>(), ControllerSettingsView {
    /**
     * Raw "data" argument, parsed into portParam in onCreate.
     */
    var dataString: String = ""
    /**
     * Port index from the "port" argument; it is sent as data3 in posted events and passed to
     * setPortParam.
     */
    var port: Int = 1  // 从 Bundle 读取
    /**
     * Stays null when parsing finds nothing; the defaults are then kept, and the launcher type 1
     * save path does nothing.
     */
    var portParam: ControllerPortParam? = null
    /**
     * Set only when launcher_type is 1; otherwise it stays "" and subDeviceAddr stays 1.
     */
    var mainDeviceId: String = ""
    var subDeviceAddr: Int = 1
    /**
     * Baseline values; back and save compare the picker values with these to detect unsaved edits.
     */
    var savedMistTime: Int = 10  // 默认 10 秒
    var savedMistInterval: Int = 30  // 默认 30 秒
    lateinit var dpMist: HGValveDurationPicker
    lateinit var dpInterval: HGValveDurationPicker
    lateinit var btnSave: ImageButton
    lateinit var rlMistInterval: RelativeLayout
    lateinit var rlMistTime: RelativeLayout
    lateinit var ivChevron1: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var tvTitle: TextView
    lateinit var tvTime: TextView
    lateinit var tvMistInterval: TextView
    lateinit var tvInterval: TextView
    lateinit var tvMistTime: TextView
    /**
     * 1 selects the device-save path and the discard prompt; any other value only posts an event.
     */
    var launcherType = 0

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Reads portParam, which onCreate fills before the view exists; the presenter is created and
     * bound here.
     */
    override fun initViews() {
        presenter = ControllerSettingsPresenter()
        presenter.view = this
        dpMist = requireView().findViewById(R.id.dpMist)
        dpInterval = requireView().findViewById(R.id.dpInterval)
        btnSave = requireView().findViewById(R.id.btnSave)
        rlMistInterval = requireView().findViewById(R.id.rlMistInterval)
        rlMistTime = requireView().findViewById(R.id.rlMistTime)
        ivChevron1 = requireView().findViewById(R.id.ivChevron1)
        ivChevron2 = requireView().findViewById(R.id.ivChevron2)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvTime = requireView().findViewById(R.id.tvTime)
        tvMistInterval = requireView().findViewById(R.id.tvMistInterval)
        tvInterval = requireView().findViewById(R.id.tvInterval)
        tvMistTime = requireView().findViewById(R.id.tvMistTime)

        // 如果有保存的雾化参数，使用保存的值
        if (portParam != null) {
            // A null field in a non-null portParam falls back to the same defaults as the fields.
            savedMistTime = portParam?.mistTime ?: 10
            savedMistInterval = portParam?.mistInterval ?: 30
        }

        // 初始化雾化时间为保存的值或默认 10 秒
        val mistTimeHour = savedMistTime / 60
        // Splits the total, e.g. 75 gives 1 and 15, so the label reads 1 plus the minute text,
        // then 15 plus the second text.
        val mistTimeMinute = savedMistTime % 60
        dpMist.setDuration(mistTimeHour, mistTimeMinute)
        showDuration(mistTimeHour, mistTimeMinute, 1)

        // 初始化雾化间隔为保存的值或默认 30 秒
        dpInterval.setDuration(savedMistInterval / 60, savedMistInterval % 60)
        // The default 30 splits into 0 and 30, so the label shows only the seconds part.
        showDuration(savedMistInterval / 60, savedMistInterval % 60, 2)
    }

    /**
     * Adds a minutes part only when minutes > 0 and a seconds part only when seconds > 0. id 1
     * writes tvTime, id 2 writes tvInterval, and any other id is ignored.
     */
    fun showDuration(minutes: Int, seconds: Int, id: Int) {
        var showString = ""
        if (minutes > 0) {
            showString = "$minutes${TextManager.TextLookup.getText(StringKey.TIME_MINUTE_S)}"
        }
        showString += if (seconds > 0) {
            "$seconds${TextManager.TextLookup.getText(StringKey.TIME_SECOND_S)}"
        } else {
            ""
        }
        // Both parts zero (0, 0) gives "0" plus the second text, so the label is never blank.
        if (showString.isEmpty()) {
            showString = "0${TextManager.TextLookup.getText(StringKey.TIME_SECOND_S)}"
        }
        when (id) {
            1 -> {
                tvTime.text = showString
            }

            2 -> {
                tvInterval.text = showString
            }
        }
    }

    /**
     * Reads the picker values again when the callback fires and posts SET_MIST_PARAM to the
     * settings screen, with data1 mist, data2 interval and data3 port, then closes.
     */
    override fun onSaveSuccess() {
        val mistMinutes = dpMist.value
        val intervalMinutes = dpInterval.value
        val m = EventMsg()
        m.target = "ControllerSettingsFragment"
        m.action = Action.SET_MIST_PARAM
        m.data1 = mistMinutes
        m.data2 = intervalMinutes
        m.data3 = port
        EventBus.getDefault().post(m)
        popBackStack()
    }

    /**
     * Consumes BACK by returning true and mirrors the back button logic; other keys return false
     * and fall through.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (launcherType == 1) {
                val curDpMistTime = dpMist.value
                val curDpInterval = dpInterval.value
                if (savedMistTime == curDpMistTime && savedMistInterval == curDpInterval) {
                    popBackStack()
                } else {
                    // The only button added is discard, which dismisses the dialog and pops.
                    val builder = HintDialog.DialogBuilder(requireHostContext())
                    builder.setHint(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                    builder.addButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                        it.dismiss()
                        popBackStack()
                    }
                    builder.build().show()
                }
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    override fun setupClickListeners() {
        // 返回按钮点击事件
        ClickBinder.bind(requireView().findViewById<View>(R.id.btnBack)) {
            if(launcherType==1){
                var curDpMistTime = dpMist.value
                var curDpInterval = dpInterval.value
                if (savedMistTime==curDpMistTime&&savedMistInterval==curDpInterval){
                    popBackStack()
                }else{
                    val builder = HintDialog.DialogBuilder(requireHostContext())
                    builder.setHint(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                    builder.addButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                        it.dismiss()
                        popBackStack()
                    }
                    builder.build().show()
                }
            } else {
                popBackStack()
            }
        }
        // 保存按钮点击事件
        ClickBinder.bind(btnSave) {
            val mistMinutes = dpMist.value
            val intervalMinutes = dpInterval.value
            // Unchanged values close the screen without saving or posting.
            if (savedMistTime==mistMinutes&&savedMistInterval==intervalMinutes){
                popBackStack()
            } else {
                // Minimum of 5 for each value; e.g. mist 3 shows the hint and keeps the screen
                // open.
                if (mistMinutes < 5|| intervalMinutes < 5) {
                    val hintStr = TextManager.TextLookup.getText(StringKey.MIST_MODE_ERR_HINT)
                    // Shows the toast only when activeCount > 0 and the hint text exists; the
                    // shared ToastHolder cancels the previous toast so toasts don't stack.
                    if (HomgarApp.AppState.current().activeCount > 0 && hintStr.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(
                            HomgarApp.AppContextHolder.context(),
                            hintStr,
                            Toast.LENGTH_SHORT
                        )
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                } else {
                    if (launcherType==1) {
                        // A missing main device sends "" as the iotId.
                        val main = Business.getMainDevice(mainDeviceId)
                        val sub = Business.getSubDevice(mainDeviceId, subDeviceAddr)
                        val param = portParam
                        if (param != null) {
                            // Writes into the object held by portParam, so these values change
                            // before the save result is known.
                            param.mistTime = mistMinutes
                            param.mistInterval = intervalMinutes
                            if (sub != null) {
                                // The copy gets the updated port parameters, and the presenter
                                // receives both the new and the original sub-device.
                                val newSub = sub.copy()
                                newSub.setPortParam(param.paramByPort, port)
                                presenter.saveSubDevice(Business.mHome?.HID ?: "", main?.iotId ?: "", newSub, sub)
                            } else {
                                // Sub-device not found: closes without saving, even though
                                // portParam was already modified.
                                popBackStack()
                            }
                        }
                    } else {
                        // Non-type-1 launches save nothing here; the values go to
                        // ControllerSettingsFragment as an UPDATE_MIST_PARAM event.
                        val m = EventMsg()
                        m.target = "ControllerSettingsFragment"
                        m.action = Action.UPDATE_MIST_PARAM
                        m.data1 = mistMinutes
                        m.data2 = intervalMinutes
                        m.data3 = port
                        EventBus.getDefault().post(m)
                        popBackStack()
                    }
                }
            }
        }
        // Accordion behaviour: opening one picker collapses the other, and a down chevron marks
        // the open one. A visibility of INVISIBLE matches neither branch and nothing changes.
        ClickBinder.bind(rlMistTime) {
            when(dpMist.visibility){
                View.VISIBLE->{
                    dpMist.visibility = View.GONE
                    ivChevron1.setImageResource(R.mipmap.img_chevron)
                }
                View.GONE -> {
                    dpMist.visibility = View.VISIBLE
                    ivChevron1.setImageResource(R.mipmap.img_chevron_down)
                    dpInterval.visibility = View.GONE
                    ivChevron2.setImageResource(R.mipmap.img_chevron)
                }
            }
        }
        ClickBinder.bind(rlMistInterval){
            when(dpInterval.visibility){
                View.VISIBLE->{
                    dpInterval.visibility = View.GONE
                    ivChevron2.setImageResource(R.mipmap.img_chevron)
                }
                View.GONE -> {
                    dpInterval.visibility = View.VISIBLE
                    ivChevron2.setImageResource(R.mipmap.img_chevron_down)
                    dpMist.visibility = View.GONE
                    ivChevron1.setImageResource(R.mipmap.img_chevron)
                }
            }
        }
        // Refreshes the matching label on every picker change.
        dpMist.mListener = object : HGValveDurationPicker.OnDurationChangeListener {
            override fun onDurationChanged(hour:Int,minute:Int) {
                showDuration(hour,minute,1)
            }
        }
        dpInterval.mListener = object : HGValveDurationPicker.OnDurationChangeListener {
            override fun onDurationChanged(hour:Int,minute:Int) {
                showDuration(hour,minute,2)
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_mist_mode_settings

    /**
     * requireArguments throws when no bundle was supplied. A missing "port" or "launcher_type"
     * reads as 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dataString = requireArguments().getString("data", "")
        port = requireArguments().getInt("port")
        portParam = ControllerPortParam.getPortParam(dataString)
        launcherType = requireArguments().getInt("launcher_type")
        if(launcherType==1){
            // MID and addr are read only for launcher type 1; other launchers never use them.
            mainDeviceId = requireArguments().getString("MID", "")
            subDeviceAddr = requireArguments().getInt("addr")
        }
    }

    /**
     * Rebinds the presenter view and reapplies the localized titles on every resume.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        tvTitle.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_MIST_MODE)
        tvMistTime.text = TextManager.TextLookup.getText(StringKey.MIST_MODE_MIST)
        tvMistInterval.text = TextManager.TextLookup.getText(StringKey.MIST_MODE_INTERVAL)
    }

    /**
     * Loading hooks are empty, so no progress indicator appears during saveSubDevice.
     */
    override fun hideLoading() {}
    override fun showLoading() {}
}
