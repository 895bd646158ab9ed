/*
 * Shows the timer plans of one port on one sub-device and lets permitted users add, edit, save
 * from a long press, and delete them. onCreate reads the device identifiers from the arguments,
 * initViews builds the list and starts RefreshThread, and onResume and refreshTimers load and sort
 * the timers from Business. Every edit changes the shared timers list, encodes the whole list into
 * the sub-device param and passes it to presenter.saveTimers; onTimersChanged and onLoadError both
 * reload afterwards. The background thread posts to RefreshHandler, which redraws only while
 * dialogShowing, guarded by lock, is false.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.TimerBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import org.greenrobot.eventbus.Subscribe
import com.qmuiteam.qmui.recyclerView.QMUIRVItemSwipeAction
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction
import app.text.TextManager
import text.StringKey
import common.ToastHolder
import common.ActivityUtils
import presenter.TimerPresenter
import contracts.TimersChangedListener
import app.ui.adapter.TimerAdapter
import app.ui.bind
import java.util.ArrayList
import java.util.LinkedHashMap

class TimerFragment : BaseMvpFragment<TimerPresenter>(), TimersChangedListener {

    /**
     * Looked up again on each onResume; only an enabled value of 1 allows adding and editing.
     */
    private var mainDevice: MainDevice? = null
    /**
     * Public so DeleteTimerCallback can read it; refreshTimers replaces it, and a null lookup ends
     * the screen there.
     */
    var subDevice: SubDevice? = null
    private lateinit var addButton: ImageButton
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var planList: RecyclerView
    private lateinit var adapter: TimerAdapter
    private lateinit var swipeAction: QMUIRVItemSwipeAction
    /**
     * Read by RefreshHandler and written by the dialog code, always inside synchronized(lock).
     */
    private var dialogShowing = false
    private var cache: LinkedHashMap<Any, Any> = LinkedHashMap()

    override fun clearCache() {
        cache.clear()
    }

    /**
     * Set from the arguments in onCreate and reused both as the save target and as the arguments
     * passed to TimerSettingsFragment.
     */
    var masterId: String = ""
    var iotId: String = ""
    var address: Int = 0
    /**
     * The default of 1 never survives onCreate, because Bundle.getInt yields 0 when the port key
     * is missing.
     */
    var port: Int = 1
    /**
     * Kept sorted by startTime, and the swipe and click positions index into that order.
     * refreshTimers swaps in a new list rather than clearing this one.
     */
    var timers: ArrayList<TimerBean> = ArrayList()

    private val refreshHandler = RefreshHandler()
    /**
     * Nullable so onDestroy can drop the reference once the thread has been interrupted.
     */
    private var refreshThread: RefreshThread? = RefreshThread()
    private val lock = Any()

    override fun getLayoutId(): Int = R.layout.fragment_hcs003frf_timers

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every value comes from requireArguments, so the fragment must be created with an
        // arguments bundle.
        masterId = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        address = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
    }

    override fun initViews() {
        // The presenter is built here, and onResume binds its view again.
        presenter = TimerPresenter()
        presenter.view = this

        addButton = requireView().findViewById(R.id.btnAdd)
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        planList = requireView().findViewById(R.id.rvPlan)
        val titleName = requireView().findViewById<TextView>(R.id.tvName)

        swipeAction = QMUIRVItemSwipeAction(false, object : QMUIRVItemSwipeAction.Callback() {
            override fun onClickAction(itemTouchHelper: QMUIRVItemSwipeAction, viewHolder: RecyclerView.ViewHolder, direction: QMUISwipeAction?) {
                // Captured when the action is clicked. DeleteTimerCallback checks it against the
                // list size again, because a refresh may replace timers before the user confirms.
                val adapterPosition = viewHolder.adapterPosition
                val builder = HintDialog.DialogBuilder(getAttachedContext())
                builder.setContent(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_DELETE_PLAN_HINT))
                builder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DeleteTimerCallback(this@TimerFragment, adapterPosition))
                builder.build()
                    .also { 
                        it.show()
                        // Pauses the periodic list refresh while the dialog is open
                        synchronized(lock) { if (!dialogShowing) dialogShowing = true }
                        it.setOnDismissListener { synchronized(lock) { dialogShowing = false } }
                    }
            }

            override fun getSwipeDirection(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int = 1
        })

        adapter = TimerAdapter(getAttachedContext(), timers)
        planList.layoutManager = LinearLayoutManager(getAttachedContext())
        planList.adapter = adapter
        // From here on the thread posts a redraw message every cycle until onDestroy interrupts
        // it.
        refreshThread?.start()
    }

    override fun setupListeners() {
        backButton.bind {
            popBackStack()
        }

        addButton.bind {
            val enabled = mainDevice?.enabled
            // A missing main device and any enabled value other than 1 both count as disabled.
            val isEnabled = mainDevice?.let { enabled == 1 } ?: false
            if (isEnabled) {
                // At most eight plans: when eight are already present, the button only shows a
                // hint.
                if (timers.size < 8) {
                    val args = Bundle().apply {
                        putString("MID", masterId)
                        putInt("addr", address)
                        putInt("port", port)
                        putString("iot_id", iotId)
                    }
                    // Unlike the item click, no planIndex or data is passed, so the settings
                    // screen receives only the device identifiers.
                    startFragment(TimerSettingsFragment().apply { arguments = args })
                } else {
                    showHint(TextManager.TextLookup.getText(StringKey.TIMER_ADD_MORE_HINT), Toast.LENGTH_SHORT)
                }
            } else {
                showHint(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT), Toast.LENGTH_SHORT)
            }
        }

        adapter.onItemClickListener = object : TimerAdapter.OnItemClickListener {
            override fun onClick(position: Int, timerBean: TimerBean) {
                val mHome = Business.mHome
                // Users who are neither the owner nor hold rightCode 1 get no response at all, not
                // even a hint.
                if (mHome != null && (mHome.owner == 1 || mHome.rightCode == 1)) {
                    val enabled = mainDevice?.let { it.enabled == 1 } ?: false
                    if (enabled) {
                        val args = Bundle().apply {
                            putString("MID", masterId)
                            putInt("addr", address)
                            putInt("port", port)
                            putString("iot_id", iotId)
                            putInt("planIndex", position)
                            // The tapped timer is encoded on its own, and planIndex gives its
                            // place in the sorted list.
                            putString("data", TimerBean.getParamByTimer(timerBean))
                        }
                        startFragment(TimerSettingsFragment().apply { arguments = args })
                    } else {
                        showHint(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT), Toast.LENGTH_SHORT)
                    }
                }
            }
        }

        adapter.onItemLongClickListener = object : TimerAdapter.OnItemLongClickListener {
            override fun onLongClick(position: Int, timerBean: TimerBean) {
                val enabled = mainDevice?.let { it.enabled == 1 } ?: false
                if (enabled) {
                    // A timer marked isTakeOn that fails canTakeOn is rejected with a long hint
                    // before the list is touched.
                    if (timerBean.isTakeOn && !timerBean.canTakeOn()) {
                        showHint(TextManager.TextLookup.getText(StringKey.TIMER_INVALID_TIME), Toast.LENGTH_LONG)
                        return
                    }
                    // Uses the same guard as DeleteTimerCallback. The bean replaces the entry at
                    // position, then the whole list is encoded for this port and saved; a stale
                    // position triggers a reload instead.
                    if (timers.size > position) {
                        timers[position] = timerBean
                        subDevice?.let { device ->
                            val updateDevice = device.copy()
                            updateDevice.setTimerParamByPort(TimerBean.getParamByTimers(timers), port)
                            presenter.saveTimers(address, Business.mHome?.HID ?: "", masterId, iotId, updateDevice.param)
                        }
                    } else {
                        refreshTimers()
                    }
                } else {
                    showHint(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT), Toast.LENGTH_SHORT)
                }
            }
        }
    }

    // Asks the handler to redraw the list every five seconds until stopped
    inner class RefreshThread : Thread() {
        private var stopped = false

        /**
         * Setting stopped also catches an interrupt that lands outside sleep, where no
         * InterruptedException is thrown.
         */
        override fun interrupt() {
            super.interrupt()
            this.stopped = true
        }

        override fun run() {
            while (!this.stopped && !this.stopped) {
                try {
                    // An interrupt during sleep throws InterruptedException, which ends run at
                    // once.
                    sleep(5000L)
                    // Message code 1 is the only one RefreshHandler acts on.
                    refreshHandler.sendEmptyMessage(1)
                } catch (e: InterruptedException) {
                    this.stopped = true
                    return
                }
            }
        }
    }

    /**
     * The no-argument Handler constructor ties it to the looper of the thread that creates the
     * fragment.
     */
    inner class RefreshHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                synchronized(lock) {
                    // Only redraws the current list and reloads nothing from Business; it is
                    // skipped entirely while a delete dialog is open.
                    if (!dialogShowing) adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        // Without the main device, the host activity is finished and refreshTimers is skipped.
        mainDevice = Business.getMainDevice(masterId)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        titleView.text = TextManager.TextLookup.getText(StringKey.TIMER_LIST_TITLE)
        refreshTimers()
    }

    fun refreshTimers() {
        val isOwner = Business.mHome?.let { it.owner == 1 } ?: false
        val hasRight = Business.mHome?.let { it.rightCode == 1 } ?: false
        // Permission is checked again on every refresh. Owners and holders of rightCode 1 get
        // swipe-to-delete and the add button; everyone else loses both, and INVISIBLE keeps the
        // button's space in the layout.
        if (isOwner || hasRight) {
            swipeAction.attachToRecyclerView(planList)
            addButton.visibility = View.VISIBLE
        } else {
            swipeAction.clear()
            swipeAction.attachToRecyclerView(null)
            addButton.visibility = View.INVISIBLE
        }

        // If the sub-device is gone, the activity is finished and the existing timers and adapter
        // are left as they were.
        val updatedSubDevice = Business.getSubDevice(masterId, address)
        subDevice = updatedSubDevice
        if (updatedSubDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }

        // A null port param is parsed as an empty string, and a null parse result becomes an empty
        // list, so timers is never null.
        timers = TimerBean.getTimersByParam(updatedSubDevice.getTimerParamByPort(port) ?: "", port) ?: ArrayList()
        // Sorting fixes the indices used elsewhere: start times 30 and 10 become [10, 30], so
        // position 0 holds the timer starting at 10.
        timers.sortWith(compareBy { it.startTime })
        adapter.items = timers
        adapter.notifyDataSetChanged()
    }

    /**
     * After a failed save, reloading from Business replaces any unsaved local removal or
     * replacement with the stored timers.
     */
    override fun onLoadError(error: String) {
        super.onLoadError(error)
        refreshTimers()
    }

    /**
     * Reloads whenever the listener reports a change, so the list matches the stored state.
     */
    override fun onTimersChanged() {
        refreshTimers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The interrupt and the reset to null happen only while the thread is alive; a thread that
        // has already finished stays referenced.
        refreshThread?.let {
            if (it.isAlive) {
                it.interrupt()
                refreshThread = null
            }
        }
    }

    /**
     * EventBus subscriber: only UPDATE_HOME_FRAGMENT messages targeted at multi trigger a reload.
     */
    @Subscribe
    fun dealMessage(eventMsg: EventMsg) {
        if (eventMsg.target == "multi" && eventMsg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshTimers()
        }
    }

    private fun showHint(text: String, duration: Int) {
        // Hints appear only when the app has at least one active activity and the text is not
        // empty.
        if (HomgarApp.appState.current().activeCount > 0 && text.isNotEmpty()) {
            // The previous shared toast is cancelled first, so quick hints replace each other
            // instead of queueing; 17 is Gravity.CENTER.
            ToastHolder.toast?.cancel()
            ToastHolder.toast = Toast.makeText(HomgarApp.context, text, duration)
            ToastHolder.toast?.setGravity(17, 0, 0)
            ToastHolder.toast?.show()
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
