/*
 * Drives the screen that waits for a wired main device to be added. onCreate reads the device id,
 * time limit, step, branch and add-device configuration from the arguments. initView then starts a
 * visible countdown and a background thread that acts once per new elapsed reading. That thread
 * never touches views; it sends numbered messages to a main-looper Handler backed by
 * WiredAddDeviceMessageHandler. An EventBus UPDATE_ADD_SCAN_DEVICE event for this device stops the
 * polling and shows success, flags an existing gateway, or opens
 * AddWiredMainDeviceTimeoutFragment, the same screen the countdown opens when it ends.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.CountDownProgress
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import navigation.DeviceNavigator
import ui.setOnClick
import app.activity.ReactViewUtils
import app.device.DeviceAddPresenter
import app.device.link.DispatchRunnable
import app.device.mvp.DeviceAddView
import app.dispatch2.PresenterConsumer
import app.dispatch2.CallbackRunnable
import consumer.ErrorConsumer
import app.consumer.ResultConsumer
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.adddevice.WiredAddDeviceMessageHandler
import app.adddevice.WiredFragmentCrashHandler
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 有线主设备
 */
class AddWiredMainDeviceFragment : BaseMvpFragment<DeviceAddPresenter>(), DeviceAddView, Runnable {
    override fun getLayoutId2(): Int {
        return R.layout.fragment_add_wired_gateway
    }

    /**
     * Countdown length read from the "time" argument; initView multiplies it by 1000 for
     * CountDownProgress.countdownTime.
     */
    private var time = 0
    /**
     * onCreate replaces this with the "device_id" argument, or an empty string if it is absent. It
     * is matched against event data2 and is the key for Business lookups and addWiredDeviceMap.
     */
    @JvmField var deviceId = "0"
    /**
     * branch and step pick config steps by group and step; the screen after this one is looked up
     * at step + 1 in the same group.
     */
    @JvmField var branch = 0
    @JvmField var step = 0
    @JvmField var deviceConfig: AddDeviceConfigBean? = null
    /**
     * Last config step matching step and branch, set in onCreate and used by initView for the hint
     * texts.
     */
    private var currentStep: AddDeviceStep? = null
    @JvmField var needFilter = false
    /**
     * Taken from the step's customParam JSON "tipTime". Once elapsedTime reaches it, the polling
     * thread sends message 5 on every new reading; at 0 that starts from the first reading.
     */
    private var tipTime = 0

    /**
     * Set when the countdown completes, so onResume can open the timeout screen again.
     */
    private var countdownFinished = false

    /**
     * Only the back-button dialog from initData is kept here, so onDestroy can close it.
     */
    private var stopDialog: HintDialog? = null

    lateinit var countDownProgress: CountDownProgress
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    lateinit var tvSubTitle: TextView
    private lateinit var tvHint1: TextView
    /**
     * Devices whose createTime is earlier than this argument are treated as added before this
     * attempt.
     */
    private var addWiredTimestamp: Long = 0L
    lateinit var tvHint: TextView

    /**
     * Last elapsedTime the thread acted on; it starts at -1 so that a first reading of 0 counts as
     * new.
     */
    private var lastCount = -1

    /**
     * Set by dealEvent once this device's result arrives; the polling loop exits at its next
     * check.
     */
    private var stop = false

    /**
     * Runs this fragment's run(). A Thread can be started only once, so initView must not run
     * twice on one instance.
     */
    private var countDownThread = Thread(this)

    /**
     * The polling thread sends numbered empty messages here, and WiredAddDeviceMessageHandler
     * handles them on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper(), WiredAddDeviceMessageHandler(this))

    override fun onVisibilityChanged(isDefaultState: Boolean) {
        stateChange(isDefaultState)
    }

    /**
     * The default state sends message 3, the same message the poll sends at reading 20 for an
     * already-added device whose panel is on.
     */
    private fun stateChange(isState: Boolean) {
        if (isState) {
            handler.sendEmptyMessage(3)
        }
    }


    /**
     * enableMcu is not used. After 500 ms, a DispatchRunnable with code 19 for the mid runs on the
     * main thread.
     */
    override fun checkDeviceAfterDelay(mid: String, enableMcu: String) {
        Handler(Looper.getMainLooper()).postDelayed(
            DispatchRunnable(mid, 19, this),
            500
        )
    }

    /** The naming dialog's actions (app.adddevice.WiredDeviceRename/RefreshAction) end the add this way. */
    fun onDeviceNamed(mid: String, enableMcu: String) = checkDeviceAfterDelay(mid, enableMcu)

    /**
     * The dialog is prefilled with productKey, and its hint is ENTER_VALUE_HINT with "[name]"
     * replaced by the DEVICE_NAME text.
     */
    override fun showRenameDialog(mid: String, deviceName: String, productKey: String) {
        val rename = TextManager.getText(StringKey.DEVICE_NAME)
        val hint =
            TextManager.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", rename)
        EditDialog.DialogBuilder(hostContext).apply {
            dialog.nameView.text = TextManager.getText(StringKey.ADD_DEVICE)
            setHint(hint)
            setAllowedChars()
            setText(productKey)
            disableCancel()
            setConfirmListener(
                TextManager.getText(StringKey.BUTTON_SAVE_TEXT)
            ) { dialog, value ->
                if (value.trim().isEmpty()) {
                    // A blank or whitespace-only name shows the hint as a toast and leaves the
                    // dialog open.
                    ToastUtil.showShortToast(hint)
                    return@setConfirmListener
                }
                // Only a non-blank value reaches the presenter, and the dialog closes right after
                // the request is issued.
                presenter.renameDevice(mid, deviceName, value)
                dialog.dismiss()
            }
            setCancelListener(TextManager.getText(StringKey.BUTTON_CANCEL_TEXT)) {
                // Cancelling skips the rename and goes straight to the delayed device check with
                // an empty enableMcu.
                checkDeviceAfterDelay(mid, "")
            }
            dialog.show()
        }
    }

    override fun handleKeyDown(keyCode: Int, event: KeyEvent?) = onKeyDown(keyCode, event)

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is always consumed (true), whether or not the user confirms; other keys
        // return false so the host handles them.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HintDialog.DialogBuilder(hostContext).apply {
                setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)
                ) { dialog ->
                    dialog.dismiss()
                    // Confirming asks the presenter to cancel the add for deviceId.
                    presenter.cancelAddDevice(deviceId)
                }
                setHintText(TextManager.getText(StringKey.ADD_DEVICE_STOP_HINT))
                fitHintGravity(false).show()
            }
            return true
        }
        return false
    }

    override fun onCancelAdd() {
        // Pops this fragment when the presenter reports the add as cancelled.
        this.pop()
    }

    override fun initView() {
        // The presenter is created here, so nothing may use it before initView runs.
        presenter = DeviceAddPresenter()
        presenter.view = this

        countDownProgress = requireView().findViewById(R.id.countDownProgress)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint1 = requireView().findViewById(R.id.tvHint1)
        tvHint = requireView().findViewById(R.id.tvHint)

        tvTitle.text = TextManager.getText(StringKey.ADD_DEVICE)
        tvSubTitle.text = TextManager.getText(StringKey.ADD_MAIN_DEVICE_CONNECTING)

        // Hint texts come from currentStep, so they keep the layout defaults when onCreate found
        // no matching step. The tip text is used only when the tip is enabled.
        currentStep?.let {
            tvHint1.text = DeviceNavigator.formatHintText(hostContext, it.content)
            it.tip?.let { tip ->
                if (tip.enable) {
                    tvHint.text = DeviceNavigator.formatHintText(hostContext, tip.text)
                }
            }
        }



        countDownProgress.countdownTime = time * 1000L

        // On finish, the next step is searched, and the last match is passed on. For example, with
        // step 2 and branch 1, steps with step 3 and group 1 are searched. takeIf skips the search
        // when the list has no more than step entries, and with no match the screen stays.
        countDownProgress.startCountdown {
            countdownFinished = true
            val current = deviceConfig?.steps?.takeIf { it.size > step }
                ?.filter { it.step == step + 1 && it.group == branch }
                ?.lastOrNull()
            if (current != null) {
                val args = Bundle().apply {
                    putBoolean("need_filter", needFilter)
                    putParcelable("add_device_config", deviceConfig)
                    putInt("add_device_step", current.step)
                    putInt("add_device_branch", branch)
                }
                val nextFragment = AddWiredMainDeviceTimeoutFragment().apply {
                    arguments = args
                }
                startFragment(nextFragment)
            }
        }
        // Thread.sleep in run throws InterruptedException when onDestroy interrupts the thread,
        // and run does not catch it, so it reaches this handler.
        countDownThread.uncaughtExceptionHandler = WiredFragmentCrashHandler(this)
        countDownThread.start()

        // The server is notified only when the device is known locally, enabled == 1, its panel is
        // on, and addWiredDeviceMap has no entry yet for deviceId.
        var deviceBean = Business.getMainDeviceByDid(deviceId)
        if (null != deviceBean) {
            val devicePanel =
                Business.getMainDevicePanel(arrayListOf(deviceBean), deviceBean.mid)
            if (deviceBean.enabled == 1) {
                if (devicePanel != null && devicePanel.isTakeOn) {
                    if (Business.addWiredDeviceMap[deviceId] == null) {
                        // Notify the server about the wired main device
                        val mid = deviceBean.mid
                        val mainDevice = Business.getMainDevice(mid)
                        // addr and code are 0 and param is empty. JSONObject.put with a null value
                        // leaves the key out, so a missing main device drops deviceName and
                        // productKey.
                        val jsonObject = JSONObject()
                        jsonObject.put("mid", mid)
                        jsonObject.put("addr", 0)
                        jsonObject.put("code", 0)
                        jsonObject.put("param", "")
                        jsonObject.put("deviceName", mainDevice?.deviceName)
                        jsonObject.put("productKey", mainDevice?.productKey)
                        val body = jsonObject.toString()
                            .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                        // The subscription passes through the view's bindLifecycle(), and its
                        // result and error go to presenter consumers tagged 9 and 8.
                        presenter.client.notificationSubDevice(body).configuration()
                            .`as`(presenter.view!!.bindLifecycle())
                            .subscribe(ResultConsumer(presenter, 9), ErrorConsumer(presenter, 8))
                    }
                }
            }
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEvent(eventMsg: EventMsg) {
        // EventBus delivers this on the main thread. Only events whose data2 equals deviceId are
        // handled; data1 is the result code, with 0 for success.
        if (eventMsg.action == Action.UPDATE_ADD_SCAN_DEVICE) {
            Logger.logError(TAG, "UPDATE_ADD_SCAN_DEVICE")
            var code = eventMsg.data1 as Int
            var addDeviceTypeBean = eventMsg.data2 as String
            if (addDeviceTypeBean == deviceId) {
                // Any result for this device stops the polling loop at its next check.
                stop = true
                if (code == 0) {
                    //添加成功
                    countDownProgress.stopCountdown()
                    var device = Business.getMainDeviceByDid(addDeviceTypeBean)
                    // A createTime earlier than addWiredTimestamp means the device was already
                    // there. That case shows a toast and runs CallbackRunnable with code 17 after
                    // 2000 ms.
                    if (device != null && device.createTime < addWiredTimestamp) {
                        ToastUtil.showShortToast(TextManager.getText(StringKey.ADD_DEVICE_EXIST_GATEWAY))
                        Handler(Looper.getMainLooper()).postDelayed(
                            CallbackRunnable(
                                addDeviceTypeBean,
                                17,
                                this
                            ), 2000
                        )
                    } else {
                        tvSubTitle.text = TextManager
                            .getText(StringKey.ADD_MAIN_DEVICE_CONNECT_SUC)

                        // The naming dialog of the new device (DispatchRunnable's did case) needs the UI thread.
                        requireActivity().runOnUiThread(app.dispatch.DispatchRunnable(addDeviceTypeBean, 20, this))
                    }
                } else {
                    //添加失败
                    val errorCode = (eventMsg.data3 as String).toInt()

                    val errorHint = if (errorCode == 1) {
                        TextManager.getText(StringKey.UNKNOWN_ERROR)
                    } else {
                        TextManager.getErrorCodeText(errorCode)
                    }

                    ToastUtil.showShortToast(errorHint)

                    // The next step is looked up the same way as when the countdown ends, and
                    // errCode is added so the timeout screen receives the failure code.
                    val current = deviceConfig?.steps?.takeIf { it.size > step }
                        ?.filter { it.step == step + 1 && it.group == branch }
                        ?.lastOrNull()
                    if (current != null) {
                        val args = Bundle().apply {
                            putBoolean("need_filter", needFilter)
                            putParcelable("add_device_config", deviceConfig)
                            putInt("add_device_step", current.step)
                            putInt("add_device_branch", branch)
                            putInt("errCode", errorCode)
                        }
                        val nextFragment = AddWiredMainDeviceTimeoutFragment().apply {
                            arguments = args
                        }
                        startFragment(nextFragment)
                    }
                }
            }
        } else if (eventMsg.action == Action.UPDATE_HOME_FRAGMENT) {
            // UPDATE_HOME_FRAGMENT is only logged.
            Logger.logError(TAG, "UPDATE_HOME_FRAGMENT")

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // requireArguments throws IllegalStateException when the fragment has no arguments, so
        // every launch must supply them.
        time = requireArguments().getInt("time")
        deviceId = requireArguments().getString("device_id", "")
        branch = requireArguments().getInt("add_device_branch")
        step = requireArguments().getInt("add_device_step")
        deviceConfig = requireArguments().getParcelable("add_device_config")
        needFilter = requireArguments().getBoolean("need_filter")
        requireArguments().getBoolean("isScan")
        addWiredTimestamp = requireArguments().getLong("addWiredTimestamp")

        if (null != deviceConfig) {
            Logger.logError(TAG, "目标model: " + deviceConfig?.model)
            deviceConfig?.let { config ->
                config.steps.filter { it.step == step && it.group == branch }.forEach {
                    currentStep = it
                    try {
                        val customParam = it.customParam ?: return
                        tipTime = JSONObject(customParam).getInt("tipTime")

                    } catch (e: JSONException) {
                        // A customParam that is not JSON or lacks an int "tipTime" resets tipTime
                        // to 0.
                        e.printStackTrace()
                        tipTime = 0
                    }
                }
            }
        } else {
            // Without a config there is nothing to show, so the host activity is finished.
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }



    }

    override fun initData() {
        // Unlike the back key, this confirmation is handled by WiredDeviceBindAction with this
        // fragment.
        btnBack.setOnClick {
            HintDialog.DialogBuilder(hostContext).apply {
                setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    WiredDeviceBindAction(this@AddWiredMainDeviceFragment)
                )
                setHintText(TextManager.getText(StringKey.ADD_DEVICE_STOP_HINT))
                stopDialog = fitHintGravity(false)
                stopDialog?.show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is closed only if it is still showing, and the reference is then cleared.
        if (stopDialog != null && stopDialog!!.isShowing) {
            stopDialog!!.dismiss()
            stopDialog!!.cancel()
            stopDialog = null
        }
        // The loop condition checks isInterrupted, and a sleeping thread gets InterruptedException
        // instead, so either way polling ends.
        countDownThread.interrupt()
    }

    override fun onResume() {
        super.onResume()
        // presenter.view is set again on every resume. If the countdown already ended, the
        // next-step navigation is repeated.
        presenter.view = this
        if (countdownFinished) {
            val current = deviceConfig?.steps?.takeIf { it.size > step }
                ?.filter { it.step == step + 1 && it.group == branch }
                ?.lastOrNull()
            if (current != null) {
                val args = Bundle().apply {
                    putBoolean("need_filter", needFilter)
                    putParcelable("add_device_config", deviceConfig)
                    putInt("add_device_step", current.step)
                    putInt("add_device_branch", branch)
                }
                val nextFragment = AddWiredMainDeviceTimeoutFragment().apply {
                    arguments = args
                }
                startFragment(nextFragment)
            }
        }
    }

    override fun run() {
        // Each new elapsedTime value is handled once, checked every 50 ms. For example, when it
        // goes from 9 to 10, message 5 is sent if tipTime ≤ 10, and then the case for 10 runs
        // once.
        while (!countDownThread.isInterrupted && !stop) {
            Thread.sleep(50)
            // An unchanged reading is only logged, and the check repeats after another 50 ms.
            if (lastCount == countDownProgress.elapsedTime) {
                var str = "count:" + lastCount + "  == countDownProgress.elapsedTime, continue"
                Logger.logError(TAG, str)
                continue
            }

            lastCount = countDownProgress.elapsedTime

            if (lastCount >= tipTime) {
                handler.sendEmptyMessage(5)
            }

            //在这里执行轮询
            when (lastCount) {

                // At reading 10, action is taken only if addWiredDeviceMap has an entry. A result
                // of 1 sends message 4; otherwise message 1 goes out if the device existed before
                // addWiredTimestamp, else message 2.
                10 -> {
                    val data = Business.addWiredDeviceMap[deviceId]
                    if (data != null) {
                        val result = data.result
                        if (result != null && result == 1) {
                            handler.sendEmptyMessage(4)
                        } else {
                            val bindDevice = Business.getMainDeviceByDid(deviceId)
                            if (null != bindDevice && bindDevice.createTime < addWiredTimestamp) {
                                handler.sendEmptyMessage(1)
                            } else {
                                handler.sendEmptyMessage(2)
                            }
                        }
                    }

                }

                // At reading 20, message 3 goes out when the device existed before
                // addWiredTimestamp and its panel in deviceList is on.
                20 -> {
                    var device = Business.getMainDeviceByDid(deviceId)
                    if (device != null && device.createTime < addWiredTimestamp) {
                        var deviceBean = Business.getMainDevicePanel(
                            Business.deviceList,
                            device.mid
                        )
                        if (deviceBean != null && deviceBean.isTakeOn) {
                            handler.sendEmptyMessage(3)
                        }
                    }
                }

            }

            // Together with the 50 ms wait, this keeps the loop near one pass per second between
            // new readings.
            Thread.sleep(950)

        }
    }


}
