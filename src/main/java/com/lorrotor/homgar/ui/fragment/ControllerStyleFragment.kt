/*
 * Shows a preview of a valve controller's panel with fixed sample readings and lets the user
 * restyle it: text color, background transparency and background image. onCreate reads the
 * device's stored style string, refreshUi repaints the preview from the parsed fields, and dealMsg
 * takes in backgrounds picked on another screen. The style is kept as one comma-separated string
 * of color, transparency in hex and background path; it is rebuilt on save and compared against
 * the original in hasUnsavedChanges. Saving goes through the presenter, which uploads a custom
 * image when bgType is 2 and otherwise saves the style string directly.
 */
package com.lorrotor.homgar.ui.fragment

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
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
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
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import product.ProductCodes
import contract.StyleView
import ui.setOnClick
import indicator.ColorIndicator
import java.io.File
import java.util.ArrayList
import org.greenrobot.eventbus.Subscribe
import presenter.SubDevicePanelStylePresenter
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment.HourSpan
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment.SecondSpan
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import widget.ControllerPagerAdapter
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerPortFragment.MinuteSpan

/**
 * Controller类产品 界面设置页
 */

class ControllerStyleFragment : BaseMvpFragment<SubDevicePanelStylePresenter>(), StyleView {

    /**
     * MID and addr come from the arguments; together they look up the main device and this sub
     * device in Business, both in onCreate and on every refreshDevices.
     */
    private var mainDeviceMid = ""
    private var deviceAddr = 0
    /**
     * Null until onCreate finds both devices; if either one is missing, the activity is finished
     * instead.
     */
    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null
    private lateinit var contentLayout: LinearLayout
    private lateinit var topBar: RelativeLayout
    private lateinit var btnPreViewBack: ImageButton
    private lateinit var titleView: TextView
    private lateinit var saveButton: ImageButton
    private lateinit var textColorButton: ImageButton
    private lateinit var transparentButton: ImageButton
    private lateinit var backgroundButton: ImageButton

    private lateinit var tabSegment: QMUITabSegment
    private lateinit var viewPager: ViewPager
    private lateinit var remainWateringView: TextView
    private lateinit var remainTimeView: TextView
    private lateinit var wateringStatusView: ImageView
    private lateinit var bgRingView: ImageView
    private lateinit var temperatureView: TextView
    private lateinit var humidityView: TextView
    private lateinit var continuousButton: Button
    private lateinit var mistButton: Button
    private lateinit var planButton: Button
    private lateinit var statisticsButton: Button
    private lateinit var irrigationAnimation: AnimationDrawable

    // "颜色,透明度(16进制),背景路径"
    private var styleValue = ""
    /**
     * Style string as stored on the device when onCreate ran; nothing here rewrites it, so it is
     * the baseline for hasUnsavedChanges and loadBackgroundStyle.
     */
    private var originalStyle = ""
    /**
     * Path of a system background, appended to Business.IMAGE_URL when it is loaded.
     */
    private var bgFilePath = ""
    /**
     * Local file path of a custom background, loaded through File and uploaded on save.
     */
    private var customBgPath = ""
    /**
     * 1 selects the system background in bgFilePath and 2 the custom one in customBgPath; dealMsg
     * may set other values, which refreshUi treats like 2.
     */
    private var bgType = 1
    /**
     * Six hex digits without '#'; every use prefixes '#' before calling Color.parseColor.
     */
    private var textColor = "FFFFFF"
    /**
     * Read from and written to the style string in hex, so the default 100 is stored as 64.
     */
    private var transparency = 100
    /**
     * Background list from the last background-change event; loadBackgroundStyle checks the old
     * background path against it.
     */
    private val backgrounds = ArrayList<BackgroundBean>()

    companion object {
        const val DEFAULT_STRING_VALUE = ""

        // Fixed sample readings for the preview; remainSeconds 1799 is shown as 00:29:59.
        private const val celsiusValue = 18.5f
        private const val fahrenheitValue = 65.3f
        private const val humidityValue = 65
        private const val remainSeconds = 1799
    }

    override fun getLayoutId(): Int = R.layout.fragment_controller_style

    /**
     * Binds the views, fills the preview with sample content and starts the watering animation.
     * requireView only works after onCreate, so subDevice is already loaded for the product-code
     * check.
     */
    override fun initViews() {
        presenter = SubDevicePanelStylePresenter()
        presenter.view = this
        topBar = requireView().findViewById(R.id.topbar)
        contentLayout = requireView().findViewById(R.id.llContent)
        btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        titleView = requireView().findViewById(R.id.tvPreViewTitle) // 表示界面名称的那个文字
        saveButton = requireView().findViewById(R.id.btnPreViewSave)
        textColorButton = requireView().findViewById(R.id.btnTextColor)
        transparentButton = requireView().findViewById(R.id.btnTransparent)
        backgroundButton = requireView().findViewById(R.id.btnBackground)
        tabSegment = requireView().findViewById(R.id.tabsPort)
        viewPager = requireView().findViewById(R.id.vpPort)
        remainWateringView = requireView().findViewById(R.id.tvRemainWatering)
        remainTimeView = requireView().findViewById(R.id.tvRemainTime)
        wateringStatusView = requireView().findViewById(R.id.ivWateringStatus)
        bgRingView = requireView().findViewById(R.id.bgRing)
        temperatureView = requireView().findViewById(R.id.tvTemperature)
        humidityView = requireView().findViewById(R.id.tvHumidity)
        continuousButton = requireView().findViewById(R.id.btnContinuous)
        mistButton = requireView().findViewById(R.id.btnMist)
        planButton = requireView().findViewById(R.id.btnPlan)
        statisticsButton = requireView().findViewById(R.id.btnStatistics)

        // Top icon of the continuous button for the selected and unselected states
        val stateListDrawable = StateListDrawable()
        // The unselected state is added first because a StateListDrawable uses the first matching
        // state; the button selected at the end of initViews therefore shows the second icon.
        stateListDrawable.addState(intArrayOf(-android.R.attr.state_selected), mContext.getDrawable(R.mipmap.btn_continuous))
        stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), ContextCompat.getDrawable(mContext, R.mipmap.btn_continuous_selected))
        // setCompoundDrawables draws with the bounds exactly as set, so they are given here from
        // the minimum size.
        stateListDrawable.setBounds(0, 0, stateListDrawable.minimumWidth, stateListDrawable.minimumHeight)
        continuousButton.setCompoundDrawables(null, stateListDrawable, null, null)
        // 设置默认值
        topBar.visibility = View.INVISIBLE
        viewPager.visibility = View.GONE
        when (subDevice?.pCode) {
            ProductCodes.SINGLE_VALVE_CONTROLLER.code -> {
                tabSegment.visibility = View.INVISIBLE
            }
            ProductCodes.DUAL_VALVE_CONTROLLER.code -> {
                tabSegment.visibility = View.VISIBLE
            }
        }

        val animationDrawable:Drawable = resources.getDrawable(R.drawable.bg_watering_irrigation)
        // The cast assumes bg_watering_irrigation is an animation-list drawable; refreshUi later
        // tints this same instance.
        irrigationAnimation = animationDrawable as AnimationDrawable
        wateringStatusView.setImageDrawable(irrigationAnimation)
        irrigationAnimation.start()

        // Shows the fixed sample as 65%.
        humidityView.text = "$humidityValue%"

        // temperatureUnit 1 selects Fahrenheit and the 65.3 sample; any other value, or a missing
        // home, gives Celsius and 18.5.
        val unitName =
            if (Business.mHome?.temperatureUnit == 1) {
                TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
            } else {
                TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
            }

        if (Business.mHome?.temperatureUnit == 1) {
            temperatureView.text = StringBuilder().append(fahrenheitValue).append(unitName).toString()
        } else {
            temperatureView.text = StringBuilder().append(celsiusValue).append(unitName).toString()
        }
        // Splits the sample seconds: 1799 gives minute 29, hours 0, minutes 29 and second 59,
        // padded to two digits as 00, 29 and 59.
        val seconds: Int = remainSeconds
        val minute = (seconds / 60)
        val hours = (minute / 60)
        val minutes = (minute % 60)
        val second = (seconds % 60)
        val hourStringValue = if (hours < 10) {StringBuilder().append('0').append(hours).toString()} else {hours.toString()}
        val minuteStringValue = if (minutes < 10) {StringBuilder().append('0').append(minutes).toString()} else {minutes.toString()}
        val secondStringValue = if (second < 10) {StringBuilder().append('0').append(second).toString()} else {second.toString()}

        val stringBuilder = SpannableStringBuilder()
        val minText: String = "$hourStringValue:$minuteStringValue:$secondStringValue"
        val hoursSpan = HourSpan(mContext)
        val minuteSpan = MinuteSpan(mContext)
        val secondSpan = SecondSpan(mContext)

        stringBuilder.append(minText)
        // The span offsets assume the fixed hh:mm:ss layout and cover characters 0-1, 3-4 and 6-7;
        // an hour value above 99 would shift them.
        stringBuilder.setSpan(hoursSpan, 0, 2, 0)
        stringBuilder.setSpan(minuteSpan, 3, 5, 0)
        stringBuilder.setSpan(secondSpan, 6, 8, 0)
        remainTimeView.setText(stringBuilder, TextView.BufferType.SPANNABLE)

        // 默认选中
        continuousButton.isSelected = true
    }

    /**
     * Reads the device keys, resolves both devices and parses the stored style into textColor,
     * transparency and bgFilePath, all before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing MID becomes an empty string, and getInt gives 0 for a missing addr.
        mainDeviceMid = requireArguments().getString("MID", DEFAULT_STRING_VALUE)
        deviceAddr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mainDeviceMid)
        if (mainDevice == null) {
            val activity = getActivity()
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(mainDeviceMid, deviceAddr)
        if (subDevice == null) {
            val activity = getActivity()
            activity?.finish()
            return
        }
        // A null stored style becomes empty, which skips parsing and keeps all defaults.
        originalStyle = subDevice!!.style ?: ""
        styleValue = originalStyle
        // Fields are parsed only when the first part has six characters; otherwise the defaults
        // FFFFFF, 100 and an empty path remain. For example, FF0000,64,bg/a.png gives textColor
        // FF0000, transparency 100 and bgFilePath bg/a.png.
        if (originalStyle.isNotEmpty()) {
            val split = styleValue.split(",")
            if (split[0].length == 6) {
                try {
                    // parseColor is called only to validate; a bad color is logged and the default
                    // is kept, while transparency and path are still read.
                    Color.parseColor("#" + split[0])
                    textColor = split[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(target,"字体颜色值错误")
                }

                try {
                    if (split.size > 1) {
                        val transparencyStr = split[1]
                        // Parsed in base 16, matching the toString(16) used when saving.
                        transparency = transparencyStr.toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(target,"透明度值错误")
                }

                if (split.size > 2) {
                    bgFilePath = split[2]
                }
            }
        }
    }

    /**
     * Texts are looked up again on every resume, then refreshUi reloads the devices and repaints
     * the preview.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        remainWateringView.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_REMAIN_WATERING_TIME)
        continuousButton.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_IRRIGATION)
        mistButton.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_MIST)
        planButton.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_PLAN)
        statisticsButton.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_STATISTICS)
        refreshUi()
    }

    /**
     * The back key is always consumed: it leaves directly when nothing changed, or first asks
     * through the discard dialog. Other keys are not handled here and return false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val discardHintDialog = HintDialog.DialogBuilder(mContext)
                discardHintDialog.setContent(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                discardHintDialog.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog: HintDialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                discardHintDialog.create().show()
            }
            return true
        }
        return false
    }

    /**
     * Re-fetches both devices from Business so later reads see current data; a missing one
     * finishes the activity, as in onCreate.
     */
    private fun refreshDevices() {
        mainDevice = Business.getMainDevice(mainDeviceMid)
        if (mainDevice == null) {
            val activity = getActivity()
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(mainDeviceMid, deviceAddr)
        if (subDevice == null) {
            val activity = getActivity()
            activity?.finish()
            return
        }
    }

    /**
     * EventBus handler. A background change is applied only from a single-type message whose
     * target equals this fragment's target and whose mid and addr match this device. Its data1 to
     * data5 carry mid, addr, path, type and the background list.
     */
    @Subscribe
    fun dealMsg(eventMsg: EventMsg) {
        if (eventMsg.type == "single") {
            if (eventMsg.target == target) {
                if (eventMsg.action == Action.CHANGE_DEVICE_BG) {
                    val mid = eventMsg.data1 as String
                    val addr = eventMsg.data2 as Int
                    val bg = eventMsg.data3 as String

                    if (mid == mainDeviceMid && addr == deviceAddr) {
                        bgType = eventMsg.data4 as Int
                        // Type 1 updates the system path and type 2 the custom path; any other
                        // type leaves both paths unchanged but still replaces the list and
                        // repaints.
                        if (bgType == 1) {
                            bgFilePath = bg
                        } else if (bgType == 2) {
                            customBgPath = bg
                        }
                        backgrounds.clear()

                        backgrounds.addAll(eventMsg.data5 as ArrayList<BackgroundBean>)
                        // update ui
                        refreshUi()
                    }
                }
            }
        } else if (eventMsg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshDevices()
        }
    }

    /**
     * Rebuilds the style from the current color, the hex transparency and the chosen file path,
     * then saves it. With color FFFFFF and transparency 100 the value is FFFFFF,64 followed by the
     * path.
     */
    override fun onBackgroundChosen(fileId: String, filePath: String) {
        bgFilePath = filePath
        styleValue = StringBuilder()
            .append(textColor.toString())
            .append(",")
            .append(transparency.toString(16))
            .append(",")
            .append(bgFilePath.toString()).toString()

        val response = Business.mHome
        val responseHid = response?.HID ?: DEFAULT_STRING_VALUE

        val response1 = mainDevice
        val responseIotId = response1?.iotId ?: DEFAULT_STRING_VALUE

        // custom background path, only passed for a custom background
        val customBgPath = if (bgType == 2) bgFilePath else DEFAULT_STRING_VALUE

        // Nothing is saved when subDevice is null.
        subDevice?.let {
            presenter.saveStyle(
                it,
                responseHid,
                responseIotId,
                styleValue,
                customBgPath
            )
        }
    }

    override fun onClose() {
        popBackStack()
    }

    override fun onCancel() {
        popBackStack()
    }

    /**
     * Repaints the preview from textColor, transparency and the background fields. It reloads the
     * devices first, so it can finish the activity.
     */
    private fun refreshUi() {
        refreshDevices()

        // Throws if textColor is not a valid hex color; onCreate keeps the default unless the
        // stored color parses.
        val textColorInt = Color.parseColor("#$textColor")

        // Only the dual valve controller gets two tabs. The tab list and pager adapter are rebuilt
        // on every call, which happens on each resume and each matching background event.
        if (subDevice?.pCode == ProductCodes.DUAL_VALVE_CONTROLLER.code) {
            val mainActiveColor = textColor
            val tabBuilder = tabSegment.tabBuilder()

            tabBuilder.setTypefaceUpdateAreaPercent(1f)

            val selectTextColor = Color.parseColor("#$mainActiveColor")

            tabBuilder.setTextSize(QMUIDisplayHelper.sp2px(mContext, 17), QMUIDisplayHelper.sp2px(mContext, 17))
            // The tab text uses the text color for both colors passed here, so the tabs differ
            // only by the indicator.
            tabBuilder.setColor(selectTextColor, Color.parseColor("#$mainActiveColor"))

            val indicatorDrawable = ColorIndicator(mainActiveColor, QMUIDisplayHelper.dp2px(mContext, 30), QMUIDisplayHelper.dp2px(mContext, 3))
            tabSegment.setIndicator(indicatorDrawable)
            tabSegment.reset()
            tabBuilder.setText(TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_LEFT))
            val leftTabItem = tabBuilder.build(mContext)

            tabBuilder.setText(TextManager.TextLookup.getText(StringKey.CONTROLLER_VALVE_RIGHT))
            val rightTabItem = tabBuilder.build(mContext)

            tabSegment.addTab(leftTabItem)
            tabSegment.addTab(rightTabItem)
            tabSegment.setupWithViewPager(viewPager, false)
            // The tabs are for display only in the preview.
            tabSegment.isEnabled = false
            tabSegment.isFocusable = false

            // Empty pages for the two valves
            val fragments = ArrayList<Fragment>()
            for (i in 0 until 2) {
                fragments.add(Fragment())
            }
            val adapter = ControllerPagerAdapter(fragments, childFragmentManager)
            viewPager.adapter = adapter
            viewPager.setCurrentItem(0, false)
        }

        // Tints the animation, the ring and both sensor icons with the text color using SRC_IN,
        // which keeps each image's shape and replaces its colors.
        irrigationAnimation.setColorFilter(PorterDuffColorFilter(textColorInt, PorterDuff.Mode.SRC_IN))
        val bgRingColor = Color.parseColor("#$textColor")
        bgRingView.setColorFilter(bgRingColor, PorterDuff.Mode.SRC_IN)

        remainWateringView.setTextColor(textColorInt)
        remainTimeView.setTextColor(textColorInt)
        temperatureView.setTextColor(textColorInt)
        humidityView.setTextColor(textColorInt)

        // The icons are fetched on every refresh and given explicit bounds, as
        // setCompoundDrawables requires.
        val humidityDrawable = mContext.resources.getDrawable(R.mipmap.img_soil_moisture)
        humidityDrawable.setColorFilter(PorterDuffColorFilter(bgRingColor, PorterDuff.Mode.SRC_IN))
        humidityDrawable.setBounds(0, 0, humidityDrawable.minimumWidth, humidityDrawable.minimumHeight )
        humidityView.setCompoundDrawables(humidityDrawable, null, null, null)

        val temperatureDrawable = mContext.resources.getDrawable(R.mipmap.img_soil_temperature)
        temperatureDrawable.setColorFilter(PorterDuffColorFilter(bgRingColor, PorterDuff.Mode.SRC_IN))
        temperatureDrawable.setBounds(0, 0, temperatureDrawable.minimumWidth, temperatureDrawable.minimumHeight )
        temperatureView.setCompoundDrawables(temperatureDrawable, null, null, null)

        // bgType 1 uses the system background path; any other value loads customBgPath from local
        // storage.
        if (bgType == 1) {
            // Without a system background the default shape is used and transparency cannot be
            // changed.
            if (bgFilePath.isEmpty()) {
                // no background file path, set default background and hide the transparent button
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                transparentButton.visibility = View.GONE
            } else {
                // valid background file path, show the transparent button and load the background into contentLayout
                transparentButton.visibility = View.VISIBLE
                // Load the background image into contentLayout
                val requestBuilder = Glide.with(this)
                    .asBitmap()
                    .load(Business.IMAGE_URL + bgFilePath)
                // Glide.with(this) ties the load to this fragment's lifecycle. The loaded bitmap
                // is passed with transparency to setBitmapAlpha, overlaid with the img_bg_mask
                // image and set as the content background.
                requestBuilder.into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // Successfully loaded the background image
                        val resultBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                        val drawable = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val finalBitmap = BitmapUtils.overlayBitmap(resultBitmap, drawable)
                        contentLayout.background = BitmapDrawable(resources, finalBitmap)
                        // The mask and the alpha-adjusted bitmap are recycled only after
                        // overlayBitmap has returned.
                        drawable.recycle()
                        resultBitmap.recycle()
                    }

                    // The target keeps no reference to the loaded bitmap, so there is nothing to
                    // clear.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
            }
        } else {
            // bg_type is 2 custom bitmap, show the transparent button
            transparentButton.visibility = View.VISIBLE
            // load the custom background image into contentLayout
            val context = mContext
            // Same steps as for the system background, but the image is read from a local file.
            val requestBuilder = Glide.with(
                this
            ).asBitmap().load(File(customBgPath))
            requestBuilder.into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // Successfully loaded the background image
                    val resultBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                    val drawable = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val finalBitmap = BitmapUtils.overlayBitmap(resultBitmap, drawable)
                    contentLayout.background = BitmapDrawable(resources, finalBitmap)
                    drawable.recycle()
                    resultBitmap.recycle()
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
        }
    }

    /**
     * Parses originalStyle with the same rules and defaults as onCreate and compares color, path
     * and transparency with the current values. For example, an original of FF0000,64,a.png
     * against current FF0000, 100, a.png with bgType 1 gives false.
     */
    private fun hasUnsavedChanges(): Boolean {
        var originalTextColor = "FFFFFF"
        var originalTransparency = 100
        var originalBgFilePath = DEFAULT_STRING_VALUE

        if (originalStyle.isNotEmpty() && originalStyle.split(",")[0].length == 6) {
            val split = originalStyle.split(",")

            try {
                Color.parseColor("#" + split[0])
                originalTextColor = split[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(target,"字体颜色错误")
            }

            try {
                if (split.size > 1) {
                    val transparencyStr = split[1]
                    originalTransparency = transparencyStr.toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(target,"透明度值错误")
            }

            if (split.size > 2) {
                originalBgFilePath = split[2]
            }
        }
        // A custom background always counts as a change
        val isCustomBackground = bgType == 2

        return originalTextColor != textColor ||
                originalBgFilePath != bgFilePath ||
                originalTransparency != transparency || isCustomBackground
    }


    /**
     * Leaves when there was no stored style, no background list from an event, or no path in the
     * stored style; otherwise it checks whether the old background appears in the list.
     */
    override fun loadBackgroundStyle() {
        if (originalStyle.isEmpty() || backgrounds.isEmpty()) {
            popBackStack()
            return
        }
        val styleSplit = originalStyle.split(",")
        if (styleSplit.size <= 2) {
            popBackStack()
            return
        }
        val bgPath = styleSplit[2]
        var backgroundExists = false

        for (background in backgrounds) {
            if (bgPath == background.filePath) {
                backgroundExists = true
                break
            }
        }
        // When the old path is listed, it is left alone and the screen closes. Only an unlisted
        // old path goes to presenter.deleteFile, and in that case this method does not pop.
        if (backgroundExists) {
            popBackStack()
            return
        }
        // the old background is not one of the listed backgrounds
        presenter.deleteFile(bgPath)
    }

    /**
     * Wires the buttons. Back and save both start with hasUnsavedChanges, so an unchanged style
     * just closes the screen.
     */
    override fun bindClickListeners() {
        btnPreViewBack.setOnClick {
            if (hasUnsavedChanges()) {
                val haventSavedHintDialog = HintDialog.DialogBuilder(this@ControllerStyleFragment.mContext)
                val haventSavedHintValue: String = TextManager.TextLookup.getText(StringKey.DISCARD_HINT)
                haventSavedHintDialog.setContent(haventSavedHintValue)

                // The button text for leaving without saving
                val leaveString: String = TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                haventSavedHintDialog.setPositiveButton(leaveString) { dialog: HintDialog ->
                    // leaving without saved
                    dialog.dismiss()
                    popBackStack()
                }
                haventSavedHintDialog.create().show()
                return@setOnClick
            }
            popBackStack()
        }

        saveButton.setOnClick {
            var transparentHex: String

            if (!hasUnsavedChanges()) {
                popBackStack()
                return@setOnClick
            }
            // bgType 2 hands the local file to presenter.uploadFile and builds no style here;
            // other types save the style string directly.
            if (bgType == 2) {
                // 保存自定义背景
                presenter.uploadFile(customBgPath)
            } else {
                // 保存系统背景
                var transHexStr: String = transparency.toString(16)
                var hexPrefix: String = StringBuilder().append(textColor).append(",").toString()
                // With textColor 00FF00, transparency 128 and path bg/b.png, this yields
                // 00FF00,80,bg/b.png.
                styleValue = StringBuilder().append(hexPrefix).append(transHexStr).append(",").toString() + bgFilePath
                // In this branch bgType is never 2, so the custom path passed to saveStyle is
                // always empty.
                transparentHex = if (bgType == 2) bgFilePath else ""

                val deviceObj = subDevice
                // With no subDevice nothing is saved and the screen stays open.
                if (deviceObj != null) {
                    val presenterObj = this@ControllerStyleFragment.presenter
                    val currentHome = Business.mHome
                    val businessHid: String = currentHome?.HID ?: DEFAULT_STRING_VALUE
                    val currentDevice = mainDevice
                    val mainDeviceIotId: String = currentDevice?.iotId ?: DEFAULT_STRING_VALUE
                    val backgroundPathCustom = transparentHex
                    val deviceCopy = deviceObj
                    presenterObj.saveStyle(deviceCopy, businessHid, mainDeviceIotId, styleValue, backgroundPathCustom)

                }
            }
        }

        // Opens the color dialog preset with the current color; TextColorListener is given this
        // fragment.
        textColorButton.setOnClick {
            val requireContextObj = this@ControllerStyleFragment.mContext
            val dialogBuilder = ColorDiyDialog.DialogBuilder(requireContextObj)
            dialogBuilder.setColor(textColor)
            dialogBuilder.setListener(TextColorListener(this))
            dialogBuilder.dialog.show()
        }

        // Opens the transparency dialog preset with the current value; TransparencyListener is
        // given this fragment.
        transparentButton.setOnClick {
            val requireContextObj = this@ControllerStyleFragment.mContext
            val dialogBuilder = TransparentSetDialog.DialogBuilder(requireContextObj)
            dialogBuilder.setTransparency(transparency)
            dialogBuilder.setListener(TransparencyListener(this))
            dialogBuilder.dialog.show()
        }

        // Opens the background picker with the same MID and addr keys that onCreate reads, plus
        // target, which dealMsg matches against incoming messages.
        backgroundButton.setOnClick {
            val backgroundSelectFragment = BackgroundSelectFragment()
            val bundle = Bundle()
            bundle.putString("MID", mainDeviceMid)
            bundle.putInt("addr", deviceAddr)
            bundle.putString("target", target)
            backgroundSelectFragment.arguments = bundle
            startFragment(backgroundSelectFragment)
        }
    }

}
