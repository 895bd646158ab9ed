/*
 * Shows and edits the settings of one controller sub-device that has up to four ports. onCreate
 * loads the stored sub-device by MID and address and keeps a second object from copy() as the
 * working copy. initView and initData bind the views and clicks; editing rows work only for a home
 * owner or rightCode 1 and a main device whose enabled is 1. Dialog confirm actions and event-bus
 * messages write port values into the working copy. refreshUi redraws the page at once when the
 * fragment is resumed, or sets needsRefresh so the next onResume redraws it. Back, by button or
 * key, compares name, portDescribe and param between the two copies and offers save or discard
 * when they differ. Save sends both copies to the presenter, whose callbacks pop the page or
 * finish the activity.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF

import app.home.actions.ViewClickDispatcher
import app.ui.adapter.UtilityHelper
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.UiActionRunnable
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerInformationFragment
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.device.ControllerConfigConsumer
import app.device.ControllerSettingsPresenter
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import app.activity.ReactViewUtils.getHomGarActivity
import listener.MultiClickListener
import app.ui.listener.ClickDispatcher
import app.device.mvp.ControllerSettingsView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.dialog.DurationPickerDialog
import app.dispatch2.PresenterResponseHandler
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder
import app.util.ColorUtils
import zone.ZoneClickListener
import theme.ThemeColors

/**
 * Implements ControllerSettingsView so the presenter can call back onConfig, onSubDeviceDeleted
 * and onSubDeviceUpdated. The presenter is created in initView, but it only gets this view in
 * onResume.
 */
class TiCoreControllerSettingsFragment : BaseMvpFragment<ControllerSettingsPresenter>(), ControllerSettingsView {
    lateinit var tvTitle: TextView

    lateinit var tvNameTitle: TextView
    lateinit var tvName: TextView
    lateinit var rlName: RelativeLayout

    lateinit var tvCustomization: TextView
    lateinit var rlCustomization: RelativeLayout

    lateinit var tvDisplacement: TextView
    lateinit var rlDisplacement: RelativeLayout

    lateinit var tvInfo: TextView
    lateinit var rlInfo: RelativeLayout

    /**
     * Each port block has the same child layout, so these fields are looked up inside their own
     * portViewN container. initView sets the visibility of only Chevron2 and Chevron3 in each
     * block, so Chevron1 keeps the visibility the layout gives it.
     */
    lateinit var portView1: LinearLayout
    lateinit var rlZone1: RelativeLayout
    lateinit var llContent1: LinearLayout
    lateinit var rlDesc1: RelativeLayout
    lateinit var rlDuration1: RelativeLayout
    lateinit var tvZone1Title: TextView
    lateinit var tvDesc1Title: TextView
    lateinit var tvDesc1: TextView
    lateinit var tvDuration1: TextView
    lateinit var tvDuration1Title: TextView
    lateinit var iv1Chevron1: ImageView
    lateinit var iv1Chevron2: ImageView
    lateinit var iv1Chevron3: ImageView

    lateinit var portView2: LinearLayout
    lateinit var rlZone2: RelativeLayout
    lateinit var llContent2: LinearLayout
    lateinit var rlDesc2: RelativeLayout
    lateinit var rlDuration2: RelativeLayout
    lateinit var tvZone2Title: TextView
    lateinit var tvDesc2Title: TextView
    lateinit var tvDesc2: TextView
    lateinit var tvDuration2: TextView
    lateinit var tvDuration2Title: TextView
    lateinit var iv2Chevron1: ImageView
    lateinit var iv2Chevron2: ImageView
    lateinit var iv2Chevron3: ImageView

    lateinit var portView3: LinearLayout
    lateinit var rlZone3: RelativeLayout
    lateinit var llContent3: LinearLayout
    lateinit var rlDesc3: RelativeLayout
    lateinit var rlDuration3: RelativeLayout
    lateinit var tvZone3Title: TextView
    lateinit var tvDesc3Title: TextView
    lateinit var tvDesc3: TextView
    lateinit var tvDuration3: TextView
    lateinit var tvDuration3Title: TextView
    lateinit var iv3Chevron1: ImageView
    lateinit var iv3Chevron2: ImageView
    lateinit var iv3Chevron3: ImageView

    lateinit var portView4: LinearLayout
    lateinit var rlZone4: RelativeLayout
    lateinit var llContent4: LinearLayout
    lateinit var rlDesc4: RelativeLayout
    lateinit var rlDuration4: RelativeLayout
    lateinit var tvZone4Title: TextView
    lateinit var tvDesc4Title: TextView
    lateinit var tvDesc4: TextView
    lateinit var tvDuration4: TextView
    lateinit var tvDuration4Title: TextView
    lateinit var iv4Chevron1: ImageView
    lateinit var iv4Chevron2: ImageView
    lateinit var iv4Chevron3: ImageView

    /**
     * Page-level chevrons. initView shows or hides them together with the save and delete buttons,
     * based on the home permission check.
     */
    lateinit var ivChevron1: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron3: ImageView

    lateinit var btnDelete: ImageButton
    lateinit var btnSave: ImageButton
    lateinit var btnBack: ImageButton

    /**
     * Filled in onCreate from the "MID" and "addr" arguments. They are the keys used for every
     * Business lookup of the main device and the sub-device. Without arguments they stay blank and
     * -1.
     */
    @JvmField var mid: String = ""
    @JvmField var address: Int = -1

    // Working copy that collects unsaved edits; originalSubDevice keeps the stored state.
    @JvmField var editedSubDevice: SubDevice? = null
    /**
     * Stored snapshot used as the baseline in every dirty check and sent to updateSubDevice next
     * to the edited copy. SET_MIST_PARAM and UPDATE_DEVICE_STYLE also write into it, so those
     * changes alone do not mark the page dirty.
     */
    var originalSubDevice: SubDevice? = null
    /**
     * Fetched again in onResume and on UPDATE_HOME_FRAGMENT. Its enabled value must be exactly 1
     * for any edit row to open. When it is null, the check fails and the gateway-disabled hint is
     * shown.
     */
    @JvmField var mainDevice: MainDevice? = null

    /**
     * Starts true so the first onResume draws the page. It is set again when an event changes data
     * while the fragment is not resumed, and refreshUi clears it.
     */
    var needsRefresh = true

    /**
     * Runs once the view exists, because each requireView() call throws before that. The presenter
     * is created here, but it is not linked to this view until onResume.
     */
    override fun initView() {
        presenter = ControllerSettingsPresenter()

        btnDelete = requireView().findViewById(R.id.btnDelete)
        btnSave = requireView().findViewById(R.id.btnSave)
        btnBack = requireView().findViewById(R.id.btnBack)

        ivChevron1 = requireView().findViewById(R.id.imgChevron1)
        ivChevron2 = requireView().findViewById(R.id.imgChevron2)
        ivChevron3 = requireView().findViewById(R.id.imgChevron3)

        tvTitle = requireView().findViewById(R.id.tvTitle)

        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        tvName = requireView().findViewById(R.id.tvName)
        tvCustomization = requireView().findViewById(R.id.tvCustomization)
        rlName = requireView().findViewById(R.id.rlName)
        rlCustomization = requireView().findViewById(R.id.rlCustomization)

        rlDisplacement = requireView().findViewById(R.id.rlDisplacement)
        rlInfo = requireView().findViewById(R.id.rlInfo)
        tvInfo = requireView().findViewById(R.id.tvInfo)

        portView1 = requireView().findViewById(R.id.portView1)
        // The port blocks reuse ids such as rlZone and tvDesc. The search is scoped to the
        // container because a search from the root would return the first match, which is port 1's
        // view.
        rlZone1 = portView1.findViewById(R.id.rlZone)
        llContent1 = portView1.findViewById(R.id.llContent)
        rlDesc1 = portView1.findViewById(R.id.rlDesc)
        rlDuration1 = portView1.findViewById(R.id.rlDuration)
        tvDesc1 = portView1.findViewById(R.id.tvDesc)
        tvDuration1 = portView1.findViewById(R.id.tvDuration)
        tvZone1Title = portView1.findViewById(R.id.tvZoneTitle)
        tvDesc1Title = portView1.findViewById(R.id.tvDescTitle)
        tvDuration1Title = portView1.findViewById(R.id.tvDurationTitle)

        portView2 = requireView().findViewById(R.id.portView2)
        rlZone2 = portView2.findViewById(R.id.rlZone)
        llContent2 = portView2.findViewById(R.id.llContent)
        rlDesc2 = portView2.findViewById(R.id.rlDesc)
        rlDuration2 = portView2.findViewById(R.id.rlDuration)
        tvDesc2 = portView2.findViewById(R.id.tvDesc)
        tvDuration2 = portView2.findViewById(R.id.tvDuration)
        tvZone2Title = portView2.findViewById(R.id.tvZoneTitle)
        tvDesc2Title = portView2.findViewById(R.id.tvDescTitle)
        tvDuration2Title = portView2.findViewById(R.id.tvDurationTitle)

        portView3 = requireView().findViewById(R.id.portView3)
        rlZone3 = portView3.findViewById(R.id.rlZone)
        llContent3 = portView3.findViewById(R.id.llContent)
        rlDesc3 = portView3.findViewById(R.id.rlDesc)
        rlDuration3 = portView3.findViewById(R.id.rlDuration)
        tvDesc3 = portView3.findViewById(R.id.tvDesc)
        tvDuration3 = portView3.findViewById(R.id.tvDuration)
        tvZone3Title = portView3.findViewById(R.id.tvZoneTitle)
        tvDesc3Title = portView3.findViewById(R.id.tvDescTitle)
        tvDuration3Title = portView3.findViewById(R.id.tvDurationTitle)

        portView4 = requireView().findViewById(R.id.portView4)
        rlZone4 = portView4.findViewById(R.id.rlZone)
        llContent4 = portView4.findViewById(R.id.llContent)
        rlDesc4 = portView4.findViewById(R.id.rlDesc)
        rlDuration4 = portView4.findViewById(R.id.rlDuration)
        tvDesc4 = portView4.findViewById(R.id.tvDesc)
        tvDuration4 = portView4.findViewById(R.id.tvDuration)
        tvZone4Title = portView4.findViewById(R.id.tvZoneTitle)
        tvDesc4Title = portView4.findViewById(R.id.tvDescTitle)
        tvDuration4Title = portView4.findViewById(R.id.tvDurationTitle)

        iv1Chevron1 = portView1.findViewById(R.id.ivChevron1)
        iv1Chevron2 = portView1.findViewById(R.id.ivChevron2)
        iv1Chevron3 = portView1.findViewById(R.id.ivChevron3)

        iv2Chevron1 = portView2.findViewById(R.id.ivChevron1)
        iv2Chevron2 = portView2.findViewById(R.id.ivChevron2)
        iv2Chevron3 = portView2.findViewById(R.id.ivChevron3)

        iv3Chevron1 = portView3.findViewById(R.id.ivChevron1)
        iv3Chevron2 = portView3.findViewById(R.id.ivChevron2)
        iv3Chevron3 = portView3.findViewById(R.id.ivChevron3)

        iv4Chevron1 = portView4.findViewById(R.id.ivChevron1)
        iv4Chevron2 = portView4.findViewById(R.id.ivChevron2)
        iv4Chevron3 = portView4.findViewById(R.id.ivChevron3)

        // The delete icon is tinted whether or not it is then shown.
        btnDelete.colorFilter = PorterDuffColorFilter(ThemeColors.getColor(getAppContext(), 1), PorterDuff.Mode.SRC_IN)
        // Same permission test used by every edit handler below. When mHome is null, both
        // comparisons are false and the controls are hidden. INVISIBLE rather than GONE keeps the
        // row layout unchanged.
        if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1) {
            btnDelete.visibility = View.VISIBLE
            btnSave.visibility = View.VISIBLE
            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            iv1Chevron2.visibility = View.VISIBLE
            iv1Chevron3.visibility = View.VISIBLE
            iv2Chevron2.visibility = View.VISIBLE
            iv2Chevron3.visibility = View.VISIBLE
            iv3Chevron2.visibility = View.VISIBLE
            iv3Chevron3.visibility = View.VISIBLE
            iv4Chevron2.visibility = View.VISIBLE
            iv4Chevron3.visibility = View.VISIBLE
            // Returns early so the hiding block below runs only for users without the permission.
            return
        }
        btnDelete.visibility = View.INVISIBLE
        btnSave.visibility = View.INVISIBLE
        ivChevron1.visibility = View.INVISIBLE
        ivChevron2.visibility = View.INVISIBLE
        ivChevron3.visibility = View.INVISIBLE
        iv1Chevron2.visibility = View.INVISIBLE
        iv1Chevron3.visibility = View.INVISIBLE
        iv2Chevron2.visibility = View.INVISIBLE
        iv2Chevron3.visibility = View.INVISIBLE
        iv3Chevron2.visibility = View.INVISIBLE
        iv3Chevron3.visibility = View.INVISIBLE
        iv4Chevron2.visibility = View.INVISIBLE
        iv4Chevron3.visibility = View.INVISIBLE
    }

    /**
     * Presenter callback carrying the add-device config. It reads only the first step, so an empty
     * steps list throws before anything else runs. Nothing happens if the main device has been
     * removed from Business. Otherwise it opens SmartConfigActivity hosting
     * AddSubDeviceStepFragment, with the step, the config, MID, iot_id and device_id in the
     * bundle.
     */
    override fun onConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        val addDeviceStep: AddDeviceStep = addDeviceConfigBean.steps[0]
        val mainDevice = Business.getMainDevice(this.mid)
        if (mainDevice != null) {
            val createEmptyBundle: Bundle = CommonUtils.createIntBundle("add_device_branch", 1)
            CommonUtils.putStepAndConfig(addDeviceStep, createEmptyBundle, "add_device_step", "add_device_config", addDeviceConfigBean)
            createEmptyBundle.putString("MID", mainDevice.mid)
            createEmptyBundle.putString("iot_id", mainDevice.iotId)
            // device_id falls back to "0" both when there is no stored sub-device and when its did
            // is null.
            var str: String?
            val subDevice = originalSubDevice
            if (subDevice != null) {
                str = subDevice.did ?: "0"
            } else {
                str = "0"
            }
            createEmptyBundle.putString("device_id", str)
            startActivity(QMUIFragmentActivity.intentOf(getAppContext(), SmartConfigActivity::class.java, AddSubDeviceStepFragment::class.java, createEmptyBundle))
        }
    }

    /**
     * Binds every click handler. It relies on initView having filled all the lateinit views first.
     */
    override fun initData() {
        ClickBinder.bindClick(btnBack) {
            // This is the dirty test, also used by onKeyDown and saveSettings. Only name,
            // portDescribe and param are compared with ==, so a copy that differs only in style
            // counts as unchanged and the page pops without asking.
            if (editedSubDevice?.name == originalSubDevice?.name && editedSubDevice?.portDescribe == originalSubDevice?.portDescribe && editedSubDevice?.param == originalSubDevice?.param) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.SAVE_HINT, dialogBuilder)
                // Cancel is labelled discard and confirm is labelled save. Both get an action
                // object that holds this fragment.
                dialogBuilder.setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT), TiCoreControllerHintDismissAction(this))
                dialogBuilder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT), TiCoreControllerHintConfirmAction(this))
                dialogBuilder.fitHintGravity(false).show()
            }
        }

        ClickBinder.bindClick(btnSave) {
            saveSettings(this)
        }

        // Every edit handler runs the same two guards before opening a dialog. Without permission,
        // the click returns silently. When the gateway is not enabled, including a null
        // mainDevice, the gateway-disabled hint is shown instead.
        ClickBinder.bindClick(rlName) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            val text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
            // The hint text gets its "[name]" placeholder replaced by the field label, so one
            // localized template serves the name and the description dialogs.
            val replaceText = TextManager.TextLookup.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", text)
            val builder = EditDialog.DialogBuilder(getAppContext())
            builder.dialog.nameView.text = text
            builder.setHint(replaceText)
            // The name dialog calls setAllowedChars with no argument, while the description
            // dialogs pass '|'.
            builder.setAllowedChars()
            var str: String
            val subDevice = editedSubDevice
            if (subDevice != null) {
                // The dialog starts with the edited copy's name, so an unsaved earlier edit is
                // shown again instead of the stored name.
                str = subDevice.name ?: ""
            } else {
                str = ""
            }
            builder.setText(str)
            // The confirm action gets the built hint text together with this fragment.
            builder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), TiCoreControllerNameEditAction(replaceText, this))
            builder.dialog.show()
        }

        // The information row has no permission or gateway check, so any user can open it. It
        // passes the same MID and addr keys this fragment was opened with.
        ClickBinder.bindClick(rlInfo) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", address)
            startFragment(ControllerInformationFragment().apply { arguments = bundle })
        }

        // Opens the style page for the same device. A style change made there comes back as
        // UPDATE_DEVICE_STYLE in dealEventMsg.
        ClickBinder.bindClick(rlCustomization) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", address)
            startFragment(TiCoreControllerStyleFragment().apply { arguments = bundle })
        }

        ClickBinder.bindClick(rlDisplacement) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            // The product lookup uses the stored copy's modelCode, or 0 when there is no stored
            // copy. If the product, its code or the stored copy is null, the click does nothing
            // and no loading indicator appears.
            val productByModelCode = GlobalModelUtils.findChildProductByModelCode(originalSubDevice?.modelCode ?: 0)
            productByModelCode?.let { child ->
                val subDevicePresenter = getPresenter()
                child.code?.let { code ->
                    originalSubDevice?.let { subDevice ->
                        val modelCode = subDevice.modelCode
                        (subDevicePresenter.view as ControllerSettingsView?)?.showLoading()
                        // The request's disposable is kept on the fragment. Results go to
                        // ControllerConfigConsumer with the device's model code, errors to
                        // PresenterResponseHandler. The presenter must have a view here; view!! throws
                        // otherwise.
                        this.disposable = ServiceGenerator.createHomgarService(Business.mToken).productGroupDistribution(Business.language, code).configuration()
                            .`as`((subDevicePresenter.view!! as ControllerSettingsView).bindToLifecycle())
                            .subscribe(
                                ControllerConfigConsumer(subDevicePresenter, modelCode),
                                PresenterResponseHandler(subDevicePresenter, 13)
                            )
                    }
                }
            }
        }

        // The zone header rows are bound with plain setOnClickListener and listener objects that
        // hold this fragment. Unlike the other rows, no permission or gateway check is made here.
        rlZone1.setOnClickListener(ZoneClickListener(this, 0))
        rlZone2.setOnClickListener(ViewClickDispatcher(this, 2))
        rlZone3.setOnClickListener(ClickDispatcher(this, 1))
        rlZone4.setOnClickListener(MultiClickListener(this, 2))

        ClickBinder.bindClick(rlDesc1) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }

            // The dialog opens only when an edited copy exists. Port numbers passed to
            // getDescByPort and getPortParamByPort start at 1.
            editedSubDevice?.let { subDevice ->
                val text = TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
                val replaceText = TextManager.TextLookup.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", text)
                val builder = EditDialog.DialogBuilder(getAppContext())
                builder.dialog.nameView.text = text
                builder.setHint(replaceText)
                builder.setText(subDevice.getDescByPort(1))
                builder.setAllowedChars('|')
                // The port 1 action gets the edited sub-device as well as the fragment. The
                // actions for ports 2 to 4 get only the fragment.
                builder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), TiCoreControllerPort1DescEditAction(subDevice, this))
                builder.dialog.show()
            }
        }

        ClickBinder.bindClick(rlDuration1) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }

            editedSubDevice?.let { subDevice ->
                val portParam = ControllerPortParam.getPortParam(subDevice.getPortParamByPort(1))
                // The action gets the parsed param, the edited copy and the fragment, so it has
                // what it needs to write the picked duration back into port 1.
                DurationPickerDialog(getAppContext(), portParam?.duration ?: 600).showWithConfirmListener(TiCoreControllerPort1DurationAction(portParam, subDevice, this))
            }
        }

        ClickBinder.bindClick(rlDesc2) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            editedSubDevice?.let { subDevice ->
                val text = TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
                val replaceText = TextManager.TextLookup.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", text)
                val builder = EditDialog.DialogBuilder(getAppContext())
                builder.dialog.nameView.text = text
                builder.setHint(replaceText)
                builder.setText(subDevice.getDescByPort(2))
                builder.setAllowedChars('|')
                builder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), TiCoreControllerPort2DescEditAction(this))
                builder.dialog.show()
            }
        }

        ClickBinder.bindClick(rlDuration2) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            editedSubDevice?.let { subDevice ->
                val portParam = ControllerPortParam.getPortParam(subDevice.getPortParamByPort(2))
                DurationPickerDialog(getAppContext(), portParam?.duration ?: 600).showWithConfirmListener(TiCoreControllerPort2DurationAction(portParam, subDevice, this))
            }
        }

        ClickBinder.bindClick(rlDesc3) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            editedSubDevice?.let { subDevice ->
                val text = TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
                val replaceText = TextManager.TextLookup.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", text)
                val builder = EditDialog.DialogBuilder(getAppContext())
                builder.dialog.nameView.text = text
                builder.setHint(replaceText)
                builder.setText(subDevice.getDescByPort(3))
                builder.setAllowedChars('|')
                builder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), TiCoreControllerPort3DescEditAction(this))
                builder.dialog.show()
            }
        }

        ClickBinder.bindClick(rlDuration3) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            editedSubDevice?.let { subDevice ->
                val portParam = ControllerPortParam.getPortParam(subDevice.getPortParamByPort(3))
                DurationPickerDialog(getAppContext(), portParam?.duration ?: 600).showWithConfirmListener(TiCoreControllerPort3DurationAction(portParam, subDevice, this))
            }
        }

        ClickBinder.bindClick(rlDesc4) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            editedSubDevice?.let { subDevice ->
                val text = TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
                val replaceText = TextManager.TextLookup.getText(StringKey.ENTER_VALUE_HINT).replace("[name]", text)
                val builder = EditDialog.DialogBuilder(getAppContext())
                builder.dialog.nameView.text = text
                builder.setHint(replaceText)
                builder.setText(subDevice.getDescByPort(4))
                builder.setAllowedChars('|')
                builder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), TiCoreControllerPort4DescEditAction(this))
                builder.dialog.show()
            }
        }

        ClickBinder.bindClick(rlDuration4) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bindClick
            }
            if (mainDevice?.enabled != 1) {
                UtilityHelper.dispatchResult(TextManager.TextLookup, StringKey.GATEWAY_DISABLE_HINT)
                return@bindClick
            }
            editedSubDevice?.let { subDevice ->
                val portParam = ControllerPortParam.getPortParam(subDevice.getPortParamByPort(4))
                DurationPickerDialog(getAppContext(), portParam?.duration ?: 600).showWithConfirmListener(TiCoreControllerPort4DurationAction(portParam, subDevice, this))
            }
        }

        // Delete checks only the permission, not whether the gateway is enabled. The confirm
        // action holds this fragment, and a successful delete ends in onSubDeviceDeleted, which
        // finishes the activity.
        ClickBinder.bindClick(btnDelete) {
            if (!(Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1)) {
                return@bindClick
            }
            val dialogBuilder = HintDialog.DialogBuilder(this.getAppContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DEL_DEVICE_HINT, dialogBuilder)
            dialogBuilder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), TiCoreControllerRemoveDeviceAction(this))
            dialogBuilder.fitHintGravity(false).show()
        }
    }

    /**
     * Event-bus subscriber delivered on the main thread, so it can update views directly. Messages
     * in "single" mode are handled only when their target is this class's name.
     * UPDATE_HOME_FRAGMENT and UPDATE_SOIL_SENSOR are checked only for messages not in that mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        if (matchesMode(msg, "msg", "single")) {
            if (msg.target == "TiCoreControllerSettingsFragment") {
                if (msg.action == Action.UPDATE_MIST_PARAM) {
                    // The payload fields are cast directly, so a message carrying other types
                    // throws ClassCastException.
                    val timeInt = msg.data1 as Int
                    val intervalInt = msg.data2 as Int
                    val portInt = msg.data3 as Int
                    // Mist update, traced. With port 2, time 30 and interval 60, port 2's param is
                    // parsed, or a default ControllerPortParam is used if parsing fails. mistTime
                    // becomes 30 and mistInterval becomes 60. The object is serialized through
                    // paramByPort and written back to port 2 of the edited copy only, so leaving
                    // the page now prompts to save.
                    val param = editedSubDevice?.getPortParamByPort(portInt) ?: ""
                    val portParam = ControllerPortParam.getPortParam(param) ?: ControllerPortParam()
                    portParam.mistTime = timeInt
                    portParam.mistInterval = intervalInt
                    // If there is no edited copy, setPortParam is skipped but the refresh below
                    // still runs.
                    editedSubDevice?.setPortParam(portParam.paramByPort, portInt)
                    // Redraws now only when resumed. Otherwise onResume redraws, because views may
                    // not be on screen.
                    if (this.isResumed()) {
                        refreshUi()
                    } else {
                        needsRefresh = true
                    }
                } else if (msg.action == Action.SET_MIST_PARAM) {
                    // Same merge as UPDATE_MIST_PARAM, but it is applied to both copies. For a
                    // port whose params matched before, this change does not by itself trip the
                    // dirty check.
                    val timeInt = msg.data1 as Int
                    val intervalInt = msg.data2 as Int
                    val portInt = msg.data3 as Int
                    val param = editedSubDevice?.getPortParamByPort(portInt) ?: ""
                    val portParam = ControllerPortParam.getPortParam(param) ?: ControllerPortParam()
                    portParam.mistTime = timeInt
                    portParam.mistInterval = intervalInt
                    editedSubDevice?.setPortParam(portParam.paramByPort, portInt)
                    val originalParam = originalSubDevice?.getPortParamByPort(portInt) ?: ""
                    val originalPortParam = ControllerPortParam.getPortParam(originalParam) ?: ControllerPortParam()
                    originalPortParam.mistTime = timeInt
                    originalPortParam.mistInterval = intervalInt
                    // Each copy is merged from its own parsed param, so other fields of that port
                    // keep their separate values in each copy.
                    originalSubDevice?.setPortParam(originalPortParam.paramByPort, portInt)
                    if (this.isResumed()) {
                        refreshUi()
                    } else {
                        needsRefresh = true
                    }
                } else if (msg.action == Action.UPDATE_STOP_HUM) {
                    val humInt = msg.data1 as Int
                    val portInt = msg.data2 as Int
                    val param = editedSubDevice?.getPortParamByPort(portInt) ?: ""
                    val portParam = ControllerPortParam.getPortParam(param) ?: ControllerPortParam()
                    // Writes and redraws only when the value actually changes, so a repeated
                    // message costs nothing.
                    if (portParam.breakHumidityValue != humInt) {
                        portParam.breakHumidityValue = humInt
                        editedSubDevice?.setPortParam(portParam.paramByPort, portInt)
                        if (this.isResumed()) {
                            refreshUi()
                        } else {
                            needsRefresh = true
                        }
                    }
                } else if (msg.action == Action.UPDATE_START_HUM) {
                    // Here the humidity arrives as a String and is compared with the copy's
                    // current low-humidity value for that port.
                    val humString = msg.data1 as String
                    val portInt = msg.data2 as Int
                    val currentHum = editedSubDevice?.getLowHumidityIrrByPort(portInt)
                    // When there is no edited copy, currentHum is null, so any string differs and
                    // the refresh runs anyway.
                    if (humString != currentHum) {
                        editedSubDevice?.setLowHumidityIrrParamByPort(humString, portInt)
                        if (this.isResumed()) {
                            refreshUi()
                        } else {
                            needsRefresh = true
                        }
                    }
                } else if (msg.action == Action.UPDATE_WATER_CORRECTION) {
                    // The correction and pressure factors are written to the edited copy even when
                    // unchanged, so the refresh always runs.
                    val corrInt = msg.data1 as Int
                    val pressInt = msg.data2 as Int
                    val portInt = msg.data3 as Int
                    val param = editedSubDevice?.getPortParamByPort(portInt) ?: ""
                    val portParam = ControllerPortParam.getPortParam(param) ?: ControllerPortParam()
                    portParam.correctionFactor = corrInt
                    portParam.pressureFactor = pressInt
                    editedSubDevice?.setPortParam(portParam.paramByPort, portInt)
                    if (this.isResumed()) {
                        refreshUi()
                    } else {
                        needsRefresh = true
                    }
                } else if (msg.action == Action.UPDATE_DEVICE_STYLE) {
                    // The fresh style is copied into both copies and no redraw happens. Style is
                    // not part of the dirty check either way.
                    val freshSubDevice = Business.getSubDevice(mid, address)
                    originalSubDevice?.style = freshSubDevice?.style
                    editedSubDevice?.style = freshSubDevice?.style
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            // When the main device has disappeared, a runnable that holds this fragment is posted
            // to the activity's UI thread.
            mainDevice = Business.getMainDevice(mid)
            if (mainDevice == null) {
                val activity = getHomGarActivity(this)
                activity?.runOnUiThread(UiActionRunnable(this, 29))
            }
        } else if (msg.action == Action.UPDATE_SOIL_SENSOR) {
            // Ignores soil-sensor messages for any other device, matched by data1 against the
            // stored copy's did.
            if (msg.data1 != originalSubDevice?.did) {
                return
            }
            val sensorInt = msg.data2 as Int
            val portInt = msg.data3 as Int
            val param = editedSubDevice?.getPortParamByPort(portInt) ?: ""
            val portParam = ControllerPortParam.getPortParam(param) ?: ControllerPortParam()
            // The port is rewritten and redrawn only when the sensor value differs.
            if (portParam.soilDevice != sensorInt) {
                portParam.soilDevice = sensorInt
                editedSubDevice?.setPortParam(portParam.paramByPort, portInt)
                if (this.isResumed()) {
                    refreshUi()
                } else {
                    needsRefresh = true
                }
            }
        }
    }

    /**
     * Redraws everything from the edited copy and clears needsRefresh. It touches views only,
     * never the two device copies.
     */
    fun refreshUi() {
        needsRefresh = false
        tvName.text = editedSubDevice?.name ?: ""
        var zoneText = TextManager.TextLookup.getText(StringKey.ZONE_PORT)
        // For languages that need a space, titles become the zone text, a space, then the number;
        // otherwise the number is appended directly.
        if (Business.languageBean.needSpace) {
            zoneText = "$zoneText "
        }
        tvZone1Title.text = "$zoneText" + "1"
        tvZone2Title.text = "$zoneText" + "2"
        tvZone3Title.text = "$zoneText" + "3"
        tvZone4Title.text = "$zoneText" + "4"
        // Port counts of 1 to 4 pick how many blocks are shown. A null or other count leaves the
        // blocks as they were. Only the single-port case hides the zone header and forces the
        // content visible; the other cases do not touch rlZone or llContent.
        val portNumber = editedSubDevice?.portNumber
        if (portNumber == 1) {
            portView1.visibility = View.VISIBLE
            portView2.visibility = View.GONE
            portView3.visibility = View.GONE
            portView4.visibility = View.GONE
            rlZone1.visibility = View.GONE
            llContent1.visibility = View.VISIBLE
        } else if (portNumber == 2) {
            portView1.visibility = View.VISIBLE
            portView2.visibility = View.VISIBLE
            portView3.visibility = View.GONE
            portView4.visibility = View.GONE
        } else if (portNumber == 3) {
            portView1.visibility = View.VISIBLE
            portView2.visibility = View.VISIBLE
            portView3.visibility = View.VISIBLE
            portView4.visibility = View.GONE
        } else if (portNumber == 4) {
            portView1.visibility = View.VISIBLE
            portView2.visibility = View.VISIBLE
            portView3.visibility = View.VISIBLE
            portView4.visibility = View.VISIBLE
        }
        // A missing or unparsable param becomes a default ControllerPortParam, so durationParam is
        // always read from an object.
        val portParam1 = ControllerPortParam.getPortParam(editedSubDevice?.getPortParamByPort(1) ?: "") ?: ControllerPortParam()
        Logger.logError(TAG, "portParam1:$portParam1")
        // The description falls back to displayModel and then model when the port has no
        // description.
        tvDesc1.text = editedSubDevice?.getDescByPort(1)
            ?: editedSubDevice?.displayModel
            ?: editedSubDevice?.model
        tvDuration1.text = portParam1.durationParam
        // Ports beyond the count are not redrawn. Their blocks are GONE in the supported cases, so
        // old text stays hidden.
        val numPorts = editedSubDevice?.portNumber ?: 0
        if (numPorts > 1) {
            val portParam2 = ControllerPortParam.getPortParam(editedSubDevice?.getPortParamByPort(2) ?: "") ?: ControllerPortParam()
            Logger.logError(TAG, "portParam2:$portParam2")
            tvDesc2.text = editedSubDevice?.getDescByPort(2)
                ?: editedSubDevice?.displayModel
                ?: editedSubDevice?.model
            tvDuration2.text = portParam2.durationParam
        }
        if (numPorts > 2) {
            val portParam3 = ControllerPortParam.getPortParam(editedSubDevice?.getPortParamByPort(3) ?: "") ?: ControllerPortParam()
            tvDesc3.text = editedSubDevice?.getDescByPort(3)
                ?: editedSubDevice?.displayModel
                ?: editedSubDevice?.model
            tvDuration3.text = portParam3.durationParam
        }
        if (numPorts > 3) {
            val portParam4 = ControllerPortParam.getPortParam(editedSubDevice?.getPortParamByPort(4) ?: "") ?: ControllerPortParam()
            tvDesc4.text = editedSubDevice?.getDescByPort(4)
                ?: editedSubDevice?.displayModel
                ?: editedSubDevice?.model
            tvDuration4.text = portParam4.durationParam
        }
    }

    /**
     * Reads the arguments and loads both copies before any view exists. If the sub-device is not
     * found, both copies stay null and every edit handler does nothing.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mid = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr", -1)
        originalSubDevice = Business.getSubDevice(mid, address)
        // The edited copy comes from copy(), and the dirty checks compare it field by field with
        // the stored one.
        editedSubDevice = originalSubDevice?.copy()
        mainDevice = Business.getMainDevice(mid)
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_ti_core_controller_settings
    }

    /**
     * Links the presenter to this view on each resume; the displacement request depends on this.
     * If the main device is gone, the activity finishes before any text is set.
     */
    override fun onResume() {
        super.onResume()
        getPresenter().view = this
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            val activity = getHomGarActivity(this)
            activity?.finish()
            return
        }
        // Labels are set again on every resume, but device data is redrawn only when needsRefresh
        // is set.
        setTextFromResult(TextManager.TextLookup, StringKey.SETTINGS_TITLE, tvTitle)
        tvNameTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        tvCustomization.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvDisplacement.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        tvInfo.text = TextManager.TextLookup.getText(StringKey.DEVICE_INFORMATION)
        val zoneName = TextManager.TextLookup.getText(StringKey.ZONE_NAME)
        val duration = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WORK_DURATION)
        tvDesc1Title.text = zoneName
        tvDesc2Title.text = zoneName
        tvDesc3Title.text = zoneName
        tvDesc4Title.text = zoneName
        tvDuration1Title.text = duration
        tvDuration2Title.text = duration
        tvDuration3Title.text = duration
        tvDuration4Title.text = duration
        if (needsRefresh) {
            refreshUi()
        }
    }

    /**
     * Presenter callback after a successful delete: the whole hosting activity finishes, not just
     * this page.
     */
    override fun onSubDeviceDeleted() {
        val activity = getHomGarActivity(this)
        activity?.finish()
    }

    /**
     * Presenter callback after a successful update: the page pops back.
     */
    override fun onSubDeviceUpdated() {
        popBackStack()
    }

    /**
     * Keys other than back return false so other handlers can take them. Back is always consumed
     * with true and runs the same dirty check as the back button.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false
        }
        if (editedSubDevice?.name == originalSubDevice?.name && editedSubDevice?.portDescribe == originalSubDevice?.portDescribe && editedSubDevice?.param == originalSubDevice?.param) {
            popBackStack()
        } else {
            val dialogBuilder = HintDialog.DialogBuilder(getAppContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.SAVE_HINT, dialogBuilder)
            val text = TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
            // Discard dismisses the dialog before popping.
            dialogBuilder.setCancelListener(text) { dialog ->
                dialog.dismiss()
                popBackStack()
            }
            // Save does not dismiss the dialog here; saveSettings either pops the page or starts
            // the update.
            dialogBuilder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)) {
                saveSettings(this)
            }
            dialogBuilder.fitHintGravity(false).show()
        }
        return true
    }

    companion object {
        const val DEFAULT_POSITION: Int = 0

        // Leaves the page when nothing changed, otherwise sends the edited copy to the presenter.
        @JvmStatic
        fun saveSettings(fragment: TiCoreControllerSettingsFragment) {
            if (fragment.editedSubDevice?.name == fragment.originalSubDevice?.name && fragment.editedSubDevice?.portDescribe == fragment.originalSubDevice?.portDescribe && fragment.editedSubDevice?.param == fragment.originalSubDevice?.param) {
                fragment.popBackStack()
                return
            }
            // The update starts only when both copies exist. An edited copy without a stored one
            // does nothing, and the page stays open.
            val editedSubDevice = fragment.editedSubDevice
            if (editedSubDevice != null) {
                val originalSubDevice = fragment.originalSubDevice
                if (originalSubDevice != null) {
                    // The disposable is stored on the fragment. Home hid and iotId are passed
                    // blank when absent, and success ends in onSubDeviceUpdated.
                    fragment.disposable = fragment.getPresenter().updateSubDevice(
                        Business.mHome?.hid ?: "",
                        fragment.mainDevice?.iotId ?: "",
                        editedSubDevice,
                        originalSubDevice
                    )
                }
            }
        }
    }
}
