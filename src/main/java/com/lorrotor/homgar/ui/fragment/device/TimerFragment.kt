/*
 * Shows and edits the timers stored for one port of a sub-device, decoding them from the cached
 * sub-device's timer parameter string. refreshTimers rebuilds the list from Business data, sorts
 * it and hands it to the TimerAdapter. Toggling a timer or swipe-deleting one edits that local
 * list, re-encodes the whole list into a copy of the sub-device, and sends it through the
 * presenter. A background thread posts message 1 every five seconds so the handler redraws the
 * rows; these redraws are skipped while the delete dialog is up, tracked by dialogShowing under
 * lock. initData must run after initView, since it sets listeners on the adapter created there.
 */
package com.lorrotor.homgar.ui.fragment.device

import app.activity.ReactViewUtils
import app.ui.adapter.ScheduleComparator
import app.ui.adapter.TimerAdapter
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.matchesMode
import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.TimerBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.device.TimerPresenter
import app.dialog.MiscUtils
import java.util.ArrayList
import listener.DialogDismissListener
import app.device.mvp.BackActionListener
import org.greenrobot.eventbus.Subscribe
import com.qmuiteam.qmui.recyclerView.QMUIRVItemSwipeAction
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction
import text.StringKey
import app.text.StringResources
import app.ui.ClickBinder

class TimerFragment: BaseMvpFragment<TimerPresenter>(),
    BackActionListener {
    /**
     * Main-device id from the "MID" argument; used to look up both the main device and the
     * sub-device, and sent with every update.
     */
    private var mid: String = ""
    private var iotId = ""
    private var deviceAddr: Int = 0
    /**
     * Selects which port's timer parameter is read and written; onCreate overwrites this default
     * with the "port" argument.
     */
    private var port = 1
    /**
     * Reloaded on every onResume; every edit path requires its enabled value to equal 1.
     */
    private var mDevice : MainDevice? = null
    /**
     * Reloaded by each refreshTimers; edits are written into a copy() of it rather than into this
     * object.
     */
    private var subDevice: SubDevice? = null
    private lateinit var btnAdd: ImageButton
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var rvPlan: RecyclerView
    private lateinit var tvName: TextView
    private lateinit var adapter: TimerAdapter
    private lateinit var swipeAction: QMUIRVItemSwipeAction
    /**
     * Read and written only inside synchronized(lock); while true, the periodic redraw skips
     * notifyDataSetChanged.
     */
    var dialogShowing = false
    /**
     * refreshTimers replaces this list with a new instance, so adapter.timers is reassigned there
     * too; the edit handlers index into it by adapter position.
     */
    private var timers: ArrayList<TimerBean> = ArrayList()
    val lock = Any()
    private var refreshThread: RefreshThread? = RefreshThread()
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that creates the
     * fragment; it receives the RefreshThread's messages, and any what other than 1 is ignored.
     */
    private val refreshHandler = object : Handler() {
        @SuppressLint("NotifyDataSetChanged")
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> synchronized(lock) {
                    if (!dialogShowing) {
                        adapter.notifyDataSetChanged()
                    }
                }
                else -> {}
            }
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_hcs003frf_timers
    }

    /**
     * EventBus subscriber; only messages that match mode "multi" and carry UPDATE_HOME_FRAGMENT
     * reload the list.
     */
    @Subscribe
    fun dealMessage(msg: EventMsg) {
        if (matchesMode(msg, "msg", "multi")&&msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshTimers()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun initData() {
        ClickBinder.setOnClick(btnBack) {
            popBackStack()
        }
        ClickBinder.setOnClick(btnAdd) {
            if (mDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(StringResources.Companion,
                    StringKey.GATEWAY_DISABLE_HINT
                )
                return@setOnClick
            }
            // At most 8 timers may be added. The add page gets no "planIndex" or "data", unlike
            // the edit path below.
            if (timers.size < 8) {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", deviceAddr)
                bundle.putInt("port", port)
                bundle.putString("iot_id", iotId)
                val fragment = TimerSettingsFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            } else {
                UtilityHelper.dispatchResult(StringResources.Companion,
                    StringKey.TIMER_ADD_MORE_HINT
                )
            }
        }
        // Opens the settings page for the tapped timer, passing its list position as "planIndex"
        // and its serialized form as "data"; users who are neither owner nor rightCode 1 get no
        // response.
        adapter.switchListener = object : TimerAdapter.OnTimerSwitchListener {
            override fun onItemAction(position: Int, timer: TimerBean) {
                // Only the home owner or members with the right code may edit timers
                if (!(Business.mHome?.owner==1||Business.mHome?.rightCode==1)) {
                    return
                }
                if (mDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(StringResources.Companion,
                        StringKey.GATEWAY_DISABLE_HINT
                    )
                    return
                }
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", deviceAddr)
                bundle.putInt("port", port)
                bundle.putString("iot_id", iotId)
                bundle.putInt("planIndex", position)
                bundle.putString("data", TimerBean.getParamByTimer(timer))
                val fragment = TimerSettingsFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            }

        }
        // Receives the changed bean for a row. A timer being switched on must pass canTakeOn,
        // otherwise a toast is shown and nothing is sent.
        adapter.clickListener = object : TimerAdapter.OnTimerClickListener {
            override fun onItemAction(position: Int, bean: TimerBean) {
                if (mDevice?.enabled != 1) {
                    UtilityHelper.dispatchResult(StringResources.Companion,
                        StringKey.GATEWAY_DISABLE_HINT
                    )
                    return
                }
                if (bean.isTakeOn) {
                    if (!bean.canTakeOn()) {
                        MiscUtils.showToast(StringResources.Companion,
                            StringKey.TIMER_INVALID_TIME
                        )
                        return
                    }
                }
                // A position past the list end means the list changed under the adapter; for
                // example, with 3 timers and position 5 the list is reloaded instead of written.
                if (timers.size > position) {
                    timers[position] = bean
                    if (subDevice == null) {
                        return
                    }
                    val subDevice2 = subDevice!!.copy()
                    // The whole list is re-encoded, not just the changed entry, and stored under
                    // this port in the copy.
                    val param = TimerBean.getParamByTimers(timers)
                    subDevice2.setTimerParamByPort(param, port)
                    // Sends an empty home id when no home is loaded.
                    presenter.setSubDeviceParam(
                        deviceAddr,
                        Business.mHome?.hid ?: "",
                        mid,
                        iotId,
                        subDevice2.param
                    )
                } else  {
                    refreshTimers()
                }
            }

        }
    }

    override fun onRefresh() {
        refreshTimers()
    }

    override fun initView() {
        // The presenter is created here; onResume sets mView again on each resume.
        presenter = TimerPresenter()
        presenter.mView = this
        btnAdd = requireView().findViewById(R.id.btnAdd)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        rvPlan = requireView().findViewById(R.id.rvPlan)
        tvName = requireView().findViewById(R.id.tvName)
        swipeAction = QMUIRVItemSwipeAction(false, object : QMUIRVItemSwipeAction.Callback() {
            @SuppressLint("NotifyDataSetChanged")
            override fun onClickAction(
                helper: QMUIRVItemSwipeAction,
                viewHolder: RecyclerView.ViewHolder,
                direction: QMUISwipeAction?
            ) {
                // The position is taken when the action is clicked and reused later, inside the
                // confirm callback.
                val pos = viewHolder.getAdapterPosition()
                val builder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    StringResources.Companion,
                    StringKey.PLAN_SETTINGS_DELETE_PLAN_HINT,
                    builder
                )
                // On confirm, the row is removed locally and animated out, then the shortened list
                // is encoded and sent. If the list has shrunk below the saved position in the
                // meantime, the list is reloaded instead.
                builder.setConfirmListener(StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                    if (timers.size > pos) {
                        timers.removeAt(pos)
                        adapter.notifyItemRemoved(pos)
                        if (subDevice == null) {
                            return@setConfirmListener
                        }
                        val subDevice2 = subDevice!!.copy()
                        val param = TimerBean.getParamByTimers(timers)
                        subDevice2.setTimerParamByPort(param, port)
                        presenter.setSubDeviceParam(
                            deviceAddr,
                            Business.mHome?.hid ?: "",
                            mid,
                            iotId,
                            subDevice2.param
                        )
                    } else {
                        refreshTimers()
                    }
                }
                val dialog = builder.fitHintGravity(false)
                dialog.show()
                // Pause list refreshes while the delete dialog is showing
                synchronized(lock) {
                    if (!dialogShowing) {
                        dialogShowing = true
                    }
                }
                // The dismiss listener receives this fragment and the code 1.
                dialog.setOnDismissListener(DialogDismissListener(this@TimerFragment, 1))
            }

            override fun getSwipeDirection(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                // Every row uses the same swipe direction.
                return 1
            }
        })
        // The adapter starts with the current timers list; refreshTimers later replaces it.
        adapter = TimerAdapter(appContext, timers)
        rvPlan.layoutManager = LinearLayoutManager(appContext)
        rvPlan.adapter = adapter
        // A safe call, because onDestroy sets the field to null.
        refreshThread?.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was started without a Bundle.
        mid = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        deviceAddr = requireArguments().getInt("addr")
        // getInt returns 0 when the key is absent, so a missing "port" becomes 0, not the default
        // of 1.
        port = requireArguments().getInt("port")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Interrupting ends the loop either through the stopped flag or through the
        // InterruptedException thrown by sleep; the field is cleared only when the thread was
        // still alive.
        refreshThread?.let {
            if (it.isAlive) {
                it.interrupt()
                refreshThread = null
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.mView = this
        // If the main device is no longer cached, the host activity is finished and the rest of
        // the setup is skipped.
        mDevice = Business.getMainDevice(mid)
        if (mDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        tvTitle.text = StringResources.getText(StringKey.TIMER_LIST_TITLE)
        refreshTimers()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refreshTimers() {
        // Only the owner or a member with rightCode 1 gets swipe-to-delete and the add button.
        // Otherwise swiping is detached and the button is hidden but still takes up layout space.
        if (Business.mHome?.owner == 1||Business.mHome?.rightCode == 1) {
            swipeAction.attachToRecyclerView(rvPlan)
            btnAdd.visibility = View.VISIBLE
        }else{
            swipeAction.clear()
            swipeAction.attachToRecyclerView(null)
            btnAdd.visibility = View.INVISIBLE
        }
        // Finishes the host activity when the sub-device is gone, leaving the old list in place.
        subDevice = Business.getSubDevice(mid, deviceAddr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        // A port without a parameter decodes from an empty string, and a null result becomes an
        // empty list.
        val param = subDevice!!.getTimerParamByPort(port) ?: ""
        timers = TimerBean.getTimersByParam(param, port) ?: ArrayList()
        // The list is sorted before display, so adapter positions follow the sorted order, and the
        // edit handlers write it back in that order.
        timers.sortWith(ScheduleComparator(3))
        adapter.timers = timers
        adapter.notifyDataSetChanged()
    }


    /**
     * After a failed request, the list is rebuilt from the cached sub-device, which drops any
     * local edit made before sending.
     */
    override fun showError(errorMsg: String) {
        super.showError(errorMsg)
        refreshTimers()
    }

    companion object {
        const val ZERO_INDEX = 0
    }


    /**
     * An inner class, so it can reach refreshHandler on the fragment.
     */
    private inner class RefreshThread : Thread() {
        /**
         * Set by the overridden interrupt() or when sleep is interrupted; checked before each
         * five-second wait.
         */
        private var stopped = false
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        override fun run() {
            while(!stopped) {
                try {
                    // If sleep is interrupted, the InterruptedException ends run() without posting
                    // a message.
                    sleep(5*1000L)
                    refreshHandler.sendEmptyMessage(1)
                } catch (e: InterruptedException) {
                    stopped = true
                    return
                }
            }
        }
    }
}
