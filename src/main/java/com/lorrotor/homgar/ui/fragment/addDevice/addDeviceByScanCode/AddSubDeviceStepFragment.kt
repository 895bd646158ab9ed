/*
 * Shows one step of a guided flow for adding a sub-device to a main device, where the step is the
 * entry in an AddDeviceConfigBean whose step number and group match this fragment's arguments.
 * onCreate reads the arguments, looks up the main device's model and finds the current step,
 * calling finish on the activity from ReactViewUtils.getHomGarActivity when no step matches.
 * initView binds the views, creates the presenter and picks the title. onResume fills in the
 * step's text, images and checkbox row. The Next button either pushes a new instance of this
 * fragment for the following step or sends a sub-device search through the presenter, and
 * goToAddSubDevice then opens AddSubDeviceFragment with the step advanced by one.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import mvp.SubDevicePresenter
import contract.SubDeviceStepView
import text.StringKey
import app.text.StringResources
import app.text.Logger
import app.ui.adapter.UtilityHelper
import app.activity.ReactViewUtils
import app.ui.ClickBinder
import theme.ThemeColors
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import app.ui.adapter.ViewUtilsKt

class AddSubDeviceStepFragment : BaseMvpFragment<SubDevicePresenter>(),
    SubDeviceStepView {

    /**
     * Id of the main device, read from the "MID" argument; used to look up the main device and
     * sent as "mid" in the search request.
     */
    var mainDeviceId = ""
    var iotId = ""
    var deviceModel: ProductModel.DeviceModel? = null
    /**
     * Group of steps being followed; a step entry applies only when its group equals this value.
     */
    var branch = DEFAULT_INDEX
    /**
     * Step number this fragment shows; the Next button looks for the entry numbered step + 1 in
     * the same group.
     */
    var step = DEFAULT_INDEX
    var config: AddDeviceConfigBean? = null
    /**
     * "0" means a new sub-device is being added; any other value is the id of an existing one,
     * which changes both the title and the model codes searched.
     */
    var subDeviceId = "0"
    /**
     * Config entry matching step and branch; stays null when the main device is not found, and
     * onResume then leaves the step views unfilled.
     */
    var currentStep: AddDeviceStep? = null
    lateinit var ivSubDevice: ImageView
    lateinit var ivNear: ImageView
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var tvHint: TextView
    lateinit var tvSubTitle: TextView
    lateinit var btnNext: Button
    lateinit var ivDevice: ImageView
    lateinit var llCheck: LinearLayout

    lateinit var tvGuideHint: TextView

    /**
     * Passes the same argument keys on to AddSubDeviceFragment, adding connTime under "time" and
     * advancing the step, so step 2 becomes 3.
     */
    override fun goToAddSubDevice(connTime: Int) {
        val bundle = Bundle().apply {
            this.putString("MID", this@AddSubDeviceStepFragment.mainDeviceId)
            this.putString("iot_id", this@AddSubDeviceStepFragment.iotId)
            this.putInt("time", connTime)
            this.putInt("add_device_step", this@AddSubDeviceStepFragment.step + 1)
            this.putInt("add_device_branch", this@AddSubDeviceStepFragment.branch)
            this.putParcelable("add_device_config", this@AddSubDeviceStepFragment.config)
            this.putString("device_id", this@AddSubDeviceStepFragment.subDeviceId)
        }
        startFragment(AddSubDeviceFragment().apply { arguments = bundle })
    }

    override fun onSearchResult(mid: String, searchStr: String) {
    }

    override fun onSearchEmpty() {
    }

    override fun initData() {

        ClickBinder.bind(this.btnBack) {
            popBackStack()
        }

        ClickBinder.bind(this.btnNext) {
            // When the current step enables the confirmation checkbox, Next does nothing until the
            // box is ticked; the checkbox is looked up on each click rather than kept in a field.
            if (currentStep?.checkbox?.enable == true && !requireView().findViewById<CheckBox>(R.id.cbGuide).isChecked) return@bind
            config?.steps?.apply {
                // Guard on list size: with three entries and step 3, nothing happens. The lookup
                // itself matches by step number and group, not by list position.
                if (size > step) {
                    val item =
                        filter { it.step == step + 1 && it.group == branch }.lastOrNull()
                    item?.let { s ->
                        val bundle = Bundle().apply {
                            this.putString("MID", this@AddSubDeviceStepFragment.mainDeviceId)
                            this.putParcelable(
                                "add_device_config",
                                this@AddSubDeviceStepFragment.config
                            )
                            this.putInt("add_device_step", s.step)
                            this.putInt("add_device_branch", this@AddSubDeviceStepFragment.branch)
                            this.putString("device_id", this@AddSubDeviceStepFragment.subDeviceId)
                        }
                        // Plain flags push another step screen, config flags start a search, and
                        // any other flag does nothing.
                        when (s.flag) {
                            "bluetooth_normal", "normal" -> {
                                startFragment(AddSubDeviceStepFragment().apply { arguments = bundle })
                            }

                            "bluetooth_sub_device_config", "sub_device_config" -> {
                                // A new sub-device searches all model codes, or the config's own
                                // modelCode when that list is null; an existing device searches
                                // otherModelCodes, or nothing.
                                var sub: Array<Int>
                                if (this@AddSubDeviceStepFragment.subDeviceId == "0") {
                                    sub = this@AddSubDeviceStepFragment.config?.allModelCodes
                                        ?: arrayOf(config!!.modelCode)

                                } else {
                                    sub =
                                        this@AddSubDeviceStepFragment.config?.otherModelCodes
                                            ?: arrayOf()
                                }

                                val subList = mutableListOf<Int>()

                                // Keeps only codes inside the main model's childRange, so sub [1,
                                // 2, 3] with 2 and 3 in range gives [2, 3]. An unknown main device
                                // or model leaves the list empty and shows the unsupported hint.
                                val mainDevice =
                                    Business.getMainDevice(this@AddSubDeviceStepFragment.mainDeviceId)

                                mainDevice?.apply {
                                    val model =
                                        GlobalModelUtils.findModelByModelCode(mainDevice.modelCode)

                                    model?.apply {
                                        sub.forEach { code ->
                                            if (childRange?.contains(code) == true) {
                                                subList.add(code)
                                            }
                                        }
                                    }
                                }

                                if (subList.isEmpty()) {
                                    UtilityHelper.dispatchResult(
                                        StringResources,
                                        StringKey.ADD_DEVICE_UNSUPPORT_HINT
                                    )
                                } else {
                                    // The presenter that receives the search results and drives
                                    // the loading view.
                                    val searchPresenter = presenter
                                    val search = subList.toTypedArray()
                                    val parentDevice = Business.getMainDevice(mainDeviceId)

                                    // this parent model does not search for UNSEARCHABLE_CHILD
                                    var searchCodes = search
                                    // This filter can empty searchCodes even though subList was
                                    // not empty. Then the unsupported hint is shown instead.
                                    if (parentDevice?.modelCode == ProductModel.HUB_GATEWAY.modelCode) {
                                        searchCodes = search.filter {
                                            it != ProductModel.UNSEARCHABLE_CHILD.modelCode
                                        }.toTypedArray()
                                    }
                                    if (searchCodes.isEmpty()) {
                                        UtilityHelper.dispatchResult(
                                            StringResources,
                                            StringKey.ADD_DEVICE_UNSUPPORT_HINT
                                        )
                                        return@let
                                    }
                                    // Loading is shown only once at least one searchable code
                                    // remains.
                                    searchPresenter.view?.showLoading()

                                    val modelCodes = JSONArray()
                                    var searchStr = ""
                                    // Builds a comma-joined string for the log and a JSONArray of
                                    // the same codes; [2, 3] gives "2,3" and [2, 3].
                                    for (i in searchCodes.indices) {
                                        searchStr = if (i < searchCodes.size - 1) {
                                            "$searchStr${searchCodes[i]},"
                                        } else {
                                            "$searchStr${searchCodes[i]}"
                                        }
                                        modelCodes.put(searchCodes[i])
                                    }
                                    Logger.logError(searchPresenter.tag, "searchStr:$searchStr")

                                    // With org.json, putting a null value removes the key, so
                                    // parent fields are left out when the main device is not
                                    // found.
                                    val jsonObject = JSONObject()
                                    jsonObject.put("mid", mainDeviceId)
                                    jsonObject.put("deviceName", parentDevice?.deviceName)
                                    jsonObject.put("productKey", parentDevice?.productKey)
                                    jsonObject.put("parentModelCode", parentDevice?.modelCode)
                                    jsonObject.put("modelCode", modelCodes)
                                    jsonObject.put("did", subDeviceId)
                                    val body = jsonObject.toString()
                                        .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

                                    // The request is kept in disposable and bound to the view's
                                    // lifecycle; success and failure both go back to the
                                    // presenter. The view!! holds because initView sets the
                                    // presenter's view.
                                    disposable = searchPresenter.api.searchSubDevice(body).configuration()
                                        .`as`(searchPresenter.view!!.bindToLifecycle())
                                        .subscribe(
                                            { searchPresenter.onSearchResponse(it) },
                                            { searchPresenter.onSearchError(it) }
                                        )

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun initView() {
        // A new presenter is made here and this fragment is set as its view, so the search in
        // initData depends on this having run.
        presenter = SubDevicePresenter()
        presenter.view = this

        ivSubDevice = requireView().findViewById(R.id.ivSubDevice)
        ivNear = requireView().findViewById(R.id.ivNear)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        ivDevice = requireView().findViewById(R.id.ivDevice)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        btnNext = requireView().findViewById(R.id.btnNext)
        llCheck = requireView().findViewById(R.id.llCheck)
        val checkBox = requireView().findViewById<CheckBox>(R.id.cbGuide)
        tvGuideHint = requireView().findViewById(R.id.tvGuideHint)

        // For a new sub-device the title is ADD_SENSOR when the first default sub-device is a
        // sensor probe, node or unit, or the main model is a sensor hub or station, and
        // ADD_CHILD_TITLE otherwise. An existing device gets DEVICE_DISPLACEMENT.
        tvTitle.text = if (subDeviceId == "0") {
            if (deviceModel?.defaultSubDevice != null && deviceModel?.defaultSubDevice!!.isNotEmpty() && (deviceModel?.defaultSubDevice!![0]?.modelCode == ProductModel.SENSOR_PROBE.modelCode || deviceModel?.defaultSubDevice!![0]?.modelCode == ProductModel.SENSOR_NODE.modelCode || deviceModel?.defaultSubDevice!![0]?.modelCode == ProductModel.SENSOR_UNIT.modelCode)) {
                StringResources.getText(StringKey.ADD_SENSOR)
            } else if (deviceModel?.modelCode == ProductModel.SENSOR_HUB.modelCode || deviceModel?.modelCode == ProductModel.SENSOR_STATION.modelCode) {
                StringResources.getText(StringKey.ADD_SENSOR)
            } else {
                StringResources.getText(StringKey.ADD_CHILD_TITLE)
            }
        } else {
            StringResources.getText(StringKey.DEVICE_DISPLACEMENT)
        }

        ViewUtilsKt.setTextFromResult(
            StringResources,
            StringKey.ALL_STEPS_COMPLETED,
            tvGuideHint
        )
        btnNext.text = StringResources.getText(StringKey.BUTTON_NEXT_TEXT)



        // The layout must give ivNear an AnimationDrawable, or this cast throws. SRC_IN tints the
        // frames with the theme colour and keeps their shape.
        ivNear.rotation = 180f
        val progressDrawable = ivNear.drawable as AnimationDrawable
        progressDrawable.setColorFilter(
            PorterDuffColorFilter(
                ThemeColors.getColor(
                    this.appContext,
                    1
                ), PorterDuff.Mode.SRC_IN
            )
        )
        progressDrawable.start()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing string arguments default to "" and "0"; missing ints default to 0.
        mainDeviceId = this.requireArguments().getString("MID", "")
        iotId = this.requireArguments().getString("iot_id", "")
        branch = this.requireArguments().getInt("add_device_branch")
        step = this.requireArguments().getInt("add_device_step")
        config = this.requireArguments()
            .getParcelable<AddDeviceConfigBean>("add_device_config")
        subDeviceId = this.requireArguments().getString("device_id", "0")
        // The model, the current step and the scan-finish event all depend on the main device
        // being found.
        var mainDevice = Business.getMainDevice(mainDeviceId)

        if (mainDevice != null) {
            deviceModel = GlobalModelUtils.findModelByModelCode(mainDevice.modelCode)

            config?.apply {
                // Same matching rule as the Next button, but for the current step. The activity is
                // finished when no entry matches or the config is missing.
                currentStep = steps.filter { it.step == step && it.group == branch }.lastOrNull()
                if (currentStep == null) {
                    ReactViewUtils.getHomGarActivity(this@AddSubDeviceStepFragment)?.finish()
                }
            } ?: run {
                ReactViewUtils.getHomGarActivity(this@AddSubDeviceStepFragment)?.finish()
            }

            val msg = EventMsg()
            // Posts FINISH_SCAN_CODE whenever the main device is found, even if the activity is
            // being finished above.
            ViewUtilsKt.setActionAndPost(msg, Action.FINISH_SCAN_CODE, msg)
        }
    }

    override fun onResume() {
        super.onResume()
        // Sets the view again each time the fragment resumes, so the presenter points back at this
        // fragment.
        presenter.view = this
        currentStep?.apply {
            // The checkbox row is shown exactly when the Next button requires it to be ticked.
            if (checkbox.enable) {
                llCheck.visibility = View.VISIBLE
            } else {
                llCheck.visibility = View.GONE
            }
            tvSubTitle.text = title
            tvHint.text = content

            appContext.also {
                if (ivSubDevice.context != null)
                    // Step images are loaded with the memory cache skipped, so each resume fetches
                    // them again.
                    Glide.with(appContext).checkLoad(image).skipMemoryCache(true)
                        .into(ivSubDevice)
            }

            appContext.also {
                // Configs with a group code show the model's big image; others show its real
                // image.
                val img = if (this@AddSubDeviceStepFragment.config?.groupCode != null) {
                    deviceModel?.bigImage
                } else {
                    deviceModel?.realImage
                }
                if (ivDevice.context != null)
                    Glide.with(appContext).checkLoad(img).skipMemoryCache(true)
                        .into(ivDevice)
            }

        }
    }


    override fun getLayoutId2(): Int = R.layout.fragment_reset_sub_device_guide

    companion object {
        /**
         * Starting value for step and branch before onCreate reads the arguments.
         */
        const val DEFAULT_INDEX = 0
    }


}
