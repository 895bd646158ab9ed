/*
 * Lets the user preview and edit a sub-device's display style (font colour, background
 * transparency and background image), held as one comma-separated string of colour, hex
 * transparency and image path. onCreate looks up the device and parses its stored style into
 * fields. initView fills the preview with fixed sample state and time. onResume and every edit
 * call refreshStyle to repaint. The back key and back button use hasStyleChanged to compare the
 * current fields with the stored string and offer to save. saveStyle either hands a custom image
 * to presenter.uploadFile or builds the string and passes it to
 * presenter.createPendingTransaction; showError takes a file path and submits the same way.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS003FRF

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

import app.ui.bind
import app.device.mvp.MessageView
import org.greenrobot.eventbus.Subscribe
import app.activity.ReactViewUtils
import app.helpers.TransformUtils
import app.image.BitmapTarget
import app.device.SubDeviceStylePresenter
import app.text.BitmapUtils
import app.text.DateFormatter
import app.text.Logger
import text.StringKey
import app.text.StringResources

import java.io.File
import java.util.Calendar
import java.util.Locale

/**
 * Acts as the MessageView for SubDeviceStylePresenter: initView and onResume both set
 * presenter.view to this fragment, which receives showError and onRetry.
 */
class HCS003FRFStyleFragment : BaseMvpFragment<SubDeviceStylePresenter>(), MessageView {

    /**
     * All view fields are assigned in initView with findViewById, so reading one before initView
     * has run throws UninitializedPropertyAccessException.
     */
    lateinit var topBar: RelativeLayout
    lateinit var contentLayout: LinearLayout

    lateinit var backButton: ImageButton
    lateinit var titleText: TextView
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
    lateinit var dateText: TextView

    lateinit var timerButton: Button
    lateinit var ctrlButton: Button

    /**
     * 备份用于判断界面样式是否有变化
     */
    private var initialStyle = ""

    /**
     * Submitted style string, seeded from initialStyle in onCreate and rebuilt on save as
     * fontColor, transparency in hex and bgImagePath; for example FFFFFF with 100 and path p gives
     * "FFFFFF,64,p".
     */
    private var styleString = ""

    /**
     * 字体颜色
     */
    @JvmField var fontColor: String = DEFAULT_COLOR

    /**
     * 背景图片透明度
     */
    @JvmField var transparency: Int = DEFAULT_VALUE

    /**
     * 背景图片地址
     */
    private var bgImagePath = ""

    companion object {
        /**
         * The default transparency is 100, and the default colour is white, written as hex without
         * a leading '#'.
         */
        private const val DEFAULT_VALUE = 100
        private const val DEFAULT_COLOR = "FFFFFF"
        /**
         * 保存设备照片背景选择
         */
        @JvmStatic
        fun saveStyle(fragment: HCS003FRFStyleFragment) {
            // Nothing is sent when the style is unchanged; the page just closes.
            if (fragment.hasStyleChanged()) {
                // bgType 2 means a custom local image: only the upload is started here, and no
                // style string is built in this branch.
                if (fragment.bgType == 2) {
                    //保存自定义图片
                    val localBgFile = fragment.customBgFile
                    fragment.presenter.uploadFile(localBgFile)
                } else {
                    // Transparency is written in base 16 so that onCreate and hasStyleChanged can
                    // read it back with toInt(16); 100 becomes "64" and reads back as 100.
                    fragment.styleString = StringBuilder().apply {
                        append(fragment.fontColor).append(',')
                        append(fragment.transparency.toString(16)).append(',')
                        append(fragment.bgImagePath)
                    }.toString()

                    val img = if (fragment.bgType == 2) {
                        fragment.bgImagePath
                    } else {
                        ""
                    }

                    val sub = fragment.subDevice

                    // With no sub-device, nothing is submitted and the page stays open.
                    if (sub != null) {
                        fragment.presenter.createPendingTransaction(
                            Business.mHome?.hid ?: "", fragment.mainDevice?.iotId ?: "",
                            fragment.styleString, sub, img
                        )
                    }
                }
            } else {
                fragment.popBackStack()
            }
        }
    }

    /**
     * Consumes the back key in both branches by returning true; any other key returns false so it
     * is handled elsewhere.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasStyleChanged()) {
                popBackStack()
            } else {
                HintDialog.DialogBuilder(appContext).let {
                    it.setContent(StringResources.getText(StringKey.SAVE_HINT))
                    // Discard dismisses the dialog before leaving; the confirm listener only calls
                    // saveStyle and does not dismiss the dialog here.
                    it.setCancelListener(StringResources.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                        it.dismiss()
                        popBackStack()
                    }
                    it.setConfirmListener(StringResources.getText(StringKey.BUTTON_SAVE_TEXT)) {
                        saveStyle(this)
                    }
                    it.fitHintGravity(false).show()
                }
            }
            return true
        }
        return false
    }

    /**
     * 定按钮监听器
     */
    override fun setListeners() {
        // Same unsaved-changes check and dialog as onKeyDown, for the on-screen back button.
        backButton.bind {
            if (!hasStyleChanged()) {
                popBackStack()
            } else {
                HintDialog.DialogBuilder(appContext).let {
                    it.setContent(StringResources.getText(StringKey.SAVE_HINT))
                    it.setCancelListener(StringResources.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                        it.dismiss()
                        popBackStack()
                    }
                    it.setConfirmListener(StringResources.getText(StringKey.BUTTON_SAVE_TEXT)) {
                        saveStyle(this)
                    }
                    it.fitHintGravity(false).show()
                }
            }
        }

        saveButton.bind {
            saveStyle(this)
        }

        // The colour is stored uppercase, and hasStyleChanged compares colours as plain strings,
        // so letter case counts as a change.
        textColorButton.bind {
            val builder = ColorDiyDialog.DialogBuilder(appContext)
            builder.setColorText(fontColor)
            builder.setColorChangeListener { color ->
                fontColor = color.uppercase(Locale.getDefault())
                refreshStyle()
            }
            builder.dialog.show()
        }

        // The dialog starts at the current transparency, and each progress change repaints the
        // preview at once.
        transparentButton.bind {
            val builder = TransparentSetDialog.DialogBuilder(appContext)
            builder.setProgress(transparency)
            builder.setOnProgressListener {
                transparency = it
                refreshStyle()
            }
            builder.dialog.show()
        }

        // Passes the device id, the address and TAG as the target; the chosen background comes
        // back through dealMsg, which accepts only events whose target equals TAG.
        backgroundButton.bind {
            val bundle = Bundle().apply {
                putString("MID", mainId)
                putInt("addr", deviceAddr)
                putString("target", TAG)
            }
            val fragment = BackgroundSelectFragment().apply { arguments = bundle }
            startFragment(fragment)
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_hcs003frf_style

    /**
     * Creates the presenter, binds every view, then fills the preview with fixed sample content
     * (on state, next close time) so that style changes can be seen on realistic text.
     */
    override fun initView() {
        presenter = SubDeviceStylePresenter()
        presenter.view = this
        topBar = requireView().findViewById(R.id.topbar)
        contentLayout = requireView().findViewById(R.id.llContent)

        backButton = requireView().findViewById(R.id.btnPreViewBack)
        titleText = requireView().findViewById(R.id.tvPreViewTitle)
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
        ctrlButton = requireView().findViewById(R.id.btnCtrl)

        // INVISIBLE hides the top bar but keeps its space in the layout, unlike GONE.
        topBar.visibility = View.INVISIBLE
        val builder = StringBuilder()

        builder.append(StringResources.getText(StringKey.SOCKET_CURRENT_STATE))
        this.statusText.text = builder.append(StringResources.getText(StringKey.STATE_ON)).toString()
        this.statusImage.setImageResource(R.mipmap.img_socket_status_on)
        this.ctrlButton.isSelected = false
        this.ctrlButton.text = StringResources.getText(StringKey.WIFI_SOCKET_TAKE_OFF)
        this.nextTimerLayout.visibility = View.VISIBLE
        this.nextWorkText.text = StringResources.getText(StringKey.TIMER_NEXT_CLOSE_TIME)
        // Every parse here works on a literal, and a NumberFormatException is only logged, leaving
        // whatever text was already set.
        try {
            var newh = "08"
            val newH = Integer.parseInt("08")
            val newc = Calendar.getInstance().apply {
                set(Calendar.YEAR, Integer.parseInt("2021"))
                set(Calendar.MONTH, Integer.parseInt("04") - 1)
                set(Calendar.DAY_OF_MONTH, Integer.parseInt("23"))
                set(Calendar.HOUR_OF_DAY, newH)
                set(Calendar.MINUTE, Integer.parseInt("00"))
            }

            this.dateText.text =
                DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, newc.time)
            // timeUnit 1 selects 12-hour display: h=8 gives morning and "08", h=15 gives afternoon
            // and "03", h=0 gives "12". With the fixed 8 the preview shows 08:00.
            if (Business.mHome?.timeUnit == 1) {
                val h = Integer.parseInt("08")
                this.amPmText.visibility = View.VISIBLE
                this.amPmText.text = StringResources.getText(
                    if (h < 12) StringKey.DAY_MORNING else StringKey.DAY_AFTERNOON
                )
                newh = when {
                    h < 12 -> if (h == 0) "12" else if (h < 10) "0$h" else h.toString()
                    h == 12 -> "12"
                    h - 12 < 10 -> "0${h - 12}"
                    else -> (h - 12).toString()
                }
            } else {
                this.amPmText.visibility = View.GONE
            }

            this.timeText.text = "$newh:00"
        } catch (e: NumberFormatException) {
            Logger.logError(TAG, e.toString())
        }
    }

    /**
     * Fetches the main device and sub-device again and finishes the host activity if either is
     * gone; the field is still set to null before returning.
     */
    fun reloadDevice() {
        mainDevice = Business.getMainDevice(mainId)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mainId, deviceAddr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
    }

    /**
     * Runs on every edit and in onResume; because it calls reloadDevice first, a device removed
     * meanwhile closes the activity. fontColor is kept without '#', so the prefix is added before
     * parsing.
     */
    fun refreshStyle() {
        reloadDevice()
        val textColor = Color.parseColor("#$fontColor")

        statusText.setTextColor(textColor)
        nextWorkText.setTextColor(textColor)
        timeText.setTextColor(textColor)
        amPmText.setTextColor(textColor)
        dateText.setTextColor(textColor)

        // A preset background with an empty path falls back to the default shape and hides the
        // transparency control, since there is no image to fade.
        if (bgType == 1) {
            if (bgImagePath.isEmpty()) {
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                transparentButton.visibility = View.GONE
            } else {
                transparentButton.visibility = View.VISIBLE
                // Fades the loaded bitmap to the chosen transparency, overlays the mask image, and
                // gives the result to TransformUtils together with the intermediate bitmaps.
                Glide.with(this).asBitmap().checkLoad(bgImagePath).into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap) {
                        val newBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                        val maskBitmap =
                            BitmapFactory.decodeResource(this@HCS003FRFStyleFragment.resources, R.mipmap.img_bg_mask)
                        val maskedBitmap = BitmapUtils.overlayBitmap(newBitmap, maskBitmap)
                        val newDrawable = BitmapDrawable(this@HCS003FRFStyleFragment.resources, maskedBitmap)
                        TransformUtils.setBackgroundAndRecycle(
                            this@HCS003FRFStyleFragment.contentLayout, newDrawable, maskBitmap, newBitmap
                        )
                    }

                    // Left empty, so the current background stays in place when Glide clears this
                    // target.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                })
            }
        } else {
            // Any bgType other than 1 is treated as a custom image and loaded from customBgFile as
            // a local file.
            transparentButton.visibility = View.VISIBLE
            Glide.with(this).asBitmap().load(File(customBgFile))
                .into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap) {
                        val newBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                        val maskBitmap =
                            BitmapFactory.decodeResource(this@HCS003FRFStyleFragment.resources, R.mipmap.img_bg_mask)
                        val maskedBitmap = BitmapUtils.overlayBitmap(newBitmap, maskBitmap)
                        val newDrawable = BitmapDrawable(this@HCS003FRFStyleFragment.resources, maskedBitmap)
                        TransformUtils.setBackgroundAndRecycle(
                            this@HCS003FRFStyleFragment.contentLayout, newDrawable,
                            maskBitmap, newBitmap
                        )
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                })
        }
    }

    /**
     * 比较样式是否有变化
     */
    private fun hasStyleChanged(): Boolean {
        //备份用于判断界面样式是否有变化
        var backupFontColor = DEFAULT_COLOR
        var backupTransparency = DEFAULT_VALUE
        var backUpImgPath = ""
        // Fields that are missing or fail to parse keep the defaults. As in onCreate, the fields
        // are read only when the first one has exactly six characters, so an unreadable stored
        // style matches an untouched page.
        if (initialStyle.isNotEmpty() && initialStyle.split(",")[0].length == 6) {
            val split = initialStyle.split(",")
            try {
                Color.parseColor("#" + split[0])
                backupFontColor = split[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }
            try {
                if (split.size > 1) {
                    // Example: the stored "FFFFFF,64,x" gives 100, which equals the default
                    // transparency, so only the path would differ from an untouched page.
                    backupTransparency = split[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (split.size > 2) {
                backUpImgPath = split[2]
            }
        }
        //备份的 样式 与当前显示的 样式 不一致或有自定义图片需要上传时，需要保存
        return (backupFontColor != fontColor || backUpImgPath != bgImagePath
                || backupTransparency != transparency || bgType == 2)
    }

    /**
     * 自定义背景图片地址
     */
    private var customBgFile = ""
    /**
     * 背景图片类型
     */
    private var bgType = 1

    /**
     * Attaches the presenter's view again and resets the titles before repainting, so the preview
     * is rebuilt each time the page comes back into view.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        titleText.text = StringResources.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        timerButton.text = StringResources.getText(StringKey.TIMER_LIST_TITLE)
        refreshStyle()
    }

    /**
     * 背景列表
     */
    private val backgroundList: ArrayList<BackgroundBean> = ArrayList()

    /**
     * Applies a background choice only when mode is "single", target is TAG, action is
     * CHANGE_DEVICE_BG, and both the id and the address match this device; in any other mode,
     * UPDATE_HOME_FRAGMENT reloads the device.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        msg.apply {
            when (this.mode) {
                "single" -> {
                    //背景样式
                    if (target == TAG) {
                        if (action == Action.CHANGE_DEVICE_BG) {
                            // Casts data1 to data5 without checks; an event carrying other types
                            // throws ClassCastException here.
                            val mainId = data1 as String
                            val addr = data2 as Int
                            val path = data3 as String
                            if (mainId == this@HCS003FRFStyleFragment.mainId && addr == deviceAddr) {
                                // bgType is stored before the when, so a value other than 1 or 2
                                // changes neither path, but refreshStyle then takes the
                                // custom-file branch.
                                bgType = data4 as Int
                                when (bgType) { //1：官方背景添加；2：自定义背景添加；
                                    1 -> bgImagePath = path
                                    2 -> customBgFile = path
                                }
                                // Replaces the list contents rather than appending, so only the
                                // latest event's backgrounds remain.
                                backgroundList.clear()
                                backgroundList.addAll(data5 as ArrayList<BackgroundBean>)
                                refreshStyle()
                            }
                        }
                    }
                }
                else -> {
                    if (action == Action.UPDATE_HOME_FRAGMENT) {
                        reloadDevice()
                    }
                }
            }
        }

    }

    // 收到文件路径后更新背景地址并提交样式
    override fun showError(filePath: String) {
        // Stores the received path as the background, then builds the string in the same format as
        // saveStyle; img carries the path only when bgType is 2.
        bgImagePath = filePath
        styleString = StringBuilder().apply {
            append(fontColor).append(',')
            append(transparency.toString(16)).append(',')
            append(bgImagePath)
        }.toString()
        val img = if (bgType == 2) bgImagePath else ""
        val sub = subDevice
        if (sub != null) {
            // Submits on the UI thread through the host activity; if that activity is null,
            // nothing is sent.
            ReactViewUtils.getHomGarActivity(this)?.runOnUiThread {
                presenter.createPendingTransaction(
                    Business.mHome?.hid ?: "", mainDevice?.iotId ?: "",
                    styleString, sub, img
                )
            }
        }
    }
    /**
     * Set in onCreate from the "MID" and "addr" arguments and used for every device lookup, for
     * event filtering and for the background picker's arguments.
     */
    var mainId = ""
    var deviceAddr = 0
    var subDevice: SubDevice? = null
    var mainDevice: MainDevice? = null

    /**
     * Any presenter request to retry simply leaves the page.
     */
    override fun onRetry() {
        popBackStack()
    }

    /**
     * Reads the device arguments and finishes the activity when either device is missing;
     * returning early leaves initialStyle empty and all style fields at their defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")
        mainDevice = Business.getMainDevice(mainId)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        val subDevice = Business.getSubDevice(mainId, deviceAddr)
        this.subDevice = subDevice
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        initialStyle = subDevice.style ?: ""
        // The stored string becomes both the change-detection baseline and the starting submit
        // value.
        styleString = initialStyle
        if (styleString.isNotEmpty()) {
            val split = styleString.split(",")
            // Fields are read only when the first one has exactly six characters: "00FF00,32,p"
            // gives colour 00FF00, transparency 50 and path p, while "FFF,32,p" leaves all
            // defaults.
            if (split[0].length == 6) {
                try {
                    Color.parseColor("#" + split[0])
                    fontColor = split[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色值错误")
                }
                try {
                    if (split.size > 1) {
                        transparency = split[1].toInt(16) //透明度
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(TAG, "透明度值错误")
                }
                if (split.size > 2) {
                    bgImagePath = split[2]
                }
            }
        }
    }

}
