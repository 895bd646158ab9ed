/*
 * Lets the user swap the main device named by the "MID" argument for another main device, and
 * sends that swap to the server. onCreate, onResume and home-update events look up mainDevice in
 * Business and close the activity when it is gone. initView creates the presenter and binds the
 * views, and onResume then attaches the presenter's view and fills the texts. Tapping the
 * new-device image fetches the allowed model codes and opens SelectDeviceFragment, whose pick
 * comes back as a DeviceEffect that sets newDevice. Confirm checks newDevice against gateway and
 * capacity rules, posts the change, then checkDeviceRestart shows a restart hint or leaves the
 * screen.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.DeviceEffect
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import app.ui.ClickBinder
import color.withAlpha
import common.ActivityUtils
import com.lorrotor.homgar.utils.ToastUtils
import contract.DisplacementDeviceView
import app.dialog.MiscUtils
import app.util.ViewUtils
import app.text.TextManager
import util.I18nKey
import mvp.DisplacementDevicePresenter
import product.ProductType

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import com.bumptech.glide.Glide
import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectHandler
import org.greenrobot.eventbus.Subscribe
import app.ui.adapter.ViewUtilsKt
class DisplacementDeviceFragment : BaseMvpFragment<DisplacementDevicePresenter>(), DisplacementDeviceView {
    /**
     * Only emptied here, by clearData, which onDestroyView calls.
     */
    val cache: MutableMap<Any?, Any?> = LinkedHashMap()
    lateinit var displacementImage: ImageView
    lateinit var backButton: ImageButton
    lateinit var confirmButton: Button
    lateinit var newDeviceText: TextView
    lateinit var titleText: TextView
    lateinit var oldDeviceText: TextView
    lateinit var newDeviceImage: ImageView
    lateinit var oldDeviceImage: ImageView
    lateinit var subTitleText: TextView
    lateinit var hintText: TextView
    /**
     * Key of the device being replaced, read from the "MID" argument in onCreate; every Business
     * lookup and the change request use it.
     */
    var mid: String = ""
    var iotId: String = ""
    /**
     * Replacement chosen on SelectDeviceFragment and set by the DeviceEffect handler from
     * onAttach; while it is null, confirm only shows the "select a device" toast.
     */
    var newDevice: MainDevice? = null
    /**
     * Device being replaced; read again from Business in onCreate, onResume and on home-update
     * events.
     */
    var mainDevice: MainDevice? = null
    override fun showError(errorMsg: String) {
        showToast(errorMsg, Toast.LENGTH_LONG)
    }

    // 仅在应用有活动界面且文本非空时居中显示，并替换上一个提示
    private fun showToast(text: String, duration: Int) {
        if (HomgarApp.instance.activityCount > 0 && text.isNotEmpty()) {
            ToastUtils.toast?.cancel()
            ToastUtils.toast = Toast.makeText(HomgarApp.getAppContext(), text, duration)
            ToastUtils.toast?.setGravity(Gravity.CENTER, 0, 0)
            ToastUtils.toast?.show()
        }
    }

    /**
     * Called after a successful change request. If the old main device still lists sub-devices, it
     * shows a hint that cannot be cancelled and whose OK button leaves the screen; otherwise it
     * leaves at once. Either way the back stack is popped on the UI thread, and only while the
     * fragment is attached.
     */
    override fun checkDeviceRestart() {
        var show = false
        val mainDevice = Business.getMainDevice(mid)
        if (mainDevice != null) {
            val subDevices = mainDevice.subDevices
            if (subDevices != null && !subDevices.isEmpty()) {
                show = true
            }
        }
        if (show) {
            val builder = HintDialog.DialogBuilder(mContext)
            builder.dialog.setCancelable(false)
            MiscUtils.showHintDialog(TextManager.TextLookup, I18nKey.DEVICE_RESTART_HINT, builder)
            builder.setPositive(TextManager.TextLookup.getText(I18nKey.BUTTON_OK_TEXT)) {
                if (isAttachedToActivity()) {
                    val activity = ActivityUtils.getActivity(this@DisplacementDeviceFragment)
                    activity?.runOnUiThread { popBackStack() }
                }
            }
            builder.build().show()
            // Returning here keeps the immediate pop below from closing the screen behind the open
            // dialog.
            return
        }
        if (isAttachedToActivity()) {
            val activity = ActivityUtils.getActivity(this)
            activity?.runOnUiThread { popBackStack() }
        }
    }

    /**
     * Gets the model codes the server allows as replacements and adds the old device's own model
     * code if it is missing, changing the passed list in place: [5, 7] with modelCode 9 becomes
     * [5, 7, 9]. The list and mid go to SelectDeviceFragment. Nothing happens when mainDevice is
     * null.
     */
    override fun goToSelectDevice(list: ArrayList<Int>) {
        if (mainDevice != null) {
            if (!list.contains(mainDevice!!.modelCode)) {
                list.add(mainDevice!!.modelCode)
            }
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putIntegerArrayList("data", list)
            val fragment = SelectDeviceFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
    }

    /**
     * EventBus handler. When ViewUtils.checkMsg accepts the message with "msg" and "multi" and the
     * action is a home update, it reads the main device again and finishes the activity if it has
     * been removed.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (ViewUtils.checkMsg(
                msg,
                "msg",
                "multi"
            ) && msg.action == Action.UPDATE_HOME_FRAGMENT
        ) {
            mainDevice = Business.getMainDevice(mid)
            if (mainDevice == null) {
                val activity = ActivityUtils.getActivity(this)
                activity?.finish()
            }
        }
    }

    override fun initEvent() {
        ClickBinder.bindClick(backButton) {
            popBackStack()
        }
        // Asks the server which model codes may replace the current one, sending 0 when there is
        // no main device. On success it goes through goToSelectDevice; on failure the error
        // message is shown as a toast.
        ClickBinder.bindClick(newDeviceImage) {
            val devicePresenter = presenter
            val modelCode = mainDevice?.modelCode ?: 0
            devicePresenter.view?.showLoading()
            val jsonObject = JSONObject()
            jsonObject.put("modelCode", modelCode)
            val body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString()
            )
            configuration(devicePresenter.client.replaceableModelCode(body))
                .`as`(devicePresenter.view!!.bindLifecycle())
                .subscribe(
                    { list -> devicePresenter.view?.goToSelectDevice(list) },
                    { throwable -> devicePresenter.view?.showError(throwable.message ?: "") }
                )
        }
        // Checks run in this order: a new device must be chosen; a new gateway that has
        // sub-devices passes only under the single-sub-device exception; the old device's counted
        // sub-devices must fit the new gateway's childMax. Only then is the change posted.
        ClickBinder.bindClick(confirmButton) {
            if (newDevice != null) {
                // Sub-device found under the new gateway's mid with 1; its pCode decides whether
                // the single-sub-device exception below applies.
                val gatewaySub = Business.getSubDevice(
                    newDevice!!.mid ?: "",
                    1
                )
                // A null sub-device list does not count as empty, so it goes into the check below
                // and fails there because its size is not 1.
                val noSubDevices = newDevice?.subDevices?.isEmpty() == true
                if (!noSubDevices) {
                    // 仅下列网关在只有 1 个子设备时可以置换
                    val isSingleSubGateway = (gatewaySub != null && gatewaySub.pCode == ProductType.HWS388WRF_1.pCode) ||
                            (gatewaySub != null && gatewaySub.pCode == ProductType.HWS388WRF_2.pCode) ||
                            (gatewaySub != null && gatewaySub.pCode == ProductType.HWS388WRF_3.pCode) ||
                            (gatewaySub != null && gatewaySub.pCode == ProductType.SUBDEVICE_004.pCode)
                    // A gateway passes only if it is one of the listed types and has exactly one
                    // sub-device; a listed gateway with 2 sub-devices is refused with error text
                    // 4009.
                    if (!isSingleSubGateway || newDevice?.subDevices?.size != 1) {
                        showToast(TextManager.TextLookup.getErrorCodeText(4009), Toast.LENGTH_SHORT)
                        return@bindClick
                    }
                }
                if (mainDevice != null) {
                    // Limit used when the new gateway has no property JSON or the JSON fails to
                    // parse.
                    var maxChild = 40
                    val property = newDevice?.property
                    if (property != null && !property.isEmpty()) {
                        try {
                            val gatewayProperty = Gson().fromJson<MainDevice.GatewayProperty>(
                                property,
                                object : TypeToken<MainDevice.GatewayProperty>() {}.type
                            )
                            // Replaces the default with the capacity given in the new gateway's
                            // property JSON.
                            maxChild = gatewayProperty.childMax
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }
                    }
                    @Suppress("UNCHECKED_CAST")
                    val subDeviceList: ArrayList<SubDevice> =
                        mainDevice?.subDevices?.clone() as? ArrayList<SubDevice> ?: ArrayList()
                    var i = 0
                    // After a removal, i is not advanced, because the next element has shifted
                    // into slot i and must still be checked.
                    while (i < subDeviceList.size) {
                        // 该类型的子设备不计入子设备数量上限
                        if (subDeviceList[i].pCode == ProductType.UNCOUNTED_SUB_DEVICE.pCode) {
                            subDeviceList.removeAt(i)
                            continue
                        }
                        i++
                    }
                    // For example, 42 sub-devices with 3 of the uncounted type leave 39, which
                    // fits the default limit of 40, so the request is sent.
                    if (subDeviceList.size <= maxChild) {
                        val devicePresenter = presenter
                        val newMid = newDevice?.mid ?: ""
                        devicePresenter.view?.showLoading()
                        val jsonObject = JSONObject()
                        // The request names the current home, the old device and the new one.
                        jsonObject.put("HID", Business.mHome?.hid)
                        jsonObject.put("MID", mid)
                        jsonObject.put("NewMID", newMid)
                        val body = RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            jsonObject.toString()
                        )
                        // On success, checkDeviceRestart decides between showing the restart hint
                        // and leaving the screen.
                        configuration(devicePresenter.client.changeDevice(body))
                            .`as`(devicePresenter.view!!.bindLifecycle())
                            .subscribe(
                                { devicePresenter.view?.checkDeviceRestart() },
                                { throwable -> devicePresenter.view?.showError(throwable.message ?: "") }
                            )
                    } else {
                        showToast(TextManager.TextLookup.getText(I18nKey.DISPLACEMENT_DEVICE_ERR), Toast.LENGTH_SHORT)
                    }
                }
            } else {
                showToast(TextManager.TextLookup.getText(I18nKey.ADD_DEVICE_SELECT_NO_DEVICE), Toast.LENGTH_SHORT)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Takes every DeviceEffect and stores its device. The label is refreshed at once only
        // while resumed; otherwise onResume refreshes it later.
        registerEffect(this, object : QMUIFragmentEffectHandler<DeviceEffect>() {
            override fun handleEffect(effect: DeviceEffect) {
                newDevice = effect.device
                if (isResumed) {
                    refreshNewDeviceName()
                }
            }

            override fun shouldHandleEffect(effect: DeviceEffect): Boolean {
                return true
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments default to empty strings, and an empty mid makes the lookup below fail
        // and closes the activity.
        mid = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            val activity = ActivityUtils.getActivity(this)
            activity?.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter's view is attached here; the click handlers call presenter.view!!, so they
        // depend on this having run.
        presenter.view = this
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, I18nKey.DEVICE_DISPLACEMENT, titleText)
        oldDeviceText.text = TextManager.TextLookup.getText(I18nKey.ADD_DEVICE_OLD)
        subTitleText.text = TextManager.TextLookup.getText(I18nKey.ADD_DEVICE_DISPLACEMENT_TITLE)
        hintText.text = TextManager.TextLookup.getText(I18nKey.ADD_DEVICE_DISPLACEMENT_HINT)
        newDeviceText.text = TextManager.TextLookup.getText(I18nKey.ADD_DEVICE_SELECT)
        confirmButton.text = TextManager.TextLookup.getText(I18nKey.BUTTON_CONFIRM_TEXT)
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            val activity = ActivityUtils.getActivity(this)
            activity?.finish()
            // Returning skips the label refresh once the activity is closing.
            return
        }
        refreshNewDeviceName()
    }

    /**
     * Shows the chosen device's name, or the localized "select a device" prompt while none is
     * chosen.
     */
    fun refreshNewDeviceName() {
        val device = newDevice
        if (device != null) {
            newDeviceText.text = device.name
        } else {
            ViewUtilsKt.setTextFromResult(TextManager.TextLookup, I18nKey.ADD_DEVICE_SELECT, newDeviceText)
        }
    }

    protected override val layoutId: Int
        protected get() = R.layout.fragment_device_displacement

    /**
     * Binds the views, starts the tinted animation and sets both device images from the old
     * device. For model codes other than the two preset ones, the model's image path is loaded
     * with a default placeholder. When no model info exists, the gateway's sub-device type picks a
     * bundled image, and any other type keeps the layout's own image.
     */
    override fun initView() {
        presenter = DisplacementDevicePresenter()
        displacementImage = requireView().findViewById(R.id.ivDisplacement)
        backButton = requireView().findViewById(R.id.btnBack)
        confirmButton = requireView().findViewById(R.id.btnConfirm)
        newDeviceText = requireView().findViewById(R.id.tvNewDevice)
        titleText = requireView().findViewById(R.id.tvTitle)
        oldDeviceText = requireView().findViewById(R.id.tvOldDevice)
        newDeviceImage = requireView().findViewById(R.id.ivNewDevice)
        oldDeviceImage = requireView().findViewById(R.id.ivOldDevice)
        subTitleText = requireView().findViewById(R.id.tvSubTitle)
        hintText = requireView().findViewById(R.id.tvHint)
        // The ivDisplacement drawable in the layout must be an AnimationDrawable, or this cast
        // throws.
        val animationDrawable = displacementImage.drawable as AnimationDrawable
        animationDrawable.setColorFilter(PorterDuffColorFilter(mContext.withAlpha(1), PorterDuff.Mode.SRC_IN))
        animationDrawable.start()
        val modelCode = mainDevice?.modelCode
        if (modelCode != ProductType.PRESET_IMAGE_MODEL_1.modelCode && modelCode != ProductType.PRESET_IMAGE_MODEL_2.modelCode) {
            val modelInfo =
                GlobalModelUtils.findModelByModelCode(if (mainDevice != null) mainDevice!!.modelCode else 0)
            if (modelInfo != null) {
                val context = mContext
                val requestBuilder = checkLoad(
                    Glide.with(context),
                    Business.IMAGE_URL + modelInfo.imagePath
                ).placeholder(R.mipmap.img_device_default)
                requestBuilder.into(oldDeviceImage)
                // The same request goes into both images, so the new-device image shows the old
                // device's model until a pick is made.
                requestBuilder.into(newDeviceImage)
            } else {
                val gatewaySub = Business.getSubDevice(
                    mainDevice?.mid ?: "",
                    1
                )
                if (gatewaySub != null && (gatewaySub.pCode == ProductType.HWS388WRF_1.pCode || gatewaySub.pCode == ProductType.HWS388WRF_2.pCode || gatewaySub.pCode == ProductType.HWS388WRF_3.pCode)) {
                    oldDeviceImage.setImageResource(R.mipmap.img_hws388wrf)
                    newDeviceImage.setImageResource(R.mipmap.img_hws388wrf)
                } else if (gatewaySub != null && gatewaySub.pCode == ProductType.SUBDEVICE_004.pCode) {
                    oldDeviceImage.setImageResource(R.mipmap.img_subdevice_004)
                    newDeviceImage.setImageResource(R.mipmap.img_subdevice_004)
                }
            }
        }
    }

    /**
     * Empties cache; onDestroyView calls it after the base class tears down the view.
     */
    override fun clearData() {
        cache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearData()
    }
}
