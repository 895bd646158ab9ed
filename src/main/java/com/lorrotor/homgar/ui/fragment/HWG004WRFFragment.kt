/*
 * Shows and switches one socket output, the sub-device at address 1, port 1, of the main device
 * whose MID arrives in the "MID" argument. It also shows the next timer time. loadDevices reads
 * the main device, the sub-device and both of their panels from Business. refreshUi calls it again
 * and then redraws the colours, background, status text, control button and next-timer block. A
 * redraw is started by onResume, by EventBus messages, by onDataChanged from the presenter, and
 * every 5 seconds by a StatusThread that runs between onStart and onStop. initViews must bind the
 * lateinit views before bindClicks, onResume or refreshUi use them.
 */
package com.lorrotor.homgar.ui.fragment

import adapter.SubDeviceAdapter
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.bumptech.glide.Glide
import common.ActivityUtils
import events.ImageLoader
import common.ToastHolder
import contract.HWG004WRFView
import dialog.SubDeviceDialog
import app.ui.ClickBinder
import app.dialog.MiscUtils
import app.ui.adapter.ViewUtilsKt
import image.DeviceBackgroundTarget
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import presenter.DeviceModeConsumer
import presenter.HWG004WRFPresenter
import presenter.PresenterErrorConsumer
import util.LanguageKey
import app.text.TextManager
import app.text.Logger

/**
 * WiFi智能插座
 */
class HWG004WRFFragment : BaseMvpFragment<HWG004WRFPresenter>(),
    HWG004WRFView {
    /**
     * Root of the panel; refreshUi gives it the downloaded image, the default device shape or the
     * offline image.
     */
    private lateinit var  contentLayout: LinearLayout
    /**
     * Kept so onDestroy can dismiss the dialog; it is replaced each time the sub-devices button is
     * tapped.
     */
    private var subDeviceDialog: SubDeviceDialog? = null
    private var subDevice: com.lorrotor.homgar.bean.SubDevice? = null
    private var mainDevice: com.lorrotor.homgar.bean.MainDevice? = null
    private var devicePanel: com.lorrotor.homgar.bean.DevicePanel? = null
    private var mainDevicePanel: com.lorrotor.homgar.bean.DevicePanel? = null
    private var statusThread: StatusThread? = null
    /**
     * Set in onCreate from the "MID" argument and empty if that key is absent; it keys every
     * Business lookup and request.
     */
    private var deviceMid = ""
    /**
     * Fixed at 1 here. It is passed to the settings and timer screens, used in the mode request
     * and used in the sub-panel lookup.
     */
    private var subAddress = 1
    /**
     * Third comma-separated part of the main device style; empty means the default background
     * shape is used.
     */
    private var backgroundImage = ""
    /**
     * Six hex digits with no leading '#'; refreshUi adds the '#' before Color.parseColor.
     */
    private var textColor = "FFFFFF"
    /**
     * Second style part read as base 16, so "CC" gives 204 and "FF" gives 255.
     */
    private var alphaValue = 100
    /**
     * Grey used for the text whenever the sub panel is missing or the main panel is not taken on.
     */
    private var offColor = "CCCCCC"

    /**
     * Emptied by clearCache when the view is destroyed.
     */
    private val cachedItems: MutableMap<Any, Any?> = LinkedHashMap()
    /**
     * Runs on the main thread, so refreshUi may touch views directly once the running animation
     * ends.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Only messages that match "msg" and "multi" are handled. The two status actions and
        // UPDATE_HOME_FRAGMENT each schedule one redraw, and the early return stops a second check
        // of the same message.
        if (ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
            if (msg.action == Action.UPDATE_STATUS_CHANGE
                || msg.action == Action.UPDATE_STATUS_COMPLETE
            ) {
                runAfterAnimation { refreshUi() }
                return
            }
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                runAfterAnimation { refreshUi() }
            }
        }
    }

    private lateinit var  backButton: ImageButton
    private lateinit var  settingsButton: ImageButton
    private lateinit var  titleView: TextView
    private lateinit var  statusView: TextView
    private lateinit var  statusIcon: ImageView
    private lateinit var  nextTimerLayout: ConstraintLayout
    private lateinit var  nextWorkView: TextView
    private lateinit var  timeView: TextView
    private lateinit var  amPmView: TextView
    private lateinit var  dateView: TextView
    private lateinit var  timerButton: Button
    private lateinit var  controlButton: Button
    private lateinit var  subDevicesButton: Button

    override fun bindClicks() {
        // The back button pops the back stack.
        ClickBinder.bind(backButton) {
            popBackStack()
        }
        // The settings screen gets the same MID and address that this screen uses.
        ClickBinder.bind(settingsButton) { btn ->
            val args = Bundle()
            args.putString("MID", deviceMid)
            args.putInt("addr", subAddress)
            startFragment(
                HWG004WRFSettingsFragment().apply {
                    arguments = args
                }
            )
        }
        ClickBinder.bind(timerButton) {
            // With no main device loaded the tap does nothing, because the timer screen also needs
            // its iotId.
            val device = mainDevice ?: return@bind
            val args = Bundle()
            args.putString("MID", deviceMid)
            args.putInt("addr", subAddress)
            args.putInt("port", 1)
            args.putString("iot_id", device.iotId)
            startFragment(TimerFragment().apply { arguments =args })
        }
        // A tap has three outcomes. If the main device is null or enabled is not 1, the
        // gateway-disabled hint is shown. If the main panel is missing or not taken on, the
        // offline text is shown. Otherwise a mode request is sent and no toast is shown.
        ClickBinder.bind(controlButton) { btn ->
            val device = mainDevice
            val isOnline = device != null && device.enabled == 1
            val message = if (isOnline) {
                val panel = mainDevicePanel
                if (panel == null || !panel.isTakeOn) {
                    TextManager.TextLookup.getText(LanguageKey.DEVICE_OFFLINE)
                } else {
                    // Toggles the socket: a non-zero workMode (shown as on) sends mode 0, and
                    // workMode 0 or a missing sub panel sends mode 1.
                    val target = if (devicePanel != null &&
                        devicePanel!!.workMode != 0
                    ) {
                        // For example, workMode 2 sends 0 to switch off, and workMode 0 sends 1 to
                        // switch on.
                        0
                    } else {
                        1
                    }
                    val mvpPresenter = presenter
                    val mid = deviceMid
                    // An empty iotId is sent if the main device became null after the check above.
                    val iotId = mainDevice?.iotId ?: ""
                    val addr = subAddress
                    // Loading is shown before the request; DeviceModeConsumer receives the same
                    // mid, addr and target that were sent.
                    mvpPresenter.view?.showLoading()
                    val json = JSONObject()
                    json.put("MID", mid)
                    json.put("iotId", iotId)
                    json.put("addr", addr)
                    json.put("port", 1)
                    json.put("mode", target)
                    // Duration 0 and an empty param go with every manual switch.
                    json.put("duration", 0)
                    json.put("param", "")
                    val body = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        json.toString()
                    )
                    // bindLife ties the subscription to the view lifecycle, and failures go to
                    // PresenterErrorConsumer with code 12.
                    mvpPresenter.client.setDeviceMode(body).configuration()
                        .bindLife(mvpPresenter.view!!.lifecycleConverter())
                        .subscribe(
                            DeviceModeConsumer(mvpPresenter, mid, addr, target),
                            PresenterErrorConsumer(mvpPresenter, 12)
                        )
                    return@bind
                }
            } else {
                TextManager.TextLookup.getText(LanguageKey.GATEWAY_DISABLE_HINT)
            }
            // only one toast is shown at a time, and only while the app is in the foreground
            if (HomgarApp.instance.activityCount > 0 && message.isNotEmpty()) {
                // The previous toast is cancelled before the holder is replaced, so a quick second
                // tap does not queue a second message.
                ToastHolder.toast?.cancel()
                val toast = Toast.makeText(HomgarApp.applicationContext, message, Toast.LENGTH_LONG)
                ToastHolder.toast = toast
                toast.setGravity(Gravity.CENTER, 0, 0)
                ToastHolder.toast?.show()
            }
        }
        ClickBinder.bind(subDevicesButton) {
            val list = mainDevice?.subDevices?.let { java.util.ArrayList(it) }
                    as? ArrayList<com.lorrotor.homgar.bean.SubDevice> ?: ArrayList()
            if (list.size >= 1) {
                list.removeAt(0)
            }
            // Each tap builds a new dialog for this MID, with a listener that reports the
            // selection back to this fragment.
            val builder = SubDeviceDialog.Builder(this)
            builder.dialog.mid = deviceMid
            builder.dialog.listener = SubDeviceSelectListener(this@HWG004WRFFragment)
            subDeviceDialog = builder.build()
            val dialog = subDeviceDialog
            val panels =  Business.getSubDevicePanelsByMID(deviceMid)
            if (dialog != null) {
                val adapter: SubDeviceAdapter = dialog.adapter
                // Existing items are cleared first; with no panels for this MID the dialog opens
                // empty.
                adapter.items.clear()
                if (panels.size > 0) {
                    adapter.items = panels
                }
                adapter.notifyDataSetChanged()
                adapter.refresh()
            }
            subDeviceDialog?.show()
        }
    }

    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        // requireArguments throws if the fragment was created without arguments.
        deviceMid = requireArguments().getString("MID", "")
        // The devices are loaded before any view exists, so a missing device finishes the activity
        // early.
        loadDevices()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is dismissed so it does not stay open after the fragment is destroyed.
        subDeviceDialog?.dismiss()
        subDeviceDialog = null
    }

    override fun onResume() {
        super.onResume()
        // The view is reattached on every resume, and the button labels are re-read from
        // TextManager.
        presenter.view = this
        timerButton.text = TextManager.TextLookup.getText(LanguageKey.TIMER_LIST_TITLE)
        subDevicesButton.text = TextManager.TextLookup.getText(LanguageKey.SUB_DEVICE_MANAGE)
        // The redraw runs after the presenter view is reattached, so callbacks from the request
        // land on this fragment.
        refreshUi()
    }

    override fun onStart() {
        super.onStart()
        // Any thread left from an earlier start is stopped first, so at most one poller is held at
        // a time.
        statusThread?.let {
            it.interrupt()
            statusThread = null
        }
        statusThread = StatusThread().also { it.start() }
    }

    override fun onStop() {
        super.onStop()
        // Polling stops while the fragment is not started, so no refresh is posted then.
        statusThread?.let {
            it.interrupt()
            statusThread = null
        }
    }

    override fun initViews() {
        // The presenter is created here, so it cannot be used before the view is set up.
        presenter = HWG004WRFPresenter()
        presenter.view = this
        contentLayout = requireView().findViewById(R.id.llContent)
        backButton = requireView().findViewById(R.id.btnBack)
        settingsButton = requireView().findViewById(R.id.btnSettings)
        titleView = requireView().findViewById(R.id.tvTitle)
        statusView = requireView().findViewById(R.id.tvStatus)
        statusIcon = requireView().findViewById(R.id.ivStatus)
        nextTimerLayout = requireView().findViewById(R.id.nextTimerView)
        nextWorkView = requireView().findViewById(R.id.tvNextWork)
        timeView = requireView().findViewById(R.id.tvTime)
        amPmView = requireView().findViewById(R.id.tvAmPm)
        dateView = requireView().findViewById(R.id.tvDate)
        timerButton = requireView().findViewById(R.id.btnTimer)
        controlButton = requireView().findViewById(R.id.btnCtrl)
        subDevicesButton = requireView().findViewById(R.id.btnSubDevices)
    }

    /**
     * The lookups run in order and each one overwrites its field. The first null result finishes
     * the hosting activity and skips the later lookups, which leaves those fields with their
     * earlier values.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            ActivityUtils.activityOf(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceMid, subAddress)
        if (subDevice == null) {
            ActivityUtils.activityOf(this)?.finish()
            return
        }
        mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, deviceMid)
        if (mainDevicePanel == null) {
            ActivityUtils.activityOf(this)?.finish()
            return
        }
        // Looks up the panel for this MID at subAddress, port 1, with a last argument of 0.
        devicePanel = Business.getSubDevicePanel(Business.deviceList, deviceMid, subAddress, 1, 0)
        if (devicePanel == null) {
            ActivityUtils.activityOf(this)?.finish()
        }
    }

    /**
     * mode 1 labels the next open time and mode 0 the next close time; an empty time hides the
     * block.
     */
    fun updateNextTimer(mode: Int) {
        var time = subDevice?.getNextTimerTime(mode, 1) ?: ""
        if (time.isNotEmpty()) {
            nextTimerLayout.visibility = View.VISIBLE
            if (mode == 1) {
                nextWorkView.text = TextManager.TextLookup.getText(LanguageKey.TIMER_NEXT_OPEN_TIME)
            } else {
                nextWorkView.text = TextManager.TextLookup.getText(LanguageKey.TIMER_NEXT_CLOSE_TIME)
            }
            try {
                // time is laid out as "yyyy-MM-dd HH:mm"
                val year = time.substring(0, 4)
                val month = time.substring(5, 7)
                val day = time.substring(8, 10)
                var hour = time.substring(11, 13)
                val minute = time.substring(14, 16)
                // The home date format string has its yyyy, MM and dd tokens replaced by the
                // parsed parts.
                dateView.setText(
                    ToastHolder.dateFormatOf(
                        Business.mHome?.dateFormat
                    ).format
                        .replace("yyyy", year)
                        .replace("MM", month)
                        .replace("dd", day)
                )
                val home = Business.mHome
                // timeUnit 1 uses a 12-hour display with a morning or afternoon label. For
                // example, "00" shows 12 morning, "12" shows 12 afternoon and "14" shows 02
                // afternoon.
                val displayHour = if (home != null && home.timeUnit == 1) {
                    val hourInt = hour.toInt()
                    amPmView.visibility = View.VISIBLE
                    amPmView.text = TextManager.TextLookup.getText(
                        if (hourInt < 12) {
                            LanguageKey.DAY_MORNING
                        } else {
                            LanguageKey.DAY_AFTERNOON
                        }
                    )
                    if (hourInt < 12) {
                        when {
                            hourInt == 0 -> "12"
                            hourInt < 10 -> "0$hourInt"
                            else -> hourInt.toString()
                        }
                    } else {
                        val h12 = hourInt - 12
                        when {
                            hourInt == 12 -> "12"
                            h12 < 10 -> "0$h12"
                            else -> h12.toString()
                        }
                    }
                } else {
                    amPmView.visibility = View.GONE
                    // In 24-hour display the raw two-digit hour is kept and the label is hidden.
                    hour
                }
                timeView.text = "$displayHour:$minute"
            } catch (e: NumberFormatException) {
                MiscUtils.logThrowable(e, Logger.instance, TAG)
            }
        } else {
            // INVISIBLE keeps the block's space, so the layout does not shift when a timer
            // appears.
            nextTimerLayout.visibility = View.INVISIBLE
        }
    }

    /**
     * Reloads all devices before drawing, so every caller sees the latest Business data.
     */
    fun refreshUi() {
        loadDevices()
        val style = mainDevice?.style
        if (!style.isNullOrEmpty()) {
            // style is "textColor,alphaHex,backgroundImage"
            val styleParts = style.split(",")
            // The style "FF8800,CC,bg.png" gives text colour FF8800, alpha 204 and background
            // "bg.png". A first part that is not six characters or fails to parse keeps the
            // previous colour.
            if (styleParts[0].length == 6) {
                try {
                    Color.parseColor("#" + styleParts[0])
                    textColor = styleParts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            try {
                if (styleParts.size > 1) {
                    alphaValue = styleParts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (styleParts.size > 2) {
                backgroundImage = styleParts[2]
            }
        }
        // The style colour is used only when the sub panel exists and the main panel is taken on;
        // otherwise offColor is used.
        val textColorValue = if (devicePanel != null && mainDevicePanel?.isTakeOn == true) {
            textColor
        } else {
            offColor
        }
        val textColorInt = Color.parseColor("#$textColorValue")
        statusView.setTextColor(textColorInt)
        nextWorkView.setTextColor(textColorInt)
        timeView.setTextColor(textColorInt)
        amPmView.setTextColor(textColorInt)
        dateView.setTextColor(textColorInt)
        val panel = mainDevicePanel
        // When the device is online with an image name, Glide loads Business.IMAGE_URL plus that
        // name into the layout through DeviceBackgroundTarget. Online without a name uses the
        // default shape, and any other state uses the offline image.
        when {
            devicePanel != null && panel != null && panel.isTakeOn -> {
                if (backgroundImage.isNotEmpty()) {
                    ImageLoader.load(
                        StringBuilder().append(Business.IMAGE_URL),
                        backgroundImage,
                        Glide.with(this).asBitmap()
                    ).into(DeviceBackgroundTarget(this))
                } else {
                    contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                }
            }
            else -> {
                contentLayout.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
            }
        }
        titleView.text = mainDevice?.name
        // A missing sub panel forces the offline background. The status block below is then
        // skipped, so the text and icon keep their last values.
        if (devicePanel == null) {
            contentLayout.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        }
        val currentPanel = devicePanel
        if (currentPanel != null) {
            val statusPrefix = TextManager.TextLookup.getText(LanguageKey.SOCKET_CURRENT_STATE)
            val activePanel = mainDevicePanel
            if (activePanel != null && activePanel.isTakeOn) {
                // workMode 0 means off. The button is selected and labelled take-on, and the next
                // open time is shown; any other value shows the next close time.
                if (currentPanel.workMode == 0) {
                    statusView.text = statusPrefix +
                        TextManager.TextLookup.getText(LanguageKey.STATE_OFF)
                    statusIcon.setImageResource(R.mipmap.img_socket_status_off)
                    controlButton.isSelected = true
                    controlButton.text = TextManager.TextLookup.getText(LanguageKey.WIFI_SOCKET_TAKE_ON)
                    updateNextTimer(1)
                } else {
                    statusView.text = statusPrefix +
                        TextManager.TextLookup.getText(LanguageKey.STATE_ON)
                    statusIcon.setImageResource(R.mipmap.img_socket_status_on)
                    controlButton.isSelected = false
                    controlButton.text = TextManager.TextLookup.getText(LanguageKey.WIFI_SOCKET_TAKE_OFF)
                    updateNextTimer(0)
                }
            } else {
                // A main panel that is not taken on shows offline and hides the next-timer block
                // without checking workMode.
                statusView.text = statusPrefix +
                    TextManager.TextLookup.getText(LanguageKey.STATUS_OFFLINE)
                contentLayout.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
                statusIcon.setImageResource(R.mipmap.img_socket_status_offline)
                controlButton.isSelected = true
                controlButton.text = TextManager.TextLookup.getText(LanguageKey.WIFI_SOCKET_TAKE_ON)
                nextTimerLayout.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Called by the presenter after data changes and by StatusThread on the UI thread.
     */
    override fun onDataChanged() {
        refreshUi()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hwg004wrf
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is emptied together with the view, because the cached items belong to that
        // view.
        clearCache()
    }

    override fun clearCache() {
        cachedItems.clear()
    }

    /**
     * Polls on a background thread. flag is volatile so that the value set by interrupt on the
     * main thread is seen by the loop.
     */
    private inner class StatusThread : Thread() {
        @Volatile
        var flag = false

        /**
         * SystemClock.sleep ignores interrupts, so the loop ends only after the current 5-second
         * sleep finishes, and one more refresh may be posted before it stops.
         */
        override fun interrupt() {
            super.interrupt()
            flag = true
        }

        override fun run() {
            super.run()
            // refresh the UI every 5 seconds until interrupted
            while (!flag) {
                SystemClock.sleep(5000L)
                // A fragment that is detached, or has no activity, skips this round and sleeps
                // again.
                if (isAttachedToActivity()) {
                    val activity = ActivityUtils.activityOf(
                        this@HWG004WRFFragment
                    ) ?: continue
                    activity.runOnUiThread {
                        onDataChanged()
                    }
                }
            }
        }
    }

}
