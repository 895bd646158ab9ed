/*
 * Shows and edits the settings of one sub-device, found by the "MID" and "addr" arguments.
 * onCreate reads those arguments and looks up the main device, sub-device and panel. initView
 * binds the views and fills labels, and initData wires the row clicks. onResume and the
 * home-refresh event both run refreshUi, which repeats the lookup and redraws name, ID, address,
 * battery and the permission-dependent controls. Deleting the device, or a failed lookup, ends in
 * finishSafely, which closes the screen at most once.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS012ARF

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.DeviceActionPresenter
import app.device.mvp.SettingsView
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import text.StringKey
import app.text.StringResources
import app.ui.adapter.UtilityHelper
import app.ui.adapter.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.device.RainfallCorrectionFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.ui.ClickBinder
import theme.ThemeColors

class HCS012ARFSettingsFragment : BaseMvpFragment<DeviceActionPresenter?>(), SettingsView {
    /**
     * Sub-device address within the main device; set from the "addr" argument in onCreate and
     * passed on to the style and rainfall-correction screens.
     */
    @JvmField var deviceAddress = 0
    private var subDevice: SubDevice? = null
    /**
     * Panel state read through Business.getSubDevicePanel; refreshUi uses its isTakeOn and bat
     * values to pick the battery icon.
     */
    private var devicePanel: DevicePanel? = null
    @JvmField var mainDevice: MainDevice? = null
    private lateinit var titleView: TextView //页面标题
    private lateinit var nameView: TextView //设备名称
    private lateinit var nameTitleView: TextView //设备名称标题
    private lateinit var modelView: TextView //设备型号
    private lateinit var deviceIdView: TextView //设备ID
    private lateinit var displacementView: TextView

    private lateinit var modelTitleView: TextView //设备型号标题
    private lateinit var deviceIdTitleView: TextView //设备ID标题
    private lateinit var rainfallCalibrationTitleView: TextView //数据矫正标题
    private lateinit var batteryIcon: ImageView //电池电量图标
    private lateinit var batteryTitleView: TextView //电池电量标题
    private lateinit var addressView: TextView //设备地址
    private lateinit var addressTitleView: TextView //设备地址标题
    private lateinit var dividerView: View //分隔线
    private lateinit var nameLayout: RelativeLayout
    private lateinit var displacementLayout: RelativeLayout
    private lateinit var rainfallCalibrationLayout: RelativeLayout
    private lateinit var deleteButton: ImageButton
    private lateinit var chevron3View: ImageView
    private lateinit var chevron2View: ImageView
    private lateinit var chevron1View: ImageView
    private lateinit var backButton: ImageButton
    private lateinit var customizationView: TextView
    private lateinit var customizationLayout: RelativeLayout
    /**
     * Main-device id from the "MID" argument; lookups and child screens use it together with
     * deviceAddress.
     */
    @JvmField var mid: String = ""

    /**
     * 是否从天气站跳转过来
     */
    private var fromWeatherStation = false

    override fun getLayoutId2(): Int {
        return R.layout.fragment_hcs012arf_settings
    }

    /**
     * The name, customization and displacement rows return silently unless the current home has
     * owner == 1 or rightCode == 1; a null home fails both checks. The rainfall row skips that
     * check. Every row except delete shows the gateway-disabled hint when mainDevice.enabled is
     * not 1.
     */
    override fun initData() {
        ClickBinder.bind(backButton) {
            popBackStack()
        }
        ClickBinder.bind(nameLayout) {
            if (Business.mHome?.owner != 1
                && Business.mHome?.rightCode != 1
            ) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(
                    StringResources,
                    StringKey.GATEWAY_DISABLE_HINT
                )
                return@bind
            }
            // Runs only when a sub-device was found; inside apply, this is the SubDevice, so name
            // is its current name, shown in the dialog ("" when null).
            subDevice?.apply {
                val title = StringResources.getText(
                    StringKey.DEVICE_NAME
                )
                // The hint text has a "[name]" placeholder that is replaced with the localized
                // device-name title.
                val hint = StringResources.getText(
                    StringKey.ENTER_VALUE_HINT
                ).replace("[name]", title)
                val dialogBuilder = EditDialog.DialogBuilder(appContext)
                dialogBuilder.dialog.tvTitle.text = title
                dialogBuilder.setHint(hint)
                dialogBuilder.setAllowedChars()
                dialogBuilder.setText(
                    name ?: ""
                )
                // NameEditConfirmAction receives the hint, this fragment and the sub-device, so
                // the rename can be applied to the sub-device.
                dialogBuilder.setConfirmListener(
                    StringResources.getText(
                        StringKey.BUTTON_CONFIRM_TEXT
                    ),
                    NameEditConfirmAction(hint, this@HCS012ARFSettingsFragment, this)
                )
                dialogBuilder.dialog.show()
            }
        }
        ClickBinder.bind(customizationLayout) {
            if (Business.mHome?.owner != 1 && Business.mHome?.rightCode != 1) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(
                    StringResources,
                    StringKey.GATEWAY_DISABLE_HINT
                )
                return@bind
            }
            // The style screen gets the same "MID"/"addr" keys that this fragment reads in
            // onCreate.
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", deviceAddress)
            val fragment = HCS012ARFStyleFragment()
            fragment.arguments = bundle
            startFragment(fragment)

        }

        ClickBinder.bind(rainfallCalibrationLayout) {
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(
                    StringResources,
                    StringKey.GATEWAY_DISABLE_HINT
                )
                return@bind
            }
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", deviceAddress)
            val fragment = RainfallCorrectionFragment()
            fragment.arguments = bundle
            startFragment(fragment)

        }

        ClickBinder.bind(displacementLayout) {
            if (Business.mHome?.owner != 1
                && Business.mHome?.rightCode != 1
            ) {
                return@bind
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(
                    StringResources,
                    StringKey.GATEWAY_DISABLE_HINT
                )
                return@bind
            }
            // A missing sub-device gives model code 0. The request below is sent only when a child
            // product matches the code, that product has a non-null code and the sub-device is
            // still present.
            val model = subDevice?.modelCode ?: 0
            val findModelByModel =
                GlobalModelUtils.findChildProductByModelCode(model)
            if (findModelByModel != null) {
                // mPresenter is created in initView, so this non-null assertion needs initView to
                // have run before any click.
                val presenter = mPresenter!!
                val modelCode = findModelByModel.code
                if (modelCode != null && subDevice != null){
                    // The request is kept in mDisposable; the sub-device's own model code and the
                    // matched product's code are passed as a pair.
                    mDisposable = presenter.loadProductGroups(
                        subDevice!!.modelCode,
                        modelCode
                    )
                }
            }
        }
        // The confirm button's action gets this fragment; after a delete, onSubDeviceDeleted
        // closes the screen.
        ClickBinder.bind(deleteButton) {
            val dialogBuilder = HintDialog.DialogBuilder(appContext)
            MiscUtils.showHintDialog(
                StringResources,
                StringKey.DEL_DEVICE_HINT,
                dialogBuilder
            )
            val confirmText = StringResources.getText(
                StringKey.BUTTON_CONFIRM_TEXT
            )
            dialogBuilder.setConfirmListener(confirmText, DeleteDeviceConfirmAction(this))
            dialogBuilder.create(false).show()
        }
    }

    /**
     * A new presenter is created here and given this fragment as its view; onResume sets the view
     * again.
     */
    override fun initView() {
        mPresenter = DeviceActionPresenter()
        mPresenter!!.mView = this
        titleView = requireView().findViewById(R.id.tvTitle)
        nameView = requireView().findViewById(R.id.tvName)
        nameTitleView = requireView().findViewById(R.id.tvNameTitle)
        modelView = requireView().findViewById(R.id.tvDeviceModel)
        deviceIdView = requireView().findViewById(R.id.tvDeviceId)
        displacementView = requireView().findViewById(R.id.tvDisplacement)
        modelTitleView = requireView().findViewById(R.id.tvDeviceModelTitle)
        deviceIdTitleView = requireView().findViewById(R.id.tvDeviceIdTitle)
        rainfallCalibrationTitleView = requireView().findViewById(R.id.tvRainfallCalibrationTitle)
        batteryIcon = requireView().findViewById(R.id.ivBat)
        batteryTitleView = requireView().findViewById(R.id.tvBatTitle)
        addressView = requireView().findViewById(R.id.tvDeviceAddress)
        addressTitleView = requireView().findViewById(R.id.tvDeviceAddressTitle)
        dividerView = requireView().findViewById(R.id.viewLine)
        nameLayout = requireView().findViewById(R.id.rlName)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)
        rainfallCalibrationLayout = requireView().findViewById(R.id.rlRainfallCalibration)
        deleteButton = requireView().findViewById(R.id.btnDelete)
        chevron3View = requireView().findViewById(R.id.ivChevron3)
        chevron2View = requireView().findViewById(R.id.ivChevron2)
        chevron1View = requireView().findViewById(R.id.ivChevron1)
        backButton = requireView().findViewById(R.id.btnBack)
        customizationView = requireView().findViewById(R.id.tvCustomization)
        customizationLayout = requireView().findViewById(R.id.rlCustomization)

        setTextFromResult(
            StringResources,
            StringKey.SETTINGS_TITLE,
            titleView
        )
        nameTitleView.text = StringResources.getText(
            StringKey.DEVICE_NAME
        )
        customizationView.text = StringResources.getText(
            StringKey.DEVICE_INTERFACE_CUSTOMIZATION
        )
        deviceIdTitleView.text = StringResources.getText(
            StringKey.DEVICE_ID
        )
        modelTitleView.text = StringResources.getText(
            StringKey.DEVICE_MODEL
        )
        addressTitleView.text = StringResources.getText(
            StringKey.DEVICE_ADDRESS
        )
        batteryTitleView.text = StringResources.getText(StringKey.DEVICE_BAT)
        displacementView.setText(StringResources.getText(StringKey.DEVICE_DISPLACEMENT))
        val porterDuffColorFilter = PorterDuffColorFilter(
            ThemeColors.getColor(appContext,1),
            PorterDuff.Mode.SRC_IN
        )
        deleteButton.colorFilter = porterDuffColorFilter
        nameView.text = subDevice?.displayName
        deviceIdView.text = subDevice?.did
        // The display model wins unless it is an empty string; then the raw model is shown. A null
        // display model is not empty here, so null is shown.
        modelView.text = if (subDevice?.displayModel?.isEmpty() == true) {
            subDevice?.model
        } else {
            subDevice?.displayModel
        }
        addressView.text = subDevice?.addr.toString()
    }

    /**
     * Starts the add-sub-device flow with the first step of the config, so steps must not be
     * empty. Nothing starts if the main device for mid can't be found.
     */
    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        val step = addDeviceConfigBean.steps[0]
        val mainDevice = Business.getMainDevice(mid)
        mainDevice?.apply {
            // The bundle has branch 1, the step and the full config, plus MID, the main device's
            // iotId and the sub-device ID ("0" when there is no sub-device).
            val bundle = CommonUtils.createIntBundle(
                "add_device_branch",
                1
            )
            CommonUtils.putStepAndConfig(
                step,
                bundle,
                "add_device_step",
                "add_device_config",
                addDeviceConfigBean
            )

            bundle.putString("MID", mid)
            bundle.putString("iot_id", iotId)
            bundle.putString("device_id", subDevice?.did ?: "0")
            startActivity(
                QMUIFragmentActivity.intentOf(
                    appContext,
                    SmartConfigActivity::class.java,
                    AddSubDeviceStepFragment::class.java,
                    bundle
                )
            )
        }
    }

    /**
     * 处理首页刷新消息
     *
     * @param msg msg
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Only events that match the mode pair "msg"/"multi" and carry UPDATE_HOME_FRAGMENT cause
        // a redraw.
        if (msg.matchesMode("msg", "multi",
                    )
        ) {
            // 更新首页列表
            if (msg.action === Action.UPDATE_HOME_FRAGMENT) {
                // The refresh waits until the transition animation ends, and then refreshUi reads
                // fresh data from Business.
                runAfterAnimation(Runnable { this.refreshUi() })
            }
        }
    }

    /**
     * Labels are set again on every resume, so they follow the current string resources; the
     * rainfall-correction title is set only here, not in initView.
     */
    override fun onResume() {
        super.onResume()
        mPresenter!!.mView = this
        setTextFromResult(
            StringResources,
            StringKey.SETTINGS_TITLE,
            titleView
        )
        nameTitleView.text = StringResources.getText(StringKey.DEVICE_NAME)
        customizationView.text = StringResources.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        deviceIdTitleView.text = StringResources.getText(StringKey.DEVICE_ID)
        addressTitleView.text = StringResources.getText(StringKey.DEVICE_ADDRESS)
        rainfallCalibrationTitleView.text = StringResources.getText(StringKey.DEVICE_CORRECTION)
        refreshUi()
    }

    /**
     * The passed string is ignored; the name is read back from subDevice.displayName.
     */
    override fun onRenamed(str: String) {
        nameView.text = subDevice?.displayName
    }

    override fun onSubDeviceDeleted() {
        finishSafely()
    }

    /**
     * Set once the closing path has started, so later calls from loadDevices or onSubDeviceDeleted
     * do nothing.
     */
    private var finishing = false
    private fun finishSafely() {
        synchronized(
            finishing as Any
        ) {
            if (!finishing) {
                finishing = true
                // Screens opened from a weather station go back one step: a new thread posts
                // popBackStack to the UI thread, and nothing runs if the fragment has no activity
                // by then. Otherwise the hosting HomGar activity is finished.
                if (fromWeatherStation) {
                    Thread {
                        activity?.runOnUiThread { popBackStack() }
                    }.start()
                } else {
                    val homGarActivity = ReactViewUtils.getHomGarActivity(this)
                    homGarActivity?.finish()
                }
            }
        }
    }

    /**
     * loadDevices runs first, so a device that has gone away closes the screen; the text fields
     * below are still set from whatever subDevice holds.
     */
    private fun refreshUi() {
        loadDevices()
        devicePanel = Business.getSubDevicePanel(Business.deviceList, mid, deviceAddress,1, 0)
        nameView.text = subDevice?.displayName
        deviceIdView.text = subDevice?.did
        addressView.text = subDevice?.addr.toString()
        // Battery codes: while the panel is taken on, 1 shows full, 2 shows low, 3 shows no
        // battery, and any other value or null clears the icon. Otherwise only 3 shows an icon, so
        // bat 2 with isTakeOn false shows nothing.
        if (devicePanel?.isTakeOn == true) {
            when (devicePanel?.bat) {
                1 -> {
                    //满电
                    batteryIcon.setImageResource(R.mipmap.img_full_battery)
                }

                2 -> {
                    //低电
                    batteryIcon.setImageResource(R.mipmap.img_low_battery)
                }

                3 -> {
                    //无电池
                    batteryIcon.setImageResource(R.mipmap.img_no_battery)
                }

                else -> {
                    batteryIcon.setImageDrawable(null)
                }
            }
        } else {
            if (devicePanel?.bat == 3) {
                //无电池
                batteryIcon.setImageResource(R.mipmap.img_no_battery)
            } else {
                batteryIcon.setImageDrawable(null)
            }
        }

        // Same permission rule as the click handlers: delete and the row chevrons are shown only
        // for owner == 1 or rightCode == 1. INVISIBLE keeps their space in the layout.
        if (Business.mHome?.owner != 1
            && Business.mHome?.rightCode != 1
        ) {
            deleteButton.visibility = View.INVISIBLE
            chevron1View.visibility = View.INVISIBLE
            chevron2View.visibility = View.INVISIBLE
            chevron3View.visibility = View.INVISIBLE
        } else {
            deleteButton.visibility = View.VISIBLE
            chevron1View.visibility = View.VISIBLE
            chevron2View.visibility = View.VISIBLE
            chevron3View.visibility = View.VISIBLE
        }
    }

    /**
     * If the main device is missing, the method returns before the sub-device lookup, so subDevice
     * keeps its earlier value. A missing sub-device also closes the screen.
     */
    private fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            finishSafely()
            return
        }
        subDevice = Business.getSubDevice(mid, deviceAddress)
        if (subDevice == null) {
            finishSafely()
        }
    }

    /**
     * Runs before initView, so the first lookup here sets subDevice before the views are filled
     * from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "MID" becomes "" and a missing "addr" becomes 0; requireArguments throws when
        // there are no arguments at all.
        mid = requireArguments().getString("MID", "")
        deviceAddress = requireArguments().getInt("addr")
        //从天气站跳转过来
        fromWeatherStation = requireArguments().getBoolean("from_weather_station")
        // Can already call finishSafely here, before the view exists, when the devices are not
        // found.
        loadDevices()
        // The panel is read again in refreshUi, so the battery icon follows the current panel.
        devicePanel = Business.getSubDevicePanel(Business.deviceList, mid, deviceAddress,1, 0)
    }
}
