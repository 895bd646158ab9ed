/*
 * Shows one step of a scan-code add-device guide, taken from an AddDeviceConfigBean whose steps
 * are keyed by group and step number. onCreate reads the branch, step, config and Wi-Fi values
 * from the arguments and picks the matching step. onResume then fills the subtitle, hint, image,
 * optional confirm checkbox and other-mode link from that step. The next button and the other-mode
 * link pass the same values on to a fragment chosen by the target step's flag. A scan_config step
 * instead asks AddDevicePresenter to add the device by its serial, and the result comes back
 * through onDeviceAdded.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.AddDevicePresenter
import app.device.mvp.RealDeviceView
import text.StringKey
import app.text.StringResources
import app.text.ToastUtil
import ui.setOnDebouncedClickListener
import navigation.DeviceNavigator
import app.ui.adapter.setActionAndPost
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.bumptech.glide.Glide

class AddMainDeviceStepFragment : BaseMvpFragment<AddDevicePresenter>(), RealDeviceView {
    /**
     * Group number of this page. Together with step it selects currentStep, and with step + 1 it
     * selects the next page.
     */
    private var branch = 0
    private var step = 0
    private var config: AddDeviceConfigBean? = null
    /**
     * Stays null when no step matches the arguments. In that case onCreate finishes the activity
     * and onResume fills nothing.
     */
    @JvmField var currentStep: AddDeviceStep? = null
    private var needFilter = false
    /**
     * Set just before the scan_config request and later handed to AddWiredMainDeviceFragment.
     */
    private var addWiredTimestamp = 0L

    private lateinit var deviceImage: ImageView
    private lateinit var backButton: ImageButton
    lateinit var nextButton: Button
    private lateinit var titleView: TextView
    private lateinit var subTitleView: TextView
    private lateinit var hintView: TextView
    private lateinit var otherModeView: TextView
    lateinit var guideCheckBox: CheckBox
    private lateinit var guideHintView: TextView
    private lateinit var checkLayout: LinearLayout

    /**
     * These four values come from the arguments (empty when missing) and are passed along
     * unchanged to every following page.
     */
    private var ssid = ""
    private var password = ""
    private var bssid = ""
    private var localIP = ""

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_device_step
    }

    override fun initView() {
        // The presenter is created here, and onResume points it at this page again each time the
        // page is shown.
        presenter = AddDevicePresenter()
        presenter.view = this
        deviceImage = requireView().findViewById(R.id.ivDevice)
        backButton = requireView().findViewById(R.id.btnBack)
        nextButton = requireView().findViewById(R.id.btnNext)
        titleView = requireView().findViewById(R.id.tvTitle)
        subTitleView = requireView().findViewById(R.id.tvSubTitle)
        hintView = requireView().findViewById(R.id.tvHint)
        otherModeView = requireView().findViewById(R.id.tvOtherMode)
        guideCheckBox = requireView().findViewById(R.id.cbGuide)
        guideHintView = requireView().findViewById(R.id.tvGuideHint)
        checkLayout = requireView().findViewById(R.id.llCheck)
        // The title is fixed for every step; the per-step subtitle is set in onResume.
        titleView.text = StringResources[StringKey.ADD_DEVICE]
        nextButton.text = StringResources[StringKey.BUTTON_NEXT_TEXT]
    }

    override fun initData() {
        backButton.setOnDebouncedClickListener {
            this.popBackStack()
        }
        otherModeView.setOnDebouncedClickListener {

            // A tap does nothing while currentStep is null.
            currentStep?.let { step ->
                // The branch index points directly into the step list
                val nextStep =
                    config?.steps?.get(step.branch?.index ?: 0)
                // A step without a branch index falls back to entry 0, the first step in the list.
                nextStep?.let {
                    val bundle = Bundle()
                    // The target step's own group becomes the new branch. For example, an entry
                    // with group 1 and step 1 opens a page for branch 1, step 1.
                    bundle.putInt("add_device_branch", it.group)
                    bundle.putInt("add_device_step", it.step)
                    bundle.putParcelable("add_device_config", config)
                    bundle.putString("ssid", ssid)
                    bundle.putString("password", password)
                    bundle.putString("bssid", bssid)
                    bundle.putString("localIP", localIP)
                    bundle.putBoolean("need_filter", needFilter)
                    var fragment: BaseFragment? = null
                    // Only these four flags open a page here; any other flag, "wifi" included,
                    // leaves fragment null and nothing happens.
                    when (it.flag) {
                        "ap_wifi" -> fragment = AddMainDeviceApWifiFragment().apply {
                            arguments = bundle
                        }

                        "smart_config" -> fragment = AddMainDeviceFragment().apply {
                            arguments = bundle
                        }

                        "ap_config" -> fragment = AddMainDeviceApFragment().apply {
                            arguments = bundle
                        }

                        "normal" -> fragment =
                            AddMainDeviceStepFragment().apply { arguments = bundle }
                    }
                    if (fragment != null) {
                        // Unlike the next button's startFragment, this call also ends the current
                        // page as the other mode opens.
                        this.startFragmentAndDestroyCurrent(fragment)
                    }
                }
            }
        }
        // When the step has a checkbox, onResume ties the button to it, so Next is active only
        // while the box is ticked.
        guideCheckBox.setOnCheckedChangeListener { _, isChecked ->
            nextButton.isEnabled = isChecked
        }
        // The whole row toggles the box. Each flip fires the listener above, so the button
        // follows.
        checkLayout.setOnClickListener {
            if (guideCheckBox.isChecked) {
                guideCheckBox.isChecked = false
            } else {
                guideCheckBox.isChecked = true
            }
        }
        nextButton.setOnDebouncedClickListener {
            // Compares the step count across all groups with this step number. For example, with 4
            // steps, step 3 goes on to look for step 4, while step 4 does nothing.
            if ((config?.steps?.size ?: 0) > step) {

                // Following step within the same group
                val nextStep = config?.steps?.filter { it.step == step + 1 && it.group == branch }
                    ?.lastOrNull()
                // If no entry has step + 1 in the same group, the tap does nothing. When there are
                // duplicates, lastOrNull picks the later one.
                nextStep?.let {
                    // A scan_config step opens no page here. It clears the wired map, stamps the
                    // time and starts the request; the page comes from onDeviceAdded. Without a
                    // serial, no request is sent.
                    if (nextStep.flag == "scan_config") {
                        Business.addWiredDeviceMap.clear()
                        // The local clock is shifted by Business.apiTimeDiff. For example, a local
                        // time of 1,000,000 with a diff of 500 stores 1,000,500.
                        addWiredTimestamp =
                            System.currentTimeMillis() + Business.apiTimeDiff
                        config?.sn?.let {
                            presenter.addDeviceByCode(it)
                        }
                    } else {
                        val bundle = Bundle()
                        bundle.putString("ssid", ssid)
                        bundle.putString("password", password)
                        bundle.putString("bssid", bssid)
                        bundle.putString("localIP", localIP)
                        bundle.putBoolean("need_filter", needFilter)
                        bundle.putParcelable("add_device_config", config)
                        // The branch stays unchanged because the filter above only matches steps
                        // in this group.
                        bundle.putInt("add_device_step", nextStep.step)
                        bundle.putInt("add_device_branch", branch)
                        var fragment: BaseFragment? = null
                        // A flag not listed here leaves fragment null, and the tap then opens
                        // nothing.
                        when (nextStep.flag) {
                            "normal" -> fragment =
                                AddMainDeviceStepFragment().apply { arguments = bundle }

                            "wifi" -> fragment = AddMainDeviceWifiFragment().apply {
                                arguments = bundle
                            }

                            "ap_wifi" -> fragment = AddMainDeviceApWifiFragment().apply {
                                arguments = bundle
                            }

                            "smart_config" -> fragment = AddMainDeviceFragment().apply {
                                arguments = bundle
                            }

                            "ap_config" -> fragment = AddMainDeviceApFragment().apply {
                                arguments = bundle
                            }

                            "lan_wifi_select" -> fragment =
                                AddMainDeviceConnectionChooseFragment().apply { arguments = bundle }

                            "scan_select" -> fragment =
                                AddMainDeviceScanCodeHintFragment().apply {
                                    arguments = bundle
                                }
                        }
                        if (fragment != null) {
                            // This pushes the new page on top, so Back returns to this step.
                            this.startFragment(fragment)
                        }
                    }
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing keys read as 0, false or null, so a bare bundle selects group 0, step 0.
        branch = requireArguments().getInt("add_device_branch")
        step = requireArguments().getInt("add_device_step")
        config = requireArguments().getParcelable("add_device_config")
        needFilter = requireArguments().getBoolean("need_filter")
        if (config != null) {
            // If several entries share this step and group, the last one is used.
            currentStep = config?.steps?.filter { o -> o.step == step && o.group == branch }?.lastOrNull()
            if (currentStep == null) {
                // The host activity is finished, but onCreate still goes on to read the remaining
                // arguments.
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
        } else {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
        ssid = requireArguments().getString("ssid", "")
        password = requireArguments().getString("password", "")
        bssid = requireArguments().getString("bssid", "")
        localIP = requireArguments().getString("localIP", "")
        val msg = EventMsg()
        // FINISH_SCAN_CODE is posted every time a step page is created.
        msg.setActionAndPost(Action.FINISH_SCAN_CODE, msg)
    }

    override fun onResume() {
        super.onResume()
        // This makes presenter callbacks reach this fragment again whenever it is resumed.
        presenter.view = this
        currentStep?.let {
            if (it.checkbox.enable) {
                checkLayout.visibility = View.VISIBLE
                // On return to this page, the button takes the current checkbox state instead of
                // being reset.
                nextButton.isEnabled = guideCheckBox.isChecked
                guideHintView.text = it.checkbox.text
            } else {
                checkLayout.visibility = View.GONE
                nextButton.isEnabled = true
            }
            subTitleView.text = it.title
            hintView.text = DeviceNavigator.formatHintText(mContext, it.content)
            if (deviceImage.context != null) {
                // Glide skips its memory cache for the step image, so each resume loads it again
                // rather than reusing an in-memory copy.
                Glide.with(mContext).checkLoad(it.image).skipMemoryCache(true).into(deviceImage)
            }
            // A missing branch counts as -1 and hides the link, while index 0 shows it. Without
            // branch text, a generic other-mode label is used.
            if ((it.branch?.index ?: -1) >= 0) {
                otherModeView.visibility = View.VISIBLE
                otherModeView.text =
                    it.branch?.text ?: StringResources[StringKey.ADD_DEVICE_OTHER_MODE]
            } else {
                otherModeView.visibility = View.GONE
            }
        }

    }

    /**
     * Status strings from the presenter are shown through showMessage.
     */
    override fun onStatus(status: String) = showMessage(status)

    /**
     * Errors from the presenter produce no message on this page.
     */
    override fun onError(message: String) {

    }

    /**
     * A main device that came back (countdown 0) is bound: its page opens, as after the wired wait.
     * Otherwise it goes to the last scan_config step in the whole list, in that step's own group,
     * and passes the timestamp taken before the request.
     */
    override fun onDeviceAdded(time: Int, mainDevice: MainDevice?, deviceId: String?) {
        if (mainDevice != null) {
            ReactViewUtils.getHomGarActivity(this)?.let {
                // The device page opens with the mid passed both as an argument and under "MID" in
                // the bundle.
                DeviceNavigator.openDevice(it, mainDevice.mid, mainDevice.modelCode, Bundle().apply { putString("MID", mainDevice.mid) })
            }
            // After the device page opens, the add-device activities are closed.
            HomgarApp.instance.finishAddDeviceActivities()
        } else {
            val nextStep =
                config?.steps?.filter { it.flag == "scan_config" }?.lastOrNull()
            // If the list has no scan_config step, the callback does nothing.
            nextStep?.let {
                val bundle = Bundle()
                bundle.putBoolean("need_filter", needFilter)
                bundle.putParcelable("add_device_config", config)
                bundle.putInt("add_device_step", it.step)
                bundle.putInt("add_device_branch", it.group)
                // The time and device id are passed on exactly as the presenter reported them.
                bundle.putInt("time", time)
                bundle.putString("device_id", deviceId)
                bundle.putLong("addWiredTimestamp", addWiredTimestamp)
                startFragment(AddWiredMainDeviceFragment().apply { arguments = bundle })
            }
        }
    }

    override fun onConfig(config: AddDeviceConfigBean) {
    }

    override fun showToast(message: String) {
        ToastUtil.showShortToast(message)
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
