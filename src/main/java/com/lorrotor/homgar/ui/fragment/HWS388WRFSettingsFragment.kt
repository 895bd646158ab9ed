/*
 * Settings screen for one weather-station gateway, keyed by the "MID" fragment argument. onCreate
 * reads that key and loads the main device and the sub-device at address from Business; onResume,
 * refreshViews and dealMsg load them again, and the host activity is finished whenever either
 * lookup returns null. Most rows first check that either permission flag equals 1 and that the
 * main device's enabled field is 1, then open a child fragment with a Bundle carrying "MID" and
 * sometimes "addr". Rename, channel change and delete go through dialogs to SettingsPresenter,
 * whose SettingsView callbacks update the cached mainDevice fields and labels. onResume touches
 * lateinit views, so it depends on findViews having run first.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import org.greenrobot.eventbus.Subscribe
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.device.mvp.SettingsView
import app.dialog.ChannelSelectDialog
import listener.setOnSingleClickListener
import text.StringKey
import app.text.TextManager
import listener.SettingsClickListener
import product.ProductCodes
import app.device.SettingsPresenter
import app.ui.adapter.ViewUtilsKt.matchesMode as matchesMsgType
import support.permissionFlag
import app.dialog.MiscUtils.showHintDialog
import support.sharePermissionFlag
import theme.ThemeColors
import common.ActivityUtils
import common.ToastHolder
import com.lorrotor.homgar.ui.fragment.device.AlarmListFragment
import com.lorrotor.homgar.ui.fragment.device.DeviceCorrectionFragment
import com.lorrotor.homgar.ui.fragment.device.DisplacementDeviceFragment
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRFBacklightFragment
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRFInfoFragment
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRFLanguageFragment
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRF_V7ModuleListFragment
import com.lorrotor.homgar.ui.fragment.device.WarningSettingsFragment

/**
 * HWS388WRF 气象站设置页。
 */
class HWS388WRFSettingsFragment : BaseMvpFragment<SettingsPresenter>(), SettingsView {

    /**
     * Key read from the "MID" argument in onCreate. It is passed to every child fragment, every
     * presenter call and every Business lookup in this class.
     */
    var deviceMid: String = ""
    /**
     * Set by loadDevices from Business.getMainDevice. The rename and channel callbacks write name
     * and recich straight onto this object, so later checks in the click handlers see the new
     * values.
     */
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    /**
     * Sub-device address used by loadDevices and passed as "addr" to the warning, correction and
     * panel pages.
     */
    var address: Int = 1

    /**
     * All views below are lateinit and are bound in findViews, so reading one before findViews
     * runs throws UninitializedPropertyAccessException.
     */
    lateinit var tvTitle: TextView
    lateinit var btnBack: ImageButton
    lateinit var btnDelete: ImageButton
    lateinit var rlDisplacement: RelativeLayout
    lateinit var rlName: RelativeLayout
    lateinit var tvNameTitle: TextView
    lateinit var tvName: TextView
    lateinit var rlCustomization: RelativeLayout
    lateinit var tvCustomization: TextView
    lateinit var rlInfo: RelativeLayout
    lateinit var tvInfo: TextView
    lateinit var rlLanguage: RelativeLayout
    lateinit var tvLanguageTitle: TextView
    lateinit var tvLanguage: TextView
    lateinit var rlBacklight: RelativeLayout
    lateinit var tvBacklightTitle: TextView
    lateinit var rlAlarm: RelativeLayout
    lateinit var tvAlarmTitle: TextView
    lateinit var rlWarning: RelativeLayout
    lateinit var tvWarningTitle: TextView
    lateinit var rlCorrection: RelativeLayout
    lateinit var tvCorrectionTitle: TextView
    lateinit var rlLocSensor: RelativeLayout
    lateinit var tvLocSensorTitle: TextView
    lateinit var llLocSettings: LinearLayout
    lateinit var rlLocPanel: RelativeLayout
    lateinit var tvLocPanelTitle: TextView
    lateinit var rlExternalSensor: RelativeLayout
    lateinit var tvExternalSensorTitle: TextView
    lateinit var tvDisplacement: TextView
    lateinit var rlReciCH: RelativeLayout
    lateinit var tvReciCHTitle: TextView
    lateinit var tvReciCH: TextView
    /**
     * The twelve chevrons are shown or hidden as one group in onResume, based on the permission
     * flags.
     */
    lateinit var ivChevron1: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron3: ImageView
    lateinit var ivChevron4: ImageView
    lateinit var ivChevron5: ImageView
    lateinit var ivChevron6: ImageView
    lateinit var ivChevron7: ImageView
    lateinit var ivChevron8: ImageView
    lateinit var ivChevron9: ImageView
    lateinit var ivChevron10: ImageView
    lateinit var ivChevron11: ImageView
    lateinit var ivChevron12: ImageView

    override fun getLayoutId(): Int = R.layout.fragment_hws388wrf_settings

    override fun findViews() {
        // The presenter is created here, together with the views, and is given this fragment as
        // its view. onResume attaches the view again on each resume.
        presenter = SettingsPresenter()
        presenter.view = this

        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnDelete = requireView().findViewById(R.id.btnDelete)
        rlDisplacement = requireView().findViewById<View>(R.id.rlDisplacement) as RelativeLayout
        rlName = requireView().findViewById<View>(R.id.rlName) as RelativeLayout
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvName = requireView().findViewById(R.id.tvName)
        rlCustomization = requireView().findViewById<View>(R.id.rlCustomization) as RelativeLayout
        tvCustomization = requireView().findViewById(R.id.tvCustomization)
        rlInfo = requireView().findViewById<View>(R.id.rlInfo) as RelativeLayout
        tvInfo = requireView().findViewById(R.id.tvInfo)
        rlLanguage = requireView().findViewById<View>(R.id.rlLanguage) as RelativeLayout
        tvLanguageTitle = requireView().findViewById(R.id.tvLanguageTitle)
        tvLanguage = requireView().findViewById(R.id.tvLanguage)
        rlBacklight = requireView().findViewById<View>(R.id.rlBacklight) as RelativeLayout
        tvBacklightTitle = requireView().findViewById(R.id.tvBacklightTitle)
        rlAlarm = requireView().findViewById<View>(R.id.rlAlarm) as RelativeLayout
        tvAlarmTitle = requireView().findViewById(R.id.tvAlarmTitle)
        rlWarning = requireView().findViewById<View>(R.id.rlWarning) as RelativeLayout
        tvWarningTitle = requireView().findViewById(R.id.tvWarningTitle)
        rlCorrection = requireView().findViewById<View>(R.id.rlCorrection) as RelativeLayout
        tvCorrectionTitle = requireView().findViewById(R.id.tvCorrectionTitle)
        rlLocSensor = requireView().findViewById<View>(R.id.rlLocSensor) as RelativeLayout
        tvLocSensorTitle = requireView().findViewById(R.id.tvLocSensorTitle)
        llLocSettings = requireView().findViewById<View>(R.id.llLocSettings) as LinearLayout
        rlLocPanel = requireView().findViewById<View>(R.id.rlLocPanel) as RelativeLayout
        tvLocPanelTitle = requireView().findViewById(R.id.tvLocPanelTitle)
        rlExternalSensor = requireView().findViewById<View>(R.id.rlExternalSensor) as RelativeLayout
        tvExternalSensorTitle = requireView().findViewById(R.id.tvExternalSensorTitle)
        tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        rlReciCH = requireView().findViewById<View>(R.id.rlReciCH) as RelativeLayout
        tvReciCHTitle = requireView().findViewById(R.id.tvReciCHTitle)
        tvReciCH = requireView().findViewById(R.id.tvReciCH)

        // The chevrons are bound one by one because onResume changes the visibility of each one
        // separately.
        ivChevron1 = requireView().findViewById<View>(R.id.ivChevron1) as ImageView
        ivChevron2 = requireView().findViewById<View>(R.id.ivChevron2) as ImageView
        ivChevron3 = requireView().findViewById<View>(R.id.ivChevron3) as ImageView
        ivChevron4 = requireView().findViewById<View>(R.id.ivChevron4) as ImageView
        ivChevron5 = requireView().findViewById<View>(R.id.ivChevron5) as ImageView
        ivChevron6 = requireView().findViewById<View>(R.id.ivChevron6) as ImageView
        ivChevron7 = requireView().findViewById<View>(R.id.ivChevron7) as ImageView
        ivChevron8 = requireView().findViewById<View>(R.id.ivChevron8) as ImageView
        ivChevron9 = requireView().findViewById<View>(R.id.ivChevron9) as ImageView
        ivChevron10 = requireView().findViewById<View>(R.id.ivChevron10) as ImageView
        ivChevron11 = requireView().findViewById<View>(R.id.ivChevron11) as ImageView
        ivChevron12 = requireView().findViewById<View>(R.id.ivChevron12) as ImageView

        // 删除按钮染色
        val themeColor = ThemeColors.getColor(hostContext(), 1)
        // SRC_IN keeps the icon's alpha shape but replaces its color with the theme color, so the
        // whole delete icon takes that one color.
        val colorFilter = PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN)
        btnDelete.colorFilter = colorFilter

        // 文本赋值
        tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_SETTINGS_TITLE)
        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        tvCustomization.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvInfo.text = TextManager.TextLookup.getText(StringKey.DEVICE_INFORMATION)
        tvLanguageTitle.text = TextManager.TextLookup.getText(StringKey.LCD_LANGUAGE)
        tvBacklightTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_BACKLIGHT_OPTIONS)
        tvAlarmTitle.text = TextManager.TextLookup.getText(StringKey.ALARM_TITLE)
        tvWarningTitle.text = TextManager.TextLookup.getText(StringKey.SENSOR_WARNING_SETTINGS)
        tvCorrectionTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_CORRECTION)
        tvLocSensorTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NATIVE_SENSOR)
        tvLocPanelTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_PANEL_SETTINGS)
        tvExternalSensorTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_EXTERNAL_SENSOR)
        tvReciCHTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_RECEIVE_CHANNEL)
        tvDisplacement.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
    }

    /**
     * Most rows follow one pattern: a silent return unless either permission flag is 1, then a
     * toast and return if mainDevice.enabled is not 1, and otherwise a child fragment opened with
     * a "MID" Bundle. Info, backlight, external sensor, displacement, local sensor and delete each
     * differ from this, as noted at their handlers.
     */
    override fun bindListeners() {
        btnBack.setOnSingleClickListener {
            popBackStack()
        }

        rlName.setOnSingleClickListener {
            // Either flag equal to 1 is enough. When neither is 1, the tap does nothing and shows
            // no hint.
            if (permissionFlag(Business) == 1 || sharePermissionFlag(Business) == 1) {
                val device = mainDevice!!
                // Any enabled value other than 1 blocks the rename and shows the gateway-disabled
                // hint instead.
                if (device.enabled != 1) {
                    val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    // The toast appears only when the app counts at least one activity and the
                    // looked-up hint text is not empty.
                    if (HomgarApp.instance().activityCount > 0 && msg.isNotEmpty()) {
                        // The previous shared toast is cancelled first, so repeated taps replace
                        // the hint instead of queueing several.
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.context(), msg, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return@setOnSingleClickListener
                }
                val builder = EditDialog.DialogBuilder(hostContext())
                builder.dialog.tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                builder.create()
                // The current name is put in only after create(); an empty name keeps the dialog open.
                builder.setContent(mainDevice!!.name)
                builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { dialog, name ->
                    if (name.isNotEmpty()) {
                        // The new name reaches the page through onRenamed, which updates both the
                        // cached mainDevice and tvName.
                        presenter.renameMainDevice(deviceMid, name)
                        dialog.dismiss()
                    }
                }
                builder.dialog.show()
            }
        }

        rlCustomization.setOnSingleClickListener {
            if (permissionFlag(Business) == 1 || sharePermissionFlag(Business) == 1) {
                val device = mainDevice!!
                if (device.enabled != 1) {
                    val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.instance().activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.context(), msg, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return@setOnSingleClickListener
                }
                val bundle = Bundle()
                bundle.putString("MID", deviceMid)
                val frag = HWS388WRFStyleFragment()
                frag.arguments = bundle
                startFragment(frag)
            }
        }

        // The info page has no permission or enabled check, so any user can open it, even when the
        // device is disabled.
        rlInfo.setOnSingleClickListener {
            val bundle = Bundle()
            bundle.putString("MID", deviceMid)
            val frag = HWS388WRFInfoFragment().apply { arguments = bundle }
            startFragment(frag)
        }

        rlLanguage.setOnSingleClickListener {
            if (permissionFlag(Business) == 1 || sharePermissionFlag(Business) == 1) {
                val device = mainDevice!!
                if (device.enabled != 1) {
                    val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.instance().activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.context(), msg, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return@setOnSingleClickListener
                }
                val bundle = Bundle()
                bundle.putString("MID", deviceMid)
                val frag = HWS388WRFLanguageFragment()
                frag.arguments = bundle
                startFragment(frag)
            }
        }

        // The backlight row checks only enabled. It has no permission check, so users without
        // either flag can still open it.
        rlBacklight.setOnSingleClickListener {
            val device = mainDevice!!
            if (device.enabled != 1) {
                val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.instance().activityCount > 0 && msg.isNotEmpty()) {
                    ToastHolder.toast?.cancel()
                    ToastHolder.toast = Toast.makeText(HomgarApp.context(), msg, Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
                return@setOnSingleClickListener
            }
            val bundle = Bundle()
            bundle.putString("MID", deviceMid)
            val frag = HWS388WRFBacklightFragment()
            frag.arguments = bundle
            startFragment(frag)
        }

        rlAlarm.setOnSingleClickListener {
            if (permissionFlag(Business) == 1 || sharePermissionFlag(Business) == 1) {
                val device = mainDevice!!
                if (device.enabled != 1) {
                    val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.instance().activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.context(), msg, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return@setOnSingleClickListener
                }
                val bundle = Bundle()
                bundle.putString("MID", deviceMid)
                val frag = AlarmListFragment()
                frag.arguments = bundle
                startFragment(frag)
            }
        }

        rlWarning.setOnSingleClickListener {
            if (permissionFlag(Business) == 1 || sharePermissionFlag(Business) == 1) {
                val device = mainDevice!!
                if (device.enabled != 1) {
                    val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.instance().activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.context(), msg, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return@setOnSingleClickListener
                }
                val bundle = Bundle()
                bundle.putString("MID", deviceMid)
                // Both the warning page and the correction page get the sub-device address as
                // "addr", along with the MID.
                bundle.putInt("addr", address)
                val frag = WarningSettingsFragment()
                frag.arguments = bundle
                startFragment(frag)
            }
        }

        rlCorrection.setOnSingleClickListener {
            if (permissionFlag(Business) == 1 || sharePermissionFlag(Business) == 1) {
                val device = mainDevice!!
                if (device.enabled != 1) {
                    val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.instance().activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.context(), msg, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return@setOnSingleClickListener
                }
                val bundle = Bundle()
                bundle.putString("MID", deviceMid)
                bundle.putInt("addr", address)
                val frag = DeviceCorrectionFragment()
                frag.arguments = bundle
                startFragment(frag)
            }
        }

        // This row uses a plain setOnClickListener with a listener object instead of a
        // single-click lambda. The permission and enabled checks written in this class are not
        // applied here.
        rlLocSensor.setOnClickListener(SettingsClickListener(this, 1))

        rlLocPanel.setOnSingleClickListener {
            if (permissionFlag(Business) == 1 || sharePermissionFlag(Business) == 1) {
                val device = mainDevice!!
                if (device.enabled != 1) {
                    val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.instance().activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.context(), msg, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return@setOnSingleClickListener
                }
                // The panel page gets the first module of the sub-device, the address, the MID and
                // "type" 1. An empty module list throws IndexOutOfBoundsException at modules[0];
                // it is caught and printed, so the tap does nothing.
                try {
                    val modules: ArrayList<ModuleBean> = subDevice!!.weatherStationModules
                    val bundle = Bundle()
                    bundle.putParcelable("data", modules[0])
                    bundle.putInt("addr", address)
                    bundle.putString("MID", deviceMid)
                    bundle.putInt("type", 1)
                    val frag = HWS388WRFModuleStyleFragment()
                    frag.arguments = bundle
                    startFragment(frag)
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }
        }

        rlExternalSensor.setOnSingleClickListener {
            // The external-sensor row checks only the permission flags, not enabled.
            if (permissionFlag(Business) != 1 && sharePermissionFlag(Business) != 1) return@setOnSingleClickListener
            val bundle = Bundle()
            bundle.putString("MID", deviceMid)
            // The model is read fresh from Business at sub address 1, not from the cached
            // subDevice. For example, a sub-device whose modelCode equals the V7 code opens the V7
            // list, while a different code or a null sub-device opens the generic list.
            val sub = Business.getSubDevice(deviceMid, 1)
            val frag = if (sub?.modelCode == ProductCodes.HWS388WRF_V7.code) {
                HWS388WRF_V7ModuleListFragment().apply { arguments = bundle }
            } else {
                HWS388WRFModuleListFragment().apply { arguments = bundle }
            }
            startFragment(frag)
        }

        // The channel dialog starts on the current recich. Picking that same channel does nothing;
        // any other channel needs the hint dialog's confirmation before setReceiveChannel is
        // called.
        rlReciCH.setOnSingleClickListener {
            if (permissionFlag(Business) == 1 || sharePermissionFlag(Business) == 1) {
                val device = mainDevice!!
                if (device.enabled != 1) {
                    val msg = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.instance().activityCount > 0 && msg.isNotEmpty()) {
                        ToastHolder.toast?.cancel()
                        ToastHolder.toast = Toast.makeText(HomgarApp.context(), msg, Toast.LENGTH_SHORT)
                        ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.toast?.show()
                    }
                    return@setOnSingleClickListener
                }
                // A channel other than the current one is sent after a confirmation, and the page is
                // updated in onReceiveChannelChanged.
                ChannelSelectDialog(hostContext(), device.recich) { channel ->
                    if (channel != device.recich) {
                        val builder = HintDialog.DialogBuilder(hostContext())
                        showHintDialog(TextManager.TextLookup, StringKey.DEVICE_CHANNEL_HINT, builder)
                        builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT)) {
                            // The channel is not written to the cache here. The cached recich and
                            // the label change only when onReceiveChannelChanged is called.
                            presenter.setReceiveChannel(deviceMid, channel)
                        }
                        builder.create(false).show()
                    }
                }.show()
            }
        }

        rlDisplacement.setOnSingleClickListener {
            // Displacement checks only the permission flags. A null mainDevice sends an empty
            // iot_id instead of throwing.
            if (permissionFlag(Business) != 1 && sharePermissionFlag(Business) != 1) return@setOnSingleClickListener
            val bundle = Bundle()
            bundle.putString("MID", deviceMid)
            val iotId = mainDevice?.iotId ?: ""
            bundle.putString("iot_id", iotId)
            val frag = DisplacementDeviceFragment().apply { arguments = bundle }
            startFragment(frag)
        }

        // This handler has no permission check of its own. onResume hides btnDelete when neither
        // flag is 1, so the button cannot be tapped in that case.
        btnDelete.setOnSingleClickListener {
            val builder = HintDialog.DialogBuilder(hostContext())
            showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, builder)
            builder.setPositiveButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            ) { dialog ->
                dialog.dismiss()
                // The dialog is dismissed before the delete request is sent. The page does not
                // close here; it closes only when onSubDeviceDeleted finishes the activity.
                presenter.deleteMainDevice(deviceMid)
            }
            builder.create().show()
        }
    }

    /**
     * EventBus subscriber. Only events that match the "msg"/"multi" check and carry
     * UPDATE_HOME_FRAGMENT pass through.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (!(matchesMsgType(msg, "msg", "multi"))
            || msg.action != Action.UPDATE_HOME_FRAGMENT
        ) {
            return
        }
        // This reloads the cached devices but does not redraw the labels. The texts catch up on
        // the next refreshViews, from onResume or onRefresh.
        loadDevices()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The MID must be read before loadDevices runs, because every lookup uses it. A missing
        // "MID" key gives the empty default, and missing arguments make requireArguments throw.
        deviceMid = requireArguments().getString("MID", "")
        // This can already finish the host activity in onCreate if Business has no matching main
        // device or sub-device.
        loadDevices()
    }

    override fun onResume() {
        super.onResume()
        // The presenter's view is set again on every resume, so callbacks go back to this fragment
        // after it returns to the foreground.
        presenter.view = this
        // The permission flags are read again on every resume, so a permission change made
        // elsewhere shows up in the chevrons and the delete button when the user comes back.
        if (permissionFlag(Business) == 1 || sharePermissionFlag(Business) == 1) {
            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            ivChevron4.visibility = View.VISIBLE
            ivChevron5.visibility = View.VISIBLE
            ivChevron6.visibility = View.VISIBLE
            ivChevron7.visibility = View.VISIBLE
            ivChevron8.visibility = View.VISIBLE
            ivChevron9.visibility = View.VISIBLE
            ivChevron10.visibility = View.VISIBLE
            ivChevron11.visibility = View.VISIBLE
            ivChevron12.visibility = View.VISIBLE
            btnDelete.visibility = View.VISIBLE
        } else {
            ivChevron1.visibility = View.GONE
            ivChevron2.visibility = View.GONE
            ivChevron3.visibility = View.GONE
            ivChevron4.visibility = View.GONE
            ivChevron5.visibility = View.GONE
            ivChevron6.visibility = View.GONE
            ivChevron7.visibility = View.GONE
            ivChevron8.visibility = View.GONE
            ivChevron9.visibility = View.GONE
            ivChevron10.visibility = View.GONE
            ivChevron11.visibility = View.GONE
            ivChevron12.visibility = View.GONE
            btnDelete.visibility = View.GONE
        }
        // refreshViews reloads from Business before drawing, so labels reflect changes made in the
        // child pages.
        refreshViews()
    }

    /** 从 Business 重新读取 mainDevice/subDevice。 */
    fun loadDevices() {
        // When the main device is missing, the activity is finished and the method returns before
        // the sub-device lookup. subDevice keeps whatever value it held before.
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        // A missing sub-device also finishes the activity, but mainDevice stays set, so callers
        // must check both fields.
        val extDevice = Business.getSubDevice(deviceMid, address)
        subDevice = extDevice
        if (extDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
        }
    }

    /** 刷新名称/语言/频道文本。 */
    fun refreshViews() {
        // The devices are reloaded first so the labels match Business rather than an older cache.
        loadDevices()
        // If either lookup failed, the activity is already being finished, and the labels are left
        // as they were.
        if (mainDevice == null || subDevice == null) return
        val name = mainDevice?.name
        // Display name rules: a non-empty name is used as is. An empty name falls back to
        // customerModel, or to model (or an empty string) when customerModel is empty. For
        // example, name "", customerModel "", model "X" shows "X". A null name or a null
        // customerModel leaves tvName with null text.
        val displayName = if (name != null && name.isEmpty()) {
            mainDevice?.customerModel?.let { if (it.isEmpty()) mainDevice?.model ?: "" else it }
        } else {
            name
        }
        tvName.text = displayName

        val language = subDevice!!.weatherSensorLanguage
        // Codes 0 to 6 map to fixed language names, and any other value falls back to English. For
        // example, 4 shows "Español" and 9 shows "English".
        when (language) {
            0 -> tvLanguage.text = "English"
            1 -> tvLanguage.text = "français"
            2 -> tvLanguage.text = "Deutsche"
            3 -> tvLanguage.text = "italiano"
            4 -> tvLanguage.text = "Español"
            5 -> tvLanguage.text = "dansk"
            6 -> tvLanguage.text = "Nederlands"
            else -> tvLanguage.text = "English"
        }

        // The label is the looked-up channel word, a space, then recich. For example, recich 3
        // gives "<channel word> 3".
        tvReciCH.text = TextManager.TextLookup.getText(StringKey.DEVICE_CHANNEL) + " " + mainDevice!!.recich
    }

    /**
     * SettingsView 回调：更新接收频道。
     */
    override fun onReceiveChannelChanged(channel: Int) {
        // Updating the cache makes the next ChannelSelectDialog open on the new channel and use it
        // for the same-channel check.
        mainDevice!!.recich = channel
        tvReciCH.text = TextManager.TextLookup.getText(StringKey.DEVICE_CHANNEL) + " " + channel
    }

    /**
     * SettingsView 回调：名称已更新。
     */
    override fun onRenamed(newName: String) {
        // The cached name is updated so the rename dialog shows the new name next time and
        // refreshViews uses it as the display name.
        mainDevice!!.name = newName
        tvName.text = newName
    }

    /** SettingsView 回调：关闭页面。 */
    override fun onSubDeviceDeleted() {
        // Finishing the host activity closes this page along with any fragments stacked in that
        // activity.
        ActivityUtils.findActivity(this)?.finish()
    }

    /**
     * Same effect as refreshViews: it reloads from Business and redraws the name, language and
     * channel labels.
     */
    fun onRefresh() {
        refreshViews()
    }

    fun onEmpty() {
        // no-op
    }

    /**
     * No progress indicator is shown while presenter calls are running.
     */
    override fun showLoading() {
        // no-op
    }

    override fun hideLoading() {
        // no-op
    }
}
