/*
 * Shows a preview of a sub-device card filled with fixed sample readings and lets the user restyle
 * it: text colour, background transparency, and a background image from a URL or a local file. The
 * style is a comma-separated string "colour,transparency in hex,background URL". onCreate parses
 * it into fields. The colour, transparency and background controls change those fields and call
 * applyStyle, which repaints the preview. A chosen background comes back later as an EventMsg that
 * dealMsg handles. Saving compares against the style loaded at start, then either hands a local
 * file to the presenter's uploadFile or builds the new style string for createPendingTransaction.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS0530THO

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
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

import app.device.mvp.MessageView

import org.greenrobot.eventbus.Subscribe

import app.activity.ReactViewUtils

import app.helpers.TransformUtils

import app.image.BitmapTarget

import app.device.SubDeviceStylePresenter

import span.ScaleSpan

import ui.clickWithTrigger

import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager

import java.io.File

/**
 * The presenter is created in initView and given this fragment as its view; onResume sets that
 * link again each time the fragment resumes.
 */
class HCS0530THOStyleFragment : BaseMvpFragment<SubDeviceStylePresenter>(), MessageView {

    private lateinit var topbar: RelativeLayout
    private lateinit var llContent: LinearLayout
    private lateinit var btnPreViewBack: ImageButton
    private lateinit var tvPreViewTitle: TextView
    private lateinit var btnPreViewSave: ImageButton

    private lateinit var tvValue: TextView
    private lateinit var tvUnit: TextView
    private lateinit var tvMinValue: TextView
    private lateinit var tvMaxValue: TextView
    private lateinit var tvHistory: TextView
    private lateinit var tvDeviceStatus: TextView
    private lateinit var tvMinValueTitle: TextView
    private lateinit var tvMaxValueTitle: TextView
    private lateinit var ivWarningTitle: ImageView
    private lateinit var tvWarningValue: TextView
    private lateinit var btnTextColor: ImageButton
    private lateinit var btnBackground: ImageButton
    private lateinit var btnTransparent: ImageButton
    private lateinit var lineView: View
    private lateinit var tvTemperature: TextView
    private lateinit var tvHumidity: TextView
    private lateinit var bgRing: ImageView

    /**
     * mid and addr identify the sub-device. They come from the "MID" and "addr" arguments and must
     * both match before an incoming background event is applied.
     */
    private var mid: String = ""
    private var addr: Int = 0
    private var subDevice: SubDevice? = null
    @JvmField var mainDevice: MainDevice? = null
    /**
     * backgroundUrl is used when backgroundType is 1 and backgroundFilePath otherwise; an empty
     * URL with type 1 means the default shape background.
     */
    private var backgroundUrl: String = ""
    private var backgroundFilePath = ""
    /**
     * fullStyle holds the last style string built for saving. originalStyle keeps the string read
     * in onCreate so that hasChanges can compare against it.
     */
    @JvmField var fullStyle: String = ""
    private var originalStyle: String = ""

    /**
     * The colour is six hex digits without '#'. Transparency is an Int that is written and read in
     * base 16, e.g. 100 is stored as "64".
     */
    @JvmField var textColor: String = "FFFFFF"
    @JvmField var transparency: Int = 100
    private var backgroundType: Int = 1 // 1:普通背景 2:自定义背景

    /**
     * Replaced in full by the list carried in each matching background event.
     */
    private val backgroundList: ArrayList<BackgroundBean> = ArrayList()

    // 模拟数据
    private val valueNumber: Int = 600 // PPM
    private val minValueNumber: Int = 500 // PPM
    private val maxValueNumber: Int = 700 // PPM
    /**
     * Sample readings shown in the preview instead of live data; only one of the two temperatures
     * is shown, picked by the home's unit setting.
     */
    private val warningValueNumber: Int = 1000
    private val celsiusTemperature: Float = 18.5f
    private val fahrenheitTemperature: Float = 65.3f
    private val humidityValue: Int = 65

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "MID" gives "" and a missing "addr" gives 0, so the device lookups below then
        // fail rather than throw.
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mid)
        // If either device can't be found, the host activity is finished and style parsing is
        // skipped, leaving the default colour and transparency.
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }

        originalStyle = subDevice?.style ?: ""
        fullStyle = originalStyle
        // Example: "FF0000,64,X" gives textColor FF0000, transparency 0x64 = 100 and backgroundUrl
        // X. If the colour fails parseColor, "FFFFFF" is kept, but transparency and URL are still
        // read.
        if (fullStyle.isNotEmpty()) {
            val data = fullStyle.split(",")
            if (data[0].length == 6) {
                try {
                    Color.parseColor("#${data[0]}")
                    textColor = data[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色值错误")
                }
                try {
                    if (data.size > 1) {
                        // An invalid hex field keeps the default of 100.
                        transparency = data[1].toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, "透明度值错误")
                }
                if (data.size > 2) {
                    backgroundUrl = data[2]
                }
            }
        }
    }

    /**
     * Binds the views, hides the top bar and fills the preview with the sample values; colours and
     * background are not painted here but by applyStyle.
     */
    override fun initView() {
        presenter = SubDeviceStylePresenter()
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
        // These views are looked up but not kept in fields, and nothing else is done with them.
        val ivValueStatus: ImageView = requireView().findViewById(R.id.ivValueStatus)
        val clStatus: ConstraintLayout = requireView().findViewById(R.id.clStatus)
        val clHistory: ConstraintLayout = requireView().findViewById(R.id.clHistory)
        tvHistory = requireView().findViewById(R.id.tvHistory)
        val clOffline: ConstraintLayout = requireView().findViewById(R.id.clOffline)
        val ivDevice: ImageView = requireView().findViewById(R.id.ivDevice)
        tvDeviceStatus = requireView().findViewById(R.id.tvDeviceStatus)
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


        // INVISIBLE, unlike GONE, keeps the bar's space in the layout.
        topbar.visibility = View.INVISIBLE
        // 设置预警值
        val text = "${warningValueNumber}PPM"
        val spannableString = SpannableString(text)
        // For "1000PPM" (length 7) the span covers indices 4 to 7, the "PPM" suffix; the max and
        // min texts below use the same last-three-characters slice.
        spannableString.setSpan(
            ScaleSpan(2.0f),  // 放大2倍
            text.length - 3,             // 开始位置（去掉 "PPM" 最后3个字符）
            text.length,           // 结束位置
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvWarningValue.text = spannableString
        // 设置当前值
        tvValue.text = "$valueNumber"
        // 设置最大值
        val maxTemperatureValue = "${maxValueNumber}PPM"
        val maxTemperatureSpannableString = SpannableString(maxTemperatureValue)
        // The span flag only matters if text were inserted at the span edges, which never happens
        // to these fixed strings.
        maxTemperatureSpannableString.setSpan(
            ScaleSpan(2.0f),
            maxTemperatureValue.length - 3,
            maxTemperatureValue.length,
            Spanned.SPAN_MARK_MARK
        )
        tvMaxValue.text = maxTemperatureSpannableString
        // 设置最小值
        val minTemperatureValue = "${minValueNumber}PPM"
        val minTemperatureSpannableString = SpannableString(minTemperatureValue)
        minTemperatureSpannableString.setSpan(
            ScaleSpan(2.0f),
            minTemperatureValue.length - 3,
            minTemperatureValue.length,
            Spanned.SPAN_MARK_MARK
        )
        tvMinValue.text = minTemperatureSpannableString
        // 设置温度值 (使用 getMHome() 判断摄氏度 or 华氏度)
        val temperatureUnit = if (Business.mHome?.temperatureUnit == 0) {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        } else {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        }
        val value = if (Business.mHome?.temperatureUnit == 0) {
            "${celsiusTemperature}$temperatureUnit"
        } else {
            "${fahrenheitTemperature}$temperatureUnit"
        }
        tvTemperature.text = value
        // 设置湿度值
        tvHumidity.text = "$humidityValue%"
    }

    /**
     * "single" events are applied only when target is TAG, action is CHANGE_DEVICE_BG, and data1
     * and data2 match mid and addr. In that case data3 is the background string, data4 the type
     * and data5 the list. Events of any other mode only react to UPDATE_HOME_FRAGMENT by fetching
     * the devices again.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.mode == "single") {
            if (msg.target == TAG && msg.action == Action.CHANGE_DEVICE_BG) {
                val mid = msg.data1 as String
                val addr = msg.data2 as Int
                val data = msg.data3 as String
                if (mid == this.mid && addr == this.addr) {
                    // A type other than 1 or 2 stores neither string, and applyStyle then takes
                    // its file branch with the previous path.
                    backgroundType = msg.data4 as Int
                    if (backgroundType == 1) {//网络背景
                        backgroundUrl = data
                    } else if (backgroundType == 2) {//自定义背景
                        backgroundFilePath = data
                    }
                    backgroundList.clear()
                    backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                    applyStyle()
                }
            }
        } else {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                reloadDevice()
            }
        }
    }

    /**
     * The colour and transparency dialogs write straight to the fields and repaint each time they
     * report a value, so the preview follows them while nothing is saved until saveOrExit runs.
     */
    override fun initData() {
        btnPreViewBack.clickWithTrigger {
            if (!hasChanges()) {
                popBackStack()
            } else {
                // Discard leaves without saving. Save runs saveOrExit, which just leaves if
                // hasChanges is false.
                val builder = HintDialog.DialogBuilder(appContext)
                builder.setContent(TextManager.getText(StringKey.SAVE_HINT))
                builder.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) {
                    it.dismiss()
                    popBackStack()
                }
                builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveOrExit()
                }
                builder.fitHintGravity(false).show()
            }
        }
        btnPreViewSave.clickWithTrigger {
            saveOrExit()
        }
        btnTextColor.clickWithTrigger {
            val builder = ColorDiyDialog.DialogBuilder(appContext)
            builder.setColorText(textColor)
            builder.setColorChangeListener { text ->
                textColor = text
                applyStyle()
            }
            builder.dialog.show()
        }

        btnTransparent.clickWithTrigger {
            val builder = TransparentSetDialog.DialogBuilder(appContext)
            builder.setProgress(transparency)
            builder.setOnProgressListener { progress ->
                transparency = progress
                applyStyle()
            }
            builder.dialog.show()
        }

        // TAG is passed as "target" so that dealMsg accepts the background chosen there.
        btnBackground.clickWithTrigger {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", addr)
            bundle.putString("target", TAG)
            startFragment(BackgroundSelectFragment().apply { arguments = bundle })
        }
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_hcs0530tho_style
    }

    /**
     * Compares the current fields with the three fields parsed from originalStyle. A custom
     * background (type 2) always counts as a change. Example: original "FFFFFF,64,X" against
     * FFFFFF, 100, X with type 1 returns false.
     */
    private fun hasChanges(): Boolean {
        var originalTextColor = "FFFFFF"
        var originalTransparency = 100
        var originalBackgroundUrl = ""
        // As in onCreate, transparency and URL are read only after a 6-character colour. An
        // unparsable colour keeps the "FFFFFF" default.
        if (originalStyle.isNotEmpty() && originalStyle.split(",")[0].length == 6) {
            val data = originalStyle.split(",")
            try {
                Color.parseColor("#${data[0]}")
                originalTextColor = data[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                if (data.size > 1) {
                    originalTransparency = data[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (data.size > 2) {
                originalBackgroundUrl = data[2]
            }
        }
        return originalTextColor != textColor || backgroundUrl != originalBackgroundUrl || transparency != originalTransparency || backgroundType == 2
    }

    /**
     * Fetches the devices again before painting. The local textColor is the parsed Int and shadows
     * the field. The field must hold valid hex digits, because parseColor is not guarded here.
     */
    private fun applyStyle() {
        reloadDevice()
        val textColorString = "#$textColor"
        val textColor = Color.parseColor(textColorString)

        tvMaxValue.setTextColor(textColor)
        tvMinValue.setTextColor(textColor)
        tvMaxValueTitle.setTextColor(textColor)
        tvMinValueTitle.setTextColor(textColor)
        tvWarningValue.setTextColor(textColor)
        lineView.setBackgroundColor(textColor)
        tvValue.setTextColor(textColor)
        tvUnit.setTextColor(textColor)
        tvTemperature.setTextColor(textColor)
        tvHumidity.setTextColor(textColor)

        // 温度和湿度图标着色
        val temperatureIcon = appContext.resources.getDrawable(R.mipmap.img_module_temp_v7)
        temperatureIcon.setColorFilter(
            PorterDuffColorFilter(
                textColor,
                PorterDuff.Mode.SRC_IN
            )
        ) // 设置颜色过滤器
        temperatureIcon.setBounds(
            0,
            0,
            temperatureIcon.minimumWidth,
            temperatureIcon.minimumHeight
        )
        tvTemperature.setCompoundDrawables(temperatureIcon, null, null, null)

        val humidityIcon = appContext.resources.getDrawable(R.mipmap.img_module_humidity_v7)
        humidityIcon.setColorFilter(
            PorterDuffColorFilter(
                textColor,
                PorterDuff.Mode.SRC_IN
            )
        ) // 设置颜色过滤器
        humidityIcon.setBounds(
            0,
            0,
            humidityIcon.minimumWidth,
            humidityIcon.minimumHeight
        )
        tvHumidity.setCompoundDrawables(humidityIcon, null, null, null)

        // 设置预警图标颜色
        ivWarningTitle.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        // 设置半圆弧背景颜色
        bgRing.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)

        // With type 1 and no URL, the preview falls back to the default shape and hides the
        // transparency button, since there is no image to fade.
        if (backgroundType == 1) {
            if (backgroundUrl.isEmpty()) {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent.visibility = View.GONE
            } else {
                btnTransparent.visibility = View.VISIBLE
                val glide = Glide.with(this).asBitmap()
                // The load is asynchronous, so the background may change after applyStyle returns.
                // The loaded bitmap gets the current transparency, the mask is overlaid, and the
                // result becomes llContent's background. The intermediate mask and adjusted
                // bitmaps are passed along with the drawable.
                glide.checkLoad(backgroundUrl).into(object : BitmapTarget<Bitmap>() {
                    override fun onBitmapLoaded(bitmap: Bitmap) {
                        val adjustedBitmap = BitmapUtils.setBitmapAlpha(bitmap, transparency)

                        val mask = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val newBitmap = BitmapUtils.overlayBitmap(adjustedBitmap, mask)
                        TransformUtils.setBackgroundAndRecycle(
                            llContent,
                            BitmapDrawable(resources, newBitmap),
                            mask,
                            adjustedBitmap
                        )
                    }

                    // Clearing the load leaves the current background as it is.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
            }
        } else {
            // Every type other than 1 loads backgroundFilePath from disk through the same
            // alpha-and-mask steps.
            btnTransparent.visibility = View.VISIBLE
            Glide.with(this).asBitmap().load(File(backgroundFilePath))
                .into(object : BitmapTarget<Bitmap>() {
                    override fun onBitmapLoaded(bitmap: Bitmap) {
                        val adjustedBitmap = BitmapUtils.setBitmapAlpha(bitmap, transparency)

                        val mask = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val newBitmap = BitmapUtils.overlayBitmap(adjustedBitmap, mask)
                        TransformUtils.setBackgroundAndRecycle(
                            llContent,
                            BitmapDrawable(resources, newBitmap),
                            mask,
                            adjustedBitmap
                        )
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        }
    }

    /**
     * With no changes the screen just closes. For type 2 only the upload is started here, and no
     * style string is built. Otherwise the string is built and sent at once; both branches rely on
     * mainDevice and subDevice being non-null.
     */
    private fun saveOrExit() {
        if (!hasChanges()) {
            popBackStack()
        } else {
            if (backgroundType == 2) {
                presenter.uploadFile(backgroundFilePath)
            } else {
                // Example: colour "00FF00" and transparency 255 give "00FF00,ff,X". toString(16)
                // writes lower-case hex, which toInt(16) reads back.
                fullStyle = "$textColor,${transparency.toString(16)},$backgroundUrl"
                // backgroundType is not 2 in this branch, so filePath is always empty here.
                val filePath = if (backgroundType == 2) backgroundUrl else ""
                presenter.createPendingTransaction(
                    Business.HomeId, mainDevice!!.iotId, fullStyle, subDevice!!, filePath
                )
            }
        }
    }

    /**
     * Takes the given path as the new background URL, rebuilds the style string and posts
     * createPendingTransaction to the UI thread. If subDevice or the activity is null, nothing is
     * sent. The path argument is the URL only when the type is 2.
     */
    override fun showError(filePath: String) {
        backgroundUrl = filePath
        fullStyle = "$textColor,${transparency.toString(16)},$backgroundUrl"
        val path = if (backgroundType == 2) backgroundUrl else ""
        subDevice?.apply {
            val activity = ReactViewUtils.getHomGarActivity(this@HCS0530THOStyleFragment)
            activity?.runOnUiThread {
                presenter.createPendingTransaction(
                    Business.HomeId, mainDevice!!.iotId, fullStyle, this, path
                )
            }
        }
    }

    /**
     * Repaints from the current fields each time the fragment resumes, including on return from
     * BackgroundSelectFragment.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        tvPreViewTitle.text = TextManager.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvHistory.text = TextManager.getText(StringKey.SENSOR_HISTORY_RECORD)
        applyStyle()
    }

    /**
     * A retry request just leaves this screen.
     */
    override fun onRetry() {
        popBackStack()
    }

    /**
     * The back key acts like the back button and is always consumed; every other key returns false
     * so that other handlers can take it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasChanges()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(appContext)
                builder.setContent(TextManager.getText(StringKey.SAVE_HINT))
                builder.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) {
                    it.dismiss()
                    popBackStack()
                }
                builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveOrExit()
                }
                builder.fitHintGravity(false).show()
            }
            return true
        }
        return false
    }

    /**
     * Finishing the activity does not stop the caller; applyStyle goes on painting after this
     * returns.
     */
    fun reloadDevice() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
    }

}
