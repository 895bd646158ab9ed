/*
 * Lets the user preview and save the text colour, transparency and background of one sensor
 * sub-device's card. onCreate finds the main and sub device from the "MID" and "addr" arguments.
 * It then parses the saved style string "colour,hexAlpha,imagePath" into textColor, transparency
 * and imagePath, and onResume paints the preview through refreshPreview. The colour and
 * transparency dialogs change those fields and repaint, while the background chooser fragment
 * reports back through an EventMsg handled by dealMsg. Saving goes through the presenter, the
 * StyleView callbacks onBackgroundChosen and onStyleSaved finish the flow, and back navigation
 * uses isStyleChanged to decide whether to ask before discarding.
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
import contract.StyleView
import ext.setDebouncedClickListener
import org.greenrobot.eventbus.Subscribe
import presenter.SubDevicePanelStylePresenter
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.io.File

/**
 * Sensor style customisation screen: previews and saves the text
 * colour, transparency and background of a sensor card.
 */
class SensorStyleFragment : BaseMvpFragment<SubDevicePanelStylePresenter>() , StyleView {

    /**
     * Comes from the "MID" argument; it is used for device lookups and to match incoming
     * background events.
     */
    var mainDeviceId: String = ""
    /**
     * Sub-device address from the "addr" argument; together with mainDeviceId it identifies the
     * sub device.
     */
    var address: Int = 0
    var subDevice: SubDevice? = null
    var mainDevice: MainDevice? = null
    /**
     * Last assembled style in the form "colour,alphaHex,path", built just before each save.
     */
    var styleString: String = ""
    /**
     * The style as loaded in onCreate and not reassigned in this class; it is the baseline for
     * isStyleChanged and the source of the old background path in onStyleSaved.
     */
    var originalStyle: String = ""

    // currently selected background path
    var imagePath: String = ""
    // custom background file path for user-defined images
    var customImagePath: String = ""
    // background type: 1 = built-in, 2 = custom
    var bgType: Int = 1
    // current text colour hex string
    var textColor: String = "FFFFFF"
    // transparency value
    var transparency: Int = 100

    // list of available backgrounds
    val backgrounds = arrayListOf<BackgroundBean>()

    // UI components
    lateinit var topBar: RelativeLayout
    /**
     * Preview card whose background refreshPreview replaces on every repaint.
     */
    lateinit var contentLayout: LinearLayout
    lateinit var backButton: ImageButton
    lateinit var titleText: TextView
    lateinit var saveButton: ImageButton
    lateinit var tempIcon: ImageView
    lateinit var humidityIcon: ImageView
    lateinit var bigTempText: TextView
    lateinit var smallTempText: TextView
    lateinit var tempUnitText: TextView
    lateinit var bigRhText: TextView
    lateinit var rhUnitText: TextView
    lateinit var historyText: TextView
    lateinit var textColorButton: ImageButton
    lateinit var backgroundButton: ImageButton
    /**
     * Hidden by refreshPreview when a built-in background has no image, because there is nothing
     * to fade.
     */
    lateinit var transparentButton: ImageButton

    // sample humidity shown in the preview
    val humidityValue = 65

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // read arguments
        mainDeviceId = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr")
        // load main and sub device models
        mainDevice = Business.getMainDevice(mainDeviceId) ?: run {
            // With no main device the host activity is finished and onCreate returns early, so the
            // style fields keep their defaults.
            activity?.finish(); return
        }
        subDevice = Business.getSubDevice(mainDeviceId, address) ?: run {
            activity?.finish(); return
        }
        // parse style string (hex colour, alpha, image path)
        originalStyle = subDevice?.style ?: ""
        styleString = originalStyle
        // Example: "FF0000,64,bg/a.png" gives textColor "FF0000", transparency 0x64 = 100 and
        // imagePath "bg/a.png".
        if (styleString.isNotEmpty()) {
            val parts = styleString.split(",")
            // colour part
            if (parts[0].length == 6) {
                try {
                    // The parse result is discarded, so this only validates; a bad hex value
                    // throws and leaves textColor unchanged.
                    Color.parseColor("#${parts[0]}")
                    textColor = parts[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(target, "字体颜色值错误")
                }
                // transparency part
                try {
                    if (parts.size > 1) {
                        // Parsed as base 16, matching how the save code writes it, so "ff" becomes
                        // 255.
                        transparency = parts[1].toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(target, "透明度值错误")
                }
                // image path part
                if (parts.size > 2) {
                    imagePath = parts[2]
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_sensor_style
    }

    override fun initViews() {
        // The presenter is created here, after the view exists; onResume attaches the view to it
        // again each time.
        presenter = SubDevicePanelStylePresenter()
        // attach view to presenter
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
        historyText = requireView().findViewById(R.id.tvHistory)
        textColorButton = requireView().findViewById(R.id.btnTextColor)
        backgroundButton = requireView().findViewById(R.id.btnBackground)
        transparentButton = requireView().findViewById(R.id.btnTransparent)

        topBar.visibility = View.INVISIBLE
        // set temperature unit based on home preference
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
        // humidity set unconditionally
        bigRhText.text = humidityValue.toString()
    }

    override fun bindListeners() {
        // back button: check if style changed → show dialog
        backButton.setDebouncedClickListener {
            // If nothing differs from originalStyle the page closes at once; otherwise a discard
            // prompt appears, and only its button pops the page.
            if (!isStyleChanged()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(getHostContext())
                builder.setHintText(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                builder.create().show()
            }
        }

        // save button
        saveButton.setDebouncedClickListener {
            if (isStyleChanged()) {
                // A custom background goes to the presenter as a file path, and no style string is
                // assembled in this branch.
                if (bgType == 2) {
                    // custom background
                    presenter.saveCustomBackground(customImagePath)
                } else {
                    // assemble style string
                    val sb = StringBuilder()
                    // Example: textColor "00FF00", transparency 255 and imagePath "bg/x.png" give
                    // "00FF00,ff,bg/x.png"; the alpha is written in lowercase hex.
                    sb.append(textColor)
                    sb.append(',')
                    sb.append(transparency.toString(16))
                    sb.append(',')
                    sb.append(imagePath)
                    styleString = sb.toString()
                    // background path for the sub device (custom style only)
                    val cid = if (bgType == 2) imagePath else ""
                    val sub = subDevice
                    if (sub != null) {
                        presenter.saveStyle(sub, Business.mHome?.HID ?: "", mainDevice?.iotId ?: "", styleString, cid)
                    }
                }
            } else {
                // With no change, saving simply leaves the page.
                popBackStack()
            }
        }

        // text colour picker
        textColorButton.setDebouncedClickListener {
            ColorDiyDialog.DialogBuilder(getHostContext()).apply {
                setColor(textColor)
                // The picked colour string is stored as-is, and refreshPreview later parses it
                // with a "#" prefix.
                setListener { color: String ->
                    // update preview colour
                    textColor = color
                    refreshPreview()
                }
                dialog.show()
            }
        }

        // transparent picker
        transparentButton.setDebouncedClickListener {
            TransparentSetDialog.DialogBuilder(getHostContext()).apply {
                setValue(transparency)
                // The chosen value feeds both the saved alpha field and BitmapUtils.setBitmapAlpha
                // in the preview.
                setListener { value: Int ->
                    transparency = value
                    refreshPreview()
                }
                dialog.show()
            }
        }

        // background picker → open BackgroundSelectFragment
        backgroundButton.setDebouncedClickListener {
            val args = Bundle().apply {
                putString("MID", mainDeviceId)
                putInt("addr", address)
                // Passes this fragment's target so the reply EventMsg passes the msg.target check
                // in dealMsg.
                putString("target", target)
            }
            startFragment(BackgroundSelectFragment().apply { arguments = args })
        }
    }

    /**
     * Rebuilds the style string with the given background path and
     * asks the presenter to save it.
     */
    override fun onBackgroundChosen(fileId: String, filePath: String) {
        // Stores the given path and saves it in the same "colour,alphaHex,path" format as the save
        // button, using the current colour and transparency.
        imagePath = filePath
        val sb = StringBuilder()
        sb.append(textColor)
        sb.append(',')
        sb.append(transparency.toString(16))
        sb.append(',')
        sb.append(imagePath)
        styleString = sb.toString()
        val cid = if (bgType == 2) imagePath else ""
        subDevice?.let { device ->
            presenter.saveStyle(device, Business.mHome?.HID ?: "", mainDevice?.iotId ?: "", styleString, cid)
        }
    }

    /**
     * After saving, removes the previous background if it is not one
     * of the listed backgrounds; otherwise leaves the page.
     */
    override fun onStyleSaved() {
        // Example: originalStyle "FFFFFF,64,old.png" with no listed background whose filePath is
        // "old.png" triggers deleteBackground and keeps the page open; in every other case the
        // page is popped.
        if (originalStyle.isNotEmpty() && backgrounds.isNotEmpty()) {
            val parts = originalStyle.split(",")
            if (parts.size > 2) {
                val oldPath = parts[2]
                val isListed = backgrounds.any { it.filePath == oldPath }
                if (!isListed) {
                    presenter.deleteBackground(oldPath)
                    return
                }
                popBackStack()
                return
            }
            popBackStack()
        } else {
            popBackStack()
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter's view is attached again on each resume, as well as in initViews.
        presenter.view = this
        titleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        historyText.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        // Repainting here also picks up changes made while the background chooser was on top.
        refreshPreview()
    }

    /**
     * Receives the background chosen for this device and refreshes the
     * device references when the home page is updated.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // "single" messages are addressed: data1 is the main id, data2 the address, data3 the
        // path, data4 the background type and data5 the background list. Payloads of other types
        // throw on cast.
        if (msg.type == "single") {
            if (msg.target == target && msg.action == Action.CHANGE_DEVICE_BG) {
                val mid = msg.data1 as String
                val addr = msg.data2 as Int
                val path = msg.data3 as String
                if (mid == mainDeviceId && addr == address) {
                    bgType = msg.data4 as Int
                    // Type 1 stores the path as imagePath and type 2 as customImagePath. Any other
                    // type stores neither, but still repaints with that bgType.
                    if (bgType == 1) {
                        imagePath = path
                    } else if (bgType == 2) {
                        customImagePath = path
                    }
                    // The list is replaced rather than merged; onStyleSaved checks the old
                    // background against it.
                    backgrounds.clear()
                    backgrounds.addAll(msg.data5 as ArrayList<BackgroundBean>)
                    refreshPreview()
                }
            }
        } else {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                refreshDevices()
            }
        }
    }

    override fun onLeave() {
        popBackStack()
    }

    override fun onExit() {
        popBackStack()
    }

    /**
     * Refresh the device lists and update internal references.  If
     * either the main or sub device is missing, the hosting activity
     * will be finished.
     */
    fun refreshDevices() {
        // Reloads both models from Business. It runs on every refreshPreview, so a device that
        // vanishes finishes the activity during a repaint.
        mainDevice = Business.getMainDevice(mainDeviceId)
        if (mainDevice == null) {
            activity?.finish(); return
        }
        subDevice = Business.getSubDevice(mainDeviceId, address)
        if (subDevice == null) {
            activity?.finish()
        }
    }

    /**
     * Determine whether the current style differs from the saved one.
     */
    fun isStyleChanged(): Boolean {
        // These defaults match those in onCreate, so an empty originalStyle is compared as
        // "FFFFFF", 100 and "".
        var originalColor = "FFFFFF"
        var originalAlpha = 100
        var originalCid = ""
        if (originalStyle.isNotEmpty() && originalStyle.split(",")[0].length == 6) {
            val parts = originalStyle.split(",")
            try {
                Color.parseColor("#${parts[0]}")
                originalColor = parts[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(target, "字体颜色错误")
            }
            try {
                if (parts.size > 1) {
                    originalAlpha = parts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(target, "透明度值错误")
            }
            if (parts.size > 2) {
                originalCid = parts[2]
            }
        }
        // A custom background (bgType 2) always counts as a change, even when colour, path and
        // alpha all match.
        return when {
            originalColor != textColor -> true
            originalCid != imagePath -> true
            originalAlpha != transparency -> true
            bgType == 2 -> true
            else -> false
        }
    }

    /**
     * Apply the selected colour and transparency to the preview UI and
     * display the appropriate background.  If the background type is
     * built-in, the image is loaded from the server (or a default
     * resource when none is set).  Otherwise the chosen file is loaded
     * from local storage.
     */
    fun refreshPreview() {
        // Device references are refreshed first; if either device is gone, the activity is asked
        // to finish.
        refreshDevices()
        // colour update
        val tintColor = Color.parseColor("#$textColor")
        bigTempText.setTextColor(tintColor)
        smallTempText.setTextColor(tintColor)
        tempUnitText.setTextColor(tintColor)
        bigRhText.setTextColor(tintColor)
        rhUnitText.setTextColor(tintColor)
        tempIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        humidityIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        // background update
        if (bgType == 1) {
            // A built-in type with an empty path falls back to the default card drawable.
            if (imagePath.isEmpty()) {
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                // hide transparent button when no image
                transparentButton.visibility = View.GONE
            } else {
                // show the transparent button again
                transparentButton.visibility = View.VISIBLE
                // load the remote image and apply alpha & mask
                Glide.with(this).asBitmap().load("${Business.IMAGE_URL}$imagePath").into(object : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
                        // apply transparency to the loaded bitmap
                        val processed = BitmapUtils.setBitmapAlpha(resource, transparency)
                        // apply the background mask
                        val maskBmp = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val finalBmp = BitmapUtils.overlayBitmap(processed, maskBmp)
                        contentLayout.background = BitmapDrawable(resources, finalBmp)
                        // Only the mask and the alpha copy are recycled; finalBmp stays alive
                        // because the drawable now displays it.
                        maskBmp.recycle()
                        processed.recycle()
                    }
                    // Nothing to release here, because the card's background holds its own
                    // processed bitmap.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
            }
        } else {
            // load custom background from file
            transparentButton.visibility = View.VISIBLE
            // The custom file is processed in the same way as the remote image: alpha, then mask,
            // then recycling of the intermediates.
            Glide.with(this).asBitmap().load(File(customImagePath)).into(object : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
                    // apply alpha
                    val processed = BitmapUtils.setBitmapAlpha(resource, transparency)
                    val maskBmp = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val finalBmp = BitmapUtils.overlayBitmap(processed, maskBmp)
                    contentLayout.background = BitmapDrawable(resources, finalBmp)
                    maskBmp.recycle()
                    processed.recycle()
                }
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        }
    }

    /**
     * Mirrors the on-screen back button. The back key is always consumed (true) whether the page
     * pops or the prompt shows; every other key returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // intercept back button to allow confirm dialog if style changed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isStyleChanged()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(getHostContext())
                builder.setHintText(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                builder.create().show()
            }
            return true
        }
        return false
    }
}
