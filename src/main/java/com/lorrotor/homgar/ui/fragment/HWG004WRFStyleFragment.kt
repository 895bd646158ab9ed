/*
 * Lets the user preview and edit a main device's display style, which is stored as one
 * comma-separated string of text color, hex transparency and background image path. onCreate
 * parses the stored string into textColor, transparency and bgImagePath. The color, transparency
 * and background controls change those fields, and refreshPreview redraws the mock device screen
 * that initViews builds. Background choices come back as an EventBus message that also replaces
 * backgroundList. Saving either uploads a custom image first (bgType 2) or rebuilds the style
 * string and passes it to the presenter; the view-interface overrides then close the screen or
 * delete an image.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import app.util.ViewUtils
import common.ActivityUtils
import common.ToastHolder
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder
import app.image.BitmapTarget
import contract.MainDeviceStyleView
import app.device.mvp.StylePresenter
import org.greenrobot.eventbus.Subscribe
import java.io.File

class HWG004WRFStyleFragment : BaseMvpFragment<StylePresenter>(), MainDeviceStyleView {
    lateinit var topBar: RelativeLayout
    lateinit var contentLayout: LinearLayout
    lateinit var backButton: ImageButton
    lateinit var previewTitle: TextView
    lateinit var saveButton: ImageButton
    lateinit var textColorButton: ImageButton
    lateinit var transparentButton: ImageButton
    lateinit var backgroundButton: ImageButton
    lateinit var statusText: TextView
    lateinit var statusImage: ImageView
    lateinit var nextTimerLayout: ConstraintLayout
    lateinit var nextWorkText: TextView
    lateinit var timeText: TextView
    lateinit var amPmText: TextView
    lateinit var dateText: TextView//日期
    lateinit var timerButton: Button
    lateinit var controlButton: Button
    lateinit var subDevicesButton: Button

    /**
     * Holds views by integer key; clearCache empties it, and onDestroyView calls clearCache.
     */
    var cacheMap = LinkedHashMap<Int, View>()

    var mainDevice: MainDevice? = null
    var mainDeviceId = ""
    /**
     * Compared with the address carried in background-change messages and passed to
     * BackgroundSelectFragment as "addr".
     */
    var deviceAddr = 1
    /**
     * Rebuilt as "color,hexTransparency,path" just before each updateStyle call.
     */
    var styleConfig = ",100,"
    var originalStyle = ""
    var bgImagePath = ""
    var customImagePath = ""
    /**
     * 1 means a list background whose path is in bgImagePath and is loaded from
     * Business.IMAGE_URL. 2 means a user image whose local file path is in customImagePath.
     */
    var bgType = 1
    /**
     * Six hex digits with no leading '#'. Every use adds "#" before calling Color.parseColor.
     */
    var textColor = "FFFFFF"
    /**
     * Kept as a decimal Int but written in hex in the style string, so 100 becomes "64".
     * refreshPreview passes it to BitmapUtils.setBitmapAlpha.
     */
    var transparency = 100

    companion object {
        const val DEFAULT_CODE = 0
    }

    val backgroundList = ArrayList<BackgroundBean>()

    /**
     * The hardware back key follows the same rule as backButton: it asks before discarding edits,
     * and it returns true so the host does not handle the key as well. Other keys return false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasStyleChanged()) {
                val builder = HintDialog.DialogBuilder(requireHostContext())
                builder.setContent(
                    TextManager.TextLookup.getText(StringKey.DISCARD_HINT)
                )
                builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.create().show()
            } else {
                popBackStack()
            }
            return true
        }
        return false
    }

    /**
     * "single" messages are handled only when their target equals this fragment's mTag, which is
     * the value sent to BackgroundSelectFragment. data1 to data5 carry the device id, address,
     * path, background type and the full background list. Any other message type that carries
     * UPDATE_HOME_FRAGMENT reloads the device and finishes the activity if the device is gone.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (msg.type == "single") {
            if (msg.target == mTag && msg.action == Action.CHANGE_DEVICE_BG) {//数据变化
                val changeMid = msg.data1 as String
                val changeAddr = msg.data2 as Int
                val bgPath = msg.data3 as String
                // A message for another device or address is ignored, so it changes neither the
                // preview nor the list.
                if (changeMid == mainDeviceId && changeAddr == deviceAddr) {
                    this.bgType = msg.data4 as Int
                    if (bgType == 1) {//列表背景
                        this.bgImagePath = bgPath
                    } else if (bgType == 2) {//用户自定义背景
                        this.customImagePath = bgPath
                    }
                    // The list is replaced, not merged, so it always matches the latest message.
                    backgroundList.clear()
                    backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                    refreshPreview()
                }
            }
        } else {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {//云服数据更新
                this.mainDevice = Business.getMainDevice(mainDeviceId)
                if (null == mainDevice) {
                    ActivityUtils.getActivity(this)?.finish()
                }
            }
        }
    }

    /**
     * Receives a file path from the presenter and makes it the background path before building the
     * style string. For example, textColor "00FF00" and transparency 200 give "00FF00,c8,<path>".
     * The extra image path is non-empty only for a custom background.
     */
    override fun onFilePicked(fileId: String, filePath: String) {
        this.bgImagePath = filePath
        val builder = StringBuilder()
        builder.append("$textColor,")
        builder.append(transparency.toString(16)).append(',')
        builder.append(bgImagePath)
        this.styleConfig = builder.toString()
        var imgPath = ""
        if (this.bgType == 2) {
            imgPath = bgImagePath
        }//用户自定义背景
        mainDevice?.let { requirePresenter().updateStyle(styleConfig, it, imgPath) }
    }

    /**
     * Closes the screen when there is no original style or no background list. Otherwise it takes
     * the third field of the original style. If no entry in backgroundList has that filePath, it
     * asks the presenter to delete that image and does not pop here. For example, an original
     * style of "FFFFFF,64,a.png" with no "a.png" in the list calls deleteImage("a.png").
     */
    override fun checkStyleAndLoad() {
        if (originalStyle.isEmpty() || backgroundList.isEmpty()) {
            popBackStack()
            return
        }
        val styleArray =
            originalStyle.split(",").toTypedArray()
        if (styleArray.size > 2) {
            val imagePath = styleArray[2]
            var found = false
            for (st in backgroundList) {
                if (imagePath == st.filePath) {
                    found = true
                    break
                }
            }
            if (!found) {
                requirePresenter().deleteImage(imagePath)
            } else {
                popBackStack()
            }
        } else {
            popBackStack()
        }
    }

    override fun bindClickListeners() {
        // Leaving with unsaved edits shows a confirm dialog, and only its confirm button pops the
        // fragment.
        ClickBinder.setOnClick(backButton) {
            if (hasStyleChanged()) {
                val builder =
                    HintDialog.DialogBuilder(requireHostContext())
                builder.setContent(
                    TextManager.TextLookup.getText(StringKey.DISCARD_HINT)
                )
                builder.setConfirmButton(
                    TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) { dialog -> //仍然离开
                    dialog.dismiss()
                    popBackStack()
                }
                builder.create().show()
            } else {
                popBackStack()
            }
        }
        // When nothing has changed, saving just leaves. A custom background is uploaded first
        // through the presenter. A list background builds the style string and updates at once.
        ClickBinder.setOnClick(saveButton) {
            if (hasStyleChanged()) {
                if (bgType == 2) {//用户自定义背景
                    requirePresenter().uploadImage(customImagePath)
                } else {//列表背景
                    val builder = StringBuilder()
                    builder.append("$textColor,")
                    builder.append(transparency.toString(16)).append(',')
                    builder.append(bgImagePath)
                    this.styleConfig = builder.toString()
                    // This branch runs only when bgType is not 2, so imgPath reaches updateStyle
                    // as an empty string.
                    var imgPath = ""
                    if (this.bgType == 2) {
                        imgPath = bgImagePath
                    }
                    mainDevice?.let {
                        requirePresenter().updateStyle(styleConfig, it, imgPath)
                    }
                }
            } else {
                popBackStack()
            }
        }
        // The dialog starts at the current color. A chosen color changes only the preview, and
        // nothing is sent until save.
        ClickBinder.setOnClick(textColorButton) {
            val builder = ColorDiyDialog.DialogBuilder(requireHostContext())
            builder.setColor(textColor)
            builder.setOnColorSelectedListener { colorString ->
                textColor = colorString
                refreshPreview()
            }
            builder.dialog.show()
        }
        // The same pattern applies to transparency: the dialog starts at the current value and
        // only the preview is refreshed.
        ClickBinder.setOnClick(transparentButton) {
            val builder = TransparentSetDialog.DialogBuilder(requireHostContext())
            builder.setTransparency(transparency)
            builder.setOnTransparencySetListener { value ->
                transparency = value
                refreshPreview()
            }
            builder.dialog.show()
        }
        // The picker gets this fragment's mTag as "target". dealMsg accepts the picker's result
        // only when msg.target matches that tag.
        ClickBinder.setOnClick(backgroundButton) {
            val backgroundBundle = Bundle()
            backgroundBundle.putString("MID", mainDeviceId)
            backgroundBundle.putInt("addr", deviceAddr)
            backgroundBundle.putString("target", mTag)
            val backgroundSelectFragment =
                BackgroundSelectFragment()
            backgroundSelectFragment.setArguments(backgroundBundle)
            startFragment(backgroundSelectFragment)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hwg004wrf_style
    }

    /**
     * Without a matching device the host activity is finished. Otherwise the stored style becomes
     * both the baseline and the working config.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainDeviceId = requireArguments().getString("MID", "")
        mainDevice = Business.getMainDevice(mainDeviceId)
        if (null == mainDevice) {
            ActivityUtils.getActivity(this)?.finish()
        } else {
            originalStyle = mainDevice!!.style ?: ""
            styleConfig = originalStyle
            // style: text color, transparency (hex), background image path
            if (styleConfig.length > 0) {
                val styleArray =
                    styleConfig.split(",").toTypedArray()
                // The color is read only when the first field is six characters; transparency and
                // image are read either way.
                if (styleArray[0].length == 6) {
                    // Color.parseColor throws IllegalArgumentException for text it cannot parse.
                    // In that case textColor keeps its "FFFFFF" default.
                    try {
                        Color.parseColor("#" + styleArray[0])
                        textColor = styleArray[0]
                    } catch (e: IllegalArgumentException) {
                        Logger.logError(mTag, "字体颜色值错误")
                    }
                }
                try {
                    if (styleArray.size > 1) {
                        val transparencyStr = styleArray[1]
                        // The field is parsed as hex, so "c8" gives 200. Text that is not hex
                        // keeps the default of 100.
                        transparency = transparencyStr.toInt(16)

                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(mTag, "透明度值错误")
                }
                if (styleArray.size > 2) {
                    bgImagePath = styleArray[2]
                }
            }
        }
    }

    /**
     * Runs again when the user returns from the background picker. It rebinds the presenter's
     * view, resets the translated titles and redraws with the current fields.
     */
    override fun onResume() {
        super.onResume()
        requirePresenter().mView = this
        previewTitle.text =
            TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        timerButton.text =
            TextManager.TextLookup.getText(StringKey.TIMER_LIST_TITLE)
        refreshPreview()
    }

    /**
     * Must run before anything that touches the lateinit views or calls requirePresenter. It
     * creates the presenter, binds every view and fills the mock screen with an "on" state, a
     * turn-off button and a next-close timer row.
     */
    override fun initViews() {
        mPresenter = StylePresenter()
        requirePresenter().mView = this
        topBar = requireView().findViewById(R.id.topbar)
        contentLayout = requireView().findViewById(R.id.llContent)
        backButton = requireView().findViewById(R.id.btnPreViewBack)
        previewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        saveButton = requireView().findViewById(R.id.btnPreViewSave)
        textColorButton = requireView().findViewById(R.id.btnTextColor)
        transparentButton = requireView().findViewById(R.id.btnTransparent)
        backgroundButton = requireView().findViewById(R.id.btnBackground)
        statusText = requireView().findViewById(R.id.tvStatus)
        statusImage = requireView().findViewById(R.id.ivStatus)
        nextTimerLayout = requireView().findViewById(R.id.nextTimerView)
        nextWorkText = requireView().findViewById(R.id.tvNextWork)
        timeText = requireView().findViewById(R.id.tvTime)
        amPmText = requireView().findViewById(R.id.tvAmPm)
        dateText = requireView().findViewById(R.id.tvDate)
        timerButton = requireView().findViewById(R.id.btnTimer)
        controlButton = requireView().findViewById(R.id.btnCtrl)
        subDevicesButton = requireView().findViewById(R.id.btnSubDevices)
        timerButton.text =
            TextManager.TextLookup.getText(StringKey.TIMER_LIST_TITLE)
        subDevicesButton.text =
            TextManager.TextLookup.getText(StringKey.SUB_DEVICE_MANAGE)
        topBar.visibility = View.INVISIBLE
        val open = TextManager.TextLookup.getText(StringKey.STATE_ON)
        statusText.text = "${TextManager.TextLookup.getText(StringKey.SOCKET_CURRENT_STATE)}$open"
        statusImage.setImageResource(R.mipmap.img_socket_status_on)
        controlButton.isSelected = false
        controlButton.text = TextManager.TextLookup.getText(StringKey.WIFI_SOCKET_TAKE_OFF)
        nextTimerLayout.visibility = View.VISIBLE
        nextWorkText.text =
            TextManager.TextLookup.getText(StringKey.TIMER_NEXT_CLOSE_TIME)
        // The date pattern comes from the home's settings, and its yyyy, MM and dd tokens are
        // replaced by the constants above.
        try {
            val year = "2021"
            val month = "04"
            val day = "23"
            val hourStr = "08"
            var timeStr = hourStr
            val dateFormat = ToastHolder.getDateFormat(Business.mHome?.dateFormat).format
            val newDateFormat = dateFormat
                .replace("yyyy", year)
                .replace("MM", month)
                .replace("dd", day)
            dateText.text = newDateFormat
            // A timeUnit of 1 selects 12-hour display with an AM/PM label. Traced through the
            // code, hour 0 shows "12", 8 shows "08", 12 shows "12" and 15 shows "03". Any other
            // timeUnit hides the label and keeps the 24-hour string.
            if (Business.mHome?.timeUnit == 1) {
                val hour = hourStr.toInt()
                amPmText.visibility =
                    View.VISIBLE
                amPmText.text =
                    if (hour < 12) TextManager.TextLookup.getText(StringKey.DAY_MORNING)
                    else TextManager.TextLookup.getText(StringKey.DAY_AFTERNOON)
                timeStr = if (hour < 12) {
                    if (hour == 0) "12" else if (hour >= 10) "$hour" else "0$hour"
                } else {
                    if (hour == 12) "12" else if (hour - 12 < 10) "0" + (hour - 12).toString() else (hour - 12).toString()
                }
            } else {
                amPmText.visibility = View.GONE
            }
            timeText.text = "$timeStr:00"
        } catch (e: NumberFormatException) {
            Logger.logError(mTag, e.toString())
        }
    }

    /**
     * Parses originalStyle with the same defaults as the field initializers. Unlike onCreate, it
     * accepts the color field at any length Color.parseColor takes. For example, an original of
     * "FFFFFF,64,a.png" against color FFFFFF, transparency 100, path a.png and bgType 1 returns
     * false. A bgType of 2 always counts as a change.
     */
    fun hasStyleChanged(): Boolean {
        var oldColor = "FFFFFF"
        var oldTransparency = 100
        var oldImagePath = ""
        if (originalStyle.isNotEmpty()) {
            val styleArray =
                originalStyle.split(",").toTypedArray()
            try {
                Color.parseColor("#" + styleArray[0])
                oldColor = styleArray[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(mTag, "字体颜色错误")
            }
            try {
                if (styleArray.size > 1) {
                    val str = styleArray[1]
                    oldTransparency = str.toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(mTag, "透明度值错误")
            }
            if (styleArray.size > 2) {
                oldImagePath = styleArray[2]
            }
        }
        return oldColor != textColor
                || bgImagePath != oldImagePath
                || transparency != oldTransparency
                || bgType == 2
    }

    /**
     * Reloads the device first, because a refresh from the home screen can remove it. It applies
     * the text color to all five preview labels and then picks the background by bgType.
     */
    fun refreshPreview() {
        mainDevice = Business.getMainDevice(mainDeviceId)
        if (mainDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
        }
        // Throws if textColor is not a valid hex color. onCreate and the color dialog are the only
        // code here that set it.
        val fontColor = Color.parseColor("#$textColor")
        statusText.setTextColor(fontColor)
        nextWorkText.setTextColor(fontColor)
        timeText.setTextColor(fontColor)
        amPmText.setTextColor(fontColor)
        dateText.setTextColor(fontColor)
        if (bgType == 1) {
            // With no list image there is nothing to fade, so the transparency button is hidden.
            if (bgImagePath.isEmpty()) {/* default background, no transparency setting */
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                transparentButton.visibility = View.GONE
            } else {
                transparentButton.visibility = View.VISIBLE
                val requestBuilder: RequestBuilder<Bitmap> =
                    Glide.with(this).asBitmap()
                // The list path is relative and is appended to Business.IMAGE_URL.
                requestBuilder.load("${Business.IMAGE_URL}$bgImagePath").into(object :
                    BitmapTarget<Bitmap>() {
                    // The steps run in order: fade the bitmap by transparency, overlay the mask
                    // resource, then set the combined drawable on contentLayout. The faded bitmap
                    // and the mask are passed on as well.
                    override fun onBitmapReady(resource: Bitmap) {
                        val bitmapWithAlpha =
                            BitmapUtils.setBitmapAlpha(
                                resource, transparency
                            )
                        val bgMask = BitmapFactory.decodeResource(
                            resources,
                            R.mipmap.img_bg_mask
                        )
                        val bitmapMask = BitmapUtils.overlayBitmap(
                            bitmapWithAlpha, bgMask
                        )
                        ViewUtils.applyMaskedBackground(
                            contentLayout, BitmapDrawable(
                                resources, bitmapMask
                            ), bgMask, bitmapWithAlpha
                        )
                    }

                    override fun onCleared(placeholder: Drawable?) {
                    }
                })
            }
        } else {
            // A custom image loads from the local file and goes through the same alpha-and-mask
            // steps as a list image.
            transparentButton.visibility = View.VISIBLE
            Glide.with(this)
                .asBitmap()
                .load(File(customImagePath))
                .into(object : BitmapTarget<Bitmap>() {
                    override fun onBitmapReady(resource: Bitmap) {
                        val bitmapWithAlpha = BitmapUtils.setBitmapAlpha(
                            resource, transparency
                        )
                        val bgMask = BitmapFactory.decodeResource(
                            resources,
                            R.mipmap.img_bg_mask
                        )
                        val bitmapMask = BitmapUtils.overlayBitmap(
                            bitmapWithAlpha, bgMask
                        )
                        ViewUtils.applyMaskedBackground(
                            contentLayout, BitmapDrawable(
                                resources, bitmapMask
                            ), bgMask, bitmapWithAlpha
                        )
                    }

                    override fun onCleared(placeholder: Drawable?) {
                    }
                })
        }
    }

    /**
     * A failed presenter request closes the screen without saving.
     */
    override fun onFail() {
        popBackStack()
    }

    /**
     * A cancelled presenter request closes the screen in the same way.
     */
    override fun onCancel() {
        popBackStack()
    }

    override fun clearCache() {
        cacheMap.clear()
    }

    /**
     * Empties cacheMap once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
