/*
 * Gathers the plans, timers, pump cycle plans and multi-zone plans stored on every device in
 * Business.deviceList into one list, and turns taps on that list into screens or device writes.
 * buildPlanList reads each main device and its sub devices, parses their stored plan or timer
 * params into beans and wraps each in an AllPlanBean with a type number; the result goes to the
 * adapter through updateData together with the owner-or-rightCode permission flag. Item taps reach
 * clickListener, which opens a native settings fragment or an RnActivity route, or actionListener,
 * which parses the device's current param, replaces one entry, serializes it into a copy of the
 * device and sends that copy's param through the presenter. Presenter results, failed lookups and
 * event messages all rebuild the list the same way. A background RefreshThread asks refreshHandler
 * to redraw the adapter every five seconds until onDestroy interrupts it.
 */
package com.lorrotor.homgar.ui.fragment.device

import listener.CancelRainDelayAction
import listener.OpenRainDelayDialogAction
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AlarmBean
import com.lorrotor.homgar.bean.AllPlanBean
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.MultiZonePlanBean
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.PumpParam
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.bean.TimerBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.RnActivity
import com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4.HTV113FRF_V4PlanSettingsFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import com.lorrotor.homgar.ui.widget.dialog.DelayToastDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.device.mvp.ParamUpdateView
import org.greenrobot.eventbus.Subscribe
import app.util.DensityUtils
import helpers.ResHelper
import app.ui.listeners.PlanComparator
import app.ui.adapter.PlanListAdapter
import app.ui.adapter.UtilityHelper
import app.ui.ClickBinder
import app.dialog.MiscUtils
import app.device.DeviceSettingsPresenter
import com.qmuiteam.qmui.widget.popup.QMUIPopups
import sort.TimerOrderComparator
import app.text.Logger
import text.StringKey
import app.text.TextManager
import tools.Tools
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Lists the plans, timers, weather alarms and multi-zone plans of every device in the current
 * home. Each edit rewrites the whole port or plan param of the affected device through the
 * presenter. onRefresh or showError then rebuild the list.
 */
class PlanFragment : BaseMvpFragment<DeviceSettingsPresenter>(), ParamUpdateView {

    private lateinit var rvPlan: RecyclerView
    private lateinit var btnSettings: ImageButton
    private lateinit var tvTitle: TextView
    /**
     * Built in initView over the plans list as it stood then; later lists reach it only through
     * updateData.
     */
    lateinit var adapter: PlanListAdapter

    /**
     * Each rebuild assigns a new list to this field. The adapter still holds the list it was given
     * in initView, so every reassignment is followed by updateData.
     */
    @JvmField
    var plans = ArrayList<AllPlanBean>()
    /**
     * Created with the fragment but started only in initView; onDestroy interrupts it and sets
     * this to null, after which the ?. in initView would skip it.
     */
    private var refreshThread: RefreshThread? = RefreshThread()

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * fragment. Only messages with what == 1, which RefreshThread sends every five seconds, redraw
     * the adapter; other codes are ignored.
     */
    private val refreshHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if(msg.what == 1){
                adapter.notifyDataSetChanged()
            }
        }
    }
    /**
     * Reset to false at the start of buildPlanList and set true whenever a plan, pump cycle plan
     * or 801 plan is added. Timer-socket timers never set it. The settings popup greys its two
     * rows while it is false.
     */
    @JvmField
    var hasPlans = false
    /**
     * Read once from the application context when the fragment is constructed. This colour marks
     * the popup rows while hasPlans is true; the next one marks them while it is false.
     */
    private var enabledTextColor = HomgarApp.context.resources.getColor(R.color.country_item_gray)
    private var disabledTextColor = HomgarApp.context.resources.getColor(R.color.text_color_gray)
    /**
     * At most one is kept: onRainDelaySelected dismisses a showing one before it builds the next,
     * and onDestroy dismisses it as well.
     */
    private var delayToastDialog:DelayToastDialog?=null

    override fun getLayoutId2(): Int {
        return R.layout.fragment_plan
    }

    /**
     * The presenter is assigned here; onResume then sets this fragment as its view, so presenter
     * results arrive only after both have run.
     */
    override fun initView() {
        presenter = DeviceSettingsPresenter()
        rvPlan = requireView().findViewById(R.id.rvPlan)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        // plans is still the empty list from construction at this point; nothing fills it until
        // the first rebuild.
        adapter = PlanListAdapter(appContext, plans)
        rvPlan.layoutManager = LinearLayoutManager(appContext)
        rvPlan.adapter = adapter
        // Starts the five-second redraw loop that runs for the rest of the fragment's life.
        refreshThread?.start()
        // mutate() gives this drawable its own state, so the grey filter applies only here and not
        // to the second, unfiltered copy used for the pressed state.
        val drawable = appContext.getDrawable(R.mipmap.btn_plan_more)?.mutate()
        drawable?.colorFilter = PorterDuffColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_IN)
        val stateListDrawable = StateListDrawable()
        // A negative attribute matches when the view is not pressed. StateListDrawable uses the
        // first spec that matches, so the grey icon shows normally and the plain icon shows while
        // pressed.
        val state_enabled = intArrayOf(-android.R.attr.state_pressed)
        stateListDrawable.addState(state_enabled, drawable)
        val state_selected = intArrayOf(android.R.attr.state_pressed)
        stateListDrawable.addState(state_selected, appContext.getDrawable(R.mipmap.btn_plan_more))
        btnSettings.setImageDrawable(stateListDrawable)
    }

    @SuppressLint("InflateParams")
    override fun initData() {
        // The popup view and its row bindings are built anew on every tap, so the colours always
        // reflect hasPlans at that moment.
        ClickBinder.bind(btnSettings) {
            val view = LayoutInflater.from(appContext).inflate(R.layout.item_plan_delay, null)
            val llTurnOn = view.findViewById<LinearLayout>(R.id.llTurnOn)
            val llTurnOff = view.findViewById<LinearLayout>(R.id.llTurnOff)
            val tvTurnOn = view.findViewById<TextView>(R.id.tvTurnOn)
            val tvTurnOff = view.findViewById<TextView>(R.id.tvTurnOff)
            val ivTurnOn = view.findViewById<ImageView>(R.id.ivTurnOn)
            val ivTurnOff = view.findViewById<ImageView>(R.id.ivTurnOff)
            tvTurnOn.text = TextManager.getText(StringKey.PLAN_DELAY_ALL_PLAN)
            tvTurnOff.text = TextManager.getText(StringKey.PLAN_STOP_ALL_PLAN)
            // Only the look depends on hasPlans: both rows are bound to their actions below either
            // way.
            if(hasPlans) {
                tvTurnOn.setTextColor(enabledTextColor)
                tvTurnOff.setTextColor(enabledTextColor)
                ivTurnOn.alpha = 1f
                ivTurnOff.alpha = 1f
            }else{
                tvTurnOn.setTextColor(disabledTextColor)
                tvTurnOff.setTextColor(disabledTextColor)
                ivTurnOn.alpha = 0.5f
                ivTurnOff.alpha = 0.5f
            }
            // The same 15 dp is used for the view's padding and for the popup's right-edge
            // protection.
            val dp_15 = DensityUtils.dpToPx(appContext, 15)
            view.setPadding(dp_15,dp_15,dp_15,dp_15)

            // QMUI's normal popup: below the anchor, 15 dp clear of the right edge, dimmed behind
            // and grown from its centre.
            val popup = QMUIPopups.popup(appContext)
                .preferredDirection(1)
                .view(view)
                .offsetX(0)
                .offsetYIfBottom(0)
                .edgeProtection(0, 0, dp_15, 0)
                .dimAmount(0.6f)
                .animStyle(3)
                .show(it)

            // Bound after show(), so each action receives the popup instance that is actually on
            // screen along with this fragment.
            ClickBinder.bind(llTurnOn, OpenRainDelayDialogAction(popup, this@PlanFragment))
            ClickBinder.bind(llTurnOff, CancelRainDelayAction(popup, this@PlanFragment))
        }
        // Selection handlers only open a detail screen. None of them writes to a device.
        adapter.clickListener = object : PlanListAdapter.PlanClickListener{
            override fun onMultiZoneSelected(plan: MultiZonePlanBean) {
                // Only the home owner or a member with rightCode 1 continues; for everyone else
                // the tap is ignored with no message. The same test is passed to updateData on
                // every rebuild.
                if((Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1).not()){
                    return
                }
                // Multi-zone hub main devices open the plan screen by MID and plan index without
                // looking at enabled. Any other main device must have enabled == 1 and routes
                // through the sub device's addrId; otherwise the gateway-disabled hint is shown.
                val mainDevice = Business.getMainDevice(plan.MID)
                if(mainDevice?.pcode == ProductModel.MULTI_ZONE_HUB.pCode){
                    val bundle = Bundle()
                    bundle.putString("MID", plan.MID)
                    bundle.putString("routeName", "PlanDetails")
                    val routeParams = Bundle()
                    routeParams.putInt("index", plan.planIndex)
                    bundle.putBundle("routeParams", routeParams)
                    val intent = Intent(appContext, RnActivity::class.java)
                    intent.putExtra("data",bundle)
                    startActivity(intent)
                }else if(mainDevice?.enabled == 1){
                    if((Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1).not()){
                        return
                    }
                    val device = Business.getSubDevice(plan.MID, plan.addr)
                    val bundle = Bundle()
                    bundle.putString("routeName", "PlanDetails")
                    bundle.putString("MID", plan.MID)
                    // The sub device can be missing, in which case id is stored as null.
                    bundle.putString("id", device?.addrId)
                    val routeParams = Bundle()
                    routeParams.putInt("index", plan.planIndex)
                    bundle.putBundle("routeParams", routeParams)
                    val intent = Intent(appContext, RnActivity::class.java)
                    intent.putExtra("data",bundle)
                    appContext.startActivity(intent)
                }else{
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                }
            }
            override fun onTimerSelected(timer: TimerBean) {
                // A missing main device ends silently. A present one with enabled null or anything
                // other than 1 shows the gateway-disabled hint, and this happens before the
                // permission test, so users without rights still see that hint.
                val mainDevice = Business.getMainDevice(timer.MID)?:return
                if(mainDevice.enabled == null||mainDevice.enabled != 1){
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }
                if((Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1).not()){
                    return
                }
                val bundle = Bundle()
                bundle.putString("MID", timer.MID)
                bundle.putInt("addr", timer.addr)
                bundle.putInt("port", timer.port)
                bundle.putString("iot_id", timer.iotId)
                bundle.putInt("planIndex", timer.timerIndex)
                // The timer is serialized back into param form so TimerSettingsFragment receives
                // the same text format the device stores.
                bundle.putString("data", TimerBean.getParamByTimer(timer))
                val timerSettingsFragment = TimerSettingsFragment()
                timerSettingsFragment.arguments = bundle
                startFragment(timerSettingsFragment)
            }

            override fun onPlanSelected(plan: PlanBeanNew) {
                // Picks among three targets: the RN plan screen for pump and DP controllers, whose
                // plans live on the main device; a native fragment for certain sub-device panels;
                // or the RN plan screen addressed by sub-device id.
                val device = Business.getMainDevice(plan.MID)?:return
                if(device.enabled == null||device.enabled != 1){
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }
                if((Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1).not()){
                    return
                }
                // These controllers keep plans on the main device itself, so only MID and plan
                // index are passed and no sub device is looked up.
                if(device.modelCode == ProductModel.PUMP_CONTROLLER.modelCode
                    || device.modelCode == ProductModel.DP_CONTROLLER.modelCode
                    || device.modelCode == ProductModel.DP_CONTROLLER_PRO.modelCode){
                    val bundle = Bundle()
                    bundle.putString("MID", device.mid)
                    bundle.putString("routeName", "PlanDetails")
                    val routeParams = Bundle()
                    routeParams.putInt("index", plan.planIndex)
                    bundle.putBundle("routeParams", routeParams)
                    val intent = Intent(appContext, RnActivity::class.java)
                    intent.putExtra("data",bundle)
                    startActivity(intent)
                    return
                }
                val device2 = Business.getSubDevice(plan.MID, plan.addr)
                val subPcode = device2?.pcode
                // A missing sub device, or any pcode outside this list, falls to the last branch,
                // which opens BlePlanSettingsFragment.
                if (device2 != null && (subPcode == ProductModel.SMART_VALVE.pCode
                    ||  subPcode == ProductModel.SMART_VALVE_PRO.pCode
                    ||  subPcode == ProductModel.RF_VALVE.pCode
                    ||  subPcode == ProductModel.RF_CONTROLLER.pCode
                    ||  subPcode == ProductModel.RF_CONTROLLER_PLUS.pCode
                    ||  subPcode == ProductModel.RF_CONTROLLER_PRO.pCode
                    ||  subPcode == ProductModel.PUMP.pCode)
                ) {
                    // The model entry decides the panel; a null entry fails both panel tests and
                    // leads to the RN route below.
                    val m = GlobalModelUtils.findModelByModelCode(device2.modelCode)
                    // && binds before ||, so any sub device with the HTV124B panel qualifies,
                    // while the HTV113FRF_V4 panel qualifies only for RF_VALVE sub devices.
                    if (m?.panelId == ProductModel.HTV124B.modelCode.toString() || device2.pcode==ProductModel.RF_VALVE.pCode && m?.panelId == ProductModel.HTV113FRF_V4.modelCode.toString()) {
                        val bundle = Bundle()
                        bundle.putString("MID", plan.MID)
                        bundle.putInt("addr", plan.addr)
                        bundle.putInt("port", plan.port)
                        bundle.putString("iot_id", plan.iotId)
                        bundle.putInt("planIndex", plan.planIndex)
                        val bleFlag = Business.isBleDevice(device2.pcode, device2.modelCode)
                        // Only RF_VALVE depends on firmware: softVer 10 gives true, 9 gives false,
                        // and a missing softVer becomes -1 and gives false. Every other model gets
                        // true.
                        val showSwitch = if (device2.modelCode == ProductModel.RF_VALVE.modelCode) (device2.softVer?.toInt() ?: -1) > 9 else true
                        // Only BLE sub devices can be true, and only with softVer 30 or higher; a
                        // missing softVer counts as -1.
                        val isMlw = if (bleFlag) (device2.softVer?.toInt() ?: -1) >= 30 else false
                        bundle.putString("data", PlanBeanNew.getParamByPlan(plan, showSwitch, isMlw))
                        // The HTV113FRF_V4 model gets its own fragment; every other qualifying
                        // model uses BlePlanSettingsFragment with the same bundle.
                        if (device2.modelCode == ProductModel.HTV113FRF_V4.modelCode) {
                            val fragment = HTV113FRF_V4PlanSettingsFragment()
                            fragment.arguments = bundle
                            startFragment(fragment)
                        } else {
                            val fragment = BlePlanSettingsFragment()
                            fragment.arguments = bundle
                            startFragment(fragment)
                        }
                    } else {
                        val bundle = Bundle()
                        // The RN screen gets the id that getRnId returns for this port, together
                        // with the port and pcode.
                        bundle.putString("id", device2.getRnId(plan.port))
                        bundle.putInt("port", plan.port)
                        bundle.putInt("pCode", device2.pcode)
                        bundle.putString("routeName", "PlanDetails")
                        val routeParams = Bundle()
                        routeParams.putInt("index", plan.planIndex)
                        bundle.putBundle("routeParams", routeParams)
                        val intent = Intent(appContext, RnActivity::class.java)
                        intent.putExtra("data",bundle)
                        startActivity(intent)
                    }
                } else {
                    val bundle = Bundle()
                    bundle.putString("MID", plan.MID)
                    bundle.putInt("addr", plan.addr)
                    bundle.putInt("port", plan.port)
                    bundle.putString("iot_id", plan.iotId)
                    bundle.putInt("planIndex", plan.planIndex)
                    // With no sub device, isBleDevice is asked about pcode 0 and modelCode 0,
                    // showSwitch falls back to true and isMlw to false.
                    val bleFlag = Business.isBleDevice(device2?.pcode ?: 0, device2?.modelCode ?: 0)
                    val showSwitch = if (device2 != null && device2.modelCode == ProductModel.RF_VALVE.modelCode) (device2.softVer?.toInt() ?: -1) > 9 else true
                    val isMlw = if (device2 != null && bleFlag) (device2.softVer?.toInt() ?: -1) >= 30 else false
                    bundle.putString("data", PlanBeanNew.getParamByPlan(plan, showSwitch, isMlw))
                    val fragment = BlePlanSettingsFragment()
                    fragment.arguments = bundle
                    startFragment(fragment)
                }
            }

            // Same enabled and permission checks as timers. alarm.param is passed as is, while
            // timers and plans are serialized again before being handed on.
            override fun onAlarmSelected(alarm: AlarmBean) {
                val device = Business.getMainDevice(alarm.MID)?:return
                if(device.enabled == null||device.enabled != 1){
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }
                if((Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1).not()){
                    return
                }
                val bundle = Bundle()
                bundle.putString("MID", alarm.MID)
                bundle.putInt("addr", alarm.addr)
                bundle.putString("iot_id", alarm.iotId)
                bundle.putInt("alarmIndex", alarm.alarmIndex)
                bundle.putString("data", alarm.param)
                val alarmSettingsFragment = AlarmSettingsFragment()
                alarmSettingsFragment.arguments = bundle
                startFragment(alarmSettingsFragment)
            }

        }
        // Each write follows one path: look up the device, require enabled == 1, parse the stored
        // param, replace one entry by index, serialize into copy() and send only the copy's param.
        // When the device or index no longer matches what was tapped, the list is rebuilt instead,
        // so the screen shows what Business currently holds.
        adapter.actionListener = object : PlanListAdapter.PlanActionListener{

            override fun onTimerClicked(timer: TimerBean) {
                val mainDevice = Business.getMainDevice(timer.MID)?:return
                if(mainDevice.enabled == null||mainDevice.enabled != 1){
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }
                // A timer being switched on whose time fails canTakeOn is refused with a toast and
                // nothing is sent.
                if(timer.isTakeOn && !timer.canTakeOn()){
                    MiscUtils.showToast(TextManager, StringKey.TIMER_INVALID_TIME)
                    return
                }
                // A sub device that has disappeared since the list was built triggers a rebuild
                // instead of a write.
                val subDevice = Business.getSubDevice(timer.MID, timer.addr)?:run{
                    plans = buildPlanList()
                    adapter.updateData(plans, (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))
                    return
                }
                Logger.logError(TAG,"onTimerStatusChange")
                val param = subDevice.getTimerParamByPort(timer.port)
                val timers = TimerBean.getTimersByParam(param, timer.port )
                // Guards the index: with 3 timers stored on the port, a timerIndex of 3 or more
                // means the list is stale, so it is rebuilt rather than writing past the end. A
                // param that fails to parse (null) is handled the same way.
                if(timers == null || timers.size <= timer.timerIndex){
                    plans = buildPlanList()
                    adapter.updateData(plans, (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))
                    return
                }
                // Only the tapped slot changes; the port's other timers are written back exactly
                // as parsed.
                timers[timer.timerIndex] = timer
                val subDeviceNew = subDevice.copy()
                subDeviceNew.setTimerParamByPort(TimerBean.getParamByTimers(timers), timer.port)
                // The reply comes back to this fragment through onRefresh or showError, and both
                // rebuild the list.
                presenter.setSubDeviceParamWithSubscription(timer.addr, Business.mHome?.hid?:"", timer.MID, timer.iotId, subDeviceNew.param)
            }

            override fun onPlanClicked(plan: PlanBeanNew) {
                val mainDevice = Business.getMainDevice(plan.MID)?:return
                if(mainDevice.enabled == null||mainDevice.enabled != 1){
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }
                // DP controllers keep plans on the main device. They are parsed with the third
                // argument true and written with getParamByPlans(plans, true, true) through
                // setDeviceParam, with no sub device involved.
                if(mainDevice.modelCode == ProductModel.DP_CONTROLLER.modelCode || mainDevice.modelCode == ProductModel.DP_CONTROLLER_PRO.modelCode){
                    Logger.logError(TAG,"onPlanStatusChange")
                    val param = mainDevice.getPlanParamByPort(plan.port)
                    val plans = PlanBeanNew.getPlansByParam(param, plan.port, true)
                    if(plans == null || plans.size <= plan.planIndex){
                        this@PlanFragment.plans = buildPlanList()
                        adapter.updateData(this@PlanFragment.plans, (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))
                        return
                    }
                    plans[plan.planIndex] = plan
                    val deviceNew = mainDevice.copy()
                    deviceNew.setPlanParamByPort(PlanBeanNew.getParamByPlans(plans, true, true), plan.port)
                    presenter.setDeviceParam(plan.MID, deviceNew.param)
                }else{
                    val subDevice = Business.getSubDevice(plan.MID, plan.addr)?:run{
                        plans = buildPlanList()
                        adapter.updateData(plans, (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))
                        return
                    }
                    Logger.logError(TAG,"onPlanStatusChange")
                    val bleFlag = Business.isBleDevice(subDevice.pcode, subDevice.modelCode)
                    val param = subDevice.getPlanParamByPort(plan.port)
                    // bleFlag picks the parse format here, and showSwitch and isMlw below pick the
                    // write format, so a plan is read and written back in the format its device
                    // uses.
                    val plans = PlanBeanNew.getPlansByParam(param, plan.port, bleFlag)
                    if(plans == null || plans.size <= plan.planIndex){
                        this@PlanFragment.plans = buildPlanList()
                        adapter.updateData(this@PlanFragment.plans, (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))
                        return
                    }
                    plans[plan.planIndex] = plan
                    val subDeviceNew = subDevice.copy()
                    val showSwitch = if (subDevice.modelCode == ProductModel.RF_VALVE.modelCode) (subDevice.softVer?.toInt() ?: -1) > 9 else true
                    // Unlike onPlanSelected, a BLE PUMP sub device is written with isMlw true at
                    // any firmware; for example a BLE PUMP with softVer 20 gets true here, and
                    // another BLE device with softVer 20 gets false.
                    val isMlw = if (bleFlag) (subDevice.pcode == ProductModel.PUMP.pCode || (subDevice.softVer?.toInt() ?: -1) >= 30) else false
                    subDeviceNew.setPlanParamByPort(PlanBeanNew.getParamByPlans(plans, showSwitch, isMlw), plan.port)
                    presenter.setSubDeviceParamWithSubscription(plan.addr, Business.mHome?.hid?:"", plan.MID, plan.iotId, subDeviceNew.param)
                }
            }

            override fun onAlarmClicked(alarm: AlarmBean) {
                val mainDevice = Business.getMainDevice(alarm.MID)?:return
                if(mainDevice.enabled == null||mainDevice.enabled != 1){
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }
                // Same rule as timers: an alarm switched on that fails canTakeOn is refused with a
                // toast.
                if(alarm.isTakeOn && !alarm.canTakeOn()){
                    MiscUtils.showToast(TextManager, StringKey.TIMER_INVALID_TIME)
                    return
                }
                val subDevice = Business.getSubDevice(alarm.MID, alarm.addr)?:run{
                    plans = buildPlanList()
                    adapter.updateData(plans, (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))
                    return
                }
                Logger.logError(TAG,"onAlarmStatusChange")
                val alarms = subDevice.weatherSensorAlarms
                // Only the index is checked: with 2 stored alarms, alarmIndex 2 or more rebuilds
                // the list.
                if(alarms.size <= alarm.alarmIndex){
                    plans = buildPlanList()
                    adapter.updateData(plans, (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))
                    return
                }
                alarms[alarm.alarmIndex] = alarm
                val subDeviceNew = subDevice.copy()
                // The alarms list, with the tapped one replaced, is serialized into the copy, and
                // then the copy's param is sent.
                subDeviceNew.weatherSensorAlarmsParam = (AlarmBean.getParamByAlarms(alarms))
                presenter.setSubDeviceParamWithSubscription(alarm.addr, Business.mHome?.hid?:"", alarm.MID, alarm.iotId, subDeviceNew.param)
            }

            // Switching on opens the rain-delay choice; RainDelayCallback handles the result.
            // Switching off writes a fresh T4Date() as the port's rain delay date. DP controllers
            // save through setDeviceParam and pump controllers through setMainDeviceParam.
            override fun onPlanToggled(plan: PlanBeanNew, enabled: Boolean) {
                val device = Business.getMainDevice(plan.MID)?:return
                if(device.enabled == null||device.enabled != 1){
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }
                if(enabled) {
                    val selectDialogBuilder = RainDelaySelectDialog.DialogBuilder(appContext)
                    selectDialogBuilder.setOnConfirmListener(
                        RainDelayCallback(
                            device,
                            plan,
                            this@PlanFragment
                        )
                    )
                    selectDialogBuilder.dialog.show()
                }else{
                    // DP controllers: the port param is parsed with getDpParam, its rainDelayDate
                    // is replaced with a new T4Date(), it is serialized for the same port and
                    // saved through setDeviceParam. If parsing gives null, nothing is sent, but
                    // the method still returns.
                    if (device.modelCode == ProductModel.DP_CONTROLLER.modelCode || device.modelCode == ProductModel.DP_CONTROLLER_PRO.modelCode) {
                        val controllerPortParam =
                            device.getPortParamByPort(plan.port)
                        val portParam = ControllerPortParam.getDpParam(controllerPortParam, device.modelCode, plan.port)
                        portParam?.apply {
                            rainDelayDate = T4Date()
                            val controllerPortParamNew = portParam.getDpParamByPort(plan.port)
                            val deviceNew = device.copy()
                            deviceNew.setPortParamByPort(controllerPortParamNew, plan.port)
                            presenter.setDeviceParam(plan.MID, deviceNew.param)
                        }
                        return
                    } else if (device.modelCode == ProductModel.PUMP_CONTROLLER.modelCode) {
                        val controllerPortParam =
                            device.getPortParamByPort(plan.port)
                        val portParam =
                            PumpParam.getPumpPortParam(controllerPortParam, device.modelCode, plan.port)
                        portParam?.apply {
                            rainDelayDate = T4Date()
                            val controllerPortParamNew =
                                portParam.getPumpParamByPort(plan.port, device.modelCode)
                            val deviceNew = device.copy()
                            deviceNew.setPortParamByPort(controllerPortParamNew, plan.port)
                            presenter.setMainDeviceParam(
                                Business.mHome?.hid ?: "",
                                plan.MID,
                                plan.iotId,
                                deviceNew.param,
                                null
                            )
                        }
                        return
                    }
                    // Other main devices keep the port on a sub device; if it is missing, the
                    // method ends silently.
                    val device2 = Business.getSubDevice(plan.MID, plan.addr)
                    device2 ?: return
                    // PUMP sub devices parse and serialize their port param as port 1 whatever
                    // plan.port is, but store the result at plan.port. An empty serialization is
                    // not sent.
                    if (device2.pcode == ProductModel.PUMP.pCode) {
                        val controllerPortParam = device2.getPortParamByPort(plan.port)
                        val portParam =
                            PumpParam.getPumpPortParam(
                                controllerPortParam,
                                device2.modelCode,
                                1
                            )
                        portParam?.let {
                            it.rainDelayDate = T4Date()
                            val controllerPortParamNew = it.getPumpParamByPort(
                                1,
                                device2.modelCode
                            )
                            if (controllerPortParamNew.isNotEmpty()) {
                                val deviceNew = device2.copy()
                                deviceNew.setPortParam(controllerPortParamNew, plan.port)
                                presenter.setSubDeviceParam(
                                    Business.mHome?.hid ?: "",
                                    plan.MID,
                                    plan.iotId,
                                    plan.addr,
                                    deviceNew.param,
                                    null
                                )
                            }
                        }
                    } else {
                        // Other sub devices parse and serialize in BLE or non-BLE form according
                        // to bleFlag, so the written param keeps the format it was read in.
                        val bleFlag = Business.isBleDevice(device2.pcode, device2.modelCode)
                        val controllerPortParam = device2.getPortParamByPort(plan.port)
                        val portParam = if (bleFlag) ControllerPortParam.getBlePortParam(
                            controllerPortParam,
                            device2,
                            plan.port
                        ) else ControllerPortParam.getPortParam(controllerPortParam)
                        portParam?.let{
                            it.rainDelayDate = T4Date()
                            val controllerPortParamNew =
                                if (bleFlag) portParam.getBleParamByPort(plan.port) else portParam.paramByPort
                            val deviceNew = device2.copy()
                            deviceNew.setPortParam(controllerPortParamNew, plan.port)
                            presenter.setSubDeviceParam(
                                Business.mHome?.hid ?: "",
                                plan.MID,
                                plan.iotId,
                                plan.addr,
                                deviceNew.param,
                                null
                            )
                        }
                    }
                }
            }

            // Switching off clears the 801 rain bypass on the three 801 models and saves the copy;
            // any other sub device, or a missing one, leads to no write. Switching on opens the RN
            // RainBypass screen for the main device without writing anything here.
            override fun onMultiZoneToggled(data: MultiZonePlanBean, enabled: Boolean) {
                val mainDevice = Business.getMainDevice(data.MID)?:return
                if(mainDevice.enabled == null||mainDevice.enabled != 1){
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }
                if(!enabled){
                    val subDevice = Business.getSubDevice(data.MID, data.addr)?:return
                    if(subDevice.pcode == ProductModel.MULTI_ZONE_801.pCode
                        && (subDevice.modelCode == ProductModel.MULTI_ZONE_801.modelCode
                            || subDevice.modelCode == ProductModel.MULTI_ZONE_801_PLUS.modelCode
                            || subDevice.modelCode == ProductModel.MULTI_ZONE_801_PRO.modelCode)){
                        val subDeviceNew = subDevice.copy()
                        subDeviceNew.turnOff801RainBypass()
                        presenter.setSubDeviceParam(Business.mHome?.hid?:"", data.MID,data.iotId,data.addr,subDeviceNew.param,null)
                    }
                }else{
                    val bundle = Bundle()
                    bundle.putString("MID", data.MID)
                    bundle.putString("routeName", "RainBypass")
                    val intent = Intent(appContext, RnActivity::class.java)
                    intent.putExtra("data",bundle)
                    startActivity(intent)
                }
            }

            // Unlike onPlanClicked, this does not check the model: it always parses the main
            // device's plans with true and writes them back with getParamByPlans(planList, true,
            // true) through setDeviceParam.
            override fun onPlanEdited(pbn: PlanBeanNew) {
                val mainDevice = Business.getMainDevice(pbn.MID)?:return
                if(mainDevice.enabled == null||mainDevice.enabled != 1){
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }
                Logger.logError(TAG,"controlSwitch")
                val param = mainDevice.getPlanParamByPort(pbn.port)
                val planList = PlanBeanNew.getPlansByParam(param, pbn.port, true)
                // Same stale check as the other handlers: an index at or past the parsed count, or
                // a null parse, rebuilds the list.
                if(planList == null || planList.size <= pbn.planIndex){
                    plans = buildPlanList()
                    adapter.updateData(plans, (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))
                    return
                }
                planList[pbn.planIndex] = pbn
                val deviceNew = mainDevice.copy()
                deviceNew.setPlanParamByPort(PlanBeanNew.getParamByPlans(planList, true, true), pbn.port)
                presenter.setDeviceParam(pbn.MID, deviceNew.param)
            }

            // 801 plans are read as a list from the sub device, the tapped one is replaced by
            // planIndex, and the whole list is written into the copy with set801PlanParam.
            override fun onMultiZoneClicked(bean: MultiZonePlanBean) {
                val mainDevice = Business.getMainDevice(bean.MID)?:return
                if(mainDevice.enabled == null||mainDevice.enabled != 1){
                    UtilityHelper.dispatchResult(TextManager, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }
                val subDevice = Business.getSubDevice(bean.MID, bean.addr)?:run{
                    plans = buildPlanList()
                    adapter.updateData(plans, (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))
                    return
                }
                Logger.logError(TAG,"onPlanStatusChange")
                val timers = subDevice.get801Plans()
                // With 4 stored 801 plans, planIndex 0 to 3 writes and 4 or more rebuilds the
                // list.
                if (timers.size > bean.planIndex ){
                    timers[bean.planIndex] = bean
                    val subDeviceNew = subDevice.copy()
                    subDeviceNew.set801PlanParam(timers)
                    presenter.setSubDeviceParamWithSubscription(bean.addr, Business.mHome?.hid?:"", bean.MID, bean.iotId, subDeviceNew.param)
                }else{
                    plans = buildPlanList()
                    adapter.updateData(plans, (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))
                }
            }
        }
    }

    /**
     * Sorts in place and returns the same list, so callers may ignore the result.
     */
    fun sortPlans(plans: ArrayList<PlanBeanNew>):ArrayList<PlanBeanNew>{
        plans.sortWith(PlanComparator(2))
        return plans
    }

    @Subscribe
    fun dealEventMsg(msg: EventMsg) {
        if (msg.target == "multi") {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                // If no activity is found, the event is dropped with no redraw.
                val activity = Tools.findActivity(this)
                activity?.runOnUiThread {
                    adapter.notifyDataSetChanged()
                }
            }
        } else if (msg.target == "PlanFragment" && msg.action == Action.SWITCH_PLAN_FRAGMENT
            && isResumed && isVisible) {
            val activity = Tools.findActivity(this)
            activity?.runOnUiThread {
                plans = buildPlanList()
                adapter.updateData(plans, (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))
            }
        }
    }

    /**
     * Builds a fresh list and recomputes hasPlans. Items carry a type number: 1 for a plan, 2 for
     * a timer, 4 for an 801 plan and 5 for a pump cycle plan. MID, iotId and addr are stamped on
     * each bean, with addr 0 for plans held by the main device itself. Weather alarms are not
     * added here.
     */
    fun buildPlanList(): ArrayList<AllPlanBean> {
        val planBeans = ArrayList<AllPlanBean>()
        hasPlans = false
        for (i in Business.deviceList.indices) {
            // Every entry must be a MainDevice; any other type would throw ClassCastException and
            // stop the whole rebuild.
            val device = Business.deviceList[i] as MainDevice
            // Devices with modelCode 0 are skipped entirely, along with their sub devices.
            if (device.modelCode == 0) continue
            if (device.modelCode == ProductModel.DP_CONTROLLER.modelCode
                    || device.modelCode == ProductModel.DP_CONTROLLER_PRO.modelCode
            ){
                // DP controllers list only port 1's plans, parsed with the third argument true and
                // sorted.
                val planParam = device.getPlanParamByPort(1)
                val planBeanList = PlanBeanNew.getPlansByParam(planParam, 1, true)
                planBeanList?.let{
                    sortPlans(it)
                }
                planBeanList?.forEach{
                    it.MID = device.mid
                    it.iotId = device.iotId
                    it.addr = 0
                    val allPlanBean = AllPlanBean(it, 1)
                    hasPlans = true
                    planBeans.add(allPlanBean)
                }
            }else if (device.modelCode == ProductModel.PUMP_CONTROLLER.modelCode
            ){
                // The first parsed plan is the pump cycle plan; the rest are irrigation plans,
                // which are sorted on their own.
                val planParam = device.getPlanParamByPort(1)
                val planBeanList = PlanBeanNew.getPlansByParam(planParam, 1, true)
                val cyclePlans = arrayListOf<PlanBeanNew>()
                val irrigationPlans = arrayListOf<PlanBeanNew>()
                planBeanList?.let{
                    it.forEachIndexed { i, planBeanNew ->
                        if (i == 0) {
                            cyclePlans.add(planBeanNew)
                        } else irrigationPlans.add(planBeanNew)
                    }
                    sortPlans(irrigationPlans)
                }

                // The cycle plan's mode decides what is listed: 0 lists nothing, 1 lists only the
                // cycle plan as type 5, and 2 lists the sorted irrigation plans as type 1. For
                // example, mode 2 with two irrigation plans adds two items, while mode 1 adds one.
                // Any other mode adds nothing.
                val cyclePlanClose = cyclePlans.find { it.mode==0 }
                val cyclePlanOn = cyclePlans.find { it.mode==1 }
                val cyclePlanPending = cyclePlans.find { it.mode==2 }

                if (cyclePlanClose!=null) { //do nothing

                } else if (cyclePlanOn!=null) {
                    cyclePlanOn.MID=device.mid
                    cyclePlanOn.iotId=device.iotId
                    cyclePlanOn.addr=0
                    cyclePlanOn.type=PlanBeanNew.PlanType.TYPE_PUMP
                    val allPlanBean = AllPlanBean(cyclePlanOn, 5)
                    hasPlans = true
                    planBeans.add(allPlanBean)
                }

                if (cyclePlanPending!=null) {
                    irrigationPlans.forEach{
                        it.MID=device.mid
                        it.iotId=device.iotId
                        it.addr=0
                        it.type=PlanBeanNew.PlanType.TYPE_PUMP
                        val allPlanBean = AllPlanBean(it, 1)
                        hasPlans = true
                        planBeans.add(allPlanBean)
                    }
                }
            } else {
                // Sub devices of any other main device are handled one at a time; unknown models
                // are skipped with return@forEach, which moves on to the next sub device.
                val subDevices = device.subDevices
                subDevices?.forEach { subDevice ->
                    if (GlobalModelUtils.isKnownModel(subDevice.modelCode).not()) return@forEach
                    // RF valves and controllers list every port from 1 to portNumber using the
                    // two-argument parse. A null or 0 portNumber gives the empty range 1..0, so
                    // nothing is added.
                    if (subDevice.pcode == ProductModel.RF_VALVE.pCode
                        || subDevice.pcode == ProductModel.RF_CONTROLLER.pCode
                        || subDevice.pcode == ProductModel.RF_CONTROLLER_PLUS.pCode
                        || subDevice.pcode == ProductModel.RF_CONTROLLER_PRO.pCode
                        ) {
                        var portNumber = subDevice.portNumber ?: 0
                        for (i in 1..portNumber){
                            val planParam = subDevice.getPlanParamByPort(i)
                            val planBeanList = PlanBeanNew.getPlansByParam(planParam, i)
                            planBeanList?.let {
                                sortPlans(it)
                            }
                            planBeanList?.forEach {
                                it.MID = device.mid
                                it.iotId = device.iotId
                                it.addr = subDevice.addr
                                val allPlanBean = AllPlanBean(it, 1)
                                hasPlans = true
                                planBeans.add(allPlanBean)
                            }
                        }
                    } else if (subDevice.pcode == ProductModel.PUMP.pCode){
                        val portNumber = subDevice.portNumber ?: 0
                        for (i in 1..portNumber){
                            val planParam = subDevice.getPlanParamByPort(i)
                            // The third argument comes from isNormalDpDevice, so the parse format
                            // follows the device model.
                            val planBeanList = PlanBeanNew.getPlansByParam(planParam, i, Business.isNormalDpDevice(subDevice.pcode, subDevice.modelCode))
                            val m = GlobalModelUtils.findModelByModelCode(subDevice.modelCode)
                            // Only PUMP_PANEL models get cycle-plan handling. Mode 0 lists nothing
                            // and mode 1 lists only the cycle plan as type 5. Unlike pump
                            // controllers, any other mode lists the sorted plans after the first,
                            // provided there is more than one plan.
                            if(m?.panelId == ProductModel.PUMP_PANEL.modelCode.toString() && planBeanList != null  && planBeanList.size > 0){
                                // The first plan is the pump cycle plan; its mode decides what is listed
                                val onePump = planBeanList[0]
                                if (onePump.mode==0) planBeanList.clear()
                                else if (onePump.mode==1) {
                                    onePump.MID=device.mid
                                    onePump.iotId=device.iotId
                                    onePump.addr=subDevice.addr
                                    onePump.type=PlanBeanNew.PlanType.TYPE_PUMP
                                    val allPlanBean = AllPlanBean(onePump, 5)
                                    hasPlans = true
                                    planBeans.add(allPlanBean)
                                } else if (planBeanList.size > 1) {
                                    val pumpPlans = arrayListOf<PlanBeanNew>()
                                    planBeanList.forEachIndexed { index, planBeanNew ->
                                        if (index>0) pumpPlans.add(planBeanNew)
                                    }
                                    sortPlans(pumpPlans)
                                    pumpPlans.forEach{plan->
                                        plan.MID=device.mid
                                        plan.iotId=device.iotId
                                        plan.addr=subDevice.addr
                                        plan.type=PlanBeanNew.PlanType.TYPE_PUMP
                                        val allPlanBean = AllPlanBean(plan, 1)
                                        hasPlans = true
                                        planBeans.add(allPlanBean)
                                    }
                                }
                            }else{
                                // Other pumps list every parsed plan, the first included, as type
                                // 1 pump plans.
                                planBeanList?.let {
                                    sortPlans(it)
                                }
                                planBeanList?.forEach {
                                    it.MID = device.mid
                                    it.iotId = device.iotId
                                    it.addr = subDevice.addr
                                    it.type = PlanBeanNew.PlanType.TYPE_PUMP
                                    val allPlanBean = AllPlanBean(it, 1)
                                    hasPlans = true
                                    planBeans.add(allPlanBean)
                                }
                            }
                        }
                    } else if (subDevice.pcode == ProductModel.TIMER_SOCKET.pCode || subDevice.pcode == ProductModel.TIMER_SOCKET_PRO.pCode) {
                        // Timer-socket timers are sorted with TimerOrderComparator and added as
                        // type 2; they do not set hasPlans, so a home with only timers leaves the
                        // popup rows greyed.
                        val portNumber = subDevice.portNumber ?: 0
                        for (i in 1..portNumber) {
                            val timerParam = subDevice.getTimerParamByPort(i)
                            val timers = TimerBean.getTimersByParam(timerParam, i)
                            timers?.sortWith(TimerOrderComparator(3))
                            timers?.forEach { timer ->
                                timer.MID = device.mid
                                timer.iotId = device.iotId
                                timer.addr = subDevice.addr
                                planBeans.add(AllPlanBean(timer, 2))
                            }
                        }
                    } else if (subDevice.pcode == ProductModel.MULTI_ZONE_801.pCode) {
                        // Only the three listed 801 models are read; other models with this pcode
                        // add nothing.
                        if (subDevice.modelCode == ProductModel.MULTI_ZONE_801.modelCode
                            || subDevice.modelCode == ProductModel.MULTI_ZONE_801_PLUS.modelCode
                            || subDevice.modelCode == ProductModel.MULTI_ZONE_801_PRO.modelCode){
                            val timers = subDevice.get801Plans()
                            timers.sortWith(PlanComparator(0))
                            timers.forEach { timer ->
                                timer.MID = device.mid
                                timer.iotId = device.iotId
                                timer.addr = subDevice.addr
                                val allPlanBean = AllPlanBean(timer, 4)
                                hasPlans = true
                                planBeans.add(allPlanBean)
                            }
                        }
                    } else {
                        // Smart valves parse each port with the third argument true. Any other
                        // pcode reaching this branch adds nothing.
                        if (subDevice.pcode == ProductModel.SMART_VALVE.pCode
                            || subDevice.pcode == ProductModel.SMART_VALVE_PRO.pCode) {
                            var portNumber = subDevice.portNumber ?: 0
                            for (i in 1..portNumber){
                                val planParam = subDevice.getPlanParamByPort(i)
                                val planBeanList = PlanBeanNew.getPlansByParam(planParam, i, true)
                                planBeanList?.let {
                                    sortPlans(it)
                                }
                                planBeanList?.forEach {
                                    it.MID = device.mid
                                    it.iotId = device.iotId
                                    it.addr = subDevice.addr
                                    val allPlanBean = AllPlanBean(it, 1)
                                    hasPlans = true
                                    planBeans.add(allPlanBean)
                                }
                            }
                        }
                    }
                }
            }
        }
        return planBeans
    }

    /**
     * Sleeps five seconds and then posts what=1 to refreshHandler, repeating until stopped.
     * interrupt() both wakes a sleeping thread, which then returns through the catch, and sets
     * isStop, so a thread caught between sleeps leaves at the next loop check.
     */
    inner class RefreshThread : Thread(){
        private var isStop = false
        override fun interrupt() {
            super.interrupt()
            isStop = true
        }
        override fun run() {
             while (!isStop){
                 try {
                     sleep(5000L)
                     refreshHandler.sendEmptyMessage(1)
                 }catch (e:InterruptedException){
                     isStop = true
                     return
                 }
             }
        }
    }

    companion object{
        const val DEFAULT_INDEX = 0
    }

    /**
     * Maps the chosen Duration to hours: 24, 48 or 72, with anything else, null included, giving
     * 0. A positive count fills [hour_num] in the turn-on hint, so DURATION_48 shows that hint
     * with 48; 0 shows the turn-off hint. This only shows a message and writes nothing to a
     * device.
     */
    override fun onRainDelaySelected(duration: RainDelaySelectDialog.Duration?) {
        val hour = when(duration){
            RainDelaySelectDialog.Duration.DURATION_24->24
            RainDelaySelectDialog.Duration.DURATION_48->48
            RainDelaySelectDialog.Duration.DURATION_72->72
            else -> 0
        }
        val msg = if(hour > 0)TextManager.getText(StringKey.RAIN_DELAY_TURN_ON_HINT).replace("[hour_num]",hour.toString())else TextManager.getText(StringKey.RAIN_DELAY_TURN_OFF_HINT)
        // A dialog that is still showing is dismissed and dropped first, so a second choice
        // replaces the first message instead of stacking on it.
        if (delayToastDialog != null && delayToastDialog!!.isShowing) {
            delayToastDialog!!.dismiss()
            delayToastDialog!!.cancel()
            delayToastDialog = null
        }
        val builder = DelayToastDialog.DialogBuilder(appContext)
        builder.dialog.hintView.text = msg
        delayToastDialog = builder.build()
        delayToastDialog?.show()
    }

    /**
     * The thread is interrupted and cleared only while it is alive. A showing delay dialog is
     * dismissed so it does not outlive the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(refreshThread!=null && refreshThread!!.isAlive){
            refreshThread!!.interrupt()
            refreshThread = null
        }
        if (delayToastDialog != null && delayToastDialog!!.isShowing) {
            delayToastDialog!!.dismiss()
            delayToastDialog!!.cancel()
            delayToastDialog = null
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so presenter callbacks such as onRefresh and showError reach this
        // fragment.
        presenter.view = this
        tvTitle.text = TextManager.getText(StringKey.PLAN_TITLE)
    }

    /**
     * Presenter callback after a write: rebuilds from Business, so the list shows whatever device
     * data is current by then.
     */
    override fun onRefresh() {
        plans = buildPlanList()
        adapter.updateData(this.plans, (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))
    }

    /**
     * After a failed write the list is rebuilt from the stored device data, so switches the user
     * moved go back to their saved state.
     */
    override fun showError(errorMsg: String) {
        super.showError(errorMsg)
        plans = buildPlanList()
        adapter.updateData(plans, (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))
    }

}
