/*
 * Lets the user restyle a sensor card's preview (text colour, transparency, background image) and
 * saves the result to the device as a comma-separated style string. onCreate reads the device
 * identity from the arguments and parses the stored style into the fields textColor, transparency
 * and backgroundPath. initView fills the preview with fixed sample readings, and applyStyle
 * repaints it from those fields whenever a dialog or a background-change event alters them. On
 * save or back, hasUnsavedChanges compares the fields with the style captured in onCreate.
 * saveChanges then either uploads a custom image through the presenter or submits the new style
 * string through createPendingTransaction.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X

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
import com.lorrotor.homgar.ui.widget.WarningTextView
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog
import com.bumptech.glide.Glide
import java.io.File
import app.activity.ReactViewUtils
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.device.SubDeviceStylePresenter
import app.dialog.MiscUtils
import app.image.BitmapTarget
import org.greenrobot.eventbus.Subscribe
import app.device.mvp.MessageView
import span.PercentSpan
import app.helpers.TransformUtils
import listener.bindClick

/**
 * Acts as the presenter's MessageView, so presenter results come back through the overrides here,
 * such as showError.
 */
class HCS666FRF_XStyleFragment : BaseMvpFragment<SubDeviceStylePresenter>(), MessageView {

    /**
     * Together with address, this identifies the device; both come from the arguments in onCreate
     * and are passed on to the background picker.
     */
    private var mid: String = ""
    private var address: Int = 0
    /**
     * Stays null if the lookup in onCreate fails; reloadDevices refreshes it, and nothing is
     * submitted while it is null.
     */
    private var subDevice: SubDevice? = null
    @JvmField var mainDevice: MainDevice? = null
    /**
     * Format is "colour,transparency-in-hex,backgroundPath", e.g. "FFFFFF,64," for white text,
     * transparency 100 and no background.
     */
    @JvmField var styleSetting: String = ""
    /**
     * Only set in onCreate, so it is the baseline that hasUnsavedChanges compares the edited
     * fields against.
     */
    private var originalStyle: String = ""
    private var backgroundPath: String = ""
    private var customImagePath: String = ""
    /**
     * 1 means the background comes from backgroundPath; 2 means it comes from the local file
     * customImagePath. applyStyle treats any value other than 1 like 2.
     */
    private var backgroundType: Int = 1 // 默认为1

    /**
     * Six hex digits with no '#'; applyStyle adds the '#' before Color.parseColor.
     */
    @JvmField var textColor: String = "FFFFFF"
    /**
     * Written in hex inside the style string, so 100 is stored as "64".
     */
    @JvmField var transparency: Int = 100
    /**
     * Replaced as a whole from each matching CHANGE_DEVICE_BG event.
     */
    private val backgroundBeans = ArrayList<BackgroundBean>()

    private lateinit var contentLayout: LinearLayout
    private lateinit var topBar: RelativeLayout
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var saveButton: ImageButton
    private lateinit var textColorButton: ImageButton
    private lateinit var transparentButton: ImageButton
    private lateinit var backgroundButton: ImageButton
    private lateinit var tempIcon: ImageView
    private lateinit var humidityIcon: ImageView
    private lateinit var bigTempView: TextView
    private lateinit var smallTempView: TextView
    private lateinit var tempUnitView: TextView
    private lateinit var bigHumidityView: TextView
    private lateinit var humidityUnitView: TextView
    private lateinit var historyView: TextView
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
    private lateinit var tempLayout: ConstraintLayout
    private lateinit var humidityLayout: ConstraintLayout

    // 模拟数据
    private val celsiusHighTemp = 23.5f
    /**
     * Float.toString gives "15.0" here, so the low reading shows one decimal place even for whole
     * values.
     */
    private val celsiusLowTemp = 15.0f
    private val fahrenheitHighTemp = 74.3f
    private val fahrenheitLowTemp = 59.0f
    private val bigHumidityValue = 65
    private val highHumidityValue = 68
    private val lowHumidityValue = 55


    /**
     * Handles the back key with the same flow as the on-screen back button: leave at once if
     * nothing changed, otherwise ask whether to save or discard.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // 4 is Android's back key code; any other key returns false so that normal handling
        // continues.
        if (keyCode == 4) {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val hBuilder = HintDialog.DialogBuilder(appContext)
                MiscUtils.showHintDialog(
                    TextManager,
                    StringKey.SAVE_HINT,
                    hBuilder
                )
                hBuilder.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT),
                    { dialog ->
                        dialog.dismiss()
                        // Discarding leaves without saving; the edited fields are just dropped
                        // with the fragment.
                        popBackStack()
                    })
                hBuilder.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_SAVE_TEXT),
                    {
                        // Saving runs saveChanges; this listener does not leave the screen or
                        // dismiss the dialog itself.
                        saveChanges(this)
                    })
                hBuilder.fitHintGravity(false).show()
            }
            // Returns true so that the back press is consumed whether the screen closed or the
            // dialog was shown.
            return true
        }
        return false
    }

    override fun initData() {
        // Mirrors onKeyDown's back-key branch, so a change to the prompt needs to be made in both
        // places.
        backButton.bindClick {

            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val hBuilder = HintDialog.DialogBuilder(
                    appContext
                )
                MiscUtils.showHintDialog(
                    TextManager, StringKey.SAVE_HINT, hBuilder
                )
                hBuilder.setCancelListener(
                    TextManager.getText(StringKey.BUTTON_DISCARD_TEXT),
                    { dialog ->
                        dialog.dismiss()
                        popBackStack()
                    })
                hBuilder.setConfirmListener(
                    TextManager.getText(StringKey.BUTTON_SAVE_TEXT),
                    {
                        saveChanges(this)
                    })
                hBuilder.fitHintGravity(false).show()
            }
        }
        // saveChanges pops the back stack itself when nothing changed, so this button also works
        // as a close button.
        saveButton.bindClick {
            saveChanges(this)
        }

        // Each colour picked in the dialog goes straight into textColor and repaints the preview
        // before any save.
        textColorButton.bindClick {
            val dialog = ColorDiyDialog.DialogBuilder(appContext)
            dialog.setColorText(textColor)

            dialog.setColorChangeListener { value: String ->
                    // The field changes and the preview is recoloured right away.
                    textColor = value!!
                    applyStyle()
            }
            dialog.dialog.show()
        }

        // The dialog starts at the current transparency, and each progress change restyles the
        // preview at once.
        transparentButton.bindClick {
            val dialog = TransparentSetDialog.DialogBuilder(appContext)
            dialog.setProgress(transparency)
            dialog.setOnProgressListener { `val`: Int ->
                    transparency = `val`
                    applyStyle()
            }
            dialog.dialog.show()
        }

        // Opens the background picker for this device; dealMsg only accepts a CHANGE_DEVICE_BG
        // reply whose target equals TAG and whose MID and addr match these arguments.
        backgroundButton.bindClick {

            val bdl = Bundle()
            bdl.putString("MID", mid)
            bdl.putInt("addr", address)
            bdl.putString("target", TAG)
            val fragment = BackgroundSelectFragment()
            fragment.setArguments(bdl)
            startFragment(fragment)
        }
    }

    override fun getLayoutId2(): Int = R.layout.fragment_hcs666frf_x_style

    /**
     * Runs after the view exists, which requires onCreate to have already set mid from the
     * arguments.
     */
    override fun initView() {
        // A fresh presenter is made here, and onResume binds it back to this fragment each time
        // the fragment resumes.
        presenter = SubDeviceStylePresenter()
        presenter.view = this

        contentLayout = requireView().findViewById(R.id.llContent)
        topBar = requireView().findViewById(R.id.topbar)
        backButton = requireView().findViewById(R.id.btnPreViewBack)
        titleView = requireView().findViewById(R.id.tvPreViewTitle)
        saveButton = requireView().findViewById(R.id.btnPreViewSave)

        // 温度和湿度图标
        tempIcon = requireView().findViewById(R.id.ivTemp)
        humidityIcon = requireView().findViewById(R.id.ivHumidity)

        // 温度显示
        bigTempView = requireView().findViewById(R.id.tvBigTemp)
        smallTempView = requireView().findViewById(R.id.tvSmallTemp)
        tempUnitView = requireView().findViewById(R.id.tvTempUnit)

        // 湿度显示
        bigHumidityView = requireView().findViewById(R.id.tvBigRH)
        humidityUnitView = requireView().findViewById(R.id.tvRHUnit)

        // 历史记录
        historyView = requireView().findViewById(R.id.tvHistory)

        // 按钮
        textColorButton = requireView().findViewById(R.id.btnTextColor)
        backgroundButton = requireView().findViewById(R.id.btnBackground)
        transparentButton = requireView().findViewById(R.id.btnTransparent)

        // 趋势图标
        tempTrendIcon = requireView().findViewById(R.id.ivTempTrend)
        humidityTrendIcon = requireView().findViewById(R.id.ivHumidityTrend)

        // 最高/最低温湿度
        highTempView = requireView().findViewById(R.id.tvHighTemp)
        highTempTitleView = requireView().findViewById(R.id.tvHighTempTitle)
        lowTempView = requireView().findViewById(R.id.tvLowTemp)
        lowTempTitleView = requireView().findViewById(R.id.tvLowTempTitle)
        highHumidityView = requireView().findViewById(R.id.tvHighHumidity)
        highHumidityTitleView = requireView().findViewById(R.id.tvHighHumidityTitle)
        lowHumidityView = requireView().findViewById(R.id.tvLowHumidity)
        lowHumidityTitleView = requireView().findViewById(R.id.tvLowHumidityTitle)
        val warningHint = requireView().findViewById<WarningTextView>(R.id.warningTextView)
        tempLayout = requireView().findViewById(R.id.clTemp)
        humidityLayout = requireView().findViewById(R.id.clHumidity)

        // This lookup always uses address 1, not the address field, and the local value shadows
        // the subDevice field.
        val subDevice = Business.getSubDevice(
            mid,
            1
        )


        // If that sub device is missing or is not the ProductModel.V product, the temperature and
        // humidity blocks are hidden.
        if (subDevice==null||subDevice.pcode!=ProductModel.V.pCode){
            tempLayout.setVisibility(View.GONE)
            humidityLayout.setVisibility(View.GONE)
        }
        // INVISIBLE, unlike GONE, keeps the bar's space in the layout.
        topBar.setVisibility(View.INVISIBLE)

        val home = Business.mHome
        // Stays Celsius when there is no home or its unit is not 1.
        var tempUnit = TextManager
            .getText(StringKey.UNIT_TEMPERATURE_CELSIUS) // 默认为摄氏度

        if (home != null) {
            // 1: °F
            if (home.temperatureUnit == 1) {
                tempUnit = TextManager
                    .getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
            }
        }


        // 更新UI显示
        if (home != null) {
            // 1: °F
            if (home.temperatureUnit == 1) {
                tempUnitView.setText(tempUnit)
                // Fixed sample readings: the whole part and the fraction are split over two views,
                // e.g. "65" and ".3".
                bigTempView.setText("65")
                smallTempView.setText(".3")
                highTempView.setText(
                    buildSpannedText(fahrenheitHighTemp.toString() + tempUnit),
                    TextView.BufferType.SPANNABLE
                )
                lowTempView.setText(
                    buildSpannedText(fahrenheitLowTemp.toString() + tempUnit),
                    TextView.BufferType.SPANNABLE
                )
            } else {
                tempUnitView.setText(tempUnit)
                bigTempView.setText("18")
                smallTempView.setText(".5")

                highTempView.setText(
                    buildSpannedText(celsiusHighTemp.toString() + tempUnit),
                    TextView.BufferType.SPANNABLE
                )
                lowTempView.setText(
                    buildSpannedText(celsiusLowTemp.toString() + tempUnit),
                    TextView.BufferType.SPANNABLE
                )
            }
        } else {
            tempUnitView.setText(tempUnit)
            bigTempView.setText("18")
            smallTempView.setText(".5")
            highTempView.setText(
                buildSpannedText(celsiusHighTemp.toString() + tempUnit),
                TextView.BufferType.SPANNABLE
            )
            lowTempView.setText(
                buildSpannedText(celsiusLowTemp.toString() + tempUnit),
                TextView.BufferType.SPANNABLE
            )
        }

        // Humidity uses the same sample values in both units; buildSpannedText puts a PercentSpan
        // over the "%".
        bigHumidityView.setText(bigHumidityValue.toString())
        highHumidityView.setText(
            buildSpannedText(highHumidityValue.toString() + "%"),
            TextView.BufferType.SPANNABLE
        )
        lowHumidityView.setText(
            buildSpannedText(lowHumidityValue.toString() + "%"),
            TextView.BufferType.SPANNABLE
        )
    }

    // Spans every run of characters that are not digits, '.' or '-'
    private fun buildSpannedText(text: String): SpannableStringBuilder {
        val sp = SpannableStringBuilder()
        val flags: Array<String> =
            (arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-"))
        sp.append(text)


        // A copy of the text in which every digit, '.' and '-' becomes '@'. Each flag is one
        // character long, so the copy keeps the same length and its indices match sp.
        var append = text
        for (s in flags) {
            val sb = StringBuilder("")
            for (i in 0 until s.length) {
                sb.append('@')
            }
            append = append.replace(s, sb.toString())
        }


        // Scans the copy for runs without '@' and spans the same range in sp. For example,
        // "23.5°C" becomes "@@@@°C", so only "°C" at indices 4 to 6 gets a span. A '@' already in
        // the text counts like a digit and is left unspanned.
        var i = 0
        while (i < append.length) {
            if (append[i] == '@') {
                ++i
                continue
            }
            val start = i
            var j = i + 1
            while (j < append.length && append[j] != '@') {
                ++j
            }
            sp.setSpan(PercentSpan(), start, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            i = j
        }
        return sp
    }

    /**
     * EventBus handler. Background changes must be "single" mode, aimed at TAG and for this mid
     * and address; any non-single message with UPDATE_HOME_FRAGMENT reloads the devices.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if ("single" == msg.mode) {
            if (TAG == msg.target) {
                // The action is compared by reference (===), not with equals.
                if (Action.CHANGE_DEVICE_BG === msg.action) {
                    // The payload casts throw ClassCastException if a sender puts other types in
                    // data1 to data5.
                    val msgMid = msg.data1 as String
                    val msgAddr = msg.data2 as Int
                    val path = msg.data3 as String
                    if (mid == msgMid && address == msgAddr) {

                        // data4 decides which path field data3 fills; for a type other than 1 or
                        // 2, neither path changes, but the type is still stored.
                        backgroundType = msg.data4 as Int
                        if (backgroundType == 1) {
                            backgroundPath = path
                        } else if (backgroundType == 2) {
                            customImagePath = path
                        }
                        backgroundBeans.clear()
                        backgroundBeans.addAll((msg.data5 as ArrayList<BackgroundBean>))

                        applyStyle()
                    }
                }
            }

        } else {
            // Only reloads the devices; the preview is not repainted here.
            if (Action.UPDATE_HOME_FRAGMENT === msg.action) {
                reloadDevices()
            }
        }
    }

    /**
     * Sets backgroundPath to filePath, builds the style string the same way saveChanges does, and
     * submits it on the UI thread. pathToSave is filled only while backgroundType is 2.
     */
    override fun showError(filePath: String) {
        backgroundPath = filePath
        val stringBuilder = StringBuilder()
        stringBuilder.append(textColor)
        stringBuilder.append(',')
        // Transparency is hex-encoded, e.g. 100 becomes "64" and 255 becomes "ff".
        stringBuilder.append(transparency.toString(16))
        stringBuilder.append(',')
        stringBuilder.append(backgroundPath)
        styleSetting = stringBuilder.toString()
        var pathToSave = ""
        if (backgroundType == 2) {
            pathToSave = backgroundPath
        }

        // Nothing is submitted if subDevice is null or the host activity cannot be found; a
        // missing home or device id is sent as "".
        subDevice?.let {
            val hActivity = ReactViewUtils.getHomGarActivity(this)
            if (hActivity != null) {
                hActivity.runOnUiThread {
                    presenter.createPendingTransaction(
                        Business.mHome?.hid ?: "",
                        mainDevice?.iotId ?: "",
                        styleSetting,
                        it,
                        pathToSave
                    )
                }
            }
        }
    }

    /**
     * Closes the host activity when the main device or the sub device for mid and address no
     * longer exists, and otherwise refreshes both fields.
     */
    private fun reloadDevices() {
        mainDevice = Business.getMainDevice(mid)

        if (mainDevice == null) {
            val hActivity = ReactViewUtils.getHomGarActivity(this)
            if (hActivity != null) {
                hActivity.finish()
            }
        } else {
            subDevice = Business.getSubDevice(mid, address)
            if (subDevice == null) {
                val hActivity = ReactViewUtils.getHomGarActivity(this)
                if (hActivity != null) {
                    hActivity.finish()
                }
            }
        }
    }

    /**
     * Parses originalStyle in the same "colour,hexTransparency,path" format, starting from the
     * same defaults as the fields. A bad colour or transparency part keeps its default, and only
     * an error is logged.
     */
    private fun hasUnsavedChanges(): Boolean {
        var originalTextColor = "FFFFFF"
        var originalTransparency = 100
        var originalBackgroundPath = ""

        if ((originalStyle as CharSequence).isNotEmpty()) {
            val settings = originalStyle.split(",")
            try {
                // parseColor is called only to validate the colour; it throws
                // IllegalArgumentException for an unknown value.
                Color.parseColor("#" + settings[0])
                originalTextColor = settings[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }

            try {
                if (settings.size > 1) {
                    // For example, "64" parses to 100; a value that is not hex keeps 100.
                    originalTransparency = settings[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }

            if (settings.size > 2) {
                originalBackgroundPath = settings[2]
            }
        }

        // Reports a change whenever any of the three values differs. A custom image (type 2)
        // always counts as a change, even if nothing else was edited.
        return (originalTextColor != textColor ||
                originalBackgroundPath != backgroundPath ||
                originalTransparency != transparency)
                || backgroundType == 2
    }

    /**
     * Repaints the preview from textColor, transparency and the background fields. It is called on
     * resume, from both edit dialogs and after a background-change event.
     */
    fun applyStyle() {
        // Refreshes the device first; if the device has gone, this finishes the host activity
        // before the repaint continues.
        reloadDevices()

        // 设置文本颜色
        val color = Color.parseColor("#$textColor")
        // The same colour goes to every reading and title, so any new text view added to the
        // layout must be added here too.
        bigTempView.setTextColor(color)
        smallTempView.setTextColor(color)
        tempUnitView.setTextColor(color)
        bigHumidityView.setTextColor(color)
        humidityUnitView.setTextColor(color)
        highTempView.setTextColor(color)
        highTempTitleView.setTextColor(color)
        lowTempView.setTextColor(color)
        lowTempTitleView.setTextColor(color)
        highHumidityView.setTextColor(color)
        highHumidityTitleView.setTextColor(color)
        lowHumidityView.setTextColor(color)
        lowHumidityTitleView.setTextColor(color)


        // SRC_IN replaces the icons' own colours with the text colour while keeping their shapes.
        tempIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        humidityIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        humidityTrendIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        tempTrendIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)

        if (backgroundType == 1) {
            // An empty path means the default background shape, and the transparency button is
            // hidden because there is no image to fade.
            if (backgroundPath.length == 0) {
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                transparentButton.setVisibility(View.GONE)
            } else {
                transparentButton.setVisibility(View.VISIBLE)
                // Loaded through checkLoad and bound to this fragment's lifecycle, so the result
                // can arrive after applyStyle returns.
                Glide.with(this).asBitmap()
                    .checkLoad(this@HCS666FRF_XStyleFragment.backgroundPath)
                    .into(object : BitmapTarget<Bitmap>() {
                        override fun onResourceReady(p0: Bitmap) {
                            var originalBitmap = p0
                            // The image is faded to the current transparency first, and then the
                            // bundled mask is laid over it.
                            originalBitmap = BitmapUtils.setBitmapAlpha(
                                originalBitmap,
                                this@HCS666FRF_XStyleFragment.transparency
                            )

                            val maskBitmap: Bitmap = BitmapFactory.decodeResource(
                                this@HCS666FRF_XStyleFragment.resources,
                                R.mipmap.img_bg_mask
                            )
                            val bitmap =
                                BitmapUtils.overlayBitmap(originalBitmap, maskBitmap)

                            // Sets the combined image as the content background, and is also given
                            // the mask and the faded bitmap.
                            TransformUtils.setBackgroundAndRecycle(
                                contentLayout,
                                BitmapDrawable(resources, bitmap),
                                maskBitmap,
                                originalBitmap
                            )
                        }

                        // Left empty, so clearing the load does not reset the background.
                        override fun onLoadCleared(p0: Drawable?) {
                        }
                    })
            }
        } else {
            // A custom image always shows the transparency button, even when customImagePath is
            // still empty.
            transparentButton.setVisibility(View.VISIBLE)

            // Bound to the fragment's lifecycle. customImagePath is a local file.
            Glide.with(this)
                .asBitmap()
                .load(File(customImagePath))
                .into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap) {
                        var originalBitmap = resource
                        originalBitmap = BitmapUtils.setBitmapAlpha(
                            originalBitmap,
                            transparency
                        )

                        val maskBitmap: Bitmap = BitmapFactory.decodeResource(
                            this@HCS666FRF_XStyleFragment.resources,
                            R.mipmap.img_bg_mask
                        )
                        val bitmap =
                            BitmapUtils.overlayBitmap(originalBitmap, maskBitmap)

                        TransformUtils.setBackgroundAndRecycle(
                            contentLayout,
                            BitmapDrawable(resources, bitmap),
                            maskBitmap,
                            originalBitmap
                        )
                    }

                    override fun onLoadCleared(p0: Drawable?) {
                    }
                })
        }
    }


    /**
     * Reads MID and addr from the arguments, which requireArguments needs to be present. It looks
     * up both devices and closes the host activity if either is missing, then loads the saved
     * style into the edit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            val hActivity = ReactViewUtils.getHomGarActivity(this)
            if (hActivity != null) {
                hActivity.finish()
                // Either way, the method returns here, so originalStyle stays "" when the device
                // is missing.
                return
            }
            return
        }
        subDevice = Business.getSubDevice(mid, address)
        if (subDevice == null) {
            val hActivity = ReactViewUtils.getHomGarActivity(this)
            if (hActivity != null) {
                hActivity.finish()
                return
            }
            return
        }
        // A null style becomes "", which hasUnsavedChanges reads as the defaults.
        originalStyle = if ((subDevice!!.style == null)) "" else subDevice!!.style!!
        styleSetting = originalStyle

        if (originalStyle.isNotEmpty()) {
            val settings = styleSetting.split(",")
            // The style is applied only when its first part is exactly six characters. For
            // example, "FFF,64,x" leaves all three fields at their defaults.
            if (settings[0].length == 6) {
                try {
                    Color.parseColor("#" + settings[0])
                    textColor = settings[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色值错误")
                }

                try {
                    if (settings.size > 1) {
                        // Hex again: "32" gives 50. A value that fails to parse keeps 100 and logs
                        // an error.
                        transparency = settings[1].toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, "透明度值错误")
                }

                if (settings.size > 2) {
                    backgroundPath = settings[2]
                }
            }
        }
    }

    /**
     * Rebinds the presenter, sets the localized texts and repaints, so changes made while another
     * screen was on top are shown.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        titleView.setText(
            TextManager.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        )
        historyView.setText(
            TextManager.getText(StringKey.SENSOR_HISTORY_RECORD)
        )
        applyStyle()
    }

    /**
     * Retrying simply leaves this screen.
     */
    override fun onRetry() {
        popBackStack()
    }

    companion object {
        /**
         * Saving with no changes just pops the back stack. A custom image (type 2) is only
         * uploaded here, and the style itself is submitted elsewhere. Otherwise the style string
         * is built and submitted at once through createPendingTransaction.
         */
        fun saveChanges(fragment: HCS666FRF_XStyleFragment) {
            if (fragment.hasUnsavedChanges()) {
                if (fragment.backgroundType == 2) {
                    fragment.presenter.uploadFile(fragment.customImagePath)
                } else {
                    // Builds the same "colour,hexTransparency,path" form as showError, e.g.
                    // "FF0000,32,bg.png".
                    val builder = StringBuilder()
                    builder.append(fragment.textColor)
                    builder.append(',')
                    builder.append(fragment.transparency.toString(16))
                    builder.append(',')
                    builder.append(fragment.backgroundPath)
                    fragment.styleSetting = builder.toString()
                    var backgroundPath = ""
                    if (fragment.backgroundType == 2) {
                        backgroundPath = fragment.backgroundPath
                    }

                    val subDevice = fragment.subDevice
                    if (subDevice != null) {
                        // Nothing is sent while the sub device is null. A missing home id or iotId
                        // is sent as "".
                        fragment.presenter.createPendingTransaction(
                            Business.mHome?.hid?: "",
                            fragment.mainDevice?.iotId ?: "",
                            fragment.styleSetting,
                            subDevice,
                            backgroundPath
                        )
                    }
                }
            } else {
                // Nothing to save, so the screen is simply closed.
                fragment.popBackStack()
            }
        }
    }
}
