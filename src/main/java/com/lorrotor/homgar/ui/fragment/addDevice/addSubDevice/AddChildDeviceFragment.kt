/*
 * Runs the screen shown while a sub device is paired to a main device, or swapped in for an
 * existing one. initViews reads the fragment arguments, picks the title and the images, starts the
 * animations and arms the countdown. dealEvent then handles bus events. A new device is merged
 * into the main device and saved. A replacement renames the old device or hands it to the
 * presenter. The flags addingDone, addFlowStarted, alreadyReadWater and overtimeReadWater are
 * shared between these branches and decide when the success or replace toast appears and when the
 * host activity is finished. The back button and the back key both open a confirmation dialog that
 * calls presenter.stopAddDevice.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addSubDevice

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimationDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import listener.setOnSingleClickListener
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
import contract.AddChildDeviceView
import java.util.ArrayList
import model.DeviceModels
import com.lorrotor.homgar.constant.ProductModel.DeviceModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.runOnUiThread
import presenter.AddChildDevicePresenter
import theme.ThemeColors
import common.ToastHolder
import common.HintTextProvider
import app.text.Logger
import text.StringKey
import util.WaitTimer

import app.activity.ReactViewUtils
import app.text.TextManager
/**
 * MVP view for AddChildDevicePresenter. It implements the AddChildDeviceView callbacks onTimeout,
 * onReplaceResult and onStateChanged, which the presenter calls through mView.
 */
class AddChildDeviceFragment :
    BaseMvpFragment<AddChildDevicePresenter>(),
    AddChildDeviceView {
    /**
     * Key of the main device in every Business lookup here. It comes from the "MID" argument and
     * is empty when that argument is missing.
     */
    private var mid: String = ""
    /**
     * Sent together with mid to presenter.stopAddDevice when the user confirms stopping.
     */
    private var iotId: String = ""
    /**
     * Countdown length in seconds, from the "time" argument. It is 0 when the argument is absent,
     * because getInt falls back to 0.
     */
    private var countdownSeconds: Int = 0
    /**
     * Model chosen for pairing, from the "data" argument. When it is null, initViews pops the
     * fragment and returns before anything else runs.
     */
    private var subDeviceModel: DeviceModel? = null
    /**
     * Last SubDevice received in an UPDATE_ADD_DEVICE event. Its did and modelCode drive the wait
     * logic that follows.
     */
    private var subDevice: SubDevice? = null
    /**
     * Set when the countdown ends or times out before success, so that onResume pops back to the
     * guide page again.
     */
    private var guideShown: Boolean = false
    /**
     * Once true, a finished countdown or timeout closes the host activity instead of returning to
     * the guide page. It is set by initBackButton, and also earlier in the wait path of
     * UPDATE_ADD_DEVICE.
     */
    private var addingDone: Boolean = false
    /**
     * Did that UPDATE_HOME_FRAGMENT polls for attribute data. It is set to the added device's did
     * in the add flow and to the new did in the replace flow.
     */
    private var subDeviceDid: String? = null
    /**
     * Becomes true once the device with subDeviceDid has a non-empty attributeKv. Both WaitTimer
     * check lambdas return true only after this flag is set.
     */
    private var alreadyReadWater: Boolean = false

    // 1: add flow timed out waiting for the device data, 2: replace flow timed out
    private var overtimeReadWater: Int = 0
    /**
     * Flow selector from the "type" argument. The value 1 gives an add title. Any other value,
     * including the default 0, gives the displacement title. Only the value 2 enables the
     * modelCode image override in initViews.
     */
    private var addType: Int = 1
    /**
     * Did of the sub device being replaced. The string "0", also the default, means there is no
     * old device, so childModelCode stays 0 and the replace branches skip renaming.
     */
    private var deviceId: String = "0"
    /**
     * Collects every device delivered by UPDATE_ADD_DEVICE, even one already present in the main
     * device's list.
     */
    private var addedSubDevices = ArrayList<SubDevice>()

    // Guards the success handling so that it runs only once
    private var addFlowStarted: Boolean = false
    /**
     * These views are bound in initViews. Any access before initViews has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var countDownView: CountDownProgress
    private lateinit var lvDevice: ListView
    private lateinit var llFound: LinearLayout
    private lateinit var addChildAdapter: AddChildAdapter
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvFound: TextView
    private lateinit var hintView: TextView
    private lateinit var subDeviceImage: ImageView
    private lateinit var gatewayImage: ImageView
    private lateinit var nearImage: ImageView
    private lateinit var backButton: ImageButton
    /**
     * modelCode of the main device's sub device whose did equals deviceId. It stays 0 when nothing
     * matches. The SENSOR_666 replace branch compares it with SENSOR_014.
     */
    private var childModelCode: Int = 0
    /**
     * Holds the latest stop-confirmation dialog, so that onDestroy can dismiss it if it is still
     * showing.
     */
    private var hintDialog: HintDialog? = null

    /**
     * Order matters here: presenter first, then views, then arguments, then the early exit on a
     * missing model, and only then the title, images, animations and countdown that depend on
     * those values.
     */
    override fun initViews() {
        // The presenter is created and given this view before any other step, so that its
        // callbacks reach this fragment.
        mPresenter = AddChildDevicePresenter()
        mPresenter.mView = this
        subDeviceImage = requireView().findViewById(R.id.ivSubDevice)

        gatewayImage = requireView().findViewById(R.id.ivGateway)

        nearImage = requireView().findViewById(R.id.ivNear)

        countDownView = requireView().findViewById(R.id.countDownProgress)

        lvDevice = requireView().findViewById(R.id.lvDevice)

        tvFound = requireView().findViewById(R.id.tvFound)

        llFound = requireView().findViewById(R.id.llFound)

        backButton = requireView().findViewById(R.id.btnBack)

        tvTitle = requireView().findViewById(R.id.tvTitle)

        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)

        hintView = requireView().findViewById(R.id.tvHint1)

        // requireArguments throws if the fragment was created without arguments. Missing keys fall
        // back to "", 0 or "0" as shown.
        mid = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        countdownSeconds = requireArguments().getInt("time")
        subDeviceModel = requireArguments().getParcelable("data")
        if (subDeviceModel == null) {
            pop()
            return
        }

        deviceId = requireArguments().getString("device_id", "0")
        addType = requireArguments().getInt("type")

        // Scans the main device's sub devices for the one being replaced. If several share the
        // did, the forEach leaves childModelCode at the last match.
        if (deviceId != "0") {
            val mainDevice = Business.getMainDevice(mid)
            mainDevice?.subDevices?.let {
                val list = ArrayList<SubDevice>()
                for (subDevice in it) {
                    if (subDevice.did == deviceId) {
                        list.add(subDevice)
                    }
                }
                list.forEach { item ->
                    childModelCode = item.modelCode
                }
            }
        }

        // The main device is looked up again here, independent of the block above. Its modelCode
        // decides the title and the gateway picture.
        val mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            pop()
        } else {
            // Example: addType 1 with a SENSOR_HUB main device shows ADD_SENSOR. addType 1 with
            // any other main device shows ADD_CHILD_TITLE. addType 2 shows DEVICE_DISPLACEMENT.
            if (addType == 1) {
                tvTitle.text = if (mainDevice.modelCode == DeviceModels.SENSOR_HUB.modelCode) {
                    TextManager.TextLookup.getText(StringKey.ADD_SENSOR)
                } else {
                    TextManager.TextLookup.getText(StringKey.ADD_CHILD_TITLE)
                }
            } else {
                tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
            }
            tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_CONNECTING)

            // Two green-LED gateway models get a flashing drawable resource, which is started
            // later if it is an AnimationDrawable. Two image gateway models load their catalogue
            // image through Glide. All others try the catalogue and then fall back by pcode.
            when (mainDevice.modelCode) {
                DeviceModels.GREEN_LED_GATEWAY.modelCode, DeviceModels.GREEN_LED_GATEWAY_2.modelCode -> {
                    gatewayImage.setImageResource(R.drawable.bg_gateway_flashing_green)
                }

                DeviceModels.IMAGE_GATEWAY.modelCode, DeviceModels.IMAGE_GATEWAY_2.modelCode -> {
                    // If the catalogue has no entry for this modelCode, the image gateway keeps
                    // whatever picture the layout provides.
                    val deviceInfo = GlobalModelUtils.findModelByModelCode(mainDevice.modelCode)
                    deviceInfo?.let {
                        Glide.with(mContext)
                            .checkLoad(deviceInfo.imageUrl)
                            .centerCrop()
                            .placeholder(R.mipmap.img_device_default)
                            .into(gatewayImage)
                    }
                }

                else -> {
                    val deviceInfo = GlobalModelUtils.findModelByModelCode(mainDevice.modelCode)
                    if (deviceInfo != null) {
                        Glide.with(mContext)
                            .checkLoad(deviceInfo.imageUrl)
                            .centerCrop()
                            .placeholder(R.mipmap.img_device_default)
                            .into(gatewayImage)
                    } else {
                        // Fallback when the catalogue has no entry. It takes the sub device that
                        // Business.getSubDevice returns for this main device and 1, and picks a
                        // bundled picture by its pcode. Any other pcode leaves the layout picture
                        // unchanged.
                        val subDevice = Business.getSubDevice(mainDevice.mid, 1)
                        val pCode = subDevice?.pcode
                        if (pCode == DeviceModels.HWS388WRF.pcode ||
                            pCode == DeviceModels.HWS388WRF_2.pcode
                        ) {
                            gatewayImage.setImageResource(R.mipmap.img_hws388wrf_big)
                        } else if (pCode == DeviceModels.SUBDEVICE_004.pcode) {
                            gatewayImage.setImageResource(R.mipmap.img_subdevice_004)
                        }
                    }
                }
            }
        }
        // Runs only when the catalogue knows the chosen model's modelCode. Otherwise neither the
        // sub device picture nor the hint text is set.
        subDeviceModel?.let { model ->
            val subDeviceInfo = GlobalModelUtils.findModelByModelCode(model.modelCode)
            subDeviceInfo?.let {
                // The picture follows the pcode of the model chosen for pairing
                when (model.pcode) {
                    DeviceModels.SMART_103W.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_smart_103w)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_smart_103w)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.SMART_203.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_smart_203)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_smart_203)
                                .into(subDeviceImage)
                        }
                    }

                    // SMART_103W_2 and SMART_103W_3 reuse the SMART_103W bundled picture.
                    // SMART_666_2 and SMART_999_2 likewise reuse their base model's picture.
                    DeviceModels.SMART_103W_2.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_smart_103w)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_smart_103w)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.SMART_103W_3.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_smart_103w)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_smart_103w)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.HTP115FRF.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_htp115frf)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_htp115frf)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.SMART_003.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_smart_003)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_smart_003)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.CONTROL_CENTER.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_smart_control_center)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_smart_control_center)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.SMART_005.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_smart_005)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_smart_005)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.SMART_008.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_smart_008)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_smart_008)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.SMART_021.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_smart_021)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_smart_021)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.SMART_666.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_smart_666)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_smart_666)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.SMART_666_2.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_smart_666)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_smart_666)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.SMART_999.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_smart_999)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_smart_999)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.SMART_999_2.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_smart_999)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_smart_999)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.SMART_012.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_smart_012)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_smart_012)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.SENSOR_666.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_sensor_666)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_sensor_666)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.SENSOR_0530.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_sensor_0530)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_sensor_0530)
                                .into(subDeviceImage)
                        }
                    }

                    DeviceModels.DEFAULT_IMAGE_DEVICE.pcode,
                    DeviceModels.DEFAULT_IMAGE_DEVICE_2.pcode -> {
                        if (subDeviceInfo.iconUrl.isNullOrEmpty()) {
                            subDeviceImage.setImageResource(R.mipmap.img_device_default)
                        } else {
                            Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                                .placeholder(R.mipmap.img_device_default)
                                .into(subDeviceImage)
                        }
                    }

                    // These pcodes have no picture of their own, so iconUrl is passed to Glide
                    // without an emptiness check and the default picture serves as placeholder.
                    DeviceModels.URL_IMAGE_DEVICE.pcode,
                    DeviceModels.URL_IMAGE_DEVICE_2.pcode,
                    DeviceModels.URL_IMAGE_DEVICE_3.pcode -> {
                        Glide.with(this).checkLoad(subDeviceInfo.iconUrl)
                            .placeholder(R.mipmap.img_device_default)
                            .into(subDeviceImage)
                    }
                }
                // The hint text combines the main product name and the child product name. Each
                // name falls back to an empty string when its catalogue lookup fails.
                val controllerInfo = GlobalModelUtils.findMainProductByModelCode(mainDevice?.modelCode)
                val controllerPortInfo = GlobalModelUtils.findChildProductByModelCode(subDeviceInfo.modelCode)
                hintView.text = HintTextProvider.format(
                    controllerInfo?.name ?: "",
                    controllerPortInfo?.name ?: ""
                )
                // This override runs after the pcode switch, so for a replacement with modelCode
                // SENSOR_014 or SENSOR_015 it replaces the picture set above. Unlike the switch,
                // it uses imageUrl rather than iconUrl, and a modelCode of 0 skips it.
                if (addType == 2) {
                    val paramCode = requireArguments().getInt("modelCode")
                    if (paramCode != 0) {
                        if (paramCode == DeviceModels.SENSOR_014.modelCode) {
                            if (subDeviceInfo.imageUrl.isNullOrEmpty()) {
                                subDeviceImage.setImageResource(R.mipmap.img_sensor_014)
                            } else {
                                Glide.with(this).checkLoad(subDeviceInfo.imageUrl)
                                    .placeholder(R.mipmap.img_sensor_014)
                                    .into(subDeviceImage)
                            }
                        } else if (paramCode == DeviceModels.SENSOR_015.modelCode) {
                            if (subDeviceInfo.imageUrl.isNullOrEmpty()) {
                                subDeviceImage.setImageResource(R.mipmap.img_sensor_015)
                            } else {
                                Glide.with(this).checkLoad(subDeviceInfo.imageUrl)
                                    .placeholder(R.mipmap.img_sensor_015)
                                    .into(subDeviceImage)
                            }
                        }
                    }
                }
            }
        }
        (gatewayImage.drawable as? AnimationDrawable)?.start()
        // The proximity animation is flipped 180 degrees and tinted with theme colour 1 using
        // SRC_IN before it starts.
        nearImage.rotation = 180F
        (nearImage.drawable as AnimationDrawable).apply {
            colorFilter = PorterDuffColorFilter(
                ThemeColors.getColor(mContext, 1),
                PorterDuff.Mode.SRC_IN
            )
        }.start()
        // Converts seconds to milliseconds. For example, a "time" of 120 gives 120000L and a
        // missing "time" gives 0L.
        countDownView.countdownTime = countdownSeconds * 1000L
        // When the countdown ends, a completed adding closes the whole host activity. Otherwise
        // the back stack returns to AddChildDeviceGuideFragment.
        countDownView.setOnFinishListener {
            if (addingDone) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            } else {
                popBackStack(AddChildDeviceGuideFragment::class.java)

                // Remembered so that onResume shows the guide page again
                guideShown = true
            }
        }
        // The list starts empty. UPDATE_ADD_DEVICE appends each received device and refreshes the
        // adapter.
        addChildAdapter = AddChildAdapter(mContext)
        lvDevice.adapter = addChildAdapter
        if (deviceId == "0") {
            llFound.visibility = View.GONE
        } else {
            llFound.visibility = View.GONE
        }
    }

    /**
     * Presenter callback with the same outcome as the countdown finishing. The countdown is
     * stopped first so the progress view no longer runs.
     */
    override fun onTimeout() {
        countDownView.stop()
        if (addingDone) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        } else {
            popBackStack(AddChildDeviceGuideFragment::class.java)
            guideShown = true
        }
    }

    /**
     * Shows the add success hint once, stops the countdown and marks the adding as done.
     */
    fun initBackButton() {
        // The flag makes this method one-shot. The WaitTimer check and an UPDATE_HOME_FRAGMENT
        // event with overtimeReadWater 1 can both call it, but only the first call shows the toast
        // and schedules the finish.
        if (addFlowStarted) return
        addFlowStarted = true
        // The toast and the countdown stop are posted to the UI thread, so this method can be
        // called from any thread.
        mContext.runOnUiThread {
            val content =
                TextManager.TextLookup.getText(StringKey.ADD_DEVICE_CHILD_SUC)
            // The toast appears only while the app has at least one started activity and the text
            // is non-empty. The shared toast is cancelled first, so a replace or success toast
            // never stacks on an older one.
            if (HomgarApp.getInstance().activityCount > 0 && content.isNotEmpty()) {
                ToastHolder.toast?.cancel()
                ToastHolder.toast =
                    Toast.makeText(HomgarApp.getContext(), content, Toast.LENGTH_SHORT)
                ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                ToastHolder.toast?.show()
            }
            countDownView.stop()
        }
        // Set on the calling thread right away, not inside the posted block. A countdown that ends
        // in the meantime already sees the adding as done.
        addingDone = true
        // Waits 1.5 s so the toast can be read, then finishes the host activity on its UI thread,
        // but only if the fragment is still alive at that moment.
        Thread {
            Thread.sleep(1500L)
            if (isFragmentAlive()) {
                ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                    ReactViewUtils.getHomGarActivity(this)?.finish()
                }
            }
        }.start()
    }

    /**
     * EventBus delivers these events on the main thread, so the view and adapter updates below
     * need no thread switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEvent(msg: EventMsg) {
        when (msg.action) {
            // data1 must be a SubDevice. The hard cast throws ClassCastException for any other
            // payload.
            Action.UPDATE_ADD_DEVICE -> {
                Logger.debug(TAG, "UPDATE_ADD_DEVICE")
                val sub = msg.data1 as SubDevice
                subDevice = sub
                val mainDevice = Business.getMainDevice(mid)
                // With a null or empty list, the main device gets a new list holding only this
                // device. Otherwise the device is appended unless an entry matches pcode, addr and
                // did all at once. For example, the same pcode and addr with a different did still
                // counts as new.
                val isAdded = mainDevice?.subDevices?.isNotEmpty() == true
                if (isAdded) {
                    // Only add the device when the same pcode, addr and did are not in the list yet
                    var isExist = false
                    mainDevice?.subDevices?.forEach {
                        if (sub.pcode == it.pcode && sub.addr == it.addr && sub.did == it.did) {
                            isExist = true
                        }
                    }
                    if (!isExist) {
                        mainDevice?.subDevices?.add(sub)
                    }
                } else {
                    val subDevices = ArrayList<SubDevice>()
                    subDevices.add(sub)
                    mainDevice?.subDevices = subDevices
                }
                // Saving is skipped when the main device cannot be found, but the adapter still
                // shows the device.
                if (mainDevice != null) {
                    mPresenter.saveMainDevice(mainDevice)
                }

                // The adapter and addedSubDevices receive the device even when the duplicate check
                // above kept it out of the main device's list.
                addedSubDevices.add(sub)
                addChildAdapter.deviceList.add(sub)
                addChildAdapter.notifyDataSetChanged()
                subDeviceDid = subDevice?.did

                // Asks RoomFragment to reload its device list, since the main device now has
                // another sub device.
                val mainAction = EventMsg()
                mainAction.target = "RoomFragment"
                mainAction.action = Action.UPDATE_ROOM_DEVICES
                EventBus.getDefault().post(mainAction)

                // A model carrying an attribute with type 3 and code 12 waits for the device's
                // first data before success is reported. Any other model, or one unknown to the
                // catalogue, succeeds at once.
                val modelCode = subDevice?.modelCode ?: 0
                val type = GlobalModelUtils.findModelByModelCode(modelCode)
                val isAvaStep = type?.attributes?.find {
                    it.type == 3 && it.code == 12
                }
                if (isAvaStep != null) {
                    // Marked done before waiting. If the countdown ends during the wait, the
                    // activity is finished instead of returning to the guide.
                    addingDone = true

                    // Wait for the new device's data before reporting success
                    WaitTimer(
                        5000L, 500L,
                        {
                            // The check lambda reports success through initBackButton and returns
                            // true once UPDATE_HOME_FRAGMENT has set alreadyReadWater. Until then
                            // it returns false.
                            if (alreadyReadWater) {
                                initBackButton()
                                true
                            } else false
                        },
                        {
                            // The timeout lambda records overtimeReadWater 1 and asks HomeFragment
                            // to refresh. The next UPDATE_HOME_FRAGMENT event then calls
                            // initBackButton whether or not data arrived.
                            overtimeReadWater = 1
                            val updateHome = EventMsg()
                            updateHome.target = "HomeFragment"
                            updateHome.action = Action.UPDATE_HOME
                            EventBus.getDefault().post(updateHome)
                        }).start()
                } else {
                    initBackButton()
                }
            }

            // Replacement result. HomeFragment is told to refresh before anything else, so its
            // data is reloaded even if a cast below throws.
            Action.DISPLACEMENT_SUB_DEVICE -> {
                Logger.debug(TAG, "DISPLACEMENT_SUB_DEVICE")
                val backAction = EventMsg()
                backAction.target = "HomeFragment"
                backAction.action = Action.UPDATE_HOME
                EventBus.getDefault().post(backAction)
                // data1, data2 and data3 are hard casts to String, Int and String. data4 is a soft
                // cast, so a missing or non-Int model code becomes null.
                val onlineDataSid = msg.data1 as String
                val rawSid = msg.data2 as Int
                val newDid = msg.data3 as String
                val newModelCode = msg.data4 as? Int

                subDeviceDid = newDid
                // The old device is renamed to the new did and written back through setSubDevice
                // and saveMainDevice. Saving needs deviceId other than "0" and a main device that
                // is present.
                val oldSubDevice = Business.getSubDeviceByDID(mid, deviceId)
                val mainDevice = Business.getMainDevice(mid)
                if (deviceId != "0" && oldSubDevice != null) {
                    oldSubDevice.did = newDid
                    if (mainDevice != null) {
                        mainDevice.setSubDevice(oldSubDevice)
                        mPresenter.saveMainDevice(mainDevice)
                    }
                }

                // The same type 3 and code 12 attribute test as in the add flow, applied to the
                // new model. A null model code is looked up as 0.
                val isAvaStep = GlobalModelUtils.findModelByModelCode(
                    newModelCode ?: 0
                )?.attributes?.find {
                    it.type == 3 && it.code == 12
                }
                if (isAvaStep != null) {
                    WaitTimer(
                        5000L,
                        500L,
                        {
                            // Once data has been read, the replace toast and a delayed finish
                            // happen only if initBackButton never ran. The lambda returns true in
                            // both cases so the timer stops checking.
                            if (alreadyReadWater) {
                                if (!addFlowStarted) {
                                    mContext.runOnUiThread { showReplaceToast() }
                                    Thread {
                                        Thread.sleep(1500L)
                                        if (isFragmentAlive()) {
                                            ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                                                ReactViewUtils.getHomGarActivity(this)?.finish()
                                            }
                                        }
                                    }.start()
                                }
                                true
                            } else {
                                false
                            }
                        },
                        {
                            // Records the replace timeout. A later UPDATE_HOME_FRAGMENT event then
                            // shows the replace toast and finishes.
                            overtimeReadWater = 2
                            val updateHome = EventMsg()
                            updateHome.target = "HomeFragment"
                            updateHome.action = Action.UPDATE_HOME
                            EventBus.getDefault().post(updateHome)
                        }
                    ).start()
                } else {
                    // Without the wait, an old SMART_103W, SMART_203 or HTP115FRF device is handed
                    // to presenter.replaceSubDevice, whose result arrives in onReplaceResult.
                    // Every other case shows the replace toast and finishes after 1.5 s.
                    if (deviceId != "0" && oldSubDevice != null) {
                        if (oldSubDevice.pcode == DeviceModels.SMART_103W.pcode ||
                            oldSubDevice.pcode == DeviceModels.SMART_203.pcode ||
                            oldSubDevice.pcode == DeviceModels.HTP115FRF.pcode
                        ) {
                            if (mainDevice != null) {
                                mPresenter.replaceSubDevice(rawSid, onlineDataSid, mainDevice.iotId)
                            }
                        } else if (oldSubDevice.pcode == DeviceModels.SENSOR_666.pcode) {
                            // An old SENSOR_666 goes through the presenter only when it replaces a
                            // SENSOR_014 child with a SENSOR_015 model. Any other SENSOR_666
                            // combination just shows the toast and finishes.
                            if (childModelCode == DeviceModels.SENSOR_014.modelCode && newModelCode != null && newModelCode == DeviceModels.SENSOR_015.modelCode) {
                                mainDevice?.let { mPresenter.replaceSubDevice(rawSid, onlineDataSid, mainDevice.iotId) }
                            } else {
                                showReplaceToast()
                                Thread {
                                    Thread.sleep(1500L)
                                    if (isFragmentAlive()) {
                                        ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                                            ReactViewUtils.getHomGarActivity(this)?.finish()
                                        }
                                    }
                                }.start()
                            }
                        } else {
                            showReplaceToast()
                            Thread {
                                Thread.sleep(1500L)
                                if (isFragmentAlive()) {
                                    ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                                        ReactViewUtils.getHomGarActivity(this)?.finish()
                                    }
                                }
                            }.start()
                        }
                    } else {
                        showReplaceToast()
                        Thread {
                            Thread.sleep(1500L)
                            if (isFragmentAlive()) {
                                ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                                    ReactViewUtils.getHomGarActivity(this)?.finish()
                                }
                            }
                        }.start()
                    }
                }
            }

            // Serves the wait logic. It sets alreadyReadWater once the tracked device reports
            // attributes, then finishes a flow whose WaitTimer already timed out: 1 goes through
            // initBackButton, 2 goes through the replace toast unless initBackButton already ran.
            Action.UPDATE_HOME_FRAGMENT -> {
                if (subDeviceDid.isNullOrEmpty().not()) {
                    val subDeviceBySid =
                        Business.getBleSubDevice(subDeviceDid!!)
                    val attributes = subDeviceBySid?.attributeKv
                    if (attributes != null && attributes.isNotEmpty()) {
                        alreadyReadWater = true
                    }
                }
                if (overtimeReadWater == 1) {
                    initBackButton()
                } else if (overtimeReadWater == 2) {
                    if (!addFlowStarted) {
                        mContext.runOnUiThread { showReplaceToast() }
                        Thread {
                            Thread.sleep(1500L)
                            if (isFragmentAlive()) {
                                ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                                    ReactViewUtils.getHomGarActivity(this)?.finish()
                                }
                            }
                        }.start()
                    }
                }
                Logger.debug(
                    TAG,
                    "UPDATE_HOME_FRAGMENT isAlreadyReadWater=" + alreadyReadWater + ",isOvertimeReadWater=" + overtimeReadWater
                )
            }

            else -> {
            }
        }
    }

    /**
     * Any stop-confirmation dialog still on screen is dismissed and released, so it does not
     * outlive the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The stop dialogs from the back button and the back key are kept in hintDialog.
        if (hintDialog != null && hintDialog!!.isShowing) {
            hintDialog?.dismiss()
            hintDialog?.cancel()
            hintDialog = null
        }
    }

    /**
     * The presenter's view is reattached on every resume. If the countdown ended without success,
     * the back stack is popped to the guide page again.
     */
    override fun onResume() {
        super.onResume()
        mPresenter.mView = this
        if (guideShown) {
            popBackStack(AddChildDeviceGuideFragment::class.java)
        }
    }

    /**
     * Asks for confirmation before stopping the adding when the back key is pressed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key opens the same confirmation dialog as the back button and returns true, so
        // the key is consumed. Any other key returns false and is left to other handlers.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val builder = HintDialog.DialogBuilder(mContext)
            builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { dialog ->
                dialog.dismiss()
                val presenter = mPresenter
                // Confirming starts presenter.stopAddDevice for mid and iotId. The returned
                // disposable is kept in mDisposable.
                mDisposable = presenter.stopAddDevice(mid, iotId)
            }
            builder.setMessage(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
            hintDialog = builder.create()
            hintDialog?.show()
            return true
        }
        return false
    }

    /**
     * Presenter callback after replaceSubDevice. With both ids present, the device is looked up by
     * onlineDataSid and newDid, and nothing happens if none is found. If either id is null or
     * empty, the replace toast is shown and the activity finishes immediately, without the 1.5 s
     * delay.
     */
    override fun onReplaceResult(onlineDataSid: String?, newDid: String?) {
        if (!onlineDataSid.isNullOrEmpty() && !newDid.isNullOrEmpty()) {
            val subDevice = Business.getSubDeviceByDID(onlineDataSid, newDid)
            subDevice?.let {
                // A soil sensor on port 1 has to be restarted after the replacement
                var showedRecalHint = false
                if (it.pcode == DeviceModels.SMART_103W.pcode ||
                    it.pcode == DeviceModels.SMART_203.pcode ||
                    it.pcode == DeviceModels.HTP115FRF.pcode
                ) {
                    // Reads port 1 of the new device. A null port parameter is replaced by a
                    // default ControllerPortParam before soilDevice is checked.
                    val newPort = subDevice.getPortParamByPort(1)
                    val controllerPortParam = ControllerPortParam.Companion.getPortParam(newPort)
                        ?: ControllerPortParam()
                    // A non-zero soilDevice stops the countdown and shows a non-cancelable restart
                    // hint. Only its OK button finishes the activity, so the delayed finish below
                    // is skipped.
                    if (controllerPortParam.soilDevice != 0) {
                        showedRecalHint = true
                        countDownView.stop()
                        val builder = HintDialog.DialogBuilder(mContext)
                        builder.dialog.setCancelable(false)
                        builder.setMessage(TextManager.TextLookup.getText(StringKey.SENSOR_RESTART_HINT))
                        builder.setSingleButton(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT)) {
                            if (isFragmentAlive()) {
                                ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                                    ReactViewUtils.getHomGarActivity(this)?.finish()
                                }
                            }
                        }
                        builder.create().show()
                    }
                }

                // Devices with other pcodes, and ports without a soil device, take the usual path:
                // the toast, then a finish after 1.5 s.
                if (!showedRecalHint) {
                    showReplaceToast()
                    Thread {
                        Thread.sleep(1500L)
                        if (isFragmentAlive()) {
                            ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                                ReactViewUtils.getHomGarActivity(this)?.finish()
                            }
                        }
                    }.start()
                }
            }
        } else {
            showReplaceToast()
            if (isFragmentAlive()) {
                ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                    ReactViewUtils.getHomGarActivity(this)?.finish()
                }
            }
        }
    }

    /**
     * The back button builds the same confirmation dialog as the back key, and its confirm action
     * also calls stopAddDevice.
     */
    override fun initListener() {
        backButton.setOnSingleClickListener {
            val builder = HintDialog.DialogBuilder(mContext)
            val text = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
            builder.setConfirmButton(text) { dialog ->
                dialog.dismiss()
                mDisposable = mPresenter.stopAddDevice(mid, iotId)
            }
            builder.setMessage(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_STOP_HINT))
            hintDialog = builder.create()
            hintDialog?.show()
        }
    }

    /**
     * State changes reported by the presenter are ignored on this screen.
     */
    override fun onStateChanged(state: Int) {
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_device
    }

    /**
     * Shows the "device replaced" hint while the app is in the foreground.
     */
    private fun showReplaceToast() {
        // Follows the same foreground and non-empty rule as the success toast. It does not switch
        // threads itself: the WaitTimer and UPDATE_HOME_FRAGMENT paths wrap the call in
        // runOnUiThread.
        val key = TextManager.TextLookup.getText(StringKey.REPLACE_DEVICE_CHILD_SUC)
        if (HomgarApp.getInstance().activityCount > 0 && key.isNotEmpty()) {
            ToastHolder.toast?.cancel()
            ToastHolder.toast =
                Toast.makeText(HomgarApp.getContext(), key, Toast.LENGTH_SHORT)
            ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastHolder.toast?.show()
        }
    }
}
