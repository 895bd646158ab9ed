/*
 * Shows one combined, sortable list of every watering plan, timer and multi-zone plan found on the
 * current home's devices, and sends the user's edits back to those devices. reloadPlans walks
 * Business.deviceList, turns each device's stored plan data into beans, tags each bean with the
 * owning MID, iotId and addr, and hands the result to PlanListAdapter. The adapter's click and
 * action listeners either open a settings screen (a native fragment or RnActivity with a route
 * name) or change a copy of the device and send its param through DeviceSettingsPresenter. A
 * background thread asks the adapter to redraw every five seconds, and EventBus messages,
 * presenter errors and refresh calls rebuild the list from Business state. Views and the adapter
 * must be set up in initView before initData binds the listeners and before any reload runs.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AlarmBean
import com.lorrotor.homgar.bean.AllPlanBean
import com.lorrotor.homgar.bean.ControllerPortParam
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
import com.lorrotor.homgar.ui.fragment.device.TimerSettingsFragment
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import com.lorrotor.homgar.ui.widget.dialog.DelayToastDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.ui.adapter.PlanListAdapter
import app.ui.ClickBinder
import app.text.Logger
import app.text.PreferenceDelegate
import text.StringKey
import app.text.StringResources
import app.device.mvp.ParamUpdateView
import app.activity.ReactViewUtils
import app.dialog.MiscUtils
import app.ui.listeners.RainDelayClearHandler
import app.ui.listeners.RainDelayDialogClickHandler
import app.ui.listeners.PlanComparator
import app.ui.listeners.TimerComparator
import app.device.DeviceSettingsPresenter
import org.greenrobot.eventbus.Subscribe
import java.util.ArrayList
import java.util.HashMap

/**
 * Plan list screen: acts as the presenter's ParamUpdateView and handles its refresh, error and
 * rain-delay callbacks, and it also serves as the context object passed to the popup handlers and
 * to RainDelayDurationAction.
 */
class SpPlanFragment: BaseMvpFragment<DeviceSettingsPresenter>(), ParamUpdateView {

    /**
     * Holds the rows shown so far. reloadPlans replaces this reference with a new list, and the
     * adapter itself is refilled through buildPlanItems rather than through this field.
     */
    @JvmField var plans = ArrayList<AllPlanBean>()
    private lateinit var adapter: PlanListAdapter
    private lateinit var planRecyclerView: RecyclerView
    private lateinit var settingsButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var hintLayout: LinearLayout
    private lateinit var hintView: TextView
    /**
     * Set to true by reloadPlans when at least one plan row is added. Timer rows do not change it.
     * The settings popup reads it to draw its two entries at full or half strength.
     */
    @JvmField var hasPlans = false
    /**
     * Created with the fragment, started in initView and stopped in onDestroy, where the reference
     * is cleared so it is not interrupted twice.
     */
    private var refreshThread: RefreshThread? = RefreshThread()
    /**
     * Both colours are read once from the application context when the fragment is built. The
     * first is used when plans exist and the second when none do.
     */
    private var activeColor = HomgarApp.context.resources.getColor(R.color.country_item_gray)
    private var inactiveColor = HomgarApp.context.resources.getColor(R.color.text_color_gray)

    /**
     * The delay hint dialog currently on screen. It is kept so a newer hint can close it and so
     * onDestroy can close it.
     */
    private var delayToastDialog: DelayToastDialog? = null

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so the
     * redraw runs on that thread even though RefreshThread sends the message from the background.
     * Message 1 is the only case handled, and it only redraws the current items without reloading
     * them.
     */
    private val refreshHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Binds the settings popup and both adapter listeners. initView must have run first, because
     * this method uses settingsButton and adapter, which initView sets.
     */
    @SuppressLint("MissingInflatedId")
    override fun initData() {
        // A new popup view is inflated on every tap, so its text and styling always match the
        // current value of hasPlans.
        ClickBinder.bind(settingsButton) {
            val view = LayoutInflater.from(appContext).inflate(R.layout.item_plan_delay, null)
            val llTurnOn = view.findViewById<LinearLayout>(R.id.llTurnOn)
            val llTurnOff = view.findViewById<LinearLayout>(R.id.llTurnOff)
            val tvTurnOn = view.findViewById<TextView>(R.id.tvTurnOn)
            val tvTurnOff = view.findViewById<TextView>(R.id.tvTurnOff)
            val ivTurnOn = view.findViewById<ImageView>(R.id.ivTurnOn)
            val ivTurnOff = view.findViewById<ImageView>(R.id.ivTurnOff)
            //设置文本
            tvTurnOn.text = StringResources.getString(StringKey.PLAN_DELAY_ALL_PLAN)
            tvTurnOff.text = StringResources.getString(StringKey.PLAN_STOP_ALL_PLAN)
            // Only the look changes with hasPlans. Both rows stay clickable either way, and the
            // handlers bound below decide what happens.
            if (hasPlans){
                tvTurnOn.setTextColor(activeColor)
                tvTurnOff.setTextColor(activeColor)
                ivTurnOn.alpha = 1f
                ivTurnOff.alpha = 1f
            }else{
                tvTurnOn.setTextColor(inactiveColor)
                tvTurnOff.setTextColor(inactiveColor)
                ivTurnOn.alpha = 0.5f
                ivTurnOff.alpha = 0.5f
            }
            // Making the popup focusable and touchable outside lets a tap elsewhere or the back
            // key dismiss it.
            val popupWindow = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            popupWindow.isOutsideTouchable = true
            popupWindow.isFocusable = true

            // 计算 popupWindow 在屏幕上的位置
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            // The view is measured with UNSPECIFIED specs before it is shown, so its natural width
            // is known. For example, a popup 300 px wide under a 100 px button gives xoff = 300 −
            // 50 = 250. Shifting the popup 250 px left puts its right edge at the centre of the
            // button.
            val popupWidth = view.measuredWidth
            val xoff = popupWidth - settingsButton.measuredWidth / 2

            // Each handler gets the popup so it can close it, and gets this fragment so the rain
            // delay result can come back through onRainDelaySelected.
            ClickBinder.bind(llTurnOn, RainDelayDialogClickHandler(popupWindow, this@SpPlanFragment))
            ClickBinder.bind(llTurnOff, RainDelayClearHandler(popupWindow, this@SpPlanFragment))

            // The popup is anchored to the clicked view, which is settingsButton, and is shifted
            // left by xoff with no vertical offset.
            popupWindow.showAsDropDown(it, -xoff, 0)
        }
        // Row taps open a detail screen. Each handler first stops if the gateway is missing,
        // disabled or the user is not a home manager.
        adapter.clickListener = object : PlanListAdapter.PlanClickListener {
            // This list holds no alarms, so an alarm row never reaches this screen.
            override fun onAlarmSelected(bean: AlarmBean) {}

            // Opens TimerSettingsFragment for one timer. If Business has no main device for the
            // MID, it returns with no message. A disabled gateway (enabled null or not 1) shows a
            // toast instead.
            override fun onTimerSelected(timerBean: TimerBean) {
                val device = Business.getMainDevice(timerBean.MID) ?: return
                if (device.enabled == null || device.enabled != 1){
                    MiscUtils.showToast(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }
                val curHome = Business.mHome
                // The user counts as a manager when the current home has owner == 1 or rightCode
                // == 1. With no home loaded, both tests fail and the tap is ignored without any
                // message.
                val isMgr = (curHome != null && curHome.owner != null && curHome.owner == 1)
                        || (curHome != null && curHome.rightCode != null && curHome.rightCode == 1)
                if (!isMgr) return
                // The timer is serialised back to its param string with getParamByTimer, so the
                // settings screen starts from this row's values rather than reading the device
                // again.
                val data = Bundle().apply {
                    putString("MID", timerBean.MID)
                    putInt("addr", timerBean.addr)
                    putInt("port", timerBean.port)
                    putString("iot_id", timerBean.iotId)
                    putInt("planIndex", timerBean.timerIndex)
                    putString("data", TimerBean.getParamByTimer(timerBean))
                }
                startFragment(TimerSettingsFragment().apply { arguments = data })
            }

            // Opens the React Native PlanDetails route for a multi-zone plan, passing planIndex as
            // routeParams.index.
            override fun onMultiZoneSelected(mz: MultiZonePlanBean) {
                val curHome = Business.mHome
                val isMgr = (curHome != null && curHome.owner != null && curHome.owner == 1)
                        || (curHome != null && curHome.rightCode != null && curHome.rightCode == 1)
                if (!isMgr) return
                val gwDevice = Business.getMainDevice(mz.MID)
                // When the gateway itself is the multi-zone product, only the MID is passed and
                // the enabled check is skipped. When getMainDevice returns null, gwDevice?.pcode
                // is null, so the else branch runs and stops at the disabled-gateway toast.
                if (gwDevice?.pcode == ProductModel.MULTI_ZONE_GATEWAY.pCode) {
                    val data = Bundle().apply {
                        putString("MID", mz.MID)
                        putString("routeName", "PlanDetails")
                        putBundle(
                            "routeParams", Bundle().apply {
                                putInt("index", mz.planIndex)
                            }
                        )
                    }
                    val intent = Intent(appContext, RnActivity::class.java).apply {
                        putExtra("data", data)
                    }
                    appContext.startActivity(intent)
                }else{
                    // A sub-device route also needs the sub-device's addrId. If getSubDevice
                    // returns null, "id" is stored as null and the activity still starts.
                    val isGwOn = gwDevice?.enabled != null && gwDevice.enabled == 1
                    if (!isGwOn) {
                        MiscUtils.showToast(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                        return
                    }
                    val home = Business.mHome
                    val isHomeMgr = (home != null && home.owner != null && home.owner == 1)
                            || (home != null && home.rightCode != null && home.rightCode == 1)
                    if (!isHomeMgr) return
                    val subDevice = Business.getSubDevice(mz.MID, mz.addr)
                    val data = Bundle().apply {
                        putString("routeName", "PlanDetails")
                        putString("MID", mz.MID)
                        putString("id", subDevice?.addrId)
                        putBundle("routeParams", Bundle().apply {
                            putInt("index", mz.planIndex)
                        })
                    }
                    val intent = Intent(appContext, RnActivity::class.java).apply {
                        putExtra("data", data)
                    }
                    appContext.startActivity(intent)
                }
            }

            // Picks the editor for a plan. Controllers use the React Native route keyed by MID.
            // Other sub-devices use either a React Native route keyed by the RN id or a native
            // plan fragment, chosen by pcode and by the panelId of the product model.
            override fun onPlanSelected(planBeanNew: PlanBeanNew) {
                val device = Business.getMainDevice(planBeanNew.MID) ?: return
                if (device.enabled == null || device.enabled != 1) {
                    MiscUtils.showToast(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }
                val curHome = Business.mHome
                val isMgr = (curHome != null && curHome.owner != null && curHome.owner == 1)
                        || (curHome != null && curHome.rightCode != null && curHome.rightCode == 1)
                if (!isMgr) return
                // The three controller models keep their plans on the main device, so no addr or
                // port goes into the route, only the plan index.
                if (device.modelCode == ProductModel.DP_CONTROLLER.modelCode || device.modelCode == ProductModel.DP_CONTROLLER_2.modelCode || device.modelCode == ProductModel.PUMP_CONTROLLER.modelCode) {
                    val data = Bundle().apply {
                        putString("MID", device.mid)
                        putString("routeName", "PlanDetails")
                        putBundle(
                            "routeParams", Bundle().apply {
                                putInt("index", planBeanNew.planIndex)
                            }
                        )
                    }
                    val intent = Intent(appContext, RnActivity::class.java).apply {
                        putExtra("data", data)
                    }
                    appContext.startActivity(intent)
                }else{
                    // This bundle is used only by the native fragments below. The React Native
                    // branch builds its own bundle and does not use it.
                    val subDevice = Business.getSubDevice(planBeanNew.MID, planBeanNew.addr)
                    val data = Bundle().apply {
                        putString("MID", planBeanNew.MID)
                        putInt("addr", planBeanNew.addr)
                        putInt("port", planBeanNew.port)
                        putString("iot_id", planBeanNew.iotId)
                        putInt("planIndex", planBeanNew.planIndex)
                    }
                    val pcode = subDevice?.pcode
                    // Only these valve and pump pcodes can take the React Native route. Anything
                    // else, including a missing sub-device, goes straight to
                    // BlePlanSettingsFragment at the end.
                    if (subDevice != null && (pcode == ProductModel.BLE_VALVE.pCode || pcode == ProductModel.BLE_VALVE_2.pCode
                        || pcode == ProductModel.RF_VALVE.pCode
                        || pcode == ProductModel.PLAN_VALVE.pCode
                        || pcode == ProductModel.PLAN_VALVE_2.pCode
                        || pcode == ProductModel.PLAN_VALVE_3.pCode
                        || pcode == ProductModel.SUB_PUMP.pCode)
                    ) {
                        val baseProduct = GlobalModelUtils.findModelByModelCode(subDevice.modelCode)
                        // The React Native route is taken unless the model's panelId is the BLE
                        // plan panel, or the device is an RF valve whose panelId is the
                        // RF_VALVE_V4 model code. Both of those use native fragments. A null
                        // baseProduct fails the first test, so it goes to React Native.
                        if (baseProduct?.panelId != ProductModel.BLE_PLAN_PANEL.modelCode.toString()
                            && (subDevice.pcode != ProductModel.RF_VALVE.pCode || baseProduct?.panelId != ProductModel.RF_VALVE_V4.modelCode.toString())
                        ) {
                            val data = Bundle().apply {
                                putString("id", subDevice.getRnId(planBeanNew.port))
                                putInt("port", planBeanNew.port)
                                putInt("pCode", subDevice.pcode)
                                putString("routeName", "PlanDetails")
                                putBundle("routeParams", Bundle().apply {
                                    putInt("index", planBeanNew.planIndex)
                                }
                                )
                            }
                            val intent = Intent(appContext, RnActivity::class.java).apply {
                                putExtra("data", data)
                            }
                            appContext.startActivity(intent)
                        } else {
                            val isBle = Business.isBleDevice(subDevice.pcode, subDevice.modelCode)
                            // Only the RF_VALVE model code is limited by firmware. It supports the
                            // second gear only when softVer converts to more than 9, and a null
                            // softVer counts as −1. For example, softVer "10" gives true and "9"
                            // gives false. Every other model gets true.
                            val supportSecondGear = if (subDevice.modelCode == ProductModel.RF_VALVE.modelCode) {
                                (subDevice.softVer?.toInt() ?: -1) > 9
                            } else true
                            // BLE devices with softVer 30 or above get the newer param layout.
                            // Non-BLE devices never do, whatever their version.
                            val newFormat = isBle && (subDevice.softVer?.toInt() ?: -1) >= 30
                            data.putString("data", PlanBeanNew.getParamByPlan(planBeanNew, supportSecondGear, newFormat))
                            // This test compares modelCode, while the panel test above compares
                            // pcode. An RF_VALVE_V4 model therefore opens its own fragment, and
                            // every other native case uses BlePlanSettingsFragment.
                            if (subDevice.modelCode == ProductModel.RF_VALVE_V4.modelCode) {
                                startFragment(HTV113FRF_V4PlanSettingsFragment().apply { arguments = data })
                            } else {
                                startFragment(BlePlanSettingsFragment().apply { arguments = data })
                            }
                        }
                    } else {
                        // The fallback uses the two-argument getParamByPlan with no format flag.
                        // The RF_VALVE firmware rule still applies here, even though RF valves
                        // with a known pcode are normally handled above.
                        val supportSecondGear = if (subDevice != null && subDevice.modelCode == ProductModel.RF_VALVE.modelCode) {
                            (subDevice.softVer?.toInt() ?: -1) > 9
                        } else true
                        data.putString("data", PlanBeanNew.getParamByPlan(planBeanNew, supportSecondGear))
                        startFragment(BlePlanSettingsFragment().apply { arguments = data })
                    }
                }
            }
        }
        // Inline actions on rows, such as switches, rain-delay toggles and hide flags. Most of
        // them change a copy() of the device and push its param through the presenter instead of
        // opening a screen.
        adapter.actionListener = object : PlanListAdapter.PlanActionListener {
            override fun onAlarmClicked(bean: AlarmBean) {}

            // When req is true, the React Native RainBypass route opens so the user can set it up.
            // When req is false, rain bypass is turned off at once on a copy of the sub-device.
            override fun onMultiZoneToggled(mz: MultiZonePlanBean, req: Boolean) {
                if (req) {
                    val gwDevice = Business.getMainDevice(mz.MID)
                    val data = Bundle().apply {
                        putString("MID", mz.MID)
                        if (gwDevice?.pcode != ProductModel.MULTI_ZONE_GATEWAY.pCode) {
                            val subDevice = Business.getSubDevice(mz.MID, mz.addr)
                            putString("id", subDevice?.addrId)
                        }
                        putString("routeName", "RainBypass")
                    }
                    val intent = Intent(appContext, RnActivity::class.java).apply {
                        putExtra("data", data)
                    }
                    appContext.startActivity(intent)
                } else {
                    // Only the three 801 models and any 406 device are handled. For other pcodes,
                    // or when getSubDevice returns null, the toggle sends nothing.
                    val subDevice = Business.getSubDevice(mz.MID, mz.addr)
                    if (subDevice != null) {
                        if (subDevice.pcode == ProductModel.MULTI_ZONE_801.pCode) {
                            if (subDevice.modelCode == ProductModel.MULTI_ZONE_801.modelCode || subDevice.modelCode == ProductModel.MULTI_ZONE_801_2.modelCode || subDevice.modelCode == ProductModel.MULTI_ZONE_801_3.modelCode) {
                                // The change is made on copy(), so subDevice itself is not edited
                                // here. Only the copy's param is sent. The empty string stands in
                                // for a missing home hid.
                                val newDevice = subDevice.copy()
                                newDevice.turnOff801RainBypass()
                                presenter.setSubDeviceParam(Business.mHome?.hid ?: "", mz.MID, mz.iotId, mz.addr, newDevice.param, null)
                            }
                        } else if (subDevice.pcode == ProductModel.MULTI_ZONE_406.pCode) {
                            val newDevice = subDevice.copy()
                            newDevice.turnOff406RainBypass()
                            presenter.setSubDeviceParam(Business.mHome?.hid ?: "", mz.MID, mz.iotId, mz.addr, newDevice.param, null)
                        }
                    }
                }
            }

            // Writes a changed multi-zone plan back to its sub-device. The device's current plan
            // list is read, the slot at planIndex is replaced with the edited bean, and the whole
            // list is sent again.
            override fun onMultiZoneClicked(mz: MultiZonePlanBean) {
                val gwDevice = Business.getMainDevice(mz.MID) ?: return
                if (gwDevice.enabled == null || gwDevice.enabled != 1) {
                    MiscUtils.showToast(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                } else {
                    val subDevice = Business.getSubDevice(mz.MID, mz.addr)
                    // If the sub-device is gone, the list is rebuilt so the stale row disappears
                    // instead of sending anything.
                    if (subDevice == null) {
                        reloadPlans()
                    } else {
                        Logger.logError(TAG, "onPlanStatusChange")
                        if (subDevice.pcode == ProductModel.MULTI_ZONE_406.pCode) {
                            val plans = subDevice.get406Plans()
                            // planIndex must fall inside the list the device holds now. For
                            // example, with 3 stored plans, index 3 fails and triggers a reload.
                            // Any pcode that is not 406 is treated as 801 here.
                            if (plans.size > mz.planIndex) {
                                plans[mz.planIndex] = mz
                                val newDevice = subDevice.copy()
                                newDevice.set406PlanParam(plans)
                                presenter.setSubDeviceParamWithSubscription(mz.addr,Business.mHome?.hid ?: "", mz.MID, mz.iotId, newDevice.param)
                            } else {
                                reloadPlans()
                            }
                        }else{
                            val plans = subDevice.get801Plans()
                            if (plans.size > mz.planIndex) {
                                plans[mz.planIndex] = mz
                                val newDevice = subDevice.copy()
                                newDevice.set801PlanParam(plans)
                                presenter.setSubDeviceParamWithSubscription(mz.addr,Business.mHome?.hid ?: "", mz.MID, mz.iotId, newDevice.param)
                            } else {
                                reloadPlans()
                            }
                        }
                    }
                }
            }

            // Same read-replace-send pattern as for multi-zone plans, but for timers on one port,
            // using getTimerParamByPort and setTimerParamByPort.
            override fun onTimerClicked(timerBean: TimerBean) {
                val gwDevice = Business.getMainDevice(timerBean.MID) ?: return
                if (gwDevice.enabled == null || gwDevice.enabled != 1) {
                    MiscUtils.showToast(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                } else {
                    // A timer being switched on must pass canTakeOn. If it fails, a toast is shown
                    // and nothing is sent.
                    if (timerBean.isTakeOn && !timerBean.canTakeOn()) {
                        MiscUtils.showToast(StringResources, StringKey.TIMER_INVALID_TIME)
                    } else {
                        val subDevice = Business.getSubDevice(timerBean.MID, timerBean.addr)
                        if (subDevice == null) {
                            reloadPlans()
                        } else {
                            Logger.logError(TAG, "onTimerStatusChange")
                            val plans =
                                TimerBean.getTimersByParam(subDevice.getTimerParamByPort(timerBean.port), timerBean.port)
                            // A null parse result or an index past the end means the row no longer
                            // matches the device, so the list is reloaded.
                            if (plans == null || plans.size <= timerBean.timerIndex) {
                                reloadPlans()
                            } else {
                                plans[timerBean.timerIndex] = timerBean
                                val newDevice = subDevice.copy()
                                newDevice.setTimerParamByPort(TimerBean.getParamByTimers(plans), timerBean.port)
                                presenter.setSubDeviceParamWithSubscription(timerBean.addr,Business.mHome?.hid ?: "", timerBean.MID, timerBean.iotId, newDevice.param)
                            }
                        }
                    }
                }
            }

            // Handles the rain delay switch on a plan row. Turning it on opens the duration
            // dialog, whose action does the write. Turning it off clears rainDelayDate for the
            // port and sends the changed param.
            override fun onPlanToggled(planBeanNew: PlanBeanNew, req: Boolean) {
                val device = Business.getMainDevice(planBeanNew.MID) ?: return
                if (device.enabled == null || device.enabled != 1){
                    MiscUtils.showToast(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                }else {
                    // The dialog's confirm listener is given the main device, the plan and this
                    // fragment, so onRainDelaySelected here can show the result hint afterwards.
                    if (req) {
                        RainDelaySelectDialog.DialogBuilder(appContext).apply { setOnConfirmListener(
                            RainDelayDurationAction(device, planBeanNew, this@SpPlanFragment)
                        ) }.dialog.show()
                    } else {
                        // The pump controller stores rain delay in its port param, which PumpParam
                        // parses. If it cannot be parsed, the method returns without sending.
                        if (device.modelCode == ProductModel.PUMP_CONTROLLER.modelCode) {
                            val params = device.getPortParamByPort(planBeanNew.port)
                            val portParam =
                                PumpParam.getPumpPortParam(params, device.modelCode, planBeanNew.port)
                                    ?: return
                            // A freshly built T4Date replaces the stored delay date. The port
                            // param is then serialised again for the same port and written into a
                            // copy of the main device.
                            portParam.rainDelayDate = T4Date()
                            val pp = portParam.getPumpParamByPort(planBeanNew.port, device.modelCode)
                            val newDevice = device.copy()
                            newDevice.setPortParamByPort(pp, planBeanNew.port)
                            presenter.setMainDeviceParam(
                                Business.mHome?.hid ?: "",
                                planBeanNew.MID,
                                planBeanNew.iotId,
                                newDevice.param,
                                null
                            )
                        } else if (device.modelCode == ProductModel.DP_CONTROLLER.modelCode || device.modelCode == ProductModel.DP_CONTROLLER_2.modelCode) {
                            // DP controllers use the same steps as the pump controller, but parse
                            // and rebuild through ControllerPortParam.
                            val params = device.getPortParamByPort(planBeanNew.port)
                            val portParam = ControllerPortParam.getDpParam(
                                params,
                                device.modelCode,
                                planBeanNew.port
                            ) ?: return
                            portParam.rainDelayDate = T4Date()
                            val pp = portParam.getDpParamByPort(planBeanNew.port)
                            val newDevice = device.copy()
                            newDevice.setPortParamByPort(pp, planBeanNew.port)
                            presenter.setMainDeviceParam(
                                Business.mHome?.hid ?: "",
                                planBeanNew.MID,
                                planBeanNew.iotId,
                                newDevice.param,
                                null
                            )
                        } else {
                            // Every other plan belongs to a sub-device. If the sub-device cannot
                            // be found, the toggle is ignored.
                            val subDevice =
                                Business.getSubDevice(planBeanNew.MID, planBeanNew.addr)
                                    ?: return
                            // Sub pumps always parse and rebuild their pump param as port 1, yet
                            // the result is written back to planBeanNew.port with setPortParam.
                            if (subDevice.pcode == ProductModel.SUB_PUMP.pCode) {
                                val portParam = PumpParam.getPumpPortParam(
                                    subDevice.getPortParamByPort(planBeanNew.port),
                                    subDevice.modelCode,
                                    1
                                )
                                if (portParam != null) {
                                    portParam.rainDelayDate = T4Date()
                                    val pp = portParam.getPumpParamByPort(1, subDevice.modelCode)
                                    // An empty rebuilt param is not sent, so the device is left as
                                    // it is.
                                    if (pp.isNotEmpty()) {
                                        val newDevice = subDevice.copy()
                                        newDevice.setPortParam(pp, planBeanNew.port)
                                        presenter.setSubDeviceParam(
                                            Business.mHome?.hid ?: "",
                                            planBeanNew.MID,
                                            planBeanNew.iotId,
                                            planBeanNew.addr,
                                            newDevice.param,
                                            null
                                        )
                                    }
                                }
                            } else {
                                // Other sub-devices pick the BLE or the plain port param format
                                // with isBleDevice. Both the parse and the rebuild use the same
                                // format, so the result keeps the layout it was read in.
                                val params = subDevice.getPortParamByPort(planBeanNew.port)
                                val portParam = if (Business.isBleDevice(
                                        subDevice.pcode,
                                        subDevice.modelCode
                                    )
                                ) {
                                    ControllerPortParam.getBlePortParam(
                                        params,
                                        subDevice,
                                        planBeanNew.port
                                    )
                                } else {
                                    ControllerPortParam.getPortParam(params)
                                }
                                if (portParam == null) return
                                portParam.rainDelayDate = T4Date()
                                val pp = if (Business.isBleDevice(
                                        subDevice.pcode,
                                        subDevice.modelCode
                                    )
                                ) {
                                    portParam.getBleParamByPort(planBeanNew.port)
                                } else
                                    portParam.paramByPort
                                val newDevice = subDevice.copy()
                                newDevice.setPortParam(pp, planBeanNew.port)
                                presenter.setSubDeviceParam(
                                    Business.mHome?.hid ?: "",
                                    planBeanNew.MID,
                                    planBeanNew.iotId,
                                    planBeanNew.addr,
                                    newDevice.param,
                                    null
                                )
                            }
                        }
                    }
                }
            }

            // Saves an edited plan (for example, its on/off state) by replacing it inside the full
            // plan list of its port and sending that list back.
            override fun onPlanClicked(planBeanNew: PlanBeanNew) {
                val device = Business.getMainDevice(planBeanNew.MID) ?: return
                if (device.enabled == null || device.enabled != 1) {
                    MiscUtils.showToast(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                } else {
                    // addr 0 marks a plan stored on the main device itself, because reloadPlans
                    // gives controller plans addr 0. Such plans are sent with setDeviceParam
                    // rather than through a sub-device call.
                    if (planBeanNew.addr == 0) {
                        Logger.logError(TAG, "onPlanStatusChange")
                        val hasSecondGear = Business.isBleDevice(device.pcode, device.modelCode)
                        val planBeans =
                            PlanBeanNew.getPlansByParam(
                                device.getPlanParamByPort(planBeanNew.port),
                                planBeanNew.port,
                                hasSecondGear
                            )
                        if (planBeans == null || planBeans.size <= planBeanNew.planIndex) {
                            reloadPlans()
                        } else {
                            planBeans[planBeanNew.planIndex] = planBeanNew
                            val newDevice = device.copy()
                            // Main-device plans are always serialised with both format flags set
                            // to true, even when hasSecondGear was false while parsing them.
                            newDevice.setPlanParamByPort(
                                PlanBeanNew.getParamByPlans(planBeans, true, true),
                                planBeanNew.port
                            )
                            presenter.setDeviceParam(planBeanNew.MID, newDevice.param)
                        }
                    } else {
                        val subDevice = Business.getSubDevice(planBeanNew.MID, planBeanNew.addr)
                        if (subDevice == null) {
                            reloadPlans()
                        } else {
                            Logger.logError(TAG, "onPlanStatusChange")
                            val hasSecondGear =
                            Business.isBleDevice(subDevice.pcode, subDevice.modelCode)
                            val planBeans =
                                PlanBeanNew.getPlansByParam(
                                    subDevice.getPlanParamByPort(planBeanNew.port),
                                    planBeanNew.port,
                                    hasSecondGear
                                )
                            if (planBeans == null || planBeans.size <= planBeanNew.planIndex) {
                                reloadPlans()
                            } else {
                                planBeans[planBeanNew.planIndex] = planBeanNew
                                val newDevice = subDevice.copy()
                                // For example, an RF_VALVE with softVer "8" gets false for the
                                // first flag, and every other model gets true. The second flag
                                // needs hasSecondGear, and then either a SUB_PUMP pcode or softVer
                                // 30 or above. So a BLE valve at "31" gets true, and a non-BLE
                                // device always gets false.
                                newDevice.setPlanParamByPort(
                                    PlanBeanNew.getParamByPlans(
                                        planBeans,
                                        subDevice.modelCode != ProductModel.RF_VALVE.modelCode || (subDevice.softVer?.toInt() ?: -1) > 9,
                                        hasSecondGear && (subDevice.pcode == ProductModel.SUB_PUMP.pCode || (subDevice.softVer?.toInt() ?: -1) >= 30)
                                    ),
                                    planBeanNew.port
                                )
                                presenter.setSubDeviceParamWithSubscription(planBeanNew.addr,Business.mHome?.hid ?: "", planBeanNew.MID, planBeanNew.iotId, newDevice.param)
                            }
                        }
                    }
                }
            }

            // Works like the main-device branch of onPlanClicked, but always parses with
            // hasSecondGear true. It never looks at sub-devices, so it only fits plans stored on
            // the main device.
            override fun onPlanEdited(planBeanNew: PlanBeanNew) {
                val device = Business.getMainDevice(planBeanNew.MID) ?: return
                if (device.enabled == null || device.enabled != 1) {
                    MiscUtils.showToast(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                } else {
                    Logger.logError(TAG, "controlSwitch")
                    val planBeans =
                        PlanBeanNew.getPlansByParam(
                            device.getPlanParamByPort(planBeanNew.port),
                            planBeanNew.port,
                            true
                        )
                    if (planBeans == null || planBeans.size <= planBeanNew.planIndex) {
                        reloadPlans()
                    } else {
                        planBeans[planBeanNew.planIndex] = planBeanNew
                        val newDevice = device.copy()
                        newDevice.setPlanParamByPort(PlanBeanNew.getParamByPlans(planBeans, true, true), planBeanNew.port)
                        presenter.setDeviceParam(planBeanNew.MID, newDevice.param)
                    }
                }
            }

            // Records whether one plan is hidden. The key joins mid, sid and port with '#', so mid
            // "M1", sid "S2" and port 3 give "M1#S2#3". The whole map is stored under a preference
            // name made from the share target, the home hid and the user id.
            fun onPlanHideChange(mid: String, port: Int, sid: String, sys: Boolean) {
                val key = "$mid#$sid#$port"
                val gson = Gson()
                val hiddenPlans = HashMap<String, Boolean>()
                // Hidden plan flags are stored per share target, home and user as a JSON map
                var hiddenPlanJson: String by PreferenceDelegate(
                    "${Business.SHARE_TARGET}_hide_plan_${Business.mHome?.hid}_${Business.UID}", ""
                )
                // An empty stored string means no flags have been saved yet. Otherwise the
                // existing map is merged in first, so saving one key keeps all the others.
                if (hiddenPlanJson.isNotEmpty()) {
                    val type = object : TypeToken<HashMap<String, Boolean>>() {}.type
                    hiddenPlans.putAll(gson.fromJson<HashMap<String, Boolean>>(hiddenPlanJson, type))
                }
                // Writing to the delegated property saves the JSON right away. Then the list is
                // rebuilt so the change shows.
                hiddenPlans[key] = sys
                hiddenPlanJson = gson.toJson(hiddenPlans)
                reloadPlans()
            }
        }
    }

    /**
     * Creates the presenter, finds the views and attaches the adapter. It also starts the redraw
     * thread and builds a two-state icon for the settings button.
     */
    override fun initView() {
        presenter = DeviceSettingsPresenter()
        planRecyclerView = requireView().findViewById(R.id.rvPlan)
        settingsButton = requireView().findViewById(R.id.btnSettings)
        titleView = requireView().findViewById(R.id.tvTitle)
        hintLayout = requireView().findViewById(R.id.llHint)
        hintView = requireView().findViewById(R.id.tvHint)
        // The adapter starts with the empty plans list. Its rows are filled later by reloadPlans
        // through buildPlanItems.
        adapter = PlanListAdapter(appContext, plans)
        val layoutManager = LinearLayoutManager(appContext)
        planRecyclerView.layoutManager = layoutManager
        planRecyclerView.adapter = adapter
        // The thread is started here and stopped only in onDestroy, so it keeps sending redraw
        // messages while the view is gone.
        refreshThread?.start()
        val drawable = appContext.getDrawable(R.mipmap.btn_plan_more)
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // places that share the same mipmap.
        val wrappedDrawable = drawable?.mutate()
        val filter = PorterDuffColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_IN)
        wrappedDrawable?.colorFilter = filter
        // 创建 StateListDrawable
        val stateListDrawable = StateListDrawable()
        // When not pressed, the icon is tinted dark grey with SRC_IN, which keeps its shape but
        // replaces its colour. When pressed, an untinted copy of the same image is shown.
        stateListDrawable.addState(intArrayOf(-android.R.attr.state_pressed), wrappedDrawable)
        stateListDrawable.addState(
            intArrayOf(android.R.attr.state_pressed),
            appContext.getDrawable(R.mipmap.btn_plan_more)
        ) // 设置按压状态下的图像
        settingsButton.setImageDrawable(stateListDrawable)
    }

    /**
     * EventBus calls this on the thread that posted the event, so each reload is moved to the
     * activity's UI thread because reloadPlans touches views. If getHomGarActivity returns null,
     * the event is dropped.
     */
    @Subscribe
    fun dealEventMsg(eventMsg: EventMsg) {
        // Events in "multi" mode reach every listener, and only UPDATE_HOME_FRAGMENT matters to
        // this screen. Other events count only when their target is this screen.
        if (eventMsg.mode == "multi") {
            val action = eventMsg.action
            when (action) {
                Action.UPDATE_HOME_FRAGMENT -> {
                    ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                        reloadPlans()
                    }
                }
                else -> {}
            }
        } else {
            if (eventMsg.target == "SpPlanFragment") {
                val action = eventMsg.action
                when (action) {
                    Action.SWITCH_PLAN_FRAGMENT -> {
                        // A switch event reloads the list only while the fragment is resumed and
                        // getUserVisibleHint() returns true.
                        if (isResumed && getUserVisibleHint()){
                            ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                                reloadPlans()
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Background ticker that sends message 1 to refreshHandler every 5 seconds until it is
     * stopped.
     */
    inner class RefreshThread: Thread() {
        var stopped = false
        /**
         * interrupt both wakes a sleeping run loop and sets stopped. This covers a stop call that
         * arrives while the thread is between sleeps.
         */
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        /**
         * The first redraw comes 5 seconds after start. An interrupt during sleep ends the loop
         * through the catch block without sending another message.
         */
        override fun run() {
            while (!stopped){
                try {
                    sleep(5000)
                    refreshHandler.sendEmptyMessage(1)
                }catch (e: InterruptedException){
                    stopped = true
                }
            }
        }
    }

    /**
     * Rebuilds every row from the device data Business holds now. Each device model has its own
     * decoding and filtering rules, and every bean is stamped with the owning MID, iotId and addr
     * that the listeners later use to find its device.
     */
    fun reloadPlans(){
        val planList = arrayListOf<AllPlanBean>()
        hasPlans = false
        for (device in Business.deviceList) {
            // Devices with model code 0 are skipped and add no rows.
            if (device.modelCode == 0) continue
            // The pump controller reads port 1 with the second-gear layout. Entry 0 in that list
            // is handled on its own, and the remaining entries are shown only when entry 0 has
            // mode 2.
            if (device.modelCode == ProductModel.PUMP_CONTROLLER.modelCode) {
                val param = device.getPlanParamByPort(1)
                val list = PlanBeanNew.getPlansByParam(param, 1, true)
                val normalList = arrayListOf<PlanBeanNew>()
                val zeroList = arrayListOf<PlanBeanNew>()
                var isOpenAuto = false
                // Entry 0 goes to zeroList and every later entry goes to normalList. Only
                // normalList is sorted.
                list?.forEachIndexed { index, planBeanNew ->
                    if (index == 0) {
                        zeroList.add(planBeanNew)
                    } else {
                        normalList.add(planBeanNew)
                    }
                }
                sortPlans(normalList)
                // Entry 0 with mode 2 sets isOpenAuto and adds no row of its own. Mode 1 adds
                // entry 0 as a single row with type 5. Any other mode adds nothing, so a device
                // whose entry 0 has mode 0 shows no rows at all.
                for (planBeanNew in zeroList) {
                    if (planBeanNew.mode == 2) {
                        isOpenAuto = true
                        break
                    } else if (planBeanNew.mode == 1) {
                        planBeanNew.MID = device.mid
                        planBeanNew.iotId = device.iotId
                        planBeanNew.addr = 0
                        planBeanNew.type = PlanBeanNew.PlanType.TYPE_PUMP
                        val item = AllPlanBean(planBeanNew, 5)
                        hasPlans = true
                        planList.add(item)
                    }
                }
                // For example, with 4 parsed plans and entry 0 in mode 2, the three later plans
                // are listed as type-1 rows in sorted order.
                if (isOpenAuto) {
                    normalList.forEach { planBeanNew ->
                        planBeanNew.MID = device.mid
                        planBeanNew.iotId = device.iotId
                        planBeanNew.addr = 0
                        planBeanNew.type = PlanBeanNew.PlanType.TYPE_PUMP
                        val item = AllPlanBean(planBeanNew, 1)
                        hasPlans = true
                        planList.add(item)
                    }
                }
            } else if (device.modelCode == ProductModel.DP_CONTROLLER.modelCode || device.modelCode == ProductModel.DP_CONTROLLER_2.modelCode) {
                // DP controllers read only port 1 and list every plan. The port is set to 1
                // explicitly so later writes go back to that port.
                val param = device.getPlanParamByPort(1)
                val list = PlanBeanNew.getPlansByParam(param, 1, true)
                list?.let { sortPlans(it) }
                list?.forEach { planBeanNew ->
                    planBeanNew.MID = device.mid
                    planBeanNew.iotId = device.iotId
                    planBeanNew.addr = 0
                    // Overwriting the port here makes the row match the port the plans were read
                    // from.
                    planBeanNew.port = 1
                    val item = AllPlanBean(planBeanNew, 1)
                    hasPlans = true
                    planList.add(item)
                }
            } else {
                // Any other device is treated as a gateway, and its sub-devices are looked at one
                // by one. A sub-device whose model is not known, or whose pcode matches no branch
                // below, adds nothing.
                val subDevices = device.subDevices
                subDevices?.forEach { subDevice ->
                    if (GlobalModelUtils.isKnownModel(subDevice.modelCode)) {
                        // RF and plan valves list every plan on every port. They are parsed
                        // without a second-gear flag, and addr is the sub-device's own address.
                        if (subDevice.pcode == ProductModel.RF_VALVE.pCode
                            || subDevice.pcode == ProductModel.PLAN_VALVE.pCode
                            || subDevice.pcode == ProductModel.PLAN_VALVE_2.pCode
                            || subDevice.pcode == ProductModel.PLAN_VALVE_3.pCode
                        ) {
                            // A null portNumber becomes 0, which gives the empty range 1..0, so no
                            // ports are read.
                            for (i in 1..(subDevice.portNumber ?: 0)) {
                                val param = subDevice.getPlanParamByPort(i)
                                val list = PlanBeanNew.getPlansByParam(param, i)
                                list?.let { sortPlans(it) }
                                list?.forEach { planBeanNew ->
                                    planBeanNew.MID = device.mid
                                    planBeanNew.iotId = device.iotId
                                    planBeanNew.addr = subDevice.addr
                                    val item = AllPlanBean(planBeanNew, 1)
                                    hasPlans = true
                                    planList.add(item)
                                }
                            }
                        } else if (subDevice.pcode == ProductModel.SUB_PUMP.pCode){
                            // 水泵模式
                            for (i in 1..(subDevice.portNumber ?: 0)) {
                                val param = subDevice.getPlanParamByPort(i)
                                // Sub pumps parse with the second-gear flag set only when
                                // isNormalDpDevice is true for this pcode and model.
                                val list = PlanBeanNew.getPlansByParam(param, i, Business.isNormalDpDevice(subDevice.pcode, subDevice.modelCode))
                                val baseProduct = GlobalModelUtils.findModelByModelCode(subDevice.modelCode)
                                // The normal listing runs when the model's panel is not the
                                // pump-mode panel, or when the parsed list is null or empty. Only
                                // pump-mode panels with at least one plan reach the else branch.
                                if (baseProduct?.panelId != ProductModel.PUMP_MODE_PANEL.modelCode.toString() || (list?.size ?: 0) <= 0) {
                                    list?.let { sortPlans(it) }
                                    list?.forEach { planBeanNew ->
                                        planBeanNew.MID = device.mid
                                        planBeanNew.iotId = device.iotId
                                        planBeanNew.addr = subDevice.addr
                                        planBeanNew.type = PlanBeanNew.PlanType.TYPE_PUMP
                                        val item = AllPlanBean(planBeanNew, 1)
                                        hasPlans = true
                                        planList.add(item)
                                    }
                                }else{
                                    // The non-null assertion and index 0 are backed by the test
                                    // above, because this branch runs only when the list is
                                    // non-null and non-empty.
                                    val first = list!![0]
                                    // Pump-mode panels read the first entry's mode. Mode 0 lists
                                    // nothing, and mode 1 shows only the first entry as a type-5
                                    // row.
                                    if (first.mode == 0) {
                                        list.clear()
                                    } else if (first.mode == 1) {
                                        first.MID = device.mid
                                        first.iotId = device.iotId
                                        first.addr = subDevice.addr
                                        first.type = PlanBeanNew.PlanType.TYPE_PUMP
                                        val item =
                                            AllPlanBean(first, 5)
                                        hasPlans = true
                                        planList.add(item)
                                    } else {
                                        // Any other mode lists the later entries, sorted. If the
                                        // list holds only the first entry, no row is added.
                                        if (list.size > 1) {
                                            val normalList = ArrayList<PlanBeanNew>()
                                            list.forEachIndexed { index, planBeanNew ->
                                                if (index > 0) {
                                                    normalList.add(planBeanNew)
                                                }
                                            }
                                            normalList.let { sortPlans(it) }
                                            normalList.forEach { planBeanNew ->
                                                planBeanNew.MID = device.mid
                                                planBeanNew.iotId = device.iotId
                                                planBeanNew.addr = subDevice.addr
                                                planBeanNew.type =
                                                    PlanBeanNew.PlanType.TYPE_PUMP
                                                val item =
                                                    AllPlanBean(planBeanNew, 1)
                                                hasPlans = true
                                                planList.add(item)
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (subDevice.pcode == ProductModel.WATER_TIMER.pCode
                            || subDevice.pcode == ProductModel.WATER_TIMER_2.pCode) {
                            // 定时器
                            for (i in 1..(subDevice.portNumber ?: 0)) {
                                // Water timers become type-2 rows, one set per port, sorted with
                                // TimerComparator. They do not set hasPlans.
                                val param = subDevice.getTimerParamByPort(i)
                                val list = TimerBean.getTimersByParam(param, i)
                                // The list is sorted before the rows are added, so the order shown
                                // follows TimerComparator within each port.
                                list?.sortWith(TimerComparator())
                                list?.forEach { planBeanNew ->
                                    planBeanNew.MID = device.mid
                                    planBeanNew.iotId = device.iotId
                                    planBeanNew.addr = subDevice.addr
                                    val item = AllPlanBean(planBeanNew, 2)
                                    planList.add(item)
                                }
                            }
                        } else if (subDevice.pcode == ProductModel.MULTI_ZONE_801.pCode) {
                            // Only the three 801 model codes are read. Other models that share the
                            // 801 pcode add no rows.
                            if (subDevice.modelCode == ProductModel.MULTI_ZONE_801.modelCode || subDevice.modelCode == ProductModel.MULTI_ZONE_801_2.modelCode || subDevice.modelCode == ProductModel.MULTI_ZONE_801_3.modelCode) {
                                // 801协议智能计划
                                val list = subDevice.get801Plans()
                                // Multi-zone plans are sorted with PlanComparator(0), while
                                // sortPlans uses PlanComparator(2). They become type-4 rows and
                                // set hasPlans.
                                list.sortWith(PlanComparator(0))
                                list.forEach { planBeanNew ->
                                    planBeanNew.MID = device.mid
                                    planBeanNew.iotId = device.iotId
                                    planBeanNew.addr = subDevice.addr
                                    hasPlans = true
                                    val item = AllPlanBean(planBeanNew, 4)
                                    planList.add(item)
                                }
                            }
                        } else if (subDevice.pcode == ProductModel.MULTI_ZONE_406.pCode) {
                            // 406协议智能计划
                            val list = subDevice.get406Plans()
                            // 406 devices are read whatever their model code, and they are sorted
                            // and typed the same way as 801 plans.
                            list.sortWith(PlanComparator(0))
                            list.forEach { planBeanNew ->
                                planBeanNew.MID = device.mid
                                planBeanNew.iotId = device.iotId
                                planBeanNew.addr = subDevice.addr
                                hasPlans = true
                                val item = AllPlanBean(planBeanNew, 4)
                                planList.add(item)
                            }
                        } else if (subDevice.pcode == ProductModel.BLE_VALVE.pCode
                            || subDevice.pcode == ProductModel.BLE_VALVE_2.pCode
                            ){
                            // BLE valves always parse with the second-gear layout, on every port.
                            for (i in 1..(subDevice.portNumber ?: 0)) {
                                val param = subDevice.getPlanParamByPort(i)
                                val list = PlanBeanNew.getPlansByParam(param, i, true)
                                list?.let { sortPlans(it) }
                                list?.forEach { planBeanNew ->
                                    planBeanNew.MID = device.mid
                                    planBeanNew.iotId = device.iotId
                                    planBeanNew.addr = subDevice.addr
                                    val item = AllPlanBean(planBeanNew, 1)
                                    hasPlans = true
                                    planList.add(item)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The fragment's list reference is swapped only after the whole scan is done, so a
        // half-built list is never stored in plans.
        plans = planList
        val home = Business.mHome
        val isManager = home?.owner == 1 || Business.mHome?.rightCode == 1
        // The adapter gets rows built from the new beans and a full redraw, because the list may
        // have changed completely.
        adapter.items = adapter.buildPlanItems(planList)
        adapter.notifyDataSetChanged()
        // An empty result hides the list and shows the no-plan hint, whose text onResume sets.
        if (plans.isEmpty()) {
            planRecyclerView.visibility = View.GONE
            hintLayout.visibility = View.VISIBLE
        } else {
            planRecyclerView.visibility = View.VISIBLE
            hintLayout.visibility = View.GONE
        }
    }

    /**
     * Sorts in place with PlanComparator(2) and returns the same list, so callers can ignore the
     * return value.
     */
    fun sortPlans(list: ArrayList<PlanBeanNew>): ArrayList<PlanBeanNew> {
        list.sortWith(PlanComparator(2))
        return list
    }

    /**
     * Stops the ticker so it stops posting redraws, and closes any delay hint that is still
     * showing.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (refreshThread?.isAlive == true) {
            refreshThread?.interrupt()
            refreshThread = null
        }
        // The dialog is dismissed and cleared only when it is showing. A dialog that is no longer
        // showing stays referenced.
        if (delayToastDialog != null) {
            if (delayToastDialog!!.isShowing) {
                delayToastDialog!!.dismiss()
                delayToastDialog!!.cancel()
                delayToastDialog = null
            }
        }
    }

    /**
     * A refresh request from the presenter rebuilds the list from the current Business data.
     */
    override fun onRefresh() {
        reloadPlans()
    }

    override fun onRainDelaySelected(
        rainDelayOption: RainDelaySelectDialog.Duration?
    ) {
        // This mapping depends on the declaration order of Duration: ordinal 0 is 24 h, 1
        // is 48 h and 2 is 72 h. A null option or any other ordinal gives 0, which picks the
        // turn-off hint. For example, ordinal 1 turns "[hour_num]" into "48".
        val hours =
            when (rainDelayOption?.ordinal) {
                0 -> 24
                1 -> 48
                2 -> 72
                else -> 0
            }
        // The turn-on hint has its "[hour_num]" placeholder replaced. When hours is 0, the
        // separate turn-off hint is used.
        val str = if (hours > 0) {
            StringResources.getString(StringKey.RAIN_DELAY_TURN_ON_HINT).replace("[hour_num]", hours.toString())
        } else {
            StringResources.getString(StringKey.RAIN_DELAY_TURN_OFF_HINT)
        }
        // Any hint still on screen is closed first, so only one delay hint is shown at a time.
        if (delayToastDialog != null) {
            if (delayToastDialog!!.isShowing) {
                delayToastDialog!!.dismiss()
                delayToastDialog!!.cancel()
                delayToastDialog = null
            }
        }
        // The text is set on the builder's dialog before build(), so the dialog appears with the
        // hint already filled in.
        val builder =
            DelayToastDialog.DialogBuilder(appContext).apply {
                dialog.hintView.text = str
            }
        delayToastDialog = builder.build()
        delayToastDialog?.show()
    }

    /**
     * Supplies the layout the base fragment inflates. That layout holds rvPlan, btnSettings,
     * tvTitle, llHint and tvHint, which initView looks up.
     */
    override fun getLayoutId2(): Int {
        return R.layout.fragment_sp_plan
    }

    /**
     * The presenter's view is set again on every resume so its callbacks reach this fragment.
     * Title and hint text are reloaded from StringResources each time.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        titleView.text = StringResources.getString(StringKey.PLAN_TITLE)
        hintView.text = StringResources.getString(StringKey.DEVICE_NO_PLAN)
    }

    /**
     * After the base error handling, the list is rebuilt from the device data held in Business, so
     * rows show the stored values again.
     */
    override fun showError(error: String) {
        super.showError(error)
        reloadPlans()
    }
}
