/*
 * Shows a guide screen before a sub device is added to a main device, or, for any type other than
 * 1, with the displacement texts instead, and sends the add request from it. initViews reads the
 * MID, iot_id, data, device_id and type arguments, shows the sub device picture from the model
 * list, and sets the title, hint and main device picture from the gateway found for mid. The next
 * button, bound in setListeners, checks the home location for a control center, builds the model
 * code array and asks AddChildPresenter for the request. The answer arrives through
 * navigateToAddChild, which hands the same arguments plus a time to AddChildDeviceFragment.
 * setListeners touches lateinit views, so initViews must have run before it.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addSubDevice

import app.dialog.MiscUtils
import app.ui.adapter.ViewUtilsKt

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide

import app.ui.ClickBinder

import model.DeviceModels
import com.lorrotor.homgar.constant.ProductModel.DeviceModel

import contract.AddChildDeviceView

import theme.ThemeColors

import app.text.TextManager
import text.StringKey

import presenter.AddChildPresenter

/**
 * Serves as the AddChildDeviceView of AddChildPresenter; only navigateToAddChild does work, and
 * the two event callbacks are left empty.
 */
class AddChildDeviceGuideFragment : BaseMvpFragment<AddChildPresenter>() , AddChildDeviceView {

    /**
     * These views are assigned with findViewById in initViews; reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var nextButton: Button

    private lateinit var hintText: TextView
    private lateinit var deviceImage: ImageView
    private lateinit var subDeviceImage: ImageView
    private lateinit var nearImage: ImageView
    private lateinit var backButton: ImageButton
    private lateinit var titleText: TextView
    private lateinit var subTitleText: TextView

    /**
     * Parcelable read from the data argument; a null makes initViews leave the screen early, and
     * the next button handler unwraps it with !!, so it has to be set before that button can be
     * tapped.
     */
    private var subDeviceData: DeviceModel? = null
    /**
     * Read from the MID argument, empty when absent; used to look up the gateway, sent with the
     * add request and passed on to the next screen.
     */
    private var mid: String = ""

    /**
     * Read from the iot_id argument, empty when absent, and only passed through to the request and
     * the next fragment.
     */
    private var iotId: String = ""
    /**
     * Holds "0" until initViews reads device_id, which falls back to the same "0".
     */
    private var deviceId = "0"


    /**
     * 1 picks the add texts; any other value picks the displacement texts, and 2 also makes
     * navigateToAddChild forward the modelCode argument. getInt gives 0 for a missing type, which
     * counts as "not 1".
     */
    var addType:Int = 1

    /**
     * Back pops this screen; next runs the location check, then sends the request with the model
     * code array.
     */
    @SuppressLint("CheckResult")
    override fun setListeners() {

        ClickBinder.bindClick(backButton) { popBackStack() }

        ClickBinder.bindClick(nextButton) {

            subDeviceData?.let {
                // The control center needs the home location before it can be added
                if (it.pcode == DeviceModels.CONTROL_CENTER.pcode){
                    // Both coordinates come from Business.mHome; a missing home, or a coordinate
                    // equal to 0, shows the not-location hint instead of sending anything.
                    val lon = Business.mHome?.lon
                    val lat = Business.mHome?.lat
                    if (lon == null || lat == null || lon == 0 || lat==0 ){
                        val builder = HintDialog.DialogBuilder(mContext)
                        MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.ADD_DEVICE_NOT_LOCATION, builder)
                        // The confirm button gets a NotLocationConfirmListener that holds this
                        // fragment.
                        builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), NotLocationConfirmListener(this@AddChildDeviceGuideFragment))
                        builder.create().show()
                        // return@bindClick leaves only the click lambda, so this tap makes no
                        // request; the user can tap again later.
                        return@bindClick
                    }
                }
            }

            // Model codes to send: a one-element array of modelCode when chMap is null or empty,
            // otherwise chMap's entries in their order. Example: chMap null and modelCode 5 gives
            // [5]; chMap [3, 4] gives [3, 4] and modelCode is not sent.
            val models: Array<Int> = if (subDeviceData!!.chMap == null || subDeviceData!!.chMap!!.isEmpty()) {
                Array(1) { subDeviceData!!.modelCode }
            } else {
                subDeviceData!!.chMap!!.toTypedArray()
            }
            // The request is kept in mDisposable; the result comes back through navigateToAddChild.
            mDisposable = getPresenter().requestAddChild(
                mid,
                iotId, models, deviceId
            )
        }
    }


    /**
     * Order matters here: the presenter and views come first, subDeviceData is checked before the
     * remaining arguments are read, and the near animation is started last.
     */
    override fun initViews() {
        // A new presenter is made each time the views are set up.
        mPresenter = AddChildPresenter()

        subDeviceImage = requireView().findViewById(R.id.ivSubDevice)
        nearImage = requireView().findViewById(R.id.ivNear)
        backButton = requireView().findViewById(R.id.btnBack)
        titleText = requireView().findViewById(R.id.tvTitle)
        hintText = requireView().findViewById(R.id.tvHint)
        deviceImage = requireView().findViewById(R.id.ivDevice)
        subTitleText = requireView().findViewById(R.id.tvSubTitle)
        nextButton = requireView().findViewById(R.id.btnNext)

        // Missing MID or iot_id fall back to empty strings.
        mid = requireArguments().getString("MID","")
        iotId = requireArguments().getString("iot_id","")


        // Null when the data argument is absent.
        subDeviceData = requireArguments().getParcelable("data")


        // Without sub device data nothing below makes sense. The screen calls popBackStack() and returns
        // before the arguments, images, texts and animation are set up.
        subDeviceData ?: run {
            popBackStack()
            return
        }


        // Read only after the null check, so an early exit leaves deviceId and addType at their
        // defaults.
        deviceId = requireArguments().getString("device_id","0")
        addType = requireArguments().getInt("type")
        subDeviceData?.let {

            // When no model matches the sub device's modelCode, subDeviceImage is left as it is.
            // For each known pcode a bundled picture is shown directly when the model's image is
            // null or empty; otherwise Glide loads image with that picture as placeholder. Some
            // pcodes share a picture, for example 103W, 103W_2 and 103W_3.
            GlobalModelUtils.findModelByModelCode(it.modelCode)?.run {
                if (pcode == DeviceModels.SUBDEVICE_103W.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_103w)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_103w).into(subDeviceImage)
                    }
                } else if (pcode == DeviceModels.SUBDEVICE_203.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_203)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_203).into(subDeviceImage)
                    }

                } else if (pcode == DeviceModels.SUBDEVICE_103W_2.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_103w)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_103w).into(subDeviceImage)
                    }

                } else if (pcode == DeviceModels.SUBDEVICE_103W_3.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_103w)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_103w).into(subDeviceImage)
                    }
                } else if (pcode == DeviceModels.SUBDEVICE_115.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_115)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_115).into(subDeviceImage)
                    }
                } else if (pcode == DeviceModels.SUBDEVICE_003.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_003)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_003).into(subDeviceImage)
                    }
                } else if (pcode == DeviceModels.SUBDEVICE_666.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_666)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_666).into(subDeviceImage)
                    }

                }else if (pcode == DeviceModels.SUBDEVICE_666_2.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_666)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_666).into(subDeviceImage)
                    }
                }else if (pcode == DeviceModels.SUBDEVICE_999.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_999)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_999).into(subDeviceImage)
                    }
                }else if (pcode == DeviceModels.SUBDEVICE_999_2.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_999)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_999).into(subDeviceImage)
                    }
                }else if (pcode == DeviceModels.CONTROL_CENTER.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_control_center)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_control_center).into(subDeviceImage)
                    }
                }else if (pcode == DeviceModels.SUBDEVICE_005.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_005)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_005).into(subDeviceImage)
                    }


                }else if (pcode == DeviceModels.SUBDEVICE_008.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_008)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_008).into(subDeviceImage)
                    }
                }else if (pcode == DeviceModels.SUBDEVICE_010.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_010)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_010).into(subDeviceImage)
                    }
                }else if (pcode == DeviceModels.SUBDEVICE_012.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_subdevice_012)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_subdevice_012).into(subDeviceImage)
                    }
                }else if (pcode == DeviceModels.SENSOR_666.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_sensor_666)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_sensor_666).into(subDeviceImage)
                    }

                }else if (pcode == DeviceModels.SENSOR_0530.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_sensor_0530)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_sensor_0530).into(subDeviceImage)
                    }

                }else if (pcode == DeviceModels.SENSOR_0530_2.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_sensor_0530)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_sensor_0530).into(subDeviceImage)
                    }

                }else if (pcode == DeviceModels.DEFAULT_IMAGE_DEVICE.pcode) {
                    if (image.isNullOrEmpty()) {
                        subDeviceImage.setImageResource(R.mipmap.img_device_default)
                    } else {
                        Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_device_default).into(subDeviceImage)
                    }

                }else{
                    // An unknown pcode always goes through Glide with the default picture as
                    // placeholder, and image is passed to checkLoad whatever its value, including
                    // null or empty.
                    Glide.with(this@AddChildDeviceGuideFragment).checkLoad(image).placeholder(R.mipmap.img_device_default).into(subDeviceImage)
                }
            }


        }


        // A missing gateway calls popBackStack() but does not return, so the near animation below still
        // starts.
        val gateway = Business.getMainDevice(mid)
        // Only the else branch sets the title, subtitle, button text, main device picture and
        // hint; with no gateway they are not set.
        if (gateway == null) {
            popBackStack()
        } else {

            // With addType 1 a SENSOR_GATEWAY gets the ADD_SENSOR title and every other gateway
            // ADD_CHILD_TITLE; any other addType gets DEVICE_DISPLACEMENT through
            // setTextFromResult.
            if (addType == 1) {
                if (gateway.modelCode == DeviceModels.SENSOR_GATEWAY.modelCode) {
                    titleText.text = TextManager.TextLookup.getText(StringKey.ADD_SENSOR)
                } else {
                    titleText.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_TITLE)

                }
            } else {
                ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_DISPLACEMENT, titleText)
            }

            // The subtitle is the same for both types.
            ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.ADD_CHILD_PREPARE, subTitleText)

            nextButton.text = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)


            // Both green gateway models use a bundled picture with no model lookup.
            if (gateway.modelCode == DeviceModels.GREEN_GATEWAY.modelCode ||
                gateway.modelCode == DeviceModels.GREEN_GATEWAY_2.modelCode
            ) {
                deviceImage.setImageResource(R.mipmap.img_gateway_green)

                // Every hint in this method uses the same pair: ADD_CHILD_PREPARE_HINT for addType
                // 1 and DEVICE_DISPLACEMENT_HINT otherwise.
                if (addType == 1) {
                    hintText.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
                } else {
                    hintText.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_HINT)
                }
            } else if (gateway.modelCode == DeviceModels.IMAGE_GATEWAY.modelCode
                || gateway.modelCode == DeviceModels.IMAGE_GATEWAY_2.modelCode
                || gateway.modelCode == DeviceModels.IMAGE_GATEWAY_3.modelCode
                || gateway.modelCode == DeviceModels.IMAGE_GATEWAY_4.modelCode
            ) {

                // If the model list has no entry for an image gateway's modelCode, neither the
                // picture nor the hint is set.
                GlobalModelUtils.findModelByModelCode(gateway.modelCode)?.run {
                    Glide.with(mContext).checkLoad(image).placeholder(R.mipmap.img_device_default).into(deviceImage)

                    if (addType == 1) {
                        hintText.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
                    } else {
                        hintText.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_HINT)
                    }
                }

            } else {

                // Any other gateway: the picture comes from the model list, while the hint is set
                // only when the first sub device matches one of the checked pcodes.
                GlobalModelUtils.findModelByModelCode(gateway.modelCode)?.run {
                    Glide.with(mContext).checkLoad(image).placeholder(R.mipmap.img_device_default).into(deviceImage)

                    // The hint depends on the type of the gateway's first sub device
                    val childDevice = Business.getSubDevice(gateway.mid, 1)
                    // && binds tighter than ||, so each side reads "pcode not null and equal to
                    // one of the two HWS388WRF pcodes".
                    if (childDevice?.pcode != null && childDevice.pcode == DeviceModels.HWS388WRF.pcode || childDevice?.pcode != null && childDevice.pcode == DeviceModels.HWS388WRF_2.pcode) {
                        if (addType == 1) {
                            hintText.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
                        } else {
                            hintText.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_HINT)
                        }
                    } else if (childDevice?.pcode != null && childDevice.pcode == DeviceModels.HINT_ONLY_CHILD.pcode){
                        if (addType == 1) {
                            hintText.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
                        } else {
                            hintText.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_HINT)
                        }
                    }else if (childDevice?.pcode != null && childDevice.pcode == DeviceModels.SUBDEVICE_004.pcode){
                        if (addType == 1) {
                            hintText.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
                        } else {
                            hintText.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_HINT)
                        }
                    }else if (childDevice?.pcode != null && childDevice.pcode == DeviceModels.MODEL_MATCHED_CHILD.pcode && childDevice.modelCode == DeviceModels.MODEL_MATCHED_CHILD.modelCode) {
                        if (addType == 1) {
                            hintText.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
                        } else {
                            hintText.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_HINT)
                        }
                    }
                } ?: run {

                    // This block runs only when no model is found, because the run block above
                    // ends in an if chain whose value is Unit, not null. Here the picture is
                    // bundled: HWS388WRF and SUBDEVICE_004 first children set a picture and the
                    // hint, HINT_ONLY_CHILD and MODEL_MATCHED_CHILD set only the hint, and other
                    // children set neither.
                    val childDevice = Business.getSubDevice(gateway.mid, 1)
                    if (childDevice?.pcode != null && childDevice.pcode == DeviceModels.HWS388WRF.pcode || childDevice?.pcode != null && childDevice.pcode == DeviceModels.HWS388WRF_2.pcode) {
                        deviceImage.setImageResource(R.mipmap.img_hws388wrf_pair)
                        if (addType == 1) {
                            hintText.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
                        } else {
                            hintText.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_HINT)
                        }
                    } else if (childDevice?.pcode != null && childDevice.pcode == DeviceModels.SUBDEVICE_004.pcode) {
                        deviceImage.setImageResource(R.mipmap.img_subdevice_004)
                        if (addType == 1) {
                            hintText.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
                        } else {
                            hintText.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_HINT)
                        }
                    } else if (childDevice?.pcode != null && childDevice.pcode == DeviceModels.HINT_ONLY_CHILD.pcode) {
                        if (addType == 1) {
                            hintText.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
                        } else {
                            hintText.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_HINT)
                        }
                    } else if (childDevice?.pcode != null && childDevice.pcode == DeviceModels.MODEL_MATCHED_CHILD.pcode && childDevice.modelCode == DeviceModels.MODEL_MATCHED_CHILD.modelCode) {
                        if (addType == 1) {
                            hintText.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
                        } else {
                            hintText.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_HINT)
                        }
                    }
                }

            }
        }


        // Runs even after popBackStack for a missing gateway. The cast needs ivNear in the layout
        // to hold an AnimationDrawable, otherwise it throws ClassCastException. SRC_IN keeps each
        // frame's alpha and replaces its colour with theme colour 1.
        nearImage.rotation = 180f
        val background: Drawable = nearImage.getDrawable()
        val animation = background as AnimationDrawable
        animation.setColorFilter(PorterDuffColorFilter(

            ThemeColors.resolveThemeColor(mContext, 1),
            PorterDuff.Mode.SRC_IN
        ))
        animation.start()
    }

    /**
     * The keys written here match the ones initViews reads, plus time from the presenter, so the
     * next screen gets the same mid, iotId, data, device_id and type this screen was opened with.
     */
    override fun navigateToAddChild(time: Int) {
        val bundle = Bundle()
        bundle.putString("MID", mid)
        bundle.putString("iot_id", iotId)
        bundle.putInt("time", time)
        bundle.putParcelable("data",subDeviceData)
        bundle.putString("device_id",deviceId)
        bundle.putInt("type",addType)
        // modelCode is forwarded only for type 2; getInt gives 0 when this fragment's arguments
        // lack it.
        if (addType == 2){
            bundle.putInt("modelCode",requireArguments().getInt("modelCode"))
        }
        val fragment = AddChildDeviceFragment()
        fragment.arguments = bundle
        startFragment(fragment)
    }

    override fun onResume() {
        super.onResume()
        // The presenter's view is set again on each resume.
        getPresenter().view = this
    }

    /**
     * Required by AddChildDeviceView; this screen does nothing with device info.
     */
    override fun onDeviceInfo(mid: String, name: String) {

    }

    /**
     * Required by AddChildDeviceView; device events are ignored here.
     */
    override fun onDeviceEvent() {

    }

    override fun getLayoutId(): Int {
        // This layout must contain every id looked up in initViews, or findViewById returns null
        // and assigning it to the non-null fields throws.
        return R.layout.fragment_reset_device_guide
    }

    companion object {
        const val defaultIndex = 0
    }
}
