/*
 * Lets the user pick a replacement gateway for an existing one and sends a change request that
 * moves the old gateway's devices to it. onCreate reads the "MID" and "iot_id" arguments and loads
 * the old device, and initView then picks images from that device. Tapping the new-device row
 * opens SelectDeviceFragment with a list of compatible model codes. The choice comes back as a
 * DeviceEffect registered in onAttach and is stored in newDevice. Confirm checks the new gateway's
 * children and capacity before posting the request, and onDisplacement then closes every activity.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.device.DisplacementDevicePresenter
import app.device.mvp.DisplacementView
import app.dispatch2.DispatchingCallback
import app.handler.ErrorHandler
import text.StringKey
import app.text.StringResources
import app.text.ToastUtil
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.api.http.response.DeviceGroup
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.DeviceEffect
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectHandler
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import app.ui.ClickBinder
import theme.ThemeColors
import app.util.ListUtils

class DisplacementDeviceFragment : BaseMvpFragment<DisplacementDevicePresenter>(), DisplacementView {

    /**
     * Device being replaced, reloaded from Business by mid in onCreate, onResume and on
     * UPDATE_HOME_FRAGMENT; when the lookup returns null the host activity is finished.
     */
    private var oldDevice: MainDevice? = null
    /**
     * Set only by the DeviceEffect handler, so it stays null until the user picks a device and
     * confirm shows a "no device selected" toast.
     */
    private var newDevice: MainDevice? = null
    private lateinit var ivDisplacement: ImageView
    private lateinit var btnBack: ImageButton
    private lateinit var btnConfirm: Button
    private lateinit var llNewDevice: LinearLayout
    private lateinit var tvNewDevice: TextView
    private lateinit var tvTitle: TextView
    private lateinit var tvOldDevice: TextView
    private lateinit var ivNewDevice: ImageView
    private lateinit var ivOldDevice: ImageView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvHint: TextView

    /**
     * Value of the "MID" argument (empty if absent); used as the lookup key and sent as "mid" in
     * the change request.
     */
    private var mid: String = ""
    private var iotId: String = ""

    override fun getLayoutId2(): Int {
        return R.layout.fragment_device_displacement
    }

    override fun initListener() {
        ClickBinder.bind(btnBack) { popBackStack() }
        ClickBinder.bind(llNewDevice) {
            oldDevice?.let { device ->
                val models = GlobalModelUtils.deviceGroups.clone() as? ArrayList<DeviceGroup> ?: arrayListOf()
                // Allowed codes start with the old model code, then take every code of each group
                // that contains it, without duplicates; e.g. old 5 with groups [5,7], [7,9], [5,8]
                // gives [5,7,8].
                val pidList = ListUtils.asArrayList(device.modelCode)
                models.filter { s -> s.modelCode.contains(device.modelCode) }.forEach { s ->
                    s.modelCode.forEach { modelCode ->
                        if (!pidList.contains(modelCode)) {
                            pidList.add(modelCode)
                        }
                    }
                }
                // The picker receives the gateway id and the allowed model codes under "data".
                val args = Bundle().apply {
                    putString("MID", mid)
                    putIntegerArrayList("data", pidList)
                }
                val fragment = SelectDeviceFragment().apply { arguments = args }
                startFragment(fragment)
            }
        }

        ClickBinder.bind(btnConfirm) {
            val device = newDevice
            if (device != null) {
                val newMid = device.mid ?: ""
                // Looks up the new gateway's sub-device at index 1, used below to judge whether
                // its existing child may stay.
                val newSubDevice = Business.getSubDevice(newMid, 1)
                // A null sub-device list also gives a result other than true, so it enters this
                // branch and then fails the size check.
                if (newDevice?.subDevices?.isEmpty() != true) {//新网关已有子设备时
                    // A gateway that already has children is accepted only if the child at index 1
                    // is one of these five product types.
                    if (newSubDevice?.pcode != ProductModel.HWS388WRF.pCode
                        && newSubDevice?.pcode != ProductModel.HWS388WRF_PRO.pCode
                        && newSubDevice?.pcode != ProductModel.SUB_DEVICE_004.pCode
                        && newSubDevice?.pcode != ProductModel.SUB_GATEWAY.pCode
                        && newSubDevice?.pcode != ProductModel.SUB_GATEWAY_PRO.pCode
                    ) {
                        ToastUtil.showShortToast(StringResources.getString(StringKey.DEVICE_HAS_CHILD_HINT))
                        return@bind
                    }
                    // Even with an accepted type, exactly one existing child is allowed; e.g. two
                    // children of an accepted type still show the hint.
                    if (newDevice?.subDevices?.size != 1) {
                        ToastUtil.showShortToast(StringResources.getString(StringKey.DEVICE_HAS_CHILD_HINT))
                        return@bind
                    }
                }
                oldDevice?.let {
                    // Child limit used when the new gateway has no function JSON or it fails to
                    // parse.
                    var max = 40
                    val modelProperty = newDevice?.function
                    if (!modelProperty.isNullOrEmpty()) {
                        try {
                            val property =
                                Gson().fromJson<MainDevice.GatewayProperty>(modelProperty, object :
                                    TypeToken<MainDevice.GatewayProperty>() {}.type)
                            // The limit comes from the childMax field of the parsed gateway
                            // property.
                            max = property.childMax
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }
                    }
                    // Counts the old gateway's sub-devices without virtual ones. Walking indices
                    // in reverse keeps removeAt from shifting entries not yet visited. E.g. 42
                    // children, 3 of them virtual, gives 39, which passes the default limit of 40.
                    val newSubDevices = it.subDevices?.clone() as? ArrayList<SubDevice> ?: arrayListOf()
                    newSubDevices.indices.reversed().forEach { i ->
                        if (newSubDevices[i].pcode == ProductModel.VIRTUAL_DEVICE.pCode) {
                            newSubDevices.removeAt(i)
                        }
                    }
                    if (newSubDevices.size <= max) {//子设备数量未超过新网关的最大限制数
                        val oldMid = mid
                        val oldIotId = iotId
                        val newMid = newDevice?.mid ?: ""
                        val newIotId = newDevice?.iotId
                        // Loading is shown before the request; the presenter callbacks handle its
                        // result.
                        presenter.view?.showLoading()
                        // Request body holds the current home's hid, the old gateway's mid and the
                        // selected gateway's mid.
                        val jsonObject = JSONObject().apply {
                            put("hid", Business.mHome?.hid)
                            put("mid", oldMid)
                            put("newMid", newMid)
                        }
                        val body = jsonObject.toString()
                            .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                        // The call is bound to the view's lifecycle. Errors and results go to the
                        // presenter through ErrorHandler and DispatchingCallback.
                        presenter.client.changeDevice(body)
                            .configuration().`as`(presenter.view!!.bindLifecycle())
                            .subscribe(
                                ErrorHandler(presenter, 14),
                                DispatchingCallback(presenter, 21)
                            )
                    } else {
                        // The old gateway's non-virtual children exceed the new gateway's limit.
                        ToastUtil.showShortToast(StringResources.getString(StringKey.DISPLACEMENT_DEVICE_ERR))
                    }
                }
            } else {
                ToastUtil.showShortToast(StringResources.getString(StringKey.ADD_DEVICE_SELECT_NO_DEVICE))
            }
        }
    }

    /**
     * The presenter is created here, and onResume attaches this fragment as its view. Confirm
     * depends on that order because it dereferences presenter.view with !!.
     */
    override fun initView() {
        presenter = DisplacementDevicePresenter()
        ivDisplacement = requireView().findViewById(R.id.ivDisplacement)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnConfirm = requireView().findViewById(R.id.btnConfirm)
        llNewDevice = requireView().findViewById(R.id.llNewDevice)
        tvNewDevice = requireView().findViewById(R.id.tvNewDevice)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvOldDevice = requireView().findViewById(R.id.tvOldDevice)
        ivNewDevice = requireView().findViewById(R.id.ivNewDevice)
        ivOldDevice = requireView().findViewById(R.id.ivOldDevice)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        (ivDisplacement.drawable as AnimationDrawable).apply {
            colorFilter = PorterDuffColorFilter(
                ThemeColors.getColor(mContext, 1), PorterDuff.Mode.SRC_IN
            )
            start()
        }

        // GATEWAY and GATEWAY_LITE keep the layout's default images. For other models, both image
        // views get the same picture, since the replacement is picked from compatible models.
        if (oldDevice?.modelCode != ProductModel.GATEWAY.modelCode && oldDevice?.modelCode != ProductModel.GATEWAY_LITE.modelCode) {
            // A known model uses its big image, with a default placeholder while it loads. If no
            // model matches, the image is chosen from the product code of sub-device 1, and other
            // codes leave the images unchanged.
            GlobalModelUtils.findModelByModelCode(oldDevice?.modelCode ?: 0)?.let {
                val builder = Glide.with(mContext).checkLoad(it.bigImage).placeholder(R.mipmap.img_device_default)
                builder.into(ivOldDevice)
                builder.into(ivNewDevice)
            } ?: Business.getSubDevice(oldDevice?.mid ?: "", 1).let {
                when (it?.pcode) {
                    ProductModel.HWS388WRF.pCode, ProductModel.HWS388WRF_PRO.pCode -> {
                        ivOldDevice.setImageResource(R.mipmap.img_hws388wrf)
                        ivNewDevice.setImageResource(R.mipmap.img_hws388wrf)
                    }
                    ProductModel.SUB_DEVICE_004.pCode -> {
                        ivOldDevice.setImageResource(R.mipmap.img_subdevice_004)
                        ivNewDevice.setImageResource(R.mipmap.img_subdevice_004)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Only "multi" messages with UPDATE_HOME_FRAGMENT are handled. The old device is reloaded, and
     * if it no longer exists the host activity is closed.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.target == "multi") {
            when (msg.action) {
                Action.UPDATE_HOME_FRAGMENT -> {
                    oldDevice = Business.getMainDevice(mid)
                    if (oldDevice == null) {
                        ReactViewUtils.getHomGarActivity(this)?.finish()
                    }
                }
                else -> {}
            }
        }
    }

    override fun onDisplacement() {
        // After the change, the sub-devices of the gateway under the old mid decide whether the
        // restart hint is shown before everything closes.
        val mainDevice = Business.getMainDevice(mid)
        // A finished displacement always ends in closing the app. With sub-devices present, the
        // user must first acknowledge a dialog that cannot be cancelled.
        if (mainDevice?.subDevices.isNullOrEmpty()) { //网关没有子设备时
            HomgarApp.getInstance().finishAllActivities()
        } else {
            HintDialog.DialogBuilder(mContext)
                .apply { dialog.setCancelable(false) }
                .apply {
                    setHintText(StringResources.getString(StringKey.DEVICE_RESTART_HINT))
                    setSingleButtonListener(StringResources.getString(StringKey.BUTTON_OK_TEXT)) {
                        HomgarApp.getInstance().finishAllActivities()
                    }
                }
                .fitHintGravity(false)
                .show()
        }
    }

    /**
     * Presenter errors are shown as a short toast.
     */
    override fun showError(errorMsg: String) {
        ToastUtil.showShortToast(errorMsg)
    }

    /**
     * Shows the chosen device's name, or the "select device" prompt while none is chosen.
     */
    private fun refreshNewDevice() {
        newDevice?.let {
            tvNewDevice.text = it.name
        } ?: run {
            tvNewDevice.text = StringResources.getString(StringKey.COMMON_SELECT_DEVICE)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered on attach so a selection made in SelectDeviceFragment is received while this
        // fragment is not on top.
        registerEffect(this, object : QMUIFragmentEffectHandler<DeviceEffect>() {
            override fun handleEffect(effect: DeviceEffect) {
                newDevice = effect.device
                // When not resumed, only the field is stored. onResume later calls
                // refreshNewDevice, which displays it.
                if (isResumed) {
                    refreshNewDevice()
                }
            }

            // Every DeviceEffect is accepted, whatever device it carries.
            override fun shouldHandleEffect(effect: DeviceEffect): Boolean {
                return true
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to empty strings, which the device lookup then fails to
        // match.
        mid = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        oldDevice = Business.getMainDevice(mid)
        if (oldDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        // Labels are reset on every resume. The prompt set on tvNewDevice is replaced by
        // refreshNewDevice when a device has already been chosen.
        tvTitle.text = StringResources.getString(StringKey.DEVICE_DISPLACEMENT)
        tvOldDevice.text = StringResources.getString(StringKey.ADD_DEVICE_OLD)
        tvSubTitle.text = StringResources.getString(StringKey.ADD_DEVICE_DISPLACEMENT_TITLE)
        tvHint.text = StringResources.getString(StringKey.ADD_DEVICE_DISPLACEMENT_HINT)
        tvNewDevice.text = StringResources.getString(StringKey.COMMON_SELECT_DEVICE)
        btnConfirm.text = StringResources.getString(StringKey.BUTTON_CONFIRM_TEXT)
        // The old device is fetched again in case it was removed while another screen was shown.
        // The early return skips refreshing the new-device label.
        oldDevice = Business.getMainDevice(mid)
        if (oldDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        refreshNewDevice()
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
