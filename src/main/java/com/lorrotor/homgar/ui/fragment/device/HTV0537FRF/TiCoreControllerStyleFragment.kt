/*
 * Lets the user restyle a controller's panel preview (text colour, background transparency and
 * background image) and save the result as a style string on the sub-device. onCreate loads the
 * main and sub device and parses the stored style "color,transparencyHex,backgroundPath" into
 * textColor, transparency and backgroundPath. bindViews wires the views and draws a fixed sample:
 * a watering animation and a countdown. Each change from the colour, transparency or background
 * controls updates those fields and calls renderPreview to redraw. Backgrounds come back through
 * the EventBus handler dealMsg; saving goes through the presenter, and custom images are uploaded
 * first, with the style saved from onBackgroundChosen.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF

import app.dialog.MiscUtils
import app.helpers.TransformUtils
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
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import common.ActivityUtils
import theme.ThemeColors
import product.ProductCodes
import contract.StyleView
import presenter.SubDevicePanelStylePresenter
import app.ui.adapter.MonospaceTextSpan
import app.ui.adapter2.TabFragmentAdapter
import app.drawable.ColorCircleDrawable
import app.ui.ClickBinder
import app.util.DensityUtils
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.io.File

import org.greenrobot.eventbus.Subscribe
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment
import app.ui.adapter.ViewUtilsKt
/**
 * The presenter is created in bindViews and re-attached in onResume, so StyleView callbacks reach
 * whichever instance is currently showing.
 */
class TiCoreControllerStyleFragment : BaseMvpFragment<SubDevicePanelStylePresenter>(),
    StyleView {
    private lateinit var contentLayout: LinearLayout
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var saveButton: ImageButton
    private lateinit var textColorButton: ImageButton
    private lateinit var transparentButton: ImageButton
    private lateinit var backgroundButton: ImageButton
    private lateinit var portTabs: QMUITabSegment
    private lateinit var portViewPager: ViewPager
    private lateinit var remainWateringView: TextView
    private lateinit var remainTimeView: TextView
    private lateinit var wateringStatusView: ImageView
    private lateinit var bgRingView: ImageView
    private lateinit var continuousButton: Button
    private lateinit var planButton: Button
    private lateinit var rainDelayButton: Button
    private lateinit var irrigationAnimDrawable: AnimationDrawable
    private lateinit var topBar: RelativeLayout
    /**
     * deviceMid and deviceAddress come from the "MID" and "addr" arguments and together identify
     * the sub-device; dealMsg ignores background events for any other pair.
     */
    private var deviceMid = ""
    private var deviceAddress = 0
    /**
     * Rebuilt as textColor + "," + hex transparency + "," + backgroundPath just before each save;
     * e.g. "FFFFFF", 100 and "bg/a.jpg" give "FFFFFF,64,bg/a.jpg".
     */
    private var styleValue = ""
    private var backgroundPath = ""
    private var customImagePath = ""
    /**
     * Value 1 makes renderPreview load backgroundPath from Business.IMAGE_URL; any other value
     * makes it load the local file customImagePath.
     */
    private var backgroundType = 1
    /**
     * Filled only by dealMsg, and read by selectBackgroundFromStyle to decide whether the original
     * background file is still in use.
     */
    private val backgrounds = ArrayList<BackgroundBean>()

    @JvmField var textColor = "FFFFFF"
    /**
     * Read back from the style with toInt(16), so the default 100 is stored as "64".
     */
    @JvmField var transparency = 100

    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null
    /**
     * Style as loaded in onCreate and never changed afterwards; it is the baseline that
     * hasUnsavedChanges and selectBackgroundFromStyle compare against.
     */
    private var originalStyle = ""

    // Sample remaining time shown in the preview
    private val countdownSeconds = 1799


    /**
     * Takes the third field of originalStyle, the old background path. If that path matches no
     * filePath in backgrounds, the presenter is asked to delete it and the page stays open. In
     * every other case, including an empty style, an empty list or fewer than three fields, the
     * page is closed. Example: "FFFFFF,64,bg/a.jpg" with no entry whose filePath is "bg/a.jpg"
     * leads to deleteImage("bg/a.jpg").
     */
    override fun selectBackgroundFromStyle() {
        if (originalStyle.isNotEmpty() && backgrounds.isNotEmpty()) {
            val styleParts: List<String> = originalStyle.split(",")
            if (styleParts.size > 2) {
                val imagePath = styleParts[2]
                var found = false
                for (background in backgrounds) {
                    if (imagePath == background.filePath) {
                        found = true
                        break
                    }
                }
                if (!found) {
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

    /**
     * Always consumes the back key by returning true. With no unsaved changes the page closes at
     * once; otherwise a discard confirmation appears and the page closes only after the user
     * confirms.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(
                    TextManager.TextLookup, StringKey.DISCARD_HINT, builder
                )
                builder.setConfirmListener(
                    TextManager.TextLookup.getText(
                        StringKey.BUTTON_DISCARD_TEXT
                    )
                ) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.create().show()
            }
            return true
        }
        return false
    }

    /**
     * Receives the result of the background picker started from backgroundButton, which passes TAG
     * as "target", so only events addressed to TAG are handled here.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (ViewUtilsKt.matchesMode(msg, "msg", "single")) {
            if (msg.target == TAG && msg.action == Action.CHANGE_DEVICE_BG) {
                // The event must carry String, Int, String, Int and ArrayList<BackgroundBean> in
                // data1 to data5; the casts throw if it does not.
                val mid = msg.data1 as String
                val address = msg.data2 as Int
                val path = msg.data3 as String
                if (mid == deviceMid && address == deviceAddress) {
                    // Type 1 replaces backgroundPath and type 2 replaces customImagePath. Any
                    // other value changes neither path but still selects the custom-file branch in
                    // renderPreview.
                    backgroundType = msg.data4 as Int
                    if (backgroundType == 1) {
                        backgroundPath = path
                    } else if (backgroundType == 2) {
                        customImagePath = path
                    }
                    backgrounds.clear()
                    backgrounds.addAll(msg.data5 as ArrayList<BackgroundBean>)
                    renderPreview()
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            // A home refresh may have replaced or removed the devices, so they are looked up
            // again; refreshDevices finishes the activity if either one is gone.
            refreshDevices()
        }
    }

    /**
     * Completes a save: the delivered filePath becomes the new background path, the style string
     * is rebuilt, and the style is saved. The image path is passed only when backgroundType is 2.
     * fileId is not used.
     */
    override fun onBackgroundChosen(fileId: String, filePath: String) {
        backgroundPath = filePath
        styleValue = textColor + "," + transparency.toString(16) + "," + backgroundPath
        val imagePath = if (backgroundType == 2) backgroundPath else ""
        // If the sub-device has been cleared, nothing is saved and no error is reported.
        subDevice?.let {
            presenter.saveStyle(
                it,
                Business.mHome?.hid ?: "", mainDevice?.iotId ?: "", styleValue, imagePath
            )
        }
    }

    override fun bindListeners() {
        // Same discard flow as the hardware back key in onKeyDown.
        ClickBinder.bind(backButton) {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(
                    mContext
                )
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setConfirmListener(
                    TextManager.TextLookup.getText(
                        StringKey.BUTTON_DISCARD_TEXT
                    )
                ) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.create().show()
            }
        }
        // With no changes, saving just closes the page. A custom image (type 2) only starts an
        // upload here, because the saveStyle call that carries the image path is made in
        // onBackgroundChosen. Preset backgrounds are saved directly.
        ClickBinder.bind(saveButton) {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else if (backgroundType == 2) {
                presenter.uploadImage(customImagePath)
            } else {
                styleValue = textColor + "," + transparency.toString(16) + "," + backgroundPath
                // In this branch backgroundType is never 2, so imagePath is always empty.
                val imagePath = if (backgroundType == 2) backgroundPath else ""
                subDevice?.let {
                    presenter.saveStyle(
                        it,
                        Business.mHome?.hid ?: "", mainDevice?.iotId ?: "", styleValue, imagePath
                    )
                }
            }
        }
        // The dialog opens with the current colour, and every colour it reports is applied to the
        // preview right away. Nothing is saved until the user presses save.
        ClickBinder.bind(textColorButton) {
            val dialogBuilder = ColorDiyDialog.DialogBuilder(mContext)
            dialogBuilder.setColorText(textColor)
            dialogBuilder.setColorChangeListener { color ->
                textColor = color
                renderPreview()
            }
            dialogBuilder.dialog.show()
        }
        // Each slider value replaces transparency and redraws the preview. That value is applied
        // as bitmap alpha when a background image loads.
        ClickBinder.bind(transparentButton) {
            val builder = TransparentSetDialog.DialogBuilder(mContext)
            builder.setProgress(transparency)
            builder.setOnProgressListener { value ->
                transparency = value
                renderPreview()
            }
            builder.dialog.show()
        }
        ClickBinder.bind(backgroundButton) {
            // The picker gets this device's MID and address and TAG as target, so the event it
            // posts back passes the filters in dealMsg.
            val bundle = Bundle()
            bundle.putString("MID", deviceMid)
            bundle.putInt("addr", deviceAddress)
            bundle.putString("target", TAG)
            val fragment = BackgroundSelectFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter view is set again on every resume, so callbacks reach this fragment after
        // it returns from the background picker.
        presenter.view = this
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_INTERFACE_CUSTOMIZATION, titleView)
        remainWateringView.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_REMAIN_WATERING_TIME)
        continuousButton.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_IRRIGATION)
        planButton.text = TextManager.TextLookup.getText(StringKey.CONTROLLER_PLAN)
        rainDelayButton.text = TextManager.TextLookup.getText(StringKey.IRRIGATION_DELAY)
        // The first full redraw happens here. It needs the views and irrigationAnimDrawable that
        // bindViews assigns, otherwise the lateinit fields throw.
        renderPreview()
    }

    override fun bindViews() {
        presenter = SubDevicePanelStylePresenter()
        presenter.view = this

        topBar = requireView().findViewById<RelativeLayout>(R.id.topbar)
        contentLayout = requireView().findViewById<LinearLayout>(R.id.llContent)
        backButton = requireView().findViewById<ImageButton>(R.id.btnPreViewBack)
        titleView = requireView().findViewById<TextView>(R.id.tvPreViewTitle)
        saveButton = requireView().findViewById<ImageButton>(R.id.btnPreViewSave)
        textColorButton = requireView().findViewById<ImageButton>(R.id.btnTextColor)
        transparentButton = requireView().findViewById<ImageButton>(R.id.btnTransparent)
        backgroundButton = requireView().findViewById<ImageButton>(R.id.btnBackground)
        portTabs = requireView().findViewById<QMUITabSegment>(R.id.tabsPort)
        portViewPager = requireView().findViewById<ViewPager>(R.id.vpPort)
        remainWateringView = requireView().findViewById<TextView>(R.id.tvRemainWatering)
        remainTimeView = requireView().findViewById<TextView>(R.id.tvRemainTime)
        wateringStatusView = requireView().findViewById<ImageView>(R.id.ivWateringStatus)
        bgRingView = requireView().findViewById<ImageView>(R.id.bgRing)
        continuousButton = requireView().findViewById<Button>(R.id.btnContinuous)
        planButton = requireView().findViewById<Button>(R.id.btnPlan)
        rainDelayButton = requireView().findViewById<Button>(R.id.btnRainDelay)

        // The unselected state uses the plain icon and the selected state uses the theme-coloured
        // version from ThemeColors. Because continuousButton is set selected at the end of
        // bindViews, the themed icon is the one shown.
        val stateListDrawable = StateListDrawable()
        stateListDrawable.addState(
            intArrayOf(-android.R.attr.state_selected),
            mContext.getDrawable(R.mipmap.btn_continuous_ti_core)
        )
        stateListDrawable.addState(
            intArrayOf(android.R.attr.state_selected),
            ThemeColors.getDrawable(mContext, R.mipmap.btn_continuous_ti_core)
        )
        // setCompoundDrawables uses the drawable's existing bounds, so without this call the icon
        // would have zero size and not appear.
        stateListDrawable.setBounds(
            0,
            0,
            stateListDrawable.minimumWidth,
            stateListDrawable.minimumHeight
        )
        continuousButton.setCompoundDrawables(null, stateListDrawable, null, null)

        // The sample page hides its own top bar and the pager; only the styled content area and
        // the tabs are shown.
        topBar.setVisibility(View.INVISIBLE)
        portViewPager.setVisibility(View.GONE)

        // subDevice was loaded in onCreate, which runs before the view exists. Product codes other
        // than these two leave the tabs' visibility as the layout sets it.
        when (subDevice?.pcode) {
            ProductCodes.SINGLE_PORT_CONTROLLER.int -> portTabs.setVisibility(View.INVISIBLE)
            ProductCodes.MULTI_PORT_CONTROLLER.int -> portTabs.setVisibility(View.VISIBLE)
        }

        // The animation is kept in a field so renderPreview can tint it with the chosen text
        // colour on each redraw.
        irrigationAnimDrawable = resources.getDrawable(R.drawable.bg_watering_irrigation) as AnimationDrawable

        wateringStatusView.setImageDrawable(irrigationAnimDrawable)
        irrigationAnimDrawable.start()
        // Breaks the sample seconds into zero-padded parts: 1799 gives 59 seconds, 29 minutes and
        // 0 hours, so the view shows "00:29:59".
        val totalSeconds = countdownSeconds
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 60 / 60
        val sec = if (seconds < 10) "0$seconds" else seconds.toString()
        val min = if (minutes < 10) "0$minutes" else minutes.toString()
        val hr = if (hours < 10) "0$hours" else hours.toString()
        val builder = SpannableStringBuilder()
        val hoursSpan = MonospaceTextSpan(
            mContext
        )
        val minutesSpan = MonospaceTextSpan(
            mContext
        )
        val secondsSpan = MonospaceTextSpan(
            mContext
        )
        builder.append("$hr:$min:$sec")
        // The span ranges 0-2, 3-5 and 6-8 assume two-digit hours, which holds while hours stay
        // below 100.
        builder.setSpan(hoursSpan, 0, 2, 0)
        builder.setSpan(minutesSpan, 3, 5, 0)
        builder.setSpan(secondsSpan, 6, 8, 0)
        remainTimeView.setText(builder, TextView.BufferType.SPANNABLE)

        continuousButton.setSelected(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both the main device and the sub-device must exist. If either lookup fails, the hosting
        // activity is finished and the rest of onCreate is skipped.
        deviceMid = requireArguments().getString("MID", "")
        deviceAddress = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        val device = Business.getSubDevice(
            deviceMid,
            deviceAddress
        )
        subDevice = device
        if (device == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        originalStyle = device.style ?: ""
        styleValue = originalStyle
        // Style format: text color (hex), transparency (hex), background path
        if (styleValue.length > 0) {
            val styleParts: List<String> = styleValue.split(",")
            if (styleParts[0].length == 6) {
                try {
                    Color.parseColor("#" + styleParts[0])
                    textColor = styleParts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色值错误")
                }
                try {
                    if (styleParts.size > 1) {
                        transparency = styleParts[1].toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, "透明度值错误")
                }
                if (styleParts.size > 2) {
                    backgroundPath = styleParts[2]
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_ti_core_controller_style
    }

    /**
     * Finishes the activity when either device has disappeared. Callers such as renderPreview
     * carry on after it returns.
     */
    fun refreshDevices() {
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(
            deviceMid,
            deviceAddress
        )
        if (subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
        }
    }

    /**
     * Parses originalStyle with the same rules as onCreate, defaulting to "FFFFFF", 100 and an
     * empty path, and compares the result with the current fields. A custom image (type 2) always
     * counts as a change, so saving one always uploads it. Example: an empty original style with
     * nothing edited returns false.
     */
    private fun hasUnsavedChanges(): Boolean {
        var originalTextColor = "FFFFFF"
        var originalTransparency = 100
        var originalBackgroundPath = ""
        if (originalStyle.length > 0 && originalStyle.split(",")[0].length == 6) {
            val styleParts = originalStyle.split(",")
            try {
                Color.parseColor("#" + styleParts[0])
                originalTextColor = styleParts[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                if (styleParts.size > 1) {
                    originalTransparency = styleParts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (styleParts.size > 2) {
                originalBackgroundPath = styleParts[2]
            }
        }
        return originalTextColor != textColor || backgroundPath != originalBackgroundPath ||
                transparency != originalTransparency || backgroundType == 2
    }

    /**
     * Redraws the whole sample from textColor, transparency and the background fields. It is
     * called after every edit and on resume, so each step must be safe to repeat.
     */
    private fun renderPreview() {
        refreshDevices()
        // textColor must parse as a colour. A value that Color.parseColor rejects throws an
        // IllegalArgumentException here.
        val colorInt = Color.parseColor("#$textColor")
        val hexColor = textColor
        val tabBuilder = portTabs.tabBuilder()
        tabBuilder.setTypefaceUpdateAreaPercent(1.0f)
        val normalTextSize = DensityUtils.spToPx(mContext, 17)
        val selectedTextSize = DensityUtils.spToPx(mContext, 17)
        tabBuilder.setTextSize(normalTextSize, selectedTextSize)
        val normalColor = Color.parseColor("#$hexColor")
        val selectedColor = Color.parseColor("#$hexColor")
        tabBuilder.setColorAttr(0, 0)
        tabBuilder.setColor(normalColor, selectedColor)
        portTabs.setIndicator(
            ColorCircleDrawable(hexColor, DensityUtils.dpToPx(mContext, 30), DensityUtils.dpToPx(mContext, 3))
        )
        // Clears the old tabs before adding new ones, so repeated redraws do not pile up duplicate
        // tabs.
        portTabs.reset()
        var channelText = TextManager.TextLookup.getText(StringKey.ZONE_PORT)
        // Languages flagged with needSpace get a space between the label and the port number, e.g.
        // label + " 1" rather than label + "1".
        if (Business.languageBean.needSpace) {
            channelText = channelText + ' '
        }
        // Port counts of 2, 3 or 4 get that many tabs; any other count, or a missing sub-device,
        // leaves the tab bar empty.
        when (subDevice?.portNumber) {
            2 -> {
                tabBuilder.setText(channelText + '1')
                val firstTab = tabBuilder.build(mContext)
                tabBuilder.setText(channelText + '2')
                val secondTab = tabBuilder.build(mContext)
                portTabs.addTab(firstTab)
                portTabs.addTab(secondTab)
            }
            3 -> {
                tabBuilder.setText(channelText + '1')
                val firstTab = tabBuilder.build(mContext)
                tabBuilder.setText(channelText + '2')
                val secondTab = tabBuilder.build(mContext)
                tabBuilder.setText(channelText + '3')
                val thirdTab = tabBuilder.build(mContext)
                portTabs.addTab(firstTab)
                portTabs.addTab(secondTab)
                portTabs.addTab(thirdTab)
            }
            4 -> {
                tabBuilder.setText(channelText + '1')
                val firstTab = tabBuilder.build(mContext)
                tabBuilder.setText(channelText + '2')
                val secondTab = tabBuilder.build(mContext)
                tabBuilder.setText(channelText + '3')
                val thirdTab = tabBuilder.build(mContext)
                tabBuilder.setText(channelText + '4')
                val fourthTab = tabBuilder.build(mContext)
                portTabs.addTab(firstTab)
                portTabs.addTab(secondTab)
                portTabs.addTab(thirdTab)
                portTabs.addTab(fourthTab)
            }
        }

        // The tabs are only a sample: they are linked to the hidden pager and cannot be touched or
        // focused.
        portTabs.setupWithViewPager(portViewPager, false)
        portTabs.setEnabled(false)
        portTabs.setFocusable(false)

        val fragments = ArrayList<Fragment>()
        // The pager always gets two empty fragments, whatever the port count; it stays hidden and
        // only gives the tabs something to bind to.
        for (i in 0 until 2) {
            fragments.add(Fragment())
        }
        val adapter = TabFragmentAdapter(
            fragments,
            childFragmentManager
        )
        portViewPager.setAdapter(adapter)
        portViewPager.setCurrentItem(0, false)

        // SRC_IN keeps each shape's alpha but fills it with the text colour, so the animation and
        // the ring take the chosen colour.
        irrigationAnimDrawable.colorFilter = PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
        bgRingView.setColorFilter(Color.parseColor("#$textColor"), PorterDuff.Mode.SRC_IN)

        remainWateringView.setTextColor(colorInt)
        remainTimeView.setTextColor(colorInt)

        if (backgroundType == 1) {
            // With no preset background there is no image to fade, so the default shape is shown
            // and the transparency control is hidden.
            if (backgroundPath.isEmpty()) {
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                transparentButton.setVisibility(View.GONE)
            } else {
                transparentButton.setVisibility(View.VISIBLE)
                // Glide.with(this) ties this request to the fragment's lifecycle. The custom-image
                // branch below does the same.
                val request = Glide.with(this)
                    .asBitmap()
                    .load(Business.IMAGE_URL + backgroundPath)
                // transparency is read when the bitmap arrives, not when the request starts, so a
                // slider change made during the load is still applied. The faded image gets the
                // mask drawn over it before it becomes the background.
                val srcBitmap =
                    object : BitmapTarget<Bitmap>() {
                        override fun onLoaded(bitmap: Bitmap) {
                            val finalBitmap = BitmapUtils.setBitmapAlpha(bitmap, transparency)
                            val maskBitmap = BitmapFactory.decodeResource(
                                resources,
                                R.mipmap.img_bg_mask
                            )
                            val tempBitmap = BitmapUtils.overlayBitmap(finalBitmap, maskBitmap)
                            TransformUtils.setBackgroundAndRecycle(
                                contentLayout,
                                BitmapDrawable(resources, tempBitmap),
                                maskBitmap,
                                finalBitmap
                            )
                        }

                        // Nothing is released here, because the loaded bitmap is consumed inside
                        // onLoaded.
                        override fun onCleared(placeholder: Drawable?) {
                        }
                    }
                request.into(srcBitmap)
            }
        } else {
            // Any backgroundType other than 1 loads customImagePath from local storage, so that
            // path must point to a readable file.
            transparentButton.setVisibility(View.VISIBLE)
            Glide.with(
                this
            )
                .asBitmap().load(
                    File(customImagePath)
                ).into(
                    object : BitmapTarget<Bitmap>() {
                        override fun onLoaded(bitmap: Bitmap) {
                            // Processed in the same steps as the preset branch: alpha from
                            // transparency, then the mask drawn on top, then set as the
                            // background.
                            val processedBitmap = BitmapUtils.setBitmapAlpha(bitmap, transparency)
                            val maskBitmap = BitmapFactory.decodeResource(
                                resources, R.mipmap.img_bg_mask
                            )
                            val resultBitmap = BitmapUtils.overlayBitmap(processedBitmap, maskBitmap)
                            TransformUtils.setBackgroundAndRecycle(
                                contentLayout,
                                BitmapDrawable(resources, resultBitmap),
                                maskBitmap,
                                processedBitmap
                            )
                        }

                        override fun onCleared(placeholder: Drawable?) {
                        }
                    })
        }
    }

    /**
     * Leaving or going back from the page closes it right away, without the unsaved-changes
     * prompt.
     */
    override fun onPageExit() { popBackStack() }
    override fun onPageBack() { popBackStack() }
}
