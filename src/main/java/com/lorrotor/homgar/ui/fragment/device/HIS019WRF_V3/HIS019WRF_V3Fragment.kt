/*
 * Shows one station identified by the "MID" argument: its name, its online state, and buttons that
 * open its settings, its device list and its history chart. onResume redraws the views from
 * Business and starts a background loop, which onPause interrupts. While the loop runs it posts
 * DispatchRunnable(this, 18) and UiRefreshRunnable(this, 24) to the UI thread every ten seconds.
 * Main-thread EventMsg broadcasts in Multi_MODE redraw the panel between rounds, and updateExpire
 * records the expiry time that the presenter reports.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.UiRefreshRunnable
import app.device.HomgarClientPresenter
import app.device.mvp.DeviceView
import app.dialog.DeviceSelectDialog
import app.dispatch2.DispatchRunnable
import app.text.TextManager
import app.touch2.FragmentTouchListener
import app.ui.ClickBinder
import app.ui.listeners.AlphaTouchListener
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.ChartWebActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import text.StringKey

/**
 * The panel of an HIS019WRF_V3 irrigation station (main device "MID", its station at addr 1):
 * its name and link state, with the way to its settings, its linked devices and its history. While
 * the panel is shown its realtime state is subscribed to every REFRESH_MS (DispatchRunnable 18).
 */
class HIS019WRF_V3Fragment : BaseMvpFragment<HomgarClientPresenter>(), DeviceView {
    object Constants {
        const val DEFAULT_VALUE = 0
    }

    /**
     * Set from the "MID" argument in onCreate. It is an empty string when there are no arguments
     * or the key is missing.
     */
    @JvmField var mid: String = ""
    /**
     * Only read in this class: it picks the sub-device whose name is shown and is passed to the
     * history chart.
     */
    var addr: Int = 1
    @JvmField var mainDevice: MainDevice? = null
    /**
     * Together with mainDevice.enabled, its isTakeOn flag decides the online text.
     */
    @JvmField var devicePanel: DevicePanel? = null

    /** When the realtime subscription runs out; before that a plain state query is enough. */
    @JvmField var lastSubscribeTime: Long = 0L

    /** The refresh loop while the panel is shown; null when it is stopped. */
    @JvmField var connection: Thread? = null

    @JvmField
    val tag: String = HIS019WRF_V3Fragment::class.java.simpleName

    lateinit var tvTitle: TextView
    lateinit var tvName: TextView
    lateinit var tvState: TextView
    lateinit var tvDevices: TextView
    lateinit var tvHistory: TextView
    lateinit var btnBack: ImageButton
    lateinit var btnSettings: ImageButton

    override fun getLayoutId2(): Int = R.layout.fragment_his019wrf_v3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null arguments Bundle and a missing key both end in "".
        mid = arguments?.getString("MID", "") ?: ""
        presenter = HomgarClientPresenter()
    }

    override fun initView() {
        // initView links the presenter to this view, and onResume links it again on every resume.
        presenter.view = this
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvName = requireView().findViewById(R.id.tvName)
        tvState = requireView().findViewById(R.id.tvState)
        tvDevices = requireView().findViewById(R.id.tvDevices)
        tvHistory = requireView().findViewById(R.id.tvHistory)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSettings = requireView().findViewById(R.id.btnSettings)
    }

    override fun initData() {
        ClickBinder.bindClick(btnBack) { popBackStack() }
        ClickBinder.bindClick(btnSettings) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            startFragment(HIS019WRF_V3SettingsFragment().also { it.arguments = bundle })
        }
        // The station's devices: picking "add" goes through HIS019AddDeviceClickHandler's checks.
        ClickBinder.bindClick(tvDevices) {
            val dialog = DeviceSelectDialog.Builder(this).dialog
            dialog.mid = mid
            dialog.confirmListener = HIS019AddDeviceClickHandler(this)
            dialog.reloadDevices()
            dialog.show()
        }
        ClickBinder.bindClick(tvHistory) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            // The chart activity gets MID and addr packed in one Bundle, sent as the single extra
            // "data".
            bundle.putInt("addr", addr)
            startActivity(Intent(getAppContext(), ChartWebActivity::class.java).putExtra("data", bundle))
        }
        tvDevices.setOnTouchListener(FragmentTouchListener(this, 1))
        tvHistory.setOnTouchListener(AlphaTouchListener(this, 4))
    }

    /** Shows the station as Business holds it; a station no longer in the home closes the panel. */
    fun updateViews() {
        // Looked up again on every call, so each redraw reflects the current contents of Business.
        mainDevice = Business.getMainDevice(mid)
        val device = mainDevice
        if (device == null) {
            // This finishes the whole host activity rather than popping this fragment.
            getHostActivity()?.finish()
            return
        }
        devicePanel = Business.getMainDevicePanel(Business.getDeviceList(), mid)
        tvTitle.text = device.name
        // The sub-device name at addr is preferred; a missing sub-device or name falls back to the
        // main device name.
        tvName.text = Business.getSubDevice(mid, addr)?.name ?: device.name
        // Online needs both conditions. For example, enabled 1 with a null panel shows
        // DEVICE_OFFLINE, and enabled 0 with isTakeOn true is offline as well.
        val online = device.enabled == 1 && devicePanel?.isTakeOn == true
        tvState.text = if (online) {
            TextManager.TextLookup.getText(StringKey.STATUS_ONLINE)
        } else {
            TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE)
        }
        tvDevices.text = TextManager.TextLookup.getText(StringKey.DEVICE_TEXT)
        tvHistory.text = TextManager.TextLookup.getText(StringKey.COMMON_HISTORY)
    }

    override fun updateExpire(expire: Long) { lastSubscribeTime = expire }

    override fun updateView() = updateViews()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealMsg(msg: EventMsg) {
        // Only these three actions in Multi_MODE redraw the panel; every other message is ignored.
        if (EventMsg.Multi_MODE == msg.mode && (msg.action == Action.UPDATE_HOME_FRAGMENT ||
                msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE)
        ) {
            updateViews()
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        updateViews()
        // updateViews runs first, so the panel is filled before the first refresh round is posted.
        startRefresh()
    }

    override fun onPause() {
        super.onPause()
        // Interrupting wakes the sleep and ends the loop. Clearing the field lets the next
        // onResume start a fresh loop.
        connection?.interrupt()
        connection = null
    }

    private fun startRefresh() {
        // Stops a second loop from starting if onResume runs again before onPause.
        if (connection != null) return
        val loop = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    // The loop also ends once the fragment has no host activity.
                    val activity = getHostActivity() ?: break
                    // The sleep comes after posting, so the first round goes out as soon as the
                    // panel resumes and later rounds follow every REFRESH_MS.
                    activity.runOnUiThread(DispatchRunnable(this, 18))
                    activity.runOnUiThread(UiRefreshRunnable(this, 24))
                    // An interrupt during the sleep throws InterruptedException. An interrupt
                    // between rounds is caught by the while condition instead.
                    Thread.sleep(REFRESH_MS)
                }
            } catch (e: InterruptedException) {
                // Stopped by onPause.
            }
        }
        connection = loop
        loop.start()
    }

    companion object {
        const val DEFAULT_INDEX = 0
        /**
         * 10000 ms, so one refresh round every ten seconds.
         */
        private const val REFRESH_MS = 10000L
    }
}
