/*
 * Shows and edits the watering plans and rain delay of one port on a controller sub-device, chosen
 * by the MID, addr and port arguments. onCreate reads those arguments, initViews builds the views,
 * the adapter and swipe-to-delete, bindListeners wires the controls, and onResume loads the main
 * device before calling refreshPlans. refreshPlans re-reads the sub-device, port parameters and
 * sorted plans from Business. Every edit works on a copy of the sub-device, writes the changed
 * port or plan parameters into that copy and passes its param to presenter.savePortParam. refresh,
 * onError and the multi/UPDATE_HOME_FRAGMENT event all reload the screen through refreshPlans.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.PlanBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog

import app.ui.adapter.PlanAdapter
import app.ui.listeners.PlanComparator
import contract.ControllerPortView2
import drawable.DrawableUtil
import listener.click
import org.greenrobot.eventbus.Subscribe
import text.StringKey
import app.text.TextManager
import presenter.ControllerPortPresenter2
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction
import com.qmuiteam.qmui.recyclerView.QMUIRVItemSwipeAction
import utils.dateFormatOf
import common.findActivity
import utils.toast

class TiCoreControllerPortPlanFragment : BaseMvpFragment<ControllerPortPresenter2>(),ControllerPortView2 {
    private lateinit var rvPlan: RecyclerView
    private lateinit var btnAdd: ImageButton
    private lateinit var btnDate: ImageButton
    private lateinit var btnBack: ImageButton
    private lateinit var cbDelay: CheckBox
    private lateinit var tvTitle: TextView
    private lateinit var tvDelayed: TextView
    private lateinit var tvDelayUntil: TextView
    private lateinit var llDelayTime: LinearLayout
    private lateinit var tvTime: TextView
    private lateinit var adapter: PlanAdapter
    /**
     * Replaced as a whole by refreshPlans and handed to the adapter; plan change and delete edit
     * it in place before saving, so its indexes must match adapter positions.
     */
    private var planList: ArrayList<PlanBean> = arrayListOf()
    private var mainDevice:MainDevice?=null
    private var subDevice:SubDevice?=null
    private var mid = ""
    private var iotId = ""
    private var addr = 0
    /**
     * Overwritten in onCreate; selects which port's parameter and plan strings are read from and
     * written into the sub-device.
     */
    private var port = 1
    private lateinit var swipeAction: QMUIRVItemSwipeAction
    private var portParam: ControllerPortParam? = null
    /**
     * Passed unchanged to PlanBean when plans are serialized; nothing here assigns it, so it stays
     * true.
     */
    private var apmFlag: Boolean = true

    override fun onError(errorMsg: String) {
        // After a failed call the screen reloads from Business, so edits made only to copies or to
        // planList are replaced by the stored state.
        super.onError(errorMsg)
        refreshPlans()
    }

    @Subscribe
    fun dealMessage(msg: EventMsg) {
        // Only events with type "multi" and action UPDATE_HOME_FRAGMENT trigger a reload; all
        // others are ignored.
        if (msg.type == "multi" && msg.action == Action.UPDATE_HOME_FRAGMENT){
            refreshPlans()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun bindListeners() {

        btnBack.click {
            popBackStack()
        }

        btnAdd.click {
            // enabled must be exactly 1; a null mainDevice also fails this check and blocks the
            // action.
            if (mainDevice?.enabled != 1){
                val string = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                // The hint is shown only while the app has at least one activity and the text is
                // non-empty; the previous toast is cancelled first so hints do not queue up.
                if (HomgarApp.instance().activityCount > 0 && string.isNotEmpty()){
                    toast?.cancel()
                    toast = Toast.makeText(HomgarApp.appContext(), string, Toast.LENGTH_SHORT)
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    toast?.show()
                }

                return@click
            }
            // A port holds at most six plans; with six already listed the add-more hint is shown
            // instead. No planIndex is passed, which is how the settings screen is opened for a
            // new plan.
            if (planList.size < 6){
                val fragment = PlanSettingsFragment()
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", addr)
                bundle.putInt("port", port)
                bundle.putString("iot_id", iotId)
                fragment.arguments = bundle
                startFragment(fragment)
            }else{

                val string = TextManager.TextLookup.getText(StringKey.IRRIGATION_ADD_MORE_HINT)
                if (HomgarApp.instance().activityCount > 0 && string.isNotEmpty()){
                    toast?.cancel()
                    toast = Toast.makeText(HomgarApp.appContext(), string, Toast.LENGTH_SHORT)
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    toast?.show()
                }
            }
        }

        btnDate.click {
            // The calendar screen gets MID, addr and port but not iot_id.
            val fragment = PlanCalendarFragment()
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            bundle.putInt("port", port)
            fragment.arguments = bundle
            startFragment(fragment)
        }

        // A touch listener that returns true consumes every event, so the CheckBox never toggles
        // itself; its checked state only changes when refreshPlans reads the stored rain delay
        // back.
        cbDelay.setOnTouchListener { v, event ->
            var isOpen = false
            if (mainDevice?.enabled != 1){
                val string = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance().activityCount > 0 && string.isNotEmpty()){
                    toast?.cancel()
                    toast = Toast.makeText(HomgarApp.appContext(), string, Toast.LENGTH_SHORT)
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    toast?.show()
                }
                return@setOnTouchListener true
            }
            if (event.action == MotionEvent.ACTION_UP){
                // The requested state is the opposite of the current one: an unchecked box means
                // the user wants to turn the delay on.
                isOpen = !cbDelay.isChecked
                // Works on a copy so the dialog and the save never change the cached portParam;
                // with no port parameter the touch is simply consumed.
                val portParam =portParam?.copy() ?:return@setOnTouchListener true
                if (isOpen){
                    val dialog = RainDelaySelectDialog.DialogBuilder(mContext).apply {
                        setOnDurationSelected(RainDelayCallback(this@TiCoreControllerPortPlanFragment,portParam))
                    }.dialog

                    dialog.show()
                }else{
                    // Turning the delay off writes a fresh T4Date as the delay date, then saves it
                    // through a copy of the sub-device.
                    portParam.rainDelayDate = T4Date()
                    val subDevice = subDevice?.copy() ?:return@setOnTouchListener true
                    subDevice.setPortParam(portParam.paramByPort,port)
                    // This save uses the main device's iotId, while plan saves use the iot_id
                    // argument.
                    presenter.savePortParam(addr, Business.mHome?.HID ?: "", mid,mainDevice?.iotId ?: "",subDevice.param)
                }

            }
            true
        }

        adapter.planClickListener = object :PlanAdapter.OnPlanClickListener{
            override fun onPlanClick(index: Int, plan: PlanBean) {
                // Users who are neither owner nor have rightCode 1 cannot open a plan;
                // refreshPlans uses the same test to hide add and swipe.
                if(Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) return
                if (mainDevice?.enabled != 1){
                    val string = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.instance().activityCount > 0 && string.isNotEmpty()){
                        toast?.cancel()
                        toast = Toast.makeText(HomgarApp.appContext(), string, Toast.LENGTH_SHORT)
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        toast?.show()
                    }

                    return
                }


                val fragment = PlanSettingsFragment()
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", addr)
                bundle.putInt("port", port)
                bundle.putString("iot_id", iotId)
                bundle.putInt("planIndex", index)
                // The plan is serialized into "data" and paired with its index in the sorted list,
                // so the settings screen edits that position.
                bundle.putString("data",PlanBean.getParamByPlan(plan,apmFlag))
                fragment.arguments = bundle
                startFragment(fragment)

            }

        }

        adapter.planChangeListener = object :PlanAdapter.OnPlanChangeListener{
            override fun onPlanChange(index: Int, bean: PlanBean) {
                if (mainDevice?.enabled != 1){
                    val string = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.instance().activityCount > 0 && string.isNotEmpty()){
                        toast?.cancel()
                        toast = Toast.makeText(HomgarApp.appContext(), string, Toast.LENGTH_SHORT)
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        toast?.show()
                    }

                    return
                }
                // An index past the end means the list changed under the adapter; the screen
                // reloads instead of saving data built from a stale position.
                if (planList.size > index){
                    planList[index] = bean
                }else{
                    refreshPlans()
                    return
                }
                subDevice ?: return
                val subDevice = subDevice?.copy() ?:return
                // The whole list is serialized again for this port, so changing one plan rewrites
                // every plan of the port.
                subDevice.setPlanParamByPort(PlanBean.getParamByPlans(planList,apmFlag),port)
                presenter.savePortParam(addr, Business.mHome?.HID ?: "", mid,iotId,subDevice.param)
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when no bundle was given; missing keys become "" for strings and
        // 0 for addr and port, replacing the field default of 1.
        mid = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id","")
        addr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
    }

    override fun onResume() {
        super.onResume()
        // The view is attached to the presenter again on every resume.
        presenter.setView(this)
        mainDevice = Business.getMainDevice(mid)

        // Without a main device the host activity is finished and nothing is loaded.
        if (mainDevice == null) {
            (findActivity(this))?.finish()
            return
        }
        tvTitle.text = TextManager.TextLookup.getText(StringKey.IRRIGATION_TITLE)
        tvDelayed.text  = TextManager.TextLookup.getText(StringKey.IRRIGATION_DELAY)
        tvDelayUntil.text = TextManager.TextLookup.getText(StringKey.IRRIGATION_DELAY_UNTIL)
        refreshPlans()
    }


    override fun initViews() {
        presenter = ControllerPortPresenter2()
        rvPlan = requireView().findViewById(R.id.rvPlan)
        btnAdd = requireView().findViewById(R.id.btnAdd)
        btnDate = requireView().findViewById(R.id.btnDate)
        btnBack = requireView().findViewById(R.id.btnBack)
        cbDelay = requireView().findViewById(R.id.cbDelay)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvDelayed = requireView().findViewById(R.id.tvDelayed)
        tvDelayUntil = requireView().findViewById(R.id.tvDelayUntil)
        val tvName: TextView = requireView().findViewById(R.id.tvName)
        tvTime = requireView().findViewById(R.id.tvTime)
        llDelayTime = requireView().findViewById(R.id.llDelayTime)
        // StateListDrawable uses the first state set that matches, so each of the four
        // checked/enabled combinations gets its own image.
        cbDelay.background = StateListDrawable().apply {
            this.addState(intArrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled), mContext.getDrawable(R.mipmap.img_plan_check_off))
            this.addState(intArrayOf(android.R.attr.state_checked, android.R.attr.state_enabled), DrawableUtil.getDrawable(mContext, R.mipmap.img_plan_check_on))
            this.addState(intArrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled), mContext.getDrawable(R.mipmap.img_plan_check_off_disable))
            this.addState(intArrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled), DrawableUtil.getDrawable(mContext, R.mipmap.img_plan_check_on_disable))
        }
        swipeAction = QMUIRVItemSwipeAction(false, object : QMUIRVItemSwipeAction.Callback() {
            override fun onClickAction(
                action: QMUIRVItemSwipeAction,
                selected: RecyclerView.ViewHolder,
                direction: QMUISwipeAction
            ) {
                // The adapter position is captured when the action is clicked and checked again
                // when deletion is confirmed.
                val index = selected.getAdapterPosition()
                HintDialog.DialogBuilder(mContext).apply {
                    setMessage(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_DELETE_PLAN_HINT))
                    setConfirmButton( TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DeletePlanCallback(this@TiCoreControllerPortPlanFragment,index))
                }.build().show()
            }

            override fun getSwipeDirection(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                return 1
            }
        })
        // The adapter starts with the empty initial list; refreshPlans later swaps in the loaded
        // one through items.
        adapter = PlanAdapter(mContext,planList)
        rvPlan.layoutManager = LinearLayoutManager(mContext)
        rvPlan.adapter = adapter

    }

    private fun refreshPlans() {
        // 如果不是所有者，设置只读模式和隐藏添加按钮
        if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1){
            // Read-only users get the swipe action cleared and detached so plans cannot be
            // deleted, and the add button is removed from layout.
            swipeAction.clear()
            swipeAction.attachToRecyclerView(null)
            btnAdd.visibility = View.GONE
        }else{
            swipeAction.attachToRecyclerView(rvPlan)
            btnAdd.visibility = View.VISIBLE
        }
        // 获取子设备信息
        subDevice = Business.getSubDevice(mid, addr)

        // Without the sub-device the host activity is finished and the rest of the refresh is
        // skipped.
        if (subDevice == null) {
            (findActivity(this))?.finish()
            return
        }
        // 获取端口参数
        portParam = ControllerPortParam.getPortParam(subDevice?.getPortParamByPort(port).orEmpty())
        portParam?.let {
            it.rainDelayDate.apply {
                // The same time-zone check drives both the checkbox and whether the "delayed
                // until" row is shown.
                cbDelay.isChecked = isOpen(Business.mHome?.timeZone)
                if (isOpen(Business.mHome?.timeZone)) {
                    llDelayTime.visibility = View.VISIBLE
                    val year: Int = it.rainDelayDate.year
                    val month: Int = it.rainDelayDate.month
                    val date: Int = it.rainDelayDate.date
                    val hour: Int = it.rainDelayDate.hour
                    val minute: Int = it.rainDelayDate.minute
                    // Single digits are zero-padded, so month 3 becomes "03" and date 7 becomes
                    // "07".
                    val monthStr = if (month < 10) "0$month" else month.toString()
                    val dateStr = if (date < 10) "0$date" else date.toString()

                    // The home's date pattern is filled by plain text replacement of yyyy, MM and
                    // dd; any other characters in the pattern are kept as written.
                    val dateTime = dateFormatOf(Business.mHome?.dateFormat)
                        .format
                        .replace("yyyy", year.toString())
                        .replace("MM", monthStr)
                        .replace("dd", dateStr)

                    val timeStr : String
                    val hourStr : String
                    var minuteStr:String
                    // In 12-hour mode hour 0 becomes "12" in the morning text, hour 9 becomes
                    // "09", hour 12 becomes "12" and hour 13 becomes "01" in the afternoon text.
                    if (Business.mHome?.timeUnit == 1) {
                        // 12-hour
                        timeStr = TextManager.TextLookup.getText(if (hour < 12) StringKey.DAY_MORNING else StringKey.DAY_AFTERNOON)
                        hourStr = if (timeStr == TextManager.TextLookup.getText(StringKey.DAY_MORNING)) {
                            if (hour == 0) "12" else if (hour < 10) "0$hour" else hour.toString()
                        } else {
                            if (hour - 12 == 0) "12" else if (hour - 12 < 10) "0${(hour - 12)}" else (hour - 12).toString()
                        }
                        minuteStr = if (minute < 10) "0$minute" else minute.toString()
                        // isApmStart puts the morning/afternoon text before the time, as "<text>
                        // 09:05", otherwise after it, as "09:05 <text>".
                        if (Business.languageBean.isApmStart) {
                            minuteStr = "$timeStr $hourStr:$minuteStr"
                        } else {
                            minuteStr = "$hourStr:$minuteStr $timeStr"
                        }
                    } else {
                        // 24-hour mode pads both parts, so hour 9 and minute 5 give "09:05".
                        hourStr = if (hour < 10) "0$hour" else hour.toString()
                        minuteStr = if (minute < 10) "0$minute" else minute.toString()
                        minuteStr = "$hourStr:$minuteStr"
                    }

                    // Date and time are separated by two spaces.
                    tvTime.text = "$dateTime  $minuteStr"
                } else {
                    llDelayTime.visibility = View.GONE
                }
            }
        }
        ?: run {
            // With no parsable port parameter the delay row is hidden and the checkbox keeps its
            // previous state.
            llDelayTime.visibility = View.GONE
        }
        // 解析计划数据并排序
        planList = PlanBean.getPlansByParam(subDevice?.getPlanParamByPort(port).orEmpty(),port) ?: arrayListOf()
        // Sorting before display keeps planList indexes equal to adapter positions, which the
        // click, change and delete handlers rely on.
        planList.sortWith(PlanComparator(1))
        // The adapter must be given the new list object because planList was reassigned above.
        adapter.items = planList
        adapter.notifyDataSetChanged()
    }

    override fun refresh() {
        refreshPlans()
    }

    override fun getLayoutId() = R.layout.fragment_controller_plan

    /**
     * Receives the port parameter copy made by the touch listener and applies the picked duration.
     * The 24, 48 and 72 hour choices set the delay to 1, 2 or 3 days ahead in the home's time
     * zone; any other duration leaves the date as it was but still saves.
     */
    private class RainDelayCallback(private val fragment: TiCoreControllerPortPlanFragment, private val param: ControllerPortParam) : (RainDelaySelectDialog.Duration) -> Unit {
        override fun invoke(duration: RainDelaySelectDialog.Duration) {
            // The sub-device is copied when the duration is picked; if it is gone, nothing is
            // saved.
            val copy = fragment.subDevice?.copy() ?: return
            val zone = Business.mHome?.timeZone
            when(duration) {
                RainDelaySelectDialog.Duration.DURATION_24_HOURS -> {
                    param.rainDelayDate = T4Date.getT4DateAfterDays(1, zone)
                }
                RainDelaySelectDialog.Duration.DURATION_48_HOURS -> {
                    param.rainDelayDate = T4Date.getT4DateAfterDays(2, zone)
                }
                RainDelaySelectDialog.Duration.DURATION_72_HOURS -> {
                    param.rainDelayDate = T4Date.getT4DateAfterDays(3, zone)
                }
                else -> {}
            }
            // fragment.port decides which port's parameter in the copy is replaced.
            copy.setPortParam(param.paramByPort, fragment.port)
            fragment.presenter.savePortParam(fragment.addr, Business.mHome?.HID ?: "", fragment.mid ,fragment.mainDevice?.iotId ?: "",copy.param)

        }
    }

    /**
     * Runs after the delete is confirmed. The bounds check rejects stale positions, including -1
     * for a holder no longer in the adapter, and reloads instead. The plan is removed from
     * planList first and the remaining list is serialized and saved. If the sub-device is null at
     * that point, the removal stays only in the local list.
     */
    private class DeletePlanCallback(private val fragment: TiCoreControllerPortPlanFragment, private val index:Int) : (HintDialog) -> Unit {
        override fun invoke(dialog: HintDialog) {
            val size = fragment.planList.size
            if (size > index && index >=0) {
                fragment.planList.removeAt(index)
                val subDevice = fragment.subDevice ?: return
                val device = subDevice.copy()
                device.setPlanParamByPort(PlanBean.getParamByPlans(fragment.planList,fragment.apmFlag),fragment.port )
                fragment.presenter.savePortParam(fragment.addr, Business.mHome?.HID ?: "", fragment.mid,fragment.iotId,device.param)
            }else{
                fragment.refreshPlans()
            }

        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

}
