/*
 * Shows one step of a configured, multi-step guide for adding a Bluetooth sub-device under the
 * main device given by MID, then moves on to the next step. onCreate reads the step number, branch
 * and config from the arguments and picks the current step entry. It finishes the host activity if
 * no entry matches. initView binds views and starts the hint animation, and onResume fills texts
 * and images from the chosen step. Pressing Next either opens another instance of this fragment
 * for a "bluetooth_normal" step, or posts an unpaired scan request to BleService. The scan-started
 * event then reaches dealEvent, which opens AddSubBleDeviceFragment. Every next screen receives
 * the same bundle keys, with the step number advanced.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.AttributeReportPresenter
import app.device.mvp.BleDeviceView
import text.StringKey
import app.text.StringResources
import app.ui.adapter.UtilityHelper
import app.ui.adapter.matchesMode
import app.ui.adapter.setActionAndPost
import app.ui.adapter.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.BleService
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import listener.bindClick
import theme.ThemeColors

class AddSubBleDeviceStepFragment : BaseMvpFragment<AttributeReportPresenter>(), BleDeviceView{
    private var mid = ""
    /**
     * Steps are matched on both the step number and this group value, so one config can hold
     * parallel branches that reuse the same step numbers.
     */
    private var branch = 0
    private var step = 0
    private lateinit var ivSubDevice: ImageView
    private lateinit var ivNear: ImageView
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var btnNext: Button
    private lateinit var ivDevice: ImageView
    private lateinit var llCheck: LinearLayout
    private lateinit var tvGuideHint: TextView
    private var config: AddDeviceConfigBean? = null
    private var currentStep: AddDeviceStep?= null
    /**
     * "0" selects the add-device title; any other value selects the displacement title. The value
     * is otherwise only passed forward unchanged.
     */
    private var deviceId: String = "0"
    private var deviceModel: ProductModel.DeviceModel? = null
    /**
     * Cleared in dealEvent before navigating, so one Next press leads to at most one scan-driven
     * transition.
     */
    private var awaitingScan = false
    /**
     * Only read from the arguments and forwarded in the next bundle; it defaults to 0.
     */
    private var resetDevice = 0

    override fun initData() {
        btnBack.bindClick {
            this.popBackStack()
        }
        btnNext.bindClick {
            // On a step with an enabled checkbox, Next does nothing until cbGuide is ticked. This
            // matches the visibility of llCheck set in onResume.
            if (currentStep?.checkbox?.enable == true && !requireView().findViewById<CheckBox>(R.id.cbGuide).isChecked) return@bindClick
            // Set on every accepted Next press; the scan-started handler navigates only while this is true,
            // so scan events this screen did not request are ignored.
            awaitingScan = true
            val configLength = config?.steps?.size?:0
            // The size counts entries across all groups, not only this branch. For example, with 4
            // entries and step 4, the press does nothing.
            if (configLength>step){
                // If several entries share the next step number and group, the last one wins. Null
                // means there is no next step, and the press has no effect.
                val newStep = config?.steps?.filter { it.step == step + 1 && it.group == branch }?.lastOrNull()
                newStep?.let { stepConfig ->
                    val bundle = Bundle()
                    bundle.putString("MID", mid)
                    bundle.putParcelable("add_device_config", config)
                    bundle.putInt("add_device_step", stepConfig.step)
                    bundle.putInt("add_device_branch", branch)
                    bundle.putString("device_id",deviceId)
                    bundle.putInt("resetDevice",resetDevice)
                    // Only these two flags act here. Any other flag leaves the press without
                    // effect, although awaitingScan is already set.
                    when (stepConfig.flag) {
                        "bluetooth_normal" -> {
                            val next = AddSubBleDeviceStepFragment()
                            next.arguments = bundle
                            this.startFragment(next)
                        }
                        "bluetooth_sub_device_config" -> {
                            // Navigation does not happen here; it waits for
                            // BLE_RECEIVER_START_SCAN_SUC in dealEvent.
                            val event = UtilityHelper.createEventMsg("BleService")
                            event.action = Action.BLE_EVENT_START_SCAN
                            event.data3 = BleService.ScanMode.Unpaired
                            EventBus.getDefault().post(event)
                        }
                    }

                }
            }
        }
    }

    override fun initView() {
        setPresenter(AttributeReportPresenter())
        getPresenter().view = this
        ivSubDevice = requireView().findViewById(R.id.ivSubDevice)
        ivNear = requireView().findViewById(R.id.ivNear)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        ivDevice = requireView().findViewById(R.id.ivDevice)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        btnNext = requireView().findViewById(R.id.btnNext)
        llCheck = requireView().findViewById(R.id.llCheck)
        val guideCheck: CheckBox = requireView().findViewById(R.id.cbGuide)
        tvGuideHint = requireView().findViewById(R.id.tvGuideHint)
        tvTitle.text = if (deviceId=="0") StringResources.getText(StringKey.ADD_DEVICE) else StringResources.getText(StringKey.DEVICE_DISPLACEMENT)
        StringResources.setTextFromResult(StringKey.ALL_STEPS_COMPLETED, tvGuideHint)
        btnNext.text = StringResources.getText(StringKey.BUTTON_NEXT_TEXT)
        // With no MID, the main-device image and the animated hint are hidden, though the
        // animation below is still configured.
        if (mid.isEmpty()) {
            ivDevice.visibility = View.GONE
            ivNear.visibility = View.GONE
        }
        ivNear.rotation = 180.0f
        // Requires the layout's drawable for ivNear to be an AnimationDrawable; otherwise the cast
        // throws.
        val nearAni = ivNear.drawable as AnimationDrawable
        val lottieColor = ThemeColors.getColor(appContext, 1)
        // SRC_IN keeps the drawable's alpha shape and replaces its colors with the theme color.
        val lightFilter = PorterDuffColorFilter(lottieColor, PorterDuff.Mode.SRC_IN)
        nearAni.colorFilter = lightFilter
        nearAni.start()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEvent(event: EventMsg) {
        // Only events that pass matchesMode with these arguments are handled, and of those only
        // the scan-started action.
        if (event.matchesMode("msg", "multi")) {
            when (event.action) {
                Action.BLE_RECEIVER_START_SCAN_SUC -> {
                    if (awaitingScan){
                        awaitingScan = false
                        // Recomputes the same next step as the Next handler, using the same filter
                        // and lastOrNull choice. Only the sub-device-config flag navigates.
                        val newStep = config?.steps?.filter { it.step == step + 1 && it.group == branch }?.lastOrNull()
                        newStep?.let { stepConfig ->
                            val bundle = Bundle()
                            bundle.putString("MID", mid)
                            bundle.putParcelable("add_device_config", config)
                            bundle.putInt("add_device_step", stepConfig.step)
                            bundle.putInt("add_device_branch", branch)
                            bundle.putString("device_id",deviceId)
                            bundle.putInt("resetDevice",resetDevice)
                            when (stepConfig.flag) {
                                "bluetooth_sub_device_config" -> {
                                    val next = AddSubBleDeviceFragment()
                                    next.arguments = bundle
                                    this.startFragment(next)
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_reset_sub_ble_device_guide
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        requireArguments().getString("iot_id", "")
        branch = requireArguments().getInt("add_device_branch")
        step = requireArguments().getInt("add_device_step")
        config = requireArguments().getParcelable("add_device_config")
        deviceId = requireArguments().getString("device_id","0")
        resetDevice = requireArguments().getInt("resetDevice",0)
        // deviceModel stays null when there is no main device or no model matches its modelCode.
        // onResume then skips the device image.
        val mainDevice = Business.getMainDevice(mid)
        mainDevice?.let {
            deviceModel = GlobalModelUtils.findModelByModelCode(mainDevice.modelCode)
        }
        config?.let {
            // A config with no entry for this step and branch ends the whole activity. A missing
            // config does the same through the elvis branch.
            currentStep = it.steps.filter { it.step == step && it.group == branch }.lastOrNull()
            if (currentStep==null){
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }

        }?:ReactViewUtils.getHomGarActivity(this)?.finish()

        // An EventMsg tagged with Action.FINISH_SCAN_CODE is handed to setActionAndPost each time
        // this screen is created.
        val enableListenTlv = EventMsg()
        enableListenTlv.setActionAndPost(Action.FINISH_SCAN_CODE,enableListenTlv)

    }

    override fun onResume() {
        super.onResume()
        // Reattaches this fragment as the presenter's view on every resume, as initView does on
        // creation.
        getPresenter().view = this
        currentStep?.let {
            if (it.checkbox.enable){
                llCheck.visibility = View.VISIBLE
            }else{
                llCheck.visibility = View.GONE
            }
            tvSubTitle.text = it.title
            tvHint.text = it.content
            if (ivSubDevice.context!=null){
                // skipMemoryCache(true) keeps Glide from serving or storing this image in its
                // memory cache, so each resume reloads it.
                Glide.with(this.appContext).checkLoad(it.image).skipMemoryCache(true).into(ivSubDevice)
            }
           if (ivDevice.context!=null) {
               if (deviceModel != null) {
                   Glide.with(this.appContext).checkLoad(deviceModel?.realImage).skipMemoryCache(true).into(ivDevice)
               }
           }

        }

    }

    /**
     * The BleDeviceView callbacks have empty bodies, so anything the presenter reports through
     * them has no effect on this screen.
     */
    override fun onBleDeviceInfo(bleDeviceInfo: BleDeviceInfo?) {

    }

    override fun onError(msg: String?) {

    }

    override fun onMessage(msg: String?) {

    }

    override fun onDeviceAdded(loading: Boolean) {

    }
}
