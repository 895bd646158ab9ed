/*
 * Lets the user pick Wi-Fi or LAN as the connection method while adding a main device, then moves
 * the add-device flow on to the next screen. onCreate reads the step, group and device config from
 * the arguments and resolves selectedStep, closing the host activity if none matches. A tap calls
 * navigateToStep, which finds the next step in deviceConfig.steps and passes over steps marked to
 * skip during a scan. It then either opens a fragment chosen by that step's flag, or for
 * "scan_config" asks the presenter to add the device by its serial. onDeviceAdded takes that
 * result on to the wired-device screen.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.adapter.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import org.greenrobot.eventbus.Subscribe
import app.activity.ReactViewUtils
import app.device.mvp.RealDeviceView
import org.json.JSONException
import org.json.JSONObject
import app.device.AddDevicePresenter
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import ui.setNoRepeatClickListener
import theme.ThemeColors

/**
 * Presenter callbacks (onDeviceAdded, onError, onStatus) come back here through RealDeviceView.
 */
class AddMainDeviceConnectionChooseFragment : BaseMvpFragment<AddDevicePresenter>(), RealDeviceView {
    var mBranch = 0
    var mStep = 0
    var deviceConfig: AddDeviceConfigBean? = null
    /**
     * Resolved once in onCreate; both click listeners dereference it with !!, so they rely on
     * onCreate having found a matching step.
     */
    @JvmField var selectedStep: AddDeviceStep? = null
    var needFilter = false
    var isScan = false
    /**
     * Stays 0 until a "scan_config" request is sent; it is then passed on as "addWiredTimestamp"
     * by onDeviceAdded.
     */
    var wiredTimestamp: Long = 0

    lateinit var btnBack: ImageView
    lateinit var tvTitle: TextView
    lateinit var tvSubTitle: TextView
    lateinit var tvHint: TextView
    lateinit var llWiFi: LinearLayout
    lateinit var ivWiFi: ImageView
    lateinit var tvWiFI: TextView
    lateinit var llLAN: LinearLayout
    lateinit var ivLAN: ImageView
    lateinit var tvLAN: TextView


    override fun getLayoutId2(): Int = R.layout.fragment_add_device_connection_choose


    override fun initData() {
        btnBack.setNoRepeatClickListener { popBackStack() }

        // Wi-Fi passes wired = false and LAN passes true, which selects how navigateToStep looks
        // up the next step.
        llWiFi.setNoRepeatClickListener { navigateToStep(false, selectedStep!!) }
        llLAN.setNoRepeatClickListener { navigateToStep(true, selectedStep!!) }

    }

    /**
     * Takes the last step flagged "scan_config" from the whole config, in any group, and forwards
     * the presenter's time and deviceId with it; if no such step exists nothing happens.
     */
    override fun onDeviceAdded(time: Int, device: MainDevice?, deviceId: String?) {
        val addDeviceStep = deviceConfig?.steps?.filter {
            it.flag == "scan_config"
        }?.lastOrNull()
        if (addDeviceStep != null) {
            val addDeviceSetPageFragment = AddWiredMainDeviceFragment()
            val data = Bundle()
            data.putBoolean("need_filter", needFilter)
            data.putParcelable("add_device_config" , deviceConfig)
            data.putInt("add_device_step", addDeviceStep.step)
            data.putInt("add_device_branch", addDeviceStep.group)
            data.putInt("time", time)
            data.putString("device_id", deviceId)
            data.putLong("addWiredTimestamp", wiredTimestamp)
            addDeviceSetPageFragment.arguments = data

            startFragment(addDeviceSetPageFragment)
        }
    }


    override fun initView() {
        presenter = AddDevicePresenter()
        // The presenter is created here, so initView must run before any click can reach
        // presenter!!.
        presenter!!.view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        llWiFi = requireView().findViewById(R.id.llWiFi)
        ivWiFi = requireView().findViewById(R.id.ivWiFi)
        tvWiFI = requireView().findViewById(R.id.tvWiFI)
        llLAN = requireView().findViewById(R.id.llLAN)
        ivLAN = requireView().findViewById(R.id.ivLAN)
        tvLAN = requireView().findViewById(R.id.tvLAN)

        // One theme colour tints both option icons and both labels.
        val themeColor = ThemeColors.getColor(appContext, 1)
        ivWiFi.setColorFilter(themeColor)
        tvWiFI.setTextColor(themeColor)
        ivLAN.setColorFilter(themeColor)
        tvLAN.setTextColor(themeColor)

        TextManager.setTextFromResult(StringKey.ADD_DEVICE, tvTitle)
        tvSubTitle.text = TextManager.getText(StringKey.DEVICE_CONNECTION_METHOD)
        tvHint.text = TextManager.getText(StringKey.CONNECTION_METHOD_HINT)
        tvWiFI.text = TextManager.getText(StringKey.CONNECTION_METHOD_WIFI)
        tvLAN.text = TextManager.getText(StringKey.CONNECTION_METHOD_LAN)
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // Reacts only to router events addressed to this fragment that name
        // "AddMainDeviceWifiFragment"; the finish is deferred through runWhenReady.
        if (msg.target == "AddMainDeviceConnectionChooseFragment" && msg.action == Action.FRAGMENT_ROUTER) {
            val targetRouterFragment = msg.data1 as String
            if (targetRouterFragment == "AddMainDeviceWifiFragment") {
                runWhenReady {
                    activity?.finish()
                }
            }
        }
    }


    /**
     * Called from the click listeners and again from inside itself for skipped steps; it ends by
     * starting a fragment, sending a request, or doing nothing.
     */
    fun navigateToStep(wired: Boolean, step: AddDeviceStep) {
        var isSkip = false
        // Wi-Fi goes on to the next step of the same group, LAN to the step picked by the branch index
        val filterNextStep = if (!wired) {
            // Elvis binds tighter than >, so a missing step list counts as size 0; e.g. current
            // step 2 in group 1 looks for step 3 in group 1, and the last match wins.
            if (deviceConfig?.steps?.size ?: 0 > step.step) {
                deviceConfig?.steps?.filter {
                    it.step == step.step + 1 && it.group == step.group
                }?.lastOrNull()
            } else null
        } else {
            // The branch index is a position in the whole steps list, not within a group; e.g.
            // branch index 4 matches only if steps[4] has the current step number, and a null
            // branch matches nothing.
            deviceConfig?.steps?.filterIndexed { index, addDeviceStep ->
                addDeviceStep.step == step.step && step.branch?.index == index
            }?.lastOrNull()
        }

        // With no next step the tap has no effect and the screen stays.
        if (filterNextStep == null) {
            return
        }

        // steps marked "skip" in their custom param are passed over when the flow came from a scan
        if (filterNextStep.hasCustomParam) {
            try {
                val customParam = filterNextStep.customParam
                if (customParam != null) {
                    // Both the "skip" flag and isScan must be true; a missing "skip" key throws
                    // JSONException and lands in the catch.
                    if (JSONObject(customParam).getBoolean("skip") && isScan) {
                        isSkip = true
                    }
                }
            } catch (e: JSONException) {
                // a malformed custom param means the step is not skipped
            }
        }

        if (isSkip) {
            // Recursing with wired = false moves past the skipped step to step + 1 in its group,
            // so runs of skipped steps are passed over one after another.
            navigateToStep(false ,filterNextStep)
        } else if (filterNextStep.flag == "scan_config") {
            val config = deviceConfig
            if (config != null) {
                val sn = config.sn
                if (sn != null) {
                    // The wired-device map is cleared before a new request, and the timestamp is
                    // shifted by the server time difference kept in Business.
                    Business.addWiredDeviceMap.clear()
                    wiredTimestamp = System.currentTimeMillis() + Business.apiTimeDiff
                    // Nothing opens here; the next screen starts only when the presenter calls
                    // onDeviceAdded.
                    presenter!!.addDeviceByCode(sn)
                }
            }
        } else {
            var addDeviceSetPageFragment: BaseFragment? = null
            val data = Bundle()
            data.putBoolean("need_filter", needFilter)
            data.putParcelable("add_device_config", deviceConfig)
            data.putInt("add_device_step", filterNextStep.step)
            data.putInt("add_device_branch", filterNextStep.group)
            // A flag not listed below leaves the fragment null, so nothing opens;
            // "lan_wifi_select" opens a fresh instance of this same screen for the next step.
            when (filterNextStep.flag) {
                "wifi" -> {
                    addDeviceSetPageFragment = AddMainDeviceWifiFragment()
                    addDeviceSetPageFragment.arguments = data
                }
                "ap_config" -> {
                    addDeviceSetPageFragment = AddMainDeviceApFragment()
                    addDeviceSetPageFragment.arguments = data
                }
                "ap_wifi" -> {
                    addDeviceSetPageFragment = AddMainDeviceApWifiFragment()
                    addDeviceSetPageFragment.arguments = data
                }

                "smart_config" -> {
                    addDeviceSetPageFragment = AddMainDeviceFragment()
                    addDeviceSetPageFragment.arguments = data
                }
                "normal" -> {
                    addDeviceSetPageFragment = AddMainDeviceStepFragment()
                    addDeviceSetPageFragment.arguments = data
                }
                "lan_wifi_select" -> {
                    addDeviceSetPageFragment = AddMainDeviceConnectionChooseFragment()
                    addDeviceSetPageFragment.arguments = data
                }
                "scan_select" -> {
                    addDeviceSetPageFragment = AddMainDeviceScanCodeHintFragment()
                    addDeviceSetPageFragment.arguments = data
                }
                "scan_config" -> {
                    addDeviceSetPageFragment = AddWiredMainDeviceFragment()
                    addDeviceSetPageFragment.arguments = data
                }
            }

            if (addDeviceSetPageFragment != null) {
                startFragment(addDeviceSetPageFragment)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments.
        val arguments = requireArguments()
        mBranch = arguments.getInt("add_device_branch")
        mStep = arguments.getInt("add_device_step")
        deviceConfig = arguments.getParcelable("add_device_config")
        needFilter = arguments.getBoolean("need_filter")
        isScan = arguments.getBoolean("isScan")

        if (deviceConfig != null) {
            // When several steps share the same step number and group, the last one in the list is
            // used.
            val steps = deviceConfig!!.steps.filter {
                it.step == mStep && it.group == mBranch
            }.lastOrNull()
            selectedStep = steps

            if (selectedStep == null) {
                // The host activity is closed when no step matches, and also when the config is
                // missing below.
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
        } else {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Binds this fragment as the presenter's view again each time it resumes, so later
        // callbacks are delivered here.
        presenter!!.view = this
    }

    /**
     * The config already comes from the arguments, so this callback does nothing.
     */
    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {

    }


    override fun showToast(msg: String) {
        ToastUtil.showShortToast(msg)
    }


    /**
     * Status updates go through showMessage, while errors and toasts use a short toast.
     */
    override fun onStatus(status: String) = showMessage(status)

    override fun onError(msg: String) {
        ToastUtil.showShortToast(msg)
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }


}
