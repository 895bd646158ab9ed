/*
 * Shows a preview of a sub-device's display style and lets the user edit its text color,
 * background transparency and background image. onCreate reads the stored style string "<color
 * hex>,<transparency hex>,<background url>" into fields, and initViews fills the layout with fixed
 * sample readings. applyStyle then tints the views and rebuilds the background from those fields;
 * it runs on every resume and after each background-change event from the event bus. Saving goes
 * through SubDeviceStylePresenter: a URL background sends the style at once, while a local file is
 * uploaded first and showError finishes the send. Leaving with unsaved edits asks whether to save
 * or discard.
 */
package com.lorrotor.homgar.ui.fragment.device.HTP115FRF

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import androidx.constraintlayout.widget.ConstraintLayout
import listener.bindClick
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.device.mvp.MessageView
import app.device.SubDeviceStylePresenter
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment.HourSpan
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment.MinuteSpan
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment.SecondSpan
import theme.ThemeColors
import app.text.BitmapUtils
import app.text.TextManager
import app.text.Logger
import text.StringKey
import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
/**
 * Acts as the presenter's MessageView, so upload results arrive in showError and the finished
 * style save leads to onRetry.
 */
class HTP115FRFStyleFragment : BaseMvpFragment<SubDeviceStylePresenter>(), MessageView {
    /**
     * MID and addr come from the arguments and identify the device; dealMsg also compares them to
     * filter background events.
     */
    private var mid = ""
    private var deviceAddress = 0

    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null

    private lateinit var topbar: RelativeLayout
    private lateinit var llContent: LinearLayout
    private lateinit var btnPreViewBack: ImageButton
    private lateinit var tvPreViewTitle: TextView
    private lateinit var btnPreViewSave: ImageButton

    private lateinit var remainTimeView: ConstraintLayout
    private lateinit var ivWateringStatus: ImageView
    private lateinit var tvRemainTime: TextView
    private lateinit var tvRemainWatering: TextView
    private lateinit var nextPlanView: ConstraintLayout
    private lateinit var tvNextWork: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvAmPm: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDay: TextView
    private lateinit var ivDevice: ImageView
    private lateinit var tvDeviceStatus: TextView

    private lateinit var btnTextColor: ImageButton
    private lateinit var btnTransparent: ImageButton
    private lateinit var btnBackground: ImageButton

    private lateinit var ivDisable: ImageView
    private lateinit var ivStatusSolar: ImageView
    private lateinit var ivStatusPower: ImageView
    private lateinit var ivStatusNoWater: ImageView
    private lateinit var tvTemperature: TextView
    private lateinit var tvHumidity: TextView
    private lateinit var btnPlan: Button
    private lateinit var btnContinuous: Button
    private lateinit var bgRing: ImageView

    /**
     * Built only when saving, from textColor, transparency in hex and backgroundUrl.
     */
    private var styleValue = ""

    /**
     * Snapshot of the device's stored style; hasStyleChanged compares the current fields against
     * it.
     */
    private var originalStyle = ""
    private var backgroundUrl = ""
    private var backgroundFilePath = ""
    /**
     * 1 means backgroundUrl holds a remote image; 2 means backgroundFilePath holds a local file
     * that has to be uploaded before saving.
     */
    private var backgroundType = 1
    /**
     * Hex color without the leading '#'. The '#' is added wherever it is parsed, so "FFFFFF"
     * becomes "#FFFFFF".
     */
    var textColor = "FFFFFF"
    /**
     * Alpha value handed to BitmapUtils.setBitmapAlpha. It is stored in the style as hex, so 100
     * is written as "64".
     */
    var transparency = 100

    /**
     * Replaced completely by each matching CHANGE_DEVICE_BG event.
     */
    private val backgroundList = arrayListOf<BackgroundBean>()

    /**
     * Started in initViews and tinted with the text color in applyStyle.
     */
    private lateinit var irrigationAnimDrawable: AnimationDrawable

    // Sample values shown in the style preview
    private val sampleCelsiusTemperature = 18.5f
    private val sampleFahrenheitTemperature = 65.3f
    private val sampleHumidity = 65
    /**
     * 1799 seconds is rendered as 00:29:59 by initViews.
     */
    private val sampleRemainSeconds = 1799

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both arguments default when missing: "" for MID and 0 for addr.
        mid = requireArguments().getString("MID", "")
        deviceAddress = requireArguments().getInt("addr")

        mainDevice = Business.getMainDevice(mid)
        // When the device can't be found, the hosting activity is finished and parsing is skipped,
        // so the style fields keep their defaults.
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        subDevice = Business.getSubDevice(mid, deviceAddress) ?: run {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        // A null style is treated as empty, which keeps every default: white text, transparency
        // 100, no background URL.
        originalStyle = subDevice?.style ?: ""
        styleValue = originalStyle

        // Style format: "<text color hex>,<transparency hex>,<background url>"
        if (originalStyle.isNotEmpty()) {
            val styles = originalStyle.split(",").toTypedArray()
            // Each field is read on its own; a field that fails to parse keeps its default.
            if (styles.isNotEmpty()) {
                try {
                    // Used only as a check: if the value is not a valid color, parseColor throws
                    // and textColor stays "FFFFFF".
                    Color.parseColor("#${styles[0]}")
                    textColor = styles[0]
                } catch (e: IllegalArgumentException) {
                    Logger.error(TAG, "字体颜色值错误")
                }

                try {
                    if (styles.size > 1) {
                        // The transparency field is hex, so "64" gives 100 and "ff" gives 255.
                        transparency = styles[1].toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.error(TAG, "透明度值错误")
                }

                if (styles.size > 2) {
                    backgroundUrl = styles[2]
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_htp115frf_style
    }

    override fun initViews() {
        // The presenter is created here, before any click can reach saveStyle, and is attached to
        // this view again in onResume.
        mPresenter = SubDeviceStylePresenter()
        getPresenter().view = this

        topbar = requireView().findViewById(R.id.topbar)
        llContent = requireView().findViewById(R.id.llContent)
        btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        tvPreViewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        btnPreViewSave = requireView().findViewById(R.id.btnPreViewSave)

        val clStatus = requireView().findViewById<ConstraintLayout>(R.id.clStatus)
        remainTimeView = requireView().findViewById(R.id.remainTimeView)

        ivWateringStatus = requireView().findViewById(R.id.ivWateringStatus)
        tvRemainTime = requireView().findViewById(R.id.tvRemainTime)
        tvRemainWatering = requireView().findViewById(R.id.tvRemainWatering)
        nextPlanView = requireView().findViewById(R.id.nextPlanView)
        tvNextWork = requireView().findViewById(R.id.tvNextWork)
        tvTime = requireView().findViewById(R.id.tvTime)
        tvAmPm = requireView().findViewById(R.id.tvAmPm)
        tvDate = requireView().findViewById(R.id.tvDate)
        tvDay = requireView().findViewById(R.id.tvDay)
        ivDevice = requireView().findViewById(R.id.ivDevice)
        tvDeviceStatus = requireView().findViewById(R.id.tvDeviceStatus)
        btnTextColor = requireView().findViewById(R.id.btnTextColor)
        btnBackground = requireView().findViewById(R.id.btnBackground)
        btnTransparent = requireView().findViewById(R.id.btnTransparent)
        ivDisable = requireView().findViewById(R.id.ivDisable)
        ivStatusSolar = requireView().findViewById(R.id.ivStatusSolar)
        ivStatusPower = requireView().findViewById(R.id.ivStatusPower)
        ivStatusNoWater = requireView().findViewById(R.id.ivStatusNoWater)
        tvTemperature = requireView().findViewById(R.id.tvTemperature)
        tvHumidity = requireView().findViewById(R.id.tvHumidity)
        btnPlan = requireView().findViewById(R.id.btnPlan)
        btnContinuous = requireView().findViewById(R.id.btnContinuous)
        bgRing = requireView().findViewById(R.id.bgRing)

        // A model code of 0 is used when there is no sub-device. The device image falls back to
        // the default placeholder while loading.
        val deviceInfo =
            GlobalModelUtils.findModelByModelCode(subDevice?.modelCode ?: 0)
        com.bumptech.glide.Glide.with(this)
            .checkLoad(deviceInfo?.imageUrl)
            .placeholder(R.mipmap.img_device_default)
            .into(ivDevice)

        tvNextWork.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_NEXT_IRRIGATION_TIME)
        tvRemainWatering.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_REMAIN_WATERING_TIME)
        btnContinuous.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_IRRIGATION)
        btnPlan.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_PLAN)
        tvPreViewTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)

        // Unselected uses the plain mipmap and selected uses the themed copy. initViews selects
        // the button, so the preview shows the themed state.
        val drawable = StateListDrawable()

        drawable.addState(
            intArrayOf(-android.R.attr.state_selected),
            getFragmentContext().getDrawable(R.mipmap.btn_continuous)
        )

        drawable.addState(
            intArrayOf(android.R.attr.state_selected),
            ThemeColors.getThemedDrawable(getFragmentContext(), R.mipmap.btn_continuous)
        )

        // setCompoundDrawables uses the drawable's existing bounds, so they are set here from its
        // intrinsic minimum size.
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        btnContinuous.setCompoundDrawables(null, drawable, null, null)

        irrigationAnimDrawable =
            getResources().getDrawable(R.drawable.bg_watering_irrigation) as AnimationDrawable
        ivWateringStatus.setImageDrawable(irrigationAnimDrawable)
        irrigationAnimDrawable.start()

        // The preview is fixed in the watering state: the remaining-time block is shown and the
        // next-plan block is hidden.
        nextPlanView.visibility = View.GONE
        remainTimeView.visibility = View.VISIBLE

        topbar.visibility = View.INVISIBLE

        tvHumidity.text = "${sampleHumidity}%"

        // A temperatureUnit of 1 selects Fahrenheit. Any other value, including a null mHome,
        // gives Celsius, for example "18.5" followed by the Celsius unit.
        val unitStr = if (Business.mHome?.temperatureUnit == 1) {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }
        tvTemperature.text = if (Business.mHome?.temperatureUnit == 1) {
            "${sampleFahrenheitTemperature}$unitStr"
        } else {
            "${sampleCelsiusTemperature}$unitStr"
        }

        // Splits the sample into h:m:s. 1799 % 60 = 59 seconds, 1799 / 60 = 29, 29 % 60 = 29
        // minutes, and 29 / 60 = 0 hours.
        val totalSeconds = sampleRemainSeconds
        val seconds = totalSeconds % 60
        var number = totalSeconds / 60
        val minutes = number % 60
        number /= 60
        val hours = number

        // Each part is padded to two digits, so the example text is "00:29:59".
        val secondsText = if (seconds < 10) "0$seconds" else "$seconds"
        val minutesText = if (minutes < 10) "0$minutes" else "$minutes"
        val hoursText = if (hours < 10) "0$hours" else "$hours"
        val spannableString = SpannableStringBuilder()

        spannableString.append("$hoursText:$minutesText:$secondsText")

        // The spans cover fixed ranges (0–2, 3–5, 6–8), which line up with the digit pairs only
        // while the hours fit in two characters.
        spannableString.setSpan(HourSpan(getFragmentContext()), 0, 2, 0)
        spannableString.setSpan(MinuteSpan(getFragmentContext()), 3, 5, 0)
        spannableString.setSpan(SecondSpan(getFragmentContext()), 6, 8, 0)
        tvRemainTime.setText(spannableString, TextView.BufferType.SPANNABLE)

        ivStatusPower.visibility = View.INVISIBLE
        ivStatusNoWater.visibility = View.INVISIBLE
        // Power and no-water icons are hidden, and the solar icon is drawn in flat grey.
        ivStatusSolar.setColorFilter(
            getResources().getColor(R.color.color_808080),
            PorterDuff.Mode.SRC_IN
        )

        btnContinuous.isSelected = true
    }

    override fun bindClickListeners() {
        btnPreViewBack.bindClick {
            // Unsaved changes prompt a save-or-discard choice; otherwise popBackStack() is called directly.
            if (hasStyleChanged()) {
                val builder = HintDialog.DialogBuilder(getFragmentContext())
                builder.setContent(TextManager.TextLookup.getText(StringKey.SAVE_HINT))
                builder.setNegativeButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    HTP115FRFDiscardListener(this)
                )
                builder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT),
                    HTP115FRFSaveListener(this)
                )
                builder.create().show()
            } else {
                popBackStack()
            }
        }

        btnPreViewSave.bindClick {
            saveStyle(this)
        }

        btnTextColor.bindClick {
            val builder = ColorDiyDialog.DialogBuilder(getFragmentContext())
            builder.setColorText(textColor)
            builder.setColorChangeListener(HTP115FRFTextColorListener(this@HTP115FRFStyleFragment))
            builder.dialog.show()
        }

        btnTransparent.bindClick {
            val builder = TransparentSetDialog.DialogBuilder(getFragmentContext())
            builder.setProgress(transparency)
            builder.setOnProgressListener(HTP115FRFTransparencyListener(this@HTP115FRFStyleFragment))
            builder.dialog.show()
        }

        btnBackground.bindClick {
            val args = Bundle()
            args.putString("MID", mid)
            args.putInt("addr", deviceAddress)
            // The target carries TAG, the same value dealMsg checks on CHANGE_DEVICE_BG events
            // before applying a new background.
            args.putString("target", TAG)
            startFragment(BackgroundSelectFragment().apply {
                arguments = args
            })
        }
    }

    /**
     * Reloads both devices from Business so later reads use current data. If either one is gone,
     * the activity is finished.
     */
    private fun refreshDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        subDevice = Business.getSubDevice(mid, deviceAddress) ?: run {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
    }

    /**
     * Parses originalStyle again with the same defaults and rules as onCreate, then compares each
     * field with the edited values.
     */
    private fun hasStyleChanged(): Boolean {
        var originalTextColor = "FFFFFF"
        var originalTransparency = 100
        var originalBgUrl = ""
        if (originalStyle.isNotEmpty()) {
            val styles = originalStyle.split(",").toTypedArray()
            try {
                Color.parseColor("#${styles[0]}")
                originalTextColor = styles[0]
            } catch (e: IllegalArgumentException) {
                Logger.error(TAG, "字体颜色错误")
            }

            try {
                if (styles.size > 1) {
                    originalTransparency = styles[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.error(TAG, "透明度值错误")
            }

            if (styles.size > 2) {
                originalBgUrl = styles[2]
            }
        }

        // A local-file background (type 2) always counts as a change, even when the URL fields
        // match.
        return originalTextColor != textColor || originalBgUrl != backgroundUrl || originalTransparency != transparency || backgroundType == 2
    }

    /**
     * Takes the fragment as a parameter, so the dialog listeners can call it too. With nothing
     * changed, it just calls popBackStack().
     */
    fun saveStyle(fragment: HTP115FRFStyleFragment) {
        if (fragment.hasStyleChanged()) {
            // A local file is uploaded first. showError then receives a path, stores it
            // as backgroundUrl and sends the style.
            if (fragment.backgroundType == 2) {
                fragment.getPresenter().uploadFile(fragment.backgroundFilePath)
            } else {
                // The transparency is written back in hex. For example, textColor "FFFFFF",
                // transparency 100 and url u give "FFFFFF,64,u".
                fragment.styleValue =
                    "${fragment.textColor},${fragment.transparency.toString(16)},${fragment.backgroundUrl}"

                val customizeStyle = if (fragment.backgroundType == 2) {
                    fragment.backgroundUrl
                } else {
                    ""
                }

                // The transaction is sent only when a sub-device is loaded; inside run, this is
                // that sub-device.
                fragment.subDevice?.run {
                    fragment.getPresenter().createPendingTransaction(
                        Business.mHome?.hid ?: "",
                        fragment.mainDevice?.iotId ?: "",
                        fragment.styleValue,
                        this,
                        customizeStyle
                    )
                }
            }
        } else fragment.popBackStack()
    }

    /**
     * Called from onResume and after each background event. It reloads the devices and then
     * recolors every preview element with textColor.
     */
    fun applyStyle() {
        refreshDevices()

        // Throws if textColor is not a valid hex color; every tint below depends on this parsed
        // value.
        val textTypeFace = Color.parseColor("#$textColor")

        // Each icon is tinted with SRC_IN, which keeps its shape and replaces its colors with the
        // text color. The bounds are set because setCompoundDrawables needs them.
        val leftDrawable = getFragmentContext().resources.getDrawable(R.mipmap.img_soil_moisture)
        leftDrawable.colorFilter =
            PorterDuffColorFilter(Color.parseColor("#$textColor"), PorterDuff.Mode.SRC_IN)
        leftDrawable.setBounds(
            0,
            0,
            leftDrawable.minimumWidth,
            leftDrawable.minimumHeight
        )
        tvHumidity.setCompoundDrawables(leftDrawable, null, null, null)

        val leftDrawable2 = getFragmentContext().resources.getDrawable(R.mipmap.img_soil_temperature)
        leftDrawable2.colorFilter =
            PorterDuffColorFilter(Color.parseColor("#$textColor"), PorterDuff.Mode.SRC_IN)
        leftDrawable2.setBounds(
            0,
            0,
            leftDrawable2.minimumWidth,
            leftDrawable2.minimumHeight
        )
        tvTemperature.setCompoundDrawables(leftDrawable2, null, null, null)

        tvTemperature.setTextColor(textTypeFace)
        tvHumidity.setTextColor(textTypeFace)

        tvRemainTime.setTextColor(textTypeFace)
        tvRemainWatering.setTextColor(textTypeFace)
        tvNextWork.setTextColor(textTypeFace)

        tvTime.setTextColor(textTypeFace)
        tvAmPm.setTextColor(textTypeFace)
        tvDate.setTextColor(textTypeFace)
        tvDay.setTextColor(textTypeFace)
        tvDeviceStatus.setTextColor(textTypeFace)

        irrigationAnimDrawable.colorFilter =
            PorterDuffColorFilter(textTypeFace, PorterDuff.Mode.SRC_IN)

        bgRing.setColorFilter(textTypeFace, PorterDuff.Mode.SRC_IN)
        ivDisable.setColorFilter(textTypeFace, PorterDuff.Mode.SRC_IN)
        ivDevice.setColorFilter(textTypeFace, PorterDuff.Mode.SRC_IN)

        // With a URL background and an empty URL, the default shape is used. The transparency
        // button is hidden because there is no image to fade.
        if (backgroundType == 1) {
            if (backgroundUrl.isEmpty()) {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent.visibility = View.GONE
            } else {
                btnTransparent.visibility = View.VISIBLE
                com.bumptech.glide.Glide.with(this)
                    .asBitmap()
                    .checkLoad(backgroundUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        // Applies the transparency to the loaded image and overlays the mask, then
                        // keeps the merged bitmap as the background. The faded bitmap and the mask
                        // are recycled afterwards.
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            val bitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                            val maskBitmap =
                                BitmapFactory.decodeResource(getResources(), R.mipmap.img_bg_mask)
                            val mergedBitmap = BitmapUtils.overlayBitmap(bitmap, maskBitmap)
                            llContent.background = BitmapDrawable(getResources(), mergedBitmap)
                            maskBitmap.recycle()
                            bitmap.recycle()
                        }

                        // Nothing is cleared here, so the last background stays in place.
                        override fun onLoadCleared(drawable: Drawable?) {}
                    })
            }
        } else {
            // Type 2 loads the local file at backgroundFilePath and uses the same fade-and-mask
            // steps as the URL branch.
            btnTransparent.visibility = View.VISIBLE
            getFragmentContext().let {
                com.bumptech.glide.Glide
                    .with(this@HTP115FRFStyleFragment)
                    .asBitmap()
                    .load(File(backgroundFilePath))
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            val bitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                            val maskBitmap =
                                BitmapFactory.decodeResource(getResources(), R.mipmap.img_bg_mask)
                            val mergedBitmap = BitmapUtils.overlayBitmap(bitmap, maskBitmap)
                            llContent.background = BitmapDrawable(getResources(), mergedBitmap)
                            maskBitmap.recycle()
                            bitmap.recycle()
                        }

                        override fun onLoadCleared(drawable: Drawable?) {}
                    })
            }
        }
    }

    /**
     * Tells the settings fragment, through the event bus, that the style changed, and then calls
     * popBackStack().
     */
    override fun onRetry() {
        val eventMsg = EventMsg()
        // The target is a fixed string rather than TAG, so only a subscriber that checks for this
        // name will react.
        eventMsg.target = "HTP115FRFSettingsFragment"
        eventMsg.action = Action.UPDATE_DEVICE_STYLE
        EventBus.getDefault().post(eventMsg)
        popBackStack()
    }

    /**
     * Handles two kinds of messages: background choices with mode "single", and home refreshes for
     * every other mode.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.mode == "single") {
            if (
                msg.target == TAG &&
                msg.action == Action.CHANGE_DEVICE_BG
            ) {
                val mid: String = msg.data1 as String
                val address: Int = msg.data2 as Int
                val filePathOrId = msg.data3 as String
                // Events for another device are ignored, even when their target and action match.
                if (mid == this.mid && address == deviceAddress) {
                    // data4 picks the background kind. data3 is stored as the URL for 1 or as the
                    // file path for 2; any other value stores neither.
                    backgroundType = msg.data4 as Int
                    if (backgroundType == 1) {
                        backgroundUrl = filePathOrId
                    } else if (backgroundType == 2) {
                        backgroundFilePath = filePathOrId
                    }

                    backgroundList.clear()
                    backgroundList += msg.data5 as ArrayList<BackgroundBean>
                    // Redraws the preview at once, so the chosen background shows before saving.
                    applyStyle()
                }
            }
        } else {
            if (
                msg.action == Action.UPDATE_HOME_FRAGMENT
            ) {
                // Only the device references are refreshed here; the preview is not redrawn until
                // the next applyStyle.
                refreshDevices()
            }
        }
    }

    /**
     * Called by the presenter with the uploaded file's path. That path becomes backgroundUrl and
     * is part of the style that is sent.
     */
    override fun showError(filePath: String) {
        backgroundUrl = filePath
        styleValue =
            "$textColor,${transparency.toString(16)},$backgroundUrl"

        // Here the path is also sent as customizeStyle when the background came from a local file.
        val customizeStyle = if (backgroundType == 2) backgroundUrl else ""
        subDevice?.run {
            // The update is posted to the UI thread. If ReactViewUtils.getHomGarActivity yields null, nothing is sent.
            ReactViewUtils.getHomGarActivity(this@HTP115FRFStyleFragment)?.runOnUiThread {
                getPresenter().createPendingTransaction(
                    Business.mHome?.hid ?: "",
                    mainDevice?.iotId ?: "",
                    styleValue,
                    this,
                    customizeStyle
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The view is attached to the presenter again on each resume, and the preview is redrawn
        // from the current fields.
        getPresenter().view = this
        applyStyle()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // For key code 4, the same save-or-discard prompt as btnPreViewBack is shown, and true is
        // returned so the key is consumed. Other keys return false.
        if (keyCode == 4) {
            if (hasStyleChanged()) {
                val builder = HintDialog.DialogBuilder(getFragmentContext())
                builder.setContent(TextManager.TextLookup.getText(StringKey.SAVE_HINT))
                builder.setNegativeButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    { dialog ->
                        dialog.dismiss()
                        // Discarding leaves the stored style as it was and calls popBackStack()
                        // without sending anything.
                        popBackStack()
                    }
                )
                builder.setPositiveButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT),
                    { dialog ->
                        saveStyle(this)
                    }
                )
                builder.create().show()
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
