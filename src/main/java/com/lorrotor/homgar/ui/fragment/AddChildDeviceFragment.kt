/*
 * Runs the screen where a gateway pairs a new child device, or replaces an existing one, while a
 * countdown runs. initViews reads the launch arguments, picks the gateway and child images, and
 * arms the countdown. When the time runs out or a stop succeeds, it finishes the activity if a
 * child was added, or otherwise opens the guide screen. EventBus messages aimed at this fragment
 * report a newly added child, which is merged into the gateway's child list, saved and listed, or
 * a replacement, which rewrites the stored child's did and may ask the presenter to displace it.
 * The back button and the back key both ask for confirmation in a HintDialog before stopping.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.drawable.AnimationDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.ControllerPortParam
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.adapter.AddChildAdapter
import com.lorrotor.homgar.ui.widget.CountDownProgress
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import common.getActivity
import utils.toast
import contract.AddChildView
import product.ProductCodes
import ext.bindNoMultiClick
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.AddChildPresenter
import tasks.FinishRunnable
import tasks.ReloadRunnable
import tasks.ReplaceRunnable
import tasks.RetryRunnable
import tasks.ShowToastRunnable
import app.text.Logger
import text.StringKey
import common.HintTextProvider
import app.text.TextManager

/**
 * Builds its own AddChildPresenter in initViews and implements the AddChildView callbacks
 * onStopAddDeviceSuccess, onDeviceSelected and openAddChildDevice.
 */
class AddChildDeviceFragment : BaseMvpFragment<AddChildPresenter>(), AddChildView {
    private lateinit var ivSubDevice: ImageView
    private lateinit var ivGateway: ImageView
    private lateinit var countDownProgress: CountDownProgress
    private lateinit var lvDevice: ListView
    private lateinit var llFound: LinearLayout
    private lateinit var tvFound: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvHint1: TextView

    /**
     * Did of the child being replaced, read from the "device_id" argument. The value "0" means no
     * existing child was given: initViews skips the modelCode lookup and DISPLACEMENT_SUB_DEVICE
     * takes the finish branch.
     */
    private var deviceId = "0"

    /**
     * Read from the "type" argument. onResume picks the title from it, and only type 2 lets the
     * "modelCode" argument override the child image.
     */
    private var type = 1 // 1: add, 2: replace
    /**
     * Gateway mid from the "MID" argument, defaulting to "". Every Business.getMainDevice lookup
     * here and the stopAddDevice request use it.
     */
    private var mainDeviceId = ""
    /**
     * Read from "iot_id" and passed only to stopAddDevice in onKeyDown.
     */
    private var iotId = ""
    /**
     * Pairing time in seconds from the "time" argument, 0 if absent. It is multiplied by 1000 for
     * CountDownProgress, so 60 becomes 60000 ms.
     */
    private var countdownSeconds = 0
    /**
     * Model code of the child being replaced, copied from the gateway's child list by did. It
     * stays 0 when deviceId is "0" or no child matches. DISPLACEMENT_SUB_DEVICE compares it with
     * the model code carried by the event.
     */
    private var modelCode = 0
    /**
     * Every child reported by UPDATE_ADD_DEVICE in this session, including one that was already in
     * the gateway's list.
     */
    private val addedDevices = ArrayList<SubDevice>()
    private lateinit var adapter: AddChildAdapter
    /**
     * Model being paired, from the Parcelable "data" argument. initViews closes the fragment when
     * it is null, and its code and value choose the child image.
     */
    private var deviceData: ProductCodes.DeviceModelInfo? = null
    /**
     * Last confirmation dialog built by the back button or back key. Each new one replaces the
     * reference, and onDestroy dismisses it only if it is still showing.
     */
    private var hintDialog: HintDialog? = null
    /**
     * Last child delivered by UPDATE_ADD_DEVICE.
     */
    private var subDevice: SubDevice? = null
    /**
     * Set once the countdown ends or the stop succeeds with nothing added; onResume then navigates
     * to the guide again on each return.
     */
    private var guideShown = false
    /**
     * Set by UPDATE_ADD_DEVICE. It decides whether ending the countdown or stopping finishes the
     * activity instead of showing the guide.
     */
    private var deviceAdded = false

    /**
     * The presenter gets this view first and the views are bound before the arguments are read. A
     * missing "data" argument returns before the countdown and the list adapter are set up.
     */
    override fun initViews() {
        presenter = AddChildPresenter()
        presenter.view = this
        ivSubDevice = requireView().findViewById(R.id.ivSubDevice)
        ivGateway = requireView().findViewById(R.id.ivGateway)
        countDownProgress = requireView().findViewById(R.id.countDownProgress)
        lvDevice = requireView().findViewById(R.id.lvDevice)
        tvFound = requireView().findViewById(R.id.tvFound)
        llFound = requireView().findViewById(R.id.llFound)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint1 = requireView().findViewById(R.id.tvHint1)
        // Arguments are read with defaults: "" for the ids, "0" for device_id and 0 for the ints.
        mainDeviceId = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        countdownSeconds = requireArguments().getInt("time")
        deviceData = requireArguments().getParcelable("data")
        if (deviceData == null) {
            closeFragment()
            return
        }
        deviceId = requireArguments().getString("device_id", "0")
        type = requireArguments().getInt("type")
        // When a child is being replaced, its modelCode is copied from the gateway's child list.
        // If several children share the did, the last one wins.
        if (deviceId != "0") {
            val mainDevice = Business.getMainDevice(mainDeviceId)
            mainDevice?.subDevices?.filter { it.did == deviceId }?.forEach { subDevice ->
                modelCode = subDevice.modelCode
            }
        }
        // The gateway image follows its model code. HWC003 and HWC00C get a flashing drawable,
        // which is started later if it is an AnimationDrawable. HWG011, HWG050 and other models
        // with model info load IMAGE_URL plus imageUrl through Glide over a default placeholder.
        val mainDevice = Business.getMainDevice(mainDeviceId)
        // closeFragment does not return here, so the child image and countdown below are still set
        // up with mainDevice null.
        if (mainDevice == null) {
            closeFragment()
        } else if (mainDevice.modelCode == ProductCodes.HWC003.code || mainDevice.modelCode == ProductCodes.HWC00C.code) {
            ivGateway.setImageResource(R.drawable.bg_gateway_flashing_green)
        } else if (mainDevice.modelCode == ProductCodes.HWG011.code || mainDevice.modelCode == ProductCodes.HWG050.code) {
            val gwModel = GlobalModelUtils.getDeviceModelInfo(mainDevice.modelCode)
            if (gwModel != null) {
                Glide.with(mContext).checkLoad(Business.IMAGE_URL + gwModel.imageUrl).c()
                    .placeholder(R.mipmap.img_device_default).into(ivGateway)
            }
        } else {
            val gwModel = GlobalModelUtils.getDeviceModelInfo(mainDevice.modelCode)
            if (gwModel != null) {
                Glide.with(mContext).checkLoad(Business.IMAGE_URL + gwModel.imageUrl).c()
                    .placeholder(R.mipmap.img_device_default).into(ivGateway)
            } else {
                // With no model info for the gateway, the image follows the pCode of the child
                // Business.getSubDevice returns for the gateway's mid and 1. HWS501, HWS000 or
                // HWS241 give the hub image and HWG038 gives another. Any other pCode, or no
                // child, leaves ivGateway unchanged.
                val sub = Business.getSubDevice(mainDevice.mid, 1)
                val isHubType = sub?.pCode == ProductCodes.HWS501.value || sub?.pCode == ProductCodes.HWS000.value
                val useHubImage = isHubType || sub?.pCode == ProductCodes.HWS241.value
                if (useHubImage) {
                    ivGateway.setImageResource(R.mipmap.img_hws388wrf_big)
                } else if (sub?.pCode == ProductCodes.HWG038.value) {
                    ivGateway.setImageResource(R.mipmap.img_subdevice_004)
                }
            }
        }
        // For each listed deviceData.value, the child image is pairImageUrl loaded through Glide
        // over a fixed placeholder, or just the fixed image when pairImageUrl is null or empty.
        // The model info is looked up by code but the branch is picked by value. A value not
        // listed leaves ivSubDevice untouched, and missing model info skips both the image and the
        // hint text.
        val info = deviceData
        if (info != null) {
            val child = GlobalModelUtils.getDeviceModelInfo(info.code)
            if (child != null) {
                when (info.value) {
                    ProductCodes.HWT103.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_smart_103w)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_smart_103w).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWT203.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_smart_203)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_smart_203).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWP300.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_smart_103w)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_smart_103w).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWT101.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_smart_103w)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_smart_103w).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWP100.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_htp115frf)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_htp115frf).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWS306.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_smart_003)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_smart_003).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWS608.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_smart_control_center)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_smart_control_center).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWS502.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_smart_005)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_smart_005).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWS903.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_smart_008)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_smart_008).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWE009.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_smart_021)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_smart_021).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWQ012.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_smart_666)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_smart_666).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWQ022.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_smart_666)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_smart_666).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWL021.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_smart_999)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_smart_999).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWL022.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_smart_999)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_smart_999).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWG347.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_smart_012)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_smart_012).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWS668.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_sensor_666)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_sensor_666).into(ivSubDevice)
                        }
                    }
                    ProductCodes.HWS247.value -> {
                        if (child.pairImageUrl.isNullOrEmpty()) {
                            ivSubDevice.setImageResource(R.mipmap.img_sensor_0530)
                        } else {
                            Glide.with(this).checkLoad(Business.IMAGE_URL + child.pairImageUrl).c()
                                .placeholder(R.mipmap.img_sensor_0530).into(ivSubDevice)
                        }
                    }
                }
                // The hint joins the gateway's and the child's message-model names, each "" when
                // not found. mainDevice may be null here, since closeFragment above did not
                // return.
                val msgGw = GlobalModelUtils.getMsgGatewayModelInfo(mainDevice?.modelCode)
                val msgDevice = GlobalModelUtils.getMsgDeviceModelInfo(child.code)
                val msg1 = msgGw?.name ?: ""
                val msg2 = msgDevice?.name ?: ""
                tvHint1.text = HintTextProvider.format(msg1, msg2)
                // In replace mode, a "modelCode" argument of SENSOR_014 or SENSOR_015 overrides
                // the pairing image with the model's imageUrl (not pairImageUrl) or the matching
                // sensor image. Any other code, including 0, keeps the image chosen above.
                if (type == 2) {
                    val replaceModelCode = requireArguments().getInt("modelCode")
                    if (replaceModelCode != 0) {
                        when (replaceModelCode) {
                            ProductCodes.SENSOR_014.code -> {
                                if (child.imageUrl.isNullOrEmpty()) {
                                    ivSubDevice.setImageResource(R.mipmap.img_sensor_014)
                                } else {
                                    Glide.with(this).checkLoad(Business.IMAGE_URL + child.imageUrl).c()
                                        .placeholder(R.mipmap.img_sensor_014).into(ivSubDevice)
                                }
                            }
                            ProductCodes.SENSOR_015.code -> {
                                if (child.imageUrl.isNullOrEmpty()) {
                                    ivSubDevice.setImageResource(R.mipmap.img_sensor_015)
                                } else {
                                    Glide.with(this).checkLoad(Business.IMAGE_URL + child.imageUrl).c()
                                        .placeholder(R.mipmap.img_sensor_015).into(ivSubDevice)
                                }
                            }
                        }
                    }
                }
            }
        }
        (ivGateway.drawable as? AnimationDrawable)?.start()
        // The countdown takes milliseconds, so 30 seconds becomes 30000.
        countDownProgress.setCountdownTime(countdownSeconds * 1000L)
        // Same choice as onStopAddDeviceSuccess: finish the activity if a child arrived this
        // session, otherwise open the guide and remember it for onResume.
        countDownProgress.setOnFinishListener {
            if (deviceAdded) {
                getActivity(this)?.finish()
            } else {
                navigateTo(AddChildDeviceGuideFragment::class.java)
                guideShown = true
            }
        }
        // The adapter starts empty, and UPDATE_ADD_DEVICE appends each reported child to its
        // items.
        adapter = AddChildAdapter(mContext)
        lvDevice.adapter = adapter
        if (deviceId == "0") {
            llFound.visibility = View.GONE
        } else {
            llFound.visibility = View.GONE
        }
    }

    /**
     * Stops the countdown, then makes the same finish-or-guide choice as the countdown's finish
     * listener.
     */
    override fun onStopAddDeviceSuccess() {
        countDownProgress.stop()
        if (deviceAdded) {
            getActivity(this)?.finish()
        } else {
            navigateTo(AddChildDeviceGuideFragment::class.java)
            guideShown = true
        }
    }

    /**
     * The presenter view is set again on each resume. Once the guide has been shown, every return
     * to this fragment navigates to it again.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this

        if (guideShown) {
            navigateTo(AddChildDeviceGuideFragment::class.java)
        }
        // Type 1 shows the add title; any other type shows the displacement title.
        if (type == 1) {
            tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_TITLE)
        } else {
            tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        }
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_CONNECTING)
        tvFound.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_ADDED_DEVICES)
    }

    /**
     * The dialog is dismissed, cancelled and dropped only while it is showing; one that is not
     * showing keeps its reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (hintDialog != null && hintDialog?.isShowing == true) {
            hintDialog?.dismiss()
            hintDialog?.cancel()
            hintDialog = null
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_device
    }

    /**
     * Each press builds a new confirm dialog whose confirm button runs StopAddDeviceAction with
     * this fragment, and stores it in hintDialog.
     */
    override fun bindListeners() {
        bindNoMultiClick(btnBack) { _ ->
            val builder = HintDialog.DialogBuilder(mContext)
            val buttonText = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            val listener = StopAddDeviceAction(this)
            builder.setConfirmButton(buttonText, listener)
            builder.setMessage(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
            hintDialog = builder.build()
            hintDialog?.show()
        }
    }

    /**
     * A null or empty gateway did or address counts as done: the success toast is shown, then
     * FinishRunnable with 1 is posted to the UI thread if the fragment is still alive.
     */
    override fun onDeviceSelected(
        gatewayDid: String?,
        selectedDeviceAddr: String?
    ) {
        if (gatewayDid.isNullOrEmpty() || selectedDeviceAddr.isNullOrEmpty()) {
            val msgToast = TextManager.TextLookup.getText(StringKey.REPLACE_DEVICE_CHILD_SUC)
            // The toast shows only while the app counts at least one activity and the text is
            // non-empty. The previous toast is cancelled first so messages do not queue.
            if (HomgarApp.getInstance().activityCount > 0 && msgToast.isNotEmpty()) {
                toast?.cancel()
                toast = Toast.makeText(HomgarApp.getContext(), msgToast, Toast.LENGTH_SHORT)
                toast?.setGravity(17, 0, 0)
                toast?.show()
            }
            if (isFragmentAlive()) {
                getActivity(this)?.runOnUiThread(FinishRunnable(this, 1))
            }
            return
        }
        // The child is looked up by gateway did and address. If none is found, nothing happens.
        val subDeviceByDID = Business.getSubDeviceByDID(gatewayDid, selectedDeviceAddr)
        if (subDeviceByDID != null) {
            // For HWT103, HWT203 and HWP100, the param of port 1 is parsed, falling back to a
            // default ControllerPortParam. A non-zero soilDevice stops the countdown and shows a
            // non-cancelable restart hint whose OK button posts ShowToastRunnable. It then returns
            // without the success toast.
            if (subDeviceByDID.pCode == ProductCodes.HWT103.value || subDeviceByDID.pCode == ProductCodes.HWT203.value || subDeviceByDID.pCode == ProductCodes.HWP100.value) {
                val replace =
                ControllerPortParam.getPortParam(subDeviceByDID.getPortParamByPort(1)) ?: ControllerPortParam()
                val soilDevice = replace.soilDevice
                if (soilDevice != 0) {
                    countDownProgress.stop()
                    val builder = HintDialog.DialogBuilder(mContext)
                    builder.dialog.setCancelable(false)
                    builder.setMessage(TextManager.TextLookup.getText(StringKey.SENSOR_RESTART_HINT))
                    val buttonText = TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT)
                    builder.setSingleButton(buttonText) { _ ->
                        if (isFragmentAlive()) {
                            getActivity(this)?.runOnUiThread(ShowToastRunnable(this, 1))
                        }
                    }
                    builder.build().show()
                    return
                }
            }
            val msgToast = TextManager.TextLookup.getText(StringKey.REPLACE_DEVICE_CHILD_SUC)
            if (HomgarApp.getInstance().activityCount > 0 && msgToast.isNotEmpty()) {
                toast?.cancel()
                toast = Toast.makeText(HomgarApp.getContext(), msgToast, Toast.LENGTH_SHORT)
                toast?.setGravity(17, 0, 0)
                toast?.show()
            }
            // Otherwise the success toast is shown and RetryRunnable with 1 runs on a new thread.
            Thread(RetryRunnable(this, 1)).start()
        }
    }

    override fun openAddChildDevice(type: Int) {}

    /**
     * Only the back key is consumed: it returns true and shows the confirm dialog. Any other key
     * returns false. Confirming dismisses the dialog and keeps the stopAddDevice result in
     * stopRequest.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false
        }
        val builder = HintDialog.DialogBuilder(mContext)
        builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { dialog ->
            dialog.dismiss()
            stopRequest = presenter.stopAddDevice(mainDeviceId, iotId)
        }
        builder.setMessage(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
        hintDialog = builder.build()
        hintDialog?.show()
        return true
    }

    /**
     * Runs on the main thread and handles only messages whose target is "AddChildDeviceFragment".
     * Actions are compared by identity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEvent(msg: EventMsg) {
        if (msg.target == "AddChildDeviceFragment") {
            if (msg.action === Action.UPDATE_ADD_DEVICE) {
                Logger.logError(TAG, "UPDATE_ADD_DEVICE")
                // data1 must be a SubDevice, otherwise the cast throws.
                val addChild = msg.data1 as SubDevice
                subDevice = addChild
                val mainDevice = Business.getMainDevice(mainDeviceId)
                val addChildList: MutableList<SubDevice>? = mainDevice?.subDevices
                // A null or empty child list is replaced by a new list holding just this child.
                // Otherwise the child is appended unless one with the same pCode, addr and did
                // exists. For example, the same addr and did with a different pCode is still
                // appended.
                if (addChildList == null || addChildList.isEmpty()) {
                    val alArray = ArrayList<SubDevice>()
                    alArray.add(addChild)
                    mainDevice?.subDevices = alArray
                } else {
                    var isExist = false
                    for (child in addChildList) {
                        if (addChild.pCode == child.pCode && addChild.addr == child.addr && addChild.did == child.did) {
                            isExist = true
                            break
                        }
                    }
                    if (!isExist) {
                        mainDevice?.subDevices?.add(addChild)
                    }
                }
                // The gateway is saved only when found, but addedDevices and the adapter get the
                // child even when it is a duplicate.
                mainDevice?.let { presenter.saveMainDevice(it) }
                addedDevices.add(addChild)
                adapter.items.add(addChild)
                adapter.notifyDataSetChanged()
                // Tells RoomFragment to refresh its devices.
                val msg2 = EventMsg()
                msg2.target = "RoomFragment"
                msg2.action = Action.UPDATE_ROOM_DEVICES
                EventBus.getDefault().post(msg2)
                val msgToast = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_CHILD_SUC)
                if (HomgarApp.getInstance().activityCount > 0 && msgToast.isNotEmpty()) {
                    toast?.cancel()
                    toast = Toast.makeText(HomgarApp.getContext(), msgToast, Toast.LENGTH_SHORT)
                    toast?.setGravity(17, 0, 0)
                    toast?.show()
                }
                // Stopping the countdown and setting deviceAdded means any later stop ends the
                // activity instead of showing the guide. ReloadRunnable with 0 then runs on a new
                // thread.
                countDownProgress.stop()
                deviceAdded = true
                Thread(ReloadRunnable(this, 0)).start()
            } else if (msg.action === Action.DISPLACEMENT_SUB_DEVICE) {
                Logger.logError(TAG, "DISPLACEMENT_SUB_DEVICE")
                val msg2 = EventMsg()
                msg2.target = "HomeFragment"
                msg2.action = Action.UPDATE_HOME
                EventBus.getDefault().post(msg2)
                val mid = msg.data1 as String
                val port = msg.data2 as Int
                val did = msg.data3 as String
                val modelCode = msg.data4 as? Int
                // The stored child found by gateway and deviceId gets the new did, is set back on
                // the gateway and saved, when the gateway exists.
                var subDevice = Business.getSubDeviceByDID(mainDeviceId, deviceId)
                if (deviceId != "0" && subDevice != null) {
                    subDevice.did = did
                    val mainDevice = Business.getMainDevice(mainDeviceId)
                    if (mainDevice != null) {
                        mainDevice.setSubDevice(subDevice)
                        presenter.saveMainDevice(mainDevice)
                    }
                    // HWT103, HWT203 and HWP100 are displaced with the event's port and mid and
                    // the gateway's iotId. This is skipped when the gateway is missing.
                    if (subDevice.pCode == ProductCodes.HWT103.value
                        || subDevice.pCode == ProductCodes.HWT203.value || subDevice.pCode == ProductCodes.HWP100.value
                    ) {
                        mainDevice?.let {
                            presenter.displaceSubDevice(port, mid, it.iotId)
                        }
                    } else if (subDevice.pCode == ProductCodes.HWS668.value) {
                        // this.modelCode is the old child's model from initViews, and modelCode is
                        // the event's. Only replacing a SENSOR_014 with a SENSOR_015 calls
                        // displaceSubDevice. Any other pair, including a null event code, shows
                        // the toast and runs ReplaceRunnable with 0.
                        if (this.modelCode == ProductCodes.SENSOR_014.code && modelCode == ProductCodes.SENSOR_015.code) {
                            mainDevice?.let {
                                presenter.displaceSubDevice(port, mid, it.iotId)
                            }
                        } else {
                            val msgToast = TextManager.TextLookup.getText(StringKey.REPLACE_DEVICE_CHILD_SUC)
                            if (HomgarApp.getInstance().activityCount > 0 && msgToast.isNotEmpty()) {
                                toast?.cancel()
                                toast =
                                    Toast.makeText(HomgarApp.getContext(), msgToast, Toast.LENGTH_SHORT)
                                toast?.setGravity(17, 0, 0)
                                toast?.show()
                            }
                            Thread(ReplaceRunnable(this, 0)).start()
                        }
                    } else {
                        // Any other pCode shows the success toast and runs RetryRunnable with 0 on
                        // a new thread.
                        val msgToast = TextManager.TextLookup.getText(StringKey.REPLACE_DEVICE_CHILD_SUC)
                        if (HomgarApp.getInstance().activityCount > 0 && msgToast.isNotEmpty()) {
                            toast?.cancel()
                            toast =
                                Toast.makeText(HomgarApp.getContext(), msgToast, Toast.LENGTH_SHORT)
                            toast?.setGravity(17, 0, 0)
                            toast?.show()
                        }
                        Thread(RetryRunnable(this, 0)).start()
                    }
                } else {
                    // When deviceId is "0" or the stored child is missing, the success toast is
                    // shown and FinishRunnable with 0 runs on a new thread.
                    val msgToast = TextManager.TextLookup.getText(StringKey.REPLACE_DEVICE_CHILD_SUC)
                    if (HomgarApp.getInstance().activityCount > 0 && msgToast.isNotEmpty()) {
                        toast?.cancel()
                        toast = Toast.makeText(HomgarApp.getContext(), msgToast, Toast.LENGTH_SHORT)
                        toast?.setGravity(17, 0, 0)
                        toast?.show()
                    }
                    Thread(FinishRunnable(this, 0)).start()
                }
            }
        }
    }
}
