/*
 * Shows the failure screen for a wired main device that could not be added, and offers to retry or
 * to switch to another connection method. onCreate reads the branch, device type, elapsedTime and
 * device config from the arguments. initView uses them to pick the hint text and decide which
 * buttons to show, and also parses the switch target from the matching step's customParam.
 * initData wires the buttons. Retry leaves this screen, either by popping back to the chosen
 * fragment or by finishing activities and posting a router event. Switch opens
 * AddMainDeviceWifiFragment at the step named by switchStep.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseFragmentActivity
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager.TextLookup
import app.helpers.getHomGarActivity
import navigation.DeviceNavigator
import listener.click
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import app.ui.adapter.UtilityHelper

class AddWiredMainDeviceTimeoutFragment : BaseFragment() {
    /**
     * Step group to match against; -1 when the arguments give none.
     */
    private var branch = -1
    private var deviceType = 0
    private var deviceConfig: AddDeviceConfigBean? = null
    /**
     * Flag of the step the switch button opens; "wifi" unless customParam's switch.step replaces
     * it in initView.
     */
    private var switchStep = "wifi"
    private var elapsedTime: Int = 120
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvHint: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var btnSwitch: Button
    private lateinit var btnRetry: Button

    override fun initView() {
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSwitch = requireView().findViewById(R.id.btnSwitch)
        btnRetry = requireView().findViewById(R.id.btnRetry)
        tvTitle.text = TextLookup.getText(StringKey.ADD_DEVICE)
        tvSubTitle.text = TextLookup.getText(StringKey.CONNECTION_FAILED)
        var hintStr = ""
        var customParam = ""
        // Takes the first step in this branch flagged "timeout"; for example, with branch 2 only a
        // group-2 step with flag "timeout" qualifies.
        val step = deviceConfig?.steps?.firstOrNull { it.group == branch && it.flag == "timeout" }
        if (step != null) {
            hintStr = step.content
            customParam = step.customParam ?: ""
        }
        // When there is no matching step or its content is empty, falls back to a generic hint
        // built from the device type and the main product's code, or "" when no product matches
        // the model code.
        if (hintStr.isEmpty()) {
            val model = GlobalModelUtils.findMainProductByModelCode(deviceConfig?.modelCode)
            hintStr = TextLookup.getAddDeviceTimeoutHint(deviceType, model?.code ?: "")
        }
        tvHint.text = DeviceNavigator.formatHintText(appContext, hintStr)
        btnRetry.text = TextLookup.getText(StringKey.BUTTON_RETRY)
        // customParam is JSON such as {"switch":{"step":...,"name":...}}. Without a "switch"
        // object, or with no customParam at all, the switch button is hidden.
        if (customParam.isNotEmpty()) {
            try {
                val jsonObject = JSONObject(customParam)
                if (!jsonObject.isNull("switch")) {
                    val switchObject = jsonObject.getJSONObject("switch")
                    if (!switchObject.isNull("step")) {
                        switchStep = switchObject.getString("step")
                    }
                    // Default label; a name without the "@" prefix leaves this text in place.
                    var btnSwitchStr = TextLookup.getText(StringKey.CONNECTION_METHOD_WIFI)
                    if (!switchObject.isNull("name")) {
                        val switchName = switchObject.getString("name")
                        // "@key" names a text key to look up
                        if (switchName.isNotEmpty() && switchName.startsWith("@")) {
                            btnSwitchStr = TextLookup.getTextByKey(switchName.substring(1))
                        }
                    }
                    btnSwitch.text = btnSwitchStr
                } else {
                    btnSwitch.visibility = View.GONE
                }
            } catch (e: Exception) {
                // On a parse failure the switch button keeps whatever text and visibility it had
                // before parsing, and switchStep keeps its value.
                e.printStackTrace()
            }
        } else {
            btnSwitch.visibility = View.GONE
        }
        // An elapsedTime of -1 hides retry. The same value makes the back key call popBackStack() instead of
        // finishing the activity.
        if (elapsedTime == -1) {
            btnRetry.visibility = View.GONE
        }
    }

    override fun initData() {
        btnBack.click {
            popBackStack()
        }
        btnRetry.click {
            // Retry target defaults to the connection-choose screen; only a first step flagged
            // "scan_select" changes it to AddMainDeviceStepFragment.
            var clazz: Class<out BaseFragment> = AddMainDeviceConnectionChooseFragment::class.java
            val step = if (deviceConfig != null && deviceConfig!!.steps != null) {
                deviceConfig!!.steps[0]
            } else {
                null
            }
            if (step != null) {
                when (step.flag) {
                    "lan_wifi_select" -> clazz = AddMainDeviceConnectionChooseFragment::class.java
                    "scan_select" -> clazz = AddMainDeviceStepFragment::class.java
                }
            }
            val activity = getHomGarActivity() as? BaseFragmentActivity
            // Fragments are looked up by simple class name in the current host first; if found,
            // the back stack is simply popped to it.
            val hasFragment = activity != null && activity.hasFragment(clazz.simpleName)
            if (!hasFragment) {
                val itr = HomgarApp.getInstance().getActivitiesOfSameType(requireActivity())
                // Walks the same-type activities from the last index down, finishing each one
                // until an activity hosting the target fragment is reached. If none hosts it,
                // every one in the list is finished.
                var i = itr.size - 1
                while (i >= 0) {
                    val activityItem = itr[i].get() as BaseFragmentActivity
                    if (activityItem.hasFragment(clazz.simpleName)) {
                        break
                    }
                    activityItem.finish()
                    i--
                }
                // Asks for the target fragment by posting a FRAGMENT_ROUTER event on EventBus with
                // the class in data1, built via createEventMsg with "SmartConfigActivity".
                val msg = UtilityHelper.createEventMsg("SmartConfigActivity")
                msg.action = Action.FRAGMENT_ROUTER
                msg.data1 = clazz
                EventBus.getDefault().post(msg)
            } else {
                popBackStack(clazz)
            }
        }
        btnSwitch.click {
            if (deviceConfig != null) {
                // Picks the first step whose flag equals switchStep; if none matches, the click
                // does nothing.
                val step = deviceConfig!!.steps
                    .filter { it.flag == switchStep }.firstOrNull()
                if (step is AddDeviceStep) {
                    val deviceStep = step
                    val args = Bundle().apply {
                        putInt("add_device_branch", deviceStep.group)
                        putInt("add_device_step", deviceStep.step)
                        putParcelable("add_device_config", deviceConfig)
                        putBoolean("need_filter", false)
                        putBoolean("isScan", true)
                        // need_filter false, isScan true and fromLANTimeOut true are passed as
                        // fixed values with the step's group and step number.
                        putBoolean("fromLANTimeOut", true)
                    }
                    val fragment = AddMainDeviceWifiFragment()
                    fragment.arguments = args
                    startFragment(fragment)
                }
            }
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_add_gateway_timeout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // Missing keys give branch -1, type 0 and elapsedTime 120.
        branch = args.getInt("add_device_branch", -1)
        deviceType = args.getInt("type")
        args.getInt("errCode", 0)
        elapsedTime = args.getInt("elapsedTime", 120)
        args.getParcelableArrayList<Parcelable>("scanDevs")?.toCollection(ArrayList())
        args.getBoolean("need_filter")
        deviceConfig = args.getParcelable("add_device_config")
        // Without a config this screen cannot work, so the host activity is finished.
        if (deviceConfig == null) {
            val activity: HomGarBaseActivity? = getHomGarActivity()
            activity?.finish()
        } else {
            Logger.info(
                logTag,
                "目标model: " + deviceConfig?.model,
            )
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes only the back key by returning true; every other key returns false and falls
        // through to default handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (elapsedTime == -1) {
                popBackStack()
            } else {
                getHomGarActivity()?.finish()
            }
            true
        } else {
            false
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
