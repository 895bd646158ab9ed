package com.lorrotor.homgar.ui.fragment

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import contract.ControllerSettingsView
import presenter.ControllerSettingsPresenter
import util.ColorUtils

// Controller settings screen: view fields for the four ports, the main rows and buttons,
// and the code that binds them and sets their visibility from the current home's owner and right code.
class ControllerSettingsFragment: BaseMvpFragment<ControllerSettingsPresenter>(), ControllerSettingsView {

    /**
     * These lateinit fields are only assigned in initViews; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var btnDelete: ImageButton
    lateinit var btnSave: ImageButton
    lateinit var backButton: ImageButton

    /**
     * The three main-row chevrons use imgChevron ids and are looked up from the root view. The
     * port chevrons use ivChevron ids and are looked up per port, so the two sets cannot be
     * confused.
     */
    lateinit var ivChevron1: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron3: ImageView
    lateinit var titleText: TextView
    lateinit var nameTitleText: TextView
    lateinit var infoText: TextView
    lateinit var displacementText: TextView
    lateinit var nameText: TextView
    lateinit var customizationText: TextView

    lateinit var nameLayout: RelativeLayout
    lateinit var customizationLayout: RelativeLayout
    lateinit var infoLayout: RelativeLayout
    lateinit var displacementLayout: RelativeLayout

    /**
     * Each port view holds the same set of row and text ids, so every port-scoped field below is
     * found inside its own portView rather than from the root.
     */
    lateinit var portView1: LinearLayout
    lateinit var descRow1: RelativeLayout
    lateinit var mistModeRow1: RelativeLayout
    lateinit var durationRow1: RelativeLayout
    lateinit var port1SoilHygrLayout: RelativeLayout
    lateinit var port1StopIrrHumLayout: RelativeLayout
    lateinit var port1StartIrrHumLayout: RelativeLayout
    lateinit var port1WaterCorrectionLayout: RelativeLayout
    lateinit var port1DescText: TextView
    lateinit var port1DurationText: TextView
    lateinit var port1StationText: TextView
    lateinit var port1MistModeText: TextView
    lateinit var port1SoilHygrText: TextView
    lateinit var port1WaterCorrectionTitle: TextView
    lateinit var port1StopIrrHumText: TextView
    lateinit var port1StartIrrHumText: TextView
    lateinit var port1DescTitle: TextView
    lateinit var port1MistModeTitle: TextView
    lateinit var port1DurationTitle: TextView
    lateinit var port1SoilHygrTitle: TextView
    lateinit var port1StopIrrHumTitle: TextView
    lateinit var port1StartIrrHumTitle: TextView

    lateinit var portView2: LinearLayout
    lateinit var descRow2: RelativeLayout
    lateinit var durationRow2: RelativeLayout
    lateinit var mistModeRow2: RelativeLayout
    lateinit var port2DurationText: TextView
    lateinit var port2SoilHygrLayout: RelativeLayout
    lateinit var port2StopIrrHumLayout: RelativeLayout
    lateinit var port2StartIrrHumLayout: RelativeLayout
    lateinit var port2WaterCorrectionLayout: RelativeLayout
    lateinit var port2DescText: TextView
    lateinit var port2StationText: TextView
    lateinit var port2MistModeText: TextView
    lateinit var port2SoilHygrText: TextView
    lateinit var port2WaterCorrectionTitle: TextView
    lateinit var port2StopIrrHumText: TextView
    lateinit var port2StartIrrHumText: TextView
    lateinit var port2DescTitle: TextView
    lateinit var port2MistModeTitle: TextView
    lateinit var port2DurationTitle: TextView
    lateinit var port2SoilHygrTitle: TextView
    lateinit var port2StopIrrHumTitle: TextView
    lateinit var port2StartIrrHumTitle: TextView

    /**
     * Ports 3 and 4 have no field for the desc, mist-mode, duration, soil-hygr or water-correction
     * rows. Those are held only as locals inside initViews.
     */
    lateinit var portView3: LinearLayout
    lateinit var port3StopIrrHumLayout: RelativeLayout
    lateinit var port3StartIrrHumLayout: RelativeLayout
    lateinit var port3DescText: TextView
    lateinit var port3DurationText: TextView
    lateinit var port3StationText: TextView
    lateinit var port3MistModeText: TextView
    lateinit var port3SoilHygrText: TextView
    lateinit var port3WaterCorrectionTitle: TextView
    lateinit var port3StopIrrHumText: TextView
    lateinit var port3StartIrrHumText: TextView
    lateinit var port3DescTitle: TextView
    lateinit var port3MistModeTitle: TextView
    lateinit var port3DurationTitle: TextView
    lateinit var port3SoilHygrTitle: TextView
    lateinit var port3StopIrrHumTitle: TextView
    lateinit var port3StartIrrHumTitle: TextView

    lateinit var portView4: LinearLayout
    lateinit var port4StopIrrHumLayout: RelativeLayout
    lateinit var port4StartIrrHumLayout: RelativeLayout
    lateinit var port4DescText: TextView
    lateinit var port4DurationText: TextView
    lateinit var port4StationText: TextView
    lateinit var port4MistModeText: TextView
    lateinit var port4SoilHygrText: TextView
    lateinit var port4WaterCorrectionTitle: TextView
    lateinit var port4StopIrrHumText: TextView
    lateinit var port4StartIrrHumText: TextView
    lateinit var port4DescTitle: TextView
    lateinit var port4MistModeTitle: TextView
    lateinit var port4DurationTitle: TextView
    lateinit var port4SoilHygrTitle: TextView
    lateinit var port4StopIrrHumTitle: TextView
    lateinit var port4StartIrrHumTitle: TextView

    /**
     * These are named iv<port>Chevron<n>: chevron n inside port view <port>, found by the shared
     * ids ivChevron1 to ivChevron7.
     */
    lateinit var iv1Chevron1: ImageView
    lateinit var iv1Chevron2: ImageView
    lateinit var iv1Chevron3: ImageView
    lateinit var iv1Chevron4: ImageView
    lateinit var iv1Chevron5: ImageView
    lateinit var iv1Chevron6: ImageView
    lateinit var iv1Chevron7: ImageView

    lateinit var iv2Chevron1: ImageView
    lateinit var iv2Chevron2: ImageView
    lateinit var iv2Chevron3: ImageView
    lateinit var iv2Chevron4: ImageView
    lateinit var iv2Chevron5: ImageView
    lateinit var iv2Chevron6: ImageView
    lateinit var iv2Chevron7: ImageView

    lateinit var iv3Chevron1: ImageView
    lateinit var iv3Chevron2: ImageView
    lateinit var iv3Chevron3: ImageView
    lateinit var iv3Chevron4: ImageView
    lateinit var iv3Chevron5: ImageView
    lateinit var iv3Chevron6: ImageView
    lateinit var iv3Chevron7: ImageView

    lateinit var iv4Chevron1: ImageView
    lateinit var iv4Chevron2: ImageView
    lateinit var iv4Chevron3: ImageView
    lateinit var iv4Chevron4: ImageView
    lateinit var iv4Chevron5: ImageView
    lateinit var iv4Chevron6: ImageView
    lateinit var iv4Chevron7: ImageView

    /**
     * This binds every view and then applies the visibility rule from Business.mHome. The rule
     * runs only here, so a change of home or rights is not reflected until this runs again.
     */
    override fun initViews() {
        setPresenter(ControllerSettingsPresenter())

        // requireView throws IllegalStateException if the fragment has no view yet, so this must
        // run after the view has been created.
        btnDelete = requireView().findViewById(R.id.btnDelete)
        btnSave = requireView().findViewById(R.id.btnSave)
        backButton = requireView().findViewById(R.id.btnBack)

        ivChevron1 = requireView().findViewById(R.id.imgChevron1)
        ivChevron2 = requireView().findViewById(R.id.imgChevron2)
        ivChevron3 = requireView().findViewById(R.id.imgChevron3)
        titleText = requireView().findViewById(R.id.tvTitle)
        nameTitleText = requireView().findViewById(R.id.tvNameTitle)
        infoText = requireView().findViewById(R.id.tvInfo)
        displacementText = requireView().findViewById(R.id.tvDisplacement)
        nameText = requireView().findViewById(R.id.tvName)
        customizationText = requireView().findViewById(R.id.tvCustomization)

        nameLayout = requireView().findViewById(R.id.rlName)
        customizationLayout = requireView().findViewById(R.id.rlCustomization)
        infoLayout = requireView().findViewById(R.id.rlInfo)
        displacementLayout = requireView().findViewById(R.id.rlDisplacement)

        // The four port containers are found from the root, so portView1 to portView4 must be
        // distinct ids in the layout.
        portView1 = requireView().findViewById(R.id.portView1)
        // This lookup is scoped to portView1 because rlDesc and the other row ids repeat in every
        // port. A root-level findViewById returns the first match in traversal, which may belong
        // to a different port. The view type is inferred from the field, so a layout element of
        // another type fails with ClassCastException at this assignment.
        descRow1 = portView1.findViewById (R.id.rlDesc)
        mistModeRow1 = portView1.findViewById (R.id.rlMistMode)
        durationRow1 = portView1.findViewById (R.id.rlDuration)
        port1SoilHygrLayout = portView1.findViewById(R.id.rlSoilHygr)
        port1StopIrrHumLayout = portView1.findViewById(R.id.rlStopIrrHum)
        port1StartIrrHumLayout = portView1.findViewById(R.id.rlStartIrrHum)
        port1WaterCorrectionLayout = portView1.findViewById(R.id.rlWaterCorrection)
        port1DescText = portView1.findViewById (R.id.tvDesc)
        port1DurationText = portView1.findViewById (R.id.tvDuration)
        port1StationText = portView1.findViewById (R.id.tvStation)
        port1MistModeText = portView1.findViewById(R.id.tvMistMode)
        port1SoilHygrText = portView1.findViewById(R.id.tvSoilHygr)
        port1WaterCorrectionTitle = portView1.findViewById(R.id.tvWaterCorrectionTitle)
        port1StopIrrHumText = portView1.findViewById(R.id.tvStopIrrHum)
        port1StartIrrHumText = portView1.findViewById(R.id.tvStartIrrHum)
        port1DescTitle = portView1.findViewById(R.id.tvDescTitle)
        port1MistModeTitle = portView1.findViewById(R.id.tvMistModeTitle)
        port1DurationTitle = portView1.findViewById(R.id.tvDurationTitle)
        port1SoilHygrTitle = portView1.findViewById(R.id.tvSoilHygrTitle)
        port1StopIrrHumTitle = portView1.findViewById(R.id.tvStopIrrHumTitle)
        port1StartIrrHumTitle = portView1.findViewById(R.id.tvStartIrrHumTitle)

        portView2 = requireView().findViewById(R.id.portView2)
        descRow2 = portView2.findViewById (R.id.rlDesc)
        mistModeRow2 = portView2.findViewById (R.id.rlMistMode)
        durationRow2 = portView2.findViewById (R.id.rlDuration)
        port2SoilHygrLayout = portView2.findViewById(R.id.rlSoilHygr)
        port2StopIrrHumLayout = portView2.findViewById(R.id.rlStopIrrHum)
        port2StartIrrHumLayout = portView2.findViewById(R.id.rlStartIrrHum)
        port2WaterCorrectionLayout = portView2.findViewById(R.id.rlWaterCorrection)
        port2DescText = portView2.findViewById (R.id.tvDesc)
        port2DurationText = portView2.findViewById (R.id.tvDuration)
        port2StationText = portView2.findViewById (R.id.tvStation)
        port2MistModeText = portView2.findViewById(R.id.tvMistMode)
        port2SoilHygrText = portView2.findViewById(R.id.tvSoilHygr)
        port2WaterCorrectionTitle = portView2.findViewById(R.id.tvWaterCorrectionTitle)
        port2StopIrrHumText = portView2.findViewById(R.id.tvStopIrrHum)
        port2StartIrrHumText = portView2.findViewById(R.id.tvStartIrrHum)
        port2DescTitle = portView2.findViewById(R.id.tvDescTitle)
        port2MistModeTitle = portView2.findViewById(R.id.tvMistModeTitle)
        port2DurationTitle = portView2.findViewById(R.id.tvDurationTitle)
        port2SoilHygrTitle = portView2.findViewById(R.id.tvSoilHygrTitle)
        port2StopIrrHumTitle = portView2.findViewById(R.id.tvStopIrrHumTitle)
        port2StartIrrHumTitle = portView2.findViewById(R.id.tvStartIrrHumTitle)

        portView3 = requireView().findViewById(R.id.portView3)
        // These rows are typed explicitly because there is no field to infer the type from. They
        // cannot be reached once initViews returns.
        val descRow3 = portView3.findViewById<RelativeLayout>(R.id.rlDesc)
        val mistModeRow3 = portView3.findViewById<RelativeLayout>(R.id.rlMistMode)
        val durationRow3 = portView3.findViewById<RelativeLayout>(R.id.rlDuration)
        val port3SoilHygrLayout = portView3.findViewById<RelativeLayout>(R.id.rlSoilHygr)
        port3StopIrrHumLayout = portView3.findViewById(R.id.rlStopIrrHum)
        port3StartIrrHumLayout = portView3.findViewById(R.id.rlStartIrrHum)
        val port3WaterCorrectionLayout = portView3.findViewById<RelativeLayout>(R.id.rlWaterCorrection)
        port3DescText = portView3.findViewById (R.id.tvDesc)
        port3DurationText = portView3.findViewById (R.id.tvDuration)
        port3StationText = portView3.findViewById (R.id.tvStation)
        port3MistModeText = portView3.findViewById(R.id.tvMistMode)
        port3SoilHygrText = portView3.findViewById(R.id.tvSoilHygr)
        port3WaterCorrectionTitle = portView3.findViewById(R.id.tvWaterCorrectionTitle)
        port3StopIrrHumText = portView3.findViewById(R.id.tvStopIrrHum)
        port3StartIrrHumText = portView3.findViewById(R.id.tvStartIrrHum)
        port3DescTitle = portView3.findViewById(R.id.tvDescTitle)
        port3MistModeTitle = portView3.findViewById(R.id.tvMistModeTitle)
        port3DurationTitle = portView3.findViewById(R.id.tvDurationTitle)
        port3SoilHygrTitle = portView3.findViewById(R.id.tvSoilHygrTitle)
        port3StopIrrHumTitle = portView3.findViewById(R.id.tvStopIrrHumTitle)
        port3StartIrrHumTitle = portView3.findViewById(R.id.tvStartIrrHumTitle)

        portView4 = requireView().findViewById(R.id.portView4)
        val descRow4 = portView4.findViewById<RelativeLayout>(R.id.rlDesc)
        val mistModeRow4 = portView4.findViewById<RelativeLayout>(R.id.rlMistMode)
        val durationRow4 = portView4.findViewById<RelativeLayout>(R.id.rlDuration)
        val port4SoilHygrLayout = portView4.findViewById<RelativeLayout>(R.id.rlSoilHygr)
        port4StopIrrHumLayout = portView4.findViewById(R.id.rlStopIrrHum)
        port4StartIrrHumLayout = portView4.findViewById(R.id.rlStartIrrHum)
        val port4WaterCorrectionLayout = portView4.findViewById<RelativeLayout>(R.id.rlWaterCorrection)
        port4DescText = portView4.findViewById (R.id.tvDesc)
        port4DurationText = portView4.findViewById (R.id.tvDuration)
        port4StationText = portView4.findViewById (R.id.tvStation)
        port4MistModeText = portView4.findViewById(R.id.tvMistMode)
        port4SoilHygrText = portView4.findViewById(R.id.tvSoilHygr)
        port4WaterCorrectionTitle = portView4.findViewById(R.id.tvWaterCorrectionTitle)
        port4StopIrrHumText = portView4.findViewById(R.id.tvStopIrrHum)
        port4StartIrrHumText = portView4.findViewById(R.id.tvStartIrrHum)
        port4DescTitle = portView4.findViewById(R.id.tvDescTitle)
        port4MistModeTitle = portView4.findViewById(R.id.tvMistModeTitle)
        port4DurationTitle = portView4.findViewById(R.id.tvDurationTitle)
        port4SoilHygrTitle = portView4.findViewById(R.id.tvSoilHygrTitle)
        port4StopIrrHumTitle = portView4.findViewById(R.id.tvStopIrrHumTitle)
        port4StartIrrHumTitle = portView4.findViewById(R.id.tvStartIrrHumTitle)

        // The chevron ids repeat in each port, so each group of seven is looked up inside its own
        // port view.
        iv1Chevron1 = portView1.findViewById (R.id.ivChevron1)
        iv1Chevron2 = portView1.findViewById (R.id.ivChevron2)
        iv1Chevron3 = portView1.findViewById (R.id.ivChevron3)
        iv1Chevron4 = portView1.findViewById (R.id.ivChevron4)
        iv1Chevron5 = portView1.findViewById (R.id.ivChevron5)
        iv1Chevron6 = portView1.findViewById (R.id.ivChevron6)
        iv1Chevron7 = portView1.findViewById (R.id.ivChevron7)

        iv2Chevron1 = portView2.findViewById (R.id.ivChevron1)
        iv2Chevron2 = portView2.findViewById (R.id.ivChevron2)
        iv2Chevron3 = portView2.findViewById (R.id.ivChevron3)
        iv2Chevron4 = portView2.findViewById (R.id.ivChevron4)
        iv2Chevron5 = portView2.findViewById (R.id.ivChevron5)
        iv2Chevron6 = portView2.findViewById (R.id.ivChevron6)
        iv2Chevron7 = portView2.findViewById (R.id.ivChevron7)

        iv3Chevron1 = portView3.findViewById (R.id.ivChevron1)
        iv3Chevron2 = portView3.findViewById (R.id.ivChevron2)
        iv3Chevron3 = portView3.findViewById (R.id.ivChevron3)
        iv3Chevron4 = portView3.findViewById (R.id.ivChevron4)
        iv3Chevron5 = portView3.findViewById (R.id.ivChevron5)
        iv3Chevron6 = portView3.findViewById (R.id.ivChevron6)
        iv3Chevron7 = portView3.findViewById (R.id.ivChevron7)

        iv4Chevron1 = portView4.findViewById (R.id.ivChevron1)
        iv4Chevron2 = portView4.findViewById (R.id.ivChevron2)
        iv4Chevron3 = portView4.findViewById (R.id.ivChevron3)
        iv4Chevron4 = portView4.findViewById (R.id.ivChevron4)
        iv4Chevron5 = portView4.findViewById (R.id.ivChevron5)
        iv4Chevron6 = portView4.findViewById (R.id.ivChevron6)
        iv4Chevron7 = portView4.findViewById (R.id.ivChevron7)

        // The colour comes from ColorUtils with the fragment's context. SRC_IN replaces the icon's
        // colour with it while keeping the icon's own alpha, so only the drawn shape is tinted.
        val color = ColorUtils.getColor(fragmentContext(), 1)
        btnDelete.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

        // Editing controls are shown only to the home owner or a member with right code 1
        val isOwner = Business.mHome?.owner==1
        // Business.mHome is nullable. With no current home, both checks compare null with 1, are
        // false, and the editing controls end up hidden.
        val isRight =  Business.mHome?.rightCode == 1
        // INVISIBLE rather than GONE keeps each hidden control's space, so rows do not shift
        // between users with and without rights.
        if(!(isOwner || isRight)) {
            btnDelete.visibility = View.INVISIBLE
            btnSave.visibility = View.INVISIBLE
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
            // Both branches set every listed view explicitly, so the outcome does not depend on
            // earlier visibility. A chevron added to one list and not the other will keep whatever
            // state it had before.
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

    companion object {
        const val REQUEST_CODE = 0
    }


}
