/*
 * Lets the user restyle a sensor sub-device's card (text colour, background transparency and
 * background image) with a live preview before saving. onCreate parses the stored style string
 * "colour,hexTransparency,backgroundPath" into fields. initView binds the views and fills in
 * sample readings, initData wires the buttons, and onResume draws the first preview. Background
 * picks come back through EventBus in dealMsg. Saving with a local file (backgroundType 2) first
 * uploads it through the presenter; showError then builds the style and creates the pending
 * transaction, while other saves create it directly.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS005FRF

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

import ui.setBackgroundAndRecycle

import app.ui.onClick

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

import app.device.mvp.MessageView

import app.dialog.MiscUtils.showHintDialog

import app.helpers.getHomGarActivity

import java.io.File

import org.greenrobot.eventbus.Subscribe

import app.device.SubDeviceStylePresenter

import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager

/**
 * 传感器皮肤样式页面
 */
class SensorStyleFragment : BaseMvpFragment<SubDeviceStylePresenter>(), MessageView {

    /**
     * Sub-device address, read from the "addr" argument and matched against incoming background
     * events.
     */
    var address = 0
    var subDevice: SubDevice? = null
    var mainDevice: MainDevice? = null
    var mid = ""
    /**
     * Serialized style sent to the presenter; rebuilt from textColor, transparency and
     * backgroundPath at save time.
     */
    var style = ""
    var originalStyle = "" // 记录原始 style 用于比较
    /**
     * Used for type-1 backgrounds, and overwritten with the uploaded path once a type-2 upload
     * completes.
     */
    var backgroundPath = "" // 背景图路径（用于保存）
    /**
     * Local file chosen for a type-2 background; it is uploaded only when saving.
     */
    var backgroundFile = "" // 背景图路径（用于保存）
    /**
     * 1 means backgroundPath is loaded through checkLoad, 2 means backgroundFile is loaded from
     * disk; set from data4 of a CHANGE_DEVICE_BG event.
     */
    var backgroundType = 1
    @JvmField var textColor = "FFFFFF"
    /**
     * Passed to setBitmapAlpha and stored in the style as hex, e.g. 100 becomes "64".
     */
    @JvmField var transparency = 100
    /**
     * Replaced wholesale with the list carried in each CHANGE_DEVICE_BG event.
     */
    val backgroundList = arrayListOf<BackgroundBean>()

    /**
     * Sample humidity shown in tvBigRH so the preview has a value to colour.
     */
    val defaultHumidity = 65

    override fun initData() {
        // 返回按钮
        btnPreViewBack.onClick {
            // With nothing changed, leave at once; otherwise ask whether to discard (dismiss and
            // pop) or save.
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                HintDialog.DialogBuilder(getAppContext()).apply {
                    showHintDialog(TextManager, StringKey.SAVE_HINT, this)
                    setCancelListener(TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                        it.dismiss()
                        popBackStack()
                    }
                    setConfirmListener(TextManager.getText(StringKey.BUTTON_SAVE_TEXT)) {
                        saveStyle()
                    }
                    fitHintGravity(false).show()
                }
            }
        }

        // 保存按钮
        btnPreViewSave.onClick {
            saveStyle()
        }

        // 文字颜色
        btnTextColor.onClick {
            // The dialog starts from the current hex colour, and every change repaints the preview
            // straight away.
            ColorDiyDialog.DialogBuilder(getAppContext()).apply {
                setColorText(textColor)
                setColorChangeListener { s ->
                    textColor = s
                    refreshPreview()
                }
                dialog.show()
            }
        }

        // 背景透明度
        btnTransparent.onClick {
            TransparentSetDialog.DialogBuilder(getAppContext()).apply {
                setProgress(transparency)
                setOnProgressListener { value ->
                    transparency = value
                    refreshPreview()
                }
                dialog.show()
            }
        }
        // 选择背景图
        btnBackground.onClick {
            // "target" carries this fragment's TAG so dealMsg can tell which replies are addressed
            // to it.
            val bundle = Bundle().apply {
                putString("MID", mid)
                putInt("addr", address)
                putString("target", TAG)
            }
            val fragment = BackgroundSelectFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
    }

    /**
     * 检查是否有未保存的修改
     */
    fun hasUnsavedChanges(): Boolean {
        var originalColor = "FFFFFF"
        var originalTransparency = 100
        var originalBackground = ""

        // Mirrors the parsing in onCreate, so both agree on defaults: a style whose first field is
        // not 6 characters compares as FFFFFF/100/"". For example, "FF0000,64,bg1" gives colour
        // FF0000, transparency 100 and background bg1.
        if (originalStyle.isNotEmpty() && originalStyle.split(",")[0].length == 6) {
            val attributes = originalStyle.split(",")
            try {
                // parseColor throws IllegalArgumentException for an invalid hex value; the colour
                // then stays at FFFFFF.
                Color.parseColor("#${attributes[0]}")
                originalColor = attributes[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                if (attributes.size > 1) {
                    originalTransparency = attributes[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (attributes.size > 2) {
                originalBackground = attributes[2]
            }

        }
        // A type-2 background always counts as a change, because the chosen local file is not
        // reflected in backgroundPath until it is uploaded.
        return originalColor != textColor || originalBackground != backgroundPath ||
                originalTransparency != transparency || backgroundType == 2
    }

    /**
     * 刷新预览
     */
    fun refreshPreview() {
        // Re-reads both devices from Business before repainting.
        refreshDevices()
        val newColor = Color.parseColor("#$textColor")
        // 更新文字颜色
        tvBigTemp.setTextColor(newColor)
        tvSmallTemp.setTextColor(newColor)
        tvTempUnit.setTextColor(newColor)
        tvBigRH.setTextColor(newColor)
        tvRHUnit.setTextColor(newColor)
        // SRC_IN tints only the icons' opaque pixels, so their shapes take on the text colour.
        ivTemp.setColorFilter(newColor, PorterDuff.Mode.SRC_IN)
        ivHumidity.setColorFilter(newColor, PorterDuff.Mode.SRC_IN)

        // 更新背景
        if (backgroundType == 1) {
            // With no image, the default drawable is shown and the transparency button is hidden,
            // since there is nothing to fade.
            if (backgroundPath.isEmpty()) {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent.visibility = View.GONE
            } else {
                btnTransparent.visibility = View.VISIBLE
                val glide = Glide.with(this).asBitmap().checkLoad(backgroundPath)
                // Fades the bitmap by transparency, overlays the mask image and sets the result as
                // the background. maskBitmap and alphaBitmap are handed to setBackgroundAndRecycle
                // along with the drawable.
                val loadIntoBg = { bitmap: Bitmap ->
                    val alphaBitmap = BitmapUtils.setBitmapAlpha(bitmap, transparency)
                    val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val combinationBitmap = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                    llContent.setBackgroundAndRecycle(
                        BitmapDrawable(resources, combinationBitmap),
                        maskBitmap, alphaBitmap
                    )
                }
                glide.into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        loadIntoBg(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })

            }
        } else {
            btnTransparent.visibility = View.VISIBLE
            val glide = Glide.with(getAppContext()).asBitmap()
            // Same compositing as the type-1 branch, applied to the local file.
            val loadIntoBg = { bitmap: Bitmap ->
                val alphaBitmap = BitmapUtils.setBitmapAlpha(bitmap, transparency)
                val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                val combinationBitmap = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                llContent.setBackgroundAndRecycle(
                    BitmapDrawable(resources, combinationBitmap),
                    maskBitmap, alphaBitmap
                )
            }
            glide.load(File(backgroundFile)).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The callback may arrive after the fragment is detached, when reading
                    // resources would throw; isAdded guards against that.
                    if (isAdded) loadIntoBg(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        }
    }

    /**
     * 保存样式
     */
    fun saveStyle() {
        // Nothing changed, so just leave without contacting the presenter.
        if (!hasUnsavedChanges()) {
            popBackStack()
            return
        }
        if (backgroundType == 2) {
            // The transaction is deferred until the upload returns its path to showError.
            presenter.uploadFile(backgroundFile)
        } else {
            // For example, colour FFFFFF, transparency 100 and path "bg" give "FFFFFF,64,bg".
            style = "$textColor,${transparency.toString(16)},$backgroundPath"
            // Inside this branch backgroundType is not 2, so path resolves to an empty string.
            val path = if (backgroundType == 2) backgroundPath else ""
            // No transaction is created without a sub-device; a missing home or main device falls
            // back to empty ids.
            if (subDevice != null) {
                presenter.createPendingTransaction(Business.mHome?.hid ?: "", mainDevice?.iotId ?: "", style, subDevice!!, path)
            }
        }
    }

    /**
     * 刷新设备信息
     */
    fun refreshDevices() {
        // If either device has disappeared, the host activity is finished.
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            getHomGarActivity()?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, address)
        if (subDevice == null) {
            getHomGarActivity()?.finish()
        }
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        when (msg.mode) {
            "single" -> {
                // "single" messages are handled only when their target is the TAG that was passed
                // to BackgroundSelectFragment.
                if (msg.target == TAG) {
                    when (msg.action) {
                        Action.CHANGE_DEVICE_BG -> {
                            val mid = msg.data1 as String
                            val addr = msg.data2 as Int
                            val value = msg.data3 as String
                            // Ignores selections made for other devices.
                            if (mid == this.mid && addr == this.address) {
                                // data4 decides which field receives value; any other type leaves
                                // both paths unchanged.
                                backgroundType = msg.data4 as Int
                                if (backgroundType == 1) {
                                    backgroundPath = value
                                } else if (backgroundType == 2) {
                                    backgroundFile = value
                                }
                                backgroundList.clear()
                                backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                                refreshPreview()
                            }
                        }
                        else -> {}
                    }
                }
            }

            else -> {
                when (msg.action) {
                    // On broadcast messages, only the device references are refreshed.
                    Action.UPDATE_HOME_FRAGMENT -> {
                        refreshDevices()
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * 上传成功
     */
    override fun showError(filePath: String) {
        // This MessageView callback receives the uploaded file path and stores it as the
        // background path.
        backgroundPath = filePath
        style = "$textColor,${transparency.toString(16)},$backgroundPath"
        // When reached through the upload, backgroundType is 2, so the uploaded path is sent as
        // well.
        val path = if (backgroundType == 2) backgroundPath else ""
        // The local copy gives a stable non-null reference inside the lambda.
        val device = subDevice
        if (device != null) {
            // Posted to the UI thread; if no host activity is found, no transaction is created.
            getHomGarActivity()?.runOnUiThread {
                presenter.createPendingTransaction(Business.mHome?.hid ?: "", mainDevice?.iotId ?: "", style, device, path)
            }
        }
    }

    override fun initView() {
        // The presenter is created here and re-attached in onResume.
        presenter = SubDeviceStylePresenter()
        presenter.view = this
        topbar = requireView().findViewById(R.id.topbar)
        llContent = requireView().findViewById(R.id.llContent)
        btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        tvPreViewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        btnPreViewSave = requireView().findViewById(R.id.btnPreViewSave)
        ivTemp = requireView().findViewById(R.id.ivTemp)
        ivHumidity = requireView().findViewById(R.id.ivHumidity)
        tvBigTemp = requireView().findViewById(R.id.tvBigTemp)
        tvSmallTemp = requireView().findViewById(R.id.tvSmallTemp)
        tvTempUnit = requireView().findViewById(R.id.tvTempUnit)
        tvBigRH = requireView().findViewById(R.id.tvBigRH)
        tvRHUnit = requireView().findViewById(R.id.tvRHUnit)
        tvHistory = requireView().findViewById(R.id.tvHistory)
        btnTextColor = requireView().findViewById(R.id.btnTextColor)
        btnBackground = requireView().findViewById(R.id.btnBackground)
        btnTransparent = requireView().findViewById(R.id.btnTransparent)
        topbar.visibility = View.INVISIBLE
        // temperatureUnit 1 selects Fahrenheit. The samples 65.3 °F and 18.5 °C show the same
        // temperature.
        val isF = Business.mHome?.temperatureUnit == 1
        val temperatureUnit = if (isF) {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }
        if (Business.mHome?.temperatureUnit == 1) {
            tvTempUnit.setText(temperatureUnit)
            tvBigTemp.setText("65")
            tvSmallTemp.setText(".3")
        } else {
            tvTempUnit.setText(temperatureUnit)
            tvBigTemp.setText("18")
            tvSmallTemp.setText(".5")
        }
        tvBigRH.setText(defaultHumidity.toString())
    }

    override fun getLayoutId2() = R.layout.fragment_sensor_style

    /**
     * Hardware back follows the same flow as the on-screen back button.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (!hasUnsavedChanges()) {
                    popBackStack()
                } else {
                    HintDialog.DialogBuilder(getAppContext()).apply {
                        showHintDialog(TextManager, StringKey.SAVE_HINT, this)
                        setCancelListener(TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                            it.dismiss()
                            popBackStack()
                        }
                        setConfirmListener(TextManager.getText(StringKey.BUTTON_SAVE_TEXT)) {
                            saveStyle()
                        }
                        fitHintGravity(false).show()
                    }
                }
                // Consuming the key stops the default back handling from popping past the dialog.
                return true
            }

            else -> return false
        }
    }


    lateinit var btnPreViewBack: ImageButton
    lateinit var btnPreViewSave: ImageButton
    lateinit var tvPreViewTitle: TextView
    lateinit var tvHistory: TextView
    lateinit var llContent: LinearLayout
    lateinit var tvBigTemp: TextView
    lateinit var tvSmallTemp: TextView
    lateinit var ivTemp: ImageView
    lateinit var tvTempUnit: TextView
    lateinit var ivHumidity: ImageView
    lateinit var tvBigRH: TextView
    lateinit var tvRHUnit: TextView
    lateinit var btnBackground: ImageButton
    lateinit var btnTextColor: ImageButton
    lateinit var btnTransparent: ImageButton
    lateinit var topbar: RelativeLayout
    /**
     * Retrying simply leaves the page.
     */
    override fun onRetry() = popBackStack()
    override fun onResume() {
        // Runs after initView, so the views and the fields parsed in onCreate are ready for the
        // first preview.
        super.onResume()
        presenter.view = this
        tvPreViewTitle.text = TextManager.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvHistory.text = TextManager.getText(StringKey.SENSOR_HISTORY_RECORD)
        refreshPreview()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments.
        mid = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mid)
        // Returning early leaves the style fields at their defaults while the activity finishes.
        if (mainDevice == null) {
            getHomGarActivity()?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, address)
        if (subDevice == null) {
            getHomGarActivity()?.finish()
            return
        }
        // A null stored style becomes empty, so the defaults FFFFFF/100/"" apply.
        originalStyle = subDevice!!.style ?: ""
        style = originalStyle
        if (style.isNotEmpty()) {
            val attributes = style.split(",")
            // The whole style is ignored unless the first field has exactly 6 characters; for
            // example, "FFF,64,x" keeps every default.
            if (attributes[0].length == 6) {
                try {
                    Color.parseColor("#${attributes[0]}")
                    textColor = attributes[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色值错误")
                }
                try {
                    if (attributes.size > 1) {
                        // Transparency is stored in hex, so "64" parses to 100.
                        transparency = attributes[1].toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, "透明度值错误")
                }
                if (attributes.size > 2) {
                    backgroundPath = attributes[2]
                }
            }
        }
    }
}
