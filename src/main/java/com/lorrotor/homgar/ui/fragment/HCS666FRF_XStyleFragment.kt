/*
 * Lets the user preview and edit how one sub-device's panel looks: text colour, background
 * transparency and background image. The saved style is one comma string,
 * "colour,transparencyHex,backgroundPath", which onCreate parses into textColor, transparency and
 * imagePath, and which hasUnsavedChanges re-parses to compare against. initViews fills the preview
 * with fixed sample readings, and refreshStyle repaints it from the current fields after each
 * dialog change, each EventBus background choice and each onResume. Saving goes through the
 * presenter: applyStyle for server images, or applyCustomImage for a local file and then
 * onImageUploaded; onSaveComplete or onCancel closes the page.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.WarningTextView
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog
import com.bumptech.glide.Glide
import contract.StyleView
import app.image.BitmapTarget
import presenter.SubDevicePanelStylePresenter
import org.greenrobot.eventbus.Subscribe
import product.ProductCodes
import span.DigitSpan
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.io.File

class HCS666FRF_XStyleFragment : BaseMvpFragment<SubDevicePanelStylePresenter>(), StyleView {
    var mainDeviceId = ""
    var mainDevice: MainDevice? = null
    /**
     * Address of the edited sub-device within the main device; with mainDeviceId it selects the
     * device and filters incoming background events.
     */
    var address = 0
    var subDevice: SubDevice? = null
    /**
     * Background list last delivered by the selection page; restoreBackground checks the original
     * background path against it.
     */
    val backgrounds = ArrayList<BackgroundBean>()
    /**
     * The comma string that applyStyle sends; rebuilt from the current fields just before each
     * save.
     */
    var styleConfig = ""
    /**
     * Style read from the device in onCreate and not changed afterwards; hasUnsavedChanges and
     * restoreBackground compare against it.
     */
    var originalStyle = ""
    /**
     * RGB as six hex digits without '#'; refreshStyle prefixes '#' before parsing it.
     */
    var textColor = "FFFFFF"
    /**
     * Written to the style string in hex: 100 becomes "64", and "64".toInt(16) reads back as 100.
     */
    var transparency = 100
    var backgroundType = TYPE_IMAGE
    /**
     * Server-relative path; refreshStyle loads it as Business.IMAGE_URL + imagePath. Empty means
     * the default drawable.
     */
    var imagePath = ""
    /**
     * Local file path, used only while backgroundType is TYPE_CUSTOM.
     */
    var customImagePath = ""

    // Compares the current selection with the style the device had when the page was opened.
    val hasUnsavedChanges: Boolean
        get() {
            // Defaults match the field defaults, so an unstyled device with nothing changed
            // reports no change.
            var colorHex = "FFFFFF"
            var trans = 100
            var bgPath = ""
            // Unlike onCreate, the first field is not checked for length six here; a colour that
            // fails to parse leaves colorHex at FFFFFF.
            if (originalStyle.isNotEmpty()) {
                val parts = originalStyle.split(",")
                try {
                    Color.parseColor("#" + parts[0])
                    colorHex = parts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(target, "字体颜色错误")
                }
                try {
                    if (parts.size > 1) trans =
                        parts[1].toInt(16)
                } catch (e: NumberFormatException) {
                    Logger.logError(target, "透明度值错误")
                }
                if (parts.size > 2) bgPath = parts[2]
            }
            // A custom background counts as a change even when nothing else differs, so saving
            // always takes the custom branch for it. Example: original "FF0000,64,a.png" with
            // textColor 00FF00 returns true.
            return if (colorHex != textColor) true else if (bgPath != imagePath) true else if (trans != transparency) true else backgroundType == TYPE_CUSTOM
        }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs666frf_x_style
    }

    override fun initViews() {
        presenter = SubDevicePanelStylePresenter()
        presenter.view = this
        topBar = requireView().findViewById(R.id.topbar)
        contentLayout = requireView().findViewById(R.id.llContent)
        backButton = requireView().findViewById(R.id.btnPreViewBack)
        titleView = requireView().findViewById(R.id.tvPreViewTitle)
        saveButton = requireView().findViewById(R.id.btnPreViewSave)
        tempIcon = requireView().findViewById(R.id.ivTemp)
        humidityIcon = requireView().findViewById(R.id.ivHumidity)
        bigTempView = requireView().findViewById(R.id.tvBigTemp)
        smallTempView = requireView().findViewById(R.id.tvSmallTemp)
        tempUnitView = requireView().findViewById(R.id.tvTempUnit)
        bigHumidityView = requireView().findViewById(R.id.tvBigRH)
        rhUnitView = requireView().findViewById(R.id.tvRHUnit)
        historyView = requireView().findViewById(R.id.tvHistory)
        textColorButton = requireView().findViewById(R.id.btnTextColor)
        backgroundButton = requireView().findViewById(R.id.btnBackground)
        transparentButton = requireView().findViewById(R.id.btnTransparent)
        tempTrendIcon = requireView().findViewById(R.id.ivTempTrend)
        humidityTrendIcon = requireView().findViewById(R.id.ivHumidityTrend)
        highTempView = requireView().findViewById(R.id.tvHighTemp)
        highTempTitleView = requireView().findViewById(R.id.tvHighTempTitle)
        lowTempView = requireView().findViewById(R.id.tvLowTemp)
        lowTempTitleView = requireView().findViewById(R.id.tvLowTempTitle)
        highHumidityView = requireView().findViewById(R.id.tvHighHumidity)
        highHumidityTitleView = requireView().findViewById(R.id.tvHighHumidityTitle)
        lowHumidityView = requireView().findViewById(R.id.tvLowHumidity)
        lowHumidityTitleView = requireView().findViewById(R.id.tvLowHumidityTitle)
        requireView().findViewById<WarningTextView>(R.id.warningTextView)
        tempLayout = requireView().findViewById(R.id.clTemp)
        humidityLayout = requireView().findViewById(R.id.clHumidity)
        // Looks up address 1 of the main device, not the edited address; the temperature and
        // humidity sections show only if that sub-device is the temperature-humidity sensor.
        val device = Business.getSubDevice(
            mainDeviceId,
            1
        )
        if (device == null || device.pCode != ProductCodes.TEMP_HUMIDITY_SENSOR.code) {
            tempLayout.visibility = View.GONE
            humidityLayout.visibility = View.GONE
        }
        topBar.visibility = View.INVISIBLE
        // temperatureUnit 1 selects Fahrenheit; any other value, or a null home, selects Celsius.
        val defaultUnit =
            if (Business.mHome?.temperatureUnit == 1)
                TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT) else TextManager.TextLookup.getText(
                StringKey.UNIT_TEMPERATURE_CELSIUS
            )
        val currentHighTemp: String
        val currentLowTemp: String
        // Fixed sample values for the preview: 18.5 with high 23.5 and low 15.0 in Celsius, or
        // 65.3 with 74.3 and 59.0 in Fahrenheit. Float.toString adds the ".0".
        if (Business.mHome?.temperatureUnit != 1) {
            tempUnitView.text = defaultUnit
            bigTempView.text = "18"
            smallTempView.text = ".5"
            currentHighTemp = 23.5f.toString() + defaultUnit
            highTempView.setText(buildTemperatureText(currentHighTemp), TextView.BufferType.SPANNABLE)
            currentLowTemp = 15f.toString() + defaultUnit
            lowTempView.setText(buildTemperatureText(currentLowTemp), TextView.BufferType.SPANNABLE)
        } else {
            tempUnitView.text = defaultUnit
            bigTempView.text = "65"
            smallTempView.text = ".3"
            currentHighTemp = 74.3f.toString() + defaultUnit
            highTempView.setText(buildTemperatureText(currentHighTemp), TextView.BufferType.SPANNABLE)
            currentLowTemp = 59f.toString() + defaultUnit
            lowTempView.setText(buildTemperatureText(currentLowTemp), TextView.BufferType.SPANNABLE)
        }
        bigHumidityView.text = 65.toString()
        val highHumidity = 68.toString() + "%"
        highHumidityView.setText(buildTemperatureText(highHumidity), TextView.BufferType.SPANNABLE)
        val lowHumidity = 55.toString() + "%"
        lowHumidityView.setText(buildTemperatureText(lowHumidity), TextView.BufferType.SPANNABLE)
    }

    override fun bindClickListeners() {
        ClickBinder.bind(backButton) {
            // Without changes back leaves at once; otherwise a discard dialog asks first, and only
            // its confirm button leaves.
            if (!hasUnsavedChanges) {
                popBackStack()
            } else {
                val dialog = HintDialog.DialogBuilder(mContext)
                dialog.setContent(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                dialog.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                dialog.create().show()
            }
        }
        ClickBinder.bind(saveButton) {
            // Without changes save just closes the page.
            if (!hasUnsavedChanges) {
                popBackStack()
            } else if (backgroundType == TYPE_CUSTOM) {
                // A custom background is sent as a local file; when the onImageUploaded callback
                // fires, it completes the save with the uploaded path.
                presenter.applyCustomImage(customImagePath)
            } else {
                // Example: textColor FF0000, transparency 100 and imagePath "bg/a.png" give
                // "FF0000,64,bg/a.png".
                styleConfig = "$textColor,${transparency.toString(16)},$imagePath"
                // In this branch backgroundType is not TYPE_CUSTOM, so uploadPath is always empty
                // here.
                val uploadPath = if (backgroundType == TYPE_CUSTOM) imagePath else ""
                val device = subDevice
                // A missing sub-device skips the save silently, and the page stays open.
                if (device != null) {
                    presenter.applyStyle(
                        device,
                        Business.mHome?.hid ?: "",
                        mainDevice?.iotId ?: "",
                        styleConfig,
                        uploadPath
                    )
                }
            }
        }
        ClickBinder.bind(textColorButton) {
            val builder = ColorDiyDialog.DialogBuilder(mContext)
            // The dialog starts from the current colour; each change is stored and repainted at
            // once, not saved.
            builder.setColor(textColor)
            builder.setOnColorChangeListener(
                ColorDiyDialog.iOnColorChangeLister { color ->
                    textColor = color
                    refreshStyle()
                })
            builder.dialog.show()
        }
        ClickBinder.bind(transparentButton) {
            val builder = TransparentSetDialog.DialogBuilder(mContext)
            // Same pattern as the colour dialog: the new value goes into transparency and the
            // preview is redrawn.
            builder.setTransparency(transparency)
            builder.setOnTransparentChangeListener(
                TransparentSetDialog.iOnTransparentChange {
                    transparency = it
                    refreshStyle()
                }
            )
            builder.dialog.show()
        }
        ClickBinder.bind(backgroundButton) {
            val fragment = BackgroundSelectFragment()
            val args = Bundle()
            args.putString("MID", mainDeviceId)
            args.putInt("addr", address)
            // The selection page receives this fragment's target; dealMsg accepts a background
            // event only when msg.target matches it.
            args.putString("target", target)
            fragment.arguments = args
            startFragment(fragment)
        }
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // Only "single" messages can change the background; UPDATE_HOME_FRAGMENT is acted on only
        // when the type is not "single".
        if (msg.type == "single") {
            if (msg.target == target && msg.action == Action.CHANGE_DEVICE_BG) {
                val mid = msg.data1 as String
                val addr = msg.data2 as Int
                val path = msg.data3 as String
                // Events for other devices are ignored even when they are targeted at this
                // fragment.
                if (mid == mainDeviceId && addr == address) {
                    val type = msg.data4 as Int
                    // backgroundType is set for any type, but only types 1 and 2 update a path;
                    // the other path field keeps its old value.
                    backgroundType = type
                    if (type == TYPE_IMAGE) {
                        imagePath = path
                    } else if (type == TYPE_CUSTOM) {
                        customImagePath = path
                    }
                    backgrounds.clear()
                    @Suppress("UNCHECKED_CAST")
                    backgrounds.addAll(msg.data5 as ArrayList<BackgroundBean>)
                    refreshStyle()
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshDevices()
        }
    }

    override fun onResume() {
        super.onResume()
        // The view is attached again on each resume, since the presenter reports back through it.
        presenter.view = this
        titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        historyView.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        // Repaints after returning from the selection page as well, so the preview matches the
        // current fields.
        refreshStyle()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires "MID" and "addr" arguments; a missing main device or sub-device finishes the
        // hosting activity instead of showing the page.
        mainDeviceId = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mainDeviceId)
        if (mainDevice == null) {
            activity?.finish()
            return
        }
        val device = Business.getSubDevice(mainDeviceId, address)
        subDevice = device
        if (device == null) {
            activity?.finish()
            return
        }
        val style = device.style ?: ""
        originalStyle = style
        styleConfig = style
        if (style.isNotEmpty()) {
            val parts = styleConfig.split(",")
            // A first field that is not six characters long keeps every default, including
            // transparency and imagePath. Example: "FFF,64,a.png" leaves FFFFFF, 100 and "".
            if (parts[0].length == 6) {
                try {
                    Color.parseColor("#" + parts[0])
                    textColor = parts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(target, "字体颜色值错误")
                }
                try {
                    // Transparency is parsed as hex; an unparseable value keeps 100, while colour
                    // and path are still taken.
                    if (parts.size > 1) transparency =
                        parts[1].toInt(16)
                } catch (e: NumberFormatException) {
                    Logger.logError(target, "透明度值错误")
                }
                if (parts.size > 2) imagePath = parts[2]
            }
        }
    }

    override fun restoreBackground() {
        // With no original style or no known backgrounds there is nothing to compare, so the page
        // just closes.
        if (originalStyle.isEmpty() || backgrounds.isEmpty()) {
            popBackStack()
            return
        }
        val parts = originalStyle.split(",")
        if (parts.size > 2) {
            val bgPath = parts[2]
            var matched = false
            // If the original path is among the known backgrounds the page closes; otherwise the
            // presenter is asked to load that path.
            for (bg in backgrounds) {
                if (bgPath == bg.filePath) {
                    matched = true
                    break
                }
            }
            if (!matched) presenter.loadBackground(bgPath) else popBackStack()
        } else {
            popBackStack()
        }
    }

    /**
     * Completes a custom-image save: the returned path replaces imagePath, then the style string
     * is rebuilt and applied as in the save button.
     */
    override fun onImageUploaded(fileId: String, filePath: String) {
        imagePath = filePath
        styleConfig = "$textColor,${transparency.toString(16)},$imagePath"
        // Here uploadPath is the new path when the background is custom, and empty otherwise.
        val uploadPath = if (backgroundType == TYPE_CUSTOM) imagePath else ""
        val device = subDevice
        if (device != null) {
            presenter.applyStyle(
                device,
                Business.mHome?.hid ?: "",
                mainDevice?.iotId ?: "",
                styleConfig,
                uploadPath
            )
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Non-back keys return false and are left to other handlers; back is always consumed, with
        // the same discard check as the back button.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        if (!hasUnsavedChanges) popBackStack() else {
            val dialog = HintDialog.DialogBuilder(mContext)
            dialog.setContent(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
            dialog.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                it.dismiss()
                popBackStack()
            }
            dialog.create().show()
        }
        return true
    }

    override fun onCancel() {
        popBackStack()
    }

    override fun onSaveComplete() {
        popBackStack()
    }

    private fun refreshStyle() {
        // Re-reads the devices first; if either is gone the activity is finished, but the repaint
        // below still runs.
        refreshDevices()
        // One colour is applied to all text views, and through SRC_IN tinting to all icons.
        val primaryColor = Color.parseColor("#$textColor")
        bigTempView.setTextColor(primaryColor)
        smallTempView.setTextColor(primaryColor)
        tempUnitView.setTextColor(primaryColor)
        bigHumidityView.setTextColor(primaryColor)
        rhUnitView.setTextColor(primaryColor)
        highTempView.setTextColor(primaryColor)
        highTempTitleView.setTextColor(primaryColor)
        lowTempView.setTextColor(primaryColor)
        lowTempTitleView.setTextColor(primaryColor)
        highHumidityView.setTextColor(primaryColor)
        highHumidityTitleView.setTextColor(primaryColor)
        lowHumidityView.setTextColor(primaryColor)
        lowHumidityTitleView.setTextColor(primaryColor)
        tempIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
        humidityIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
        humidityTrendIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
        tempTrendIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
        if (backgroundType == TYPE_IMAGE) {
            // With no image path the transparency button is hidden, as there is no image to fade.
            if (imagePath.isEmpty()) {
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                transparentButton.visibility = View.GONE
            } else {
                transparentButton.visibility = View.VISIBLE
                Glide.with(this)
                    .asBitmap()
                    .load(Business.IMAGE_URL + imagePath)
                    .into(object : BitmapTarget<Bitmap>() {
                        // Applies transparency to the downloaded bitmap, overlays the mask image,
                        // and sets the result as the panel background. The mask and the
                        // alpha-adjusted bitmap are recycled afterwards.
                        override fun onResourceReady(resource: Bitmap) {
                            val bitmap =
                                BitmapUtils.setBitmapAlpha(resource, transparency)
                            val maskBitmap =
                                BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val maskedBitmap = BitmapUtils.overlayBitmap(bitmap, maskBitmap)
                            contentLayout.background = BitmapDrawable(resources, maskedBitmap)
                            maskBitmap.recycle()
                            bitmap.recycle()
                        }
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        } else {
            transparentButton.visibility = View.VISIBLE
            val context = mContext
            // Custom backgrounds load from the local file instead of the server URL, then go
            // through the same alpha and mask steps.
            Glide.with(this).asBitmap().load(File(customImagePath))
                .into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap) {
                        val bitmap =
                            BitmapUtils.setBitmapAlpha(resource, transparency)
                        val maskBitmap =
                            BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val maskedBitmap = BitmapUtils.overlayBitmap(bitmap, maskBitmap)
                        contentLayout.background = BitmapDrawable(resources, maskedBitmap)
                        maskBitmap.recycle()
                        bitmap.recycle()
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    private fun refreshDevices() {
        // Refreshes the cached devices from Business; if either no longer exists the activity is
        // finished.
        mainDevice = Business.getMainDevice(mainDeviceId)
        if (mainDevice == null) {
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(mainDeviceId, address)
        if (subDevice == null) {
            activity?.finish()
        }
    }

    // Applies a span to every run of characters that is not part of a number (e.g. the unit).
    fun buildTemperatureText(text: String): SpannableStringBuilder {
        // Builds the text unchanged and only adds spans, so the returned string always equals the
        // input.
        val builder = SpannableStringBuilder()
        val digits =
            arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-")
        builder.append(text)
        var result = text
        // Each digit, '.' and '-' becomes one '@', so result keeps the input's length and its
        // indices line up with the builder.
        for (digit in digits) {
            var repeated = ""
            for (k in 0 until digit.length) {
                repeated += '@'
            }
            result = result.replace(digit, repeated)
        }
        var i = 0
        // Spans each maximal run of non-'@' characters. Example: "23.5°C" becomes "@@@@°C", so one
        // DigitSpan covers indices 4 to 6 ("°C"); "68%" gives one span on 2 to 3.
        while (i < result.length) {
            if (result[i] != '@') {
                var j = i + 1
                while (j < result.length) {
                    if (result[j] == '@') break
                    j++
                }
                builder.setSpan(
                    DigitSpan(),
                    i,
                    j,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                i = j
            } else {
                i++
            }
        }
        return builder
    }

    private lateinit var titleView: TextView
    private lateinit var backButton: ImageButton
    private lateinit var saveButton: ImageButton
    private lateinit var tempIcon: ImageView
    private lateinit var humidityIcon: ImageView
    private lateinit var bigTempView: TextView
    private lateinit var smallTempView: TextView
    private lateinit var tempUnitView: TextView
    private lateinit var bigHumidityView: TextView
    private lateinit var rhUnitView: TextView
    private lateinit var historyView: TextView
    private lateinit var textColorButton: ImageButton
    private lateinit var backgroundButton: ImageButton
    private lateinit var transparentButton: ImageButton
    private lateinit var tempTrendIcon: ImageView
    private lateinit var humidityTrendIcon: ImageView
    private lateinit var highTempView: TextView
    private lateinit var highTempTitleView: TextView
    private lateinit var lowTempView: TextView
    private lateinit var lowTempTitleView: TextView
    private lateinit var highHumidityView: TextView
    private lateinit var highHumidityTitleView: TextView
    private lateinit var lowHumidityView: TextView
    private lateinit var lowHumidityTitleView: TextView
    private lateinit var topBar: RelativeLayout
    private lateinit var contentLayout: LinearLayout
    private lateinit var tempLayout: ConstraintLayout
    private lateinit var humidityLayout: ConstraintLayout

    companion object {
        /**
         * TYPE_CUSTOM marks a local file in customImagePath and TYPE_IMAGE a server path in
         * imagePath; dealMsg receives these values in msg.data4.
         */
        private val TYPE_CUSTOM = 2
        private val TYPE_IMAGE = 1
    }

}
