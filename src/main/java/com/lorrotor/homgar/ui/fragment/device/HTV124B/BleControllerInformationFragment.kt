/*
 * Shows the information page for one Bluetooth sub-device of a main device: ID, model, address,
 * signal strength, battery, MAC and firmware version, and starts firmware checks and upgrades
 * through BleControllerPresenter. onCreate reads the MID and addr arguments, initViews binds the
 * views and runs the first refreshDeviceInfo, and onResume attaches this view to the presenter,
 * sets the localized titles and may start a version check. The presenter answers through
 * showFirmwareVersion and onUpgradeStatus, and an UPDATE_HOME_FRAGMENT event also triggers a
 * refresh. The bleUpdating and lastSoftVer fields carry upgrade progress from one refresh to the
 * next, and most methods branch on whether the main device's modelCode is 0.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

import app.dialog.MiscUtils
import app.ui.adapter.ViewUtilsKt
import listener.bindClick
import contract.BleControllerView
import theme.ThemeColors
import app.text.TextManager
import text.StringKey
import presenter.BleControllerPresenter
import org.greenrobot.eventbus.Subscribe
import common.ToastHolder

import org.greenrobot.eventbus.ThreadMode

/**
 * Implements BleControllerView so the presenter can report version-check and upgrade results back
 * to this page.
 */
class BleControllerInformationFragment: BaseMvpFragment<BleControllerPresenter>(), BleControllerView {

    companion object {
        const val ZERO = 0
    }

    /**
     * All lateinit views are assigned in initViews; touching them before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var deviceIdView: TextView

    private lateinit var deviceModelView: TextView

    private lateinit var rssiView: TextView

    private lateinit var firmwareVerView: TextView
    private lateinit var batteryImage: ImageView
    private lateinit var macView: TextView

    private lateinit var updateHintView: TextView
    private lateinit var titleView: TextView
    private lateinit var deviceIdTitleView: TextView
    private lateinit var deviceModelTitleView: TextView
    private lateinit var macTitleView: TextView
    private lateinit var batteryTitleView: TextView
    private lateinit var rssiTitleView: TextView
    private lateinit var firmwareVerTitleView: TextView
    private lateinit var deviceAddressTitleView: TextView
    private lateinit var deviceAddressView: TextView
    private lateinit var backButton: ImageButton
    private lateinit var firmwareVerLayout: ConstraintLayout
    private lateinit var firmwareNeedUpgradeImage: ImageView
    private lateinit var firmwareVerImage: ImageView

    /**
     * Set to true by upgrade status 0 or 2, and to false by status 1 or an unknown status.
     * refreshDeviceInfo also clears it once the version changes. It picks the link text and
     * decides whether tapping the firmware row restarts the upgrade or only checks the version.
     */
    private var bleUpdating = false
    /**
     * Set only on the non-zero modelCode path and only for an owner or a user with rightCode 1.
     * This gives the next refresh a baseline to compare against.
     */
    private var lastSoftVer: String? = null

    /**
     * Both keys come from the fragment arguments in onCreate and identify the device in every
     * Business and presenter call.
     */
    private var deviceMid: String = ""
    private var deviceAddr: Int = 0

    /**
     * Cached by refreshDeviceInfo and fetched again on each refresh. The click listener and
     * onResume read these cached values rather than querying Business themselves.
     */
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    private var subDevicePanel: DevicePanel? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_ble_controller_settings_info
    }

    /**
     * Reloads the device records from Business and writes them into the views. It then sets the
     * firmware row, and for permitted users on the non-zero modelCode path it sets the update link
     * as well. It is called from initViews, after each upgrade status and on the home update
     * event.
     */
    private fun refreshDeviceInfo() {
        mainDevice = Business.getMainDevice(deviceMid)
        subDevice = Business.getSubDevice(deviceMid, deviceAddr)
        subDevicePanel = Business.getSubDevicePanel(Business.getDeviceList(), deviceMid, deviceAddr, 1, 0)

        // The update is considered finished once the reported software version changes
        if (bleUpdating) {
            // Example: with lastSoftVer "1.2", a refresh that reads softVer "1.3" sets this to
            // false, while reading "1.2" again keeps it true.
            bleUpdating = lastSoftVer == subDevice?.softVer
        }

        deviceIdView.text = subDevice?.did
        // An empty displayModel falls back to model, or to "" if that is null. A null displayModel
        // skips run, so the text becomes null.
        deviceModelView.text = subDevice?.displayModel?.run {
            if(isEmpty()) {
                subDevice?.model ?: ""
            } else {
                this
            }
        }
        deviceAddressView.text = subDevice?.addr.toString()

        // The main device is wrapped in a one-element list so the panel lookup searches only this
        // device.
        val mainDevicePanel = mainDevice?.let { Business.getMainDevicePanel(arrayOf(it).toList(), deviceMid) }

        // Live signal and battery are shown only when both the main device panel and the
        // sub-device panel report isTakeOn. Otherwise the signal shows "--".
        if(mainDevicePanel != null && mainDevicePanel.isTakeOn && subDevicePanel != null && subDevicePanel!!.isTakeOn) {
            val rssi = subDevicePanel?.run {
                // Example: rssi -67 with phy 2 gives "-67dBm@2M PHY". A phy value other than 1, 2
                // or 3 leaves just "-67dBm".
                var key = this.rssi.toString() + "dBm"
                when(this.phy) {
                    1 -> {
                        key = "$key@1M PHY"
                    }
                    2 -> {
                        key = "$key@2M PHY"
                    }
                    3 -> {
                        key = "$key@Coded PHY"
                    }
                }
                key
            }
            rssiView.text = rssi
            // Codes 1, 2 and 3 select the full, low and empty battery images. Code 0 and any other
            // value clear the image.
            when(subDevicePanel?.bat) {
                0 -> {
                    batteryImage.setImageDrawable(null)
                }
                1 -> {
                    batteryImage.setImageResource(R.mipmap.img_full_battery)
                }
                2 -> {
                    batteryImage.setImageResource(R.mipmap.img_low_battery)
                }
                3 -> {
                    batteryImage.setImageResource(R.mipmap.img_no_battery)
                }
                else -> {
                    batteryImage.setImageDrawable(null)
                }
            }
        } else {
            rssiView.text = "--"
            // While the device is offline, the only battery state still drawn is code 3.
            if(subDevicePanel != null && subDevicePanel!!.bat == 3) {
                batteryImage.setImageResource(R.mipmap.img_no_battery)
            } else {
                batteryImage.setImageDrawable(null)
            }
        }

        subDevice?.let { subDevice ->
            if(subDevice.mac != null) {
                val mac = subDevice.mac!!
                // A MAC that already has colons is shown as given, and any length other than 12 is
                // also shown raw. A null MAC leaves the previous text in place.
                if(mac.indexOf(":") > -1) {
                    macView.text = mac
                } else if(mac.length == 12) {
                    // A bare 12-digit MAC is shown byte-reversed and colon-separated
                    val s1 = mac.substring(10)
                    // Example: "A1B2C3D4E5F6" is shown as "F6:E5:D4:C3:B2:A1".
                    val s2 = mac.substring(8, 10)
                    val s3 = mac.substring(6, 8)
                    val s4 = mac.substring(4, 6)
                    val s5 = mac.substring(2, 4)
                    val s6 = mac.substring(0, 2)
                    macView.text = "$s1:$s2:$s3:$s4:$s5:$s6"
                } else {
                    macView.text = mac
                }
            }

        }

        // For modelCode 0 the firmware row shows a fixed hint and an arrow image, and the update
        // link is hidden. The early return skips lastSoftVer and the link, so version results for
        // this kind reach the row through showFirmwareVersion instead.
        if(mainDevice != null && mainDevice!!.modelCode == 0) {
            updateHintView.visibility = View.GONE
            firmwareVerImage.visibility = View.VISIBLE
            ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.VERSION_NO_UPDATE_HINT, firmwareVerView)
            return
        } else {
            firmwareVerImage.visibility = View.GONE
            firmwareVerView.text = "V" + subDevice?.softVer
        }

        // Only the home owner, or a user with rightCode 1, gets the update link. Other users see
        // the version only, and updateHintView keeps whatever visibility it had.
        if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) return
        lastSoftVer = subDevice?.softVer

        // The link reads as "updating" while bleUpdating is set, and as "check for updates"
        // otherwise.
        val spannableBuilder = if (bleUpdating) {
            SpannableStringBuilder(TextManager.TextLookup.getText(StringKey.BLE_UPDATING_TEXT))
        } else {
            SpannableStringBuilder(TextManager.TextLookup.getText(StringKey.ABOUT_CHECK_UPDATES))
        }.apply {
            // A 1.0f RelativeSizeSpan leaves the size unchanged and serves only as a hook for
            // updateDrawState. The whole text is drawn underlined in theme color 1 so it looks
            // like a link.
            setSpan(object : RelativeSizeSpan(1.0f) {
                override fun updateDrawState(tp: TextPaint) {
                    super.updateDrawState(tp)
                    tp.color = ThemeColors.resolveColor(getAttachedContext(), 1)
                    tp.isUnderlineText = true
                }
            }, 0, this.length, 0)
        }
        updateHintView.text = spannableBuilder
        updateHintView.visibility = View.VISIBLE
    }

    /**
     * Treats a non-empty version as an available update. For modelCode 0 it marks the firmware row
     * with a red hint and an upgrade image. For other models it offers an upgrade dialog, or shows
     * a "no upgrade" toast when version is empty.
     */
    override fun showFirmwareVersion(version: String, hwVersion: String?) {
        if(mainDevice != null && mainDevice!!.modelCode == 0) {
            updateHintView.visibility = View.GONE
            firmwareVerImage.visibility = View.VISIBLE
            if(version.isNotEmpty()) {
                firmwareNeedUpgradeImage.visibility = View.VISIBLE
                firmwareVerView.setText(TextManager.TextLookup.getText(StringKey.VERSION_UPDATES_HINT))
                val textColor = Color.parseColor("#F53F3F")
                firmwareVerView.setTextColor(textColor)
            } else {
                firmwareNeedUpgradeImage.visibility = View.GONE
                ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.VERSION_NO_UPDATE_HINT, firmwareVerView)
                firmwareVerView.setTextColor(resources.getColor(R.color.text_port_gray))
            }
        } else {
            if(version.isNotEmpty()) {
                // Confirming the dialog starts the upgrade. Progress then arrives through
                // onUpgradeStatus.
                val builder = HintDialog.DialogBuilder(getAttachedContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEVICE_NEW_FIRMWARE, builder)
                builder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                    requirePresenter().startFirmwareUpgrade(deviceAddr, deviceMid)
                }
                val dialog = builder.create()
                dialog.show()
            } else {
                val hint = TextManager.TextLookup.getText(StringKey.APP_NO_UPGRADE)
                // Every toast in this class follows this pattern. It is shown only while the app
                // has at least one activity and the text is non-empty, and it cancels the shared
                // ToastHolder toast first so new messages replace old ones instead of queueing.
                if(HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    ToastHolder.current = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
        }
    }

    /**
     * Runs on the main thread because it writes to views. Only UPDATE_HOME_FRAGMENT triggers a
     * refresh, and every other action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(eventMsg: EventMsg) {
        when (eventMsg.action) {
            Action.UPDATE_HOME_FRAGMENT -> {
                refreshDeviceInfo()
            }
            else -> {}
        }
    }

    /**
     * Maps presenter status codes to toasts and to bleUpdating. Codes 0 and 2 set it, codes 1 and
     * unknown codes clear it, and codes 3, 4 and null leave it unchanged. A refresh follows in
     * every case.
     */
    override fun onUpgradeStatus(status: Int?, progress: Int?) {
        when(status) {
            0 -> {
                val hint = TextManager.TextLookup.getText(StringKey.SUBDEVICE_SETTINGS_DO_UPDATE_SUC)
                if(HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    ToastHolder.current = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_LONG)
                    ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
                bleUpdating = true
            }
            1 -> {
                bleUpdating = false
                val hint = TextManager.TextLookup.getText(StringKey.APP_NO_UPGRADE)
                if(HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    ToastHolder.current = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_LONG)
                    ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
            2 -> {
                bleUpdating = true
                // Negative progress means the firmware is still being downloaded
                val hint = if (progress == null) {
                    TextManager.TextLookup.getText(StringKey.BLE_UPDATING_TEXT)
                } else {
                    if (progress >= 0) {
                        TextManager.TextLookup.getText(StringKey.BLE_UPDATING_UPGARDE_TEXT).replace("[progress]", "$progress%")
                    } else {
                        TextManager.TextLookup.getText(StringKey.BLE_UPDATING_DOWNLOAD_TEXT).replace("[progress]", "${Math.abs(progress)}%")
                    }
                }
                if(HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    ToastHolder.current = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_LONG)
                    ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
            3 -> {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_BUSY)
                if(HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    ToastHolder.current = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_LONG)
                    ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
            4 -> {
                val hint = TextManager.TextLookup.getText(StringKey.FIRMWARE_UPGRADE_REBOOT_HINT)
                if(HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    ToastHolder.current = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_LONG)
                    ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
            null -> {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_SETTINGS_DO_UPDATE_SUC)
                if(HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    ToastHolder.current = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_LONG)
                    ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
            else -> {
                bleUpdating = false
                val hint = TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR)
                if(HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    ToastHolder.current = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_LONG)
                    ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
        }
        // Refreshing last lets the update link reflect the bleUpdating value just set.
        refreshDeviceInfo()
    }

    /**
     * Uses requireView, so it must run after the view exists, which also places it after onCreate
     * has set deviceMid and deviceAddr for the closing refresh. The presenter is created here,
     * before any listener or onResume calls requirePresenter.
     */
    override fun initViews(){
        mPresenter = BleControllerPresenter()
        deviceIdView = requireView().findViewById(R.id.tvDeviceId)
        deviceModelView = requireView().findViewById(R.id.tvDeviceModel)
        rssiView = requireView().findViewById(R.id.tvRssi)
        batteryImage = requireView().findViewById(R.id.ivBat)
        firmwareVerView = requireView().findViewById(R.id.tvFirmwareVer)
        titleView = requireView().findViewById(R.id.tvTitle)
        deviceIdTitleView = requireView().findViewById(R.id.tvDeviceIdTitle)
        deviceModelTitleView = requireView().findViewById(R.id.tvDeviceModelTitle)
        batteryTitleView = requireView().findViewById(R.id.tvBatTitle)
        rssiTitleView = requireView().findViewById(R.id.tvRssiTitle)
        firmwareVerTitleView = requireView().findViewById(R.id.tvFirmwareVerTitle)
        backButton = requireView().findViewById(R.id.btnBack)
        firmwareVerLayout = requireView().findViewById(R.id.rlFirmwareVer)
        macTitleView = requireView().findViewById(R.id.tvMacTitle)
        macView = requireView().findViewById(R.id.tvMac)
        updateHintView = requireView().findViewById(R.id.tvUpdateHint)
        firmwareNeedUpgradeImage = requireView().findViewById(R.id.ivFirmwareVerNeedUpgrade)
        firmwareVerImage = requireView().findViewById(R.id.ivFirmwareVer)

        val deviceAddressLayout = requireView().findViewById<RelativeLayout>(R.id.rlDeviceAddress)
        deviceAddressTitleView = requireView().findViewById(R.id.tvDeviceAddressTitle)
        deviceAddressView = requireView().findViewById(R.id.tvDeviceAddress)

        refreshDeviceInfo()
    }

    /**
     * Clicks on the firmware row open the firmware page for modelCode 0. For other models they
     * pass checks for permission, main device present, enabled equal to 1 and both panels online.
     * Only then do they start the upgrade or a version check.
     */
    override fun initListeners(){
        backButton.bindClick{
            popBackStack()
        }

        firmwareVerLayout.bindClick {
            if(mainDevice != null && mainDevice!!.modelCode == 0){
                // The child fragment receives the same MID and addr keys that onCreate reads here.
                val args = Bundle()
                args.putString("MID", deviceMid)
                args.putInt("addr", deviceAddr)
                val firmwareFragment = BleControllerFirmwareFragment()
                firmwareFragment.arguments = args
                startFragment(firmwareFragment)
                return@bindClick
            }
            if(!((Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1))){
                return@bindClick
            }
            val device = mainDevice ?: return@bindClick
            if(device.modelCode != 0) {
                // A null enabled value counts as disabled, just like any value other than 1.
                if(device.enabled == null || device.enabled!! != 1) {
                    val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                    if(HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.current?.cancel()
                        ToastHolder.current = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.current?.show()
                    }
                    return@bindClick
                }
                // The main device panel is fetched fresh here, while the sub-device panel is the
                // one cached by the last refresh.
                if(!(Business.getMainDevicePanel(Business.getDeviceList(), deviceMid)?.isTakeOn == true && subDevicePanel?.isTakeOn == true)) {
                    val hint = TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE)
                    if(HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                        ToastHolder.current?.cancel()
                        ToastHolder.current = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                        ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                        ToastHolder.current?.show()
                    }
                    return@bindClick
                }
            } else if(subDevicePanel?.isTakeOn != true) {
                val hint = TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE)
                if(HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    ToastHolder.current = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
                return@bindClick
            }
            // While an upgrade is marked in progress, a tap sends the upgrade command again
            // instead of checking the version.
            if(bleUpdating) {
                requirePresenter().startFirmwareUpgrade(deviceAddr, deviceMid)
            } else {
                requirePresenter().checkFirmwareVersion(deviceAddr, deviceMid)
            }
        }
    }

    /**
     * requireArguments throws if the fragment was created without arguments. A missing MID becomes
     * "" and a missing addr becomes 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        deviceMid = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")

    }

    override fun onDataEmpty() {

    }

    override fun onStatusChanged(status: Int) {

    }

    /**
     * Re-attaches this fragment as the presenter's view on every resume and reapplies the
     * localized titles.
     */
    override fun onResume() {
        super.onResume()

        requirePresenter().mView = this

        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_INFORMATION, titleView)
        deviceIdTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ID)
        deviceAddressTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_ADDRESS)
        deviceModelTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODEL)
        batteryTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_BAT)
        rssiTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_WIFI_RSSI)
        firmwareVerTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_FIRMWARE_VERSION)
        macTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_MAC)

        // Checks the version automatically only for modelCode 0, for a permitted user, and when
        // the cached sub-device panel is online. The answer goes to the modelCode 0 branch of
        // showFirmwareVersion.
        if(mainDevice != null && mainDevice!!.modelCode == 0 && (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) && (subDevicePanel?.isTakeOn == true)) {
            requirePresenter().checkFirmwareVersion(deviceAddr, deviceMid)
        }

    }
}
