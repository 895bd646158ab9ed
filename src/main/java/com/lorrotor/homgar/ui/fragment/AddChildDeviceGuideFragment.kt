/*
 * Shows a guide screen before a child device is added under a main device, built entirely from the
 * fragment arguments. initViews reads the main device id, iot id, parcelable model data, device id
 * and a mode flag, then picks the child-device image, the main-device image and the hint text, and
 * starts a tinted frame animation. The Next button checks the home location for control-center
 * devices, then hands the model ids to AddChildPresenter.submit. openAddChildDevice, the
 * AddChildView callback, passes the same arguments plus a time value on to AddChildDeviceFragment.
 * The arguments must be set before the view is built, and a missing "data" parcelable closes the
 * screen.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import theme.ThemeColors
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import contract.AddChildView
import app.ui.bind
import text.StringKey
import app.text.TextManager
import product.ProductType
import product.ProductCodes.DeviceModelInfo
import presenter.AddChildPresenter

/**
 * Fields are filled once in initViews from the arguments and read again by the Next handler,
 * onResume and openAddChildDevice, so all later steps depend on initViews having run first.
 */
class AddChildDeviceGuideFragment : BaseMvpFragment<AddChildPresenter>(), AddChildView {
    private lateinit var ivSubDevice: ImageView
    private lateinit var ivNear: ImageView
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var btnNext: Button
    private lateinit var ivDevice: ImageView

    /**
     * Key of the main device; used to look it up through Business.getMainDevice and forwarded
     * under "MID". It stays empty when the argument is absent.
     */
    private var mainDeviceId = ""
    private var iotId = ""
    /**
     * The mode flag: 1 selects the add-child title and hint texts, and any other value selects the
     * displacement texts. The default of 1 is overwritten by the "type" argument in initViews.
     */
    private var type = 1
    private var deviceData: DeviceModelInfo? = null
    /**
     * Forwarded unchanged to presenter.submit and to the next fragment; "0" is used when the
     * argument is missing.
     */
    private var deviceId = "0"

    override fun getLayoutId(): Int {
        return R.layout.fragment_reset_device_guide
    }

    override fun initViews() {
        // The presenter is created here, before any listener can call submit; onResume then
        // attaches this fragment as its view.
        presenter = AddChildPresenter()

        ivSubDevice = requireView().findViewById(R.id.ivSubDevice)
        ivNear = requireView().findViewById(R.id.ivNear)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        ivDevice = requireView().findViewById(R.id.ivDevice)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        btnNext = requireView().findViewById(R.id.btnNext)
        // Turning the image by 180 degrees flips the indicator's animation frames without needing
        // a second drawable.
        ivNear.rotation = 180f

        // getString with a default never yields null, so mainDeviceId and iotId are always
        // non-null strings.
        mainDeviceId = requireArguments().getString("MID", "")
        iotId = requireArguments().getString("iot_id", "")
        deviceData = requireArguments().getParcelable("data")
        // Without model data nothing on this screen can be built, so the fragment pops itself and
        // skips the rest of the setup.
        if (deviceData == null) {
            popBackStack()
            return
        }
        deviceId = requireArguments().getString("device_id", "0")
        // getInt returns 0 when "type" is missing, so a missing flag falls into the non-1
        // (displacement) texts and is never treated as 2 in openAddChildDevice.
        type = requireArguments().getInt("type")
        deviceData?.let {
            // If findModel finds no model for the code, ivSubDevice keeps whatever image the
            // layout gives it.
            GlobalModelUtils.findModel(it.modelCode)?.let { model ->
                val type = model.type
                val imgUrl = model.imageUrl
                // Each product code maps to one bundled image. When the model has no image URL
                // that image is set directly; otherwise it serves as the placeholder while Glide
                // loads Business.IMAGE_URL plus the URL. Several codes share one image: the three
                // 103W codes share img_subdevice_103w, and both 666 codes and both 999 codes share
                // theirs. A code matching no branch leaves the image unchanged.
                if (type == ProductType.SUBDEVICE_103W.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_103w)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_103w)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SUBDEVICE_203.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_203)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_203)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SUBDEVICE_103W_2.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_103w)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_103w)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SUBDEVICE_103W_3.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_103w)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_103w)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SUBDEVICE_115.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_115)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_115)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SUBDEVICE_003.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_003)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_003)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SUBDEVICE_666.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_666)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_666)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SUBDEVICE_666_2.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_666)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_666)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SUBDEVICE_999.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_999)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_999)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SUBDEVICE_999_2.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_999)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_999)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.CONTROL_CENTER.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_control_center)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_control_center)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SUBDEVICE_005.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_005)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_005)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SUBDEVICE_008.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_008)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_008)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SUBDEVICE_010.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_010)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_010)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SUBDEVICE_012.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_subdevice_012)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_subdevice_012)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SENSOR_666.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_sensor_666)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_sensor_666)
                            .into(ivSubDevice)
                    }
                } else if (type == ProductType.SENSOR_0530.pCode) {
                    if (imgUrl.isNullOrEmpty()) {
                        ivSubDevice.setImageResource(R.mipmap.img_sensor_0530)
                    } else {
                        Glide.with(this)
                            .load(Business.IMAGE_URL + imgUrl)
                            .placeholder(R.mipmap.img_sensor_0530)
                            .into(ivSubDevice)
                    }
                }
            }
        }
        
        
        // The main device decides the large image and the hint. Gateway models get a fixed image,
        // hub models get their model image, and any other model's hint depends on the sub-device
        // stored at index 1 under that main device.
        val mainDevice = Business.getMainDevice(mainDeviceId)
        if (mainDevice == null) {
            // No return follows, so after the pop the code still goes on to start the indicator
            // animation below.
            popBackStack()
        } else if (mainDevice.modelCode == ProductType.GATEWAY.modelCode || mainDevice.modelCode == ProductType.GATEWAY_2.modelCode) {
            ivDevice.setImageResource(R.mipmap.img_gateway_green)
            if (type == 1) {
                tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
            } else {
                tvHint.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_HINT)
            }
        } else if (mainDevice.modelCode == ProductType.HUB.modelCode || mainDevice.modelCode == ProductType.HUB_2.modelCode) {
            // For a hub whose model is not found, neither the image nor the hint is set, and
            // tvHint keeps the layout text.
            GlobalModelUtils.findModel(mainDevice.modelCode)?.let {
                Glide.with(mContext)
                    .load(Business.IMAGE_URL + it.imageUrl)
                    .placeholder(R.mipmap.img_device_default)
                    .into(ivDevice)
                if (type == 1) {
                    tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
                } else {
                    tvHint.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_HINT)
                }
            }
        } else {
            // The run block after ?: executes only when findModel returns null, because this let
            // block ends in an if statement and so yields Unit, not null. The two paths differ
            // only in the image source: a remote model image here, and bundled images in the
            // fallback.
            GlobalModelUtils.findModel(mainDevice.modelCode)?.let { model ->
                Glide.with(mContext)
                    .load(Business.IMAGE_URL + model.imageUrl)
                    .placeholder(R.mipmap.img_device_default)
                    .into(ivDevice)
                val subDeviceBean = Business.getSubDevice(mainDevice.MID, 1)
                // A null sub-device makes every comparison false, so neither hint branch runs and
                // tvHint stays unchanged. The same holds for any pCode other than the three
                // weather-station codes and SUBDEVICE_004.
                val isWeatherDevice = (subDeviceBean?.pCode == ProductType.WEATHER_STATION.pCode ||
                        subDeviceBean?.pCode == ProductType.WEATHER_STATION_2.pCode ||
                        subDeviceBean?.pCode == ProductType.WEATHER_STATION_3.pCode)
                if (isWeatherDevice) {
                    if (type == 1) {
                        tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_WEATHER_PREPARE_HINT)
                    } else {
                        tvHint.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_WEATHER_HINT)
                    }
                } else if (subDeviceBean?.pCode == ProductType.SUBDEVICE_004.pCode) {
                    if (type == 1) {
                        tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
                    } else {
                        tvHint.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_HINT)
                    }
                }
            } ?: run {
                // This fallback repeats the sub-device test. Because no model image is available,
                // it sets a bundled image that matches the sub-device kind; other kinds get no
                // image.
                val subDeviceBean = Business.getSubDevice(mainDevice.MID, 1)
                val isWeatherDevice = (subDeviceBean?.pCode == ProductType.WEATHER_STATION.pCode ||
                        subDeviceBean?.pCode == ProductType.WEATHER_STATION_2.pCode ||
                        subDeviceBean?.pCode == ProductType.WEATHER_STATION_3.pCode)
                if (isWeatherDevice) {
                    ivDevice.setImageResource(R.mipmap.img_hws388wrf_pair)
                    if (type == 1) {
                        tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_WEATHER_PREPARE_HINT)
                    } else {
                        tvHint.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_WEATHER_HINT)
                    }
                } else if (subDeviceBean?.pCode == ProductType.SUBDEVICE_004.pCode) {
                    ivDevice.setImageResource(R.mipmap.img_subdevice_004)
                    if (type == 1) {
                        tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE_HINT)
                    } else {
                        tvHint.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT_HINT)
                    }
                }
            }
        }
        // The layout must give ivNear an AnimationDrawable, otherwise this cast throws a
        // ClassCastException.
        val nearDrawable = ivNear.drawable as AnimationDrawable
        // SRC_IN keeps each frame's alpha and replaces its colour, so the indicator's shape is
        // drawn in theme colour 1.
        val filter = PorterDuffColorFilter(
            ThemeColors.getColor(mContext, 1),
            PorterDuff.Mode.SRC_IN
        )
        val nearDrawable1 = nearDrawable
        nearDrawable1.setColorFilter(filter)
        // The filter is set before start, so the animation shows the tinted colour from its first
        // frame.
        nearDrawable.start()
    }

    override fun bindListeners() {
        btnBack.bind {
            popBackStack()
        }
        // The location check runs before deviceData is dereferenced, so a control-center device
        // without coordinates never reaches submit.
        btnNext.bind {
            // The control center needs the home location before a child device can be added
            if (deviceData?.type == ProductType.CONTROL_CENTER.pCode &&
                (Business.mHome?.lon == null || Business.mHome?.lat == null ||
                        Business.mHome?.lon == 0 || Business.mHome?.lat == 0)
            ) {
                // The dialog shows the missing-location text with a single confirm button. Its
                // listener receives this fragment, and return@bind ends the click without
                // submitting.
                val dialogBuilder = HintDialog.DialogBuilder(mContext)
                dialogBuilder.setText(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_NOT_LOCATION))
                dialogBuilder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT),
                    ConfirmListener(this@AddChildDeviceGuideFragment)
                )
                val dialog = dialogBuilder.build()
                dialog.show()
                return@bind
            }
            val data = deviceData!!
            val array = data.ids
            // A non-empty ids list is sent as-is; a null or empty one is replaced by a
            // single-element array of the model code. For example, ids [a, b] submits [a, b],
            // while ids null or [] submits [modelCode].
            val arrays = if (array?.isNotEmpty() == true) {
                array!!.toTypedArray()
            } else {
                arrayOf(data.modelCode)
            }
            // The value returned by submit is kept in task, a field from the base class.
            task = presenter.submit(mainDeviceId, iotId, arrays, deviceId)
        }
    }

    override fun onResume() {
        super.onResume()
        // The view is attached again on every resume, so the presenter targets this fragment each
        // time it comes back to the foreground.
        presenter.view = this
        // The texts are set on every resume rather than once, so they come from the current
        // TextManager lookup each time the screen returns.
        if (type == 1) {
            tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_TITLE)
        } else {
            tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        }
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE)
        btnNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)
    }

    // 实现AddChildView接口方法
    override fun hideLoading() {
    }

    /**
     * The arguments repeat the keys read in initViews (MID, iot_id, data, device_id, type) and add
     * time, so the next fragment gets the same context this one was opened with.
     */
    override fun openAddChildDevice(time: Int) {
        val bundle = Bundle()
        bundle.putString("MID", mainDeviceId)
        bundle.putString("iot_id", iotId)
        bundle.putInt("time", time)
        bundle.putParcelable("data", deviceData)
        bundle.putString("device_id", deviceId)
        bundle.putInt("type", type)
        // modelCode is read from this fragment's own arguments and forwarded only when the flag is
        // 2; getInt gives 0 if it was never supplied.
        if (type == 2) {
            bundle.putInt("modelCode", requireArguments().getInt("modelCode"))
        }
        val fragment = AddChildDeviceFragment()
        fragment.arguments = bundle
        startFragment(fragment)
    }

    override fun showError(errorCode: String?, errorMessage: String?) {
    }

    companion object {
        const val REQUEST_INDEX: Int = 0
    }
}
