/*
 * Lets the user preview and edit one sub-device's panel style: text and icon colour, background
 * transparency and background image. onCreate finds the main and sub device from the "MID" and
 * "addr" arguments and parses the stored style into colorHex, transparency and backgroundPath.
 * initViews fills the preview with fixed sample readings, and refreshStyleUi repaints it whenever
 * a dialog callback or a background-change event updates those fields. Save either uploads a
 * custom image through the presenter and then saves in onUploadSuccess, or saves the style string
 * directly. Leaving with unsaved changes first asks the user to confirm discarding them.
 */
package com.lorrotor.homgar.ui.fragment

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

import androidx.constraintlayout.widget.ConstraintLayout

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog
import com.bumptech.glide.Glide

import java.io.File

import app.ui.ClickBinder
import common.ActivityUtils
import events.ImageLoader
import contract.StyleView
import helper.BundleUtils
import app.util.ColorUtils
import app.dialog.MiscUtils
import app.util.ViewUtils
import org.greenrobot.eventbus.Subscribe
import app.image.BitmapTarget
import presenter.SubDevicePanelStylePresenter
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment.HourSpan
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment.MinuteSpan
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment.SecondSpan
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt
import app.helpers.TransformUtils

class HTP115FRFStyleFragment : BaseMvpFragment<SubDevicePanelStylePresenter>(), StyleView {
    private var deviceId: String = ""
    private var deviceAddress: Int = 0
    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null
    /**
     * Working copy of the style string; after parsing it is only rewritten when saving.
     */
    private var styleString: String = ""
    /**
     * Style as loaded from the sub-device; isStyleChanged and selectInitialBackground compare
     * against it.
     */
    private var originalStyle: String = ""
    private var backgroundPath: String = ""
    /**
     * Local file path of a user-picked image, set only by a CHANGE_DEVICE_BG event with type 2 and
     * uploaded on save.
     */
    private var customBackgroundPath: String = ""
    private var backgroundType = 1 // 1=预设, 2=自定义
    private var colorHex: String = "FFFFFF"
    /**
     * Kept as an int but written into the style string in base 16, so the default 100 is stored as
     * "64".
     */
    private var transparency: Int = 100
    /**
     * Filled only from the CHANGE_DEVICE_BG event; stays empty until the background picker has
     * reported back.
     */
    private val backgroundList = ArrayList<BackgroundBean>()
    private lateinit var irrigationAnimDrawable: AnimationDrawable
    private lateinit var llContent: LinearLayout
    private lateinit var topbar: RelativeLayout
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
    private lateinit var ivDisable: ImageView
    private lateinit var ivStatusSolar: ImageView
    private lateinit var ivStatusPower: ImageView
    private lateinit var ivStatusNoWater: ImageView
    private lateinit var tvTemperature: TextView
    private lateinit var tvHumidity: TextView
    private lateinit var btnPlan: Button
    private lateinit var btnContinuous: Button
    private lateinit var bgRing: ImageView
    private lateinit var btnTextColor: ImageButton
    private lateinit var btnTransparent: ImageButton
    private lateinit var btnBackground: ImageButton

    /**
     * Fixed sample readings shown in the preview, not live device data.
     */
    private val humidityValue = 65
    private val celsiusValue = 18.5f
    private val fahrenheitValue = 65.3f
    /**
     * 1799 seconds, rendered by initViews as "00:29:59".
     */
    private val remainSeconds = 1800 - 1

    /**
     * Either device missing closes the host activity and skips style parsing, so the fields keep
     * their defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val midFromArguments = requireArguments().getString("MID", "")
        deviceId = midFromArguments
        deviceAddress = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(midFromArguments)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, deviceAddress)
        if (subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        originalStyle = subDevice?.style ?: ""
        styleString = originalStyle
        // Style format: color,transparency (hex),background path
        if (styleString.isNotEmpty()) {
            // Example: "FF0000,64,img/a.png" gives colorHex FF0000, transparency 0x64 = 100 and
            // backgroundPath "img/a.png". Fields left out keep their defaults.
            val parts = styleString.split(",")
            // The colour is only read when the first field is exactly six characters; transparency
            // and background are read either way.
            if (parts[0].length == 6) {
                try {
                    // Only used for its exception, so an invalid hex value never replaces the
                    // default colour.
                    Color.parseColor("#${parts[0]}")
                    colorHex = parts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(target, "字体颜色值错误")
                }
            }
            try {
                if (parts.size > 1) {
                    transparency = parts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(target, "透明度值错误")
            }
            if (parts.size > 2) {
                backgroundPath = parts[2]
            }
        }
    }

    /**
     * refreshStyleUi writes to the lateinit views, so initViews must have run before this point.
     * Re-assigning mView also reattaches the presenter after the fragment comes back from the
     * background picker.
     */
    override fun onResume() {
        super.onResume()
        presenter().mView = this
        refreshStyleUi()
    }

    override fun initViews() {
        // The presenter is created here, so presenter() must not be called before initViews.
        mPresenter = SubDevicePanelStylePresenter()
        presenter().mView = this
        topbar = requireView().findViewById(R.id.topbar)
        llContent = requireView().findViewById(R.id.llContent)
        btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        tvPreViewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        btnPreViewSave = requireView().findViewById(R.id.btnPreViewSave)
        requireView().findViewById<ConstraintLayout>(R.id.clStatus)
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
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.CONTROLLER_NEXT_IRRIGATION_TIME, tvNextWork)
        tvRemainWatering.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_REMAIN_WATERING_TIME)
        btnContinuous.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_IRRIGATION)
        btnPlan.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_PLAN)
        tvPreViewTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        // The continuous button shows one icon when unselected and another when selected. It is
        // set selected at the end of initViews.
        val stateListDrawable = StateListDrawable()
        stateListDrawable.addState(
            intArrayOf(-android.R.attr.state_selected),
            hostContext().getDrawable(R.mipmap.btn_continuous)
        )
        stateListDrawable.addState(
            intArrayOf(android.R.attr.state_selected),
            compat.ColorUtils.getDrawable(hostContext(), R.mipmap.btn_continuous_selected)
        )
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds have to be set
        // first or nothing appears.
        stateListDrawable.setBounds(0, 0, stateListDrawable.minimumWidth, stateListDrawable.minimumHeight)
        btnContinuous.setCompoundDrawables(null, stateListDrawable, null, null)
        irrigationAnimDrawable = resources.getDrawable(R.drawable.bg_watering_irrigation) as AnimationDrawable
        ivWateringStatus.setImageDrawable(irrigationAnimDrawable)
        irrigationAnimDrawable.start()
        nextPlanView.visibility = View.GONE
        remainTimeView.visibility = View.VISIBLE
        // INVISIBLE hides the top bar but still reserves its space in the layout.
        topbar.visibility = View.INVISIBLE
        tvHumidity.text = "$humidityValue%"
        // temperatureUnit 1 selects Fahrenheit. Any other value, or no home at all, falls back to
        // Celsius and the Celsius sample value.
        val temperatureUnit = if (Business.mHome?.temperatureUnit == 1)
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        else
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        tvTemperature.text = if (Business.mHome?.temperatureUnit == 1)
            ImageLoader.buildText(StringBuilder(), fahrenheitValue, temperatureUnit)
        else
            ImageLoader.buildText(StringBuilder(), celsiusValue, temperatureUnit)
        // Sample remaining time shown as hh:mm:ss
        val remSec = remainSeconds % 60
        // With 1799: seconds 1799 % 60 = 59, minutes 29 % 60 = 29, hours 29 / 60 = 0.
        val remMin = (remainSeconds / 60) % 60
        val remHour = (remainSeconds / 60) / 60
        // Values under ten go through ImageLoader.joinChar with '0' so that each field takes two
        // characters.
        val sec = if (remSec < 10) "${ImageLoader.joinChar('0', remSec)}" else "$remSec"
        val min = if (remMin < 10) "${ImageLoader.joinChar('0', remMin)}" else "$remMin"
        val hour = if (remHour < 10) "${ImageLoader.joinChar('0', remHour)}" else "$remHour"
        val builder = SpannableStringBuilder()
        val hourSpan = HourSpan(hostContext())
        val minuteSpan = MinuteSpan(hostContext())
        val secondSpan = SecondSpan(hostContext())
        builder.append("$hour:$min:$sec")
        // The span ranges are fixed offsets that assume the "hh:mm:ss" layout: 0–2 hours, 3–5
        // minutes, 6–8 seconds.
        builder.setSpan(hourSpan, 0, 2, 0)
        builder.setSpan(minuteSpan, 3, 5, 0)
        builder.setSpan(secondSpan, 6, 8, 0)
        tvRemainTime.setText(builder, TextView.BufferType.SPANNABLE)
        ivStatusPower.visibility = View.INVISIBLE
        ivStatusNoWater.visibility = View.INVISIBLE
        val grayColor = resources.getColor(R.color.color_808080)
        // SRC_IN keeps the icon's shape and replaces its colour, greying out the solar status.
        ivStatusSolar.setColorFilter(grayColor, PorterDuff.Mode.SRC_IN)
        btnContinuous.isSelected = true
    }

    /**
     * Fetches both devices again by the stored id and address, closing the host activity if either
     * has disappeared. It runs before every repaint and on UPDATE_HOME_FRAGMENT.
     */
    private fun reloadDevices() {
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, deviceAddress)
        if (subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
        }
    }

    /**
     * Returning true consumes the back key in both branches, so the host does no further handling.
     * Other keys return false and are passed on.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isStyleChanged()) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(hostContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, dialogBuilder)
                // Only the confirm button leaves the screen. Otherwise the dialog closes and the
                // edits are kept.
                dialogBuilder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                dialogBuilder.create().show()
            }
            return true
        }
        return false
    }

    override fun initClickListeners() {
        ClickBinder.bind(btnPreViewBack) {
            if (!isStyleChanged()) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(hostContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, dialogBuilder)
                dialogBuilder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                dialogBuilder.create().show()
            }
        }
        ClickBinder.bind(btnPreViewSave) {
            // A custom background has to be uploaded before it can be saved. In that case saving
            // continues in onUploadSuccess with the path the server returns.
            if (!isStyleChanged()) {
                popBackStack()
            } else if (backgroundType == 2) {
                presenter().uploadBackground(customBackgroundPath)
            } else {
                // Example: colorHex 00FF00 with transparency 80 and path "img/b.png" is saved as
                // "00FF00,50,img/b.png".
                val styleString = "$colorHex,${transparency.toString(16)},$backgroundPath"
                this.styleString = styleString
                // This branch only runs when backgroundType is not 2, so the last argument passed
                // to saveStyle is empty.
                val bgType = if (backgroundType == 2) backgroundPath else ""
                // Without a sub-device nothing is saved and the screen stays open.
                subDevice?.let {
                    presenter().saveStyle(it, Business.mHome?.hid ?: "", mainDevice?.iotId ?: "", this.styleString, bgType)
                }
            }
        }
        ClickBinder.bind(btnTextColor) {
            val dialogBuilder = ColorDiyDialog.DialogBuilder(hostContext())
            dialogBuilder.setColor(colorHex)
            // The new colour is shown in the preview right away but is only stored on save.
            dialogBuilder.setListener { color ->
                colorHex = color
                refreshStyleUi()
            }
            dialogBuilder.dialog.show()
        }
        ClickBinder.bind(btnTransparent) {
            val dialogBuilder = TransparentSetDialog.DialogBuilder(hostContext())
            dialogBuilder.setTransparency(transparency)
            dialogBuilder.setListener { value ->
                transparency = value
                refreshStyleUi()
            }
            dialogBuilder.dialog.show()
        }
        // The picker fragment gets this fragment's target. Its reply arrives through dealMsg,
        // which only accepts messages for that target.
        ClickBinder.bind(btnBackground) {
            val bundle = BundleUtils.newBundle(it, "it")
            bundle.putString("MID", deviceId)
            bundle.putInt("addr", deviceAddress)
            bundle.putString("target", target)
            val fragment = BackgroundSelectFragment()
            fragment.setArguments(bundle)
            startFragment(fragment)
        }
    }

    // Compares the current selection with the saved style.
    private fun isStyleChanged(): Boolean {
        var originalColor = "FFFFFF"
        var originalTransparency = 100
        var originalBg = ""
        if (originalStyle.isNotEmpty()) {
            val parts = originalStyle.split(",")
            try {
                Color.parseColor("#${parts[0]}")
                originalColor = parts[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(target, "字体颜色错误")
            }
            try {
                if (parts.size > 1) {
                    originalTransparency = parts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(target, "透明度值错误")
            }
            if (parts.size > 2) {
                originalBg = parts[2]
            }
        }
        return originalColor != colorHex || backgroundPath != originalBg || transparency != originalTransparency || backgroundType == 2
    }

    /**
     * backgroundList is empty until a CHANGE_DEVICE_BG event has arrived, so before that this
     * always pops the back stack.
     */
    override fun selectInitialBackground() {
        // Compares the saved background path against the current list. Only a non-empty saved path
        // missing from the list is passed to deleteBackground; every other case goes to
        // popBackStack().
        if (originalStyle.isNotEmpty() && backgroundList.isNotEmpty()) {
            val parts = originalStyle.split(",")
            if (parts.size > 2 && parts[2].isNotEmpty()) {
                val path = parts[2]
                var found = false
                for (bg in backgroundList) {
                    if (path == bg.filePath) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    presenter().deleteBackground(path)
                } else {
                    popBackStack()
                }
            } else {
                popBackStack()
            }
        } else {
            popBackStack()
        }
    }

    /**
     * filePath replaces backgroundPath, so the saved style holds the uploaded path rather than the
     * local file in customBackgroundPath. Because backgroundType is 2 here, that path is also
     * passed as the last saveStyle argument.
     */
    override fun onUploadSuccess(fileId: String, filePath: String) {
        backgroundPath = filePath
        styleString = "$colorHex,${transparency.toString(16)},$backgroundPath"
        val bgType = if (backgroundType == 2) backgroundPath else ""
        subDevice?.let {
            presenter().saveStyle(it, Business.mHome?.hid ?: "", mainDevice?.iotId ?: "", styleString, bgType)
        }
    }

    /**
     * Load and save failures both leave through popBackStack(), the same way an unchanged back press does.
     */
    override fun onLoadError() {
        popBackStack()
    }

    override fun onSaveError() {
        popBackStack()
    }

    /**
     * Handles messages from the event bus. "single" messages count only when they carry this
     * fragment's target. Every other message is checked for UPDATE_HOME_FRAGMENT.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (ViewUtils.isMsgType(msg, "msg", "single")) {
            if (msg.target == target) {
                val action = msg.action
                if (action == Action.CHANGE_DEVICE_BG) {
                    // data1–data5 carry the mid, address, path, background type and background
                    // list, so the casts depend on the sender filling them in that order.
                    val mid = msg.data1 as String
                    val addr = msg.data2 as Int
                    val path = msg.data3 as String
                    // Events for a different device are ignored.
                    if (mid == deviceId && addr == deviceAddress) {
                        backgroundType = msg.data4 as Int
                        // Type 1 stores a preset path and type 2 a local file path. For any other
                        // type the list is still replaced and the preview repainted, but no path
                        // is kept.
                        if (backgroundType == 1) {
                            backgroundPath = path
                        } else if (backgroundType == 2) {
                            customBackgroundPath = path
                        }
                        backgroundList.clear()
                        // The list is replaced rather than added to, so it only holds the latest
                        // event's backgrounds.
                        backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                        refreshStyleUi()
                    }
                }
            }
        } else {
            val action = msg.action
            if (action == Action.UPDATE_HOME_FRAGMENT) {
                reloadDevices()
            }
        }
    }

    /**
     * Repaints the preview from colorHex, transparency and the background fields. It calls
     * reloadDevices first, which can close the host activity.
     */
    private fun refreshStyleUi() {
        reloadDevices()
        // Builds "#" plus colorHex for the text colour. The icons below build the same colour
        // again.
        val textColor = BundleUtils.parseColor(StringBuilder().append('#'), colorHex)
        val humidityIcon = hostContext().resources.getDrawable(R.mipmap.img_soil_moisture)
        humidityIcon.setColorFilter(PorterDuffColorFilter(BundleUtils.parseColor(ColorUtils.newBuilder('#'), colorHex), PorterDuff.Mode.SRC_IN))
        humidityIcon.setBounds(0, 0, humidityIcon.minimumWidth, humidityIcon.minimumHeight)
        tvHumidity.setCompoundDrawables(humidityIcon, null, null, null)
        val temperatureIcon = hostContext().resources.getDrawable(R.mipmap.img_soil_temperature)
        temperatureIcon.setColorFilter(PorterDuffColorFilter(BundleUtils.parseColor(ColorUtils.newBuilder('#'), colorHex), PorterDuff.Mode.SRC_IN))
        temperatureIcon.setBounds(0, 0, temperatureIcon.minimumWidth, temperatureIcon.minimumHeight)
        tvTemperature.setCompoundDrawables(temperatureIcon, null, null, null)
        tvTemperature.setTextColor(textColor)
        tvHumidity.setTextColor(textColor)
        tvRemainTime.setTextColor(textColor)
        tvRemainWatering.setTextColor(textColor)
        tvNextWork.setTextColor(textColor)
        tvTime.setTextColor(textColor)
        tvAmPm.setTextColor(textColor)
        tvDate.setTextColor(textColor)
        tvDay.setTextColor(textColor)
        tvDeviceStatus.setTextColor(textColor)
        // The watering animation, ring, device image and disable image are all tinted with SRC_IN
        // in the text colour.
        irrigationAnimDrawable.setColorFilter(PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN))
        bgRing.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        ivDevice.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        ivDisable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        // Type 1 loads a preset image from the server. Any other type loads customBackgroundPath
        // from the local file system.
        if (backgroundType == 1) {
            // With no preset path, the default shape is used and the transparency button is
            // hidden, because transparency only applies to an image background.
            if (backgroundPath.isEmpty()) {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent.visibility = View.GONE
            } else {
                btnTransparent.visibility = View.VISIBLE
                // Glide.with(this) ties the request to this fragment's lifecycle. The custom-file
                // branch below does the same.
                val bitmapRequest = Glide.with(this).asBitmap()
                // The full URL is Business.IMAGE_URL followed by the stored path.
                ImageLoader.loadUrl(StringBuilder().append(Business.IMAGE_URL), backgroundPath, bitmapRequest)
                    .into(object : BitmapTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap) {
                            // Transparency is applied to the downloaded image, then the mask image
                            // is laid over it. TransformUtils gets the combined drawable together
                            // with the mask and the alpha bitmap.
                            val processedBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                            val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val combinedBitmap = BitmapUtils.overlayBitmap(processedBitmap, maskBitmap)
                            TransformUtils.setBackgroundAndRecycle(llContent, BitmapDrawable(resources, combinedBitmap), maskBitmap, processedBitmap)
                        }

                        // Nothing is done when Glide clears the request, so the last background
                        // stays in place.
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        } else {
            btnTransparent.visibility = View.VISIBLE
            Glide.with(this).asBitmap().load(File(customBackgroundPath)).into(object : BitmapTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap) {
                    val processedBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                    val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val combinedBitmap = BitmapUtils.overlayBitmap(processedBitmap, maskBitmap)
                    TransformUtils.setBackgroundAndRecycle(llContent, BitmapDrawable(resources, combinedBitmap), maskBitmap, processedBitmap)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        }
    }

    /**
     * Layout inflated for this screen, holding every view that initViews looks up.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_htp115frf_style
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
