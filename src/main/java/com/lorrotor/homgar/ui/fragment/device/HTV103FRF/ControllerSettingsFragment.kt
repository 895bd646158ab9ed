package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

import app.device.SubDevicePresenter6
import app.device.mvp.ControllerSettingsView
import app.dialog.MiscUtils
import text.StringKey
import app.text.TextManager

/**
 * Settings screen for a sub-device. Both back press and save compare subDevice2 with subDevice to
 * decide whether anything needs to be sent.
 */
class ControllerSettingsFragment : BaseMvpFragment<SubDevicePresenter6>(),
    ControllerSettingsView {

    var backButton :  ImageButton? = null
    var btnSave  :  ImageButton? = null
    var extraButton  :  ImageButton? = null
    var deviceIcon  :  ImageView? = null
    var nameText  :  TextView? = null
    var descText1 :  TextView? = null
    var descText2 :  TextView? = null
    var descText3 :  TextView? = null
    var descText4 :  TextView? = null
    var durationText1 :  TextView? = null
    var durationText2 :  TextView? = null
    var durationText3 :  TextView? = null
    var durationText4 :  TextView? = null
    var mistModeText1  :  TextView? = null
    var mistModeText2  :  TextView? = null
    var mistModeText3  :  TextView? = null
    var mistModeText4  :  TextView? = null
    var titleView  :  TextView? = null
    var displacementTitle  :  TextView? = null
    var infoTitle  :  TextView? = null
    var customizationTitle  :  TextView? = null

    var nameTitle  :  TextView? = null
    var descTitle1  :  TextView? = null
    var descTitle2  :  TextView? = null
    var descTitle3  :  TextView? = null
    var descTitle4  :  TextView? = null


    var durationTitle1  :  TextView? = null
    var durationTitle2  :  TextView? = null
    var durationTitle3  :  TextView? = null
    var durationTitle4  :  TextView? = null
    var mistModeTitle1  :  TextView? = null
    var mistModeTitle2  :  TextView? = null
    var mistModeTitle3  :  TextView? = null
    var mistModeTitle4  :  TextView? = null

    var port1Station :  TextView? = null
    var port1SoilHygr :  TextView? = null
    var port1StartIrrHum :  TextView? = null
    var port1StopIrrHum :  TextView? = null
    var port2Station :  TextView? = null
    var port2SoilHygr :  TextView? = null
    var port2StartIrrHum :  TextView? = null
    var port2StopIrrHum :  TextView? = null
    var port3Station :  TextView? = null
    var port3SoilHygr :  TextView? = null
    var port3StartIrrHum :  TextView? = null
    var port3StopIrrHum :  TextView? = null
    var port4Station :  TextView? = null
    var port4SoilHygr :  TextView? = null
    var port4StartIrrHum :  TextView? = null
    var port4StopIrrHum :  TextView? = null
    var port1SoilHygrTitle:  TextView? = null
    var port1StartIrrHumTitle:  TextView? = null
    var port1StopIrrHumTitle:  TextView? = null

    var port1WaterCorrectionTitle:  TextView? = null
    var port2SoilHygrTitle:  TextView? = null
    var port2StartIrrHumTitle:  TextView? = null
    var port2StopIrrHumTitle:  TextView? = null

    var port2WaterCorrectionTitle:  TextView? = null
    var port3SoilHygrTitle:  TextView? = null
    var port3StartIrrHumTitle:  TextView? = null
    var port3StopIrrHumTitle:  TextView? = null
    var port3WaterCorrectionTitle:  TextView? = null
    var port4SoilHygrTitle:  TextView? = null
    var port4StartIrrHumTitle:  TextView? = null

    var port4StopIrrHumTitle:  TextView? = null
    var port4WaterCorrectionTitle:  TextView? = null

    var port1View :  LinearLayout? = null
    var port2View :  LinearLayout? = null
    var portView3Layout :  LinearLayout? = null
    var port4View:  LinearLayout? = null

    var infoLayout  :  RelativeLayout? = null
    var descLayout1  :  RelativeLayout? = null
    var durationLayout1  :  RelativeLayout? = null
    var mistModeLayout1  :  RelativeLayout? = null
    var descLayout2  :  RelativeLayout? = null
    var displacementLayout  :  RelativeLayout? = null
    var port1SoilHygrRow :  RelativeLayout? = null
    var port2SoilHygrRow :  RelativeLayout? = null
    var port1StartIrrHumRow :  RelativeLayout? = null
    var port1StopIrrHumRow :  RelativeLayout? = null
    var port2StartIrrHumRow :  RelativeLayout? = null
    var port2StopIrrHumRow :  RelativeLayout? = null
    var port3StartIrrHumRow :  RelativeLayout? = null
    var port3StopIrrHumRow :  RelativeLayout? = null
    var port4StartIrrHumRow  :  RelativeLayout? = null
    var port4StopIrrHumRow  :  RelativeLayout? = null
    var port1WaterCorrectionRow :  RelativeLayout? = null
    var port2WaterCorrectionRow :  RelativeLayout? = null
    var durationLayout2  :  RelativeLayout? = null

    var mistModeLayout2  :  RelativeLayout? = null
    var customizationLayout  :  RelativeLayout? = null
    var nameLayout  :  RelativeLayout? = null
    var iconView01  :  ImageView? = null
    var iconView02   :  ImageView? = null
    var iconView03   :  ImageView? = null
    var imgChevron1   :  ImageView? = null
    var imgChevron2   :  ImageView? = null
    var imgChevron3   :  ImageView? = null


    var port1Chevron1   :  ImageView? = null
    var port1Chevron2   :  ImageView? = null

    var port1Chevron3  :  ImageView? = null
    var port1Chevron4  :  ImageView? = null
    var port1Chevron5  :  ImageView? = null

    var port1Chevron6  :  ImageView? = null

    var port2Chevron1  :  ImageView? = null
    var port2Chevron2  :  ImageView? = null
    var port2Chevron3  :  ImageView? = null
    var port2Chevron4  :  ImageView? = null

    var port2Chevron6  :  ImageView? = null
    var port2Chevron7  :  ImageView? = null

    var port3Chevron1  :  ImageView? = null
    var port3Chevron2  :  ImageView? = null
    var port3Chevron3  :  ImageView? = null
    var port3Chevron4  :  ImageView? = null
    var port3Chevron5  :  ImageView? = null


    var port4Chevron1  :  ImageView? = null
    var port4Chevron2  :  ImageView? = null
    var port4Chevron3  :  ImageView? = null

    var port4Chevron4  :  ImageView? = null
    var port4Chevron5  :  ImageView? = null

    var port4Chevron6  :  ImageView? = null

    var port4Chevron7  :  ImageView? = null


    var autoRefresh :  Boolean = true




    var mainDevice :  MainDevice? = null
    var subDevice :  SubDevice? = null
    var subDevice2:  SubDevice? = null



    var mid : String = ""
    var address : Int = -1





    companion object {
        const val defaultIndex = 0

        // Leaves without a request when name, port description and parameters are unchanged.
        fun saveChanges(fragment: ControllerSettingsFragment) {
            val pd2 = fragment.subDevice2
            val pd = fragment.subDevice
            // Only these three fields are compared, and onKeyDown repeats the same test. A field
            // added to one check must be added to the other, or back press and save will disagree
            // about pending edits. Because the comparisons use safe calls, when both devices are
            // null every pair is null == null, so this branch is taken.
            if (pd2?.name == pd?.name && pd2?.portDescribe == pd?.portDescribe &&
                pd2?.param == pd?.param
            ) {
                fragment.R2()
                return
            }
            // When exactly one of the two is null, the test above fails and this guard fails too.
            // In that case nothing is sent and R2 is not called.
            if (pd2 != null && pd != null) {
                // The returned task is kept in saveTask. A missing home or main device passes ""
                // for hid or iotId; it does not skip the request.
                fragment.saveTask = fragment.presenter.updateSubDevice(
                    Business.mHome?.hid ?: "",
                    fragment.mainDevice?.iotId ?: "", pd2, pd
                )
            }
        }
    }






    /**
     * Only the back key is handled, and it is always consumed, whether nothing changed or the
     * dialog is shown, so default back handling never runs here. Every other key returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            val pd2 = subDevice2
            val pd = subDevice
            if (pd2?.name == pd?.name &&
                pd2?.portDescribe == pd?.portDescribe &&
                pd2?.param == pd?.param
            ) {
                R2()
                true
            } else {
                // With unsaved edits, the user chooses between saving and discarding before R2
                // runs.
                val dialog = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(TextManager.instance, StringKey.SAVE_HINT, dialog)
                val cancelText: String =
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                // Discarding dismisses the dialog first, then calls R2 without sending anything.
                dialog.setCancelListener(cancelText) { dialog -> // discard
                    dialog.dismiss()
                    R2()
                }
                val okText =
                    TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)
                // Saving goes through saveChanges, which repeats the comparison at the moment of
                // confirming. This listener does not dismiss the dialog itself.
                dialog.setConfirmListener(
                    okText
                ) { saveChanges(this) }
                dialog.fitHintGravity(false).show()
                true
            }
        } else false
    }






}
