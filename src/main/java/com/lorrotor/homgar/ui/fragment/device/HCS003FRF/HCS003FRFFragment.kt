/*
 * Shows and toggles the on/off state of port 1 on one sub-device, identified by mid and addr under
 * a main device. onCreate takes mid and addr from the "id" argument and closes the host activity
 * if the main device, sub-device or sub panel cannot be found. refreshStatus reloads the device
 * and panel objects from Business, parses the style string and repaints the colours, background,
 * status text, button and next-timer line. It runs on each resume, on EventBus "multi" status
 * events, and every five seconds from a thread that lives between onStart and onStop. The control
 * button sends a mode change over HTTP, and the new state appears only on a later refresh.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS003FRF

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import listener.bindClick
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.TimerFragment
import com.lorrotor.homgar.utils.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import app.device.mvp.DeviceView
import app.helpers.getHomGarActivity
import app.device.HomgarListPresenter
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import app.text.DateFormatter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.util.Calendar

/**
 * 定时器 开关一个
 */
class HCS003FRFFragment : BaseMvpFragment<HomgarListPresenter>(), DeviceView {

    override fun initData() {
        btnBack.bindClick {
            popBackStack()
        }
        // Settings and timer both receive the same MID and addr keys; the timer screen also gets
        // port 1 and the main device's iot_id.
        btnSettings.bindClick {
            startFragment(HCS003FRFSettingsFragment().apply {
                arguments = Bundle().apply {
                    putString("MID", this@HCS003FRFFragment.mid)
                    putInt("addr", this@HCS003FRFFragment.addr)
                }
            })
        }
        btnTimer.bindClick {
            // mainDevice?.run makes the tap do nothing when no main device was loaded.
            this.mainDevice?.run {
                startFragment(TimerFragment().apply {
                        arguments = Bundle().apply {
                            this.putString("MID", this@HCS003FRFFragment.mid)
                            this.putInt("addr", this@HCS003FRFFragment.addr)
                            this.putInt("port", 1)
                            this.putString("iot_id", this@run.iotId)
                        }
                    }
                )
            }
        }
        btnCtrl.bindClick {
            // Only enabled == 1 counts as enabled, and a null mainDevice counts as disabled.
            val enabled = mainDevice?.enabled == 1
            if (!enabled) {
                ToastUtils.showToast(TextManager.getText(StringKey.GATEWAY_DISABLE_HINT))
                return@bindClick
            }
            // A command is sent only when both the main panel and the sub panel report isTakeOn;
            // either one being off shows the offline toast.
            if (mainDevicePanel?.isTakeOn == true) {
                if (subDevicePanel?.isTakeOn == true) {
                    // The requested mode is the opposite of the current one: workMode 1 sends 0,
                    // and any other value, such as 0, sends 1.
                    val mode =
                        if (subDevicePanel?.workMode == 1) 0 else 1

                    // Loading is hidden on both success and error; this handler does not change
                    // the displayed state, which waits for the next refreshStatus.
                    presenter.mView?.showLoading()
                    val device = Business.getMainDevice(mid)
                    val jsonObject = JSONObject()
                    // Android's JSONObject.put drops the key when the value is null, so deviceName
                    // and productKey are left out if Business has no main device for mid.
                    jsonObject.put("deviceName", device?.deviceName)
                    jsonObject.put("productKey", device?.productKey)
                    jsonObject.put("mid", mid)
                    jsonObject.put("addr", addr)
                    // Port is fixed at 1 and duration is 0.
                    jsonObject.put("port", 1)
                    jsonObject.put("mode", mode)
                    jsonObject.put("duration", 0)
                    jsonObject.put("param", "")
                    val body = jsonObject.toString()
                        .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                    // The request is passed through the view's bindAutoDispose before subscribing;
                    // mView!! throws if the presenter has no view at that moment.
                    presenter.client.setDeviceMode(body).configuration()
                        .`as`(presenter.mView!!.bindAutoDispose())
                        .subscribe({
                            presenter.mView?.hideLoading()
                        }, {
                            presenter.mView?.hideLoading()
                        })
                } else {
                    ToastUtils.showToast(TextManager.getText(StringKey.DEVICE_OFFLINE))
                }
            } else {
                ToastUtils.showToast(TextManager.getText(StringKey.DEVICE_OFFLINE))
            }
        }
        // pressed-state feedback
        btnCtrl.setOnTouchListener { v, event ->
            when (event.action) {
                // Dims the button to 0.7 alpha while pressed and restores it on release or cancel.
                MotionEvent.ACTION_DOWN -> v.alpha = 0.7f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            }
            // Returning false leaves the event unconsumed, so the click handler set with bindClick
            // still runs.
            false
        }
        btnTimer.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> v.alpha = 0.7f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            }
            false
        }
    }

    override fun initView() {
        // onResume assigns mView again, so the presenter points back to this fragment after it
        // returns to the foreground.
        presenter = HomgarListPresenter()
        presenter.mView = this
        // The views come from requireView(), which throws if the fragment's view has not been
        // created yet.
        llContent =  requireView().findViewById(R.id.llContent)
        btnBack =  requireView().findViewById(R.id.btnBack)
        btnSettings =  requireView().findViewById(R.id.btnSettings)
        tvTitle =  requireView().findViewById(R.id.tvTitle)
        tvStatus =  requireView().findViewById(R.id.tvStatus)
        ivStatus =  requireView().findViewById(R.id.ivStatus)
        nextTimerView =  requireView().findViewById(R.id.nextTimerView)
        tvNextWork =  requireView().findViewById(R.id.tvNextWork)
        tvTime =  requireView().findViewById(R.id.tvTime)
        tvAmPm =  requireView().findViewById(R.id.tvAmPm)
        tvDate =  requireView().findViewById(R.id.tvDate)
        btnTimer =  requireView().findViewById(R.id.btnTimer)
        btnCtrl =  requireView().findViewById(R.id.btnCtrl)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Events whose mode is not "multi" are ignored; every handled action triggers the same
        // refresh once any running animation has finished.
        if (msg.mode == "multi") {
            when (msg.action) {
                Action.UPDATE_STATUS_CHANGE,Action.UPDATE_STATUS_COMPLETE -> runAfterAnimation { refreshStatus() }
                Action.UPDATE_HOME_FRAGMENT -> runAfterAnimation { refreshStatus() }
                else -> {}
            }
        }
    }

    /**
     * These lateinit views throw if they are read before initView assigns them, for example if
     * onResume runs first.
     */
    lateinit var llContent: LinearLayout
    lateinit var btnBack: ImageButton
    lateinit var btnSettings: ImageButton
    lateinit var tvTitle: TextView
    lateinit var tvStatus: TextView
    lateinit var ivStatus: ImageView
    lateinit var nextTimerView: ConstraintLayout
    lateinit var tvNextWork: TextView
    lateinit var tvTime: TextView
    lateinit var tvAmPm: TextView
    lateinit var tvDate: TextView
    lateinit var btnTimer: Button
    lateinit var btnCtrl: Button

    /**
     * These are replaced from Business on every refreshStatus; the click handlers and the Glide
     * callback read whatever the latest refresh left here.
     */
    var subDevice: SubDevice? = null
    var mainDevice: MainDevice? = null
    private var subDevicePanel: DevicePanel? = null
    var mainDevicePanel: DevicePanel? = null

    /**
     * Holds at most one polling thread, which is replaced in onStart and cleared in onStop.
     */
    private var refreshThread: StatusRefreshThread? = null

    /**
     * onCreate overwrites these only when the "id" argument is non-empty; otherwise lookups use ""
     * and 1.
     */
    private var mid: String = ""
    private var addr: Int = 1

    /**
     * These are filled from the sub-device style string in refreshStatus and keep their previous
     * values when a part is missing or invalid.
     */
    private var backgroundImageUrl = ""
    private var accentColor: String = "FFFFFF"
    @JvmField var alpha: Int = 100
    /**
     * This grey is used for all status text unless both panels are on.
     */
    private var defaultColor: String = "CCCCCC"

    /**
     * Mode 1 asks the sub-device for the next open time and mode 0 for the next close time on port
     * 1; an empty result hides the row but keeps its layout space.
     */
    private fun updateNextTimer(mode: Int) {
        val nextTimerTime = subDevice?.getNextTimerTime(mode,1) ?: ""
        if (nextTimerTime.isNotEmpty()) {
            nextTimerView.visibility = View.VISIBLE

            if (mode == 1) {
                tvNextWork.text = TextManager.getText(StringKey.TIMER_NEXT_OPEN_TIME)
            } else {
                tvNextWork.text = TextManager.getText(StringKey.TIMER_NEXT_CLOSE_TIME)
            }
            try {
                // The timer text is read at fixed positions: year at 0-4, month at 5-7, day at
                // 8-10, hour at 11-13 and minute at 14-16.
                val year = nextTimerTime.substring(0, 4).toInt()
                val month = nextTimerTime.substring(5, 7).toInt()
                val day = nextTimerTime.substring(8, 10).toInt()
                val hourText = nextTimerTime.substring(11, 13)
                val hour = hourText.toInt()
                val minute = nextTimerTime.substring(14, 16)
                val cal = Calendar.getInstance()
                cal[Calendar.YEAR] = year
                // Calendar months are zero-based, so a month value of 3 is stored as 2.
                cal[Calendar.MONTH] = month - 1
                cal[Calendar.DAY_OF_MONTH] = day
                cal[Calendar.HOUR_OF_DAY] = hour
                cal[Calendar.MINUTE] = minute.toInt()
                DateFormatter.formatDateTimeOf(
                        Business.mHome?.dateFormat,
                        cal.time
                ).run { tvDate.text = this }
                var hourStr: String
                val home: Home? = Business.mHome
                // timeUnit 1 selects 12-hour display with an AM/PM label; any other value, or no
                // home, uses the 24-hour hour text.
                if (home != null && home.timeUnit == 1) {
                    var isAm = false
                    if (hour < 12) {
                        isAm = true
                    }
                    tvAmPm.visibility = View.VISIBLE
                    tvAmPm.text = if (isAm) TextManager.getText(StringKey.DAY_MORNING) else TextManager.getText(StringKey.DAY_AFTERNOON)

                    if (isAm) {
                    // Morning hours: 0 shows "12", 10 and 11 show as they are, and 1-9 are
                    // zero-padded, so 7 shows "07".
                    hourStr = when (hour) {
                            0 -> {
                                "12"
                            }
                            in 10..11 -> {
                                hour.toString()
                            }
                            else -> {
                            "0$hour"
                        }
                    }
                    } else {
                        // Afternoon hours: 12 shows "12", 13-21 become a zero-padded 1-9, so 14
                        // shows "02", and 22-23 become "10" and "11".
                        hourStr = when (hour) {
                            12 -> {
                                "12"
                            }
                            in 13..21 -> {
                                "0${(hour - 12)}"
                            }
                        else -> {
                            (hour - 12).toString()
                        }
                    }
                    }
                } else {
                    tvAmPm.visibility = View.GONE
                    // In 24-hour mode the original two-character hour is kept, so its leading zero
                    // survives.
                    hourStr = hourText
                }
                tvTime.text = "$hourStr:$minute"
            } catch (e: NumberFormatException) {
                // Only number parse failures are caught; they are logged and the date and time
                // keep their previous text.
                Logger.logError(TAG, e.toString())
            }
        } else {
            nextTimerView.visibility = View.INVISIBLE
        }
    }
    fun refreshStatus() {
        subDevice = Business.getSubDevice(mid, addr)
        // The sub panel lookup passes port 1, matching the port used by the timer screen and the
        // mode command.
        subDevicePanel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
        mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)

        // Finishing the activity does not stop this method; the null checks that follow keep it
        // from failing.
        when {
            mainDevicePanel == null -> {
                getHomGarActivity()?.finish()
            }
            subDevice == null -> {
                getHomGarActivity()?.finish()
            }
        }

        // The style string is split on commas: part 0 is a six-digit hex colour, part 1 is a hex
        // alpha and part 2 is a background image URL. For "FF0000,80,x", accentColor becomes
        // FF0000, alpha becomes 128 and the URL becomes "x".
        val style = subDevice?.style
        if (!style.isNullOrEmpty()) {
            val part = style.split(",").toTypedArray()
            // A colour is accepted only if it is six characters long and Color.parseColor accepts
            // it with "#" in front.
            if (part[0].length == 6) {
                try {
                    Color.parseColor("#" + part[0])
                    accentColor = part[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            try {
                if (part.size > 1) {
                    // The value is parsed as base 16, so "80" gives 128 and "FF" gives 255.
                    alpha = part[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (part.size > 2) {
                backgroundImageUrl = part[2]
            }
        }
        var colorHex = defaultColor
        // The accent colour applies only when the sub panel exists and both panels are on; every
        // other case uses defaultColor.
        if (subDevicePanel != null && mainDevicePanel != null && subDevicePanel!!.isTakeOn) {
            if (mainDevicePanel?.isTakeOn == true) {
                colorHex = accentColor
            }
        }
        val color = Color.parseColor("#$colorHex")
        tvStatus.setTextColor(color)
        tvNextWork.setTextColor(color)
        tvTime.setTextColor(color)
        tvAmPm.setTextColor(color)
        tvDate.setTextColor(color)
        if (subDevicePanel != null && subDevicePanel!!.isTakeOn && mainDevicePanel?.isTakeOn == true) {
            // The downloaded bitmap replaces the background when it arrives, if both panels are
            // still on. onLoadCleared leaves the current background in place.
            if (backgroundImageUrl.isNotEmpty()) {
                // The bitmap arrives asynchronously, so a later refresh may have changed the
                // panels before it is delivered.
                Glide.with(this).asBitmap().checkLoad(backgroundImageUrl)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                            ) {
                                // The on/off state is checked again at delivery, so a device that
                                // went offline during the load keeps its offline background.
                                if (mainDevicePanel?.isTakeOn == true && subDevicePanel?.isTakeOn == true) {
                                    llContent.background = BitmapDrawable(resources, resource)
                                }
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {}
                        })

            } else {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
            }
        } else {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        }
        tvTitle.text = subDevice?.name
        // Without a sub panel the offline background is set and the status text, icon and button
        // are left unchanged.
        if (subDevicePanel == null) {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
            return
        }

        subDevicePanel?.run {
            val curStateHead = TextManager.getText(StringKey.SOCKET_CURRENT_STATE)
            // Both on: workMode 0 shows the off state with an ON button and the next open time,
            // and any other workMode shows the on state with an OFF button and the next close
            // time. Otherwise the screen shows offline and hides the timer row.
            if (mainDevicePanel?.isTakeOn == true && this.isTakeOn) {
                //状态
                if (this.workMode == 0) {//关
                    tvStatus.text = curStateHead + TextManager.getText(StringKey.STATE_OFF)

                    ivStatus.setImageResource(R.mipmap.img_socket_status_off)
                    btnCtrl.isSelected = true
                    btnCtrl.text = TextManager.getText(StringKey.WIFI_SOCKET_TAKE_ON) //ON按钮
                    updateNextTimer(1)

                } else {//开
                    tvStatus.text = curStateHead + TextManager.getText(StringKey.STATE_ON)

                    ivStatus.setImageResource(R.mipmap.img_socket_status_on)
                    btnCtrl.isSelected = false
                    btnCtrl.text = TextManager.getText(StringKey.WIFI_SOCKET_TAKE_OFF) //OFF按钮
                    updateNextTimer(0)
                }
            } else {
                tvStatus.text = curStateHead + TextManager.getText(StringKey.STATUS_OFFLINE)
                llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)

                ivStatus.setImageResource(R.mipmap.img_socket_status_offline)
                btnCtrl.isSelected = true
                btnCtrl.text = TextManager.getText(StringKey.WIFI_SOCKET_TAKE_ON) //ON按钮
                nextTimerView.visibility = View.INVISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id has the form mid_addr, so "ABC_3" gives mid "ABC" and addr 3; if parts[1] is not
        // a number, toInt throws.
        val id = requireArguments().getString("id")
        if (!id.isNullOrEmpty()) {
            val parts = id.split("_").toTypedArray()
            mid = parts[0]
            addr = parts[1].toInt()
        }
        // Each failed lookup finishes the host activity; the first two also return before the next
        // lookup.
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            getHomGarActivity()?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            getHomGarActivity()?.finish()
            return
        }
        subDevicePanel = Business.getSubDevicePanel(Business.deviceList, mid, addr, 1, 0)
        if (subDevicePanel == null) {
            getHomGarActivity()?.finish()
        }
    }

    override fun getLayoutId2(): Int = R.layout.fragment_hcs003frf

    override fun onResume() {
        super.onResume()
        // The status is repainted every time the fragment becomes visible, in addition to the
        // polling thread and the events.
        presenter.mView = this
        btnTimer.setText(TextManager.getText(StringKey.TIMER_LIST_TITLE))
        refreshStatus()
    }

    override fun onStart() {
        super.onStart()
        // Any leftover thread is stopped before a new one starts, so only one poller runs at a
        // time.
        refreshThread?.interrupt()
        refreshThread = null
        refreshThread = StatusRefreshThread().apply {
            start()
        }
    }

    override fun onStop() {
        super.onStop()
        // The thread ends after its current sleep, up to five seconds after onStop.
        refreshThread?.interrupt()
        refreshThread = null
    }
    private inner class StatusRefreshThread : Thread() {
        @Volatile
        var stopped = false
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        /**
         * Each pass sleeps five seconds and then posts refreshStatus to the UI thread, because the
         * views cannot be touched from this thread.
         */
        override fun run() {
            super.run()
            while (!stopped) {
                SystemClock.sleep(5000)
                // The refresh is skipped while the fragment is not attached to an activity.
                if (isAttachedToActivity()) {
                    getHomGarActivity()?.runOnUiThread {
                        refreshStatus()
                    }
                }
            }
        }
    }

    fun onNoDataUpdate() {
    }
}
