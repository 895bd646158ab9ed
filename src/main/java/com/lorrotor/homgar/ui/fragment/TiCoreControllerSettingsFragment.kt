/*
 * Shows and edits the settings of one multi-zone controller sub-device, picked by the gateway id
 * and address passed as fragment arguments. onCreate loads the stored sub-device and makes an
 * editable copy of it. The click handlers, dialog listeners and event-bus messages write into that
 * copy, and SET_MIST_PARAM also writes into the original. refreshUi redraws the name and the
 * per-zone titles, descriptions and durations from the copy. The back button, the save button and
 * the hardware back key compare name, desc and param of the copy against the original to decide
 * between leaving, asking to discard, or passing both to the presenter. Event updates that arrive
 * while the fragment is not resumed set needsRefresh, and onResume acts on it.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import ui.setClickAction
import theme.ThemeColors
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.device.mvp.ControllerSettingsView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.dialog.DurationPickerDialog
import presenter.ControllerSettingsPresenter
import common.ActivityUtils
import common.ToastHolder
import java.util.LinkedHashMap

/**
 * Fragment that serves as the ControllerSettingsView for its presenter. It keeps two versions of
 * the device, originalSubDevice for comparison and editedSubDevice for changes, and binds a fixed
 * four-zone layout whose unused zones are hidden according to portNum.
 */
class TiCoreControllerSettingsFragment : BaseMvpFragment<ControllerSettingsPresenter>(), ControllerSettingsView {
    /**
     * View callback: onCancel removes only this fragment from the back stack, while onFinish
     * closes the whole host activity if one is found.
     */
    override fun onCancel() { popBackStack() }
    override fun onFinish() { ActivityUtils.getActivity(this)?.finish() }

    /**
     * Gateway id taken from the "MID" argument. It is an empty string if the argument is absent,
     * and it is forwarded unchanged to the information, style and displacement screens.
     */
    var mid = ""
    /**
     * Sub-device address taken from the "addr" argument, defaulting to -1. Together with mid it
     * identifies the device in Business lookups.
     */
    var address = -1
    /**
     * Stored state of the device as loaded. Unsaved-change checks compare editedSubDevice against
     * it, so it must be updated only for changes that are not meant to count as edits.
     */
    var originalSubDevice: SubDevice? = null
    var mainDevice: MainDevice? = null
    /**
     * Working copy that all zone edits go into. If the lookup in onCreate finds no device, this
     * stays null, and the save and zone handlers then return without doing anything.
     */
    var editedSubDevice: SubDevice? = null
    /**
     * Starts true so the first onResume fills the views. Event handlers set it when they change
     * data while the fragment is not resumed, and refreshUi clears it.
     */
    var needsRefresh: Boolean = true

    /**
     * Delete and save are hidden for users without edit rights; back is always shown.
     */
    lateinit var deleteButton: ImageButton
    lateinit var saveButton: ImageButton
    lateinit var backButton: ImageButton

    lateinit var mainChevron1: ImageView
    lateinit var mainChevron2: ImageView
    lateinit var mainChevron3: ImageView

    lateinit var titleView: TextView
    lateinit var nameTitleView: TextView
    lateinit var displacementTitleView: TextView
    lateinit var nameView: TextView
    lateinit var customizationTitleView: TextView
    lateinit var nameRow: RelativeLayout
    lateinit var customizationRow: RelativeLayout
    lateinit var displacementRow: RelativeLayout
    lateinit var infoRow: RelativeLayout
    lateinit var infoTitleView: TextView

    lateinit var portView1: LinearLayout
    lateinit var zone1Row: RelativeLayout
    lateinit var zone1Content: LinearLayout
    lateinit var zone1DescRow: RelativeLayout
    lateinit var zone1DurationRow: RelativeLayout
    lateinit var zone1Desc: TextView
    lateinit var zone1Duration: TextView
    lateinit var zone1Title: TextView
    lateinit var zone1DescTitle: TextView
    lateinit var zone1DurationTitle: TextView

    lateinit var portView2: LinearLayout
    lateinit var zone2Row: RelativeLayout
    lateinit var zone2Content: LinearLayout
    lateinit var zone2DescRow: RelativeLayout
    lateinit var zone2DurationRow: RelativeLayout
    lateinit var zone2Desc: TextView
    lateinit var zone2Duration: TextView
    lateinit var zone2Title: TextView
    lateinit var zone2DescTitle: TextView
    lateinit var zone2DurationTitle: TextView

    lateinit var portView3: LinearLayout
    lateinit var zone3Row: RelativeLayout
    lateinit var zone3Content: LinearLayout
    lateinit var zone3DescRow: RelativeLayout
    lateinit var zone3DurationRow: RelativeLayout
    lateinit var zone3Desc: TextView
    lateinit var zone3Duration: TextView
    lateinit var zone3Title: TextView
    lateinit var zone3DescTitle: TextView
    lateinit var zone3DurationTitle: TextView

    lateinit var portView4: LinearLayout
    lateinit var zone4Row: RelativeLayout
    lateinit var zone4Content: LinearLayout
    lateinit var zone4DescRow: RelativeLayout
    lateinit var zone4DurationRow: RelativeLayout
    lateinit var zone4Desc: TextView
    lateinit var zone4Duration: TextView
    lateinit var zone4Title: TextView
    lateinit var zone4DescTitle: TextView
    lateinit var zone4DurationTitle: TextView

    lateinit var zone1Chevron1: ImageView
    lateinit var zone1Chevron2: ImageView
    lateinit var zone1Chevron3: ImageView

    lateinit var zone2Chevron1: ImageView
    lateinit var zone2Chevron2: ImageView
    lateinit var zone2Chevron3: ImageView

    lateinit var zone3Chevron1: ImageView
    lateinit var zone3Chevron2: ImageView
    lateinit var zone3Chevron3: ImageView

    lateinit var zone4Chevron1: ImageView
    lateinit var zone4Chevron2: ImageView
    lateinit var zone4Chevron3: ImageView

    /**
     * Redraws the device name and every visible zone from editedSubDevice. The fields of zones 2–4
     * are filled only when portNum exceeds that zone's index, so their texts are not set for a
     * controller with fewer ports. A portNum outside 1..4, or null, matches no branch and leaves
     * the port views as they were.
     */
    fun refreshUi() {
        needsRefresh = false
        nameView.text = editedSubDevice?.name.orEmpty()
        // Zone titles are the localized zone prefix followed by the port number.
        var stationPrefix = TextManager.TextLookup.getText(StringKey.ZONE_PORT)
        // Some languages need a space before the number. For example, a prefix "Zone" gives "Zone
        // 2" when needSpace is true and "Zone2" when it is false.
        if (Business.languageBean.needSpace) {
            stationPrefix += ' '
        }
        zone1Title.text = stationPrefix + "1"
        zone2Title.text = stationPrefix + "2"
        zone3Title.text = stationPrefix + "3"
        zone4Title.text = stationPrefix + "4"
        when (editedSubDevice?.portNum) {
            1 -> {
                portView1.visibility = View.VISIBLE
                portView2.visibility = View.GONE
                portView3.visibility = View.GONE
                portView4.visibility = View.GONE
                // Single-port controllers hide the zone header and
                // show the zone content directly.
                zone1Row.visibility = View.GONE
                zone1Content.visibility = View.VISIBLE
            }
            2 -> {
                portView1.visibility = View.VISIBLE
                portView2.visibility = View.VISIBLE
                portView3.visibility = View.GONE
                portView4.visibility = View.GONE
            }
            3 -> {
                portView1.visibility = View.VISIBLE
                portView2.visibility = View.VISIBLE
                portView3.visibility = View.VISIBLE
                portView4.visibility = View.GONE
            }
            4 -> {
                portView1.visibility = View.VISIBLE
                portView2.visibility = View.VISIBLE
                portView3.visibility = View.VISIBLE
                portView4.visibility = View.VISIBLE
            }
        }
        // A stored param string that is missing or cannot be parsed falls back to a default
        // ControllerPortParam, so a duration text is always shown.
        val portParam1 = editedSubDevice?.getPortParamByPort(1).orEmpty().let {
            ControllerPortParam.getPortParam(it) ?: ControllerPortParam()
        }
        Logger.logError(logTag, "portParam1:" + portParam1)
        // The zone label falls back from the per-port description to customerModel and then to
        // model. A zone with no description therefore shows the device's model text.
        zone1Desc.text = editedSubDevice?.getDescByPort(1) ?: editedSubDevice?.customerModel ?: editedSubDevice?.model
        zone1Duration.text = portParam1.getDurationParam()
        if ((editedSubDevice?.portNum ?: 0) > 1) {
            val portParam2 = editedSubDevice?.getPortParamByPort(2).orEmpty().let {
                ControllerPortParam.getPortParam(it) ?: ControllerPortParam()
            }
            Logger.logError(logTag, "portParam2:" + portParam2)
            zone2Desc.text = editedSubDevice?.getDescByPort(2) ?: editedSubDevice?.customerModel ?: editedSubDevice?.model
            zone2Duration.text = portParam2.getDurationParam()
        }
        if ((editedSubDevice?.portNum ?: 0) > 2) {
            val portParam3 = editedSubDevice?.getPortParamByPort(3).orEmpty().let {
                ControllerPortParam.getPortParam(it) ?: ControllerPortParam()
            }
            zone3Desc.text = editedSubDevice?.getDescByPort(3) ?: editedSubDevice?.customerModel ?: editedSubDevice?.model
            zone3Duration.text = portParam3.getDurationParam()
        }
        if ((editedSubDevice?.portNum ?: 0) > 3) {
            val portParam4 = editedSubDevice?.getPortParamByPort(4).orEmpty().let {
                ControllerPortParam.getPortParam(it) ?: ControllerPortParam()
            }
            zone4Desc.text = editedSubDevice?.getDescByPort(4) ?: editedSubDevice?.customerModel ?: editedSubDevice?.model
            zone4Duration.text = portParam4.getDurationParam()
        }
    }

    override fun onLoadEmpty() {}
    /**
     * Called from onDestroyView, so the cache does not outlive the view.
     */
    override fun clearCache() { paramCache.clear() }

    /**
     * Insertion-ordered map that this fragment only ever clears.
     */
    val paramCache = LinkedHashMap<Any, Any>()

    /**
     * Resolves the device from the arguments before any view exists. initViews, bindListeners and
     * onResume all rely on these fields already being set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr", -1)
        originalSubDevice = Business.getSubDevice(mid, address)
        // Edits are applied to this copy, and the original stays as it was for the unsaved-change
        // comparison in the back, save and key handlers.
        editedSubDevice = originalSubDevice?.copy()
        mainDevice = Business.getMainDevice(mid)
    }

    override fun getLayoutId(): Int { return R.layout.fragment_ti_core_controller_settings }

    /**
     * Creates the presenter and looks up every view. Each zone's child views are found inside its
     * own portView container, because all four containers use the same child ids.
     */
    override fun initViews() {
        mPresenter = ControllerSettingsPresenter()

        deleteButton = requireView().findViewById(R.id.btnDelete)
        saveButton = requireView().findViewById(R.id.btnSave)
        backButton = requireView().findViewById(R.id.btnBack)
        mainChevron1 = requireView().findViewById(R.id.imgChevron1)
        mainChevron2 = requireView().findViewById(R.id.imgChevron2)
        mainChevron3 = requireView().findViewById(R.id.imgChevron3)
        titleView = requireView().findViewById(R.id.tvTitle)
        nameTitleView = requireView().findViewById(R.id.tvNameTitle)
        displacementTitleView = requireView().findViewById(R.id.tvDisplacement)
        nameView = requireView().findViewById(R.id.tvName)
        customizationTitleView = requireView().findViewById(R.id.tvCustomization)
        nameRow = requireView().findViewById(R.id.rlName)
        customizationRow = requireView().findViewById(R.id.rlCustomization)
        displacementRow = requireView().findViewById(R.id.rlDisplacement)
        infoRow = requireView().findViewById(R.id.rlInfo)
        infoTitleView = requireView().findViewById(R.id.tvInfo)

        portView1 = requireView().findViewById(R.id.portView1)
        // The lookup is scoped to portView1; an id lookup on the root view would find the first
        // matching child, which would be in zone 1.
        zone1Row = portView1.findViewById(R.id.rlZone)
        zone1Content = portView1.findViewById(R.id.llContent)
        zone1DescRow = portView1.findViewById(R.id.rlDesc)
        zone1DurationRow = portView1.findViewById(R.id.rlDuration)
        zone1Desc = portView1.findViewById(R.id.tvDesc)
        zone1Duration = portView1.findViewById(R.id.tvDuration)
        zone1Title = portView1.findViewById(R.id.tvZoneTitle)
        zone1DescTitle = portView1.findViewById(R.id.tvDescTitle)
        zone1DurationTitle = portView1.findViewById(R.id.tvDurationTitle)

        portView2 = requireView().findViewById(R.id.portView2)
        zone2Row = portView2.findViewById(R.id.rlZone)
        zone2Content = portView2.findViewById(R.id.llContent)
        zone2DescRow = portView2.findViewById(R.id.rlDesc)
        zone2DurationRow = portView2.findViewById(R.id.rlDuration)
        zone2Desc = portView2.findViewById(R.id.tvDesc)
        zone2Duration = portView2.findViewById(R.id.tvDuration)
        zone2Title = portView2.findViewById(R.id.tvZoneTitle)
        zone2DescTitle = portView2.findViewById(R.id.tvDescTitle)
        zone2DurationTitle = portView2.findViewById(R.id.tvDurationTitle)

        portView3 = requireView().findViewById(R.id.portView3)
        zone3Row = portView3.findViewById(R.id.rlZone)
        zone3Content = portView3.findViewById(R.id.llContent)
        zone3DescRow = portView3.findViewById(R.id.rlDesc)
        zone3DurationRow = portView3.findViewById(R.id.rlDuration)
        zone3Desc = portView3.findViewById(R.id.tvDesc)
        zone3Duration = portView3.findViewById(R.id.tvDuration)
        zone3Title = portView3.findViewById(R.id.tvZoneTitle)
        zone3DescTitle = portView3.findViewById(R.id.tvDescTitle)
        zone3DurationTitle = portView3.findViewById(R.id.tvDurationTitle)

        portView4 = requireView().findViewById(R.id.portView4)
        zone4Row = portView4.findViewById(R.id.rlZone)
        zone4Content = portView4.findViewById(R.id.llContent)
        zone4DescRow = portView4.findViewById(R.id.rlDesc)
        zone4DurationRow = portView4.findViewById(R.id.rlDuration)
        zone4Desc = portView4.findViewById(R.id.tvDesc)
        zone4Duration = portView4.findViewById(R.id.tvDuration)
        zone4Title = portView4.findViewById(R.id.tvZoneTitle)
        zone4DescTitle = portView4.findViewById(R.id.tvDescTitle)
        zone4DurationTitle = portView4.findViewById(R.id.tvDurationTitle)

        zone1Chevron1 = portView1.findViewById(R.id.ivChevron1)
        zone1Chevron2 = portView1.findViewById(R.id.ivChevron2)
        zone1Chevron3 = portView1.findViewById(R.id.ivChevron3)

        zone2Chevron1 = portView2.findViewById(R.id.ivChevron1)
        zone2Chevron2 = portView2.findViewById(R.id.ivChevron2)
        zone2Chevron3 = portView2.findViewById(R.id.ivChevron3)

        zone3Chevron1 = portView3.findViewById(R.id.ivChevron1)
        zone3Chevron2 = portView3.findViewById(R.id.ivChevron2)
        zone3Chevron3 = portView3.findViewById(R.id.ivChevron3)

        zone4Chevron1 = portView4.findViewById(R.id.ivChevron1)
        zone4Chevron2 = portView4.findViewById(R.id.ivChevron2)
        zone4Chevron3 = portView4.findViewById(R.id.ivChevron3)

        // SRC_IN keeps the icon's shape (its alpha) and replaces its colour with the theme colour.
        deleteButton.colorFilter = PorterDuffColorFilter(ThemeColors.getColor(getHostContext(), 1), PorterDuff.Mode.SRC_IN)

        // Only the home owner or a user with edit rights may change or delete the device.
        val isOwnerOrInstaller = Business.mHome?.owner == 1 ||
            Business.mHome?.rightCode == 1
        // Each zone's first chevron stays visible in both branches, and only the second and third
        // change with the permission check.
        if (!isOwnerOrInstaller) {
            deleteButton.visibility = View.INVISIBLE
            saveButton.visibility = View.INVISIBLE
            // Read-only users get no edit indicators.
            mainChevron1.visibility = View.INVISIBLE
            mainChevron2.visibility = View.INVISIBLE
            mainChevron3.visibility = View.INVISIBLE
            zone1Chevron2.visibility = View.INVISIBLE
            zone1Chevron3.visibility = View.INVISIBLE
            zone2Chevron2.visibility = View.INVISIBLE
            zone2Chevron3.visibility = View.INVISIBLE
            zone3Chevron2.visibility = View.INVISIBLE
            zone3Chevron3.visibility = View.INVISIBLE
            zone4Chevron2.visibility = View.INVISIBLE
            zone4Chevron3.visibility = View.INVISIBLE
        } else {
            deleteButton.visibility = View.VISIBLE
            saveButton.visibility = View.VISIBLE
            mainChevron1.visibility = View.VISIBLE
            mainChevron2.visibility = View.VISIBLE
            mainChevron3.visibility = View.VISIBLE
            zone1Chevron2.visibility = View.VISIBLE
            zone1Chevron3.visibility = View.VISIBLE
            zone2Chevron2.visibility = View.VISIBLE
            zone2Chevron3.visibility = View.VISIBLE
            zone3Chevron2.visibility = View.VISIBLE
            zone3Chevron3.visibility = View.VISIBLE
            zone4Chevron2.visibility = View.VISIBLE
            zone4Chevron3.visibility = View.VISIBLE
        }
    }

    /**
     * Wires every click handler. Each edit handler checks permission again from Business.mHome at
     * click time, then checks that the gateway is enabled; if it is not, a toast is shown instead
     * of the editor.
     */
    override fun bindListeners() {
        backButton.setClickAction {
            // Unsaved changes are judged only by name, desc and param. Fields outside these three
            // do not trigger the discard prompt.
            if (editedSubDevice?.name == originalSubDevice?.name
                && editedSubDevice?.desc == originalSubDevice?.desc
                && editedSubDevice?.param == originalSubDevice?.param) {
                popBackStack()
                return@setClickAction
            }
            val builder = HintDialog.DialogBuilder(getHostContext())
            builder.setHintText(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
            builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                dialog.dismiss()
                popBackStack()
            }
            builder.create().show()
        }
        // Saving with no differences just leaves the screen without calling the presenter.
        saveButton.setClickAction {
            if (editedSubDevice?.name == originalSubDevice?.name
                && editedSubDevice?.desc == originalSubDevice?.desc
                && editedSubDevice?.param == originalSubDevice?.param) {
                popBackStack()
                return@setClickAction
            }
            // Both versions are required because the presenter receives the edited and the
            // original device together.
            val edited = editedSubDevice ?: return@setClickAction
            val original = originalSubDevice ?: return@setClickAction
            // When there is no current home the home id is sent as an empty string, and the same
            // applies to a missing gateway iotId.
            val homeId = Business.mHome?.HID.orEmpty()
            val subDeviceList = mainDevice?.iotId.orEmpty()
            // The returned request is kept in pendingRequest. The outcome is expected to come back
            // through the view callbacks, such as onCancel or onFinish.
            pendingRequest = mPresenter.saveSettings(
                homeId,
                subDeviceList,
                edited,
                original
            )
        }

        // The rename dialog edits editedSubDevice's name through DeviceNameConfirmListener. The
        // change is written to the device only when the save button is pressed.
        nameRow.setClickAction {
            val isOwnerOrInstaller = Business.mHome?.owner == 1 ||
                Business.mHome?.rightCode == 1
            if (!isOwnerOrInstaller) return@setClickAction
            // Only enabled == 1 counts as enabled. Any other value, or a null mainDevice, shows
            // the gateway-disabled hint.
            if (mainDevice?.enabled == 1) {
                val builder = EditDialog.DialogBuilder(getHostContext())
                builder.dialog.titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
                builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT))
                builder.applyInputFilter()
                builder.setContent(editedSubDevice?.name.orEmpty())
                builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), DeviceNameConfirmListener(this))
                builder.dialog.show()
            } else {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                // The toast is skipped when no activity is showing or the hint text is empty. The
                // previous toast is cancelled first so that repeated taps do not queue several
                // hints.
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
        }
        // The information screen is opened for any user; unlike the other rows, it has no
        // permission or enabled check.
        infoRow.setClickAction {
            val args = Bundle()
            args.putString("MID", mid)
            args.putInt("addr", address)
            val fragment = ControllerInformationFragment()
            fragment.arguments = args
            startFragment(fragment)
        }
        // Opens the style screen for the same device by passing the same mid and addr arguments.
        customizationRow.setClickAction {
            val isOwnerOrInstaller = Business.mHome?.owner == 1 ||
                Business.mHome?.rightCode == 1
            if (!isOwnerOrInstaller) return@setClickAction
            if (mainDevice?.enabled == 1) {
                val args = Bundle()
                args.putString("MID", mid)
                args.putInt("addr", address)
                val fragment = TiCoreControllerStyleFragment()
                fragment.arguments = args
                startFragment(fragment)
            } else {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
        }
        displacementRow.setClickAction {
            val isOwnerOrInstaller = Business.mHome?.owner == 1 ||
                Business.mHome?.rightCode == 1
            if (!isOwnerOrInstaller) return@setClickAction
            if (mainDevice?.enabled == 1) {
                // When modelCode is null, 0 is used for the model lookup.
                val model = GlobalModelUtils.findModelByModelCode(originalSubDevice?.modelCode ?: 0)
                val args = Bundle()
                args.putString("MID", mid)
                args.putString("iot_id", mainDevice?.iotId)
                args.putParcelable("data", model)
                args.putString("device_id", originalSubDevice?.DID)
                // The type value is passed as given to AddChildDeviceGuideFragment, together with
                // the model and device id.
                args.putInt("type", 2)
                val fragment = AddChildDeviceGuideFragment()
                fragment.arguments = args
                startFragment(fragment)
            } else {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
        }
        // A zone header expands or collapses the zone's settings.
        zone1Row.setOnClickListener {
            zone1Content.visibility = if (zone1Content.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        zone2Row.setOnClickListener {
            zone2Content.visibility = if (zone2Content.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        zone3Row.setOnClickListener {
            zone3Content.visibility = if (zone3Content.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        zone4Row.setOnClickListener {
            zone4Content.visibility = if (zone4Content.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // Each description row edits the description of its own port. Only zone 1's listener
        // receives the device itself; the others receive just the fragment.
        zone1DescRow.setClickAction {
            val isOwnerOrInstaller = Business.mHome?.owner == 1 ||
                Business.mHome?.rightCode == 1
            if (!isOwnerOrInstaller) return@setClickAction
            if (mainDevice?.enabled == 1) {
                val device = editedSubDevice ?: return@setClickAction
                val builder = EditDialog.DialogBuilder(getHostContext())
                builder.dialog.titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
                builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION_INPUT_HINT))
                builder.setContent(device.getDescByPort(1))
                // '|' cannot be typed into a zone description.
                builder.setForbiddenChar('|')
                builder.setConfirmButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    ZoneOneDescConfirmListener(device, this)
                )
                builder.dialog.show()
            } else {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
        }
        // Opens a duration picker starting at the port's stored duration, or at 600 when the
        // stored param does not parse. The confirm listener receives the parsed param, which may
        // be null, together with the edited device.
        zone1DurationRow.setClickAction {
            val isOwnerOrInstaller = Business.mHome?.owner == 1 ||
                Business.mHome?.rightCode == 1
            if (!isOwnerOrInstaller) return@setClickAction
            if (mainDevice?.enabled == 1) {
                val device = editedSubDevice ?: return@setClickAction
                val portParam = ControllerPortParam.getPortParam(device.getPortParamByPort(1))
                val picker = DurationPickerDialog(getHostContext(), portParam?.duration ?: 600)
                picker.show(Zone1DurationConfirmListener(portParam, device, this))
            } else {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
        }
        // Same flow as zone 1's description row, for port 2.
        zone2DescRow.setClickAction {
            val isOwnerOrInstaller = Business.mHome?.owner == 1 ||
                Business.mHome?.rightCode == 1
            if (!isOwnerOrInstaller) return@setClickAction
            if (mainDevice?.enabled == 1) {
                val device = editedSubDevice ?: return@setClickAction
                val builder = EditDialog.DialogBuilder(getHostContext())
                builder.dialog.titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
                builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION_INPUT_HINT))
                builder.setContent(device.getDescByPort(2))
                builder.setForbiddenChar('|')
                builder.setConfirmButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    ZoneTwoDescConfirmListener(this)
                )
                builder.dialog.show()
            } else {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
        }
        // Same flow as zone 1's duration row, for port 2, with the same fallback start value.
        zone2DurationRow.setClickAction {
            val isOwnerOrInstaller = Business.mHome?.owner == 1 ||
                Business.mHome?.rightCode == 1
            if (!isOwnerOrInstaller) return@setClickAction
            if (mainDevice?.enabled == 1) {
                val device = editedSubDevice ?: return@setClickAction
                val portParam = ControllerPortParam.getPortParam(device.getPortParamByPort(2))
                val picker = DurationPickerDialog(getHostContext(), portParam?.duration ?: 600)
                picker.show(Zone2DurationConfirmListener(portParam, device, this))
            } else {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
        }
        // Same flow as zone 1's description row, for port 3.
        zone3DescRow.setClickAction {
            val isOwnerOrInstaller = Business.mHome?.owner == 1 ||
                Business.mHome?.rightCode == 1
            if (!isOwnerOrInstaller) return@setClickAction
            if (mainDevice?.enabled == 1) {
                val device = editedSubDevice ?: return@setClickAction
                val builder = EditDialog.DialogBuilder(getHostContext())
                builder.dialog.titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
                builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION_INPUT_HINT))
                builder.setContent(device.getDescByPort(3))
                builder.setForbiddenChar('|')
                builder.setConfirmButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    ZoneThreeDescConfirmListener(this)
                )
                builder.dialog.show()
            } else {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
        }
        // Same flow as zone 1's duration row, for port 3.
        zone3DurationRow.setClickAction {
            val isOwnerOrInstaller = Business.mHome?.owner == 1 ||
                Business.mHome?.rightCode == 1
            if (!isOwnerOrInstaller) return@setClickAction
            if (mainDevice?.enabled == 1) {
                val device = editedSubDevice ?: return@setClickAction
                val portParam = ControllerPortParam.getPortParam(device.getPortParamByPort(3))
                val picker = DurationPickerDialog(getHostContext(), portParam?.duration ?: 600)
                picker.show(Zone3DurationConfirmListener(portParam, device, this))
            } else {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
        }
        // Same flow as zone 1's description row, for port 4.
        zone4DescRow.setClickAction {
            val isOwnerOrInstaller = Business.mHome?.owner == 1 ||
                Business.mHome?.rightCode == 1
            if (!isOwnerOrInstaller) return@setClickAction
            if (mainDevice?.enabled == 1) {
                val device = editedSubDevice ?: return@setClickAction
                val builder = EditDialog.DialogBuilder(getHostContext())
                builder.dialog.titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION)
                builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION_INPUT_HINT))
                builder.setContent(device.getDescByPort(4))
                builder.setForbiddenChar('|')
                builder.setConfirmButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    ZoneFourDescConfirmListener(this)
                )
                builder.dialog.show()
            } else {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
        }
        // Same flow as zone 1's duration row, for port 4.
        zone4DurationRow.setClickAction {
            val isOwnerOrInstaller = Business.mHome?.owner == 1 ||
                Business.mHome?.rightCode == 1
            if (!isOwnerOrInstaller) return@setClickAction
            if (mainDevice?.enabled == 1) {
                val device = editedSubDevice ?: return@setClickAction
                val portParam = ControllerPortParam.getPortParam(device.getPortParamByPort(4))
                val picker = DurationPickerDialog(getHostContext(), portParam?.duration ?: 600)
                picker.show(Zone4DurationConfirmListener(portParam, device, this))
            } else {
                val hint = TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT)
                if (HomgarApp.getInstance().activityCount > 0 && hint.isNotEmpty()) {
                    ToastHolder.current?.cancel()
                    val toast = Toast.makeText(HomgarApp.getAppContext(), hint, Toast.LENGTH_SHORT)
                    ToastHolder.current = toast
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.current?.show()
                }
            }
        }
        // Deletion needs edit rights but, unlike the edit rows, does not check whether the gateway
        // is enabled. The actual delete is left to DeleteDeviceConfirmListener once the user
        // confirms.
        deleteButton.setClickAction {
            val isOwnerOrInstaller = Business.mHome?.owner == 1 ||
                Business.mHome?.rightCode == 1
            if (!isOwnerOrInstaller) return@setClickAction
            val builder = HintDialog.DialogBuilder(getHostContext())
            builder.setHintText(TextManager.TextLookup.getText(StringKey.DEL_DEVICE_HINT))
            val confirmLabel = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            builder.setConfirmButton(confirmLabel, DeleteDeviceConfirmListener(this))
            builder.create().show()
        }
    }

    /**
     * Runs on every return to this screen. It rebinds the presenter's view, reloads the gateway,
     * sets all labels again from the text lookup, and redraws only when needsRefresh is set.
     */
    override fun onResume() {
        super.onResume()
        mPresenter.view = this
        mainDevice = Business.getMainDevice(mid)
        // If the gateway no longer exists, the whole activity is closed rather than just this
        // fragment, and no labels are set.
        if (mainDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
            return
        }
        // Labels are set here rather than in initViews, so they are read from the text lookup
        // again each time the screen resumes.
        titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_SETTINGS_TITLE)
        nameTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME)
        customizationTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        displacementTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        infoTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_INFORMATION)
        val description = TextManager.TextLookup.getText(StringKey.ZONE_NAME)
        val duration = TextManager.TextLookup.getText(StringKey.CONTROLLER_SETTINGS_STATION_WORK_DURATION)
        zone1DescTitle.text = description
        zone2DescTitle.text = description
        zone3DescTitle.text = description
        zone4DescTitle.text = description
        zone1DurationTitle.text = duration
        zone2DurationTitle.text = duration
        zone3DurationTitle.text = duration
        zone4DurationTitle.text = duration
        // Redraws only when data changed while the fragment was paused, or on the first resume;
        // otherwise the views keep their current text.
        if (needsRefresh) refreshUi()
    }

    /**
     * Hardware back key handling, with the same rule as the back button.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returns false for any other key, so it goes on to the caller's default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        // Any difference in name, desc or param shows the discard prompt; the key is consumed
        // either way.
        if (editedSubDevice?.name != originalSubDevice?.name
            || editedSubDevice?.desc != originalSubDevice?.desc
            || editedSubDevice?.param != originalSubDevice?.param) {
            val builder = HintDialog.DialogBuilder(getHostContext())
            builder.setHintText(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
            builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                dialog.dismiss()
                popBackStack()
            }
            builder.create().show()
            return true
        }
        popBackStack()
        return true
    }

    /**
     * Clears the parameter cache whenever the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
    /**
     * Receives bus events on the main thread, so the views can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // "single" messages are addressed to one screen, and those meant for any other target are
        // ignored. Every other message type is checked below against broadcast actions.
        if (msg.type == "single") {
            if (msg.target != "TiCoreControllerSettingsFragment") return
            when (msg.action) {
                // The mist values are written to both copies. Setting the same values on both
                // means this change by itself does not make the two differ, so it does not trigger
                // the discard prompt.
                Action.SET_MIST_PARAM -> {
                    val mistTime = msg.data1 as Int
                    val mistInterval = msg.data2 as Int
                    val portNum = msg.data3 as Int
                    val editedParam = editedSubDevice?.getPortParamByPort(portNum).orEmpty()
                    val editedPortParam = ControllerPortParam.getPortParam(editedParam) ?: ControllerPortParam()
                    editedPortParam.mistTime = mistTime
                    editedPortParam.mistInterval = mistInterval
                    editedSubDevice?.setPortParam(editedPortParam.paramByPort, portNum)

                    val originalParam = originalSubDevice?.getPortParamByPort(portNum).orEmpty()
                    val originalPortParam = ControllerPortParam.getPortParam(originalParam) ?: ControllerPortParam()
                    originalPortParam.mistTime = mistTime
                    originalPortParam.mistInterval = mistInterval
                    originalSubDevice?.setPortParam(originalPortParam.paramByPort, portNum)
                    // Views are updated only while the fragment is resumed; otherwise the redraw
                    // is left to onResume through needsRefresh.
                    if (isResumed) refreshUi() else needsRefresh = true
                }
                // Changes only the edited copy, so this mist change counts as an unsaved edit,
                // unlike SET_MIST_PARAM.
                Action.UPDATE_MIST_PARAM -> {
                    val mistTime = msg.data1 as Int
                    val mistInterval = msg.data2 as Int
                    val portNum = msg.data3 as Int
                    val editedParam = editedSubDevice?.getPortParamByPort(portNum).orEmpty()
                    val portParam = ControllerPortParam.getPortParam(editedParam) ?: ControllerPortParam()
                    portParam.mistTime = mistTime
                    portParam.mistInterval = mistInterval
                    editedSubDevice?.setPortParam(portParam.paramByPort, portNum)
                    if (isResumed) refreshUi() else needsRefresh = true
                }
                // The payload is read as (value, port), while the mist actions read it as (value,
                // value, port).
                Action.UPDATE_STOP_HUM -> {
                    val stopHumValue = msg.data1 as Int
                    val portNum = msg.data2 as Int
                    val editedParam = editedSubDevice?.getPortParamByPort(portNum).orEmpty()
                    val portParam = ControllerPortParam.getPortParam(editedParam) ?: ControllerPortParam()
                    // An unchanged value is ignored, so neither the param string nor the views are
                    // rewritten.
                    if (portParam.breakHumidityValue != stopHumValue) {
                        portParam.breakHumidityValue = stopHumValue
                        editedSubDevice?.setPortParam(portParam.paramByPort, portNum)
                        if (isResumed) refreshUi() else needsRefresh = true
                    }
                }
                // The start value arrives as a string and is compared with the stored low-humidity
                // setting for the port. It is written and redrawn only when different.
                Action.UPDATE_START_HUM -> {
                    val startHumValue = msg.data1 as String
                    val portNum = msg.data2 as Int
                    if (startHumValue != editedSubDevice?.getLowHumidityIrrByPort(portNum)) {
                        editedSubDevice?.setLowHumidityIrrParamByPort(startHumValue, portNum)
                        if (isResumed) refreshUi() else needsRefresh = true
                    }
                }
                // Writes both water-correction factors for the port into the edited copy. There is
                // no equality check, so the views are redrawn even when the values are the same.
                Action.UPDATE_WATER_CORRECTION -> {
                    val correctionFactor = msg.data1 as Int
                    val pressureFactor = msg.data2 as Int
                    val portNum = msg.data3 as Int
                    val editedParam = editedSubDevice?.getPortParamByPort(portNum).orEmpty()
                    val portParam = ControllerPortParam.getPortParam(editedParam) ?: ControllerPortParam()
                    portParam.correctionFactor = correctionFactor
                    portParam.pressureFactor = pressureFactor
                    editedSubDevice?.setPortParam(portParam.paramByPort, portNum)
                    if (isResumed) refreshUi() else needsRefresh = true
                }
                else -> Unit
            }
            return
        }
        // A home update may have removed the gateway. If it did, this screen is popped.
        if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            mainDevice = Business.getMainDevice(mid)
            if (mainDevice == null) {
                val activity = ActivityUtils.getActivity(this)
                // The pop is posted to the activity's UI thread. Without an activity, nothing
                // happens.
                activity?.runOnUiThread { popBackStack() }
            }
        } else if (msg.action == Action.UPDATE_SOIL_SENSOR) {
            // Only soil-sensor updates whose data1 equals this device's DID are applied.
            if (msg.data1 != originalSubDevice?.DID) return
            val soilDevice = msg.data2 as Int
            val portNum = msg.data3 as Int
            val editedParam = editedSubDevice?.getPortParamByPort(portNum).orEmpty()
            val portParam = ControllerPortParam.getPortParam(editedParam) ?: ControllerPortParam()
            // The soil device is stored for the port only when it differs from the current value,
            // and a redraw is triggered only then.
            if (portParam.soilDevice != soilDevice) {
                portParam.soilDevice = soilDevice
                editedSubDevice?.setPortParam(portParam.paramByPort, portNum)
                if (isResumed) refreshUi() else needsRefresh = true
            }
        }
    }

    /**
     * Holds the class-level constant emptyCode.
     */
    companion object {
        const val emptyCode = 0
    }

}
