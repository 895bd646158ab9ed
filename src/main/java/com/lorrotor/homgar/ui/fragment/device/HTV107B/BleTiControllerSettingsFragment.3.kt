package com.lorrotor.homgar.ui.fragment.device.HTV107B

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
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action

import contract.BleTiControllerView
import helper.EventBusHelper
import helper.MsgHelp
import presenter.BleTiControllerPresenter
import theme.ThemeColors

/**
 * Settings screen for a controller with four port sections. Each port section is the same included
 * layout, so its child views share ids. Every per-port view must therefore be looked up inside its
 * own port container.
 */
class BleTiControllerSettingsFragment : BaseMvpFragment<BleTiControllerPresenter>(),
    BleTiControllerView {
    lateinit var btnDelete: ImageButton
    lateinit var btnSave: ImageButton
    lateinit var actionButton3: ImageButton

    /**
     * ivChevron1..4 belong to the top-level rows. ivNChevron1..7 are the seven chevrons inside
     * port N, found by the same ids in each port container.
     */
    lateinit var ivChevron1: ImageView
    lateinit var ivChevron2: ImageView
    lateinit var ivChevron3: ImageView
    lateinit var ivChevron4: ImageView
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


    //  Standard rows
    lateinit var tvTitle: TextView
    /**
     * All of these are assigned in initViews(). Reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tvNameTitle: TextView
    lateinit var tvInfo: TextView
    lateinit var tvDisplacement: TextView

    lateinit var tvName: TextView
    lateinit var tvCustomization: TextView

    lateinit var nameRow: RelativeLayout
    lateinit var customizationRow: RelativeLayout

    lateinit var infoRow: RelativeLayout
    lateinit var displacementRow: RelativeLayout

    //rf power
    lateinit var rlSelectRfPower: RelativeLayout
    lateinit var imageIcon19: ImageView
    lateinit var tvSelectRfPowerTitle: TextView
    lateinit var rfPowerText: TextView

    //divider
    lateinit var vSec1: View

    //  include 1
    lateinit var portView1: LinearLayout
    lateinit var desc1Row: RelativeLayout
    lateinit var mistMode1Row: RelativeLayout
    lateinit var duration1Row: RelativeLayout

    lateinit var port1RlSoilHygr: RelativeLayout
    lateinit var port1RlStopIrrHum: RelativeLayout
    lateinit var port1RlStartIrrHum: RelativeLayout
    lateinit var rlWaterCorrection1: RelativeLayout

    lateinit var port1TvDesc: TextView
    lateinit var port1TvDuration: TextView
    lateinit var port1TvStation: TextView
    lateinit var port1TvMistMode: TextView
    lateinit var port1TvSoilHygr: TextView
    lateinit var port1TvStopIrrHum: TextView
    lateinit var port1TvStartIrrHum: TextView

    lateinit var port1TvDescTitle: TextView
    lateinit var port1TvMistModeTitle: TextView
    lateinit var port1TvDurationTitle: TextView
    lateinit var port1TvSoilHygrTitle: TextView
    lateinit var port1TvStopIrrHumTitle: TextView
    lateinit var port1TvStartIrrHumTitle: TextView
    lateinit var port1TvWaterCorrectionTitle: TextView


    //  include 2
    lateinit var portView2: LinearLayout
    lateinit var desc2Row: RelativeLayout
    lateinit var mistMode2Row: RelativeLayout
    lateinit var duration2Row: RelativeLayout

    lateinit var port2RlSoilHygr: RelativeLayout
    lateinit var port2RlStopIrrHum: RelativeLayout
    lateinit var port2RlStartIrrHum: RelativeLayout
    lateinit var rlWaterCorrection2: RelativeLayout

    lateinit var port2TvDesc: TextView
    lateinit var port2TvDuration: TextView
    lateinit var port2TvStation: TextView
    lateinit var port2TvMistMode: TextView
    lateinit var port2TvSoilHygr: TextView
    lateinit var port2TvStopIrrHum: TextView
    lateinit var port2TvStartIrrHum: TextView

    lateinit var port2TvDescTitle: TextView
    lateinit var port2TvMistModeTitle: TextView
    lateinit var port2TvDurationTitle: TextView
    lateinit var port2TvSoilHygrTitle: TextView
    lateinit var port2TvStopIrrHumTitle: TextView
    lateinit var port2TvStartIrrHumTitle: TextView
    lateinit var port2TvWaterCorrectionTitle: TextView

    //  include 3
    lateinit var portView3: LinearLayout

    lateinit var port3RlStopIrrHum: RelativeLayout
    lateinit var port3RlStartIrrHum: RelativeLayout
    lateinit var rlWaterCorrection3: RelativeLayout

    lateinit var port3TvDesc: TextView
    lateinit var port3TvDuration: TextView
    lateinit var port3TvStation: TextView
    lateinit var port3TvMistMode: TextView
    lateinit var port3TvSoilHygr: TextView
    lateinit var port3TvStopIrrHum: TextView
    lateinit var port3TvStartIrrHum: TextView

    lateinit var port3TvDescTitle: TextView
    lateinit var port3TvMistModeTitle: TextView
    lateinit var port3TvDurationTitle: TextView
    lateinit var port3TvSoilHygrTitle: TextView
    lateinit var port3TvStopIrrHumTitle: TextView
    lateinit var port3TvStartIrrHumTitle: TextView
    lateinit var port3TvWaterCorrectionTitle: TextView


    //  include 4
    lateinit var portView4: LinearLayout

    lateinit var port4RlStopIrrHum: RelativeLayout
    lateinit var port4RlStartIrrHum: RelativeLayout
    lateinit var rlWaterCorrection4: RelativeLayout

    lateinit var port4TvDesc: TextView
    lateinit var port4TvDuration: TextView
    lateinit var port4TvStation: TextView
    lateinit var port4TvMistMode: TextView
    lateinit var port4TvSoilHygr: TextView
    lateinit var port4TvStopIrrHum: TextView
    lateinit var port4TvStartIrrHum: TextView

    lateinit var port4TvDescTitle: TextView
    lateinit var port4TvMistModeTitle: TextView
    lateinit var port4TvDurationTitle: TextView
    lateinit var port4TvSoilHygrTitle: TextView
    lateinit var port4TvStopIrrHumTitle: TextView
    lateinit var port4TvStartIrrHumTitle: TextView
    lateinit var port4TvWaterCorrectionTitle: TextView

    /**
     * Read in initViews() to decide whether the water correction rows are shown. It must be set
     * before the view is built, or those rows start hidden.
     */
    var subDevice: SubDevice? = null
    /**
     * Chooses which refresh event finishWithUpdate() posts. While false, the UPDATE_HOME_FRAGMENT
     * event is sent.
     */
    var isActive: Boolean = false

    /**
     * Needs the fragment's view to exist. requireView() throws IllegalStateException if no view
     * has been created yet or it has already been destroyed.
     */
    override fun initViews() {

        // The presenter is attached before any view lookup, so it is in place by the time the view
        // bindings and visibility rules below run.
        attachPresenter(BleTiControllerPresenter())


        // These ids are unique in the screen, so lookup from the root view is enough.
        btnDelete = requireView().findViewById(R.id.btnDelete)
        btnSave = requireView().findViewById(R.id.btnSave)
        actionButton3 = requireView().findViewById<ImageButton>(R.id.btnBack)


        // icon-----
        ivChevron1 = requireView().findViewById(R.id.imgChevron1)
        ivChevron2 = requireView().findViewById(R.id.imgChevron2)
        ivChevron3 = requireView().findViewById(R.id.imgChevron3)
        ivChevron4 = requireView().findViewById(R.id.imgChevron4)




        //grab the standard rows
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvNameTitle = requireView().findViewById(R.id.tvNameTitle)
        tvInfo = requireView().findViewById(R.id.tvInfo)
        tvDisplacement = requireView().findViewById(R.id.tvDisplacement)
        tvName = requireView().findViewById(R.id.tvName)
        tvCustomization = requireView().findViewById(R.id.tvCustomization)

        nameRow = requireView().findViewById(R.id.rlName)
        customizationRow = requireView().findViewById(R.id.rlCustomization)
        infoRow = requireView().findViewById(R.id.rlInfo)
        displacementRow = requireView().findViewById(R.id.rlDisplacement)

        // rf power
        rlSelectRfPower = requireView().findViewById(R.id.rlSelectRfPower)
        imageIcon19 = requireView().findViewById(R.id.ivSelectRfPowerHelp)
        tvSelectRfPowerTitle = requireView().findViewById(R.id.tvSelectRfPowerTitle)
        rfPowerText = requireView().findViewById(R.id.tvSelectRfPower)

        // divider
        vSec1 = requireView().findViewById(R.id.vSec1)




        //===========   PORT 1   ===========

        portView1 = requireView().findViewById(R.id.portView1)

        // rlDesc, tvDesc, ivChevron1 and the rest repeat in all four port includes. findViewById
        // returns the first match in tree order, so searching from requireView() would bind port
        // 1's views every time. Scoping the lookup to portView1 keeps each port's fields on its
        // own views.
        desc1Row = portView1.findViewById(R.id.rlDesc)
        mistMode1Row = portView1.findViewById(R.id.rlMistMode)
        duration1Row = portView1.findViewById(R.id.rlDuration)
        port1RlSoilHygr = portView1.findViewById(R.id.rlSoilHygr)
        port1RlStopIrrHum = portView1.findViewById(R.id.rlStopIrrHum)
        port1RlStartIrrHum = portView1.findViewById(R.id.rlStartIrrHum)
        rlWaterCorrection1 = portView1.findViewById(R.id.rlWaterCorrection)



        port1TvDesc = portView1.findViewById(R.id.tvDesc)
        port1TvDuration = portView1.findViewById(R.id.tvDuration)
        port1TvStation = portView1.findViewById(R.id.tvStation)
        port1TvMistMode = portView1.findViewById(R.id.tvMistMode)
        port1TvSoilHygr = portView1.findViewById(R.id.tvSoilHygr)
        port1TvStopIrrHum = portView1.findViewById(R.id.tvStopIrrHum)
        port1TvStartIrrHum = portView1.findViewById(R.id.tvStartIrrHum)


        port1TvDescTitle = portView1.findViewById(R.id.tvDescTitle)
        port1TvMistModeTitle = portView1.findViewById(R.id.tvMistModeTitle)
        port1TvDurationTitle = portView1.findViewById(R.id.tvDurationTitle)
        port1TvSoilHygrTitle = portView1.findViewById(R.id.tvSoilHygrTitle)
        port1TvStopIrrHumTitle = portView1.findViewById(R.id.tvStopIrrHumTitle)
        port1TvStartIrrHumTitle = portView1.findViewById(R.id.tvStartIrrHumTitle)
        port1TvWaterCorrectionTitle = portView1.findViewById(R.id.tvWaterCorrectionTitle)

        //======portView2 ==========

        portView2 = requireView().findViewById(R.id.portView2)

        // Same ids as port 1, resolved inside portView2 so they bind to this port's copies.
        desc2Row = portView2.findViewById(R.id.rlDesc)
        mistMode2Row = portView2.findViewById(R.id.rlMistMode)
        duration2Row = portView2.findViewById(R.id.rlDuration)


        port2RlSoilHygr = portView2.findViewById(R.id.rlSoilHygr)
        port2RlStopIrrHum = portView2.findViewById(R.id.rlStopIrrHum)
        port2RlStartIrrHum = portView2.findViewById(R.id.rlStartIrrHum)
        rlWaterCorrection2 = portView2.findViewById(R.id.rlWaterCorrection)



        port2TvDesc = portView2.findViewById(R.id.tvDesc)
        port2TvDuration = portView2.findViewById(R.id.tvDuration)
        port2TvStation = portView2.findViewById(R.id.tvStation)
        port2TvMistMode = portView2.findViewById(R.id.tvMistMode)
        port2TvSoilHygr = portView2.findViewById(R.id.tvSoilHygr)
        port2TvStopIrrHum = portView2.findViewById(R.id.tvStopIrrHum)
        port2TvStartIrrHum = portView2.findViewById(R.id.tvStartIrrHum)


        port2TvDescTitle = portView2.findViewById(R.id.tvDescTitle)
        port2TvMistModeTitle = portView2.findViewById(R.id.tvMistModeTitle)
        port2TvDurationTitle = portView2.findViewById(R.id.tvDurationTitle)
        port2TvSoilHygrTitle = portView2.findViewById(R.id.tvSoilHygrTitle)
        port2TvStopIrrHumTitle = portView2.findViewById(R.id.tvStopIrrHumTitle)
        port2TvStartIrrHumTitle = portView2.findViewById(R.id.tvStartIrrHumTitle)
        port2TvWaterCorrectionTitle = portView2.findViewById(R.id.tvWaterCorrectionTitle)



        //   PORT 3

        portView3 = requireView().findViewById(R.id.portView3)

        // Same scoped lookup as ports 1 and 2. Only the stop/start humidity and water correction
        // rows of this port are kept as fields.
        val port3RlDesc = portView3.findViewById<RelativeLayout>(R.id.rlDesc)
        val port3RlMistMode = portView3.findViewById<RelativeLayout>(R.id.rlMistMode)
        val port3RlDuration = portView3.findViewById<RelativeLayout>(R.id.rlDuration)


        val port3RlSoilHygr = portView3.findViewById<RelativeLayout>(R.id.rlSoilHygr)
        port3RlStopIrrHum = portView3.findViewById(R.id.rlStopIrrHum)
        port3RlStartIrrHum = portView3.findViewById(R.id.rlStartIrrHum)
        rlWaterCorrection3 = portView3.findViewById(R.id.rlWaterCorrection)



        port3TvDesc = portView3.findViewById(R.id.tvDesc)
        port3TvDuration = portView3.findViewById(R.id.tvDuration)
        port3TvStation = portView3.findViewById(R.id.tvStation)
        port3TvMistMode = portView3.findViewById(R.id.tvMistMode)
        port3TvSoilHygr = portView3.findViewById(R.id.tvSoilHygr)
        port3TvStopIrrHum = portView3.findViewById(R.id.tvStopIrrHum)
        port3TvStartIrrHum = portView3.findViewById(R.id.tvStartIrrHum)


        port3TvDescTitle = portView3.findViewById(R.id.tvDescTitle)
        port3TvMistModeTitle = portView3.findViewById(R.id.tvMistModeTitle)
        port3TvDurationTitle = portView3.findViewById(R.id.tvDurationTitle)
        port3TvSoilHygrTitle = portView3.findViewById(R.id.tvSoilHygrTitle)
        port3TvStopIrrHumTitle = portView3.findViewById(R.id.tvStopIrrHumTitle)
        port3TvStartIrrHumTitle = portView3.findViewById(R.id.tvStartIrrHumTitle)
        port3TvWaterCorrectionTitle = portView3.findViewById(R.id.tvWaterCorrectionTitle)

        // port 4
        portView4 = requireView().findViewById(R.id.portView4)
        // Same scoped lookup as port 3, inside portView4.
        val port4RlDesc = portView4.findViewById<RelativeLayout>(R.id.rlDesc)
        val port4RlMistMode = portView4.findViewById<RelativeLayout>(R.id.rlMistMode)
        val port4RlDuration = portView4.findViewById<RelativeLayout>(R.id.rlDuration)


        val port4RlSoilHygr = portView4.findViewById<RelativeLayout>(R.id.rlSoilHygr)
        port4RlStopIrrHum = portView4.findViewById(R.id.rlStopIrrHum)
        port4RlStartIrrHum = portView4.findViewById(R.id.rlStartIrrHum)
        rlWaterCorrection4 = portView4.findViewById(R.id.rlWaterCorrection)



        port4TvDesc = portView4.findViewById(R.id.tvDesc)
        port4TvDuration = portView4.findViewById(R.id.tvDuration)
        port4TvStation = portView4.findViewById(R.id.tvStation)
        port4TvMistMode = portView4.findViewById(R.id.tvMistMode)
        port4TvSoilHygr = portView4.findViewById(R.id.tvSoilHygr)
        port4TvStopIrrHum = portView4.findViewById(R.id.tvStopIrrHum)
        port4TvStartIrrHum = portView4.findViewById(R.id.tvStartIrrHum)


        port4TvDescTitle = portView4.findViewById(R.id.tvDescTitle)
        port4TvMistModeTitle = portView4.findViewById(R.id.tvMistModeTitle)
        port4TvDurationTitle = portView4.findViewById(R.id.tvDurationTitle)
        port4TvSoilHygrTitle = portView4.findViewById(R.id.tvSoilHygrTitle)
        port4TvStopIrrHumTitle = portView4.findViewById(R.id.tvStopIrrHumTitle)
        port4TvStartIrrHumTitle = portView4.findViewById(R.id.tvStartIrrHumTitle)
        port4TvWaterCorrectionTitle = portView4.findViewById(R.id.tvWaterCorrectionTitle)


        // icon port 1

        iv1Chevron1 = portView1.findViewById(R.id.ivChevron1)
        iv1Chevron2 = portView1.findViewById(R.id.ivChevron2)
        iv1Chevron3 = portView1.findViewById(R.id.ivChevron3)
        iv1Chevron4 = portView1.findViewById(R.id.ivChevron4)
        iv1Chevron5 = portView1.findViewById(R.id.ivChevron5)
        iv1Chevron6 = portView1.findViewById(R.id.ivChevron6)
        iv1Chevron7 = portView1.findViewById(R.id.ivChevron7)

        //icon port 2
        iv2Chevron1 = portView2.findViewById(R.id.ivChevron1)
        iv2Chevron2 = portView2.findViewById(R.id.ivChevron2)
        iv2Chevron3 = portView2.findViewById(R.id.ivChevron3)
        iv2Chevron4 = portView2.findViewById(R.id.ivChevron4)
        iv2Chevron5 = portView2.findViewById(R.id.ivChevron5)
        iv2Chevron6 = portView2.findViewById(R.id.ivChevron6)
        iv2Chevron7 = portView2.findViewById(R.id.ivChevron7)

        iv3Chevron1 = portView3.findViewById(R.id.ivChevron1)
        iv3Chevron2 = portView3.findViewById(R.id.ivChevron2)
        iv3Chevron3 = portView3.findViewById(R.id.ivChevron3)
        iv3Chevron4 = portView3.findViewById(R.id.ivChevron4)
        iv3Chevron5 = portView3.findViewById(R.id.ivChevron5)
        iv3Chevron6 = portView3.findViewById(R.id.ivChevron6)
        iv3Chevron7 = portView3.findViewById(R.id.ivChevron7)


        iv4Chevron1 = portView4.findViewById(R.id.ivChevron1)
        iv4Chevron2 = portView4.findViewById(R.id.ivChevron2)
        iv4Chevron3 = portView4.findViewById(R.id.ivChevron3)
        iv4Chevron4 = portView4.findViewById(R.id.ivChevron4)
        iv4Chevron5 = portView4.findViewById(R.id.ivChevron5)
        iv4Chevron6 = portView4.findViewById(R.id.ivChevron6)
        iv4Chevron7 = portView4.findViewById(R.id.ivChevron7)


        // SRC_IN keeps the icon's shape and alpha and replaces its color with themeColor. Only
        // btnDelete is tinted here. The other buttons keep their own drawable colors.
        val themeColor = ThemeColors.attrColor(getFragmentContext(), 1)
        val colorFilter = PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN)

        btnDelete.colorFilter = colorFilter

        // A null subDevice makes the safe call yield null, and null == true is false. Without a
        // device, all four water correction rows are hidden (GONE), as for a device without flow
        // support.
        if (subDevice?.isSupportFlow() == true) {
            // GONE in the other branch removes the row from layout, so the rows below it move up.
            // The four ports always get the same visibility.
            rlWaterCorrection1.visibility = View.VISIBLE
            rlWaterCorrection2.visibility=View.VISIBLE
            rlWaterCorrection3.visibility = View.VISIBLE
            rlWaterCorrection4.visibility = View.VISIBLE
        } else {
            rlWaterCorrection1.visibility = View.GONE
            rlWaterCorrection2.visibility = View.GONE
            rlWaterCorrection3.visibility = View.GONE
            rlWaterCorrection4.visibility = View.GONE
        }

        // Edit controls are shown only to the home owner or to users with right code 1
        val isOwner = Business.mHome?.owner == 1
        if (!isOwner && Business.mHome?.rightCode != 1) {
            // INVISIBLE rather than GONE keeps each button and chevron's space. Rows and the title
            // bar keep the same layout for users who cannot edit. Both branches set every control
            // explicitly, so the result never depends on the XML defaults.
            btnDelete.visibility = View.INVISIBLE
            btnSave.visibility = View.INVISIBLE
            ivChevron1.visibility = View.INVISIBLE
            ivChevron2.visibility = View.INVISIBLE
            ivChevron3.visibility = View.INVISIBLE
            ivChevron4.visibility = View.INVISIBLE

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
            iv2Chevron7.visibility =View.INVISIBLE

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
            iv4Chevron5.visibility=View.INVISIBLE
            iv4Chevron6.visibility = View.INVISIBLE
            iv4Chevron7.visibility = View.INVISIBLE
        } else {
            // Every control hidden in the branch above is made visible here again, so the two
            // lists must stay in step when a control is added.
            btnDelete.visibility = View.VISIBLE
            btnSave.visibility = View.VISIBLE
            ivChevron1.visibility = View.VISIBLE
            ivChevron2.visibility = View.VISIBLE
            ivChevron3.visibility = View.VISIBLE
            ivChevron4.visibility = View.VISIBLE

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
            iv2Chevron7.visibility =View.VISIBLE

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

        // The divider and RF power row are shown whatever the user's rights are. Only their
        // chevron-less content is visible to users who cannot edit.
        vSec1.visibility = View.VISIBLE
        rlSelectRfPower.visibility = View.VISIBLE


    }

    /**
     * Notifies the previous screen to refresh and then closes the hosting activity. The event is
     * posted first, so it is on the bus before the activity starts finishing.
     */
    public fun finishWithUpdate() {

        // Ask the home screen to refresh, then close this screen
        if (isActive) {
            // The same message object is passed both as the event and as its payload. Only the
            // Action differs between the two branches.
            val msgUp = MsgHelp.createEventMsg("multi")
            EventBusHelper.post(msgUp, Action.UPDATE_HOME, msgUp)
        }
        else {
            val msgUp = MsgHelp.createEventMsg("multi")
            EventBusHelper.post(msgUp, Action.UPDATE_HOME_FRAGMENT, msgUp)
        }

        // activity is null when the fragment is detached. Then only the event is posted and
        // nothing is closed.
        activity?.finish()
    }



}
