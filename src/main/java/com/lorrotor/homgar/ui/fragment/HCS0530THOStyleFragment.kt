/*
 * Previews and edits the panel style of one sub-device, which is kept as a comma-separated string
 * of a six-digit hex text colour, the transparency in hex and a background path. onCreate parses
 * the stored style into textColor, transparency and bgFilePath, and isStyleChanged parses it again
 * to compare against the edited fields. The colour and transparency dialogs and background events
 * from dealMsg only change fields and call updateStyleView to repaint. Saving either sends the
 * rebuilt string through the presenter or, for a local image, calls uploadBackground first, while
 * onFileSelected builds the string from a returned path. The presenter's success and failure
 * callbacks both leave the screen.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.KeyEvent
import android.view.View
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
import org.greenrobot.eventbus.Subscribe
import java.io.File
import contract.StyleView
import app.ui.onClick
import app.image.BitmapTarget
import presenter.SubDevicePanelStylePresenter
import span.UnitSizeSpan
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager

class HCS0530THOStyleFragment : BaseMvpFragment<SubDevicePanelStylePresenter>(), StyleView {

    /**
     * Together with deviceAddr this identifies the sub-device, both for the Business lookups and
     * for filtering CHANGE_DEVICE_BG events in dealMsg.
     */
    private var deviceId = ""
    private var deviceAddr = 0
    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null

    //背景页参数
    private var backgroundConfig = ""
    /**
     * The style exactly as stored when the screen opened; nothing here reassigns it after
     * onCreate, so isStyleChanged and loadBackground always compare against the saved state.
     */
    private var originalStyle = ""
    /**
     * Six hex digits without '#'; updateStyleView adds the '#' before Color.parseColor, and only a
     * parsed-valid value or a dialog result is assigned.
     */
    private var textColor = "FFFFFF"
    // 1 为服务器图片背景, 2 为本地自定义图片背景
    private var backgroundType = 1
    /**
     * Used when backgroundType is 1: a server path appended to Business.IMAGE_URL for loading, and
     * the third field of the saved style string.
     */
    private var bgFilePath = ""
    /**
     * Used when backgroundType is 2: a local file path, loaded with File() for the preview and
     * passed to uploadBackground on save.
     */
    private var bgFileUrl = ""
    /**
     * Replaced as a whole on each matching CHANGE_DEVICE_BG event; loadBackground checks the
     * original background path against it.
     */
    private val backgroundList = ArrayList<BackgroundBean>()
    /**
     * Stored in the style string as lowercase hex, e.g. 100 becomes "64", and read back with
     * toInt(16), so both sides must use base 16.
     */
    private var transparency = 100

    /**
     * All these views are assigned in initViews; onResume and updateStyleView read them, so they
     * must not run before initViews or they throw UninitializedPropertyAccessException.
     */
    private lateinit var llContent: LinearLayout
    private lateinit var topbar: RelativeLayout
    private lateinit var btnPreViewBack: ImageButton
    private lateinit var tvPreViewTitle: TextView
    private lateinit var btnPreViewSave: ImageButton
    private lateinit var tvValue: TextView
    private lateinit var tvUnit: TextView
    private lateinit var tvMinValueTitle: TextView
    private lateinit var tvMinValue: TextView
    private lateinit var tvMaxValueTitle: TextView
    private lateinit var tvMaxValue: TextView
    private lateinit var ivWarningTitle: ImageView
    private lateinit var tvWarningValue: TextView
    private lateinit var tvHistory: TextView
    private lateinit var lineView: View
    private lateinit var tvTemperature: TextView
    private lateinit var tvHumidity: TextView
    private lateinit var btnTextColor: ImageButton
    private lateinit var btnBackground: ImageButton
    private lateinit var btnTransparent: ImageButton
    private lateinit var bgRing: ImageView

    // 暴露在全局的变量来代替预览文字
    private val minHumidityText = 600
    private val maxHumidityText = 500
    private val bigAirPressureText = 700

    /**
     * Fixed sample numbers drawn into the preview by initViews; they never change at runtime.
     */
    private val ppmValue = 1000
    /**
     * Shown as the small temperature when the home uses Celsius, while airPressureUnitText is
     * shown for Fahrenheit.
     */
    private val airPressureTrendIcon = 18.5F
    private val airPressureUnitText = 65.3F
    private val humidityValue = 65

    /**
     * Reads the "MID" and "addr" arguments, closes the activity if either device can't be found,
     * and otherwise loads the saved style into the edit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")

        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, deviceAddr)
        if (subDevice == null) {
            activity?.finish()
            return
        }

        // A null style becomes "", which skips parsing and keeps the defaults: white text,
        // transparency 100, no background path.
        originalStyle = subDevice!!.style ?: ""
        backgroundConfig = originalStyle
        if (originalStyle.isNotEmpty()) {
            val styleConfig = backgroundConfig.split(",")
            // Fields are read only when the colour part is exactly six characters; e.g.
            // "FF0000,50,bg/a.png" gives textColor FF0000, transparency 0x50 = 80 and bgFilePath
            // bg/a.png.
            if (styleConfig[0].length == 6) {
                try {
                    // The parse is only a validity check; if it throws, textColor keeps its
                    // default and the transparency and path are still read.
                    Color.parseColor("#".plus(styleConfig[0]))
                    textColor = styleConfig[0]
                } catch (e: IllegalArgumentException) {
                    Logger.error(target, "字体颜色值错误")
                }

                try {
                    if (styleConfig.size > 1) {
                        transparency = styleConfig[1].toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.error(target, "透明度值错误")
                }

                if (styleConfig.size > 2) {
                    bgFilePath = styleConfig[2]
                }
            }
        }
    }

    /**
     * Re-attaches the presenter view and repaints from the current fields, so the preview shows
     * any background picked while another fragment was on top.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        tvPreViewTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvHistory.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        updateStyleView()
    }

    /**
     * Rebuilds the style string from the current fields plus the given path; e.g. FFFFFF, 100 and
     * "x.jpg" give "FFFFFF,64,x.jpg". The path is also sent as bgUrl only for a local background
     * (type 2).
     */
    override fun onFileSelected(fileId: String, filePath: String) {
        bgFilePath = filePath
        backgroundConfig =
            "${textColor},${transparency.toString(16)},${bgFilePath}"

        val bgUrl =
            if (backgroundType == 2) bgFilePath else ""
        presenter.updateStyle(
            subDevice!!,
            Business.getToken(),
            mainDevice!!.iotId,
            backgroundConfig,
            bgUrl
        )
    }

    override fun getLayoutId(): Int = R.layout.fragment_hcs0530tho_style

    override fun initViews() {
        // The presenter is created here, so any presenter call made before initViews would fail.
        presenter = SubDevicePanelStylePresenter()
        presenter.view = this
        topbar = requireView().findViewById(R.id.topbar)
        llContent = requireView().findViewById(R.id.llContent)
        btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        tvPreViewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        btnPreViewSave = requireView().findViewById(R.id.btnPreViewSave)
        tvValue = requireView().findViewById(R.id.tvValue)
        tvUnit = requireView().findViewById(R.id.tvUnit)
        tvMinValue = requireView().findViewById(R.id.tvMinValue)
        tvMaxValue = requireView().findViewById(R.id.tvMaxValue)
        val ivValueStatus: ImageView = requireView().findViewById(R.id.ivValueStatus)
        val clStatus: ConstraintLayout = requireView().findViewById(R.id.clStatus)
        val clHistory: ConstraintLayout = requireView().findViewById(R.id.clHistory)
        tvHistory = requireView().findViewById(R.id.tvHistory)
        val clOffline: ConstraintLayout = requireView().findViewById(R.id.clOffline)
        val ivDevice: ImageView = requireView().findViewById(R.id.ivDevice)
        val tvDeviceStatus: TextView = requireView().findViewById(R.id.tvDeviceStatus)
        tvMinValueTitle = requireView().findViewById(R.id.tvMinValueTitle)
        tvMaxValueTitle = requireView().findViewById(R.id.tvMaxValueTitle)
        ivWarningTitle = requireView().findViewById(R.id.ivWarningTitle)
        tvWarningValue = requireView().findViewById(R.id.tvWarningValue)
        btnTextColor = requireView().findViewById(R.id.btnTextColor)
        btnBackground = requireView().findViewById(R.id.btnBackground)
        btnTransparent = requireView().findViewById(R.id.btnTransparent)
        lineView = requireView().findViewById(R.id.lineView)
        tvTemperature = requireView().findViewById(R.id.tvTemperature)
        tvHumidity = requireView().findViewById(R.id.tvHumidity)
        bgRing = requireView().findViewById(R.id.bgRing)

        // The top bar is hidden in this preview layout; back and save are handled by
        // btnPreViewBack and btnPreViewSave.
        topbar.visibility = View.INVISIBLE

        //设置固定的页面上的数值
        val ppmValueStr = "$ppmValue"
        // UnitSizeSpan covers only the "PPM" suffix; for "1000PPM" the span runs from index 4 to
        // 7.
        val ppmValueSpan = SpannableString("${ppmValueStr}PPM")
        ppmValueSpan.setSpan(
            UnitSizeSpan(2f), ppmValueStr.length, ppmValueSpan.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvWarningValue.text = ppmValueSpan

        // tvValue gets the plain number without a unit suffix.
        tvValue.text = minHumidityText.toString()

        val bigAirPressureStr = "$bigAirPressureText"
        val bigAirPressureSpan = SpannableString("${bigAirPressureStr}PPM")
        bigAirPressureSpan.setSpan(
            UnitSizeSpan(2f), bigAirPressureStr.length, bigAirPressureSpan.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        tvMaxValue.text = bigAirPressureSpan

        val humidityStr = "$maxHumidityText"
        val humiditySpan = SpannableString("${humidityStr}PPM")
        humiditySpan.setSpan(
            UnitSizeSpan(2f), humidityStr.length, humiditySpan.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        tvMinValue.text = humiditySpan

        // 小的温度
        val temperatureUnit = if (Business.mHome?.temperatureUnit == 0) {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }
        // The sample number follows the chosen unit: 18.5 with Celsius, 65.3 with Fahrenheit.
        val smallTemperature = if (Business.mHome?.temperatureUnit == 0) {
            "$airPressureTrendIcon$temperatureUnit"
        } else {
            "$airPressureUnitText$temperatureUnit"
        }
        tvTemperature.text = smallTemperature

        // 小的湿度
        val humidity = "$humidityValue%"
        tvHumidity.text = humidity
    }

    /**
     * Looks both devices up again so later presenter calls use current objects; if either is gone
     * the activity is closed, but the caller still continues.
     */
    private fun refreshDevice() {
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, deviceAddr)
        if (subDevice == null) {
            activity?.finish()
            return
        }
    }

    /**
     * Wires the buttons; none of the style dialogs saves anything by itself, they only change
     * fields and repaint.
     */
    override fun initListeners() {
        // With no changes the fragment closes at once; otherwise a hint dialog asks first, and
        // only its discard action closes it.
        btnPreViewBack.onClick {
            if (!isStyleChanged()) {
                popBackStack()
            } else {
                val builder: HintDialog.DialogBuilder = HintDialog.DialogBuilder(mContext)
                builder.setHint(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                builder.setRightAction(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                val dialog: HintDialog = builder.build()
                dialog.show()
            }
        }

        // An unchanged style just closes the screen. A local image (type 2) goes to
        // uploadBackground and no style string is built here; otherwise the string is rebuilt and
        // sent.
        btnPreViewSave.onClick {
            if (isStyleChanged()) {
                if (backgroundType == 2) {
                    presenter.uploadBackground(bgFileUrl)
                } else {
                    backgroundConfig =
                        "${textColor},${transparency.toString(16)},${bgFilePath}"

                    // This branch is reached only when backgroundType isn't 2, so bgUrl is always
                    // empty and only the style string carries the path.
                    val bgUrl =
                        if (backgroundType == 2) bgFilePath else ""
                    presenter.updateStyle(
                        subDevice!!,
                        Business.getToken(),
                        mainDevice!!.iotId,
                        backgroundConfig,
                        bgUrl
                    )
                }
            } else {
                popBackStack()
            }
        }

        // The dialog starts at the current colour; its result replaces textColor and repaints, but
        // nothing is stored until save.
        btnTextColor.onClick {
            val builder: ColorDiyDialog.DialogBuilder =
                ColorDiyDialog.DialogBuilder(mContext)
            builder.setInitialColor(textColor)
            builder.setAddListener { color ->
                textColor = color
                updateStyleView()
            }
            builder.dialog.show()
        }

        // Works like the colour dialog: it starts at the current transparency, and the chosen
        // value only repaints the preview.
        btnTransparent.onClick {
            val builder: TransparentSetDialog.DialogBuilder =
                TransparentSetDialog.DialogBuilder(mContext)
            builder.setInitialTransparency(transparency)
            builder.setAddListener { value ->
                transparency = value
                updateStyleView()
            }
            builder.dialog.show()
        }

        // Passes this fragment's target so dealMsg can accept the CHANGE_DEVICE_BG event addressed
        // back to it.
        btnBackground.onClick {
            val args = Bundle()
            args.putString("MID", deviceId)
            args.putInt("addr", deviceAddr)
            args.putString("target", target)
            val fragment = BackgroundSelectFragment().apply {
                arguments = args
            }
            startFragment(fragment)
        }
    }

    /**
     * Parses originalStyle with the same defaults and rules as onCreate and compares each field
     * with its edited value; e.g. an empty original and textColor "00FF00" give true.
     */
    private fun isStyleChanged(): Boolean {
        var originStyleFontColor = "FFFFFF"
        var originStyleTransparency = 100
        var originStyleFilePath = ""
        // As when the style is loaded, nothing is read unless the colour part is six characters.
        if (originalStyle.isNotEmpty() && originalStyle.split(",")[0].length == 6) {
            val styleConfig = originalStyle.split(",")

            try {
                Color.parseColor("#".plus(styleConfig[0]))
                originStyleFontColor = styleConfig[0]
            } catch (e: IllegalArgumentException) {
                Logger.error(target, "字体颜色错误")
            }

            try {
                if (styleConfig.size > 1) {
                    originStyleTransparency = styleConfig[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.error(target, "透明度值错误")
            }

            if (styleConfig.size > 2) {
                originStyleFilePath = styleConfig[2]
            }

        }

        // Any local background (type 2) always counts as a change, because that file still has to
        // be uploaded on save.
        return (originStyleFontColor != textColor || bgFilePath != originStyleFilePath
                || originStyleTransparency != transparency
                || backgroundType == 2)
    }

    /**
     * Repaints the whole preview from textColor, transparency and the background fields; it is
     * called on resume, after each dialog and after a background event.
     */
    private fun updateStyleView() {
        refreshDevice()
        val colorStr = "#$textColor"
        // Throws IllegalArgumentException for a bad value, which textColor can't hold as long as
        // it is only set from a validated parse or a dialog result.
        val color = Color.parseColor(colorStr)
        tvMaxValue.setTextColor(color)
        tvMinValue.setTextColor(color)
        tvMaxValueTitle.setTextColor(color)
        tvMinValueTitle.setTextColor(color)
        tvWarningValue.setTextColor(color)
        lineView.setBackgroundColor(color)
        tvValue.setTextColor(color)
        tvUnit.setTextColor(color)
        tvTemperature.setTextColor(color)
        tvHumidity.setTextColor(color)
        // 单独指定温度计图标
        val tempDrawable = mContext.resources.getDrawable(R.mipmap.img_module_temp_v7)
        tempDrawable.colorFilter =
            PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        tempDrawable.setBounds(
            0,
            0,
            tempDrawable.minimumWidth,
            tempDrawable.minimumHeight
        )
        tvTemperature.setCompoundDrawables(
            tempDrawable,
            null,
            null,
            null
        )
        // 湿度也单独指定同样逻辑
        val humidityDrawable = mContext.resources.getDrawable(R.mipmap.img_module_humidity_v7)
        humidityDrawable.colorFilter =
            PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        humidityDrawable.setBounds(
            0,
            0,
            humidityDrawable.minimumWidth,
            humidityDrawable.minimumHeight
        )
        tvHumidity.setCompoundDrawables(
            humidityDrawable,
            null,
            null,
            null
        )

        // Image views are tinted with the same SRC_IN filter so the warning icon and ring match
        // the text colour.
        ivWarningTitle.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        bgRing.setColorFilter(color, PorterDuff.Mode.SRC_IN)

        // With no server path the default shape is shown and the transparency button is hidden.
        // With a path, the image is loaded from IMAGE_URL plus the path.
        if (backgroundType == 1) {
            val localImg = bgFilePath
            if (localImg.isEmpty()) {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent.visibility = View.GONE
            } else {
                btnTransparent.visibility = View.VISIBLE
                Glide.with(mContext).asBitmap()
                    .load(Business.IMAGE_URL + localImg)
                    .into(object : BitmapTarget<Bitmap>() {
                        // Transparency is read when the image arrives, not when the load starts.
                        // The alpha is applied, the mask is laid over the image, the result
                        // becomes the background, and then the mask and alpha bitmaps are
                        // recycled.
                        override fun onResourceReady(original: Bitmap) {
                            val tempBitmap = BitmapUtils.setBitmapAlpha(original, transparency)
                            val maskBitmap =
                                BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val resultBitmap =
                                BitmapUtils.overlayBitmap(tempBitmap, maskBitmap)
                            llContent.background = BitmapDrawable(resources, resultBitmap)
                            maskBitmap.recycle()
                            tempBitmap.recycle()
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        } else {
            // Any backgroundType other than 1 is treated as a local file and loaded from
            // bgFileUrl, with the same alpha and mask steps.
            btnTransparent.visibility = View.VISIBLE
            Glide.with(mContext).asBitmap()
                .load(File(bgFileUrl))
                .into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(
                        original: Bitmap
                    ) {
                        val tempBitmap =
                            BitmapUtils.setBitmapAlpha(original, transparency)
                        val maskBitmap =
                            BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val resultBitmap =
                            BitmapUtils.overlayBitmap(tempBitmap, maskBitmap)
                        llContent.background = BitmapDrawable(resources, resultBitmap)
                        maskBitmap.recycle()
                        tempBitmap.recycle()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    /**
     * Works like the back button: Back is always consumed with true, and any other key returns
     * false so it is handled elsewhere.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (!isStyleChanged()) {
                    popBackStack()
                } else {
                    val builder: HintDialog.DialogBuilder =
                        HintDialog.DialogBuilder(mContext)
                    builder.setHint(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                    builder.setRightAction(
                        TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                    ) { dialog ->
                        dialog.dismiss()
                        popBackStack()
                    }
                    val dialog: HintDialog = builder.build()
                    dialog.show()
                }
                return true
            }
        }
        return false
    }

    /**
     * Closes the screen if there was no original style or no background list. If the original path
     * is missing from the list it asks the presenter to delete it; e.g. "FFFFFF,64,old.png" with
     * no "old.png" entry calls deleteBackground("old.png").
     */
    override fun loadBackground() {
        if (originalStyle.isEmpty() || backgroundList.isEmpty()) {
            popBackStack()
            return
        }

        val styleConfig = originalStyle.split(",")
        if (styleConfig.size > 2) {
            var containInCustom = false
            val tempFilePath: String = styleConfig[2]
            for (i in 0 until backgroundList.size) {
                if (tempFilePath == backgroundList[i]
                        .filePath
                ) {
                    containInCustom = true
                    break
                }
            }
            if (!containInCustom) {
                presenter.deleteBackground(
                    tempFilePath
                )
            } else {
                popBackStack()
            }
        } else {
            popBackStack()
        }


    }

    /**
     * Both outcomes close the fragment; nothing is retried.
     */
    override fun onRequestSuccess() {
        popBackStack()
    }

    override fun onRequestFailed() {
        popBackStack()
    }

    /**
     * Handles "single" events only when their target matches this fragment; any other event type
     * only refreshes devices on UPDATE_HOME_FRAGMENT.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.type == "single") {
            if (msg.target == target) {
                when (msg.action) {
                    Action.CHANGE_DEVICE_BG -> {
                        // The payload uses positional slots: data1 device id, data2 address, data3
                        // path, data4 background type, data5 the background list. A wrong type in
                        // any slot throws ClassCastException.
                        val mId = msg.data1 as String
                        val addr = msg.data2 as Int
                        val bgUrl = msg.data3 as String
                        if (mId == deviceId && addr == deviceAddr) {
                            backgroundType = msg.data4 as Int
                            // Type 1 sets the server path and type 2 sets the local file. With any
                            // other type both paths keep their values, and updateStyleView takes
                            // its local-file branch.
                            when (backgroundType) {
                                1 -> {
                                    bgFilePath = bgUrl
                                }

                                2 -> {
                                    bgFileUrl = bgUrl
                                }
                            }
                            // The list is replaced rather than merged, so loadBackground checks
                            // only the most recent list.
                            backgroundList.clear()
                            backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                            updateStyleView()
                        }
                    }

                    else -> {}
                }

            }
        } else {

            when (msg.action) {

                // Only the device references are refreshed; the preview is not repainted.
                Action.UPDATE_HOME_FRAGMENT -> {
                    refreshDevice()
                }

                else -> {}
            }

        }

    }

}
