package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.device.SubDevicePresenter6
import app.device.mvp.ControllerSettingsView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.Home
import util.ColorUtils

// Controller settings screen. Binds the views of the header and of the four ports, then
// shows the edit controls only to the owner of the home or to users with rights on it.
class ControllerSettingsFragment : BaseMvpFragment<SubDevicePresenter6>(), ControllerSettingsView {

    /**
     * All views below are bound in initView; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var btnDelete: ImageButton
    lateinit var btnSave: ImageButton
    lateinit var backButton2: ImageButton
    lateinit var ivChevron1: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron3: ImageView
    lateinit var titleView: TextView
    lateinit var iv2Chevron5: ImageView
    lateinit var nameTitle: TextView
    lateinit var infoTitle: TextView
    lateinit var displacementTitle: TextView
    lateinit var nameText: TextView

    // Content
    lateinit var customizationTitle: TextView

    // Row containers
    lateinit var nameLayout: RelativeLayout
    lateinit var customizationLayout: RelativeLayout
    lateinit var infoLayout: RelativeLayout
    lateinit var displacementLayout: RelativeLayout

    // Port 1
    lateinit var portView1: LinearLayout
    lateinit var descLayout1: RelativeLayout
    lateinit var mistModeLayout1: RelativeLayout
    lateinit var durationLayout1: RelativeLayout
    lateinit var port1SoilHygrRow: RelativeLayout
    lateinit var port1StopIrrHumRow: RelativeLayout
    lateinit var port1StartIrrHumRow: RelativeLayout
    lateinit var port1WaterCorrectionRow: RelativeLayout
    lateinit var descText1: TextView
    lateinit var durationText1: TextView
    lateinit var port1Station: TextView
    lateinit var mistModeText1: TextView
    lateinit var port1SoilHygr: TextView
    lateinit var port1WaterCorrectionTitle: TextView
    lateinit var port1StopIrrHum: TextView
    lateinit var port1StartIrrHum: TextView
    lateinit var descTitle1: TextView
    lateinit var mistModeTitle1: TextView
    lateinit var durationTitle1: TextView
    lateinit var port1SoilHygrTitle: TextView
    lateinit var port1StopIrrHumTitle: TextView
    lateinit var port1StartIrrHumTitle: TextView

    // Port 2
    lateinit var portView2: LinearLayout
    lateinit var descLayout2: RelativeLayout
    lateinit var mistModeLayout2: RelativeLayout
    lateinit var durationLayout2: RelativeLayout
    lateinit var port2SoilHygrRow: RelativeLayout
    lateinit var port2StopIrrHumRow: RelativeLayout
    lateinit var port2StartIrrHumRow: RelativeLayout
    lateinit var port2WaterCorrectionRow: RelativeLayout
    lateinit var descText2: TextView
    lateinit var durationText2: TextView
    lateinit var port2Station: TextView
    lateinit var mistModeText2: TextView
    lateinit var port2SoilHygr: TextView
    lateinit var port2WaterCorrectionTitle: TextView
    lateinit var port2StopIrrHum: TextView
    lateinit var port2StartIrrHum: TextView
    lateinit var descTitle2: TextView
    lateinit var mistModeTitle2: TextView
    lateinit var durationTitle2: TextView
    lateinit var port2SoilHygrTitle: TextView
    lateinit var port2StopIrrHumTitle: TextView
    lateinit var port2StartIrrHumTitle: TextView

    // Port 3
    lateinit var portView3: LinearLayout
    lateinit var port3StopIrrHumRow: RelativeLayout
    lateinit var port3StartIrrHumRow: RelativeLayout
    lateinit var descText3: TextView
    lateinit var durationText3: TextView
    lateinit var port3Station: TextView
    lateinit var mistModeText3: TextView
    lateinit var port3SoilHygr: TextView
    lateinit var port3WaterCorrectionTitle: TextView
    lateinit var port3StopIrrHum: TextView
    lateinit var port3StartIrrHum: TextView
    lateinit var descTitle3: TextView
    lateinit var mistModeTitle3: TextView
    lateinit var durationTitle3: TextView
    lateinit var port3SoilHygrTitle: TextView
    lateinit var port3StopIrrHumTitle: TextView
    lateinit var port3StartIrrHumTitle: TextView

    // Port 4
    lateinit var portView4: LinearLayout
    lateinit var port4StopIrrHumRow: RelativeLayout
    lateinit var port4StartIrrHumRow: RelativeLayout
    lateinit var descText4: TextView
    lateinit var durationText4: TextView
    lateinit var port4Station: TextView
    lateinit var mistModeText4: TextView
    lateinit var port4SoilHygr: TextView
    lateinit var port4WaterCorrectionTitle: TextView
    lateinit var port4StopIrrHum: TextView
    lateinit var port4StartIrrHum: TextView
    lateinit var descTitle4: TextView
    lateinit var mistModeTitle4: TextView
    lateinit var durationTitle4: TextView
    lateinit var port4SoilHygrTitle: TextView
    lateinit var port4StopIrrHumTitle: TextView
    lateinit var port4StartIrrHumTitle: TextView

    // Port 1 chevrons
    lateinit var iv1Chevron1: ImageView
    lateinit var iv1Chevron2: ImageView
    lateinit var iv1Chevron3: ImageView
    lateinit var iv1Chevron4: ImageView
    lateinit var iv1Chevron5: ImageView
    lateinit var iv1Chevron6: ImageView
    lateinit var iv1Chevron7: ImageView

    // Port 2 chevrons
    lateinit var iv2Chevron1: ImageView
    lateinit var iv2Chevron2: ImageView
    lateinit var iv2Chevron3: ImageView
    lateinit var iv2Chevron4: ImageView
    lateinit var iv2Chevron6: ImageView
    lateinit var iv2Chevron7: ImageView

    // Port 3 chevrons
    lateinit var iv3Chevron1: ImageView
    lateinit var iv3Chevron2: ImageView
    lateinit var iv3Chevron3: ImageView
    lateinit var iv3Chevron4: ImageView
    lateinit var iv3Chevron5: ImageView
    lateinit var iv3Chevron6: ImageView
    lateinit var iv3Chevron7: ImageView

    // Port 4 chevrons
    lateinit var iv4Chevron1: ImageView
    lateinit var iv4Chevron2: ImageView
    lateinit var iv4Chevron3: ImageView
    lateinit var iv4Chevron4: ImageView
    lateinit var iv4Chevron5: ImageView
    lateinit var iv4Chevron6: ImageView
    lateinit var iv4Chevron7: ImageView

    /**
     * Binds every view, tints the delete button, then sets the edit controls from the rights of
     * the current home. Rights are read only here, so a later change to Business.mHome does not
     * reach the screen until initView runs again.
     */
    override fun initView() {
        setPresenter(SubDevicePresenter6())

        // --------- Header / sections ----------
        btnDelete = requireView().findViewById(R.id.btnDelete)
        btnSave = requireView().findViewById(R.id.btnSave)
        backButton2 = requireView().findViewById(R.id.btnBack)

        ivChevron1 = requireView().findViewById(R.id.imgChevron1)
        ivChevron2 = requireView().findViewById(R.id.imgChevron2)
        ivChevron3 = requireView().findViewById(R.id.imgChevron3)

        titleView = requireView().findViewById(R.id.tvTitle)
        nameTitle = requireView().findViewById(R.id.tvNameTitle)
        infoTitle = requireView().findViewById(R.id.tvInfo)
        displacementTitle = requireView().findViewById(R.id.tvDisplacement)

        nameText = requireView().findViewById(R.id.tvName)
        customizationTitle = requireView().findViewById(R.id.tvCustomization)

        // Containers
        nameLayout = requireView().findViewById(R.id.rlName)
        customizationLayout = requireView().findViewById(R.id.rlCustomization)
        infoLayout = requireView().findViewById(R.id.rlInfo)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)

        // --------- Port 1 ----------
        portView1 = requireView().findViewById(R.id.portView1)

        // The four port views reuse one set of ids (rlDesc, tvDesc, ivChevron1 and the rest), so
        // every lookup is made on its own port view. A lookup through requireView() would return
        // the first match in the tree, the same view for every port.
        descLayout1 = portView1.findViewById(R.id.rlDesc)
        mistModeLayout1 = portView1.findViewById(R.id.rlMistMode)
        durationLayout1 = portView1.findViewById(R.id.rlDuration)
        port1SoilHygrRow = portView1.findViewById(R.id.rlSoilHygr)
        port1StopIrrHumRow = portView1.findViewById(R.id.rlStopIrrHum)
        port1StartIrrHumRow = portView1.findViewById(R.id.rlStartIrrHum)
        port1WaterCorrectionRow = portView1.findViewById(R.id.rlWaterCorrection)

        descText1 = portView1.findViewById(R.id.tvDesc)
        durationText1 = portView1.findViewById(R.id.tvDuration)
        port1Station = portView1.findViewById(R.id.tvStation)
        mistModeText1 = portView1.findViewById(R.id.tvMistMode)

        port1SoilHygr = portView1.findViewById(R.id.tvSoilHygr)
        port1WaterCorrectionTitle = portView1.findViewById(R.id.tvWaterCorrectionTitle)
        port1StopIrrHum = portView1.findViewById(R.id.tvStopIrrHum)
        port1StartIrrHum = portView1.findViewById(R.id.tvStartIrrHum)

        descTitle1 = portView1.findViewById(R.id.tvDescTitle)
        mistModeTitle1 = portView1.findViewById(R.id.tvMistModeTitle)
        durationTitle1 = portView1.findViewById(R.id.tvDurationTitle)
        port1SoilHygrTitle = portView1.findViewById(R.id.tvSoilHygrTitle)
        port1StopIrrHumTitle = portView1.findViewById(R.id.tvStopIrrHumTitle)
        port1StartIrrHumTitle = portView1.findViewById(R.id.tvStartIrrHumTitle)

        // --------- Port 2 ----------
        portView2 = requireView().findViewById(R.id.portView2)

        descLayout2 = portView2.findViewById(R.id.rlDesc)
        mistModeLayout2 = portView2.findViewById(R.id.rlMistMode)
        durationLayout2 = portView2.findViewById(R.id.rlDuration)
        port2SoilHygrRow = portView2.findViewById(R.id.rlSoilHygr)
        port2StopIrrHumRow = portView2.findViewById(R.id.rlStopIrrHum)
        port2StartIrrHumRow = portView2.findViewById(R.id.rlStartIrrHum)
        port2WaterCorrectionRow = portView2.findViewById(R.id.rlWaterCorrection)

        descText2 = portView2.findViewById(R.id.tvDesc)
        durationText2 = portView2.findViewById(R.id.tvDuration)
        port2Station = portView2.findViewById(R.id.tvStation)
        mistModeText2 = portView2.findViewById(R.id.tvMistMode)

        port2SoilHygr = portView2.findViewById(R.id.tvSoilHygr)
        port2WaterCorrectionTitle = portView2.findViewById(R.id.tvWaterCorrectionTitle)
        port2StopIrrHum = portView2.findViewById(R.id.tvStopIrrHum)
        port2StartIrrHum = portView2.findViewById(R.id.tvStartIrrHum)

        descTitle2 = portView2.findViewById(R.id.tvDescTitle)
        mistModeTitle2 = portView2.findViewById(R.id.tvMistModeTitle)
        durationTitle2 = portView2.findViewById(R.id.tvDurationTitle)
        port2SoilHygrTitle = portView2.findViewById(R.id.tvSoilHygrTitle)
        port2StopIrrHumTitle = portView2.findViewById(R.id.tvStopIrrHumTitle)
        port2StartIrrHumTitle = portView2.findViewById(R.id.tvStartIrrHumTitle)

        // --------- Port 3 ----------
        portView3 = requireView().findViewById(R.id.portView3)

        // The rows of ports 3 and 4 declared with val are local to initView; of these rows only
        // the stop and start rows are kept as fields.
        val descLayout3: RelativeLayout = portView3.findViewById(R.id.rlDesc)
        val mistModeLayout3: RelativeLayout = portView3.findViewById(R.id.rlMistMode)
        val durationLayout3: RelativeLayout = portView3.findViewById(R.id.rlDuration)
        val port3SoilHygrRow: RelativeLayout = portView3.findViewById(R.id.rlSoilHygr)
        port3StopIrrHumRow = portView3.findViewById(R.id.rlStopIrrHum)
        port3StartIrrHumRow = portView3.findViewById(R.id.rlStartIrrHum)
        val port3WaterCorrectionRow: RelativeLayout = portView3.findViewById(R.id.rlWaterCorrection)

        descText3 = portView3.findViewById(R.id.tvDesc)
        durationText3 = portView3.findViewById(R.id.tvDuration)
        port3Station = portView3.findViewById(R.id.tvStation)
        mistModeText3 = portView3.findViewById(R.id.tvMistMode)

        port3SoilHygr = portView3.findViewById(R.id.tvSoilHygr)
        port3WaterCorrectionTitle = portView3.findViewById(R.id.tvWaterCorrectionTitle)
        port3StopIrrHum = portView3.findViewById(R.id.tvStopIrrHum)
        port3StartIrrHum = portView3.findViewById(R.id.tvStartIrrHum)

        descTitle3 = portView3.findViewById(R.id.tvDescTitle)
        mistModeTitle3 = portView3.findViewById(R.id.tvMistModeTitle)
        durationTitle3 = portView3.findViewById(R.id.tvDurationTitle)
        port3SoilHygrTitle = portView3.findViewById(R.id.tvSoilHygrTitle)
        port3StopIrrHumTitle = portView3.findViewById(R.id.tvStopIrrHumTitle)
        port3StartIrrHumTitle = portView3.findViewById(R.id.tvStartIrrHumTitle)

        // --------- Port 4 ----------
        portView4 = requireView().findViewById(R.id.portView4)

        val descLayout4: RelativeLayout = portView4.findViewById(R.id.rlDesc)
        val mistModeLayout4: RelativeLayout = portView4.findViewById(R.id.rlMistMode)
        val durationLayout4: RelativeLayout = portView4.findViewById(R.id.rlDuration)
        val port4SoilHygrRow: RelativeLayout = portView4.findViewById(R.id.rlSoilHygr)
        port4StopIrrHumRow = portView4.findViewById(R.id.rlStopIrrHum)
        port4StartIrrHumRow = portView4.findViewById(R.id.rlStartIrrHum)
        val port4WaterCorrectionRow: RelativeLayout = portView4.findViewById(R.id.rlWaterCorrection)

        descText4 = portView4.findViewById(R.id.tvDesc)
        durationText4 = portView4.findViewById(R.id.tvDuration)
        port4Station = portView4.findViewById(R.id.tvStation)
        mistModeText4 = portView4.findViewById(R.id.tvMistMode)

        port4SoilHygr = portView4.findViewById(R.id.tvSoilHygr)
        port4WaterCorrectionTitle = portView4.findViewById(R.id.tvWaterCorrectionTitle)
        port4StopIrrHum = portView4.findViewById(R.id.tvStopIrrHum)
        port4StartIrrHum = portView4.findViewById(R.id.tvStartIrrHum)

        descTitle4 = portView4.findViewById(R.id.tvDescTitle)
        mistModeTitle4 = portView4.findViewById(R.id.tvMistModeTitle)
        durationTitle4 = portView4.findViewById(R.id.tvDurationTitle)
        port4SoilHygrTitle = portView4.findViewById(R.id.tvSoilHygrTitle)
        port4StopIrrHumTitle = portView4.findViewById(R.id.tvStopIrrHumTitle)
        port4StartIrrHumTitle = portView4.findViewById(R.id.tvStartIrrHumTitle)

        // --------- Port 1 chevrons ----------
        iv1Chevron1 = portView1.findViewById(R.id.ivChevron1)
        iv1Chevron2 = portView1.findViewById(R.id.ivChevron2)
        iv1Chevron3 = portView1.findViewById(R.id.ivChevron3)
        iv1Chevron4 = portView1.findViewById(R.id.ivChevron4)
        iv1Chevron5 = portView1.findViewById(R.id.ivChevron5)
        iv1Chevron6 = portView1.findViewById(R.id.ivChevron6)
        iv1Chevron7 = portView1.findViewById(R.id.ivChevron7)

        // --------- Port 2 chevrons ----------
        iv2Chevron1 = portView2.findViewById(R.id.ivChevron1)
        iv2Chevron2 = portView2.findViewById(R.id.ivChevron2)
        iv2Chevron3 = portView2.findViewById(R.id.ivChevron3)
        iv2Chevron4 = portView2.findViewById(R.id.ivChevron4)
        iv2Chevron5 = portView2.findViewById(R.id.ivChevron5)
        iv2Chevron6 = portView2.findViewById(R.id.ivChevron6)
        iv2Chevron7 = portView2.findViewById(R.id.ivChevron7)

        // --------- Port 3 chevrons ----------
        iv3Chevron1 = portView3.findViewById(R.id.ivChevron1)
        iv3Chevron2 = portView3.findViewById(R.id.ivChevron2)
        iv3Chevron3 = portView3.findViewById(R.id.ivChevron3)
        iv3Chevron4 = portView3.findViewById(R.id.ivChevron4)
        iv3Chevron5 = portView3.findViewById(R.id.ivChevron5)
        iv3Chevron6 = portView3.findViewById(R.id.ivChevron6)
        iv3Chevron7 = portView3.findViewById(R.id.ivChevron7)

        // --------- Port 4 chevrons ----------
        iv4Chevron1 = portView4.findViewById(R.id.ivChevron1)
        iv4Chevron2 = portView4.findViewById(R.id.ivChevron2)
        iv4Chevron3 = portView4.findViewById(R.id.ivChevron3)
        iv4Chevron4 = portView4.findViewById(R.id.ivChevron4)
        iv4Chevron5 = portView4.findViewById(R.id.ivChevron5)
        iv4Chevron6 = portView4.findViewById(R.id.ivChevron6)
        iv4Chevron7 = portView4.findViewById(R.id.ivChevron7)

        // Tint the delete button
        run {
            // The run block keeps colorInt and filter local to the tint step.
            val colorInt = ColorUtils.getColor(getAppContext(), 0x1)
            // SRC_IN paints colorInt over the opaque pixels of the drawable only, so the icon
            // keeps its shape and loses its own colours. Assigning colorFilter replaces any filter
            // set before.
            val filter = PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
            btnDelete.colorFilter = filter
        }

        // Hide the edit controls unless the user owns the home or has rights on it
        val isOwner = Business.mHome?.owner == 1
        // Business.mHome is read with safe calls, so when no home is loaded both checks fail (null
        // is never equal to 1) and the edit controls are hidden. Only owner == 1 or rightCode == 1
        // shows them; any other value, such as 0 or 2, hides them.
        if (!isOwner && Business.mHome?.rightCode != 1) {
            // INVISIBLE rather than GONE keeps the space of each button and chevron, so the rows
            // keep the same layout for users with and without rights.
            btnDelete.visibility = View.INVISIBLE
            btnSave.visibility = View.INVISIBLE

            // The three header chevrons and the seven of each port change together. A chevron
            // added to the layout needs a line here and one in the branch below, or it keeps
            // whatever visibility the layout gives it.
            ivChevron1.visibility = View.INVISIBLE
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            iv1Chevron1.visibility = View.INVISIBLE
            iv1Chevron2.visibility = View.INVISIBLE
            iv1Chevron3.visibility = View.INVISIBLE
            iv1Chevron4.visibility = View.INVISIBLE
            iv1Chevron5.visibility = View.INVISIBLE
            iv1Chevron6.visibility = View.INVISIBLE
            iv1Chevron7.visibility = View.INVISIBLE
            iv2Chevron1.visibility = View.INVISIBLE
            iv2Chevron2.visibility = View.INVISIBLE
            iv2Chevron2.visibility = View.INVISIBLE
            iv2Chevron3.visibility = View.INVISIBLE
            iv2Chevron4.visibility = View.INVISIBLE
            iv2Chevron5.visibility = View.INVISIBLE
            iv2Chevron6.visibility = View.INVISIBLE
            iv2Chevron7.visibility = View.INVISIBLE
            iv3Chevron1.visibility = View.INVISIBLE
            iv3Chevron2.visibility = View.INVISIBLE
            iv3Chevron3.visibility = View.INVISIBLE
            iv3Chevron4.visibility = View.INVISIBLE
            iv3Chevron5.visibility = View.INVISIBLE
            iv3Chevron6.visibility = View.INVISIBLE
            iv3Chevron7.visibility = View.INVISIBLE
            iv4Chevron1.visibility = View.INVISIBLE
            iv4Chevron2.visibility = View.INVISIBLE
            iv4Chevron3.visibility = View.INVISIBLE
            iv4Chevron4.visibility = View.INVISIBLE
            iv4Chevron5.visibility = View.INVISIBLE
            iv4Chevron6.visibility = View.INVISIBLE
            iv4Chevron7.visibility = View.INVISIBLE

        } else {
            // Visibility is set here as well, so a control left invisible by the layout or by an
            // earlier call is shown again for users with rights. Each branch sets every control,
            // so the result never depends on the layout defaults.
            btnDelete.visibility = View.VISIBLE
            btnSave.visibility = View.VISIBLE

            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE

            iv1Chevron1.visibility = View.VISIBLE
            iv1Chevron2.visibility = View.VISIBLE
            iv1Chevron3.visibility = View.VISIBLE
            iv1Chevron4.visibility = View.VISIBLE
            iv1Chevron5.visibility = View.VISIBLE
            iv1Chevron6.visibility = View.VISIBLE
            iv1Chevron7.visibility = View.VISIBLE

            iv2Chevron1.visibility = View.VISIBLE
            iv2Chevron2.visibility = View.VISIBLE
            iv2Chevron2.visibility = View.VISIBLE
            iv2Chevron3.visibility = View.VISIBLE
            iv2Chevron4.visibility = View.VISIBLE
            iv2Chevron5.visibility = View.VISIBLE
            iv2Chevron6.visibility = View.VISIBLE
            iv2Chevron7.visibility = View.VISIBLE

            iv3Chevron1.visibility = View.VISIBLE
            iv3Chevron2.visibility = View.VISIBLE
            iv3Chevron3.visibility = View.VISIBLE
            iv3Chevron4.visibility = View.VISIBLE
            iv3Chevron5.visibility = View.VISIBLE
            iv3Chevron6.visibility = View.VISIBLE
            iv3Chevron7.visibility = View.VISIBLE

            iv4Chevron1.visibility = View.VISIBLE
            iv4Chevron2.visibility = View.VISIBLE
            iv4Chevron3.visibility = View.VISIBLE
            iv4Chevron4.visibility = View.VISIBLE
            iv4Chevron5.visibility = View.VISIBLE
            iv4Chevron6.visibility = View.VISIBLE
            iv4Chevron7.visibility = View.VISIBLE

        }
    }
}
