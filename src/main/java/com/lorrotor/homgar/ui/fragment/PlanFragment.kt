/*
 * Lists every irrigation plan, pump plan and timer across the current home's devices in one list,
 * and turns taps on that list into device parameter writes. buildPlanList walks
 * Business.deviceList, decodes each port's plan or timer parameter, tags each entry with its main
 * device's MID and iotId and its sub-device's addr, and hands the result to PlanAdapter.
 * refreshList reruns this after events, failed loads and toggles whose entry no longer matches the
 * device data. Toggles and switches change one entry, re-encode that port's whole list into a copy
 * of the sub-device and send its param through ControllerPortPresenter2.setDeviceParam, while row
 * taps open a settings fragment with the entry's identifiers and encoded data in a Bundle. A
 * background thread posts a message every five seconds so the handler redraws the list on the
 * thread that built the fragment.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.HomgarApp.AppContextHolder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AlarmBean
import com.lorrotor.homgar.bean.AllPlanBean
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.PlanBean
import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.bean.TimerBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.popup.QMUIPopups
import org.greenrobot.eventbus.Subscribe
import app.ui.adapter.PlanAdapter
import app.ui.ClickBinder
import common.ActivityUtils
import common.ToastHolder
import contract.ControllerPortView2
import presenter.ControllerPortPresenter2
import product.ProductCode
import app.text.Logger
import text.StringKey
import app.text.TextManager

class PlanFragment : BaseMvpFragment<ControllerPortPresenter2>(), ControllerPortView2 {

    private lateinit var rvPlan: RecyclerView
    private lateinit var btnSettings: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var planAdapter: PlanAdapter
    /**
     * The list the adapter is built with in initViews; each rebuild assigns a new list here and
     * passes it to planAdapter.update rather than changing the old one.
     */
    private var allPlans: ArrayList<AllPlanBean> = ArrayList()
    /**
     * Set by buildPlanList: true only when at least one controller or pump plan was added, so
     * timers alone leave it false; the settings popup greys its items when it is false.
     */
    private var hasPlans = false
    /**
     * Message what 1, sent by RefreshThread, redraws the adapter and other codes are ignored;
     * created with no explicit Looper, it handles messages on the thread that constructed the
     * fragment.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                planAdapter.notifyDataSetChanged()
            }
        }
    }
    /**
     * Built together with the fragment but started only in initViews; onDestroy interrupts it and
     * clears the field.
     */
    private var refreshThread: RefreshThread? = RefreshThread()

    /**
     * Both colours are read once when the fragment is constructed, from the application context
     * rather than the fragment's.
     */
    private val enabledColor: Int =
        AppContextHolder.get().resources.getColor(R.color.country_item_gray)
    private val disabledColor: Int =
        AppContextHolder.get().resources.getColor(R.color.text_color_gray)

    override fun getLayoutId(): Int = R.layout.fragment_plan

    /**
     * The presenter is created before any view lookups; requireView means this must run after the
     * layout has been inflated.
     */
    override fun initViews() {
        presenter = ControllerPortPresenter2()
        rvPlan = requireView().findViewById(R.id.rvPlan)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        tvTitle = requireView().findViewById(R.id.tvTitle)

        planAdapter = PlanAdapter(requireContextOrNull(), allPlans)
        rvPlan.layoutManager = LinearLayoutManager(requireContextOrNull())
        rvPlan.adapter = planAdapter

        // Starts the five-second redraw loop.
        refreshThread?.start()
    }

    override fun initListener() {
        bindSettingsButton()

        planAdapter.listener = object : PlanAdapter.OnTimerListener {
            override fun onTimerClick(timer: TimerBean) {

                // Leaves silently if the main device is unknown; a device whose enabled is null or
                // anything other than 1 gets the disabled hint and no navigation.
                val device = Business.getMainDevice(timer.MID) ?: return
                if(device.enabled==null||device.enabled!=1){
                    showDisabledHint()
                    return
                }
                // Users who are neither owner nor have rightCode 1 cannot open the settings, and
                // nothing is shown to them.
                if (!hasOwnerOrRight()) return

                val bundle = Bundle()
                bundle.putString("MID", timer.MID)
                bundle.putInt("addr", timer.addr)
                bundle.putInt("port", timer.port)
                bundle.putString("iot_id", timer.iotId)
                bundle.putInt("planIndex", timer.timerIndex)
                // The timer is re-encoded into its parameter string so the settings screen starts
                // from the row's current values.
                bundle.putString("data", TimerBean.getParamByTimer(timer))


                startFragment(TimerSettingsFragment().apply { arguments = bundle })
            }

            // Same gate as timer rows; the alarm's stored param string is passed on unchanged, and
            // no port is included.
            override fun onAlarmClick(alarm: AlarmBean) {
                val device = Business.getMainDevice(alarm.MID) ?: return
                if(device.enabled==null||device.enabled!=1){
                    showDisabledHint()
                    return
                }
                if (!hasOwnerOrRight()) return

                val bundle = Bundle()
                bundle.putString("MID", alarm.MID)
                bundle.putInt("addr", alarm.addr)
                bundle.putString("iot_id", alarm.iotId)
                bundle.putInt("alarmIndex", alarm.alarmIndex)
                bundle.putString("data", alarm.param)


                startFragment(AlarmSettingsFragment().apply { arguments = bundle })
            }

            override fun onPlanClick(plan: PlanBean) {
                val device = Business.getMainDevice(plan.MID) ?: return
                if(device.enabled==null||device.enabled!=1){
                    showDisabledHint()
                    return
                }
                if (!hasOwnerOrRight()) return

                val bundle = Bundle()
                bundle.putString("MID", plan.MID)
                bundle.putInt("addr", plan.addr)
                bundle.putInt("port", plan.port)
                bundle.putString("iot_id", plan.iotId)
                bundle.putInt("planIndex", plan.planIndex)

                // Controllers with softVer above 9 count as new version: softVer 10 gives true, 9
                // gives false, and a null softVer becomes -1 and gives false. Other models, or an
                // unknown sub-device, keep the default true. The flag picks the encoding
                // getParamByPlan uses.
                val subDevice = Business.getSubDevice(plan.MID, plan.addr)
                var isNewVersion = true

                if (subDevice != null) {
                    val modelCode = subDevice.modelCode
                    if (modelCode == ProductCode.CONTROLLER.modelCode) {
                        val softVer = subDevice.softVer
                        val ver = softVer?.toInt() ?: -1
                        isNewVersion = ver > 9
                    }
                }

                bundle.putString("data", PlanBean.getParamByPlan(plan, isNewVersion))
                startFragment(PlanSettingsFragment().apply { arguments = bundle })
            }
        }

        planAdapter.switchListener = object : PlanAdapter.OnSwitchListener {
            // Switching on opens the rain-delay dialog and leaves the write to PlanSwitchCallback;
            // switching off replaces the port's rainDelayDate with a freshly constructed T4Date
            // and sends the device's updated param.
            override fun onSwitch(plan: PlanBean, isSwitchOn: Boolean) {

                val device = Business.getMainDevice(plan.MID) ?: return
                if(device.enabled==null||device.enabled!=1){
                    showDisabledHint()
                    return
                }
                if (isSwitchOn) {
                    // PlanSwitchCallback receives the plan and this fragment and handles the
                    // dialog's result.
                    val builder = RainDelaySelectDialog.DialogBuilder(requireContextOrNull())
                    builder.setListener(PlanSwitchCallback(plan, this@PlanFragment))
                    val dialog = builder.dialog
                    dialog.show()
                } else {
                    val subDevice = Business.getSubDevice(plan.MID, plan.addr)
                    if (subDevice != null) {
                        val pCode = subDevice.pCode
                        // Pumps and controllers store port parameters in different formats, so
                        // each is decoded and re-encoded by its own parser; the pump branch sends
                        // nothing when the re-encoded string is empty.
                        if (pCode == ProductCode.PUMP.pCode) {
                            val pumpValue = subDevice.getPortParamByPort(plan.port)
                            val param = PumpParam.getPumpParam(pumpValue)
                            if (param != null) {
                                param.rainDelayDate = T4Date()
                                val paramStr = param.param
                                if (paramStr.isNotEmpty()) {
                                    // The new port string goes into a copy of the sub-device, and
                                    // the copy's full param is what setDeviceParam sends, keyed by
                                    // sub-device addr, home HID, MID and iotId.
                                    val modifiedDevice = subDevice.copy()
                                    modifiedDevice.setPortParam(paramStr, plan.port)
                                    val presenter = getPresenterInstance()
                                    val hid = Business.mHome?.HID ?: ""
                                    presenter.setDeviceParam(plan.addr, hid, plan.MID, plan.iotId, modifiedDevice.param)
                                }
                            }
                        } else {
                            val portValue = subDevice.getPortParamByPort(plan.port)
                            val param = ControllerPortParam.getPortParam(portValue)
                            if (param != null) {
                                param.rainDelayDate = T4Date()
                                val paramStr = param.paramByPort
                                val modifiedDevice = subDevice.copy()
                                modifiedDevice.setPortParam(paramStr, plan.port)
                                val presenter = getPresenterInstance()
                                val hid = Business.mHome?.HID ?: ""
                                presenter.setDeviceParam(plan.addr, hid, plan.MID, plan.iotId, modifiedDevice.param)
                            }
                        }
                    }
                }
            }

            override fun onPlanToggle(plan: PlanBean) {

                val device = Business.getMainDevice(plan.MID) ?: return
                if(device.enabled==null||device.enabled!=1){
                    showDisabledHint()
                    return
                }
                // If the sub-device is gone, or the port's decoded plans no longer reach
                // planIndex, the list is rebuilt from device data so the row redraws with the
                // stored state and nothing is sent.
                val subDevice = Business.getSubDevice(plan.MID, plan.addr)
                if (subDevice != null) {
                    Logger.logError(TAG, "onPlanStatusChange")
                    val planParam = subDevice.getPlanParamByPort(plan.port)
                    val plans = PlanBean.getPlansByParam(planParam, plan.port)

                    // For example, planIndex 2 with only two decoded plans (size 2 <= 2) takes the
                    // rebuild branch.
                    if (plans == null || plans.size <= plan.planIndex) {
                        allPlans = buildPlanList()
                        val hasAuth = hasOwnerOrRight()
                        planAdapter.update(allPlans, hasAuth)
                    } else {
                        // The toggled plan replaces the entry at its index and the whole port's
                        // list is re-encoded, since one port parameter holds all its plans
                        // together.
                        plans[plan.planIndex] = plan
                        val modifiedDevice = subDevice.copy()

                        // Same version rule as onPlanClick: only controllers with softVer of 9 or
                        // less, or none, use the old encoding.
                        var isNewVersion = true
                        if (subDevice.modelCode == ProductCode.CONTROLLER.modelCode) {
                            val softVer = subDevice.softVer
                            val ver = softVer?.toInt() ?: -1
                            isNewVersion = ver > 9
                        }

                        val paramStr = PlanBean.getParamByPlans(plans, isNewVersion)
                        modifiedDevice.setPlanParamByPort(paramStr, plan.port)
                        val presenter = getPresenterInstance()
                        val hid = Business.mHome?.HID ?: ""
                        presenter.setDeviceParam(plan.addr, hid, plan.MID, plan.iotId, modifiedDevice.param)
                    }
                } else {
                    allPlans = buildPlanList()
                    val hasAuth = hasOwnerOrRight()
                    planAdapter.update(allPlans, hasAuth)
                }
            }

            override fun onTimerToggle(timer: TimerBean) {

                val device = Business.getMainDevice(timer.MID) ?: return
                if(device.enabled==null||device.enabled!=1){
                    showDisabledHint()
                    return
                }
                // Turning on a timer whose canTakeOn returns false only shows the invalid-time
                // hint; no write is sent and the list is not rebuilt.
                if (timer.isTakeOn && !timer.canTakeOn()) {
                    showInvalidTimeHint()
                } else {
                    val subDevice = Business.getSubDevice(timer.MID, timer.addr)
                    if (subDevice != null) {
                        Logger.logError(TAG, "onTimerStatusChange")
                        val timerParam = subDevice.getTimerParamByPort(timer.port)
                        val timers = TimerBean.getTimersByParam(timerParam, timer.port)

                        // Same fallback as plans: a missing sub-device or an index past the
                        // decoded timers rebuilds the list instead of writing.
                        if (timers == null || timers.size <= timer.timerIndex) {
                            allPlans = buildPlanList()
                            val hasAuth = hasOwnerOrRight()
                            planAdapter.update(allPlans, hasAuth)
                        } else {
                            timers[timer.timerIndex] = timer
                            val modifiedDevice = subDevice.copy()
                            val paramStr = TimerBean.getParamByTimers(timers)
                            modifiedDevice.setTimerParamByPort(paramStr, timer.port)
                            val presenter = getPresenterInstance()
                            val hid = Business.mHome?.HID ?: ""
                            presenter.setDeviceParam(timer.addr, hid, timer.MID, timer.iotId, modifiedDevice.param)
                        }
                    } else {
                        allPlans = buildPlanList()
                        val hasAuth = hasOwnerOrRight()
                        planAdapter.update(allPlans, hasAuth)
                    }
                }
            }

            override fun onAlarmToggle(alarm: AlarmBean) {

                val device = Business.getMainDevice(alarm.MID) ?: return
                if(device.enabled==null||device.enabled!=1){
                    showDisabledHint()
                    return
                }
                if (alarm.isTakeOn && !alarm.canTakeOn()) {
                    showInvalidTimeHint()
                } else {
                    val subDevice = Business.getSubDevice(alarm.MID, alarm.addr)
                    if (subDevice != null) {
                        Logger.logError(TAG, "onAlarmStatusChange")
                        // Alarms are not per port: the sub-device's weatherSensorAlarms list is
                        // changed by index and written back as one parameter through
                        // setWeatherSensorAlarmsParam.
                        val alarms = subDevice.weatherSensorAlarms

                        if (alarms.size <= alarm.alarmIndex) {
                            allPlans = buildPlanList()
                            val hasAuth = hasOwnerOrRight()
                            planAdapter.update(allPlans, hasAuth)
                        } else {
                            alarms[alarm.alarmIndex] = alarm
                            val modifiedDevice = subDevice.copy()
                            val paramStr = AlarmBean.getParamByAlarms(alarms)
                            modifiedDevice.setWeatherSensorAlarmsParam(paramStr)
                            val presenter = getPresenterInstance()
                            val hid = Business.mHome?.HID ?: ""
                            presenter.setDeviceParam(alarm.addr, hid, alarm.MID, alarm.iotId, modifiedDevice.param)
                        }
                    } else {
                        allPlans = buildPlanList()
                        val hasAuth = hasOwnerOrRight()
                        planAdapter.update(allPlans, hasAuth)
                    }
                }
            }
        }
    }

    /**
     * Opens a popup anchored to the settings button with two items whose labels come from
     * TextManager and whose look depends on hasPlans.
     */
    private fun bindSettingsButton() {
        ClickBinder.onClick(btnSettings) { anchor ->
            val view = LayoutInflater.from(requireContextOrNull()).inflate(R.layout.item_plan_delay, null)
            val llTurnOn = view.findViewById<LinearLayout>(R.id.llTurnOn)
            val llTurnOff = view.findViewById<LinearLayout>(R.id.llTurnOff)
            val tvTurnOn = view.findViewById<TextView>(R.id.tvTurnOn)
            val tvTurnOff = view.findViewById<TextView>(R.id.tvTurnOff)
            val ivTurnOn = view.findViewById<ImageView>(R.id.ivTurnOn)
            val ivTurnOff = view.findViewById<ImageView>(R.id.ivTurnOff)

            tvTurnOn.text = TextManager.TextLookup.getText(StringKey.PLAN_DELAY_ALL_PLAN)
            tvTurnOff.text = TextManager.TextLookup.getText(StringKey.PLAN_STOP_ALL_PLAN)

            // hasPlans is whatever the last buildPlanList left; with no plans both items are drawn
            // in disabledColor at half opacity.
            if (hasPlans) {
                tvTurnOn.setTextColor(enabledColor)
                tvTurnOff.setTextColor(enabledColor)
                ivTurnOn.alpha = 1.0f
                ivTurnOff.alpha = 1.0f
            } else {
                tvTurnOn.setTextColor(disabledColor)
                tvTurnOff.setTextColor(disabledColor)
                ivTurnOn.alpha = 0.5f
                ivTurnOff.alpha = 0.5f
            }

            // The same 15 dp value serves as the popup's inner padding and as its edge protection
            // on one side.
            val padding = QMUIDisplayHelper.dp2px(requireContextOrNull(), 15)
            view.setPadding(padding, padding, padding, padding)

            // Animation style 3 grows the popup from its centre
            val popupRoot = QMUIPopups.popup(requireContextOrNull())
                .preferredDirection(1)
                .view(view)
                .edgeProtection(0, 0, padding, 0)
                .dimAmount(0.6f)
                .animStyle(3)
                .show(anchor)

            ClickBinder.onClick(llTurnOn) { popupRoot.dismiss() }
            ClickBinder.onClick(llTurnOff) { popupRoot.dismiss() }
        }
    }


    /**
     * The presenter's view is set on every resume, and the title text is looked up again each
     * time.
     */
    override fun onResume() {
        super.onResume()
        getPresenterInstance().view = this
        tvTitle.text = TextManager.TextLookup.getText(StringKey.PLAN_TITLE)
    }

    /**
     * Ports are numbered from 1 to portNum, and a null portNum counts as zero ports. Entries from
     * each port are sorted by index ascending, so indices 2, 0, 1 become 0, 1, 2. Controller and
     * pump plans are wrapped as AllPlanBean type 1, pump plans also get TYPE_PUMP, and timers
     * become type 2. Sub-devices with unsupported models or other pCodes add nothing.
     */
    fun buildPlanList(): ArrayList<AllPlanBean> {
        val resultList = ArrayList<AllPlanBean>()
        // Reset first so a rebuild that finds no plans leaves it false.
        hasPlans = false

        val devices = Business.deviceList
        for (i in devices.indices) {
            val mainDevice = devices[i]
            val subDevices = mainDevice.subDevices
            if (subDevices != null) {
                for (j in subDevices.indices) {
                    val subDevice = subDevices[j]
                    val modelCode = subDevice.modelCode

                    if (GlobalModelUtils.isSupportedModel(modelCode)) {
                        val pCode = subDevice.pCode

                        if (pCode == ProductCode.CONTROLLER.pCode || pCode == ProductCode.CONTROLLER_2.pCode || pCode == ProductCode.CONTROLLER_3.pCode || pCode == ProductCode.CONTROLLER_4.pCode) {
                            val portCount = subDevice.portNum ?: 0
                            for (k in 0 until portCount) {
                                val port = k + 1
                                val portParam = subDevice.getPlanParamByPort(port)
                                val plans = PlanBean.getPlansByParam(portParam, port)

                                plans?.sortWith(Comparator { p0, p1 -> p0.planIndex - p1.planIndex })

                                plans?.let { list ->
                                    for (m in list.indices) {
                                        val plan = list[m]
                                        // The identity fields are set from the enclosing devices;
                                        // the click and toggle handlers look devices up again by
                                        // these values.
                                        plan.MID = mainDevice.MID
                                        plan.iotId = mainDevice.iotId
                                        plan.addr = subDevice.addr

                                        val allPlanBean = AllPlanBean(plan, 1)
                                        hasPlans = true
                                        resultList.add(allPlanBean)
                                    }
                                }
                            }
                        } else if (pCode == ProductCode.PUMP.pCode) {
                            val portCount = subDevice.portNum ?: 0
                            for (k in 0 until portCount) {
                                val port = k + 1
                                val portParam = subDevice.getPlanParamByPort(port)
                                val plans = PlanBean.getPlansByParam(portParam, port)

                                plans?.sortWith(Comparator { p0, p1 -> p0.planIndex - p1.planIndex })

                                plans?.let { list ->
                                    for (m in list.indices) {
                                        val plan = list[m]
                                        plan.MID = mainDevice.MID
                                        plan.iotId = mainDevice.iotId
                                        plan.addr = subDevice.addr
                                        plan.type = PlanBean.PlanType.TYPE_PUMP

                                        val allPlanBean = AllPlanBean(plan, 1)
                                        hasPlans = true
                                        resultList.add(allPlanBean)
                                    }
                                }
                            }
                        } else if (pCode == ProductCode.TIMER.pCode || pCode == ProductCode.TIMER_2.pCode) {
                            val portCount = subDevice.portNum ?: 0
                            for (k in 0 until portCount) {
                                val port = k + 1
                                val timerParam = subDevice.getTimerParamByPort(port)
                                val timers = TimerBean.getTimersByParam(timerParam, port)

                                timers?.sortWith(Comparator { p0, p1 -> p0.timerIndex - p1.timerIndex })

                                timers?.let { list ->
                                    for (m in list.indices) {
                                        val timer = list[m]
                                        timer.MID = mainDevice.MID
                                        timer.iotId = mainDevice.iotId
                                        timer.addr = subDevice.addr

                                        val allPlanBean = AllPlanBean(timer, 2)
                                        resultList.add(allPlanBean)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return resultList
    }

    /**
     * Rebuilds the rows from Business.deviceList and passes the adapter whether the user is owner
     * or has rightCode 1.
     */
    override fun refreshList() {
        allPlans = buildPlanList()
        val hasAuth = hasOwnerOrRight()
        planAdapter.update(allPlans, hasAuth)
    }

    /**
     * True when the current home's owner or rightCode is 1; false when there is no current home.
     */
    private fun hasOwnerOrRight(): Boolean {
        return Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
    }

    private fun showDisabledHint() {
        showCenterToast(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT), Toast.LENGTH_SHORT)
    }

    private fun showInvalidTimeHint() {
        showCenterToast(TextManager.TextLookup.getText(StringKey.TIMER_INVALID_TIME), Toast.LENGTH_LONG)
    }

    // Cancels the toast still on screen before showing the new one centred
    private fun showCenterToast(text: String, duration: Int) {
        // Shown only when the app has at least one activity and the text is non-empty; the toast
        // is kept in ToastHolder so the next call can cancel it.
        if (AppContextHolder.getApp().activityCount > 0 && text.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            val toast = Toast.makeText(AppContextHolder.get(), text, duration)
            ToastHolder.toast = toast
            toast.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }
    }

    /**
     * EventBus delivers to the poster's thread by default, so both branches move refreshList onto
     * the UI thread, and nothing happens if no activity is found. A "multi" UPDATE_HOME_FRAGMENT
     * event always refreshes, while a "PlanFragment" SWITCH_PLAN_FRAGMENT event refreshes only
     * when this fragment is resumed and visible.
     */
    @Subscribe
    fun dealEventMsg(eventMsg: EventMsg) {
        if (eventMsg.target == "multi") {
            if (eventMsg.action == Action.UPDATE_HOME_FRAGMENT) {
                val activity = ActivityUtils.getActivity(this)
                activity?.runOnUiThread {
                    refreshList()
                }
            }
        } else if (eventMsg.target == "PlanFragment" && eventMsg.action == Action.SWITCH_PLAN_FRAGMENT
            && isResumed && isVisibleState()) {
            val activity = ActivityUtils.getActivity(this)
            activity?.runOnUiThread {
                refreshList()
            }
        }
    }

    /**
     * After a failed load the rows are rebuilt from Business.deviceList, so each row shows what
     * that list holds.
     */
    override fun onLoadFailed(errorMsg: String) {
        super.onLoadFailed(errorMsg)
        refreshList()
    }

    /**
     * Interrupting sets the thread's stopped flag and wakes its sleep; a thread that has already
     * ended is left alone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (refreshThread != null && refreshThread!!.isAlive) {
            refreshThread?.interrupt()
            refreshThread = null
        }
    }

    // Asks the handler to redraw the list every five seconds until interrupted
    private inner class RefreshThread : Thread() {
        private var stopped = false

        /**
         * Setting stopped as well ends the loop even if the interrupt lands outside sleep, where
         * no InterruptedException is thrown.
         */
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        override fun run() {
            // Each pass sleeps five seconds before posting, so the first redraw comes five seconds
            // after start; an interrupt during the sleep ends the thread at once.
            while (!stopped) {
                try {
                    sleep(5000L)
                    handler.sendEmptyMessage(1)
                } catch (e: InterruptedException) {
                    stopped = true
                    return
                }
            }
        }
    }

}
