/*
 * Shows device information for the main device named by the "MID" argument, and lets a home owner
 * or admin check for and start a firmware update. onCreate reads the MID and loads the main
 * device, sub device 1 and the main panel from Business. initViews binds the views and decides
 * whether the battery row is shown, and onResume sets the localized titles before
 * refreshDeviceInfo fills in the values. Tapping the check-update row sends the MID through the
 * presenter's client, and the presenter's callbacks reach back through showFirmwareVersion and
 * showUpdateSuccessToast. Event messages with target "multi" refresh either the version text or
 * the whole screen.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import common.findActivity
import common.lastToast
import contract.InfoView
import listener.click
import util.LanguageKey
import app.text.TextManager
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import presenters.InfoPresenter
import product.ProductCode
import theme.ThemeColors

class HWS388WRFInfoFragment : BaseMvpFragment<InfoPresenter>(), InfoView {

    /**
     * Main device id taken from the "MID" argument, or an empty string when it is absent; every
     * Business lookup in this class is keyed on it.
     */
    lateinit var deviceMid: String

    /**
     * Filled by loadDevices and refreshDeviceInfo; it stays null when the lookup fails, and in
     * that case the host activity is finished.
     */
    var mainDevice: MainDevice? = null
    var devicePanel: DevicePanel? = null
    /**
     * Sub device at index 1. Only loadDevices sets it, and it supplies the second part of the
     * firmware version text.
     */
    var subDevice: SubDevice? = null

    lateinit var backButton: ImageButton
    lateinit var checkUpdateLayout: RelativeLayout
    lateinit var titleView: TextView
    lateinit var deviceIdTitleView: TextView
    lateinit var deviceModelTitleView: TextView
    lateinit var macTitleView: TextView
    lateinit var rssiTitleView: TextView
    lateinit var firmwareVerTitleView: TextView
    lateinit var updateHintView: TextView
    lateinit var deviceIdView: TextView
    lateinit var deviceModelView: TextView
    lateinit var firmwareVerView: TextView
    lateinit var macView: TextView
    lateinit var rssiView: TextView
    lateinit var batteryLayout: RelativeLayout
    lateinit var batTitleView: TextView
    lateinit var batView: TextView

    /**
     * Only messages with target "multi" are handled. An update status change or completion
     * rewrites just the version text, while UPDATE_HOME_FRAGMENT reloads the devices and redraws
     * every value.
     */
    @ia.j
    fun dealEventMsg(msg: EventMsg) {
        if (msg.target == "multi") {
            if (msg.action == Action.UPDATE_STATUS_CHANGE || msg.action == Action.UPDATE_STATUS_COMPLETE) {
                // The version is the main softVer, a dot, then the sub softVer, or "0" when there
                // is no sub device. For example, main "5" with sub "3" gives "5.3", and main "5"
                // with no sub gives "5.0".
                firmwareVerView.text =
                    "${mainDevice!!.softVer}.${subDevice?.softVer ?: "0"}"
            } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                refreshDeviceInfo()
            }
        }
    }

    /**
     * The presenter is created and given this view here, before any click can use getP().
     */
    override fun initViews() {
        presenter = InfoPresenter()
        getP().mView = this
        backButton = requireView().findViewById(R.id.btnBack)
        checkUpdateLayout = requireView().findViewById(R.id.rlCheckUpdate)
        titleView = requireView().findViewById(R.id.tvTitle)
        deviceIdTitleView = requireView().findViewById(R.id.tvDeviceIdTitle)
        deviceModelTitleView = requireView().findViewById(R.id.tvDeviceModelTitle)
        macTitleView = requireView().findViewById(R.id.tvMACTitle)
        rssiTitleView = requireView().findViewById(R.id.tvRssiTitle)
        firmwareVerTitleView = requireView().findViewById(R.id.tvFirmwareVerTitle)
        updateHintView = requireView().findViewById(R.id.tvUpdateHint)
        deviceIdView = requireView().findViewById(R.id.tvDeviceId)
        deviceModelView = requireView().findViewById(R.id.tvDeviceModel)
        firmwareVerView = requireView().findViewById(R.id.tvFirmwareVer)
        macView = requireView().findViewById(R.id.tvMAC)
        rssiView = requireView().findViewById(R.id.tvRssi)
        batteryLayout = requireView().findViewById(R.id.rlBattery)
        batTitleView = requireView().findViewById(R.id.tvBatTitle)
        batView = requireView().findViewById(R.id.tvBat)
        // The battery row is only shown when sub device 1 is of this product type
        batteryLayout.visibility =
            if (Business.getSubDevice(deviceMid, 1)?.pCode == ProductCode.HWS388WRF.code) View.VISIBLE else View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The MID must be read before loadDevices, because loadDevices looks up every device by
        // it.
        deviceMid = requireArguments().getString("MID", "")
        loadDevices()
    }

    /**
     * A tap on the check-update row has no effect unless the current home marks the user as owner
     * or admin.
     */
    override fun bindClickListeners() {
        backButton.click { popBackStack() }
        checkUpdateLayout.click {
            if (Business.currentHome.owner == 1 || Business.currentHome.admin == 1) {
                // The !! relies on loadDevices having found the main device; if it had not, the
                // activity would already be finishing.
                if (mainDevice!!.enabled == 1) {
                    val infoPresenter = getP()
                    val mid = deviceMid
                    infoPresenter.mView?.showLoading()
                    val json = JSONObject()
                    // This check request sends the id under "MIDs", while the update request in
                    // showFirmwareVersion uses "MID".
                    json.put("MIDs", mid)
                    val body = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        json.toString()
                    )
                    // bindLifecycle ties the subscription to this view's lifecycle. Both the
                    // response and the mid are handed to the presenter, which decides what to
                    // show.
                    infoPresenter.client.getDeviceSoftUpdate(body).configuration()
                        .`as`(infoPresenter.mView!!.bindLifecycle())
                        .subscribe(
                            { response -> infoPresenter.onSoftUpdateInfo(response, mid) },
                            { error -> infoPresenter.onSoftUpdateInfoError(error) }
                        )
                } else {
                    // For a disabled device, a hint toast appears only while the app has at least
                    // one activity and the text is not empty. Any earlier toast is cancelled first
                    // so that toasts do not stack.
                    val text = TextManager.TextLookup.getText(LanguageKey.GATEWAY_DISABLE_HINT)
                    if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
                        lastToast?.cancel()
                        val toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_SHORT)
                        lastToast = toast
                        toast?.setGravity(Gravity.CENTER, 0, 0)
                        lastToast?.show()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The view is attached to the presenter again on every resume, and the titles are fetched
        // again so they follow the current language.
        getP().mView = this
        titleView.text = TextManager.TextLookup.getText(LanguageKey.DEVICE_INFORMATION)
        deviceIdTitleView.text = TextManager.TextLookup.getText(LanguageKey.DEVICE_ID)
        deviceModelTitleView.text = TextManager.TextLookup.getText(LanguageKey.DEVICE_MODEL)
        macTitleView.text = TextManager.TextLookup.getText(LanguageKey.DEVICE_MAC)
        rssiTitleView.text = TextManager.TextLookup.getText(LanguageKey.DEVICE_WIFI_RSSI)
        firmwareVerTitleView.text = TextManager.TextLookup.getText(LanguageKey.DEVICE_FIRMWARE_VERSION)
        batTitleView.text = TextManager.TextLookup.getText(LanguageKey.DEVICE_BAT)
        refreshDeviceInfo()
    }

    /**
     * Reloads the devices, then shows the underlined update hint only to owners and admins, and
     * fills in the id, model, MAC, RSSI, version and battery text.
     */
    fun refreshDeviceInfo() {
        loadDevices()
        updateHintView.visibility = if (Business.currentHome.owner == 1 || Business.currentHome.admin == 1) {
            val key = TextManager.TextLookup.getText(LanguageKey.ABOUT_CHECK_UPDATES)
            val style = SpannableStringBuilder(key)
            // A RelativeSizeSpan with factor 1 keeps the text size unchanged. It is used only to
            // repaint the whole hint in theme color 1 with an underline.
            style.setSpan(object : RelativeSizeSpan(1f) {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ThemeColors.getColor(getHostContext(), 1)
                    ds.isUnderlineText = true
                }
            }, 0, style.length, 0)
            updateHintView.text = style
            View.VISIBLE
        } else {
            View.GONE
        }
        // The MID and the main device are read again here. subDevice is not reread, so it keeps
        // the value from the loadDevices call above.
        deviceMid = requireArguments().getString("MID", "")
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            if (isAttachedToActivity()) {
                findActivity(this)?.finish()
            }
            return
        }
        devicePanel = Business.getMainDevicePanel(Business.getDeviceList(), deviceMid)
        deviceIdView.text = mainDevice!!.dID
        deviceModelView.text =
            if (mainDevice!!.customerModel.isNullOrEmpty()) mainDevice!!.model else mainDevice!!.customerModel
        macView.text = mainDevice!!.mac
        // RSSI is shown with a "dBm" suffix, for example -60 becomes "-60dBm". The field is blank
        // when there is no panel.
        rssiView.text = devicePanel?.let { "${it.rssi}dBm" } ?: ""
        firmwareVerView.text = "${mainDevice!!.softVer}.${subDevice?.softVer ?: "0"}"
        // The battery text is updated only if initViews made the row visible.
        if (batteryLayout.visibility == View.VISIBLE) {
            val subDevicePanel = Business.getSubDevicePanel(
                Business.getDeviceList(), deviceMid, 1, 1, 0
            )
            // If either panel is missing or not marked as taken on, the text is "lack" only when
            // the sub panel reports bat 3, and "none" otherwise.
            if (subDevicePanel == null || !subDevicePanel.isTakeOn || devicePanel == null || !devicePanel!!.isTakeOn) {
                if (subDevicePanel != null && subDevicePanel.bat == 3) {
                    batView.text = TextManager.TextLookup.getText(LanguageKey.DEVICE_BAT_LACK)
                } else {
                    batView.text = TextManager.TextLookup.getText(LanguageKey.DEVICE_BAT_NONE)
                }
            } else {
                // Battery codes map as 0 to none, 1 to normal, 2 to low and 3 to lack, and any
                // other value to none. For example, bat 2 shows the "low" text.
                batView.text = when (subDevicePanel.bat) {
                    0 -> TextManager.TextLookup.getText(LanguageKey.DEVICE_BAT_NONE)
                    1 -> TextManager.TextLookup.getText(LanguageKey.DEVICE_BAT_NORMAL)
                    2 -> TextManager.TextLookup.getText(LanguageKey.DEVICE_BAT_LOW)
                    3 -> TextManager.TextLookup.getText(LanguageKey.DEVICE_BAT_LACK)
                    else -> TextManager.TextLookup.getText(LanguageKey.DEVICE_BAT_NONE)
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hws388wrf_info
    }

    /**
     * Fetches the main device, sub device 1 and the main panel. If the main device is gone, it
     * finishes the host activity instead and leaves subDevice and devicePanel unchanged.
     */
    fun loadDevices() {
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            if (isAttachedToActivity()) {
                findActivity(this)?.finish()
            }
            return
        }
        subDevice = Business.getSubDevice(deviceMid, 1)
        devicePanel = Business.getMainDevicePanel(Business.getDeviceList(), deviceMid)
    }

    /**
     * An empty ver means there is no newer firmware, so the user gets a short toast. Otherwise a
     * dialog asks for confirmation before the update request is sent.
     */
    override fun showFirmwareVersion(ver: String) {
        if (ver.isNotEmpty()) {
            val builder = HintDialog.DialogBuilder(getHostContext())
            builder.setContent(TextManager.TextLookup.getText(LanguageKey.DEVICE_NEW_FIRMWARE))
            builder.setConfirm(TextManager.TextLookup.getText(LanguageKey.BUTTON_CONFIRM_TEXT)) {
                val infoPresenter = getP()
                val mid = deviceMid
                infoPresenter.mView?.showLoading()
                val json = JSONObject()
                json.put("MID", mid)
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    json.toString()
                )
                // The update response goes to onSoftUpdateSuccess and any failure goes to
                // onSoftUpdateError, with the same lifecycle binding as the check request.
                infoPresenter.client.doDeviceSoftUpdate(body).configuration()
                    .`as`(infoPresenter.mView!!.bindLifecycle())
                    .subscribe(
                        { response -> infoPresenter.onSoftUpdateSuccess(response) },
                        { error -> infoPresenter.onSoftUpdateError(error) }
                    )
            }
            builder.create().show()
        } else {
            val text = TextManager.TextLookup.getText(LanguageKey.APP_NO_UPGRADE)
            if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
                lastToast?.cancel()
                val toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_SHORT)
                lastToast = toast
                toast?.setGravity(Gravity.CENTER, 0, 0)
                lastToast?.show()
            }
        }
    }

    /**
     * Uses the same guarded, single-toast pattern as the other toasts, but shows it for the long
     * duration.
     */
    override fun showUpdateSuccessToast() {
        val text = TextManager.TextLookup.getText(LanguageKey.GATEWAY_SETTINGS_DO_UPDATE_SUC)
        if (HomgarApp.getInstance().activityCount > 0 && text.isNotEmpty()) {
            lastToast?.cancel()
            val toast = Toast.makeText(HomgarApp.getContext(), text, Toast.LENGTH_LONG)
            lastToast = toast
            toast?.setGravity(Gravity.CENTER, 0, 0)
            lastToast?.show()
        }
    }
}
