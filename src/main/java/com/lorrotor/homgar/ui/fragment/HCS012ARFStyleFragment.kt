/*
 * Shows a preview where the text colour, background image and transparency of a device's display
 * are edited and saved. onCreate looks up the main and sub device from the arguments and parses
 * the sub device's stored style, a comma-separated string of six-digit hex colour, hex
 * transparency and image path. initViews binds the views and fills in sample readings, and
 * onResume and applyStyle paint the current fields. Colour and transparency dialogs open with the
 * current values, and an event bus message from the background picker updates the background
 * fields and reapplies the style. Saving goes through StylePresenter, and isStyleChanged compares
 * the fields with the original style to choose between saving, leaving and a discard prompt.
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

import contract.StyleView
import app.device.mvp.StylePresenter
import org.greenrobot.eventbus.Subscribe
import listener.click
import span.ScaleSpan
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager

import java.io.File

class HCS012ARFStyleFragment : BaseMvpFragment<StylePresenter>(), StyleView {

    lateinit var contentLayout: LinearLayout
    lateinit var topBar: RelativeLayout
    lateinit var btnPreViewBack: ImageButton
    lateinit var previewTitle: TextView
    lateinit var previewSaveButton: ImageButton
    lateinit var bgRingView: ImageView

    lateinit var titleNear1Hour: TextView
    lateinit var value1Hour: TextView
    lateinit var unit1Hour: TextView

    lateinit var title24Hour: TextView
    lateinit var value24Hour: TextView

    lateinit var title7Day: TextView
    lateinit var value7Day: TextView

    lateinit var titleTotal: TextView
    lateinit var valueTotal: TextView

    lateinit var historyView: TextView
    lateinit var textColorButton: ImageButton
    lateinit var backgroundButton: ImageButton
    lateinit var transparentButton: ImageButton

    /**
     * mid and deviceAddress come from the "MID" and "addr" arguments and identify the device in
     * every Business lookup and incoming message.
     */
    var mid: String = ""
    var deviceAddress = 0
    var subDevice: SubDevice? = null
    var mainDevice: MainDevice? = null

    /**
     * styleString is the value sent when saving, and originalStyle is the stored style that
     * isStyleChanged and loadBackgroundStyle compare against.
     */
    var styleString = ""
    var originalStyle = ""
    /**
     * filePath is the system background path, used under Business.IMAGE_URL. customImagePath is a
     * local file used when backgroundType is 2.
     */
    var filePath = ""
    var customImagePath = ""
    var backgroundType = 1  // 1:系统背景, 2:自定义背景
    var colorHex = "FFFFFF"  // 默认白色
    /**
     * Kept as an int and written to the style in hex, so 100 becomes "64".
     */
    var transparency = 100
    val backgroundList = ArrayList<BackgroundBean>()

    /**
     * Fixed sample readings for the preview, shown in millimetres when the home's lengthUnit is 0
     * and in inches otherwise.
     */
    val mmHour1 = 20.0f
    val mmDay1 = 50.0f
    val mm7Day = 88.0f
    val mmTotal = 888.0f

    val inchHour1 = 0.8f
    val inchDay1 = 2.0f
    val inch7Day = 3.5f
    val inchTotal = 35.0f


    companion object {
        const val INITIAL_STATE = 0
    }

    val cacheMap = LinkedHashMap<Any, Any>()

    override fun getLayoutId(): Int = R.layout.fragment_hcs012arf_style

    override fun setClickListeners() {
        // A custom background is first uploaded and is not sent from here. onImageSelected is the
        // view callback that builds and sends the style from the path it receives.
        previewSaveButton.click { view ->
            if (isStyleChanged()) {
                if (backgroundType == 2) {
                    // 自定义背景，调用上传方法
                    presenter.uploadImage(customImagePath)
                } else {
                    // 系统背景
                    styleString = "$colorHex,${transparency.toString(16)},$filePath"
                    val imagePath = if (backgroundType == 2) filePath else ""
                    // Nothing is sent when there is no sub device. A missing home or IoT id is
                    // sent as an empty string.
                    subDevice?.let {
                        val hid = Business.mHome?.HID ?: ""
                        val iotId = mainDevice?.iotId ?: ""
                        presenter.updateStyle(it, hid, iotId, styleString, imagePath)
                    }
                }
            } else {
                // With nothing changed, saving just leaves the screen.
                popBackStack()
            }
        }
        btnPreViewBack.click { view ->
            if (!isStyleChanged()) {
                popBackStack()
            } else {
                // Unsaved changes need a confirmation before they are thrown away, the same rule
                // onKeyDown applies to the system back key.
                HintDialog.DialogBuilder(hostContext()).apply {
                    setContent(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                    setConfirmButton(
                        TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                        DiscardCallback(this@HCS012ARFStyleFragment)
                    )
                }.create().show()
            }
        }
        textColorButton.click { view ->
            ColorDiyDialog.DialogBuilder(hostContext()).apply {
                setColor(colorHex)
                setListener(ColorChangeCallback(this@HCS012ARFStyleFragment))
            }.dialog.show()
        }
        transparentButton.click { view ->
            TransparentSetDialog.DialogBuilder(hostContext()).apply {
                setTransparency(transparency)
                setListener(TransparencyCallback(this@HCS012ARFStyleFragment))
            }.dialog.show()
        }

        backgroundButton.click { view ->
            val bundle = Bundle().apply {
                putString("MID", mid)
                putInt("addr", deviceAddress)
                putString("target", target)
            }
            val fragment = BackgroundSelectFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
    }

    override fun loadBackgroundStyle() {
        val style = originalStyle
        // An empty original style or an empty backgroundList skips the check and goes straight to
        // popBackStack().
        if (style.isNotEmpty() && backgroundList.isNotEmpty()) {
            val parts = style.split(",")
            // The image path is the third field. If the original image is no longer in the
            // picker's list, the presenter is asked to delete it. Otherwise the screen closes at
            // once.
            if (parts.size > 2) {
                val imagePath = parts[2]
                val existsInList = backgroundList.any { it.filePath == imagePath }
                if (!existsInList) {
                    presenter.deleteImage(imagePath)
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

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the back key even when a dialog is shown, and any other key is
        // left to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isStyleChanged()) {
                popBackStack()
            } else {
                HintDialog.DialogBuilder(hostContext()).apply {
                    setContent(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                    setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                        it.dismiss()
                        popBackStack()
                    }
                }.create().show()
            }
            return true
        }
        return false
    }

    @Suppress("UNCHECKED_CAST")
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // A CHANGE_DEVICE_BG message has to be "single", aimed at this target and for this mid and
        // address. A "single" message never reaches the UPDATE_HOME_FRAGMENT branch.
        if (msg.type == "single") {
            if (msg.target == target && msg.action == Action.CHANGE_DEVICE_BG) {
                val mid = msg.data1 as String
                val addr = msg.data2 as Int
                val path = msg.data3 as String
                if (mid == this.mid && addr == deviceAddress) {
                    // data4 selects which path field gets data3: 1 sets the system path and 2 the
                    // custom path. Any other value updates neither path.
                    backgroundType = msg.data4 as Int
                    when (backgroundType) {
                        1 -> filePath = path
                        2 -> customImagePath = path
                    }
                    backgroundList.clear()
                    // The list is replaced, not merged, so loadBackgroundStyle checks against the
                    // picker's latest list.
                    backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                    applyStyle()
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshDevices()
        }
    }

    override fun onImageSelected(fileId: String, filePath: String) {
        this.filePath = filePath
        // Uses the same "colour,hexTransparency,path" format as the save button.
        styleString = "$colorHex,${transparency.toString(16)},${this.filePath}"
        val imagePath = if (backgroundType == 2) this.filePath else ""
        subDevice?.let {
            val hid = Business.mHome?.HID ?: ""
            val iotId = mainDevice?.iotId ?: ""
            presenter.updateStyle(it, hid, iotId, styleString, imagePath)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mid = requireArguments().getString("MID", "")
        deviceAddress = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mid)
        // Without both devices the screen cannot work, so the hosting activity is finished and
        // parsing is skipped.
        if (mainDevice == null) {
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, deviceAddress)
        if (subDevice == null) {
            activity?.finish()
            return
        }

        originalStyle = subDevice?.style ?: ""
        styleString = originalStyle

        if (styleString.isNotEmpty()) {
            val parts = styleString.split(",")
            // Only a six-character first field is parsed. For "12345,64,a.png" the colour,
            // transparency and path all keep their defaults.
            if (parts[0].length == 6) {
                try {
                    // parseColor is used only to validate the value. On failure the error is
                    // logged and the default white stays.
                    Color.parseColor("#${parts[0]}")
                    colorHex = parts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(target, "字体颜色值错误")
                }
                try {
                    // "64" parses as hex to 100. A bad value is logged and leaves transparency at
                    // 100.
                    if (parts.size > 1) transparency = parts[1].toInt(16)
                } catch (e: NumberFormatException) {
                    Logger.logError(target, "透明度值错误")
                }
                if (parts.size > 2) {
                    filePath = parts[2]
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The view is reattached on each resume, and applyStyle repaints the fields, which may
        // have changed while another fragment was on top.
        presenter.view = this
        previewTitle.setText(TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION))
        historyView.setText(TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD))
        applyStyle()
    }

    override fun initViews() {
        presenter = StylePresenter()
        presenter.view = this

        topBar = requireView().findViewById(R.id.topbar)
        contentLayout = requireView().findViewById(R.id.llContent)
        btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        previewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        previewSaveButton = requireView().findViewById(R.id.btnPreViewSave)
        bgRingView = requireView().findViewById(R.id.bgRing)

        titleNear1Hour = requireView().findViewById(R.id.tvNear1HourTitle)
        value1Hour = requireView().findViewById(R.id.tvValue1hour)
        unit1Hour = requireView().findViewById(R.id.tvUnit1hour)

        title24Hour = requireView().findViewById(R.id.tvTitle24Hour)
        value24Hour = requireView().findViewById(R.id.tvValue24Hour)

        title7Day = requireView().findViewById(R.id.tvTitle7Day)
        value7Day = requireView().findViewById(R.id.tvValue7Day)

        titleTotal = requireView().findViewById(R.id.tvTitleTotal)
        valueTotal = requireView().findViewById(R.id.tvValueTotal)

        historyView = requireView().findViewById(R.id.tvHistory)
        textColorButton = requireView().findViewById(R.id.btnTextColor)
        backgroundButton = requireView().findViewById(R.id.btnBackground)
        transparentButton = requireView().findViewById(R.id.btnTransparent)

        // 设置静态文字
        titleNear1Hour.setText(TextManager.TextLookup.getText(StringKey.DEVICE_1_HOUR_ACCUMULATED))
        title24Hour.setText(TextManager.TextLookup.getText(StringKey.DEVICE_24_HOUR_ACCUMULATED))
        title7Day.setText(TextManager.TextLookup.getText(StringKey.DEVICE_7_DAY_ACCUMULATED))
        titleTotal.setText(TextManager.TextLookup.getText(StringKey.DEVICE_TOTAL_CUMULATIVE))
        historyView.setText(TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD))

        // The top bar is hidden and stays hidden in this code.
        topBar.visibility = View.INVISIBLE

        // 单位
        val unit = if (Business.mHome?.lengthUnit == 0) {
            TextManager.TextLookup.getText(StringKey.UNIT_LENGTH_MM)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_LENGTH_INCH)
        }
        unit1Hour.setText(unit)

        if (Business.mHome?.lengthUnit == 0) {
            // The one-hour value is plain text with its unit in a separate view. The other values
            // carry the unit inline so that it can be scaled.
            value1Hour.setText(mmHour1.toString())
            value24Hour.setText("$mmDay1$unit".buildValueSpannable(), TextView.BufferType.SPANNABLE)
            value7Day.setText("$mm7Day$unit".buildValueSpannable(), TextView.BufferType.SPANNABLE)
            valueTotal.setText("$mmTotal$unit".buildValueSpannable(), TextView.BufferType.SPANNABLE)
        } else {
            value1Hour.setText(inchHour1.toString())
            value24Hour.setText("$inchDay1$unit".buildValueSpannable(), TextView.BufferType.SPANNABLE)
            value7Day.setText("$inch7Day$unit".buildValueSpannable(), TextView.BufferType.SPANNABLE)
            valueTotal.setText("$inchTotal$unit".buildValueSpannable(), TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * Refetches both devices from Business. If either is gone, the activity is finished.
     */
    fun refreshDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, deviceAddress)
        if (subDevice == null) {
            activity?.finish()
        }
    }

    /**
     * 为数值后的非数字部分（单位）设置缩放样式
     */
    fun String.buildValueSpannable(): SpannableStringBuilder {
        val spannable = SpannableStringBuilder()
        // Digits, '.' and '-' count as numeric, and every run of other characters is scaled.
        val numberList = arrayOf("0","1","2","3","4","5","6","7","8","9",".","-")
        val raw = this
        spannable.append(raw)
        var needShow = raw
        for (char in numberList) {
            // Each character is replaced by an '@' of the same length, so indices in needShow line
            // up with raw. For "50.0mm", needShow is "@@@@mm".
            needShow = needShow.replace(char, "@".repeat(char.length))
        }

        var start = 0
        while (start < needShow.length) {
            if (needShow[start] != '@') {
                var end = start + 1
                while (end < needShow.length && needShow[end] != '@') {
                    end++
                }
                // For "50.0mm" this scales the range 4 to 6, the unit, by 2.
                spannable.setSpan(ScaleSpan(2f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                start = end
                continue
            }
            start++
        }
        return spannable
    }

    fun isStyleChanged(): Boolean {
        var originalColor = "FFFFFF"
        var originalTransparency = 100
        var originalFilePath = ""
        // These defaults equal the field defaults, so an empty original style with untouched
        // fields reads as unchanged. As when the style is loaded, nothing is read unless the colour
        // part is six characters.
        if (originalStyle.isNotEmpty() && originalStyle.split(",")[0].length == 6) {
            val parts = originalStyle.split(",")
            try {
                Color.parseColor("#${parts[0]}")
                originalColor = parts[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(target, "字体颜色错误")
            }
            try {
                if (parts.size > 1) originalTransparency = parts[1].toInt(16)
            } catch (e: NumberFormatException) {
                Logger.logError(target, "透明度值错误")
            }
            if (parts.size > 2) {
                originalFilePath = parts[2]
            }
        }

        // A custom background always counts as a change. Otherwise original "FF0000,64,a.png" with
        // colour FF0000, transparency 100 and path a.png reads as unchanged.
        return originalColor != colorHex ||
                filePath != originalFilePath ||
                transparency != originalTransparency ||
                backgroundType == 2
    }

    /**
     * 应用样式到UI
     */
    fun applyStyle() {
        // Device data is refetched first, so a removed device closes the screen before painting.
        refreshDevices()
        // 应用文字颜色
        val colorInt = Color.parseColor("#$colorHex")
        titleNear1Hour.setTextColor(colorInt)
        value1Hour.setTextColor(colorInt)
        unit1Hour.setTextColor(colorInt)
        title24Hour.setTextColor(colorInt)
        value24Hour.setTextColor(colorInt)
        title7Day.setTextColor(colorInt)
        value7Day.setTextColor(colorInt)
        titleTotal.setTextColor(colorInt)
        valueTotal.setTextColor(colorInt)
        // SRC_IN tints the ring image with the text colour and keeps the image's shape.
        bgRingView.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN)

        // 应用背景
        if (backgroundType == 1) {
            // 系统背景
            if (filePath.isEmpty()) {
                // With no system image the default shape is shown and the transparency control is
                // hidden, since there is no image to fade.
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                transparentButton.visibility = View.GONE
            } else {
                transparentButton.visibility = View.VISIBLE
                val builder = Glide.with(this).asBitmap()
                val request = builder.load("${Business.IMAGE_URL}$filePath")
                request.into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap) {
                        // The loaded bitmap is faded by the transparency value and combined with
                        // the img_bg_mask bitmap. The faded copy and the mask are recycled after
                        // the combined bitmap is set as the background, and the combined bitmap
                        // stays in use.
                        val resourceBitmap: Bitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                        val maskBitmap: Bitmap =
                            BitmapFactory.decodeResource(resources,
                            R.mipmap.img_bg_mask)
                        val processedBitmap: Bitmap = BitmapUtils.overlayBitmap(resourceBitmap, maskBitmap)
                        contentLayout.background = BitmapDrawable(resources, processedBitmap)
                        maskBitmap.recycle()
                        resourceBitmap.recycle()
                    }

                    override fun onLoadCleared(drawable: Drawable?) {}
                })
            }
        } else {
            // 自定义背景
            transparentButton.visibility = View.VISIBLE
            val context = hostContext()
            Glide.with(this).asBitmap()
                .load(File(customImagePath))
                .into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap) {
                        val resourceBitmap: Bitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                        val maskBitmap: Bitmap =
                            BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val processedBitmap: Bitmap = BitmapUtils.overlayBitmap(resourceBitmap, maskBitmap)
                        contentLayout.background = BitmapDrawable(resources, processedBitmap)
                        maskBitmap.recycle()
                        resourceBitmap.recycle()
                    }

                    override fun onLoadCleared(drawable: Drawable?) {}
                })
        }
    }

    /**
     * Both presenter failure callbacks simply leave the screen.
     */
    override fun onFailure() = popBackStack()

    override fun onError() = popBackStack()

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is cleared with the view.
        clearCache()
    }

    override fun clearCache() {
        cacheMap.clear()
    }
}
