/*
 * Shows and edits the settings of one sub-device, identified by the host "MID" and sub-device
 * "addr" fragment arguments. onCreate reads the arguments and loads the host, sub-device and panel
 * from Business. findViews binds the views and fills the fixed labels. onResume and home-update
 * events call refreshStatus, which reloads the devices, sets the battery text and shows or hides
 * the edit controls. Row clicks open other fragments with the same MID and addr, and a missing
 * device or a failed load leads to finishOnce.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import common.ActivityUtils
import common.ToastHolder
import theme.ThemeColors
import app.dialog.MiscUtils
import app.util.ViewUtils
import contract.SettingsView2
import presenter.SettingsPresenter2
import app.ui.bind
import app.text.TextManager
import text.StringKey
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HCS012ARFSettingsFragment : BaseMvpFragment<SettingsPresenter2>(), SettingsView2 {
    /**
     * Host id from the "MID" argument, or an empty string if it is absent. Together with address
     * it keys every Business lookup here.
     */
    private var mid = ""
    /**
     * Sub-device address from the "addr" argument; getInt gives 0 when the key is missing.
     */
    private var address = 0
    private var subDevice: SubDevice? = null
    private var devicePanel: DevicePanel? = null
    private var mainDevice: MainDevice? = null

    /**
     * Set from the "from_weather_station" argument. It decides whether finishOnce pops the back
     * stack or finishes the whole activity.
     */
    private var fromWeatherStation = false
    // 退出点去重：避免多次触发导致重复退出
    private var exitHandled = false

    /**
     * Emptied by clearCache, which onDestroyView calls.
     */
    private val cache = LinkedHashMap<Any, Any>()

    private lateinit var titleView: TextView
    private lateinit var nameView: TextView
    private lateinit var nameTitleView: TextView
    private lateinit var deviceModelTitleView: TextView
    private lateinit var deviceIdView: TextView
    private lateinit var deviceIdTitleView: TextView
    private lateinit var batView: TextView
    private lateinit var batTitleView: TextView
    private lateinit var deviceAddressView: TextView
    private lateinit var deviceAddressTitleView: TextView
    private lateinit var nameLayout: RelativeLayout
    private lateinit var displacementLayout: RelativeLayout
    private lateinit var deleteButton: ImageButton
    private lateinit var chervon3ImageView: ImageView
    private lateinit var chervon2ImageView: ImageView
    private lateinit var chervon1ImageView: ImageView
    private lateinit var backButton: ImageButton
    private lateinit var displacementView: TextView

    private lateinit var customizationView: TextView
    private lateinit var customizationLayout: RelativeLayout

    private lateinit var rainfallCalibrationLayout: RelativeLayout
    private lateinit var rainfallCalibrationTitleView: TextView


    /**
     * Runs before findViews, so subDevice is already loaded when findViews fills the name, model,
     * ID and address.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 接收传参：主机mid + 子设备addr
        mid = requireArguments().getString("MID", "")
        // A missing "addr" key yields address 0, which is then used as is in every lookup.
        address = requireArguments().getInt("addr")
        // An absent key reads as false, which leads finishOnce to finish the activity.
        fromWeatherStation = requireArguments().getBoolean("from_weather_station")

        // 先拉取本地设备缓存
        loadDevices()

        // 子设备状态信息
        devicePanel = Business.getSubDevicePanel(
            Business.deviceList, mid, address, 1, 0
        )
    }

    /**
     * EventBus calls this on the main thread for every EventMsg. Only messages that
     * ViewUtils.isMatch accepts for "msg"/"multi" and that carry UPDATE_HOME_FRAGMENT cause a
     * refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (!ViewUtils.isMatch(msg, "msg", "multi") || msg.action != Action.UPDATE_HOME_FRAGMENT) return
        runOnUiThread { refreshStatus() }
    }

    /**
     * Runs on every return to this page. The presenter view is assigned again, the labels are read
     * again from TextLookup, and refreshStatus reloads the devices.
     */
    override fun onResume() {
        super.onResume()

        // 绑定 Presenter -> View，接收接口返回的刷新回调
        (requirePresenter() as SettingsPresenter2).view = this

        // 标题/各行标签统一从 StringResolver 取文案
        ViewUtils.setStringText(TextManager.TextLookup, StringKey.SENSOR_SETTINGS_TITLE, titleView)
        nameTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        customizationView.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        deviceIdTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        deviceAddressTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ADDRESS)
        rainfallCalibrationTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_CORRECTION)

        // 刷新一次状态
        refreshStatus()
    }

    /**
     * The presenter is created and given this view before any lookups, so that its callbacks, such
     * as setDisplayName and onLoadFailed, reach this fragment. The view fields are then bound from
     * requireView().
     */
    override fun findViews() {
        // MVP：创建 Presenter，并把当前页面作为 view 回填给 Presenter（接口回调会走到 SettingsView2）
        presenter = SettingsPresenter2()
        (requirePresenter() as SettingsPresenter2).view = this

        titleView = requireView().findViewById(R.id.tvTitle)
        nameView = requireView().findViewById(R.id.tvName)
        nameTitleView = requireView().findViewById(R.id.tvNameTitle)
        // A local rather than a field, because only this method writes the model text.
        val deviceModelView: TextView = requireView().findViewById(R.id.tvDeviceModel)

        deviceModelTitleView = requireView().findViewById(R.id.tvDeviceModelTitle)
        deviceIdView = requireView().findViewById(R.id.tvDeviceId)
        deviceIdTitleView = requireView().findViewById(R.id.tvDeviceIdTitle)
        rainfallCalibrationTitleView = requireView().findViewById(R.id.tvRainfallCalibrationTitle)
        batView = requireView().findViewById(R.id.tvBat)
        batTitleView = requireView().findViewById(R.id.tvBatTitle)
        deviceAddressView = requireView().findViewById(R.id.tvDeviceAddress)
        deviceAddressTitleView = requireView().findViewById(R.id.tvDeviceAddressTitle)
        val line: View = requireView().findViewById(R.id.viewLine)
        nameLayout = requireView().findViewById(R.id.rlName)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)
        // 雨量校准入口
        rainfallCalibrationLayout = requireView().findViewById(R.id.rlRainfallCalibration)

        deleteButton = requireView().findViewById(R.id.btnDelete)
        chervon3ImageView = requireView().findViewById(R.id.ivChevron3)
        chervon2ImageView = requireView().findViewById(R.id.ivChevron2)
        chervon1ImageView = requireView().findViewById(R.id.ivChevron1)
        backButton = requireView().findViewById(R.id.btnBack)
        displacementView = requireView().findViewById(R.id.tvDisplacement)

        customizationView = requireView().findViewById(R.id.tvCustomization)
        customizationLayout = requireView().findViewById(R.id.rlCustomization)

        // 刚进入页面：先填入一次静态文案
        ViewUtils.setStringText(TextManager.TextLookup, StringKey.SENSOR_SETTINGS_TITLE, titleView)
        nameTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        customizationView.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        deviceIdTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        deviceModelTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        deviceAddressTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ADDRESS)
        batTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT)
        displacementView.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)

        // 删除按钮着色
        val color = ThemeColors.getColor(hostContext(), 1)
        // SRC_IN keeps the button image's shape and alpha but replaces its colour with the theme
        // colour.
        val mode: PorterDuff.Mode = PorterDuff.Mode.SRC_IN
        val filter = PorterDuffColorFilter(color, mode)
        deleteButton.colorFilter = filter

        // 初始设备名/ID/地址展示
        nameView.text = subDevice?.displayName
        deviceModelView.text = subDevice?.model
        deviceIdView.text = subDevice?.DID
        deviceAddressView.text = subDevice?.addr.toString()
    }

    /**
     * Each row is bound once. Every row except delete first checks that the host's enabled flag is
     * 1; when it is not, the row shows the gateway-disabled toast instead of opening anything.
     */
    override fun initListeners() {
        backButton.bind {
            popBackStack()
        }
        nameLayout.bind {
            // Only a home owner or a user whose rightCode is 1 may rename. Other users' taps do
            // nothing, without a toast.
            if(
                (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
            ) {
                if (mainDevice != null && mainDevice!!.enabled == 1) {
                    val device = subDevice
                    if (device != null) {
                        val builder = EditDialog.DialogBuilder(hostContext())
                        val topic = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                        builder.dialog.input.setText(topic)
                        builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                        builder.build()
                        builder.setDefaultText(device.name ?: "")
                        val label = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
                        // NameConfirmCallback receives this fragment and the current sub-device,
                        // so the rename acts on the device that was loaded when the row was
                        // tapped.
                        builder.setConfirmButton(label, NameConfirmCallback(this, device))
                        builder.dialog.show()
                    }
                } else showToast(StringKey.GATEWAY_DISABLE_HINT)
            }
        }

        // 修改定制风格
        customizationLayout.bind {
            // Same ownership gate as the name row. The style fragment gets the same MID and addr,
            // so it resolves the same sub-device.
            if(
                (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
            ) {
                if (mainDevice != null && mainDevice!!.enabled == 1) {
                    val data = Bundle()
                    data.putString("MID", mid)
                    data.putInt("addr", address)
                    startFragment(HCS012ARFStyleFragment().apply { arguments = data })
                } else showToast(StringKey.GATEWAY_DISABLE_HINT)
            }
        }

        // 雨量校准入口（点击整行进入校准页）
        rainfallCalibrationLayout.bind {
            // Unlike the name, style and displacement rows, this row has no ownership check. Only
            // the host's enabled flag gates it.
            if (mainDevice != null && mainDevice!!.enabled == 1) {
                val data = Bundle()
                data.putString("MID", mid)
                data.putInt("addr", address)
                startFragment(RainfallCorrectionFragment().apply { arguments = data })
            } else {
                showToast(StringKey.GATEWAY_DISABLE_HINT)
            }
        }

        // 位移详情
        displacementLayout.bind {
            if(
                (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)
            ) {
                if (mainDevice != null && mainDevice!!.enabled == 1) {
                    // A null modelCode is looked up as 0. The model that is found travels to the
                    // guide fragment as the "data" parcelable, alongside the host iotId and the
                    // device DID.
                    val model = GlobalModelUtils.findModelByModelCode(subDevice?.modelCode ?: 0)
                    val data = Bundle()
                    data.putString("MID", mid)
                    data.putString("iot_id", mainDevice?.iotId)
                    data.putParcelable("data", model)
                    data.putString("device_id", subDevice?.DID)
                    data.putInt("type", 2)
                    startFragment(AddChildDeviceGuideFragment().apply { arguments = data })

                } else showToast(StringKey.GATEWAY_DISABLE_HINT)
            }
        }

        // 删除入口：弹确认框
        deleteButton.bind {
            // No permission check here. For users who cannot edit, refreshStatus makes this button
            // INVISIBLE, and invisible views receive no taps.
            val builder = HintDialog.DialogBuilder(hostContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, builder)
            val labelConfirm = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            builder.setConfirmButton(labelConfirm, DeleteConfirmCallback(this))
            builder.build().show()
        }
    }

    // 仅在 activityCount > 0 且文案非空时居中显示 Toast，并替换上一个 Toast
    private fun showToast(key: StringKey) {
        // The text is looked up before the check, so an empty translation shows no toast at all.
        val text = TextManager.TextLookup.getText(key)
        if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            ToastHolder.toast = Toast.makeText(HomgarApp.getAppContext(), text, Toast.LENGTH_SHORT)
            ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }
    }

    override val layoutId: Int
        get() = R.layout.fragment_hcs012arf_settings

    override fun onLoadFailed() {
        finishOnce()
    }

    /**
     * The flag is tested and then set inside the block. As a result, only the first call from
     * loadDevices or onLoadFailed leaves the page, and later calls return at once.
     */
    fun finishOnce() {
        // 以标志的装箱值加锁，保证只执行一次
        synchronized(exitHandled) {
            if (exitHandled) return
            exitHandled = true

            if (fromWeatherStation) {
                // The pop is handed from a new thread to runOnUiThread, so popBackStack runs on
                // the UI thread after the current call has finished.
                Thread {
                    runOnUiThread { popBackStack() }
                }.start()
            } else {
                // When no activity is found for this fragment, nothing happens, yet the flag is
                // already set.
                ActivityUtils.findActivity(this)?.finish()
            }
        }
    }

    override fun clearCache() {
        cache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * The host is checked first. If it is missing, subDevice keeps its previous value and
     * finishOnce is called; otherwise a missing sub-device also calls finishOnce.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) { finishOnce(); return }

        subDevice = Business.getSubDevice(mid, address)
        if (subDevice == null) { finishOnce(); return }
    }

    /**
     * Called from onResume and from home-update events. It reloads the devices and the panel so
     * the battery text and edit controls follow the latest data in Business.
     */
    fun refreshStatus() {
        loadDevices()
        devicePanel = Business.getSubDevicePanel(
            Business.deviceList, mid, address, 1, 0
        )
        // When the panel is taken on, bat 0 to 3 maps to none, normal, low and lack; any other
        // value shows none. For example, bat 2 gives the low text and bat 7 gives none.
        if (devicePanel != null && devicePanel!!.isTakeOn) {
            val bat = devicePanel!!.bat
            val value = when (bat) {
                0 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
                1 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NORMAL)
                2 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LOW)
                3 -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_LACK)
                else -> TextManager.TextLookup.getText(StringKey.DEVICE_BAT_NONE)
            }
            batView.text = value
        } else {
            // isTakeOn 为 false：电量=3 展示“缺失”，否则展示“无”
            if (devicePanel != null && devicePanel!!.bat == 3) {
                ViewUtils.setStringText(TextManager.TextLookup, StringKey.DEVICE_BAT_LACK, batView)
            } else {
                ViewUtils.setStringText(TextManager.TextLookup, StringKey.DEVICE_BAT_NONE, batView)
            }
        }

        // 非家庭拥有者且无权限：隐藏删除按钮与箭头
        val editable = Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
        if (editable) {
            deleteButton.visibility = View.VISIBLE
            chervon3ImageView.visibility = View.VISIBLE
            chervon2ImageView.visibility = View.VISIBLE
            chervon1ImageView.visibility = View.VISIBLE
        } else {
            deleteButton.visibility = View.INVISIBLE
            chervon3ImageView.visibility = View.INVISIBLE
            chervon2ImageView.visibility = View.INVISIBLE
            chervon1ImageView.visibility = View.INVISIBLE
        }
    }

    /**
     * Presenter callback for the device name. Example: name "", customerModel "" and model "X"
     * shows "X". A null customerModel gives null text, so the row shows empty.
     */
    override fun setDisplayName(name: String) {
        // 名称为空时展示自定义型号；自定义型号为空串时展示型号
        nameView.text = name.ifEmpty {
            subDevice?.customerModel?.let { model -> model.ifEmpty { subDevice?.model } }
        }
    }
}
