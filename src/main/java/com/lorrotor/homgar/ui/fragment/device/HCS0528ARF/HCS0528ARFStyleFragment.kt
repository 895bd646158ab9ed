/*
 * Shows a preview of a sub-device's display card with fixed sample temperatures, and lets the user
 * change its text color, background transparency and background image, then save them as one
 * comma-separated style string. onCreate resolves the main and sub device, reads the comfort range
 * and parses the saved style into textColorHex, transparency and bgPath. initView must run before
 * initData, because the click handlers use the views that initView assigns. Each change or
 * background event calls applyStyle to repaint. Saving goes through submitStyle, where a custom
 * image is uploaded first and showError then sends the style once it receives a file path.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS0528ARF

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.view.KeyEvent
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

import app.activity.ReactViewUtils
import app.device.mvp.MessageView
import app.dialog.MiscUtils
import org.greenrobot.eventbus.Subscribe
import app.util.ExceptionUtil
import app.image.BitmapTarget
import app.ui.adapter.ViewUtilsKt
import app.device.SubDeviceStylePresenter
import span.PercentSpan
import app.helpers.TransformUtils
import app.ui.ClickBinder
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager

import java.io.File
import java.util.ArrayList

class HCS0528ARFStyleFragment : BaseMvpFragment<SubDeviceStylePresenter>(), MessageView {

    /**
     * The MID and address come from the fragment arguments. They identify the device for lookups,
     * for the background picker and for filtering bus events.
     */
    private var deviceMid = ""
    private var deviceAddr = 0
    /**
     * These are resolved from Business in onCreate and again on every reloadDevices call, and the
     * activity is finished when either is missing. Later code force-unwraps mainDevice.
     */
    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null
    // region UI
    private lateinit var topBar: RelativeLayout
    private lateinit var contentLayout: LinearLayout
    private lateinit var backButton: ImageButton
    private lateinit var previewTitle: TextView
    private lateinit var saveButton: ImageButton
    private lateinit var subTitleView: TextView
    private lateinit var bigTempView: TextView
    private lateinit var smallTempView: TextView
    private lateinit var tempUnitView: TextView
    private lateinit var tempStatusIcon: ImageView
    private lateinit var textColorButton: ImageButton
    private lateinit var transparentButton: ImageButton
    private lateinit var backgroundButton: ImageButton
    private lateinit var bgRingView: ImageView
    private lateinit var minTempTitleView: TextView
    private lateinit var minTempView: TextView
    private lateinit var maxTempTitleView: TextView
    private lateinit var maxTempView: TextView
    private lateinit var historyView: TextView
    private lateinit var deviceStatusView: TextView
    // endregion
    private var minComfortTemp = 0.0f
    private var maxComfortTemp = 0.0f
    private var styleText = ""
    /**
     * originalStyle holds the style string as it was loaded and is never changed afterwards, so
     * hasUnsavedChanges compares the current fields against it.
     */
    private var originalStyle = ""
    private var bgPath = ""
    private var customBgFile = ""
    /**
     * 1 means bgPath names a preset or uploaded background. 2 means customBgFile is a local file
     * that has not been uploaded yet.
     */
    private var bgType = 1
    /**
     * These are public JVM fields. Both are overwritten from the saved style in onCreate and by
     * the color and transparency dialogs.
     */
    @JvmField var textColorHex = "FFFFFF"
    @JvmField var transparency = 100
    /**
     * This is replaced wholesale on each background-change event. Nothing in this class reads it.
     */
    private val backgroundList = ArrayList<BackgroundBean>()

    /**
     * These are fixed sample values shown in the preview in place of live readings: the Celsius
     * pair or the Fahrenheit pair is picked by the home's temperature unit.
     */
    private val celsiusMaxBase = 23.5f
    private val celsiusMinBase = 15.0f
    /**
     * This is compared against the parsed comfort range to pick the status icon, whatever
     * temperature unit the home uses.
     */
    private val comfortThreshold = 65.3f
    private val fahrenheitMaxBase = 74.3f
    private val fahrenheitMinBase = 59.0f

    // Saves the current style, uploading a custom background image first if one was picked
    private fun submitStyle() {
        // When nothing differs from the loaded style, saving just leaves the screen.
        if (hasUnsavedChanges()) {
            if (bgType == 2) {
                // A custom image must become a server path before the style string can name it, so
                // only the upload starts here and showError finishes the save.
                presenter.uploadFile(customBgFile)
            } else {
                val stringBuilder = StringBuilder()
                stringBuilder.append(textColorHex)
                stringBuilder.append(',')
                // The transparency is written in lowercase hex, so 100 becomes "64". With white
                // text and background "bg/a.png" the result is "FFFFFF,64,bg/a.png".
                stringBuilder.append(transparency.toString(16))
                stringBuilder.append(',')
                styleText = stringBuilder.append(bgPath).toString()
                val imagePath = if (bgType == 2) bgPath else ""
                // This relies on mainDevice and subDevice being non-null, which onCreate and
                // reloadDevices ensure by finishing the activity otherwise.
                presenter.createPendingTransaction(
                    Business.HomeId,
                    mainDevice!!.iotId,
                    styleText,
                    subDevice!!,
                    imagePath
                )
            }
        } else {
            popBackStack()
        }
    }

    /**
     * Returns true for back to consume it, so the host does not also pop. Other keys pass through
     * with false.
     */
    override fun onKeyDown(i: Int, keyEvent: KeyEvent?): Boolean {
        if (i == 4) { // KEYCODE_BACK
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                // Discard dismisses the dialog and pops. Save runs submitStyle and leaves the
                // dialog open, so an upload or transaction may still be running while it is
                // showing.
                val builder = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(TextManager.Companion, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    submitStyle()
                }
                builder.fitHintGravity(false).show()
            }
            return true
        }
        return false
    }

    override fun initData() {
        // The on-screen back button uses the same unsaved-changes prompt as the hardware back key
        // in onKeyDown.
        ClickBinder.bind(backButton) {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(TextManager.Companion, StringKey.SAVE_HINT, builder)
                builder.setCancelListener(TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    submitStyle()
                }
                builder.fitHintGravity(false).show()
            }
        }
        ClickBinder.bind(saveButton) {
            submitStyle()
        }
        ClickBinder.bind(textColorButton) {
            val builder = ColorDiyDialog.DialogBuilder(mContext)
            builder.setColorText(textColorHex)
            // Each color picked applies at once to the preview. Nothing is saved until submitStyle
            // runs.
            builder.setColorChangeListener { color ->
                textColorHex = color
                applyStyle()
            }
            builder.dialog.show()
        }
        ClickBinder.bind(transparentButton) {
            val builder = TransparentSetDialog.DialogBuilder(mContext)
            builder.setProgress(transparency)
            // Each change is previewed at once, and it also counts as unsaved when it differs from
            // the loaded value.
            builder.setOnProgressListener { value ->
                transparency = value
                applyStyle()
            }
            builder.dialog.show()
        }
        ClickBinder.bind(backgroundButton) {
            // The picker receives this fragment's TAG as target, and dealMsg only accepts
            // CHANGE_DEVICE_BG events that carry that TAG back, along with the same MID and
            // address.
            val bundle = Bundle()
            bundle.putString("MID", deviceMid)
            bundle.putInt("addr", deviceAddr)
            bundle.putString("target", TAG)
            val fragment = BackgroundSelectFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
    }

    override fun initView() {
        // The presenter is created here and its view is set again in onResume.
        presenter = SubDeviceStylePresenter().apply {
            this.mView = this@HCS0528ARFStyleFragment
        }
        topBar = requireView().findViewById(R.id.topbar)
        contentLayout = requireView().findViewById(R.id.llContent)
        backButton = requireView().findViewById(R.id.btnPreViewBack)
        previewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        saveButton = requireView().findViewById(R.id.btnPreViewSave)
        subTitleView = requireView().findViewById(R.id.tvSubTitle)
        bigTempView = requireView().findViewById(R.id.tvBigTemp)
        smallTempView = requireView().findViewById(R.id.tvSmallTemp)
        tempUnitView = requireView().findViewById(R.id.tvTempUnit)
        minTempView = requireView().findViewById(R.id.tvMinTemp)
        maxTempView = requireView().findViewById(R.id.tvMaxTemp)
        tempStatusIcon = requireView().findViewById(R.id.ivTempStatus)
        val clStatus = requireView().findViewById<ConstraintLayout>(R.id.clStatus)
        historyView = requireView().findViewById(R.id.tvHistory)
        minTempTitleView = requireView().findViewById(R.id.tvMinTempTitle)
        maxTempTitleView = requireView().findViewById(R.id.tvMaxTempTitle)
        textColorButton = requireView().findViewById(R.id.btnTextColor)
        backgroundButton = requireView().findViewById(R.id.btnBackground)
        transparentButton = requireView().findViewById(R.id.btnTransparent)
        bgRingView = requireView().findViewById(R.id.bgRing)
        val deviceIconView = requireView().findViewById<ImageView>(R.id.ivDevice)
        deviceStatusView = requireView().findViewById(R.id.tvDeviceStatus)
        previewTitle.text = TextManager.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        historyView.text = TextManager.getText(StringKey.SENSOR_HISTORY_RECORD)
        subTitleView.text = TextManager.getText(StringKey.POOL_REAL_TIME_TEMPERATURE)
        // 4 is View.INVISIBLE, so the top bar keeps its space but is not drawn.
        topBar.visibility = 4
        val businessInstance = Business
        val currentHome = businessInstance.mHome
        // The home is force-unwrapped, so Business.mHome must be loaded before this screen opens.
        // A unit of 1 selects Fahrenheit, and any other value selects Celsius.
        val tempUnitText = if (currentHome!!.temperatureUnit == 1) {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            TextManager.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }
        val homeCheck = businessInstance.mHome
        if (homeCheck!!.temperatureUnit == 1) {
            tempUnitView.text = tempUnitText
            bigTempView.text = "65"
            smallTempView.text = ".3"
            val maxTempStr = "$fahrenheitMaxBase$tempUnitText"
            val maxTempSpan = SpannableString(maxTempStr)
            // The span covers only the last character of the string, which is the last character
            // of the unit text. With Fahrenheit, for example, "74.3" plus the unit is spanned on
            // its final character.
            maxTempSpan.setSpan(PercentSpan(0.2f, 2), maxTempStr.length - 1, maxTempStr.length, 17)
            maxTempView.text = maxTempSpan
            val minTempStr = "$fahrenheitMinBase$tempUnitText"
            val minTempSpan = SpannableString(minTempStr)
            minTempSpan.setSpan(PercentSpan(0.2f, 2), minTempStr.length - 1, minTempStr.length, 17)
            minTempView.text = minTempSpan
        } else {
            tempUnitView.text = tempUnitText
            bigTempView.text = "18"
            smallTempView.text = ".5"
            val maxTempStr2 = "$celsiusMaxBase$tempUnitText"
            val maxTempSpan2 = SpannableString(maxTempStr2)
            maxTempSpan2.setSpan(PercentSpan(0.2f, 2), maxTempStr2.length - 1, maxTempStr2.length, 17)
            maxTempView.text = maxTempSpan2
            val minTempStr2 = "$celsiusMinBase$tempUnitText"
            val minTempSpan2 = SpannableString(minTempStr2)
            minTempSpan2.setSpan(PercentSpan(0.2f, 2), minTempStr2.length - 1, minTempStr2.length, 17)
            minTempView.text = minTempSpan2
        }
        // With no comfort range parsed, the method returns early and keeps the neutral comfort
        // icon.
        if (minComfortTemp == 0.0f && maxComfortTemp == 0.0f) {
            tempStatusIcon.setImageResource(R.mipmap.img_pool_comfort)
            return
        }
        // Example: a range parsed as 15.0 to 23.5 makes 65.3 <= 15.0 false and 65.3 >= 23.5 true,
        // so the hot icon is shown.
        val statusIcon = when {
            comfortThreshold <= minComfortTemp -> R.mipmap.img_pool_cold
            comfortThreshold >= maxComfortTemp -> R.mipmap.img_pool_hot
            else -> R.mipmap.img_pool_comfort
        }
        tempStatusIcon.setImageResource(statusIcon)
    }

    @Subscribe
    fun dealMsg(event: EventMsg) {
        // Only single-mode "msg" events are checked for a background change. Any other event with
        // UPDATE_HOME_FRAGMENT just refreshes the device references.
        if (ViewUtilsKt.matchesMode(event, "msg", "single")) {
            if (event.target == TAG && event.action == Action.CHANGE_DEVICE_BG) {
                val deviceMid = event.data1 as String
                val deviceAddr = event.data2 as Int
                val selectedImage = event.data3 as String
                // The event must match this device's MID and address. Otherwise a picker opened
                // from another device's screen could restyle this one.
                if (deviceMid == this.deviceMid && deviceAddr == this.deviceAddr) {
                    val backgroundType = event.data4 as Int
                    bgType = backgroundType
                    // Type 1 replaces bgPath and type 2 replaces customBgFile. The other field
                    // keeps its old value, and applyStyle chooses between them by bgType.
                    if (backgroundType == 1) {
                        bgPath = selectedImage
                    } else if (backgroundType == 2) {
                        customBgFile = selectedImage
                    }
                    backgroundList.clear()
                    backgroundList.addAll((event.data5 as ArrayList<BackgroundBean>))
                    applyStyle()
                }
            }
        } else if (event.action == Action.UPDATE_HOME_FRAGMENT) {
            reloadDevices()
        }
    }

    /**
     * Takes the received file path as the new bgPath, builds the style string in the same format
     * as submitStyle, and posts createPendingTransaction to the UI thread of the host activity.
     */
    override fun showError(filePath: String) {
        bgPath = filePath
        val stringBuilder = StringBuilder()
        stringBuilder.append(this.textColorHex).append(',')
        stringBuilder.append(transparency.toString(16))
        stringBuilder.append(',')
        styleText = stringBuilder.append(bgPath).toString()
        // After an upload started by submitStyle, bgType is still 2, so the uploaded path is also
        // sent as the image path.
        val imagePath = if (bgType == 2) bgPath else ""
        val device = this.subDevice
        // When the sub-device or the host activity is missing, nothing is sent and no further
        // action is taken.
        if (device != null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            if (activity != null) {
                val action = Runnable {
                    presenter.createPendingTransaction(
                        Business.HomeId,
                        mainDevice!!.iotId,
                        styleText,
                        device,
                        imagePath
                    )
                }
                activity.runOnUiThread(action)
            }
        }
    }

    /**
     * Re-reads both devices from Business so later code sees current data, and finishes the host
     * activity if either device is gone.
     */
    fun reloadDevices() {
        val business = Business
        mainDevice = business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
            return
        }
        subDevice = business.getSubDevice(deviceMid, deviceAddr)
        if (subDevice == null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
        }
    }

    // A style is stored as "color,transparency in hex,background path"
    fun hasUnsavedChanges(): Boolean {
        var savedColor = "FFFFFF"
        var savedTransparency = 100
        var savedBgPath = ""
        // When the first part is not six characters long, the whole saved style is ignored and
        // only the defaults are compared.
        if (originalStyle.isNotEmpty() && originalStyle.split(",")[0].length == 6) {
            val parts = originalStyle.split(",")
            try {
                Color.parseColor("#" + parts[0])
                savedColor = parts[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "\u5b57\u4f53\u989c\u8272\u9519\u8bef")
            }
            try {
                if (parts.size > 1) {
                    savedTransparency = parts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "\u900f\u660e\u5ea6\u503c\u9519\u8bef")
            }
            if (parts.size > 2) {
                savedBgPath = parts[2]
            }
        }
        // A pending custom file (bgType 2) always counts as a change, because it has not been
        // uploaded yet.
        return savedColor != textColorHex || bgPath != savedBgPath || transparency != savedTransparency || bgType == 2
    }

    /**
     * Repaints the preview from the current fields. It is called on resume and after every dialog
     * change or background event.
     */
    fun applyStyle() {
        reloadDevices()
        // parseColor throws for text that is not a valid color. The values stored here come either
        // from parsing checked with parseColor or from the color dialog.
        val textColor = Color.parseColor("#$textColorHex")
        maxTempView.setTextColor(textColor)
        minTempView.setTextColor(textColor)
        maxTempTitleView.setTextColor(textColor)
        minTempTitleView.setTextColor(textColor)
        subTitleView.setTextColor(textColor)
        bigTempView.setTextColor(textColor)
        smallTempView.setTextColor(textColor)
        tempUnitView.setTextColor(textColor)
        deviceStatusView.setTextColor(textColor)
        // SRC_IN tints the ring's opaque pixels with the text color and keeps its shape.
        bgRingView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        if (bgType == 1) {
            // With no background chosen, the default shape drawable is used and the transparency
            // button is hidden (8 is View.GONE), since there is no image to fade.
            if (bgPath.isEmpty()) {
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                transparentButton.visibility = 8
            } else {
                transparentButton.visibility = 0
                val requestBuilder = Glide.with(this).asBitmap()
                // The bitmap is faded by the transparency value and the mask image is laid over
                // it. The result becomes the content background, and setBackgroundAndRecycle
                // receives the intermediate mask and faded bitmaps.
                requestBuilder.checkLoad(bgPath).into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap) {
                        val transparentBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val maskedBitmap = BitmapUtils.overlayBitmap(transparentBitmap, maskBitmap)
                        TransformUtils.setBackgroundAndRecycle(
                            contentLayout,
                            BitmapDrawable(resources, maskedBitmap),
                            maskBitmap,
                            transparentBitmap
                        )
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
            }
        } else {
            transparentButton.visibility = 0
            // A custom background is loaded from the local file, because it has not been uploaded
            // yet, and it is treated the same way as a preset image.
            Glide.with(this).asBitmap().load(File(customBgFile)).into(object : BitmapTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap) {
                    val transparentBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                    val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val maskedBitmap = BitmapUtils.overlayBitmap(transparentBitmap, maskBitmap)
                    TransformUtils.setBackgroundAndRecycle(
                        contentLayout,
                        BitmapDrawable(resources, maskedBitmap),
                        maskBitmap,
                        transparentBitmap
                    )
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The MID defaults to an empty string and the address to 0 when the arguments lack them.
        // requireArguments throws when no bundle was set at all.
        deviceMid = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")
        val business = Business
        mainDevice = business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
            // It returns before the style is parsed, so after a missing device the fields keep
            // their defaults.
            return
        }
        subDevice = business.getSubDevice(deviceMid, deviceAddr)
        if (subDevice == null) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.finish()
            return
        }
        // Comfort range comes as "[min,max]" in tenths of a degree
        val calorificValue = TextManager.getText(StringKey.HCS0528ARF_CALORIFIC_VALUE)
        if (calorificValue.isNotEmpty()) {
            // The brackets are stripped and the text is split on commas, so "[150,235]" gives 15.0
            // and 23.5. With fewer than two parts, or text that is not a number, both values stay
            // 0.0.
            val parts = calorificValue.replace("[", "").replace("]", "").split(",")
            try {
                if (parts.size >= 2) {
                    minComfortTemp = parts[0].toFloat() / 10
                    maxComfortTemp = parts[1].toFloat() / 10
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, ExceptionUtil.toLogString(e))
            }
        }
        originalStyle = subDevice?.style ?: ""
        styleText = originalStyle
        if (styleText.isNotEmpty()) {
            val parts = styleText.split(",")
            // The same shape check as in hasUnsavedChanges: the whole style is skipped unless its
            // first part has six characters. A bad color or transparency is logged and keeps its
            // default.
            if (parts[0].length == 6) {
                try {
                    Color.parseColor("#" + parts[0])
                    textColorHex = parts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "\u5b57\u4f53\u989c\u8272\u503c\u9519\u8bef")
                }
                try {
                    if (parts.size > 1) {
                        transparency = parts[1].toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, "\u900f\u660e\u5ea6\u503c\u9519\u8bef")
                }
                if (parts.size > 2) {
                    bgPath = parts[2]
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The view reference is set again on each resume.
        presenter.mView = this
        applyStyle()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs0528arf_style
    }

    /**
     * A retry leaves the screen instead of reloading it.
     */
    override fun onRetry() {
        popBackStack()
    }

}
