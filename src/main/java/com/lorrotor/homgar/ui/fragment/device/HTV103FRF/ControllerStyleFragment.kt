/*
 * Lets the user preview and edit the display style of a valve controller sub-device: text color,
 * background transparency and background image. onCreate reads the stored comma-separated style
 * into textColor, transparency and backgroundPath, and keeps the original string in initialStyle
 * as the baseline that hasStyleChanges compares against. initView binds the views and fills the
 * preview with fixed sample readings, and applyStyle tints them and loads the background on every
 * onResume and on each background change. Edits come back through dialog listeners and an EventBus
 * reply from BackgroundSelectFragment. Saving either uploads a local image file or builds the
 * style string and passes it to the presenter's createPendingTransaction.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF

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

import app.activity.ReactViewUtils
import app.device.SubDeviceStylePresenter
import app.device.mvp.MessageView
import app.dialog.MiscUtils
import app.drawable.ColorCircleDrawable
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.StringResources
import app.ui.adapter.ViewUtilsKt
import app.ui.adapter.LeadingTimeSpan
import app.ui.adapter.MinuteDigitsSpan
import app.ui.adapter.UtilityHelper
import app.ui.adapter2.MonospaceTextSpan
import app.ui.adapter2.PageFragmentAdapter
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
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.widget.tab.QMUITabSegment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import app.util.DensityUtils

import app.image.BitmapTarget

import app.ui.ClickBinder

import theme.ThemeColors

import app.helpers.TransformUtils

import java.io.File

class ControllerStyleFragment : BaseMvpFragment<SubDeviceStylePresenter>(), MessageView {

    /**
     * Read from the "MID" and "addr" arguments in onCreate. They select the devices through
     * Business and also filter which CHANGE_DEVICE_BG messages dealMsg accepts.
     */
    var deviceId: String = ""
    var deviceAddress: Int = 0

    /**
     * Looked up again by refreshDevices. When either lookup returns null, the hosting activity is
     * finished.
     */
    var subDevice: SubDevice? = null
    var mainDevice: MainDevice? = null

    lateinit var llContent: LinearLayout
    lateinit var topbar: RelativeLayout
    lateinit var btnPreViewBack: ImageButton
    lateinit var tvPreViewTitle: TextView
    lateinit var btnPreViewSave: ImageButton
    lateinit var btnTextColor: ImageButton
    lateinit var btnTransparent: ImageButton
    lateinit var btnBackground: ImageButton
    lateinit var tabsPort: QMUITabSegment
    lateinit var vpPort: ViewPager
    lateinit var tvRemainWatering: TextView
    lateinit var tvRemainTime: TextView
    lateinit var ivWateringStatus: ImageView
    lateinit var bgRing: ImageView
    lateinit var tvTemperature: TextView
    lateinit var tvHumidity: TextView
    lateinit var btnContinuous: Button
    lateinit var btnMist: Button
    lateinit var btnPlan: Button
    lateinit var btnStatistics: Button
    lateinit var irrigationAnimDrawable: AnimationDrawable

    /**
     * fullStyle is the string handed to the presenter. initialStyle is the style the sub-device
     * had when this fragment was created, and stays unchanged as the comparison baseline.
     */
    var fullStyle: String = ""
    var initialStyle: String = ""

    /**
     * backgroundPath is loaded through Glide's checkLoad when backgroundType is 1.
     * backgroundFilePath is a local file loaded through File when the type is anything else.
     */
    var backgroundPath: String = ""
    var backgroundFilePath: String = ""

    // 1: background from backgroundPath, 2: local file that is uploaded on save
    var backgroundType: Int = 1
    /**
     * textColor holds six hex digits without '#', and every use prefixes '#' before
     * Color.parseColor. transparency goes to BitmapUtils.setBitmapAlpha and is written in hex, so
     * the default 100 becomes "64" in the style string.
     */
    @JvmField var textColor: String = "FFFFFF"
    @JvmField var transparency: Int = 100
    /**
     * Replaced wholesale by the list carried in a CHANGE_DEVICE_BG message.
     */
    val backgrounds: ArrayList<BackgroundBean> = arrayListOf()

    /**
     * Fixed sample readings for the preview only. For example, 1799 seconds is shown as 00:29:59.
     */
    val celsiusValue = 18.5f
    val fahrenheitValue = 65.3f
    val humidityValue = 65
    val remainSeconds = 1799

    override fun getLayoutId2(): Int = R.layout.fragment_controller_style

    /**
     * Key code 4 is the Android back key; returning false for any other key leaves it unhandled.
     * Without pending changes the screen closes at once; otherwise a discard/save dialog decides.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != 4) return false
        if (!hasStyleChanges()) {
            popBackStack()
            return true
        }
        val dialogBuilder = HintDialog.DialogBuilder(getAppContext())
        MiscUtils.showHintDialog(
            StringResources.lookup,
            StringKey.SAVE_HINT,
            dialogBuilder
        )
        dialogBuilder.setCancelListener(
            StringResources.lookup.getText(StringKey.BUTTON_DISCARD_TEXT)
        ) { dialog ->
            dialog.dismiss()
            popBackStack()
        }
        dialogBuilder.setConfirmListener(
            StringResources.lookup.getText(StringKey.BUTTON_SAVE_TEXT)
        ) {
            save()
        }
        dialogBuilder.fitHintGravity(false).show()
        return true

    }

    /**
     * Posts UPDATE_DEVICE_STYLE addressed to "ControllerSettingsFragment" before leaving, so that
     * screen receives the style update event.
     */
    override fun onRetry() {
        val targetMsg = UtilityHelper.createEventMsg("ControllerSettingsFragment")
        targetMsg.action = Action.UPDATE_DEVICE_STYLE
        EventBus.getDefault().post(targetMsg)
        popBackStack()
    }

    override fun initData() {
        // Same back flow as onKeyDown, except that the dialog buttons use the listener classes,
        // which are given this fragment.
        ClickBinder.bind(btnPreViewBack) { it: View ->
            if (!hasStyleChanges()) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(getAppContext())
                MiscUtils.showHintDialog(
                    StringResources.lookup,
                    StringKey.SAVE_HINT,
                    dialogBuilder
                )
                dialogBuilder.setCancelListener(
                    StringResources.lookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                    ControllerStyleExitDialogListener(this)
                )
                dialogBuilder.setConfirmListener(
                    StringResources.lookup.getText(StringKey.BUTTON_SAVE_TEXT),
                    ControllerStyleConfirmListener(this)
                )
                dialogBuilder.fitHintGravity(false).show()
            }
        }
        // Same logic as save(). A type 2 background must be uploaded first, so no transaction is
        // created on that branch here.
        ClickBinder.bind(btnPreViewSave) { it: View ->
            if (hasStyleChanges()) {
                if (backgroundType == 2) {
                    presenter.uploadFile(backgroundFilePath)
                } else {
                    // Example: textColor "FFFFFF", transparency 100 and an empty path give
                    // "FFFFFF,64,".
                    fullStyle =
                        "$textColor,${transparency.toString(16)},$backgroundPath"
                    var pic = ""
                    if (backgroundType == 2) {
                        pic = backgroundPath
                    }
                    subDevice?.let {
                        presenter.createPendingTransaction(
                            Business.mHome?.hid ?: "",
                            mainDevice?.iotId ?: "",
                            fullStyle,
                            it,
                            pic
                        )
                    }
                }
            } else {
                popBackStack()
            }
        }
        // The color dialog opens on the current textColor, and its changes are delivered to
        // ControllerStyleStringListener.
        ClickBinder.bind(btnTextColor) { it: View ->
            val dialogBuilder = ColorDiyDialog.DialogBuilder(getAppContext())
            dialogBuilder.setColorText(textColor)
            dialogBuilder.setColorChangeListener(ControllerStyleStringListener(this))
            dialogBuilder.dialog.show()
        }
        // The dialog starts at the current transparency, and progress changes go to
        // ControllerStyleIntListener.
        ClickBinder.bind(btnTransparent) { it: View ->
            val dialogBuilder = TransparentSetDialog.DialogBuilder(getAppContext())
            dialogBuilder.setProgress(transparency)
            dialogBuilder.setOnProgressListener(ControllerStyleIntListener(this))
            dialogBuilder.dialog.show()
        }
        // Passes TAG as "target". dealMsg only accepts the CHANGE_DEVICE_BG reply when msg.target
        // equals TAG, which ties the selection back to this fragment.
        ClickBinder.bind(btnBackground) { it: View ->
            val bundle = Bundle()
            bundle.putString("MID", deviceId)
            bundle.putInt("addr", deviceAddress)
            bundle.putString("target", TAG)
            val backgroundSelectFragment = BackgroundSelectFragment()
            backgroundSelectFragment.arguments = bundle
            startFragment(backgroundSelectFragment)
        }
    }

    override fun initView() {
        // The presenter is created here rather than in onCreate, and onResume attaches the view to
        // it again.
        presenter = SubDeviceStylePresenter()
        presenter.view = this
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
        btnStatistics = requireView().findViewById(R.id.btnStatistics)
        // The unselected state uses the plain mipmap and the selected state the ThemeColors
        // version. Bounds are set explicitly because setCompoundDrawables draws nothing without
        // them. The button is marked selected at the end of initView.
        val stateListDrawable = StateListDrawable()
        stateListDrawable.addState(
            intArrayOf(-android.R.attr.state_selected),
            getAppContext().getDrawable(R.mipmap.btn_continuous)
        )
        stateListDrawable.addState(
            intArrayOf(android.R.attr.state_selected),
            ThemeColors.getDrawable(getAppContext(), R.mipmap.btn_continuous)
        )
        stateListDrawable.setBounds(
            0,
            0,
            stateListDrawable.minimumWidth,
            stateListDrawable.minimumHeight
        )
        btnContinuous.setCompoundDrawables(null, stateListDrawable, null, null)
        // The top bar is only hidden and keeps its space, while the pager is removed from layout.
        // applyStyle later attaches the pager to the tabs for the dual-valve model.
        topbar.visibility = View.INVISIBLE
        vpPort.visibility = View.GONE
        // The single-valve model hides the tabs but keeps their space, and the dual-valve model
        // shows them. Any other product code or a null subDevice leaves the layout default.
        val productCode = subDevice?.pcode
        if (productCode == ProductModel.SINGLE_VALVE_CONTROLLER.pCode) {
            tabsPort.visibility = View.INVISIBLE
        } else if (productCode == ProductModel.DUAL_VALVE_CONTROLLER.pCode) {
            tabsPort.visibility = View.VISIBLE
        }
        // The animation starts untinted, and applyStyle applies a color filter to it later.
        irrigationAnimDrawable =
            resources.getDrawable(R.drawable.bg_watering_irrigation) as AnimationDrawable
        ivWateringStatus.setImageDrawable(irrigationAnimDrawable)
        irrigationAnimDrawable.start()
        tvHumidity.text = humidityValue.toString() + "%"
        // A temperatureUnit of 1 selects the Fahrenheit sample, and any other value, or no home,
        // selects Celsius. Celsius gives "18.5" followed by the unit text.
        val text = if (Business.mHome?.temperatureUnit == 1) {
            StringResources.lookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            StringResources.lookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }
        tvTemperature.text = if (Business.mHome?.temperatureUnit == 1) {
            "$fahrenheitValue$text"
        } else {
            "$celsiusValue$text"
        }
        // Splits remainSeconds into fields. 1799 gives 59 seconds and 29 total minutes, so 29
        // minutes and 0 hours. Each field under 10 is padded with a leading '0', giving "00", "29"
        // and "59".
        val seconds = remainSeconds % 60
        val totalMinutes = remainSeconds / 60
        val minutes = totalMinutes % 60
        val hours = totalMinutes / 60
        val secondsText = if (seconds < 10) {
            MiscUtils.concatCharInt('0', seconds)
        } else {
            seconds.toString()
        }
        val minutesText = if (minutes < 10) {
            MiscUtils.concatCharInt('0', minutes)
        } else {
            minutes.toString()
        }
        val hoursText = if (hours < 10) {
            MiscUtils.concatCharInt('0', hours)
        } else {
            hours.toString()
        }
        // The spans cover fixed ranges 0–2, 3–5 and 6–8, which match the "HH:MM:SS" layout only
        // while each field has two digits. That holds for the constant 1799.
        val spannableStringBuilder = SpannableStringBuilder()
        val context = getAppContext()
        val context2 = getAppContext()
        val context3 = getAppContext()
        val monospaceTextSpan = LeadingTimeSpan(context)
        val monospaceTextSpan2 = MinuteDigitsSpan(context2)
        val monospaceTextSpan3 = MonospaceTextSpan(context3)
        spannableStringBuilder.append("$hoursText:$minutesText:$secondsText")
        spannableStringBuilder.setSpan(monospaceTextSpan, 0, 2, 0)
        spannableStringBuilder.setSpan(monospaceTextSpan2, 3, 5, 0)
        spannableStringBuilder.setSpan(monospaceTextSpan3, 6, 8, 0)
        tvRemainTime.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE)
        btnContinuous.isSelected = true
    }

    /**
     * In "single" mode only messages whose target equals TAG are handled, and of those only
     * CHANGE_DEVICE_BG for the same device id and address. Messages in other modes trigger
     * refreshDevices when the action is UPDATE_HOME_FRAGMENT. The casts throw ClassCastException
     * if the data fields carry other types.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (ViewUtilsKt.matchesMode(msg, "msg", "single")) {
            if (msg.target != TAG) return
            if (msg.action == Action.CHANGE_DEVICE_BG) {
                val did = msg.data1 as String
                val addr = msg.data2 as Int
                val path = msg.data3 as String
                if (did == deviceId && addr == deviceAddress) {
                    // Type 1 stores the path in backgroundPath and type 2 in backgroundFilePath.
                    // Any other type stores neither, yet applyStyle then takes its local-file
                    // branch with the previous backgroundFilePath.
                    backgroundType = msg.data4 as Int
                    if (backgroundType == 1) {
                        backgroundPath = path
                    } else if (backgroundType == 2) {
                        backgroundFilePath = path
                    }
                    backgrounds.clear()
                    backgrounds.addAll(msg.data5 as ArrayList<BackgroundBean>)
                    applyStyle()
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshDevices()
        }
    }

    /**
     * Takes a path, makes it the new backgroundPath and builds the style string from it. With type
     * 2 the same path is also passed as the picture argument. The call runs on the activity's UI
     * thread, and nothing is sent when no activity is found or subDevice is null.
     */
    override fun showError(filePath: String) {
        backgroundPath = filePath
        fullStyle = "$textColor,${transparency.toString(16)},$backgroundPath"
        var pathValue = ""
        if (backgroundType == 2) {
            pathValue = backgroundPath
        }
        subDevice?.let { device ->
            ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                presenter.createPendingTransaction(
                    Business.mHome?.hid ?: "",
                    mainDevice?.iotId ?: "",
                    fullStyle,
                    device,
                    pathValue
                )
            }
        }
    }

    /**
     * Re-reads both devices from Business. Either lookup may leave a field null, in which case the
     * activity is finished.
     */
    fun refreshDevices() {
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice != null) {
            subDevice = Business.getSubDevice(deviceId, deviceAddress)
            if (subDevice == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
        } else {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
    }

    /**
     * Parses initialStyle the same way onCreate does, so defaults ("FFFFFF", 100, empty path) form
     * the baseline when the stored style is empty or its first field is not six characters.
     * Example: initial "FF0000,64,p" against the current FF0000, 100, "p" and type 1 gives false.
     * Any type 2 selection always counts as a change, since a local file is pending.
     */
    fun hasStyleChanges(): Boolean {
        var text = "FFFFFF"
        var hex = 100
        var savedPath = ""
        if (initialStyle.isNotEmpty() && initialStyle.split(",")[0].length == 6) {
            val list = initialStyle.split(",")
            try {
                // Color.parseColor throws for non-hex text. The baseline color then stays
                // "FFFFFF", just as textColor does in onCreate.
                Color.parseColor("#${list[0]}")
                val initKey = list[0]
                text = initKey
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                if (list.size > 1) {
                    hex = list[1].toInt(16)
                }
            } catch (e2: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (list.size > 2) {
                savedPath = list[2]
            }
        }
        return !(textColor == text && backgroundPath == savedPath && transparency == hex && backgroundType != 2)
    }

    /**
     * Runs on every onResume and after each background change, so it must be repeatable.
     * refreshDevices first updates subDevice, whose product code decides whether the tabs are
     * rebuilt.
     */
    fun applyStyle() {
        refreshDevices()
        val colorInt = Color.parseColor("#$textColor")
        // For the dual-valve model, two tabs are built in textColor with a ColorCircleDrawable
        // indicator. reset() runs before addTab so that repeated calls do not pile up tabs.
        if (subDevice?.pcode == ProductModel.DUAL_VALVE_CONTROLLER.pCode) {
            val color = textColor
            val builder = tabsPort.tabBuilder()
            builder.setTypefaceUpdateAreaPercent(1.0f)
            val pixels = DensityUtils.dpToPx(getAppContext(), 17)
            val pixels2 = DensityUtils.dpToPx(getAppContext(), 17)
            builder.setTextSize(pixels, pixels2)
            builder.setColor(
                Color.parseColor("#$color"),
                Color.parseColor("#$color")
            )
            tabsPort.setIndicator(
                ColorCircleDrawable(
                    color,
                    DensityUtils.dpToPx(getAppContext(), 30),
                    DensityUtils.dpToPx(getAppContext(), 3)
                )
            )
            tabsPort.reset()
            builder.setText(StringResources.lookup.getText(StringKey.CONTROLLER_VALVE_LEFT))
            val build = builder.build(getAppContext())
            builder.setText(StringResources.lookup.getText(StringKey.CONTROLLER_VALVE_RIGHT))
            val build2 = builder.build(getAppContext())
            tabsPort.addTab(build)
            tabsPort.addTab(build2)
            tabsPort.setupWithViewPager(vpPort, false)
            // The tabs and pager are preview only. The tabs are disabled, and the pager holds two
            // empty Fragment pages.
            tabsPort.isEnabled = false
            tabsPort.isFocusable = false
            val arrayList = arrayListOf<Fragment>()
            for (i in 0..1) {
                arrayList.add(Fragment())
            }
            vpPort.adapter = PageFragmentAdapter(arrayList, childFragmentManager)
            vpPort.setCurrentItem(0, false)
        }
        // SRC_IN keeps each image's alpha shape and replaces its colors with textColor.
        irrigationAnimDrawable.colorFilter =
            PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
        bgRing.setColorFilter(
            Color.parseColor("#$textColor"),
            PorterDuff.Mode.SRC_IN
        )
        tvRemainWatering.setTextColor(colorInt)
        tvRemainTime.setTextColor(colorInt)
        tvTemperature.setTextColor(colorInt)
        tvHumidity.setTextColor(colorInt)
        // Fresh drawables are loaded and tinted for each call. Explicit bounds are required for
        // setCompoundDrawables.
        var drawable = getAppContext().resources.getDrawable(R.mipmap.img_soil_moisture)
        drawable.colorFilter =
            PorterDuffColorFilter(
                Color.parseColor("#$textColor"), PorterDuff.Mode.SRC_IN
            )
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        tvHumidity.setCompoundDrawables(drawable, null, null, null)
        drawable = getAppContext().resources.getDrawable(R.mipmap.img_soil_temperature)
        drawable.colorFilter =
            PorterDuffColorFilter(
                Color.parseColor("#$textColor"), PorterDuff.Mode.SRC_IN
            )
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        tvTemperature.setCompoundDrawables(drawable, null, null, null)
        // Type 1 with an empty path falls back to the default shape. The transparency button is
        // then hidden, since there is no image for it to act on.
        if (backgroundType == 1) {
            if (backgroundPath.isEmpty()) {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent.visibility = View.GONE
            } else {
                btnTransparent.visibility = View.VISIBLE
                Glide.with(this)
                    .asBitmap()
                    .checkLoad(backgroundPath)
                    .into(object : BitmapTarget<Bitmap>() {
                        // Applies transparency to the loaded bitmap, lays img_bg_mask over it, and
                        // hands the resulting drawable plus the mask and faded bitmaps to
                        // TransformUtils.setBackgroundAndRecycle.
                        override fun onResourceReady(resource: Bitmap) {
                            val bitmap2 =
                                BitmapUtils.setBitmapAlpha(resource, transparency)
                            val maskBitmap =
                                BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val overlayBitmap =
                                BitmapUtils.overlayBitmap(bitmap2, maskBitmap)
                            TransformUtils.setBackgroundAndRecycle(
                                llContent,
                                BitmapDrawable(resources, overlayBitmap),
                                maskBitmap,
                                bitmap2
                            )
                        }

                        // A cleared load leaves the current background as it is.
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        } else {
            // Covers type 2 and any other non-1 type: the image comes from the local
            // backgroundFilePath.
            btnTransparent.visibility = View.VISIBLE
            Glide.with(this).asBitmap()
                .load(File(backgroundFilePath))
                .into(object : BitmapTarget<Bitmap>() {
                    // Same alpha-and-mask steps as the remote branch, so both sources look alike
                    // in the preview.
                    override fun onResourceReady(resource: Bitmap) {
                        val bitmap2 =
                            BitmapUtils.setBitmapAlpha(resource, transparency)
                        val maskBitmap =
                            BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val overlayBitmap =
                            BitmapUtils.overlayBitmap(bitmap2, maskBitmap)
                        TransformUtils.setBackgroundAndRecycle(
                            llContent,
                            BitmapDrawable(resources, overlayBitmap),
                            maskBitmap,
                            bitmap2
                        )
                    }

                    // A cleared load leaves the current background as it is.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    /**
     * The style is parsed here, before any view exists, so onResume's applyStyle sees the stored
     * values. If either device is missing, the activity is finished and the fields keep their
     * defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceId = requireArguments().getString("MID", "")
        deviceAddress = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice != null) {
            subDevice = Business.getSubDevice(deviceId, deviceAddress)
            if (subDevice != null) {
                initialStyle = subDevice?.style ?: ""
                fullStyle = initialStyle
                if (fullStyle.isNotEmpty()) {
                    // Splitting on "," means a background path containing commas keeps only the
                    // text before its first comma. Example: "00FF00,32,p" gives textColor
                    // "00FF00", transparency 50 and backgroundPath "p".
                    val list = fullStyle.split(",")
                    // A first field that is not six characters ends parsing early, leaving all
                    // three style fields at their defaults.
                    if (list[0].length != 6) return
                    try {
                        Color.parseColor("#${list[0]}")
                        val initKey = list[0]
                        textColor = initKey
                    } catch (e: IllegalArgumentException) {
                        Logger.logError(TAG, "字体颜色值错误")
                    }
                    try {
                        if (list.size > 1) {
                            transparency = list[1].toInt(16)
                        }
                    } catch (e2: NumberFormatException) {
                        Logger.logError(TAG, "透明度值错误")
                    }
                    if (list.size > 2) {
                        backgroundPath = list[2]
                    }
                }
            } else {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
        } else {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
    }

    /**
     * The presenter view is set again, the labels are refreshed from StringResources, and the
     * preview is restyled.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        tvPreViewTitle.text =
            StringResources.lookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        tvRemainWatering.text =
            StringResources.lookup.getText(StringKey.CONTROLLER_REMAIN_WATERING_TIME)
        btnContinuous.text =
            StringResources.lookup.getText(StringKey.CONTROLLER_CONTINUOUS_IRRIGATION)
        btnMist.text = StringResources.lookup.getText(StringKey.CONTROLLER_MIST)
        btnPlan.text = StringResources.lookup.getText(StringKey.PLAN_TITLE)
        btnStatistics.text = StringResources.lookup.getText(StringKey.CONTROLLER_STATISTICS)
        applyStyle()
    }

    // Style string format: text color, transparency in hex, background path
    fun save() {
        if (hasStyleChanges()) {
            if (backgroundType == 2) {
                presenter.uploadFile(backgroundFilePath)
            } else {
                fullStyle = "$textColor,${transparency.toString(16)},$backgroundPath"
                var str = ""
                if (backgroundType == 2) {
                    str = backgroundPath
                }
                subDevice?.let {
                    presenter.createPendingTransaction(
                        Business.mHome?.hid ?: "",
                        mainDevice?.iotId ?: "",
                        fullStyle,
                        it,
                        str
                    )
                }
            }
        } else {
            popBackStack()
        }
    }
}
