/*
 * Shows a preview of one sub-device's screen and lets the user change its text colour, background
 * transparency and background image. onCreate reads the device id and address from the arguments,
 * looks up both device objects and parses the stored comma-separated style (colour hex,
 * transparency in base 16, image path) into fields. initView binds the views and fills in sample
 * values, and onResume and every edit call applyStyle to repaint from those fields. A chosen
 * background comes back through the event bus in dealMsg. saveStyle closes the screen when nothing
 * changed; for a type 2 background it only calls the presenter's uploadFile, and otherwise it
 * calls createPendingTransaction. Both the back key and the back button ask before unsaved changes
 * are dropped.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS012ARF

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
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import app.dialog.MiscUtils
import app.activity.ReactViewUtils
import app.ui.adapter.matchesMode
import app.helpers.TransformUtils
import app.device.mvp.MessageView
import org.greenrobot.eventbus.Subscribe
import app.device.SubDeviceStylePresenter
import span.ScaleSpan
import app.ui.onClick
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.io.File

/**
 * Serves as the presenter's MessageView: initView creates the presenter, and both initView and
 * onResume point its view back at this fragment.
 */
class HCS012ARFStyleFragment : BaseMvpFragment<SubDeviceStylePresenter>(), MessageView {
    var deviceId = ""
    var deviceAddress = 0
    var subDevice: SubDevice? = null
    var mainDevice: MainDevice? = null
    /**
     * The style as text, for example FFFFFF,64,path; it is rebuilt only in saveStyle and
     * showError.
     */
    var styleString = ""
    /**
     * The style exactly as loaded in onCreate; isStyleChanged parses it again with the same rules
     * to compare it against the current fields.
     */
    var originalStyle = ""
    /**
     * Background path for type 1 and the third part of the style; when it is empty, applyStyle
     * falls back to the default drawable.
     */
    var imagePath = ""
    /**
     * Local file for type 2 backgrounds; Glide loads it as a File and saveStyle passes it to
     * uploadFile.
     */
    var customImagePath = ""
    /**
     * 1 selects imagePath and 2 selects customImagePath; applyStyle handles every value other than
     * 1 the same way as 2.
     */
    var backgroundType = 1
    @JvmField var textColorHex = "FFFFFF"
    /**
     * Passed to BitmapUtils.setBitmapAlpha and stored in base 16, so 100 is written as 64 and read
     * back as 100.
     */
    @JvmField var transparency = 100
    /**
     * Replaced as a whole by each matching background message in dealMsg.
     */
    val backgroundList = ArrayList<BackgroundBean>()
    lateinit var contentLayout: LinearLayout
    lateinit var topBar: RelativeLayout
    lateinit var backButton: ImageButton
    lateinit var titleView: TextView
    lateinit var saveButton: ImageButton
    lateinit var textColorButton: ImageButton
    lateinit var transparentButton: ImageButton
    lateinit var backgroundButton: ImageButton
    lateinit var ringView: ImageView
    lateinit var near1HourTitleView: TextView
    lateinit var value1HourView: TextView
    lateinit var unit1HourView: TextView
    lateinit var title24HourView: TextView
    lateinit var value24HourView: TextView
    lateinit var title7DayView: TextView
    lateinit var value7DayView: TextView
    lateinit var titleTotalView: TextView
    lateinit var valueTotalView: TextView
    lateinit var historyView: TextView

    /**
     * Sample values for the preview when the home's length unit is 0; the Inch set below is used
     * otherwise, including when no home is loaded.
     */
    val defaultValue1Hour = 20.0F
    val defaultValue24Hour = 50.0F
    val defaultValue7Day = 88.0F
    val defaultValueTotal = 888.0F
    val defaultValue1HourInch = 0.8F
    val defaultValue24HourInch = 2.0F
    val defaultValue7DayInch = 3.5F
    val defaultValueTotalInch = 35.0F

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only code 4, Android's back key, is handled; returning false lets every other key pass
        // on.
        if (keyCode != 4) return false
        // Same flow as the back button in initData: leave at once when nothing changed, otherwise
        // ask whether to discard or save.
        if (!isStyleChanged()) {
            popBackStack()
        } else {
            val hintDialogBuilder = HintDialog.DialogBuilder(getAppContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.SAVE_HINT, hintDialogBuilder)
            hintDialogBuilder.setCancelListener(
                TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
            ) { hintDialog ->
                hintDialog.dismiss()
                popBackStack()
            }
            hintDialogBuilder.setConfirmListener(
                TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)
            ) {
                // This listener does not dismiss the dialog or leave the screen itself; what
                // happens next depends on saveStyle.
                saveStyle(this)
            }
            hintDialogBuilder.fitHintGravity(false).show()
        }
        return true
    }

    override fun getLayoutId2() = R.layout.fragment_hcs012arf_style

    override fun initData() {
        backButton.onClick {
            if (!isStyleChanged()) {
                popBackStack()
            } else {
                val hintDialogBuilder = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.SAVE_HINT, hintDialogBuilder)
                hintDialogBuilder.setCancelListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) { hintDialog ->
                    hintDialog.dismiss()
                    popBackStack()
                }
                hintDialogBuilder.setConfirmListener(
                    TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)
                ) {
                    saveStyle(this)
                }
                hintDialogBuilder.fitHintGravity(false).show()
            }
        }
        saveButton.onClick {
            saveStyle(this)
        }
        textColorButton.onClick {
            val colorDialogBuilder = ColorDiyDialog.DialogBuilder(getAppContext())
            colorDialogBuilder.setColorText(textColorHex)
            // Each colour pick is applied at once, so the preview follows the dialog; nothing is
            // stored until saveStyle runs.
            colorDialogBuilder.setColorChangeListener { color ->
                textColorHex = color
                applyStyle()
            }
            colorDialogBuilder.dialog.show()
        }
        transparentButton.onClick {
            val transparentDialogBuilder = TransparentSetDialog.DialogBuilder(getAppContext())
            transparentDialogBuilder.setProgress(transparency)
            // Each transparency change repaints right away; applyStyle reloads the background
            // bitmap to apply the new alpha.
            transparentDialogBuilder.setOnProgressListener { progress ->
                transparency = progress
                applyStyle()
            }
            transparentDialogBuilder.dialog.show()
        }
        backgroundButton.onClick {
            // The picker gets this fragment's TAG as its target, along with the device id and
            // address, so dealMsg can match its reply to this screen and device.
            val bundle = Bundle()
            bundle.putString("MID", deviceId)
            bundle.putInt("addr", deviceAddress)
            bundle.putString("target", TAG)
            val fragment = BackgroundSelectFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
    }

    override fun initView() {
        // The presenter is created before any click handler can reach it; onResume sets its view
        // again.
        setPresenter(SubDeviceStylePresenter())
        getPresenter().view = this
        topBar = requireView().findViewById(R.id.topbar)
        contentLayout = requireView().findViewById(R.id.llContent)
        backButton = requireView().findViewById(R.id.btnPreViewBack)
        titleView = requireView().findViewById(R.id.tvPreViewTitle)
        saveButton = requireView().findViewById(R.id.btnPreViewSave)
        ringView = requireView().findViewById(R.id.bgRing)
        near1HourTitleView = requireView().findViewById(R.id.tvNear1HourTitle)
        value1HourView = requireView().findViewById(R.id.tvValue1hour)
        unit1HourView = requireView().findViewById(R.id.tvUnit1hour)
        title24HourView = requireView().findViewById(R.id.tvTitle24Hour)
        value24HourView = requireView().findViewById(R.id.tvValue24Hour)
        title7DayView = requireView().findViewById(R.id.tvTitle7Day)
        value7DayView = requireView().findViewById(R.id.tvValue7Day)
        titleTotalView = requireView().findViewById(R.id.tvTitleTotal)
        valueTotalView = requireView().findViewById(R.id.tvValueTotal)
        historyView = requireView().findViewById(R.id.tvHistory)
        textColorButton = requireView().findViewById(R.id.btnTextColor)
        backgroundButton = requireView().findViewById(R.id.btnBackground)
        transparentButton = requireView().findViewById(R.id.btnTransparent)
        near1HourTitleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_1_HOUR_ACCUMULATED)
        title24HourView.text = TextManager.TextLookup.getText(StringKey.DEVICE_24_HOUR_ACCUMULATED)
        title7DayView.text = TextManager.TextLookup.getText(StringKey.DEVICE_7_DAY_ACCUMULATED)
        titleTotalView.text = TextManager.TextLookup.getText(StringKey.COMMON_TOTAL)
        historyView.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        topBar.visibility = View.INVISIBLE
        // A null home makes this comparison false, so the inch unit and inch samples are used.
        val unit = if (Business.mHome?.lengthUnit == 0) {
            TextManager.TextLookup.getText(StringKey.UNIT_LENGTH_MM)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_LENGTH_INCH)
        }
        unit1HourView.text = unit
        if (Business.mHome?.lengthUnit == 0) {
            // The one-hour value gets no unit because unit1HourView shows it; the other three
            // values carry the unit inside a spanned string.
            value1HourView.text = defaultValue1Hour.toString()
            // If the unit text were mm, 50.0mm would get a ScaleSpan over mm only (see
            // buildValueText).
            value24HourView.setText(
                buildValueText(defaultValue24Hour.toString() + unit),
                TextView.BufferType.SPANNABLE
            )
            value7DayView.setText(
                buildValueText(defaultValue7Day.toString() + unit),
                TextView.BufferType.SPANNABLE
            )
            valueTotalView.setText(
                buildValueText(defaultValueTotal.toString() + unit),
                TextView.BufferType.SPANNABLE
            )
        } else {
            value1HourView.text = defaultValue1HourInch.toString()
            value24HourView.setText(
                buildValueText(defaultValue24HourInch.toString() + unit),
                TextView.BufferType.SPANNABLE
            )
            value7DayView.setText(
                buildValueText(defaultValue7DayInch.toString() + unit),
                TextView.BufferType.SPANNABLE
            )
            valueTotalView.setText(
                buildValueText(defaultValueTotalInch.toString() + unit),
                TextView.BufferType.SPANNABLE
            )
        }
    }

    @Subscribe
    fun dealMsg(eventMsg: EventMsg) {
        // Background replies must be single-mode messages aimed at this TAG with CHANGE_DEVICE_BG;
        // UPDATE_HOME_FRAGMENT is checked only when the mode test fails.
        if (eventMsg.matchesMode("msg", "single")) {
            if (eventMsg.target == TAG && eventMsg.action == Action.CHANGE_DEVICE_BG) {
                // These casts throw ClassCastException if a sender puts other types in data1 to
                // data5.
                val deviceIdFromMsg = eventMsg.data1 as String
                val deviceAddressFromMsg = eventMsg.data2 as Int
                val backgroundPath = eventMsg.data3 as String
                // Replies for another device or address are ignored.
                if (deviceIdFromMsg == deviceId && deviceAddressFromMsg == deviceAddress) {
                    backgroundType = eventMsg.data4 as Int
                    // Type 1 stores the path in imagePath and type 2 in customImagePath; any other
                    // type is still stored but changes neither path.
                    when (backgroundType) {
                        1 -> imagePath = backgroundPath
                        2 -> customImagePath = backgroundPath
                    }
                    backgroundList.clear()
                    backgroundList.addAll(eventMsg.data5 as java.util.ArrayList<BackgroundBean>)
                    // applyStyle also reloads the device objects before it repaints.
                    applyStyle()
                }
            }
        } else if (eventMsg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshDevices()
        }
    }

    /**
     * Uses filePath as the new image path, then builds the style string and calls
     * createPendingTransaction the way the non-custom branch of saveStyle does.
     */
    override fun showError(filePath: String) {
        this.imagePath = filePath
        // For example, colour FFFFFF, transparency 100 and path p give FFFFFF,64,p.
        styleString = "$textColorHex,${transparency.toString(16)},$imagePath"
        var backgroundImage = ""
        // With a type 2 background, the received path is also passed on separately as
        // backgroundImage.
        if (backgroundType == 2) {
            backgroundImage = imagePath
        }
        subDevice?.let { device: SubDevice ->
            ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                val presenter = getPresenter()
                // A missing home or main device falls back to an empty id.
                val homeId: String = Business.mHome?.hid ?: ""
                val iotId: String = mainDevice?.iotId ?: ""
                presenter.createPendingTransaction(homeId, iotId, styleString, device, backgroundImage)
            }
        }
    }

    /**
     * Reloads both device objects by id and address and finishes the host activity if either is
     * gone; a missing main device returns early and leaves subDevice as it was.
     */
    fun refreshDevices() {
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, deviceAddress)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
    }

    // Spans every run of characters that are not digits, '.' or '-'
    fun buildValueText(text: String): SpannableStringBuilder {
        val value = text

        val stringBuilder = SpannableStringBuilder()
        // Every entry is a single character, so each replace swaps one character for one '@' and
        // keeps every index in line with stringBuilder.
        val list = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-")

        var str = value
        stringBuilder.append(value)
        for (c in list) {
            var tmpStr = ""
            repeat(c.length) {
                tmpStr += '@'
            }
            // An '@' already in the text is then treated like a digit and gets no span.
            str = str.replace(c, tmpStr)
        }

        var start = 0
        // Skips each run of '@' and spans up to the next '@'. For example, 12.5mm becomes @@@@mm
        // and gets one span from 4 to 6; an empty string gets no span.
        while (start < str.length) {
            while (start < str.length && str[start] == '@') {
                start++
            }
            if (start == str.length) {
                break
            }
            var end = start
            while (end < str.length && str[end] != '@') {
                end++
            }
            // SPAN_EXCLUSIVE_EXCLUSIVE leaves text inserted at either edge outside the span.
            stringBuilder.setSpan(
                ScaleSpan(2f),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            start = end
        }
        return stringBuilder
    }

    /**
     * 判断当前样式是否发生了变化
     * 
     * 颜色、透明度、背景图片中任意一项变化即视为已修改
     * 
     * @return true表示样式已修改，false表示未修改
     */
    fun isStyleChanged(): Boolean {
        // These defaults match the field initialisers, so an empty or rejected original style
        // compares as white, 100 and no image.
        var originalTextColorHex = "FFFFFF"
        var originalTransparency = 100
        var originalImagePath = ""

        // As in onCreate, nothing is read unless the colour part is exactly six characters. Then
        // each part falls back on its own, and a missing part keeps its default.
        if (originalStyle.isNotEmpty() && originalStyle.split(",")[0].length == 6) {
            val parts = originalStyle.split(",")

            try {
                // parseColor only validates here; a bad value keeps white.
                Color.parseColor("#${parts[0]}")
                originalTextColorHex = parts[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            
            if (parts.size > 1) {
                try {
                    // For example, 64 reads as 100; a part that is not hex keeps 100.
                    originalTransparency = parts[1].toInt(16)
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, "透明度值错误")
                }
            }
            
            if (parts.size > 2) {
                originalImagePath = parts[2]
            }
        }

        // 判断是否发生变化（颜色、透明度或背景图片任意一项变化即视为已修改）
        return originalTextColorHex != textColorHex || 
               originalImagePath != imagePath || 
               originalTransparency != transparency || 
               backgroundType == 2  // 自定义背景图片始终视为已修改
    }

    fun applyStyle() {
        refreshDevices()
        // Throws IllegalArgumentException if textColorHex is not a colour parseColor accepts;
        // onCreate checks a stored colour before taking it.
        val textColor = Color.parseColor("#$textColorHex")
        near1HourTitleView.setTextColor(textColor)
        value1HourView.setTextColor(textColor)
        unit1HourView.setTextColor(textColor)
        title24HourView.setTextColor(textColor)
        value24HourView.setTextColor(textColor)
        title7DayView.setTextColor(textColor)
        value7DayView.setTextColor(textColor)
        titleTotalView.setTextColor(textColor)
        valueTotalView.setTextColor(textColor)
        // SRC_IN tints only the ring's opaque pixels with the text colour, so the ring keeps its
        // shape.
        ringView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        when (backgroundType) {
            1 -> {
                // An empty path means no chosen image: the default background returns and the
                // transparency button is hidden because there is no bitmap to fade.
                if (imagePath.isEmpty()) {
                    contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                    transparentButton.visibility = View.GONE
                } else {
                    transparentButton.visibility = View.VISIBLE
                    // The bitmap arrives asynchronously, so the callback uses the transparency
                    // held at that moment, not the value when the load started.
                    Glide.with(this).asBitmap()
                        .checkLoad(imagePath)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                                // The loaded bitmap is faded, the mask from resources is laid over
                                // it, and the result becomes the content background; both
                                // intermediate bitmaps are handed to TransformUtils together with
                                // the new drawable.
                                val bitmapWithAlpha = BitmapUtils.setBitmapAlpha(bitmap, transparency)
                                val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                                val combinedBitmap = BitmapUtils.overlayBitmap(bitmapWithAlpha, maskBitmap)
                                val drawable = BitmapDrawable(resources, combinedBitmap)
                                TransformUtils.setBackgroundAndRecycle(contentLayout, drawable, maskBitmap, bitmapWithAlpha)
                            }

                            // Nothing is released here: the background is set directly and this
                            // target keeps no reference to it.
                            override fun onLoadCleared(drawable: Drawable?) {
                            }
                        })
                }
            }
            else -> {
                // Every type other than 1 loads customImagePath as a local file, with the same
                // fade and mask steps as above.
                transparentButton.visibility = View.VISIBLE
                // Bound to the fragment's lifecycle, as the type 1 load is.
                Glide.with(this).asBitmap()
                    .load(File(customImagePath))
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                            val bitmapWithAlpha = BitmapUtils.setBitmapAlpha(bitmap, transparency)
                            val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val combinedBitmap = BitmapUtils.overlayBitmap(bitmapWithAlpha, maskBitmap)
                            val drawable = BitmapDrawable(resources, combinedBitmap)
                            TransformUtils.setBackgroundAndRecycle(contentLayout, drawable, maskBitmap, bitmapWithAlpha)
                        }

                        override fun onLoadCleared(drawable: Drawable?) {
                        }
                    })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing MID becomes an empty id and a missing addr becomes 0; the lookups below decide
        // whether the screen stays.
        deviceId = this.requireArguments().getString("MID", "")
        deviceAddress = this.requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(deviceId)
        // A missing device finishes the host activity and returns before the style is read, so the
        // fields keep their defaults.
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, deviceAddress)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        // The stored style is kept twice: styleString for editing and originalStyle for
        // isStyleChanged.
        styleString = subDevice?.style ?: ""
        originalStyle = styleString
        if (styleString.isNotEmpty()) {
            val parts = styleString.split(",")
            // Only a first part of exactly six characters lets parsing start, so an eight-digit
            // colour with alpha makes the whole style be skipped.
            if (parts[0].length == 6) {
                try {
                    Color.parseColor("#" + parts[0])
                    textColorHex = parts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色值错误")
                }
                try {
                    if (parts.size > 1) {
                        transparency = parts[1].toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, "透明度值错误")
                }
                // A third part becomes the type 1 image path; backgroundType stays 1 because the
                // type is not stored in the string.
                if (parts.size > 2) {
                    imagePath = parts[2]
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The view is set again on each resume; initView sets it as well.
        getPresenter().view = this
        titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        historyView.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        // Repaints on every resume, which also reloads the device objects.
        applyStyle()
    }

    override fun onRetry() {
        // A retry only leaves the screen.
        popBackStack()
    }

    companion object {
        const val defaultIndex: Int = 0

        /**
         * Unchanged styles only pop the screen. A type 2 background, which isStyleChanged always
         * reports as changed, is only handed to the presenter's uploadFile. Any other type
         * rebuilds styleString and calls createPendingTransaction with the home id and the main
         * device's iotId, each empty when missing.
         */
        @JvmStatic
        fun saveStyle(fragment: HCS012ARFStyleFragment) {
            if (fragment.isStyleChanged()) {
                if (fragment.backgroundType == 2) {
                    fragment.getPresenter().uploadFile(fragment.customImagePath)
                } else {
                    fragment.styleString =
                        "${fragment.textColorHex},${fragment.transparency.toString(16)},${fragment.imagePath}"
                    var backgroundImage = ""
                    if (fragment.backgroundType == 2) {
                        backgroundImage = fragment.imagePath
                    }
                    // Without a sub-device nothing is sent and the screen stays open.
                    fragment.subDevice?.let { device ->
                        val presenter = fragment.getPresenter()
                        val homeId: String = Business.mHome?.hid ?: ""
                        val deviceId: String = fragment.mainDevice?.iotId ?: ""
                        presenter.createPendingTransaction(homeId, deviceId, fragment.styleString, device, backgroundImage)
                    }
                }
            } else {
                // There is nothing to save, so this only pops the screen.
                fragment.popBackStack()
            }
        }
    }
}
