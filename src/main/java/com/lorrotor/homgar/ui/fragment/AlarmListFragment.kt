/*
 * Shows and edits the weather-sensor alarm list of the sub device at SUB_DEVICE_INDEX under the
 * gateway named by the "MID" argument. onCreate loads both devices, initViews builds the views,
 * swipe-to-delete and adapter and starts a polling thread, and onResume, UPDATE_HOME_FRAGMENT
 * events and refresh() all reload through refreshAlarms. Add, edit, toggle and delete are gated on
 * home permissions and on the gateway being enabled. Toggle and delete never change the shown
 * list; they send a modified copy through the presenter's saveAlarms. Every 5 seconds the thread
 * asks the handler to redraw the list, skipped while deleteDialogShowing, which is read and set
 * under lock.
 */
package com.lorrotor.homgar.ui.fragment

import app.ui.adapter.AlarmAdapter
import alarm.AlarmComparator
import alarm.AlarmDismissListener
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.bind
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AlarmBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.dialog.MiscUtils
import helper.checkParam
import helper.setText
import org.greenrobot.eventbus.Subscribe
import text.StringKey
import app.text.TextManager
import app.device.SettingsPresenter
import com.qmuiteam.qmui.recyclerView.QMUIRVItemSwipeAction
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction
import common.ActivityUtils
import common.ToastHolder
import app.device.mvp.SettingsView

class AlarmListFragment : BaseMvpFragment<SettingsPresenter>(), SettingsView {
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    /**
     * Gateway id from the "MID" argument, empty if absent; it selects both devices and is
     * forwarded to AlarmSettingsFragment.
     */
    private var mid = ""
    /**
     * Replaced on each refreshAlarms by the sub device's sorted list, so click and swipe positions
     * index this sorted order.
     */
    private var alarms = arrayListOf<AlarmBean>()
    private lateinit var adapter: AlarmAdapter

    /**
     * views init
     */
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnAdd: ImageButton
    private lateinit var rvAlarm: RecyclerView
    private lateinit var swipeAction: QMUIRVItemSwipeAction
    override fun getLayoutId(): Int {
        return R.layout.fragment_alarm_list
    }

    override fun showMessage(msg: String) {}
    override fun showLoading() {}
    override fun hideLoading() {}
    override fun networkChanged() {}
    override fun onEmpty() {}
    override fun onStatusChanged(code: Int) {}

    @Subscribe
    fun dealMessage(msg: EventMsg) {
        // Any event that fails checkParam is ignored before its action is read.
        if (!checkParam(msg, "msg", "multi")) {
            return
        }
        when (msg.action) {
            // Only this action is handled; other actions fall through with no effect.
            Action.UPDATE_HOME_FRAGMENT -> refreshAlarms()
        }
    }

    override fun bindListeners() {
        bind(btnBack) { popBackStack() }
        bind(btnAdd) {
            // Proceeds only when the home owner or rightCode field equals 1; a null mHome fails
            // both tests, so the tap does nothing.
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bind
            }
            // A null mainDevice also counts as disabled here, since null != 1.
            if (mainDevice?.enabled != 1) {
                val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                // The hint shows only while the app has at least one activity and the text is
                // non-empty; the previous shared toast is cancelled so hints do not queue up.
                if (HomgarApp.getInstance().activityCount > 0 && msg.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), msg, Toast.LENGTH_SHORT)
                    ToastHolder.toast = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bind
            }
            // Caps the list at six: with 6 alarms loaded the add is refused with a hint.
            if (alarms.size >= 6) {
                val msg = TextManager.TextLookup.getText(StringKey.IRRIGATION_ADD_MORE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && msg.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), msg, Toast.LENGTH_SHORT)
                    ToastHolder.toast = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@bind
            }
            // Only MID is passed here, while an item click also passes alarmIndex and data.
            val bundle = Bundle()
            bundle.putString("MID", mid)
            startFragment(AlarmSettingsFragment().apply {
                arguments = bundle
            })
        }
        adapter.onItemClickListener = object : AlarmAdapter.OnItemClickListener {
            override fun onItemClick(index: Int, bean: AlarmBean) {
                if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                    return
                }
                if (mainDevice?.enabled != 1) {
                    val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), msg, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return
                }
                val bundle = Bundle()
                bundle.putString("MID", mid)
                // index is the position in the sorted alarms list, not an id.
                bundle.putInt("alarmIndex", index)
                bundle.putString("data", AlarmBean.getParamByAlarmBean(bean))
                startFragment(AlarmSettingsFragment().apply {
                    arguments = bundle
                })
            }
        }
        adapter.onToggleListener = object : AlarmAdapter.OnToggleListener {
            override fun onToggle(index: Int, bean: AlarmBean) {
                if (mainDevice?.enabled != 1) {
                    val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), msg, Toast.LENGTH_SHORT)
                        ToastHolder.toast = toast
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return
                }
                // Refuses when the bean arrives switched on but canTakeOn() fails, using a long
                // toast.
                if (bean.isTakeOn && !bean.canTakeOn()) {
                    val msg = TextManager.TextLookup.getText(StringKey.ALARM_INVALID_TIME)
                    if (HomgarApp.getInstance().activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getAppContext(), msg, Toast.LENGTH_LONG)
                        ToastHolder.toast = toast
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return
                }
                // If the index no longer fits the list, the data is reloaded instead of saving.
                if (alarms.size > index) {
                    // Shallow copy of the list: the entry at index is replaced only in the copy,
                    // so the visible list keeps its old state.
                    val back = alarms.clone() as ArrayList<AlarmBean>
                    back[index] = bean
                    if (subDevice != null) {
                        // The new param is built on a copy of the sub device; clone.param is sent
                        // with the unmodified subDevice.
                        val clone = subDevice!!.copy()
                        clone.weatherSensorAlarmsParam = AlarmBean.getParamByAlarms(back)
                        presenter.saveAlarms(
                            Business.mHome?.HID ?: "",
                            mainDevice?.iotId ?: "", clone.param,
                            subDevice!!
                        )
                    }
                } else {
                    refreshAlarms()
                }
            }
        }
    }

    /**
     * Created with the fragment, started in initViews and interrupted and dropped in onDestroy.
     */
    private var refreshThread: RefreshThread? = RefreshThread()

    private val lock = Any()
    /**
     * Set when a delete dialog opens; while true, the periodic redraw is skipped so rows under the
     * dialog keep their layout.
     */
    private var deleteDialogShowing = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An empty MID makes loadDevices look up that key as given.
        mid = requireArguments().getString("MID", "")
        loadDevices()
    }

    /**
     * refresh thread
     */
    inner class RefreshThread : Thread() {
        /**
         * Also set by interrupt(), so the loop stops even if the interrupt lands between sleeps.
         */
        var stopped: Boolean = false
            private set

        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        override fun run() {
            while (true) {
                if (stopped) {
                    return
                }
                try {
                    // One redraw request every 5000 ms; an interrupt during sleep ends the thread
                    // via the catch.
                    sleep(5000)
                    refreshHandler.sendEmptyMessage(1)
                } catch (e: InterruptedException) {
                    stopped = true
                    return
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The thread is interrupted only if still alive; it is cleared at that point, and not
        // otherwise.
        if (refreshThread != null) {
            if (refreshThread!!.isAlive) {
                refreshThread?.interrupt()
                refreshThread = null
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing the fragment, so
     * redraws run there, not on the polling thread.
     */
    private val refreshHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // what == 1 is the only message the polling thread sends.
            if (msg.what == 1) {
                synchronized(lock) {
                    if (!deleteDialogShowing) {
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Points the presenter at this view again before reloading, in case it was reassigned
        // while paused.
        presenter.view = this
        refreshAlarms()
    }

    override fun initViews() {
        val view = requireView()
        // A fresh presenter is made each time the views are built.
        presenter = SettingsPresenter()
        presenter.view = this
        btnBack = view.findViewById(R.id.btnBack)
        tvTitle = view.findViewById(R.id.tvTitle)
        btnAdd = view.findViewById(R.id.btnAdd)
        val tvName: TextView = view.findViewById(R.id.tvName)
        rvAlarm = view.findViewById(R.id.rvAlarm)
        swipeAction = QMUIRVItemSwipeAction(false, object : QMUIRVItemSwipeAction.Callback() {
            override fun getSwipeDirection(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                return 1
            }

            override fun onClickAction(
                swipeAction: QMUIRVItemSwipeAction,
                selected: RecyclerView.ViewHolder,
                direction: QMUISwipeAction
            ) {
                // Position is read when the action is clicked and used later by the confirm
                // callback, so a list reload in between can shift it; the range check below guards
                // against out-of-range values.
                val index = selected.getAdapterPosition()
                // show confirm dialog
                val context: Context = fragmentContext()
                val builder = HintDialog.DialogBuilder(context)
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.PLAN_SETTINGS_DELETE_ALARM_HINT, builder)
                val btnText: String = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
                builder.setConfirmButton(btnText) {
                    // remove from alarms
                    if (alarms.size > index && index >= 0 && index < alarms.size) {
                        // delete in alarm param list
                        val back = alarms.clone() as ArrayList<AlarmBean>
                        // Removal happens on the copy only; the visible list stays until a later
                        // reload.
                        back.removeAt(index)
                        if (subDevice != null) {
                            val clone = subDevice!!.copy()
                            clone.weatherSensorAlarmsParam = AlarmBean.getParamByAlarms(back)
                            presenter.saveAlarms(
                                Business.mHome?.HID ?: "",
                                mainDevice?.iotId ?: "", clone.param,
                                subDevice!!
                            )
                        }
                    } else {
                        refreshAlarms()
                    }
                }
                val dialog = builder.build()
                dialog.show()
                // The flag is set after show(); the refresh handler checks it under the same lock.
                synchronized(lock) {
                    if (!deleteDialogShowing) {
                        deleteDialogShowing = true
                    }
                }
                // The dismiss listener gets this fragment and 0 as its arguments.
                dialog.setOnDismissListener(AlarmDismissListener(this@AlarmListFragment, 0))
            }
        })
        // The adapter starts with the same list instance; refreshAlarms later hands it a new one.
        adapter = AlarmAdapter(fragmentContext(), alarms)
        rvAlarm.layoutManager = LinearLayoutManager(fragmentContext())
        rvAlarm.adapter = adapter
        setText(TextManager.TextLookup, StringKey.ALARM_TITLE, tvTitle)
        // Starts the thread created with the fragment; onDestroy nulls the field only after
        // interrupting.
        if (refreshThread != null) {
            refreshThread!!.start()
        }
    }

    /**
     * Finishes the hosting activity if the gateway or the sub device at SUB_DEVICE_INDEX cannot be
     * found; a missing gateway returns before the sub device lookup.
     */
    private fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, SUB_DEVICE_INDEX)
        if (subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
        }
    }

    /**
     * Reloads devices, then applies permissions: owners or rightCode 1 get swipe-to-delete and the
     * add button, others have the swipe detached and cleared and the button hidden.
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
        // A null sub device yields an empty list, so the screen shows no alarms.
        alarms = subDevice?.weatherSensorAlarms ?: arrayListOf()
        // Sorted in place with AlarmComparator, which fixes the order indexes refer to.
        alarms.sortWith(AlarmComparator())
        // The adapter gets the new list reference so its rows match the indexes used by click,
        // toggle and delete.
        adapter.alarms = alarms
        adapter.notifyDataSetChanged()
    }

    override fun refresh() {
        refreshAlarms()
    }

    companion object {
        const val DEFAULT_INDEX = 0
        /**
         * Sub device index passed to Business.getSubDevice in loadDevices.
         */
        private const val SUB_DEVICE_INDEX = 1
    }
}
