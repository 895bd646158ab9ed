/*
 * Lets the user restyle a sensor sub-device's panel preview (text colour, background image and its
 * transparency) and save the result. onCreate looks up the main and sub device from the MID and
 * addr arguments and parses the stored style string into textColor, transparency and bgFilePath.
 * Click handlers and dialogs change these fields and call refreshPreView, which repaints the
 * sample readings and loads the background through Glide. dealMsg accepts CHANGE_DEVICE_BG
 * messages addressed to this fragment's target, and saving goes through
 * SubDevicePanelStylePresenter, with onBackgroundSelected, restoreBackground, onExit and onClose
 * as StyleView callbacks. Leaving compares the current fields with the initial style and asks
 * before discarding changes.
 */
package com.lorrotor.homgar.ui.fragment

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
import app.dialog.MiscUtils
import app.util.ViewUtils
import contract.StyleView
import presenter.SubDevicePanelStylePresenter
import org.greenrobot.eventbus.Subscribe
import listener.bindClick
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.io.File

/**
 * 温湿度传感器样式设置页面（带 RH 的）
 */
class SecondSensorStyleFragment : BaseMvpFragment<SubDevicePanelStylePresenter>(), StyleView {

    /**
     * Main device id from the MID argument; it keys every Business lookup and filters incoming
     * background messages.
     */
    var mid = ""

    lateinit var topBar: RelativeLayout
    lateinit var contentLayout: LinearLayout
    lateinit var backButton: ImageButton
    lateinit var titleText: TextView
    lateinit var saveButton: ImageButton
    lateinit var textColorButton: ImageButton
    lateinit var transparentButton: ImageButton
    lateinit var backgroundButton: ImageButton

    lateinit var tempIcon: ImageView
    lateinit var humidityIcon: ImageView
    lateinit var bigTempText: TextView
    lateinit var smallTempText: TextView
    lateinit var tempUnitText: TextView
    lateinit var bigRhText: TextView
    lateinit var rhUnitText: TextView
    lateinit var lightIcon: ImageView
    lateinit var bigLightText: TextView
    lateinit var lightUnitText: TextView
    lateinit var historyText: TextView

    /**
     * Emptied by clearCache, which onDestroyView calls.
     */
    val cache = LinkedHashMap<Any, Any>()

    var subDevice: SubDevice? = null
    var mainDevice: MainDevice? = null
    /**
     * Style as loaded in onCreate, in the form colour,hex transparency,background path, e.g.
     * "FF0000,64,bg1.png"; isStyleChanged and restoreBackground compare against it.
     */
    var initialStyle = ""
    var subAddr = 0
    var styleString = ""
    var bgFilePath = ""
    /**
     * Local file path used while bgMode is 2; refreshPreView loads it as a File and the save
     * button hands it to uploadBackground.
     */
    var customBgPath = ""
    var bgMode = 1 // 1: 背景文件名, 2: 自定义背景路径
    /**
     * Hex colour without '#'; refreshPreView prefixes '#' and Color.parseColor throws
     * IllegalArgumentException on anything it cannot parse.
     */
    var textColor = "FFFFFF"
    /**
     * Alpha level passed to BitmapUtils.setBitmapAlpha; stored in the style string in hexadecimal,
     * so 100 is written as "64".
     */
    var transparency = 100

    val backgroundList = ArrayList<BackgroundBean>()

    val previewHumidity = 65

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing MID gives "" and a missing addr gives 0.
        mid = requireArguments().getString("MID", "")
        subAddr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mid)
        // Finishing and returning keeps the rest of onCreate from running without devices; the
        // subDevice!! below relies on this.
        if (mainDevice == null) {
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, subAddr)
        if (subDevice == null) {
            activity?.finish()
            return
        }
        initialStyle = subDevice!!.style.orEmpty()
        styleString = initialStyle
        if (styleString.isNotEmpty()) {
            val parts = styleString.split(",").toTypedArray()
            // The style is only honoured when its first field is exactly six characters, so
            // "FFF,64,a.png" keeps all three defaults. Inside, a bad field keeps just its own
            // default: "00FF00,zz,a.png" gives colour 00FF00, transparency 100, background a.png.
            if (parts[0].length == 6) {
                try {
                    Color.parseColor("#${parts[0]}")
                    textColor = parts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(target, "字体颜色值错误")
                }
                try {
                    if (parts.size > 1) {
                        transparency = parts[1].toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(target, "透明度值错误")
                }
                if (parts.size > 2) {
                    bgFilePath = parts[2]
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_second_sensor_style

    override fun initView() {
        presenter = SubDevicePanelStylePresenter()
        presenter.view = this
        topBar = requireView().findViewById(R.id.topbar)
        contentLayout = requireView().findViewById(R.id.llContent)
        backButton = requireView().findViewById(R.id.btnPreViewBack)
        titleText = requireView().findViewById(R.id.tvPreViewTitle)
        saveButton = requireView().findViewById(R.id.btnPreViewSave)
        tempIcon = requireView().findViewById(R.id.ivTemp)
        humidityIcon = requireView().findViewById(R.id.ivHumidity)
        bigTempText = requireView().findViewById(R.id.tvBigTemp)
        smallTempText = requireView().findViewById(R.id.tvSmallTemp)
        tempUnitText = requireView().findViewById(R.id.tvTempUnit)
        bigRhText = requireView().findViewById(R.id.tvBigRH)
        rhUnitText = requireView().findViewById(R.id.tvRHUnit)
        lightIcon = requireView().findViewById(R.id.ivLight)
        lightUnitText = requireView().findViewById(R.id.tvLightUnit)
        bigLightText = requireView().findViewById(R.id.tvBigLight)
        historyText = requireView().findViewById(R.id.tvHistory)
        textColorButton = requireView().findViewById(R.id.btnTextColor)
        backgroundButton = requireView().findViewById(R.id.btnBackground)
        transparentButton = requireView().findViewById(R.id.btnTransparent)

        topBar.visibility = View.INVISIBLE

        // temperatureUnit 1 selects Fahrenheit; any other value, including a null home, selects
        // Celsius. The preview shows a fixed reading split over two views, 65.3 or 18.5.
        val tempUnit = if (Business.mHome?.temperatureUnit == 1) {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }
        if (Business.mHome?.temperatureUnit == 1) {
            tempUnitText.text = tempUnit
            bigTempText.text = "65"
            smallTempText.text = ".3"
        } else {
            tempUnitText.text = tempUnit
            bigTempText.text = "18"
            smallTempText.text = ".5"
        }
        bigRhText.text = previewHumidity.toString()
    }

    override fun initClickListeners() {
        backButton.bindClick {
            // With nothing changed the page closes at once; otherwise a hint dialog offers a
            // discard button that dismisses and then pops.
            if (!isStyleChanged()) {
                popBackStack()
                return@bindClick
            }
            val builder = HintDialog.DialogBuilder(getPageContext())
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
            builder.setButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
            ) { d ->
                d.dismiss()
                popBackStack()
            }
            builder.create().show()
        }
        saveButton.bindClick {
            if (!isStyleChanged()) {
                popBackStack()
                return@bindClick
            }
            // In mode 2 the presenter uploads the custom file instead of saving here. Otherwise
            // the style is rebuilt from the fields: colour "FF0000", transparency 100 and
            // "bg1.png" give "FF0000,64,bg1.png".
            if (bgMode == 2) {
                presenter.uploadBackground(customBgPath)
            } else {
                styleString = "$textColor,${transparency.toString(16)},$bgFilePath"
                val customBg = if (bgMode == 2) bgFilePath else ""
                val subDev = subDevice
                // Saves only while the sub device is still known; a missing home id or iotId is
                // sent as an empty string.
                if (subDev != null) {
                    presenter.saveStyle(
                        subDev,
                        Business.mHome?.hid.orEmpty(),
                        mainDevice?.iotId.orEmpty(),
                        styleString,
                        customBg
                    )
                }
            }
        }
        textColorButton.bindClick {
            val builder = ColorDiyDialog.DialogBuilder(getPageContext())
            builder.setColor(textColor)
            // The chosen colour is stored as given and shown immediately; nothing is persisted
            // until the save button.
            builder.setListener(ColorDiyDialog.SetColorListener { color ->
                textColor = color
                refreshPreView()
            })
            builder.dialog.show()
        }
        transparentButton.bindClick {
            val builder = TransparentSetDialog.DialogBuilder(getPageContext())
            builder.setValue(transparency)
            builder.setListener { value ->
                transparency = value
                refreshPreView()
            }
            builder.dialog.show()
        }
        // Passing target lets dealMsg match the picker's reply to this fragment.
        backgroundButton.bindClick {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", subAddr)
            bundle.putString("target", target)
            val frag = BackgroundSelectFragment()
            frag.arguments = bundle
            startFragment(frag)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is always consumed here, whether it pops or shows the discard dialog; other
        // keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isStyleChanged()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(getPageContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) { d ->
                    d.dismiss()
                    popBackStack()
                }
                builder.create().show()
            }
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // The view is re-attached on each resume before the preview, which also reloads the
        // devices, is redrawn.
        presenter.view = this
        titleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        historyText.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        refreshPreView()
    }

    @Subscribe
    fun dealMsg(msg: EventMsg<*>) {
        // Two kinds of message are handled: single messages for this target with CHANGE_DEVICE_BG,
        // and UPDATE_HOME_FRAGMENT, which only reloads the devices.
        if (ViewUtils.checkMsgType(msg, "msg", "single")) {
            if (msg.target == target && msg.action == Action.CHANGE_DEVICE_BG) {
                // data1 to data3 carry mid, addr and path; data4 and data5 are read only after mid
                // and addr match this page.
                val deviceMid = msg.data1 as String
                val addr = msg.data2 as Int
                val filePath = msg.data3 as String
                if (deviceMid == mid && addr == subAddr) {
                    val mode = msg.data4 as Int
                    bgMode = mode
                    // Mode 1 updates bgFilePath and mode 2 customBgPath; any other mode is still
                    // stored in bgMode but changes no path.
                    if (mode == 1) {
                        bgFilePath = filePath
                    } else if (mode == 2) {
                        customBgPath = filePath
                    }
                    backgroundList.clear()
                    // The list is kept for restoreBackground, which checks the initial background
                    // against it.
                    backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                    refreshPreView()
                }
            }
        } else if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshDevices()
        }
    }

    /**
     * Takes filePath as the new background and saves at once with the current colour and
     * transparency, in the same format as the save button.
     */
    override fun onBackgroundSelected(fileId: String, filePath: String) {
        bgFilePath = filePath
        styleString = "$textColor,${transparency.toString(16)},$bgFilePath"
        val customBg = if (bgMode == 2) bgFilePath else ""
        val subDev = subDevice
        if (subDev != null) {
            presenter.saveStyle(
                subDev,
                Business.mHome?.hid.orEmpty(),
                mainDevice?.iotId.orEmpty(),
                styleString,
                customBg
            )
        }
    }

    override fun restoreBackground() {
        var needRestore = false
        // Acts only when the initial style has a third field and backgroundList holds entries.
        // With initial "FFFFFF,64,old.png" and no entry whose filePath is old.png, the presenter
        // is asked to select old.png and the page stays; in every other case it pops.
        if (!initialStyle.isNullOrEmpty() && backgroundList.isNotEmpty()) {
            val parts = initialStyle!!.split(",").toTypedArray()
            if (parts.size > 2) {
                val path = parts[2]
                var found = false
                for (bg in backgroundList) {
                    if (path == bg.filePath) {
                        found = true
                        break
                    }
                }
                needRestore = !found
                if (needRestore) {
                    presenter.selectBackground(path)
                    return
                } else {
                    popBackStack()
                    return
                }
            }
        }
        popBackStack()
    }

    fun refreshDevices() {
        // Runs on every preview refresh, so a device removed meanwhile finishes the host activity.
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            activity?.finish()
            return
        }
        subDevice = Business.getSubDevice(mid, subAddr)
        if (subDevice == null) {
            activity?.finish()
        }
    }

    /**
     * Re-parses initialStyle to the same defaults as onCreate (FFFFFF, 100, empty) but without the
     * six-character check, then compares field by field. Mode 2 always counts as changed; an empty
     * initial style with untouched fields in mode 1 returns false.
     */
    fun isStyleChanged(): Boolean {
        var tColor = "FFFFFF"
        var tTrans = 100
        var tBg = ""
        if (!initialStyle.isNullOrEmpty()) {
            val parts = initialStyle!!.split(",").toTypedArray()
            try {
                Color.parseColor("#${parts[0]}")
                tColor = parts[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(target, "字体颜色错误")
            }
            try {
                if (parts.size > 1) {
                    tTrans = parts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(target, "透明度值错误")
            }
            if (parts.size > 2) {
                tBg = parts[2]
            }
        }
        return !(tColor == textColor && tBg == bgFilePath && tTrans == transparency && bgMode != 2)
    }

    fun refreshPreView() {
        refreshDevices()
        // SRC_IN tints only the opaque pixels of each icon with the text colour.
        val color = Color.parseColor("#$textColor")
        bigTempText.setTextColor(color)
        smallTempText.setTextColor(color)
        tempUnitText.setTextColor(color)
        bigLightText.setTextColor(color)
        lightUnitText.setTextColor(color)
        bigRhText.setTextColor(color)
        rhUnitText.setTextColor(color)
        tempIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        humidityIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        lightIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        // This local name shadows the fragment's target for the rest of the method. Each loaded
        // bitmap gets the transparency alpha, is overlaid with img_bg_mask and set as a layered
        // background.
        val target = object : BitmapTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap) {
                val resized = BitmapUtils.setBitmapAlpha(resource, transparency)
                val mask = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                val masked = BitmapUtils.overlayBitmap(resized, mask)
                ViewUtils.setLayeredBackground(
                    contentLayout,
                    BitmapDrawable(resources, masked),
                    mask,
                    resized
                )
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        }
        // Mode 1 without a path falls back to the default shape and hides the transparency button,
        // since there is no image to fade; with a path it loads IMAGE_URL plus the path. Any other
        // mode loads customBgPath from local storage.
        if (bgMode == 1) {
            if (bgFilePath.isEmpty()) {
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                transparentButton.visibility = View.GONE
            } else {
                transparentButton.visibility = View.VISIBLE
                Glide.with(this).asBitmap()
                    .load("${Business.IMAGE_URL}$bgFilePath")
                    .into(target)
            }
        } else {
            transparentButton.visibility = View.VISIBLE
            val context = getPageContext()
            Glide.with(context).asBitmap().load(File(customBgPath)).into(target)
        }
    }

    override fun onExit() {
        popBackStack()
    }

    override fun onClose() {
        popBackStack()
    }

    override fun clearCache() {
        cache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
