/*
 * Shows one sub-device's alarms in a sorted list and lets users with home owner or rightCode 1
 * add, edit or swipe-delete them, while anyone can toggle one if the gateway is enabled. onCreate
 * reads MID and loads both devices from Business. refreshAlarms reloads them, sets swipe and
 * add-button access and replaces the list with the device's alarms. Each edit is applied to a
 * clone of the list, encoded into a copied sub-device's weatherSensorAlarmsParam and sent through
 * the presenter, and onParamUpdated then reloads the list. A background thread asks the handler
 * for a redraw every five seconds, skipped while dialogShowing is set under lock.
 */
package com.lorrotor.homgar.ui.fragment.device

import app.activity.ReactViewUtils
import app.ui.adapter.AlarmAdapter
import app.ui.adapter.ViewUtilsKt
import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AlarmBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.ui.adapter.ScheduleComparator
import app.device.mvp.BacklightContract
import app.dialog.MiscUtils
import org.greenrobot.eventbus.Subscribe
import listeners.DismissListener
import app.device.BacklightPresenter
import com.qmuiteam.qmui.recyclerView.QMUIRVItemSwipeAction
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction
import text.StringKey
import app.text.StringResources
import text.showToast
import ui.setOnClicks

class AlarmListFragment : BaseMvpFragment<BacklightPresenter>(), BacklightContract {

    private lateinit var swipeAction: QMUIRVItemSwipeAction
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnAdd: ImageButton
    private lateinit var tvName: TextView
    private lateinit var rvAlarm: RecyclerView
    private lateinit var adapter: AlarmAdapter

    private var mainDevice: MainDevice? = null

    private var subDevice: SubDevice? = null

    private var mid: String = ""
    /**
     * Fixed sub-device index passed to Business.getSubDevice; this screen only ever reads that one
     * sub-device of the main device.
     */
    private val subDeviceIndex = 1

    /**
     * Replaced, not mutated, on each refreshAlarms; the adapter gets the same reference, so row
     * positions here match the sorted rows on screen.
     */
    private var alarms = arrayListOf<AlarmBean>()

    /**
     * Created with the fragment, started in initView and interrupted in onDestroy; a Thread can be
     * started only once, so initView must run once per instance.
     */
    private var refreshThread: RefreshThread? = RefreshThread()

    /**
     * Guards dialogShowing between the swipe-delete dialog code and the refresh handler.
     */
    @JvmField val lock = Any()

    // Set while the delete dialog is open, so the periodic refresh leaves the list alone.
    @JvmField var dialogShowing = false

    override fun initView() {
        presenter = BacklightPresenter()
        presenter.view = this
        btnBack = requireView().findViewById(com.lorrotor.homgar.R.id.btnBack)
        tvTitle = requireView().findViewById(com.lorrotor.homgar.R.id.tvTitle)
        btnAdd = requireView().findViewById(com.lorrotor.homgar.R.id.btnAdd)
        tvName = requireView().findViewById(com.lorrotor.homgar.R.id.tvName)
        rvAlarm = requireView().findViewById(com.lorrotor.homgar.R.id.rvAlarm)

        // Built here but only attached to rvAlarm by refreshAlarms for users with owner or
        // rightCode 1.
        swipeAction =
            QMUIRVItemSwipeAction(false, object : QMUIRVItemSwipeAction.Callback() {
                override fun getSwipeDirection(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ): Int {
                    return 1
                }

                override fun onClickAction(
                    swipeAction: QMUIRVItemSwipeAction,
                    selected: RecyclerView.ViewHolder,
                    state: QMUISwipeAction?
                ) {
                    // The position is taken when the action is tapped, not when the deletion is
                    // confirmed, so a reload in between can make it stale; the bounds check below
                    // catches only the out-of-range case.
                    val position = selected.getAdapterPosition()
                    val builder = HintDialog.DialogBuilder(appContext)
                    MiscUtils.showHintDialog(
                        StringResources,
                        StringKey.PLAN_SETTINGS_DELETE_ALARM_HINT,
                        builder
                    )

                    builder.setConfirmListener(StringResources[StringKey.BUTTON_CONFIRM_TEXT]) {
                        // An out-of-range position, for example 3 after the list shrank to 2 rows,
                        // sends no update and just reloads the list.
                        if (position >= 0 && position < alarms.size && position < alarms.size) {
                            // The deletion is made on a clone, so the shown list stays unchanged
                            // until onParamUpdated reloads it from the device.
                            val alarms1 = alarms.clone() as ArrayList<*>

                            @Suppress("UNCHECKED_CAST")
                            alarms1 as ArrayList<AlarmBean>
                            alarms1.removeAt(position)

                            // Nothing is sent when no sub-device was loaded; otherwise the copy
                            // carries the new alarm parameter and the original device goes to the
                            // presenter with it.
                            subDevice?.let { device ->
                                device.copy().apply {
                                    weatherSensorAlarmsParam =
                                        AlarmBean.getParamByAlarms(alarms1)
                                    // A missing home or main device becomes an empty hid or iotId
                                    // rather than skipping the call.
                                    presenter.updateSubDeviceParam(
                                        Business.mHome?.hid ?: "",
                                        mainDevice?.iotId ?: "",
                                        param,
                                        device
                                    )
                                }
                            }
                        } else {
                            refreshAlarms()
                        }
                    }

                    // The flag is set after show(), so a handler message handled first can still
                    // redraw; the dismiss listener is given this fragment and 1.
                    val dialog = builder.fitHintGravity(false)
                    dialog.show()
                    synchronized(lock) {
                        if (!dialogShowing) {
                            dialogShowing = true
                        }
                    }
                    dialog.setOnDismissListener(
                        DismissListener(
                            this@AlarmListFragment,
                            1
                        )
                    )
                }

            })

        // The adapter starts with the still-empty list; refreshAlarms later hands it the loaded
        // one.
        adapter = AlarmAdapter(appContext, alarms)


        rvAlarm.layoutManager = LinearLayoutManager(appContext)
        rvAlarm.adapter = adapter

        ViewUtilsKt.setTextFromResult(
            StringResources,
            StringKey.ALARM_TITLE,
            tvTitle
        )

        // Starts the five-second redraw requests, which keep going until onDestroy interrupts the
        // thread.
        refreshThread?.start()
    }

    /**
     * EventBus subscriber: reloads only for UPDATE_HOME_FRAGMENT events that also pass matchesMode
     * with "msg" and "multi".
     */
    @Subscribe
    fun dealMessage(msg: EventMsg) {
        if (ViewUtilsKt.matchesMode(msg, "msg", "multi")
            && msg.action == Action.UPDATE_HOME_FRAGMENT
        ) {
            refreshAlarms()
        }
    }

    override fun getLayoutId2(): Int {
        return com.lorrotor.homgar.R.layout.fragment_alarm_list
    }

    override fun showLoading() {
    }

    fun showErrorCode(code: Int) {
    }

    override fun hideLoading() {
    }

    override fun initData() {
        btnBack.setOnClicks {
            popBackStack()
        }

        btnAdd.setOnClicks {
            // A null home fails both tests, so the button does nothing.
            if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                // A null main device also fails this test and shows the gateway-disabled hint.
                if (mainDevice?.enabled != 1) {
                    MiscUtils.showToast(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                    return@setOnClicks
                }

                // The limit is six: with 6 alarms the hint shows with [max] replaced by 6, and
                // with 5 the settings screen opens with only MID, as a new alarm.
                if (alarms.size >= 6) {
                    StringResources[StringKey.IRRIGATION_PLAN_MAX_HINT]
                        .replace("[max]", 6.toString())
                        .showToast()
                } else {
                    Bundle().also {
                        it.putString("MID", mid)
                        startFragment(AlarmSettingsFragment().apply { arguments = it })
                    }
                }
            }
        }
        adapter.clickListener = object : AlarmAdapter.OnAlarmClickListener {
            override fun onItemAction(position: Int, bean: AlarmBean) {

                if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
                    if (mainDevice?.enabled != 1) {
                        MiscUtils.showToast(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                        return
                    }

                    // Editing passes the row's index in the sorted list plus the encoded bean,
                    // next to MID.
                    Bundle().also {
                        it.putString("MID", mid)
                        it.putInt("alarmIndex", position)
                        it.putString("data", AlarmBean.getParamByAlarmBean(bean))
                        startFragment(AlarmSettingsFragment().apply { arguments = it })
                    }
                }
            }
        }
        // Toggling has no owner or rightCode check, only the gateway-enabled check.
        adapter.switchListener = object : AlarmAdapter.OnAlarmSwitchListener {
            override fun onItemAction(position: Int, bean: AlarmBean) {

                if (mainDevice?.enabled != 1) {
                    MiscUtils.showToast(StringResources, StringKey.GATEWAY_DISABLE_HINT)
                    return
                }


                // An alarm that is on but fails canTakeOn only shows the invalid-time hint;
                // nothing is sent and the list is not reloaded.
                if (bean.isTakeOn && !bean.canTakeOn())
                    MiscUtils.showToast(StringResources, StringKey.ALARM_INVALID_TIME)
                else if (alarms.size > position) {
                    val alarms1 = alarms.clone() as ArrayList<*>

                    @Suppress("UNCHECKED_CAST")
                    alarms1 as ArrayList<AlarmBean>
                    alarms1[position] = bean

                    subDevice?.let { device ->
                        device.copy().apply {
                            weatherSensorAlarmsParam =
                                AlarmBean.getParamByAlarms(alarms1)
                            presenter.updateSubDeviceParam(
                                Business.mHome?.hid ?: "",
                                mainDevice?.iotId ?: "",
                                param,
                                device
                            )
                        }
                    }
                } else {
                    refreshAlarms()
                }
            }
        }
    }

    override fun onParamUpdated() {
        refreshAlarms()
    }

    override fun showError(message: String?) {
    }

    fun onUpdateFailed() {
    }


    /**
     * Finishes the host activity if either device is missing, but the fields keep their null
     * values, so later code must go through the null-safe paths it uses.
     */
    private fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        // Skipped when the main device is missing, because of the early return above.
        subDevice = Business.getSubDevice(mid, subDeviceIndex)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
    }

    /**
     * Reloads the devices first so that access and alarms reflect current Business data, then
     * redraws every row.
     */
    private fun refreshAlarms() {
        loadDevices()
        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            swipeAction.attachToRecyclerView(rvAlarm)
            btnAdd.visibility = View.VISIBLE
        } else {
            swipeAction.clear()
            swipeAction.attachToRecyclerView(null)
            btnAdd.visibility = View.GONE
        }

        // With no sub-device the list becomes empty; the in-place sort uses ScheduleComparator(1),
        // and the adapter and click positions follow that order.
        alarms = subDevice?.weatherSensorAlarms ?: arrayListOf()
        alarms.sortWith(ScheduleComparator(1))
        adapter.alarms = alarms
        adapter.notifyDataSetChanged()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing MID argument gives an empty id, which the Business lookups receive as is.
        mid = requireArguments().getString("MID", "")
        loadDevices()
    }

    /**
     * Only a running thread is interrupted and cleared; one that never started or has ended stays
     * referenced.
     */
    override fun onDestroy() {
        super.onDestroy()

        refreshThread?.also {
            if (it.isAlive) {
                refreshThread?.interrupt()
                refreshThread = null
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter view is set again on each resume before the list is reloaded.
        presenter.view = this

        refreshAlarms()
    }


    // Redraws the list on the main thread when the refresh thread asks for it.
    private val refreshHandler: Handler = @SuppressLint("HandlerLeak")
    /**
     * Only message 1 is handled; it redraws the current list without reloading devices, and does
     * nothing while the delete dialog flag is set.
     */
    object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> synchronized(lock) {
                    if (!dialogShowing) {
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    // Asks for a list redraw every five seconds until interrupted.
    private inner class RefreshThread : Thread() {
        private var stopped = false

        /**
         * Setting stopped here as well as catching InterruptedException makes run exit even when
         * the interrupt arrives between sleeps.
         */
        override fun interrupt() {
            super.interrupt()

            stopped = true
        }

        /**
         * Each pass sleeps 5000 ms, then posts message 1, so about 12 seconds after starting two
         * redraws have been requested.
         */
        override fun run() {
            while (true) {
                if (stopped) return
                try {
                    sleep((1000 * 5).toLong())
                } catch (e: InterruptedException) {
                    stopped = true
                    break
                }
                refreshHandler.sendEmptyMessage(1)
            }
        }
    }

}
