/*
 * Shows the detail and control screen for one switch channel of a device, identified by mid from
 * the arguments and by addr. g3 loads the main device, sub-device and both panels from Business,
 * and i3 calls g3 and then redraws colours, background, status and next-timer text. i3 runs on
 * resume, after event-bus messages, from updateView and every 5 seconds from RefreshThread, which
 * onStart creates and onStop interrupts. The lateinit views must be assigned by initView before
 * initData or i3 touch them. The control button sends a mode change through the presenter's
 * client.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF

import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.TimerFragment
import com.bumptech.glide.Glide
import callback.RequestErrorConsumer
import app.text.DateFormatter
import app.text.DeviceUpgradeHelper
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt
import app.activity.ReactViewUtils
import app.touch2.FragmentTouchListener
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import app.image.ImageLoadListener
import app.ui.listeners.AlphaTouchListener
import app.device.DeviceControlConsumer
import app.device.UserClientPresenter
import app.device.mvp.DeviceView
import app.dialog.DeviceSelectDialog
import app.touch.TouchDispatcher
import app.ui.ClickBinder
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar

/**
 * wifi 开关设备详情界面
 *
 */
class HWG004WRFFragment : BaseMvpFragment<UserClientPresenter>(), DeviceView {
    /**
     * Kept so onDestroy can dismiss a dialog that is still open.
     */
    var deviceDialog: DeviceSelectDialog? = null
    /**
     * Created at most once, the first time g3 finds the main panel online; the null check stops
     * each refresh from starting the upgrade again.
     */
    var upgradeHelper: DeviceUpgradeHelper? = null
    var subDevice: SubDevice? = null
    @JvmField var mainDevice: MainDevice? = null
    @JvmField var mainPanel: DevicePanel? = null
    var subPanel: DevicePanel? = null
    /**
     * Only one poller should run at a time: onStart interrupts any old thread before it assigns a
     * new one.
     */
    var refreshThread: RefreshThread? = null
    @JvmField var mid: String = ""
    /**
     * onCreate reads only MID from the arguments, so this keeps its default of 1 unless it is set
     * from outside.
     */
    var addr: Int = 1
    lateinit var nextTimerView: ConstraintLayout
    lateinit var tvTitle: TextView
    lateinit var llContent: LinearLayout
    var bgImageUrl: String = ""
    lateinit var btnBack: ImageButton
    lateinit var btnSettings: ImageButton
    lateinit var tvStatus: TextView
    lateinit var ivStatus: ImageView
    /**
     * Six hex digits with no leading '#'; i3 prepends '#' before it parses the value. i3 replaces
     * this with the first style entry only when Color.parseColor accepts it.
     */
    var statusColor: String = "FFFFFF"
    /**
     * Parsed from the second style entry as base-16, so "FF" gives 255 and "80" gives 128.
     */
    var alpha: Int = 100
    /**
     * Used for all status texts instead of statusColor whenever the sub panel is missing or the
     * main panel is not on.
     */
    var defaultColor: String = "CCCCCC"
    lateinit var tvNextWork: TextView
    lateinit var tvTime: TextView
    lateinit var tvAmPm: TextView
    lateinit var tvDate: TextView
    lateinit var btnTimer: Button
    lateinit var btnCtrl: Button
    lateinit var btnSubDevices: Button
    override fun getLayoutId2(): Int = R.layout.fragment_hwg004wrf

    override fun initData() {
        ClickBinder.bind(btnBack) {
            popBackStack()
        }
        ClickBinder.bind(btnSettings) {
            startFragment(HWG004WRFSettingsFragment().apply {
                arguments = Bundle().apply {
                    putString("MID", this@HWG004WRFFragment.mid)
                    putInt("addr", this@HWG004WRFFragment.addr)
                }
            })
        }
        ClickBinder.bind(btnTimer) {
            mainDevice?.let {
                startFragment(TimerFragment().apply {
                    arguments = Bundle().apply {
                        putString("MID", mid)
                        putInt("addr", addr)
                        putInt("port", 1)
                        putString("iot_id", it.iotId)
                    }
                })
            }
        }
        ClickBinder.bind(btnCtrl) {
            // A null mainDevice also fails this check, so the gateway-disabled toast shows.
            if (mainDevice?.enabled != 1) {
                MiscUtils.showToast(TextManager, StringKey.GATEWAY_DISABLE_HINT)
            } else if (mainPanel?.isTakeOn == true) {
                // 切换开关状态：当前为开则关，否则开
                val mode: Int
                // Toggles the switch: a current non-zero workMode sends mode 0 (off), and a
                // workMode of 0 or a missing panel sends mode 1 (on).
                if ((subPanel?.workMode ?: 0) != 0) {
                    mode = 0
                } else {
                    mode = 1
                }
                mainDevice?.iotId
                presenter.mView?.showLoading()
                // The device is read again from Business rather than taken from mainDevice, and
                // its deviceName and productKey go into the request body.
                val device = Business.getMainDevice(mid)
                val jsonObject = JSONObject()
                jsonObject.put("deviceName", device?.deviceName)
                jsonObject.put("productKey", device?.productKey)
                jsonObject.put("mid", mid)
                jsonObject.put("addr", addr)
                jsonObject.put("port", 1)
                jsonObject.put("mode", mode)
                jsonObject.put("duration", 0)
                jsonObject.put("param", "")
                val body = jsonObject.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                // The subscription is bound to the view's lifecycle. DeviceControlConsumer
                // receives the requested mode to handle the reply, and failures go to
                // RequestErrorConsumer.
                presenter.client.setDeviceMode(body).configuration()
                    .`as`(presenter.mView!!.bindLifecycle())
                    .subscribe(
                        DeviceControlConsumer(presenter, mid, addr, mode),
                        RequestErrorConsumer(presenter, 18)
                    )
            } else {
                MiscUtils.showToast(TextManager, StringKey.DEVICE_OFFLINE)
            }
        }
        ClickBinder.bind(btnSubDevices) {
            var list: ArrayList<SubDevice>? = mainDevice?.subDevices?.clone() as? ArrayList<SubDevice>
            if (list == null) {
                list = ArrayList()
            }
            if (list.size >= 1) {
                list.removeAt(0);
            }

            // The dialog gets the current mid and an AddDeviceClickHandler for confirmation. The
            // built dialog is stored in deviceDialog so onDestroy can dismiss it.
            val builder = DeviceSelectDialog.Builder(this@HWG004WRFFragment)
            builder.dialog.mid = mid
            builder.dialog.confirmListener = AddDeviceClickHandler(this@HWG004WRFFragment)
            deviceDialog = builder.build()
            deviceDialog?.reloadDevices()
            deviceDialog?.show()

        }
        btnTimer.setOnTouchListener(TouchDispatcher(this, 3))
        btnCtrl.setOnTouchListener(FragmentTouchListener(this, 4))
        btnSubDevices.setOnTouchListener(
            AlphaTouchListener(this, 7)
        )
    }

    override fun initView() {
        presenter = UserClientPresenter()
        presenter.mView = this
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
        btnSubDevices = requireView().findViewById(R.id.btnSubDevices)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Only messages accepted by matchesMode for "msg"/"multi" are handled. All three listed
        // actions lead to the same deferred i3 redraw.
        if (ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
            if (msg.action === Action.UPDATE_STATUS_CHANGE || msg.action === Action.UPDATE_STATUS_COMPLETE) {
                runAfterAnimation {
                    i3()
                }
            } else if (msg.action === Action.UPDATE_HOME_FRAGMENT) {
                runAfterAnimation {
                    i3()
                }
            }
        }
    }

    /**
     * Each lookup depends on the one before it. The first null result finishes the host activity
     * and returns, so fields later in the chain keep their earlier values. The sub panel is looked
     * up for this addr with port 1.
     */
    fun g3() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        mainPanel =
            Business.getMainDevicePanel(Business.getDeviceList(), mid)
        if (mainPanel == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subPanel =
            Business.getSubDevicePanel(Business.getDeviceList(), mid, addr, 1, 0)
        if (subPanel == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        if (mainPanel?.isTakeOn == true && upgradeHelper == null) {
            upgradeHelper = DeviceUpgradeHelper()
            upgradeHelper?.startUpgrade(
                mid,
                0,
                activity as HomGarBaseActivity,
                UpdateSuccessAction
            )
        }

    }

    /**
     * A flag of 1 shows the next switch-on time and 0 shows the next switch-off time. An empty
     * result hides nothing from layout (INVISIBLE), so the space stays reserved.
     */
    fun h3(flag: Int) {
        val nextTime = subDevice?.getNextTimerTime(flag, 1) ?: ""
        if (nextTime.isNotEmpty()) {
            nextTimerView.visibility = View.VISIBLE
            if (flag == 1) {
                tvNextWork.text = TextManager.getText(StringKey.TIMER_NEXT_OPEN_TIME)
            } else {
                tvNextWork.text = TextManager.getText(StringKey.TIMER_NEXT_CLOSE_TIME)
            }
            try {
                // Fields are cut from fixed character positions: year 0–3, month 5–6, day 8–9,
                // hour 11–12, minute 14–15.
                var year = nextTime.substring(0, 4)
                var month = nextTime.substring(5, 7)
                var day = nextTime.substring(8, 10)
                var hour = nextTime.substring(11, 13)
                var min = nextTime.substring(14, 16)
                var calendar = Calendar.getInstance();
                calendar[Calendar.YEAR] = year.toInt()
                // Calendar months are zero-based, so a text month of "03" becomes 2.
                calendar[Calendar.MONTH] = month.toInt() - 1
                calendar[Calendar.DAY_OF_MONTH] = day.toInt()
                calendar[Calendar.HOUR_OF_DAY] = hour.toInt()
                calendar[Calendar.MINUTE] = min.toInt()
                tvDate.text = DateFormatter.formatDateTimeOf(
                    Business.mHome?.dateFormat,
                    calendar.time
                )

                // A timeUnit of 1 selects the AM/PM label. Hours map as follows: 0 becomes "12"
                // AM, 9 becomes "09" AM, 12 stays "12" PM and 15 becomes "03" PM.
                if (Business.mHome?.timeUnit == 1) {
                    val hourValue = hour.toInt()
                    tvAmPm.visibility = View.VISIBLE
                    if (hourValue < 12) {
                        tvAmPm.text = TextManager.getText(StringKey.DAY_MORNING)
                    } else {
                        tvAmPm.text = TextManager.getText(StringKey.DAY_AFTERNOON)
                    }
                    // 12 小时制显示
                    if (hourValue < 12) {
                        if (hourValue != 0) {
                            hour = if (hourValue >= 10) hourValue.toString() else "0$hourValue"
                        } else {
                            hour = "12"
                        }
                    } else if (hourValue != 12) {
                        val pmHour = hourValue - 12
                        hour = if (pmHour < 10) "0$pmHour" else pmHour.toString()
                    } else {
                        hour = "12"
                    }
                } else {
                    tvAmPm.visibility = View.GONE;
                }

                tvTime.text = "${hour}:${min}"
            } catch (e: NumberFormatException) {
                CommonUtils.logNumberFormatError(e, Logger.instance, TAG)
            }

        } else {
            nextTimerView.visibility = View.INVISIBLE
        }
    }

    /**
     * Refreshes the data through g3 and then redraws the whole screen. Style values persist
     * between calls, so a style that drops an entry keeps the earlier colour, alpha or image.
     */
    fun i3() {
        g3()

        //外观
        val style = mainDevice?.style
        if (style != null && style.isNotEmpty()) {
            // The style is comma-separated: the colour is first, the hex alpha second and the
            // background image URL third. Missing entries are simply skipped.
            val styles = style.split(",")
            if (styles[0].length == 6) {
                try {
                    Color.parseColor("#" + styles[0])
                    statusColor = styles[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            try {
                if (styles.size > 1) {
                    alpha = styles[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (styles.size > 2) {
                bgImageUrl = styles[2]
            }
        }


        var color: String = defaultColor
        if (subPanel != null && mainPanel?.isTakeOn == true) {
            color = statusColor
        }
        // Every status text shares one colour. statusColor applies only when the sub panel exists
        // and the main panel is on; otherwise defaultColor is used.
        val drawable = Color.parseColor("#$color")
        tvStatus.setTextColor(drawable)
        tvNextWork.setTextColor(drawable)
        tvTime.setTextColor(drawable);
        tvAmPm.setTextColor(drawable);
        tvDate.setTextColor(drawable);
        if (subPanel != null && mainPanel != null) {

            if (mainPanel!!.isTakeOn) {
                // An online device uses the style's background image, loaded through Glide into
                // ImageLoadListener, when a URL is set. Otherwise it uses the default device
                // shape.
                if (bgImageUrl.isNotEmpty()) {
                    Glide.with(this).asBitmap().checkLoad(bgImageUrl)
                        .into(
                            ImageLoadListener(this)
                        )
                } else {
                    llContent.setBackgroundResource(R.drawable.shape_bg_device)
                }
            } else {
                llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
            }
        } else {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        }


        //设置标题
        tvTitle.text = mainDevice?.name


        if (subPanel == null) {
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        }

        val panel = subPanel
        if (panel != null) {
            val str = TextManager.getText(StringKey.SOCKET_CURRENT_STATE)
            if (mainPanel?.isTakeOn == true) {
                // A workMode of 0 means off. The button then offers switching on and shows the
                // next opening time (h3(1)); any other mode shows on, offers switching off and
                // shows the next closing time.
                if (panel.workMode == 0) {
                    tvStatus.text = str + TextManager.getText(StringKey.STATE_OFF)
                    ivStatus.setImageResource(R.mipmap.img_socket_status_off);

                    btnCtrl.isSelected = true;
                    btnCtrl.text =
                        TextManager.getText(StringKey.WIFI_SOCKET_TAKE_ON);
                    h3(1)
                } else {
                    tvStatus.text = str + TextManager.getText(StringKey.STATE_ON)
                    ivStatus.setImageResource(R.mipmap.img_socket_status_on);
                    btnCtrl.isSelected = false;
                    btnCtrl.text =
                        TextManager.getText(StringKey.WIFI_SOCKET_TAKE_OFF);
                    h3(0)
                }
            } else {
                // When the main panel is offline, the button offers switching on and the
                // next-timer block is hidden.
                tvStatus.text = str + TextManager.getText(StringKey.STATUS_OFFLINE)
                llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
                ivStatus.setImageResource(R.mipmap.img_socket_status_offline);
                btnCtrl.isSelected = true;
                btnCtrl.text =
                    TextManager.getText(StringKey.WIFI_SOCKET_TAKE_ON);
                nextTimerView.visibility = View.INVISIBLE
            }
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString(
            "MID",
            ""
        )
        // Loads the device data before any view work. A missing device, sub-device or panel
        // finishes the host activity here.
        g3()
    }

    override fun onDestroy() {
        super.onDestroy()
        deviceDialog?.dismiss()
        deviceDialog = null
    }

    override fun onResume() {
        super.onResume()

        // Re-attaches this fragment as the presenter's view before redrawing, then refreshes the
        // localized button texts.
        presenter.mView = this
        btnTimer.text = TextManager.getText(StringKey.TIMER_LIST_TITLE)
        btnSubDevices.setText(TextManager.getText(StringKey.SUB_DEVICE_MANAGE));
        i3()
    }

    override fun onStart() {
        super.onStart()
        refreshThread?.interrupt()
        refreshThread = null
        refreshThread = RefreshThread()
        refreshThread!!.start()
    }

    override fun onStop() {
        super.onStop()
        // After interrupt the thread exits only once its current 5-second sleep ends.
        refreshThread?.interrupt()
        refreshThread = null
    }

    override fun updateView() {
        i3()
    }

    /**
     * Polls every 5 seconds and, when isAttachedToActivity() is true, re-renders on the UI thread through the host
     * activity.
     */
    inner class RefreshThread : Thread() {
        /**
         * Set by interrupt and checked once per loop. This is needed because SystemClock.sleep
         * ignores thread interrupts.
         */
        var stopped = false
        override fun interrupt() {
            super.interrupt()
            stopped = true
        }

        override fun run() {
            super.run()
            while (!stopped) {
                SystemClock.sleep(5000)
                // The redraw is posted to the UI thread because i3 touches views, and it is
                // skipped while the fragment is detached.
                if (isAttachedToActivity()) {
                    val activity = ReactViewUtils.getHomGarActivity(this@HWG004WRFFragment)
                    activity?.runOnUiThread {
                        i3()
                    }
                }
            }
        }
    }
}
