/*
 * Lets the user restyle a sub-device's sensor card, choosing the text colour, a background image
 * and that image's transparency, with a live preview. onCreate resolves the main device and
 * sub-device from the "MID" and "addr" arguments. It then parses the stored style string
 * "color,alphaHex,background" into colorHex, alpha and backgroundUrl, and initView binds the views
 * and fills in sample readings. onResume and matching background events call applyStyle to redraw
 * the preview. Saving first checks hasChanges against the stored style, then either builds the
 * style string directly or, for a local image (bgType 2), calls presenter.uploadFile; showError
 * builds and submits the same pending transaction from a given file path.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS021FRF

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Guideline

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog
import com.bumptech.glide.Glide

import app.device.mvp.MessageView
import app.activity.ReactViewUtils.getHomGarActivity
import listener.bindClick
import org.greenrobot.eventbus.Subscribe
import app.device.SubDeviceStylePresenter
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.StringResources

import java.io.File

class SecondSensorStyleFragment : BaseMvpFragment<SubDeviceStylePresenter>(), MessageView {
    /**
     * MID and addr identify the sub-device being styled; both are read from the arguments in
     * onCreate and matched against incoming background events in dealMsg.
     */
    private var MID = ""
    private var addr = 0

    var device: SubDevice? = null
    private var mainDevice: MainDevice? = null

    /**
     * Working style string, seeded from savedStyle in onCreate and rebuilt as
     * "colorHex,alphaHex,backgroundUrl" just before each submit.
     */
    var styleString = ""
    private var localImagePath = ""
    /**
     * 1 means the background is the key in backgroundUrl (or none when empty); 2 means it is the
     * file at localImagePath. Only CHANGE_DEVICE_BG events change it.
     */
    private var bgType = 1

    /**
     * Six hex digits without '#'; applyStyle prefixes '#' before parsing. The defaults here match
     * the baseline hasChanges uses when no style is stored.
     */
    @JvmField var colorHex = "FFFFFF"
    @JvmField var alpha = 100
    private val backgroundList = ArrayList<BackgroundBean>()

    private lateinit var topbar: RelativeLayout
    private lateinit var btnPreViewBack: ImageButton
    private lateinit var btnPreViewSave: ImageButton
    private lateinit var tvPreViewTitle: TextView
    private lateinit var guideline33h: Guideline
    private lateinit var guideline66h: Guideline
    private lateinit var btnBackground: ImageButton

    private lateinit var btnTransparent: ImageButton
    private lateinit var btnTextColor: ImageButton
    private lateinit var ivTemp: ImageView
    private lateinit var ivHumidity: ImageView
    private lateinit var ivLight: ImageView
    private lateinit var llContent: LinearLayout

    private lateinit var tvBigTemp: TextView

    private lateinit var tvSmallTemp: TextView

    private lateinit var tvTempUnit: TextView

    private lateinit var tvBigRH: TextView

    private lateinit var tvRHUnit: TextView

    private lateinit var tvBigLight: TextView

    private lateinit var tvLightUnit: TextView

    private lateinit var tvHistory: TextView


    /**
     * Style as stored on the device when the screen opened; it is set once in onCreate and never
     * rewritten, so hasChanges always compares against it.
     */
    private var savedStyle = ""
    private var backgroundUrl = ""

    private val defaultHumidity = 65


    /**
     * The back key is always consumed (returns true): it pops at once when nothing changed,
     * otherwise it asks whether to discard or save. Other keys return false and are left to the
     * caller.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasChanges()) {
                popBackStack()
            } else {
                HintDialog.DialogBuilder(appContext).apply {
                    setContent(StringResources.getText(StringKey.SAVE_HINT))
                    setCancelListener(
                        StringResources.getText(StringKey.BUTTON_DISCARD_TEXT)
                    ) {
                        it.dismiss()
                        popBackStack()
                    }
                    setConfirmListener(
                        StringResources.getText(StringKey.BUTTON_SAVE_TEXT)
                    ) { saveStyle() }
                    fitHintGravity(false).show()
                }
            }
            return true
        }
        return false
    }

    override fun initData() {
        // Same check as onKeyDown, but each dialog button gets a listener object built around this
        // fragment instead of an inline lambda.
        btnPreViewBack.bindClick {
            if (!hasChanges()) {
                popBackStack()
            } else {
                HintDialog.DialogBuilder(appContext).apply {
                    setContent(StringResources.getText(StringKey.SAVE_HINT))
                    setCancelListener(
                        StringResources.getText(StringKey.BUTTON_DISCARD_TEXT),
                        SensorStylePopAction(this@SecondSensorStyleFragment)
                    )
                    setConfirmListener(
                        StringResources.getText(StringKey.BUTTON_SAVE_TEXT),
                        SensorStyleResetAction(this@SecondSensorStyleFragment)
                    )
                    fitHintGravity(false).show()
                }
            }
        }
        btnPreViewSave.bindClick { saveStyle() }
        // The colour dialog opens on the current colorHex, and its result goes to a listener
        // holding this fragment.
        btnTextColor.bindClick {
            val base = ColorDiyDialog.DialogBuilder(appContext)
            base.setColorText(colorHex)
            base.setColorChangeListener(SensorStyleStringSelectAction(this@SecondSensorStyleFragment))
            base.dialog.show()
        }
        // The transparency dialog starts at the current alpha, 0 to 100 in the defaults used here.
        btnTransparent.bindClick {
            val base = TransparentSetDialog.DialogBuilder(appContext)
            base.setProgress(alpha)
            base.setOnProgressListener(SensorStyleIntSelectAction(this@SecondSensorStyleFragment))
            base.dialog.show()
        }
        // The background picker is told MID, addr and this fragment's TAG as target; dealMsg
        // accepts only CHANGE_DEVICE_BG events whose target is this TAG and whose mid and addr
        // match.
        btnBackground.bindClick {
            val bundle = Bundle()
            bundle.putString("MID", MID)
            bundle.putInt("addr", addr)
            bundle.putString("target", TAG)
            startFragment(BackgroundSelectFragment().apply {
                arguments = bundle
            })
        }
    }

    override fun initView() {
        // The presenter is created here, so initView must run before any save or upload; onResume
        // re-attaches the view.
        presenter = SubDeviceStylePresenter()
        presenter.mView = this
        topbar = requireView().findViewById(R.id.topbar)
        llContent = requireView().findViewById(R.id.llContent)
        btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        tvPreViewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        btnPreViewSave = requireView().findViewById(R.id.btnPreViewSave)
        btnTextColor = requireView().findViewById(R.id.btnTextColor)
        btnBackground = requireView().findViewById(R.id.btnBackground)
        btnTransparent = requireView().findViewById(R.id.btnTransparent)
        ivTemp = requireView().findViewById(R.id.ivTemp)
        ivHumidity = requireView().findViewById(R.id.ivHumidity)
        tvBigTemp = requireView().findViewById(R.id.tvBigTemp)
        tvSmallTemp = requireView().findViewById(R.id.tvSmallTemp)
        tvTempUnit = requireView().findViewById(R.id.tvTempUnit)
        tvBigRH = requireView().findViewById(R.id.tvBigRH)
        tvRHUnit = requireView().findViewById(R.id.tvRHUnit)
        ivLight = requireView().findViewById(R.id.ivLight)
        tvLightUnit = requireView().findViewById(R.id.tvLightUnit)
        tvBigLight = requireView().findViewById(R.id.tvBigLight)
        tvHistory = requireView().findViewById(R.id.tvHistory)
        guideline33h = requireView().findViewById(R.id.guideline33h)
        guideline66h = requireView().findViewById(R.id.guideline66h)
        topbar.visibility = View.INVISIBLE
        // For models R and S both guidelines move to 1f; every other model is split into thirds at
        // 0.33 and 0.66.
        if (device?.modelCode == ProductModel.R.modelCode
            || device?.modelCode == ProductModel.S.modelCode
        ) {
            guideline33h.setGuidelinePercent(1f)
            guideline66h.setGuidelinePercent(1f)
        } else {
            guideline33h.setGuidelinePercent(0.33f)
            guideline66h.setGuidelinePercent(0.66f)
        }
        // temperatureUnit 1 selects Fahrenheit; any other value, including a null home, selects
        // Celsius. The sample reading is split into an integer and a fraction view, e.g. 65 and .3
        // for 65.3 °F, or 18 and .5.
        val temperatureUnit =
            if (Business.mHome?.temperatureUnit == 1) StringResources.getText(
                StringKey.UNIT_TEMPERATURE_FAHRENHEIT
            ) else StringResources.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        if (Business.mHome?.temperatureUnit == 1) {
            tvTempUnit.text = temperatureUnit
            tvBigTemp.text = "65"
            tvSmallTemp.text = ".3"
        } else {
            tvTempUnit.text = temperatureUnit
            tvBigTemp.text = "18"
            tvSmallTemp.text = ".5"
        }
        tvBigRH.text = defaultHumidity.toString()
    }


    /**
     * Nothing changed means pop without saving. A local image (bgType 2) is only uploaded here;
     * the style string is not built in this method for that case.
     */
    fun saveStyle() {
        if (!hasChanges()) {
            popBackStack()
            return
        }
        if (bgType == 2) {
            presenter.uploadFile(localImagePath)
        } else {
            // Style format: text color, alpha in hex, background
            styleString =
                "$colorHex," + Integer.toString(alpha, 16) + "," + backgroundUrl
            // Example: colorHex "FF0000" and alpha 100 give Integer.toString(100, 16) = "64", so
            // "FF0000,64,<backgroundUrl>". bgType is never 2 in this branch, so backgroundKey is
            // empty.
            val backgroundKey = if (bgType == 2) backgroundUrl else ""
            device?.let { subDevice ->
                val cloneDevice = subDevice.copy()
                // Parameter completion runs on the copy, and only the copy's param is passed on,
                // alongside the original subDevice object.
                if (cloneDevice.needComplete021Param()) {
                    cloneDevice.complete021Param()
                }
                presenter.createPendingTransaction(
                    Business.mHome?.hid ?: "",
                    mainDevice?.iotId ?: "",
                    styleString,
                    subDevice,
                    backgroundKey,
                    cloneDevice.param
                )
            }
        }
    }


    /**
     * "single" events handle background changes addressed to this fragment; events in any other
     * mode reload the devices only when the action is UPDATE_HOME_FRAGMENT.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        when (msg.mode) {
            "single" -> {
                if (msg.target == TAG) {
                    when (msg.action) {
                        Action.CHANGE_DEVICE_BG -> {
                            // The payload casts throw if an event carries other types; data1
                            // through data5 must be mid, addr, key, bgType and the background
                            // list.
                            val mid = msg.data1 as String
                            val addr = msg.data2 as Int
                            val bgKey = msg.data3 as String
                            // Events for another device are ignored. A bgType other than 1 or 2
                            // changes neither path, but the list is still replaced and the preview
                            // redrawn.
                            if (mid == MID && addr == this.addr) {
                                bgType = msg.data4 as Int
                                if (bgType == 1) {
                                    backgroundUrl = bgKey
                                } else if (bgType == 2) {
                                    localImagePath = bgKey
                                }
                                backgroundList.clear()
                                backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                                applyStyle()
                            }
                        }
                        else -> {}
                    }
                }
            }

            else -> {
                if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                    reloadDevices()
                }
            }
        }
    }

    /**
     * Takes the given file path as the new backgroundUrl and submits like saveStyle; because
     * bgType can be 2 here, backgroundKey then carries that path.
     */
    override fun showError(filePath: String) {
        backgroundUrl = filePath
        styleString =
            "$colorHex," + Integer.toString(alpha, 16) + "," + backgroundUrl
        val backgroundKey = if (bgType == 2) backgroundUrl else ""
        device?.let { subDevice ->
            getHomGarActivity(this)?.runOnUiThread {
                val cloneDevice = subDevice.copy()
                if (cloneDevice.needComplete021Param()) {
                    cloneDevice.complete021Param()
                }
                presenter.createPendingTransaction(
                    Business.mHome?.hid ?: "",
                    mainDevice?.iotId ?: "",
                    styleString,
                    subDevice,
                    backgroundKey,
                    cloneDevice.param
                )
            }
        }
    }

    /**
     * Re-reads both devices from Business and finishes the activity if either is missing;
     * savedStyle and the parsed style fields are left untouched.
     */
    fun reloadDevices() {
        mainDevice = Business.getMainDevice(MID)
        if (mainDevice == null) {
            getHomGarActivity(this)?.finish()
            return
        }
        device = Business.getSubDevice(MID, addr)
        if (device == null) {
            getHomGarActivity(this)?.finish()
        }
    }

    /**
     * The baseline defaults FFFFFF, 100 and "" match the field defaults, so a device with no
     * stored style reports no change until the user edits something.
     */
    fun hasChanges(): Boolean {
        var oldStyle = "FFFFFF"
        var oldAlpha = 100
        var oldBg = ""
        // Parsing mirrors onCreate. Example: "00FF00,32" gives oldStyle 00FF00, oldAlpha 0x32 = 50
        // and oldBg "". A first part that is not six characters leaves all three defaults.
        if (savedStyle.isNotEmpty() && savedStyle.split(",")[0].length == 6) {
            val old = savedStyle.split(",")
            try {
                Color.parseColor("#" + old[0])
                oldStyle = old[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                if (old.size > 1) {
                    oldAlpha = old[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (old.size > 2) {
                oldBg = old[2]
            }
        }
        // bgType 2 always counts as a change, since a picked local file has no stored key to
        // compare.
        return oldStyle != colorHex ||
                oldBg != backgroundUrl ||
                oldAlpha != alpha || bgType == 2
    }

    fun applyStyle() {
        // reloadDevices may finish the activity, but the preview is still redrawn afterwards.
        reloadDevices()
        // Color.parseColor throws IllegalArgumentException if colorHex is not a valid colour.
        val textColor = Color.parseColor("#$colorHex")
        tvBigTemp.setTextColor(textColor)
        tvSmallTemp.setTextColor(textColor)
        tvTempUnit.setTextColor(textColor)
        tvBigLight.setTextColor(textColor)
        tvLightUnit.setTextColor(textColor)
        tvBigRH.setTextColor(textColor)
        tvRHUnit.setTextColor(textColor)
        // SRC_IN keeps each icon's shape while filling it with the text colour.
        ivTemp.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        ivHumidity.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        ivLight.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)

        if (bgType == 1) {
            // With no background key, the default card drawable is used and the transparency
            // button is hidden, since there is no image to fade.
            if (backgroundUrl.isEmpty()) {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent.visibility = View.GONE
            } else {
                btnTransparent.visibility = View.VISIBLE
                Glide.with(this)
                    .asBitmap()
                    .checkLoad(backgroundUrl)
                    .into(object : BitmapTarget<Bitmap>() {
                        // Pipeline: apply alpha to the loaded image, lay the mask over it, and set
                        // the result as the card background; the mask and alpha bitmaps are
                        // recycled after the overlaid bitmap is built.
                        override fun onResourceReady(bitmap: Bitmap) {
                            val alphaBitmap = BitmapUtils.setBitmapAlpha(bitmap, alpha)
                            val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val overlaidBitmap = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                            llContent.background = BitmapDrawable(resources, overlaidBitmap)
                            maskBitmap.recycle()
                            alphaBitmap.recycle()
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        } else {
            // Any bgType other than 1 loads the local file at localImagePath, through the same
            // alpha-and-mask pipeline.
            btnTransparent.visibility = View.VISIBLE
            Glide.with(this).asBitmap().load(File(localImagePath))
                .into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(bitmap: Bitmap) {
                        val alphaBitmap = BitmapUtils.setBitmapAlpha(bitmap, alpha)
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val overlaidBitmap = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                        llContent.background = BitmapDrawable(resources, overlaidBitmap)
                        maskBitmap.recycle()
                        alphaBitmap.recycle()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "MID" becomes ""; a missing device then finishes the activity and returns
        // before any style is parsed.
        MID = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(MID)
        if (mainDevice == null) {
            getHomGarActivity(this)?.finish()
            return
        }
        device = Business.getSubDevice(MID, addr)
        if (device == null) {
            getHomGarActivity(this)?.finish()
            return
        }
        savedStyle = device?.style ?: ""
        styleString = savedStyle
        // Example: "FFFFFF,64,key" gives colorHex FFFFFF, alpha 100 and backgroundUrl "key". An
        // invalid colour or alpha is logged and keeps its default; a first part that is not six
        // characters skips all three.
        if (savedStyle.isNotEmpty()) {
            val old = styleString.split(",")
            if (old[0].length == 6) {
                try {
                    Color.parseColor("#" + old[0])
                    colorHex = old[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色值错误")
                }
                try {
                    if (old.size > 1) {
                        alpha = old[1].toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, "透明度值错误")
                }
                if (old.size > 2) {
                    backgroundUrl = old[2]
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after returning from child screens as well, so re-attaching the view and calling
        // applyStyle refreshes the preview with any newly picked values.
        presenter.mView = this
        tvPreViewTitle.text = StringResources.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvHistory.text = StringResources.getText(StringKey.SENSOR_HISTORY_RECORD)
        applyStyle()
    }

    /**
     * onRetry leaves this screen rather than retrying.
     */
    override fun onRetry() {
        popBackStack()
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_second_sensor_style
    }
}
