/*
 * Shows a live preview for restyling one sub-device's controller screen, with sample watering
 * time, temperature and humidity, so the user can pick a text color, a background image and its
 * transparency before saving. The style is kept as a comma-separated string
 * "color,transparencyHex,imageUrl". onCreate parses it into the color, transparency and imageUrl
 * fields, and each editor (color dialog, transparency dialog, background picker reply via
 * EventBus) updates a field and calls applyStyle to redraw. Saving compares the fields with
 * originalStyle, then hands a local image or a rebuilt style string to the presenter. Back
 * navigation asks before discarding unsaved changes.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV107B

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
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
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
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import model.DeviceModels
import contract.BleTiStyleView
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.TextManager
import app.text.Logger
import text.StringKey
import text.BundleFactory
import app.helpers.AppUtils
import theme.ColorHelper
import app.dialog.MiscUtils
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment.MinuteSpan
import helper.ParamCheck
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment.SecondSpan
import app.ui.ClickBinder
import app.util.DensityUtils
import app.drawable.ColorCircleDrawable
import theme.ThemeColors
import presenters.BleTiStylePresenter
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment.HourSpan
import app.ui.adapter2.TabFragmentAdapter
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import app.activity.ReactViewUtils
import app.ui.adapter.ViewUtilsKt
import app.ui.adapter.UtilityHelper
/**
 * The device being styled is identified by the "MID" and "addr" arguments. If either device cannot
 * be found, the hosting activity is finished.
 */
class BleTiControllerStyleFragment : BaseMvpFragment<BleTiStylePresenter>(),
    BleTiStyleView {
    private lateinit var topbar: RelativeLayout
    private lateinit var llContent: LinearLayout
    private lateinit var btnPreViewBack: ImageButton
    private lateinit var tvPreViewTitle: TextView
    private lateinit var btnPreViewSave: ImageButton
    private lateinit var btnTextColor: ImageButton
    private lateinit var btnTransparent: ImageButton
    private lateinit var btnBackground: ImageButton
    private lateinit var tabsPort: QMUITabSegment
    private lateinit var vpPort: ViewPager
    private lateinit var tvRemainWatering: TextView
    private lateinit var tvRemainTime: TextView
    private lateinit var ivWateringStatus: ImageView
    private lateinit var bgRing: ImageView
    private lateinit var tvTemperature: TextView
    private lateinit var tvHumidity: TextView
    private lateinit var btnContinuous: Button
    private lateinit var btnMist: Button
    private lateinit var btnPlan: Button

    /**
     * Both devices are looked up through Business by mid/addr, and are looked up again in
     * loadDevices on every applyStyle.
     */
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null

    private var mid: String = ""
    private var addr: Int = 0
    /**
     * style holds the string being edited or sent, while originalStyle keeps the stored value so
     * isStyleChanged can tell whether anything differs.
     */
    private var style: String = ""
    private var originalStyle: String = ""
    private var imageUrl: String = ""
    private var localImagePath: String = ""
    /**
     * 1 means imageUrl holds a remote background (empty means the default shape). 2 means
     * localImagePath holds a file chosen on the device; dealMsg sets these values.
     */
    private var bgType = 1
    /**
     * Six hex digits with no '#'. The '#' is added wherever it is parsed.
     */
    private var color: String = "FFFFFF"
    /**
     * Stored in the style string as hex, so the default 100 is written as "64".
     */
    private var transparency = 100
    private val backgrounds: ArrayList<BackgroundBean> = ArrayList()

    /**
     * Fixed sample readings that fill the preview; no live device data is shown here.
     */
    private val celsiusTemperature: Float = 18.5f
    private val fahrenheitTemperature: Float = 65.3f
    private val humidity: Int = 65
    private val remainingSeconds: Int = 1799 // 29分59秒 = 1799秒

    private lateinit var irrigationAnimDrawable: AnimationDrawable

    override fun getLayoutId(): Int = R.layout.fragment_ble_ti_controller_style

    /**
     * Wires the top-bar buttons. Each editor only changes a field and re-renders; nothing is
     * persisted until saveStyle.
     */
    override fun bindClickListeners() {
        ClickBinder.bindClick(btnPreViewBack) {
            // When nothing differs from originalStyle, the screen closes without asking.
            if (!isStyleChanged()) {
                popBackStack()
                return@bindClick
            }
            val builder = HintDialog.DialogBuilder(obtainContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.SAVE_HINT, builder)
            builder.setNegativeButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
            ) { dialog: HintDialog ->
                dialog.dismiss()
                popBackStack()
            }
            builder.setPositiveButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)
            ) { _: HintDialog ->
                saveStyle()
            }
            builder.create().show()
        }

        // The explicit save runs the same path as the dialog's save button.
        ClickBinder.bindClick(btnPreViewSave) {
            saveStyle()
        }

        ClickBinder.bindClick(btnTextColor) {
            // The dialog is seeded with the current color. Every change re-tints the preview at
            // once through applyStyle.
            val builder = ColorDiyDialog.DialogBuilder(obtainContext())
            builder.setColorText(color)
            builder.setColorChangeListener { colorStr: String ->
                color = colorStr
                applyStyle()
            }
            builder.dialog.show()
        }

        ClickBinder.bindClick(btnTransparent) {
            // Each transparency change reapplies the style, so the background bitmap is reloaded
            // with the new alpha.
            val builder = TransparentSetDialog.DialogBuilder(obtainContext())
            builder.setProgress(transparency)
            builder.setOnProgressListener { transparencyValue: Int ->
                transparency = transparencyValue
                applyStyle()
            }
            builder.dialog.show()
        }

        ClickBinder.bindClick(btnBackground) {
            // The picker gets this fragment's TAG as "target". dealMsg only accepts a
            // CHANGE_DEVICE_BG reply whose target, mid and addr match.
            startFragment(BackgroundSelectFragment().apply {
                arguments = Bundle().apply {
                    putString("MID", this@BleTiControllerStyleFragment.mid)
                    putInt("addr", this@BleTiControllerStyleFragment.addr)
                    putString("target", this@BleTiControllerStyleFragment.TAG)
                }
            })
        }
    }

    /**
     * Creates the presenter, binds the views and fills them with the fixed sample content. Colors
     * and backgrounds are left to applyStyle.
     */
    override fun initViews() {
        presenter = BleTiStylePresenter()
        presenter.mView = this
        topbar = requireView().findViewById(R.id.topbar)
        llContent = requireView().findViewById(R.id.llContent)
        btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        tvPreViewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        btnPreViewSave = requireView().findViewById(R.id.btnPreViewSave)
        btnTextColor = requireView().findViewById(R.id.btnTextColor)
        btnTransparent = requireView().findViewById(R.id.btnTransparent)
        btnBackground = requireView().findViewById(R.id.btnBackground)
        tabsPort = requireView().findViewById(R.id.tabsPort)
        vpPort = requireView().findViewById(R.id.vpPort)
        tvRemainWatering = requireView().findViewById(R.id.tvRemainWatering)
        tvRemainTime = requireView().findViewById(R.id.tvRemainTime)
        ivWateringStatus = requireView().findViewById(R.id.ivWateringStatus)
        bgRing = requireView().findViewById(R.id.bgRing)
        tvTemperature = requireView().findViewById(R.id.tvTemperature)
        tvHumidity = requireView().findViewById(R.id.tvHumidity)
        btnContinuous = requireView().findViewById(R.id.btnContinuous)
        btnMist = requireView().findViewById(R.id.btnMist)
        btnPlan = requireView().findViewById(R.id.btnPlan)

        // Unselected shows the plain icon and selected shows the themed one. btnContinuous is set
        // selected at the end, so the themed state is the one shown.
        val stateListDrawable = StateListDrawable().apply {
            addState(
                intArrayOf(-android.R.attr.state_selected),
                obtainContext().getDrawable(R.mipmap.btn_continuous)
            )
            addState(
                intArrayOf(android.R.attr.state_selected),
                ThemeColors.themedDrawable(obtainContext(), R.mipmap.btn_continuous)
            )
            // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
            // set to its minimum size here.
            setBounds(0, 0, this.minimumWidth, this.minimumHeight)
        }
        btnContinuous.setCompoundDrawables(null, stateListDrawable, null, null)

        // The preview hides the real top bar and the valve pager content.
        topbar.visibility = View.INVISIBLE
        vpPort.visibility = View.GONE

        // A single valve keeps the tab strip's space but hides it, and a dual valve shows it.
        // Other pcodes leave the layout's default visibility.
        when (subDevice?.pcode) {
            DeviceModels.singleValve.pcode -> {
                tabsPort.visibility = View.INVISIBLE
            }

            DeviceModels.dualValve.pcode -> {
                tabsPort.visibility = View.VISIBLE
            }
        }

        // The watering animation runs for the whole preview. applyStyle later tints this same
        // drawable with the chosen color.
        irrigationAnimDrawable = resources.getDrawable(R.drawable.bg_watering_irrigation) as AnimationDrawable
        ivWateringStatus.setImageDrawable(irrigationAnimDrawable)
        irrigationAnimDrawable.start()

        tvHumidity.text = "$humidity%"

        // A temperatureUnit of 1 selects Fahrenheit; any other value, including a missing home,
        // falls back to Celsius.
        val temperatureUnitStr =
            if (Business.mHome?.temperatureUnit == 1) TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
            else TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        val temperature =
            if (Business.mHome?.temperatureUnit == 1) ParamCheck.appendTemp(
                StringBuilder(),
                fahrenheitTemperature,
                temperatureUnitStr
            ) else ParamCheck.appendTemp(
                StringBuilder(),
                celsiusTemperature,
                temperatureUnitStr
            )
        tvTemperature.text = temperature

        // Splits the sample seconds into fields: 1799 gives 59 seconds, 1799/60%60 = 29 minutes
        // and 0 hours, rendered "00:29:59".
        val seconds = remainingSeconds % 60
        val minutes = remainingSeconds / 60 % 60
        val hours = remainingSeconds / 60 / 60
        val timeStr =
            "${if (hours < 10) "0$hours" else hours}:${if (minutes < 10) "0$minutes" else minutes}:${if (seconds < 10) "0$seconds" else seconds}"
        val spannableString = SpannableStringBuilder()
        val hourSpan = HourSpan(obtainContext())
        val minuteSpan = MinuteSpan(obtainContext())
        val secondSpan = SecondSpan(obtainContext())
        spannableString.append(timeStr)
        // The span ranges 0-2, 3-5 and 6-8 match the "HH:MM:SS" layout, so each unit gets its own
        // span.
        spannableString.setSpan(hourSpan, 0, 2, 0)
        spannableString.setSpan(minuteSpan, 3, 5, 0)
        spannableString.setSpan(secondSpan, 6, 8, 0)
        tvRemainTime.setText(spannableString, TextView.BufferType.SPANNABLE)

        btnContinuous.setSelected(true)
    }

    /**
     * Refreshes both devices from Business. A missing device finishes the activity, as in
     * onCreate.
     */
    private fun loadDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
    }

    /**
     * Parses originalStyle with the same rules as onCreate, and the same defaults: "FFFFFF", 100
     * and an empty URL. For example, "FF0000,64,url" yields FF0000, 100 and url.
     */
    private fun isStyleChanged(): Boolean {
        var _color = "FFFFFF"
        var _transparency = 100
        var _imageUrl = ""

        // A stored style whose first field is not six characters is ignored entirely, so the
        // defaults are compared instead.
        if (originalStyle.isNotEmpty() && originalStyle.split(",")[0].length == 6) {
            val splitItems = originalStyle.split(",")
            try {
                Color.parseColor("#" + splitItems[0])
                _color = splitItems[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                // The transparency field is hex, so "64" parses to 100. A bad value keeps the
                // default and only logs.
                if (splitItems.size > 1) _transparency = splitItems[1].toInt(16)
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (splitItems.size > 2) _imageUrl = splitItems[2]
        }

        // A local background (bgType 2) always counts as a change, because it has not been
        // uploaded yet.
        return _color != color || imageUrl != _imageUrl || transparency != _transparency || bgType == 2
    }

    /**
     * A local image goes to the presenter as a file path. Otherwise the fields are joined back
     * into "color,hex,url", for example FF0000, 100 and url give "FF0000,64,url". With no change
     * the screen just closes.
     */
    private fun saveStyle() {
        if (isStyleChanged()) {
            if (bgType == 2) {
                presenter.saveLocalImage(localImagePath)
            } else {
                val builder = StringBuilder()
                builder.append(color).append(',')
                    .append(transparency.toString(16))
                    .append(',')
                    .append(imageUrl)
                style = builder.toString()

                val imageUrlStr = if (bgType == 2) imageUrl else ""
                // Nothing is sent when subDevice is null. A missing home or iotId is passed as an
                // empty string.
                subDevice?.let {
                    presenter.updateStyle(
                        Business.mHome?.hid ?: "",
                        mainDevice?.iotId ?: "",
                        style,
                        it,
                        imageUrlStr
                    )
                }
            }
        } else {
            popBackStack()
        }
    }

    /**
     * Re-renders the whole preview from the current color, transparency and background fields. It
     * runs on every resume and after every edit.
     */
    private fun applyStyle() {
        loadDevices()

        // Builds one ARGB int from '#' plus the hex color. The text views and the animation filter
        // share it.
        val textPaintColor = ColorHelper.parseColor(StringBuilder().append('#'), color)

        // On a dual valve, the tab strip is rebuilt with the chosen color. The tabs are reset and
        // then re-added on each call, and bound to a pager of two empty fragments.
        if (subDevice?.pcode == DeviceModels.dualValve.pcode) {
            val builder = tabsPort.tabBuilder()
            builder.setTypefaceUpdateAreaPercent(1.0f)
            builder.setTextSize(DensityUtils.spToPx(obtainContext(), 17), DensityUtils.spToPx(obtainContext(), 17))
            builder.setColor(AppUtils.parseColorString('#', color), Color.parseColor("#" + color))
            tabsPort.setIndicator(ColorCircleDrawable(color, DensityUtils.dpToPx(obtainContext(), 30), DensityUtils.dpToPx(obtainContext(), 3)))
            tabsPort.reset()

            builder.setText(TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_LEFT))
            val tabA = builder.build(obtainContext())

            builder.setText(TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_RIGHT))
            val tabB = builder.build(obtainContext())

            tabsPort.addTab(tabA)
            tabsPort.addTab(tabB)
            tabsPort.setupWithViewPager(vpPort, false)
            // The tabs are disabled and unfocusable, so the preview cannot switch valves.
            tabsPort.setEnabled(false)
            tabsPort.setFocusable(false)

            val fragments = ArrayList<Fragment>()
            repeat(2) { fragments.add(Fragment()) }
            vpPort.setAdapter(TabFragmentAdapter(fragments, childFragmentManager))
            vpPort.setCurrentItem(0, false)
        }

        // SRC_IN keeps each image's shape but paints it entirely in the chosen color.
        irrigationAnimDrawable.setColorFilter(PorterDuffColorFilter(textPaintColor, PorterDuff.Mode.SRC_IN))
        bgRing.setColorFilter(ColorHelper.parseColor(BundleFactory.newBuilder('#'), color), PorterDuff.Mode.SRC_IN)

        tvRemainWatering.setTextColor(textPaintColor)
        tvRemainTime.setTextColor(textPaintColor)
        tvTemperature.setTextColor(textPaintColor)
        tvHumidity.setTextColor(textPaintColor)

        val humidityIcon = obtainContext().resources.getDrawable(R.mipmap.img_soil_moisture)
        humidityIcon.setColorFilter(PorterDuffColorFilter(ColorHelper.parseColor(BundleFactory.newBuilder('#'), color), PorterDuff.Mode.SRC_IN))
        // Bounds are needed for the same reason as in initViews, because setCompoundDrawables uses
        // them as given.
        humidityIcon.setBounds(0, 0, humidityIcon.minimumWidth, humidityIcon.minimumHeight)
        tvHumidity.setCompoundDrawables(humidityIcon, null, null, null)

        val temperatureIcon = obtainContext().resources.getDrawable(R.mipmap.img_soil_temperature)
        temperatureIcon.setColorFilter(PorterDuffColorFilter(ColorHelper.parseColor(BundleFactory.newBuilder('#'), color), PorterDuff.Mode.SRC_IN))
        temperatureIcon.setBounds(0, 0, temperatureIcon.minimumWidth, temperatureIcon.minimumHeight)
        tvTemperature.setCompoundDrawables(temperatureIcon, null, null, null)

        // With no remote image, the default shape is used and the transparency button is hidden.
        if (bgType == 1) {
            if (imageUrl.isEmpty()) {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent.visibility = View.GONE
            } else {
                btnTransparent.visibility = View.VISIBLE
                // Once loaded, the bitmap is faded by transparency, overlaid with the img_bg_mask
                // bitmap and set as llContent's background.
                Glide.with(this).asBitmap().checkLoad(imageUrl).into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap) {
                        val alphaBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val maskedBitmap = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                        BundleFactory.applyBackground(llContent, BitmapDrawable(resources, maskedBitmap), maskBitmap, alphaBitmap)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
            }
        } else {
            btnTransparent.visibility = View.VISIBLE
            Glide.with(this).asBitmap().load(File(localImagePath)).into(object : BitmapTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap) {
                    val alphaBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                    val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val maskedBitmap = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap)
                    BundleFactory.applyBackground(llContent, BitmapDrawable(resources, maskedBitmap), maskBitmap, alphaBitmap)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        }
    }

    /**
     * Posts UPDATE_DEVICE_STYLE to the settings screen so it can refresh, then leaves this screen.
     */
    override fun onBleStateChanged() {
        val eventMsg = UtilityHelper.createEventMsg("BleTiControllerSettingsFragment")
        eventMsg.action = Action.UPDATE_DEVICE_STYLE
        EventBus.getDefault().post(eventMsg)
        popBackStack()
    }

    /**
     * Receives the background picker's reply, and also home refreshes, which re-read the devices.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (ViewUtilsKt.matchesMode(msg, "msg", "single")) {
            // Only replies addressed to this fragment's TAG with CHANGE_DEVICE_BG are handled.
            // Replies for another mid/addr are ignored.
            if (msg.target == TAG && msg.action == Action.CHANGE_DEVICE_BG) {
                val targetMid = msg.data1 as String
                val targetAddr = msg.data2 as Int
                val targetUrl = msg.data3 as String
                if (targetMid == mid && targetAddr == addr) {
                    val targetBgType = msg.data4 as Int
                    bgType = targetBgType

                    // data3 is a remote URL for type 1 and a local path for type 2. Other types
                    // change bgType but neither field.
                    when (bgType) {
                        1 -> imageUrl = targetUrl
                        2 -> localImagePath = targetUrl
                    }

                    // The picker's list replaces the old one instead of being appended, so entries
                    // never duplicate across replies.
                    backgrounds.clear()
                    backgrounds.addAll(msg.data5 as ArrayList<BackgroundBean>)
                    applyStyle()
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            loadDevices()
        }
    }

    /**
     * Treats the given path as the new imageUrl and rebuilds the style string, for example FFFFFF
     * with 100 and the path gives "FFFFFF,64,path". It then sends the update from the UI thread.
     */
    override fun onImageSelected(filePath: String) {
        imageUrl = filePath
        val builder = StringBuilder()
        builder.append(color).append(',')
            .append(transparency.toString(16))
            .append(',')
            .append(
                imageUrl
            )
        style = builder.toString()
        val targetImageUrl = if (bgType == 2) imageUrl else ""
        // Nothing is sent if the device or the hosting activity is missing.
        subDevice?.let { device ->
            ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                presenter.updateStyle(
                    Business.mHome?.hid ?: "",
                    mainDevice?.iotId ?: "",
                    style,
                    device,
                    targetImageUrl
                )
            }
        }
    }

    /**
     * Reads the device key from the arguments and loads the stored style. It finishes the activity
     * when either device is missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        // Both copies start from the stored style. Only style is edited later, and originalStyle
        // stays as the baseline for isStyleChanged.
        style = subDevice!!.style ?: ""
        originalStyle = subDevice!!.style ?: ""

        if (style.isNotEmpty()) {
            val parts = style.split(",")
            // Fields are only read when the color part has exactly six characters. An invalid
            // color keeps "FFFFFF", and a bad hex transparency keeps 100.
            if (parts[0].length == 6) {
                try {
                    Color.parseColor("#" + parts[0])
                    color = parts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色值错误")
                }
                try {
                    if (parts.size > 1) transparency = parts[1].toInt(16)
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, "透明度值错误")
                }
                if (parts.size > 2) imageUrl = parts[2]
            }
        }
    }

    /**
     * The view is rebound to the presenter and the labels are reloaded on every resume. The style
     * is then reapplied, which also picks up a background chosen while away.
     */
    override fun onResume() {
        super.onResume()
        presenter.mView = this
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_INTERFACE_CUSTOMIZATION, tvPreViewTitle)
        tvRemainWatering.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_REMAIN_WATERING_TIME)
        btnContinuous.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_IRRIGATION)
        btnMist.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_MIST)
        btnPlan.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_PLAN)
        applyStyle()
    }

    /**
     * The hardware back key follows the same rule as the back button. It returns true to consume
     * the key whether it closes or asks; any other key returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isStyleChanged()) {
                popBackStack()
                return true
            }

            // The dialog offers discard, which pops the screen, or save, which runs saveStyle.
            val builder = HintDialog.DialogBuilder(obtainContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.SAVE_HINT, builder)
            builder.setNegativeButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
            ) { dialog: HintDialog ->
                dialog.dismiss()
                popBackStack()
            }
            builder.setPositiveButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)
            ) { _: HintDialog ->
                saveStyle()
            }
            builder.create().show()
            return true
        }
        return false
    }

    companion object {
        const val defaultIndex = 0
    }
}
