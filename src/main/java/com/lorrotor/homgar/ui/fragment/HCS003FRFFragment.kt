/*
 * Shows one port of a gateway sub-device as a socket and lets the user switch it on or off.
 * onCreate splits the "id" argument into mid and addr, then looks up the main device, the
 * sub-device and the port-1 panel in Business, finishing the activity at the first one missing.
 * refreshViews re-reads that state and repaints colours, background, status, the control button
 * and the next-timer block. It runs on onResume, on matching event-bus messages and every five
 * seconds from a RefreshThread that lives between onStart and onStop. The control button sends a
 * setDeviceMode request through the presenter's client, and the settings and timer buttons open
 * other fragments with MID and addr in a bundle.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.Bitmap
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
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder

import okhttp3.MediaType
import okhttp3.RequestBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.device.mvp.DeviceSettingsView
import app.util.ViewUtils
import listeners.BackgroundLoadListener
import app.device.DevicePresenter
import common.ActivityUtils
import common.ToastHolder
import app.ui.ClickBinder

class HCS003FRFFragment : BaseMvpFragment<DevicePresenter>(), DeviceSettingsView {
    private lateinit var btnBack: ImageButton
    private lateinit var btnSettings: ImageButton
    /**
     * Stays empty when the "id" argument is missing or empty, and then the Business lookups in
     * onCreate use this value.
     */
    private var mid: String = ""
    /**
     * Sub-device address on the gateway, kept at 1 unless the "id" argument supplies another.
     */
    private var addr: Int = 1
    private lateinit var tvTitle: TextView
    private lateinit var tvStatus: TextView
    private lateinit var ivStatus: ImageView
    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null
    private var subDevicePanel: DevicePanel? = null
    private var mainDevicePanel: DevicePanel? = null
    /**
     * Owned by onStart and onStop: at most one loop is referenced at a time, and it is interrupted
     * and cleared when the fragment stops.
     */
    private var refreshThread: RefreshThread? = null
    private lateinit var nextTimerView: ConstraintLayout
    private lateinit var tvNextWork: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvAmPm: TextView
    private lateinit var tvDate: TextView
    private lateinit var llContent: LinearLayout

    /**
     * Kept across refreshes: a later style string with fewer than three fields leaves the previous
     * path in place.
     */
    private var imagePath: String = ""
    /**
     * Six hex digits without '#'. refreshViews prepends '#' before parsing, so "FFFFFF" becomes
     * #FFFFFF.
     */
    private var textColor = "FFFFFF"
    /**
     * Set from the second style field read as hex, so "64" gives the default 100.
     */
    private var textAlpha: Int = 100
    /**
     * Grey used for all status texts whenever either panel is missing or not taken on.
     */
    private var defaultTextColor = "CCCCCC"
    private lateinit var btnTimer: Button
    private lateinit var btnCtrl: Button

    /**
     * Runs on the main thread and acts only when ViewUtils.isMultiMsg accepts the message. The
     * status-change, status-complete and home-update actions all lead to the same refreshViews
     * call, posted instead of run inline.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (ViewUtils.isMultiMsg(msg, "msg", "multi")) {
            if (msg.action == Action.UPDATE_STATUS_CHANGE
                || msg.action == Action.UPDATE_STATUS_COMPLETE
            ) {
                postRunnable(Runnable { refreshViews() })
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                postRunnable(Runnable { refreshViews() })
            }
        }
    }

    override fun setListeners() {
        ClickBinder.bind(btnBack) { popBackStack() }
        ClickBinder.bind(btnSettings) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            val fragment = HCS003FRFSettingsFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
        // Nothing happens while mainDevice is null, because the timer screen needs its iotId. Port
        // 1 matches the port used for the panel lookup and the toggle request.
        ClickBinder.bind(btnTimer) {
            val mainDevice = this.mainDevice
            if (mainDevice != null) {
                val bundle = Bundle()
                bundle.putString("MID", mid)
                bundle.putInt("addr", addr)
                bundle.putInt("port", 1)
                bundle.putString("iot_id", mainDevice.iotId)
                val fragment = TimerFragment()
                fragment.arguments = bundle
                startFragment(fragment)
            }
        }
        ClickBinder.bind(btnCtrl) {
            // A null mainDevice also fails this check, so a missing gateway shows the disable hint
            // instead of sending a request.
            if (mainDevice?.enabled != 1) {
                val data = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                // The toast is shown only while an activity is counted and the text lookup is
                // non-empty. Any earlier shared toast is cancelled first, so hints do not stack.
                if (HomgarApp.instance.activityCount > 0 && data.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    val toast = Toast.makeText(HomgarApp.appContext, data, Toast.LENGTH_LONG)
                    ToastHolder.toast = toast
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            } else {
                // Both the gateway panel and the port panel must be present and taken on.
                // Otherwise the offline hint is shown and no request is sent.
                if (mainDevicePanel == null || !mainDevicePanel!!.isTakeOn || subDevicePanel == null || !subDevicePanel!!.isTakeOn) {
                    val data = TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE)
                    if (HomgarApp.instance.activityCount > 0 && data.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        val toast = Toast.makeText(HomgarApp.appContext, data, Toast.LENGTH_LONG)
                        ToastHolder.toast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                } else {
                    // Toggle: a socket that is currently on (work mode 1) is switched off, anything else on
                    val mode = if (subDevicePanel != null && subDevicePanel!!.workMode == 1) 0 else 1
                    // The loading state is shown before the request. Closing it is left to the
                    // presenter's success or error handler.
                    presenter.view?.showLoading()
                    val json = JSONObject()
                    json.put("MID", mid)
                    json.put("iotId", mainDevice?.iotId ?: "")
                    json.put("addr", addr)
                    json.put("port", 1)
                    json.put("mode", mode)
                    // Duration 0 and an empty param are sent with every manual toggle.
                    json.put("duration", 0)
                    json.put("param", "")
                    val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
                    // The subscription is tied to the view through bindAutoDispose. On success the
                    // requested mode is passed along, because the reply alone is not used to tell
                    // which way the socket was switched.
                    presenter.client.setDeviceMode(body).configuration()
                        .`as`(presenter.view!!.bindAutoDispose())
                        .subscribe({ presenter.onSetDeviceMode(it, mode) }, { presenter.onRequestError(it) })
                }
            }
        }
    }

    /**
     * Creates the presenter and binds every lateinit view. setListeners and refreshViews
     * dereference these fields, so this must have run before them.
     */
    override fun initViews() {
        presenter = DevicePresenter()
        presenter.view = this

        llContent = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvStatus = requireView().findViewById(R.id.tvStatus)
        ivStatus = requireView().findViewById(R.id.ivStatus)
        nextTimerView = requireView().findViewById(R.id.nextTimerView)
        tvNextWork = requireView().findViewById(R.id.tvNextWork)
        tvTime = requireView().findViewById(R.id.tvTime)
        tvAmPm = requireView().findViewById(R.id.tvAmPm)
        tvDate = requireView().findViewById(R.id.tvDate)
        btnTimer = requireView().findViewById(R.id.btnTimer)
        btnCtrl = requireView().findViewById(R.id.btnCtrl)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments.
        val bundle = requireArguments()
        val id = bundle.getString("id")
        // The id has the form "<MID>_<addr>"
        if (!id.isNullOrEmpty()) {
            // For an id "A1_3", mid becomes "A1" and addr becomes 3. A non-numeric second part
            // makes toInt throw.
            mid = id.split("_")[0]
            addr = id.split("_")[1].toInt()
        }
        // Each failed lookup finishes the hosting activity and returns, so later lookups never run
        // with a missing parent.
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
            return
        }

        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
            return
        }

        // The panel for port 1 of this sub-device is fetched from the shared device list.
        subDevicePanel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
        if (subDevicePanel == null) {
            ActivityUtils.getActivity(this)?.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter's view is re-assigned on every resume, so presenter callbacks reach this
        // fragment again.
        presenter.view = this
        btnTimer.text = TextManager.TextLookup.getText(StringKey.TIMER_LIST_TITLE)
        refreshViews()
    }

    override fun onStart() {
        super.onStart()
        // Any earlier loop is interrupted before a new one starts, so repeated onStart calls never
        // leave two loops refreshing.
        if (refreshThread != null) {
            refreshThread!!.interrupt()
            refreshThread = null
        }
        refreshThread = RefreshThread()
        refreshThread!!.start()
    }

    override fun onStop() {
        super.onStop()
        if (refreshThread != null) {
            refreshThread!!.interrupt()
        }
        refreshThread = null
    }

    /** Refreshes the views every five seconds until interrupted. */
    inner class RefreshThread : Thread() {
        /**
         * SystemClock.sleep does not throw on interrupt, so this flag is what ends the loop. After
         * interrupt() the loop exits once the current five-second sleep returns.
         */
        private var interrupted: Boolean = false

        override fun interrupt() {
            super.interrupt()
            interrupted = true
        }

        override fun run() {
            super.run()
            while (!interrupted) {
                SystemClock.sleep(5000)
                // The refresh is skipped while the fragment is not alive or has no activity. The
                // loop itself keeps running until interrupted.
                if (isFragmentAlive()) {
                    val activity = ActivityUtils.getActivity(this@HCS003FRFFragment)
                    activity?.runOnUiThread { refreshViews() }
                }
            }
        }
    }

    /**
     * A flag of 1 shows the next switch-on time and any other value the next switch-off time, both
     * read for port 1. The time string is cut at fixed positions: year 0–3, month 5–6, day 8–9,
     * hour 11–12, minute 14–15.
     */
    fun updateNextTimer(flag: Int) {
        val nextTime = subDevice?.getNextTimerTime(flag, 1) ?: ""
        if (nextTime.isNotEmpty()) {
            nextTimerView.visibility = View.VISIBLE

            if (flag == 1) {
                tvNextWork.text = TextManager.TextLookup.getText(StringKey.TIMER_NEXT_OPEN_TIME)
            } else {
                tvNextWork.text = TextManager.TextLookup.getText(StringKey.TIMER_NEXT_CLOSE_TIME)
            }

            try {
                val year = nextTime.substring(0, 4)
                val month = nextTime.substring(5, 7)
                val day = nextTime.substring(8, 10)
                var hour = nextTime.substring(11, 13)
                val minute = nextTime.substring(14, 16)
                // The home's date format is used as a template, and its yyyy, MM and dd tokens are
                // replaced literally by the cut digits.
                var df = ToastHolder.dateFormatter(Business.mHome?.dateFormat).format

                df = df.replace("yyyy", year)
                df = df.replace("MM", month)
                df = df.replace("dd", day)
                tvDate.text = df

                // 12-hour clock
                if (Business.mHome?.timeUnit == 1) {
                    // A non-numeric hour throws here and is only logged. tvDate has already been
                    // updated at this point, but tvTime keeps its old text.
                    val hourVal = hour.toInt()
                    if (hourVal < 12) {
                        tvAmPm.visibility = View.VISIBLE
                        tvAmPm.text = TextManager.TextLookup.getText(StringKey.DAY_MORNING)
                    } else {
                        tvAmPm.visibility = View.VISIBLE
                        tvAmPm.text = TextManager.TextLookup.getText(StringKey.DAY_AFTERNOON)
                    }
                    // Hours become 12-hour, zero-padded: 0 becomes "12" AM, 9 becomes "09" AM, 12
                    // stays "12" PM, 15 becomes "03" PM and 23 becomes "11" PM.
                    if (hourVal < 12) {
                        hour = if (hourVal == 0) {
                            "12"
                        } else {
                            if (hourVal >= 10) {
                                hourVal.toString()
                            } else {
                                "0$hourVal"
                            }
                        }
                    } else {
                        hour = if (hourVal == 12) {
                            "12"
                        } else {
                            if (hourVal - 12 < 10) {
                                "0" + (hourVal - 12)
                            } else {
                                (hourVal - 12).toString()
                            }
                        }
                    }
                } else {
                    // In 24-hour mode the hour string is shown as it was cut, and the AM/PM label
                    // is removed from the layout.
                    tvAmPm.visibility = View.GONE
                }
                tvTime.text = "$hour:$minute"
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, e.toString())
            }

        } else {
            // INVISIBLE keeps the block's space in the layout when no timer is pending.
            nextTimerView.visibility = View.INVISIBLE
        }
    }

    fun refreshViews() {
        // The device and both panels are re-read from Business on every call, so a refresh
        // reflects the latest device list.
        subDevice = Business.getSubDevice(mid, addr)

        subDevicePanel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
        mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)

        if (mainDevicePanel == null) {
            ActivityUtils.getActivity(this)?.finish()
        } else if (subDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
        }

        // Style is "<text color>,<alpha in hex>,<background image path>"
        val deviceStyle = subDevice?.style
        if (!deviceStyle.isNullOrEmpty()) {
            val style = deviceStyle.split(",")
            // The colour is accepted only when it has six characters and parseColor accepts it.
            // Otherwise the previous textColor stays.
            if (style[0].length == 6) {
                try {
                    Color.parseColor("#" + style[0])
                    textColor = style[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            try {
                if (style.size > 1) {
                    // Hex parsing means "FF" gives 255. A bad value is logged and leaves textAlpha
                    // as it was.
                    textAlpha = style[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (style.size > 2) {
                imagePath = style[2]
            }
        }

        var defTextColor = defaultTextColor
        // The style colour applies only when both panels exist and are taken on. An offline socket
        // is drawn in defaultTextColor.
        if (subDevicePanel != null && mainDevicePanel != null
            && subDevicePanel!!.isTakeOn && mainDevicePanel!!.isTakeOn
        ) {
            defTextColor = textColor
        }

        val finalColor = Color.parseColor("#$defTextColor")
        tvStatus.setTextColor(finalColor)
        tvNextWork.setTextColor(finalColor)
        tvTime.setTextColor(finalColor)
        tvAmPm.setTextColor(finalColor)
        tvDate.setTextColor(finalColor)

        // Offline uses the fixed offline background. Online loads IMAGE_URL plus imagePath as a
        // bitmap into BackgroundLoadListener, or uses the plain device shape when no image path is
        // set.
        if (subDevicePanel == null || mainDevicePanel == null || !subDevicePanel!!.isTakeOn || !mainDevicePanel!!.isTakeOn) {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        } else {
            if (imagePath.isNotEmpty()) {
                val request: RequestBuilder<Bitmap> = Glide.with(this)
                    .asBitmap()
                request.load(StringBuilder().append(Business.IMAGE_URL).append(imagePath).toString())
                    .into(BackgroundLoadListener(this))
            } else {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
            }
        }

        tvTitle.text = subDevice?.name

        // A missing port panel forces the offline background over whatever the previous step
        // chose.
        if (subDevicePanel == null) {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        }

        // There are three states. Offline hides the timer block. Work mode 0 (off) shows the next
        // switch-on time. Any other mode counts as on and shows the next switch-off time. btnCtrl
        // is selected exactly when its action is to switch on.
        if (subDevicePanel != null) {
            val data = TextManager.TextLookup.getText(StringKey.SOCKET_CURRENT_STATE)
            if (mainDevicePanel == null || !mainDevicePanel!!.isTakeOn || !subDevicePanel!!.isTakeOn) {
                tvStatus.text = data + TextManager.TextLookup.getText(StringKey.STATUS_OFFLINE)
                llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
                ivStatus.setImageResource(R.mipmap.img_socket_status_offline)
                btnCtrl.isSelected = true
                btnCtrl.text = TextManager.TextLookup.getText(StringKey.WIFI_SOCKET_TAKE_ON)
                nextTimerView.visibility = View.INVISIBLE
            } else if (subDevicePanel!!.workMode == 0) {
                tvStatus.text = data + TextManager.TextLookup.getText(StringKey.STATE_OFF)
                ivStatus.setImageResource(R.mipmap.img_socket_status_off)
                btnCtrl.isSelected = true
                btnCtrl.text = TextManager.TextLookup.getText(StringKey.WIFI_SOCKET_TAKE_ON)
                updateNextTimer(1)
            } else {
                tvStatus.text = data + TextManager.TextLookup.getText(StringKey.STATE_ON)
                ivStatus.setImageResource(R.mipmap.img_socket_status_on)
                btnCtrl.isSelected = false
                btnCtrl.text = TextManager.TextLookup.getText(StringKey.WIFI_SOCKET_TAKE_OFF)
                updateNextTimer(0)
            }
        }
    }

    override fun onReady() {

    }

    /**
     * The layout inflated for this fragment; initViews looks up all its view ids in it.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs003frf
    }
}
