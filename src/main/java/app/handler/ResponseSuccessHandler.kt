/*
 * Routes success results and UI callbacks for several screens through one object that carries an
 * owner, an integer kind and an argument. As an RxJava Consumer it handles five cases: adding a
 * BLE sub device, deleting a member, saving an account, changing a home's zone, or running a plain
 * success callback and closing a dialog. As a CallbackToFutureAdapter Resolver it parks the
 * completer in a shared AtomicReference. As a bottom-sheet listener it starts image picking or a
 * camera permission check for a FaqFragment. The kind 1 and 4 branches update the shared home and
 * device state in Business before posting events.
 */
package app.handler

import app.data.store.LocalDataStore
import app.device.AttributeReportPresenter
import app.device.CountryPresenter
import app.device.MemberRightController
import app.device.ResetPasswordPresenter
import mvp.MemberSettingsView
import app.ui.adapter.ViewUtilsKt
import app.ui.adapter.UtilityHelper
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.AddBleSubDeviceResponse
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.FaqFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import android.view.View
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.text.PictureHelper
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import io.reactivex.functions.Consumer

/**
 * Serves several callback interfaces at once. In accept, kind picks the branch, and each branch
 * casts owner and arg to its own types, so a kind paired with the wrong owner or arg throws
 * ClassCastException. attachCompleter and onClick ignore kind.
 */
class ResponseSuccessHandler(
    val owner: Any,
    val kind: Int,
    val arg: Any
) : CallbackToFutureAdapter.Resolver<Any?>,
    Consumer<Any?>,
    OnSheetItemClickListener
{

    override fun accept(result: Any?) {
        when(kind) {
            1 -> {

                val presenter = owner as AttributeReportPresenter

                val info = arg as BleDeviceInfo

                // result must be an Optional that wraps an AddBleSubDeviceResponse; any other type
                // throws ClassCastException.
                val device = ((result as Optional<*>).get() as AddBleSubDeviceResponse).device

                if (Business.mHome != null) {
                    // A missing mid is looked up as an empty string. If no main device matches,
                    // the local lists stay unchanged, but the event and the view callback below
                    // still run.
                    val mainDevice = Business.getMainDevice(device.mid ?: "")
                    if (mainDevice != null) {

                        // replace an already known sub device with the same mid and address
                        var foundIndex = -1
                        val size = mainDevice.subDevices!!.size
                        for (index in 0 until size) {
                            val subDevice = mainDevice.subDevices!![index]
                            if (subDevice.mid == device.mid && subDevice.addr == device.addr) {
                                foundIndex = index
                                break
                            }
                        }

                        // The replacement is appended instead of going back to foundIndex, so the
                        // order changes: [A, B, C] with B matched becomes [A, C, B'].
                        if (foundIndex != -1) {
                            mainDevice.subDevices!!.removeAt(foundIndex)
                            mainDevice.subDevices!!.add(device)
                        } else {
                            mainDevice.subDevices?.add(device)
                        }

                        // Both the in-memory Business copy and the local store get the updated
                        // device, so the two stay in step.
                        Business.updateMainDevice(mainDevice)
                        LocalDataStore.saveDevice(mainDevice)
                    }
                }

                val event = UtilityHelper.createEventMsg("HomeFragment")
                ViewUtilsKt.setActionAndPost(event, Action.UPDATE_HOME, event)

                // did!! throws NullPointerException when the BleDeviceInfo has no did, after the
                // home update has already been posted.
                presenter.view?.onSubDeviceAdded(info.did!!)

            }
            2 -> {

                val presenter = owner as MemberRightController

                val id = arg as String

                presenter.view?.hideLoading()
                // The member settings screen removed member id (MemberDeleteHandler).
                (presenter.view as MemberSettingsView?)?.onMemberDeleted(id)

            }
            3 -> {

                val presenter = owner as ResetPasswordPresenter

                val account = arg as String

                presenter.view?.hideLoading()

                // The account is stored before onAccountSaved, so a view reading lastAccount in
                // that callback gets the new value.
                Business.lastAccount = account

                presenter.view?.onAccountSaved()

            }
            4 ->{

                val presenter = owner as CountryPresenter

                val country = arg as String

                presenter.view?.hideLoading()

                val paramConfig = (result as Optional<*>).get() as ParamVerResponse

                // The zone name on the settings home changes whether or not the version check
                // below passes.
                Business.mSettingHome?.zoneName = country

                var forceSync = false

                val settingHome = Business.mSettingHome
                if (settingHome != null) {
                    val v = settingHome.homeVersion

                    // A sync happens only when the local version trails the server by exactly one.
                    // Local 7 with server 8 syncs, local 6 or 8 does not, and a null local version
                    // never syncs.
                    forceSync = v != null && v == paramConfig.homeVersion - 1L

                }

                if (forceSync) {

                    Business.mSettingHome?.homeVersion = paramConfig.homeVersion

                    Business.mSettingHome?.let { presenter.requestHelper.updateHome(it) }

                    // mHome and deviceList are replaced only when the settings home is the active
                    // home. clone() makes a shallow ArrayList copy, so the MainDevice objects are
                    // shared with mSettingsDevices.
                    if (Business.mHome?.hid == Business.mSettingHome?.hid) {

                        Business.mHome = Business.mSettingHome?.copy()

                        val targetDeviceList = Business.mSettingsDevices.clone() as ArrayList<MainDevice>
                        Business.deviceList = targetDeviceList


                        val event = EventMsg()

                        event.mode = "multi"

                        ViewUtilsKt.setActionAndPost(event, Action.UPDATE_HOME_FRAGMENT, event)

                    }

                }else {

                    Business.mSettingHome?.homeVersion = -1L

                }
                // Whichever branch ran, both homes end with homeVersion -1, including the version
                // just written in the sync branch.
                Business.mHome?.homeVersion = -1L

                Business.mSettingHome?.homeVersion = -1L

                val event = UtilityHelper.createEventMsg("HomeFragment")
                ViewUtilsKt.setActionAndPost(event, Action.UPDATE_HOME, event)

                presenter.view?.onZoneUpdated()


            }
            else -> {

                // Every other kind expects owner to be a no-argument lambda. It runs before the
                // dialog closes, and dismiss is skipped when the dialog is no longer showing.
                val onSuccess = owner as () -> Unit

                val dialog = arg as HintDialog

                onSuccess.invoke()

                if (dialog.isShowing) {

                    dialog.dismiss()

                }

            }


        }


    }

    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {

        // The completer is handed out through the shared reference so the holder of that reference
        // can complete the future later; set replaces any earlier completer.
        val completerRef = owner as AtomicReference<CallbackToFutureAdapter.Completer<Any?>?>

        val tag = arg as String

        completerRef.set(completer)

        // CallbackToFutureAdapter uses this return value only as a debug label; for example, tag
        // "preview" gives "preview-Surface".
        return "$tag-Surface"

    }

    override fun onClick(
        iQMUIBottomSheet: QMUIBottomSheet?,
        itemView: View?,
        position: Int,
        tag: String?
    ) {


        val isCancelChoose = owner as Ref.BooleanRef

        val faqFragment = arg as FaqFragment

        // Cleared for every tapped item, including positions other than 0 and 1, which only close
        // the sheet.
        isCancelChoose.element = false

        when (position) {

            0 -> {
                // 图片
                PictureHelper.pickImage(faqFragment.pickFileLaunch)
            }

            1 ->{

                faqFragment.checkCameraPermission()

            }

        }

        // The sheet closes after the chosen action has started; a null sheet throws
        // NullPointerException here.
        iQMUIBottomSheet!!.dismiss()

    }
}
