/*
 * Shows one gateway, picked by the MID argument, with its sub-devices as a two-column card grid,
 * and sends taps on those cards to the matching device page. onCreate reads the MID. findViews
 * binds the views, builds the DeviceCardAdapter and starts RefreshThread. setListeners then wires
 * the buttons and card clicks onto that adapter. refreshUi reloads the main device, its panel and
 * the sub-device panels from Business on every resume and on matching EventBus events, and
 * restyles the header by online state, while RefreshThread asks RefreshHandler every five seconds
 * to redraw the grid from the data the adapter already holds.
 */
package com.lorrotor.homgar.ui.fragment

import app.ui.adapter.DeviceCardAdapter
import android.graphics.PorterDuff
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.DevicePanel
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.ui.fragment.device.HCC018FRF.HCC018FRFFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import product.ProductCodes
import ext.clickNoRepeat
import text.StringKey
import app.text.TextManager
import org.greenrobot.eventbus.Subscribe
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerFragment
import com.lorrotor.homgar.ui.fragment.device.HWG007FRF.GatewaySettingsFragment
import com.lorrotor.homgar.ui.fragment.device.HCS003FRF.HCS003FRFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS012ARF.HCS012ARFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS0528ARF.HCS0528ARFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS0530THO.HCS0530THOFragment
import com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X.HCS666FRF_XFragment
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRF_PFragment
import com.lorrotor.homgar.ui.fragment.device.HTP115FRF.HTP115FRFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorFragment
import com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorFragment
import com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.TiCoreControllerFragment
class GatewayFragment : BaseFragment() {

    /**
     * Gateway id read from the "MID" argument in onCreate. It is the key for every Business lookup
     * in refreshUi and is passed on as "MID" to the settings and child-device pages. A missing
     * argument leaves it empty, not null.
     */
    private lateinit var mid: String

    /**
     * Reloaded from Business on each refreshUi call. When it is null, refreshUi closes the
     * activity, and onAddClicked shows the disabled hint.
     */
    private var mainDevice: MainDevice? = null
    /**
     * Supplies isTakeOn, which decides the online or offline styling in refreshUi and whether
     * onAddClicked lets a child device be added. A null panel counts as offline in both places.
     */
    private var mainDevicePanel: DevicePanel? = null
    /**
     * The adapter gets this list at construction, but refreshUi may replace the reference, so
     * every change must also reach the adapter through adapter.updateDevicesAndAddFlag.
     */
    private var subDevicePanels = ArrayList<DevicePanel>()

    /**
     * Built in findViews over subDevicePanels. setListeners, refreshUi and RefreshHandler all use
     * it, so none of them may run before findViews assigns it, or the lateinit access throws.
     */
    private lateinit var adapter: DeviceCardAdapter

    /**
     * At most one refresh thread is kept. findViews interrupts the previous one before starting
     * another, and onDestroy interrupts it and drops the reference.
     */
    private var refreshThread: RefreshThread? = null

    /**
     * Its drawable must be an AnimationDrawable: findViews casts it and starts the frame
     * animation, and any other drawable in the layout would throw ClassCastException.
     */
    private lateinit var ivGatewayAnimation: ImageView
    private lateinit var rvSubDevice: RecyclerView
    private lateinit var btnBack: ImageButton
    private lateinit var btnSettings: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var ivGateway: ImageView
    /**
     * Its background switches between the online and offline drawables in refreshUi.
     */
    private lateinit var llContent: LinearLayout

    /**
     * Created with the fragment, so the no-argument Handler() binds it to the Looper of the thread
     * that constructs the fragment. Messages from RefreshThread are handled on that thread, not on
     * the sleeping one.
     */
    private val refreshHandler = RefreshHandler()

    /**
     * Turns message code 1 into a full adapter redraw and ignores any other code. The redraw
     * reuses the list the adapter already holds and loads no new data.
     */
    private inner class RefreshHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1)
                adapter.notifyDataSetChanged()
        }
    }

    // Asks the handler every five seconds to redraw the sub-device list
    private inner class RefreshThread : Thread() {
        /**
         * 是否需要停止状态
         */
        private var stopRequested = false

        /**
         * 发出中断信号
         */
        override fun interrupt() {
            // Besides setting the flag, the interrupt status makes a pending or upcoming
            // Thread.sleep throw InterruptedException, so the loop ends without waiting out the
            // five seconds.
            super.interrupt()
            stopRequested = true
        }

        /**
         * Each pass checks the flag, sleeps 5000 ms, then posts message 1, so the first redraw
         * comes five seconds after start. An interrupt during the sleep leaves through the catch
         * without posting. An interrupt that lands just after the sleep lets that pass post once
         * more before the flag check ends the loop.
         */
        override fun run() {
            while (true) {
                if (stopRequested) {
                    break
                }
                try {
                    Thread.sleep(5000)
                } catch (e: InterruptedException) {
                    stopRequested = true
                    break
                }
                refreshHandler.sendEmptyMessage(1)
            }
        }
    }

    override fun setListeners() {

        btnBack.clickNoRepeat {
            popBackStack()
        }

        // Opens the gateway settings page with the same MID this fragment was opened with.
        btnSettings.clickNoRepeat {

            val bundle = Bundle().apply {
                putString("MID", mid)
            }

            this.startFragment(
                GatewaySettingsFragment().apply {
                    arguments = bundle
                }
            )
        }

        // Handles the two kinds of click the adapter reports: the add action and a tap on a device
        // card.
        adapter.listener = object : DeviceCardAdapter.OnDeviceClickListener {

            override fun onAddClicked() {

                // Adding a child device needs enabled to be exactly 1 and the gateway panel to
                // report isTakeOn true. A null mainDevice fails the first check and shows the
                // disabled hint. A null panel fails the second and shows the offline hint.
                if (mainDevice?.enabled != 1) {
                    HintDialog.DialogBuilder(mContext).apply {
                        setMessage(TextManager.TextLookup.getText(StringKey.GATEWAY_DISABLE_HINT))
                        setSingleButtonText(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT))
                        create().show()
                    }
                } else {
                    if (mainDevicePanel?.isTakeOn == true) {

                        val bundle = Bundle().apply {
                            putString("MID", mid)
                            putString("iot_id", mainDevice?.iotId)
                        }

                        // SmartConfigActivity hosts ChildDeviceSelectFragment and gets the bundle
                        // as that fragment's arguments.
                        startActivity(
                            QMUIFragmentActivity.intentOf(
                                mContext,
                                SmartConfigActivity::class.java,
                                ChildDeviceSelectFragment::class.java,
                                bundle
                            )
                        )
                    } else {
                        HintDialog.DialogBuilder(mContext).apply {
                            setMessage(TextManager.TextLookup.getText(StringKey.DEVICE_OFFLINE))
                            setSingleButtonText(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT))
                            create().show()
                        }
                    }
                }
            }

            // Reads the panel again by position from subDevicePanels instead of using dp, except
            // in the HCS666FRF_X branch. Positions at or past the list size are ignored. A
            // supported model whose pCode matches no branch opens nothing.
            override fun onDeviceClicked(pos: Int, dp: DevicePanel) {

                if (pos < subDevicePanels.size) {

                    val bundle = Bundle()
                    val panel = subDevicePanels[pos]
                    bundle.putString("id", subDevicePanels[pos].ID)
                    // Every device page opened from this screen gets port 1 and the panel's ID as
                    // "id".
                    bundle.putInt("port", 1)

                    // Only models known to the model table open a device page
                    if (GlobalModelUtils.isSupportedModel(panel.modelCode)) {

                        // Controllers whose model panel is the TiCore model open the TiCore page
                        if (panel.pCode == ProductCodes.CONTROLLER.pCode) {
                            // A missing model table entry gives a null mtID, which never equals
                            // the TiCore string, so ControllerFragment opens. Only a panelId equal
                            // to TI_CORE_CONTROLLER.modelCode written as text opens
                            // TiCoreControllerFragment.
                            val model_table = GlobalModelUtils.findModel(panel.modelCode)
                            var mtID =  model_table?.panelId ?: null
                            val frag = if (mtID == ProductCodes.TI_CORE_CONTROLLER.modelCode.toString())
                                TiCoreControllerFragment::class.java else ControllerFragment::class.java

                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    frag,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.CONTROLLER_B.pCode) {
                            // The CONTROLLER_B, CONTROLLER_C and CONTROLLER_D branches repeat the
                            // CONTROLLER branch exactly, so any change to that page choice must be
                            // made in all four.
                            val model_table = GlobalModelUtils.findModel(panel.modelCode)
                            var mtID =  model_table?.panelId ?: null
                            val frag = if (mtID == ProductCodes.TI_CORE_CONTROLLER.modelCode.toString())
                                TiCoreControllerFragment::class.java else ControllerFragment::class.java

                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    frag,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.CONTROLLER_C.pCode) {
                            val model_table = GlobalModelUtils.findModel(panel.modelCode)
                            var mtID =  model_table?.panelId ?: null
                            val frag = if (mtID == ProductCodes.TI_CORE_CONTROLLER.modelCode.toString())
                                TiCoreControllerFragment::class.java else ControllerFragment::class.java

                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    frag,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.CONTROLLER_D.pCode) {
                            val model_table = GlobalModelUtils.findModel(panel.modelCode)
                            var mtID =  model_table?.panelId ?: null
                            val frag = if (mtID == ProductCodes.TI_CORE_CONTROLLER.modelCode.toString())
                                TiCoreControllerFragment::class.java else ControllerFragment::class.java

                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    frag,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.HTP115FRF.pCode) {
                            // HTP115FRF, HCS003FRF and HCC018FRF pages get only id and port, with
                            // no pCode in the bundle.
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    HTP115FRFFragment::class.java,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.HCS003FRF.pCode) {
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    HCS003FRFFragment::class.java,
                                    bundle
                                )
                            )

                        } else if (panel.pCode == ProductCodes.SENSOR.pCode) {
                            // This branch and the branches below it, except HCC018FRF, add the
                            // panel's pCode to the bundle before opening their page.
                            bundle.putInt("pCode", panel.pCode)
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    SensorFragment::class.java,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.HCS008FRF.pCode) {
                            bundle.putInt("pCode", panel.pCode)
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    HCS008FRFFragment::class.java,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.SECOND_SENSOR.pCode) {
                            bundle.putInt("pCode", panel.pCode)
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    SecondSensorFragment::class.java,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.HCC018FRF.pCode) {

                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    HCC018FRFFragment::class.java,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.HCS999FRF.pCode) {
                            bundle.putInt("pCode", panel.pCode)
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    HCS999FRFFragment::class.java,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.HCS999FRF_P.pCode) {
                            bundle.putInt("pCode", panel.pCode)
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    HCS999FRF_PFragment::class.java,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.HCS999FRF_B.pCode) {
                            // HCS999FRF_B reuses HCS999FRFFragment, so the pCode in the bundle is
                            // the only value that tells the two products apart on that page.
                            bundle.putInt("pCode", panel.pCode)
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    HCS999FRFFragment::class.java,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.HCS999FRF_P_B.pCode) {
                            // In the same way, HCS999FRF_P_B reuses HCS999FRF_PFragment and
                            // differs from HCS999FRF_P only by the pCode it passes.
                            bundle.putInt("pCode", panel.pCode)
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    HCS999FRF_PFragment::class.java,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.HCS666FRF_X.pCode) {
                            bundle.putInt("pCode", panel.pCode)
                            // The model table entry of the clicked panel picks the page
                            val model_table = GlobalModelUtils.findModel(dp.modelCode)
                            // A panelId equal to HCS0528ARF.modelCode written as text opens
                            // HCS0528ARFFragment. Any other panelId, or a missing entry, falls
                            // back to HCS666FRF_XFragment.
                            var mtID: String? =  model_table?.panelId ?: null

                            val frag = if (mtID == ProductCodes.HCS0528ARF.modelCode.toString())
                                HCS0528ARFFragment::class.java else HCS666FRF_XFragment::class.java
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    frag,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.HCS012ARF.pCode) {
                            bundle.putInt("pCode", panel.pCode)
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    HCS012ARFFragment::class.java,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.VD201.pCode) {
                            bundle.putInt("pCode", panel.pCode)
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    VD201Fragment::class.java,
                                    bundle
                                )
                            )
                        } else if (panel.pCode == ProductCodes.HCS0530THO.pCode) {
                            bundle.putInt("pCode", panel.pCode)
                            startActivity(
                                QMUIFragmentActivity.intentOf(
                                    mContext,
                                    DeviceActivity::class.java,
                                    HCS0530THOFragment::class.java,
                                    bundle
                                )
                            )
                        }
                    }

                }

            }
        }
    }

    /**
     * EventBus subscriber with the default posting thread mode, so it runs on whichever thread
     * posted the event. Only events whose mode is "multi" count, and of those only the
     * status-change, status-complete and home-update actions lead to a refresh. All three go
     * through runAfterAnimation instead of calling refreshUi directly.
     */
    @Subscribe
    fun dealEventMsg(msg: EventMsg) {

        if (msg.mode == "multi") {

            when (msg.action) {

                Action.UPDATE_STATUS_CHANGE, Action.UPDATE_STATUS_COMPLETE -> runAfterAnimation { refreshUi() }

                Action.UPDATE_HOME_FRAGMENT -> runAfterAnimation { refreshUi() }
                else -> {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws IllegalStateException when the fragment has no arguments. A
        // bundle without MID gives an empty string, which refreshUi passes to Business as it is.
        mid = requireArguments().getString("MID", "")
    }

    override fun onResume() {
        super.onResume()

        // Reloading on every resume means changes made on the settings, child-device or device
        // pages show here when the user comes back.
        refreshUi()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_gateway
    }

    /**
     * setListeners, refreshUi and the refresh handler all depend on the adapter assigned here.
     */
    override fun findViews() {

        llContent = requireView().findViewById(R.id.llContent)
        val llBackground = requireView().findViewById<LinearLayout>(R.id.llBackground)
        ivGatewayAnimation = requireView().findViewById(R.id.ivGatewayAnimation)
        rvSubDevice = requireView().findViewById(R.id.rvSubDevice)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSettings = requireView().findViewById(R.id.btnSettings)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        ivGateway = requireView().findViewById(R.id.ivGateway)

        (ivGatewayAnimation.drawable as AnimationDrawable).start()

        val isOwner = Business.mHome?.run {
            owner == 1 || rightCode == 1
        } ?: false

        // The grid stays empty until refreshUi supplies panels through updateDevicesAndAddFlag.
        adapter = DeviceCardAdapter(mContext, subDevicePanels, true)


        // Two cards per row.
        rvSubDevice.layoutManager = GridLayoutManager(mContext, 2)
        rvSubDevice.adapter = adapter

        // A thread left from an earlier view is stopped here; the last one is stopped in onDestroy.
        refreshThread?.interrupt()
        // Each call starts a fresh thread, because the interrupted one has already left its loop.
        refreshThread = RefreshThread().also {
            it.start()
        }

    }

    /**
     * Reloads the gateway state from Business and redraws the header and the grid. It is called
     * from onResume and, through runAfterAnimation, from dealEventMsg.
     */
    fun refreshUi() {

        // mid is looked up twice: getMainDevice gives the device record, and getMainDevicePanel
        // over Business.deviceList gives its panel.
        mainDevice = Business.getMainDevice(mid)
        mainDevicePanel = Business.getMainDevicePanel(Business.deviceList, mid)

        if (mainDevice == null) {

            // finish() only asks the activity to close. The method does not return here, so the
            // image, tint and title steps below still run with mainDevice null.
            requireActivity().finish()
        } else {

            if (mainDevice?.subDevices.isNullOrEmpty()) {

                // Clearing in place keeps the same list object, so an adapter that still holds
                // this reference sees the empty list as well.
                subDevicePanels.clear()
            } else {

                // Replaces the reference with a new list. The adapter learns of it only through
                // the update call below.
                subDevicePanels =
                    Business.getSubDevicePanelsByMID(mainDevice?.mid ?: "")
            }

            // Counts as owner when owner == 1 or rightCode == 1. With no current home (mHome
            // null), the user counts as not owner. The flag goes to the adapter together with the
            // MID and the list.
            val isOwner = Business.mHome?.run {
                owner == 1 || rightCode == 1
            } ?: false

            adapter.updateDevicesAndAddFlag(isOwner, mid, subDevicePanels)
        }

        // A model table entry gives the image (its bigImage), with the default device image as
        // placeholder.
        GlobalModelUtils.findModel(mainDevice?.modelCode ?: 0)?.let {

            Business.IMAGE_URL.let { url ->

                Glide.with(mContext).checkLoad(it.bigImage)
                    .placeholder(R.mipmap.img_device_default)
                    .into(ivGateway)
            }

        } ?: run {

            // Reached only when the model table has no entry. Only the two gateway model codes get
            // the default image; any other unknown model keeps whatever image ivGateway already
            // shows.
            if (mainDevice?.modelCode == ProductCodes.GATEWAY.modelCode
                || mainDevice?.modelCode == ProductCodes.GATEWAY_B.modelCode
            ) {
                ivGateway.setImageResource(R.mipmap.img_device_default)
            }
        }

        // SRC_IN tinting paints every non-transparent pixel of the image in one colour. It is
        // white when the panel reports isTakeOn true, and grey #cccccc when isTakeOn is false or
        // the panel is null. The content background switches at the same time.
        if (mainDevicePanel?.isTakeOn == true) {
            ivGateway.setColorFilter(
                mContext.getColor(R.color.white),
                PorterDuff.Mode.SRC_IN
            )

            llContent.setBackgroundResource(R.drawable.shape_bg_device)

        } else {

            ivGateway.setColorFilter(
                mContext.getColor(
                    R.color.color_cccccc
                ), PorterDuff.Mode.SRC_IN
            )
            llContent.setBackgroundResource(R.mipmap.shape_bg_wifi_socket_offline)
        }

        // A null mainDevice gives an empty title.
        tvTitle.text = mainDevice?.name

    }

    /**
     * Does nothing beyond the base call. The refresh thread keeps running after the view is gone,
     * until findViews replaces it or onDestroy stops it, and its messages still reach the adapter.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Interrupting ends the thread's loop. A message already queued may still be handled once.
        // Clearing the reference lets a later findViews start a new thread.
        refreshThread?.interrupt()
        refreshThread = null
    }
}
