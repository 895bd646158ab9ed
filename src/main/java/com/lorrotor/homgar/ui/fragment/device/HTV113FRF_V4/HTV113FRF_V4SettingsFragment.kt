/*
 * Edits one valve, found through the "MID" and "addr" arguments: its name, its port 1 description
 * and its auto-flushing, and it can also delete the valve. onCreate reads the stored sub-device
 * from Business and takes a copy. The name and description dialogs and the auto-flushing result
 * change only that copy. changed() compares the copy with the stored device. saveSettings sends
 * the copy through the presenter's client and, on success, makes the copy the stored device and
 * leaves. Back with unsaved changes asks first. Deletion goes through
 * SettingsDeleteSubDeviceListener, and the SubDeviceDeleteView callbacks show loading and then
 * finish the host activity.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import app.device.StatisticsPresenter
import app.device.mvp.SubDeviceDeleteView
import app.text.TextManager
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.applySavedSubDevice
import presenter.saveSubDevice
import presenter.showRequestError
import text.StringKey

/**
 * The settings of an HTV113FRF_V4 valve (sub-device addr of main device "MID"): its name, its
 * port description and its auto-flushing, edited on a copy and saved together; and its removal.
 */
class HTV113FRF_V4SettingsFragment : BaseMvpFragment<StatisticsPresenter>(), SubDeviceDeleteView {
    @JvmField
    var mid: String = ""

    @JvmField
    var addr: Int = 1

    /**
     * Supplies the iotId that saveSettings sends; a null device sends "".
     */
    @JvmField
    var mainDevice: MainDevice? = null

    /** The valve as stored; editedSubDevice holds the changes until they are saved. */
    var subDevice: SubDevice? = null

    /**
     * Taken from subDevice in onCreate. It is null when no stored valve was found; then the edit
     * rows do nothing and save or back just closes the screen.
     */
    @JvmField
    var editedSubDevice: SubDevice? = null

    /**
     * Nullable so that showDevice's safe calls do nothing while it is unset.
     */
    @JvmField
    var tvName: TextView? = null

    @JvmField
    var tvDesc: TextView? = null

    private lateinit var tvTitle: TextView
    private lateinit var rlName: RelativeLayout
    private lateinit var rlDesc: RelativeLayout
    private lateinit var rlAutoFlushing: RelativeLayout
    private lateinit var btnBack: ImageButton
    private lateinit var btnSave: ImageButton
    private lateinit var btnDelete: Button

    override fun getLayoutId2(): Int = R.layout.fragment_htv113frf_v4_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments.
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr", 1)
        mainDevice = Business.getMainDevice(mid)
        subDevice = Business.getSubDevice(mid, addr)
        // Edits go to this copy, so changed() can compare it with the untouched stored device.
        editedSubDevice = subDevice?.copy()
        presenter = StatisticsPresenter()
    }

    override fun initView() {
        presenter.view = this
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvName = requireView().findViewById(R.id.tvName)
        tvDesc = requireView().findViewById(R.id.tvDesc)
        rlName = requireView().findViewById(R.id.rlName)
        rlDesc = requireView().findViewById(R.id.rlDesc)
        rlAutoFlushing = requireView().findViewById(R.id.rlAutoFlushing)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSave = requireView().findViewById(R.id.btnSave)
        btnDelete = requireView().findViewById(R.id.btnDelete)
        tvTitle.text = TextManager.TextLookup.getText(StringKey.SETTINGS_TITLE)
        btnDelete.text = TextManager.TextLookup.getText(StringKey.BUTTON_DELETE_TEXT)
        // Called last, after tvName and tvDesc have been found, so the copy's values fill them.
        showDevice()
    }

    private fun showDevice() {
        // A missing copy or name shows empty text.
        tvName?.text = editedSubDevice?.name ?: ""
        tvDesc?.text = editedSubDevice?.getDescByPort(1) ?: ""
    }

    override fun initData() {
        // Back goes through leave so that unsaved edits are not dropped silently.
        ClickBinder.bindClick(btnBack) { leave() }
        // With nothing changed this only closes the screen.
        ClickBinder.bindClick(btnSave) { saveSettings(this) }
        ClickBinder.bindClick(rlName) { editedSubDevice?.let { device -> editName(device) } }
        ClickBinder.bindClick(rlDesc) { editedSubDevice?.let { device -> editDescription(device) } }
        ClickBinder.bindClick(rlAutoFlushing) {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            bundle.putInt("port", 1)
            // The auto-flushing screen gets port 1's current flush param ("" without a copy); its
            // result comes back through dealMsg.
            bundle.putString("data", editedSubDevice?.getWaterFlushParamByPort(1) ?: "")
            startFragment(HTV113FRF_V4AutoFlushingFragment().also { it.arguments = bundle })
        }
        ClickBinder.bindClick(btnDelete) {
            val builder = HintDialog.DialogBuilder(requireContext())
            builder.setHintText(TextManager.TextLookup.getText(StringKey.DELETE_SUBDEVICE_HINT))
            builder.setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT)) { it.dismiss() }
            builder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                // The confirm button hands the prompt to SettingsDeleteSubDeviceListener; the
                // delete callbacks below follow from there.
                SettingsDeleteSubDeviceListener(this).invoke(it)
            }
            builder.fitHintGravity(true).show()
        }
    }

    private fun editName(device: SubDevice) {
        val builder = EditDialog.DialogBuilder(requireContext())
        // Prefilled with the copy's current name; the listener also gets that name as it was when
        // the dialog opened.
        builder.setText(device.name ?: "")
        builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_NAME))
        builder.setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT)) {}
        builder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { dialog, value ->
            SettingsNameEditListener(device.name ?: "", this).invoke(dialog, value)
        }
        builder.dialog.show()
    }

    private fun editDescription(device: SubDevice) {
        val builder = EditDialog.DialogBuilder(requireContext())
        // Prefilled with the copy's port 1 description.
        builder.setText(device.getDescByPort(1))
        builder.setHint(TextManager.TextLookup.getText(StringKey.DEVICE_DESCRIPTION))
        builder.setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT)) {}
        builder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { dialog, value ->
            SettingsDescEditListener(device, this).invoke(dialog, value)
        }
        builder.dialog.show()
    }

    private fun changed(): Boolean {
        // A missing copy or stored device counts as unchanged, so leaving and saving just close
        // the screen.
        val edited = editedSubDevice ?: return false
        val stored = subDevice ?: return false
        // Only name, param and portDescribe are compared. For example, a renamed valve gives true,
        // while a difference in any other field is not noticed.
        return edited.name != stored.name || edited.param != stored.param || edited.portDescribe != stored.portDescribe
    }

    /** Leaving with unsaved changes asks first; the answer saves or drops them. */
    private fun leave() {
        if (!changed()) {
            popBackStack()
            return
        }
        val builder = HintDialog.DialogBuilder(requireContext())
        builder.setHintText(TextManager.TextLookup.getText(StringKey.SAVE_HINT))
        // The cancel-labelled button hands the prompt to SettingsExitDialogListener.
        builder.setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT)) {
            SettingsExitDialogListener(this).invoke(it)
        }
        builder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)) {
            // The save button closes the prompt before SettingsResetDialogListener runs.
            it.dismiss()
            SettingsResetDialogListener(this).invoke(it)
        }
        builder.fitHintGravity(true).show()
    }

    /** The auto-flushing screen hands back the new flushing param of a port. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealMsg(msg: EventMsg) {
        // The target must match this exact string, so auto-flush results meant for other screens
        // are ignored.
        if (msg.target == "HTV113FRF_V4SettingsFragment" && msg.action == Action.UPDATE_AUTO_FLUSH) {
            // A data1 that is not a String drops the message; a data2 that is not an Int falls
            // back to port 1.
            val param = msg.data1 as? String ?: return
            val port = msg.data2 as? Int ?: 1
            editedSubDevice?.setWaterFlushParamByPort(param, port)
            // Saving runs at once, and a successful save also closes this screen.
            saveSettings(this)
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
    }

    override fun onDeleteStart() {
        // The spinner stays up until onDeleted or onDeleteConfig hides it.
        showLoading()
    }

    override fun onDeleted() {
        hideLoading()
        // Finishes the host activity, not just this fragment.
        getHostActivity()?.finish()
    }

    override fun onDeleteConfig(addDeviceConfigBean: AddDeviceConfigBean) {
        // Only hides the loading indicator; the bean is not used here.
        hideLoading()
    }

    companion object {
        /** Saves the edited valve; an unchanged valve just closes the screen. */
        @JvmStatic
        fun saveSettings(fragment: HTV113FRF_V4SettingsFragment) {
            val edited = fragment.editedSubDevice
            // Unchanged or missing edits are not sent, and the screen just closes.
            if (edited == null || !fragment.changed()) {
                fragment.popBackStack()
                return
            }
            val presenter = fragment.presenter
            // Loading is shown through the presenter's view. The success branch hides it, and a
            // failure goes to showRequestError.
            presenter.view?.showLoading()
            // A missing home id or iotId is sent as "".
            presenter.client.saveSubDevice(Business.mHome?.hid ?: "", fragment.mainDevice?.iotId ?: "", edited)
                .`as`(fragment.bindAutoDispose<Optional<ParamVerResponse>>())
                .subscribe({ optional ->
                    presenter.view?.hideLoading()
                    // The server's response is applied to the edited copy before that copy becomes
                    // the stored device.
                    applySavedSubDevice(edited, optional.get())
                    // After this the stored device equals the copy, so changed() is false again.
                    fragment.subDevice = edited.copy()
                    fragment.popBackStack()
                }, { throwable -> presenter.showRequestError(throwable) })
        }
    }
}
