/*
 * Runs the add-sub-device wait screen: onCreate reads the arguments and snapshots the cached
 * gateway's sub-device addresses, initView fills the texts, and initData starts the countdown and
 * schedules the first poll. Each poll asks presenter.client for the gateway and hands the result
 * to onGatewayRead, which either schedules the next poll or records the new sub-device and stops
 * polling. pollHandler, poll and the countdown are shared by these steps and are all released in
 * onDestroy.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import app.device.AddSubDevicePresenter
import app.device.mvp.AddSubDeviceView
import app.text.TextManager
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.CountDownProgress
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import io.reactivex.disposables.Disposable
import app.adddevice.DelayedRefreshTask
import app.adddevice.DelayedSubDeviceTask
import text.StringKey

/**
 * Waits while the gateway (main device "MID", iotId "iot_id") searches for the sub-device being
 * added: a countdown of "time" seconds runs, and the gateway's devices are read again every
 * POLL_MS. The first sub-device that was not there before is the new one; the screen then opens it
 * (DelayedSubDeviceTask 1). When the countdown ends first, the screen closes (DelayedRefreshTask 1).
 * Back asks to cancel the search.
 */
class AddSubDeviceFragment : BaseMvpFragment<AddSubDevicePresenter>(), AddSubDeviceView {
    /**
     * Read from "MID"; a polled gateway whose mid differs from it is ignored.
     */
    @JvmField
    var mainDeviceId: String = ""

    @JvmField
    var iotId: String = ""

    /** The sub-device that joined, once it has. */
    @JvmField
    var currentSubDevice: SubDevice? = null

    /** The cancel request, while one runs. */
    @JvmField
    var result: Disposable? = null

    @JvmField
    var countDownView: CountDownProgress? = null

    /**
     * In seconds; the countdown takes milliseconds, so the default 120 becomes 120000.
     */
    private var connTime = DEFAULT_TIME_S
    private var config: AddDeviceConfigBean? = null
    /**
     * Used as a 1-based index into config.steps, so the default 0 looks up index -1, finds no step
     * and shows the generic connecting text.
     */
    private var step = INITIAL_INDEX
    /**
     * If the gateway is not in the cache, this stays empty and the first sub-device any poll
     * returns counts as new.
     */
    private val knownAddresses = HashSet<Int>()
    private val pollHandler = Handler(Looper.getMainLooper())
    private var poll: Disposable? = null
    private lateinit var tvTitle: TextView
    private lateinit var tvHint: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var btnCancel: Button

    override fun getLayoutId2(): Int = R.layout.fragment_add_sub_device

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        mainDeviceId = args.getString("MID", "")
        iotId = args.getString("iot_id", "")
        connTime = args.getInt("time", DEFAULT_TIME_S)
        step = args.getInt("add_device_step", INITIAL_INDEX)
        config = args.getParcelable("add_device_config")
        // Taken once, before any poll, so a device that joins later is never in it.
        Business.getMainDevice(mainDeviceId)?.subDevices?.forEach { knownAddresses.add(it.addr) }
        presenter = AddSubDevicePresenter()
    }

    override fun initView() {
        presenter.view = this
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnCancel = requireView().findViewById(R.id.btnCancel)
        countDownView = requireView().findViewById(R.id.countDownProgress)
        tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE)
        // The step's own text when the product has one for this step.
        val stepInfo = config?.steps?.getOrNull(step - 1)
        // An empty step content also falls back to the generic text.
        tvHint.text = stepInfo?.content?.ifEmpty { null } ?: TextManager.TextLookup.getText(StringKey.ADD_DEVICE_CONNECTING)
        btnCancel.text = TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT)
    }

    override fun initData() {
        ClickBinder.bindClick(btnBack) { askCancel() }
        ClickBinder.bindClick(btnCancel) { askCancel() }
        countDownView?.countdownTime = connTime * 1000L
        countDownView?.startCountdown {
            Thread(DelayedRefreshTask(this, 1)).start()
        }
        // The first poll waits POLL_MS; nothing is read at once.
        pollHandler.postDelayed(pollTask, POLL_MS)
    }

    private val pollTask = object : Runnable {
        override fun run() {
            // Returning without posting again ends the poll chain for good.
            if (currentSubDevice != null || !isAttachedToActivity) return
            // Drops any earlier request, so at most one gateway read is in flight.
            poll?.dispose()
            // A failed read only schedules a retry; a successful one leaves rescheduling to
            // onGatewayRead.
            poll = presenter.client.getDevicesByMid(mainDeviceId).configuration()
                .`as`(bindAutoDispose<Optional<MainDevice>>())
                .subscribe({ optional -> onGatewayRead(optional.get()) }, { pollHandler.postDelayed(this, POLL_MS) })
        }
    }

    /** A sub-device of the gateway at an address not seen before is the new one. */
    private fun onGatewayRead(gateway: MainDevice?) {
        // For example, known addresses {1, 2} and polled addresses [1, 2, 5] pick 5; a null
        // gateway or another mid counts as nothing new.
        val joined = gateway?.takeIf { it.mid == mainDeviceId }?.subDevices?.firstOrNull { it.addr !in knownAddresses }
        if (joined == null) {
            pollHandler.postDelayed(pollTask, POLL_MS)
            return
        }
        // Set before the task thread starts so any poll already queued stops at its first check.
        currentSubDevice = joined
        // The cache is updated only when the gateway is cached.
        Business.getMainDevice(mainDeviceId)?.let { cached ->
            cached.setSubDevice(joined)
            Business.updateMainDevice(cached)
        }
        Thread(DelayedSubDeviceTask(this, 1)).start()
    }

    private fun askCancel() {
        val builder = HintDialog.DialogBuilder(requireContext())
        builder.setHintText(TextManager.TextLookup.getText(StringKey.BUTTON_AUTO_PAIRING_CANCEL_TEXT))
        builder.setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT)) { it.dismiss() }
        builder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { dialog ->
            SubDeviceBindAction(this).invoke(dialog)
            // The countdown is stopped before leaving, and polling stops once the fragment is
            // destroyed.
            countDownView?.stopCountdown()
            popBackStack()
        }
        builder.fitHintGravity(true).show()
    }

    override fun onResume() {
        super.onResume()
        // The presenter's view is set again each time the screen resumes.
        presenter.view = this
    }

    override fun onDestroy() {
        // Removes queued polls, cancels the request in flight and stops the countdown.
        pollHandler.removeCallbacksAndMessages(null)
        poll?.dispose()
        countDownView?.stopCountdown()
        super.onDestroy()
    }

    companion object {
        const val INITIAL_INDEX = 0
        private const val DEFAULT_TIME_S = 120
        private const val POLL_MS = 5000L
    }
}
