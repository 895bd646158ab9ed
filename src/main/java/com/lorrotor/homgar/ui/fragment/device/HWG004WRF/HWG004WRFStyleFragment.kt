/*
 * Lets the user edit a device's display style (text colour, background transparency and background
 * image) against a live preview, and save it through DeviceBackgroundPresenter. onCreate splits
 * the device's stored style string into textColor, alpha and imagePath, and keeps the untouched
 * original in rawStyle. The dialogs and the background selector then change those fields, and
 * refreshPreview redraws the preview from them. hasPendingChanges compares the edited fields with
 * rawStyle to decide whether leaving prompts and whether saving does anything. A local image is
 * saved in two steps: the presenter uploads the file, then onUploadSuccess builds the style
 * string. Every other save calls setDeviceStyle directly, and onStyleUpdated closes the screen.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF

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

import com.bumptech.glide.Glide

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog

import app.device.DeviceBackgroundPresenter
import app.device.mvp.BackgroundPickListener
import app.dialog.CommonUtils
import app.dialog.MiscUtils
import app.device.CommonUtils as TextAppender
import app.helpers.TransformUtils
import app.ui.adapter.ViewUtilsKt
import app.activity.ReactViewUtils
import app.text.BitmapUtils
import app.text.DateFormatter
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.dispatch2.DispatchTask
import app.ui.bind
import org.greenrobot.eventbus.Subscribe
import app.image.BitmapTarget

import java.io.File
import java.util.ArrayList
import java.util.Calendar

/**
 * Serves as the presenter's view: the presenter calls back into onUploadSuccess and onStyleUpdated
 * here, while the static saveStyle drives the presenter from this fragment's fields.
 */
class HWG004WRFStyleFragment : BaseMvpFragment<DeviceBackgroundPresenter>(), BackgroundPickListener {

    private lateinit var contentLayout: LinearLayout
    private lateinit var topBar: RelativeLayout
    /**
     * Only set here, so it is always 1; it is sent to the background selector as "addr" and
     * compared with the address in CHANGE_DEVICE_BG events, so only replies for this slot are
     * applied.
     */
    private var address = 1
    /**
     * Device id read from the "MID" argument in onCreate; it is used to look up the MainDevice and
     * to filter background events.
     */
    private var mid = ""
    /**
     * Remote background path; it comes from the stored style, a type-1 selection or the upload
     * result, and forms the third style field.
     */
    private var imagePath = ""
    /**
     * Local image file chosen when the background type is 2; the preview loads it from disk and
     * saveStyle uploads it.
     */
    private var localFilePath = ""
    /**
     * Background opacity as an int; the style string stores it in hex, so 100 becomes "64".
     */
    @JvmField var alpha = 100
    /**
     * Style string in the form colour,alphaHex,path; it is rebuilt just before saving, for example
     * "FFFFFF,64,".
     */
    @JvmField var styleConfig = ",100,"
    /**
     * Style as stored on the device when the screen opened; it is never edited afterwards, so it
     * is the baseline for hasPendingChanges.
     */
    private var rawStyle = ""
    /**
     * 1 means the background is imagePath, 2 means it is localFilePath; background events set it.
     */
    private var backgroundType = 1
    @JvmField var mainDevice: MainDevice? = null
    /**
     * Six hex digits without the leading '#'; refreshPreview adds the '#' before parsing.
     */
    @JvmField var textColor = "FFFFFF"
    private lateinit var previewBackButton: ImageButton
    private lateinit var previewTitle: TextView
    private lateinit var previewSaveButton: ImageButton
    private lateinit var textColorButton: ImageButton
    private lateinit var transparentButton: ImageButton
    private lateinit var backgroundButton: ImageButton
    private lateinit var statusText: TextView
    private lateinit var statusIcon: ImageView
    private lateinit var nextTimerLayout: ConstraintLayout
    private lateinit var nextWorkText: TextView
    private lateinit var timeText: TextView
    private lateinit var amPmText: TextView
    private lateinit var dateText: TextView
    private lateinit var timerButton: Button
    private lateinit var ctrlButton: Button
    private lateinit var subDevicesButton: Button
    /**
     * Replaced as a whole by each matching background event rather than appended to.
     */
    val backgroundList: ArrayList<BackgroundBean> = arrayListOf()



    /**
     * Consumes only the back key and returns false for any other key. With no pending changes it
     * leaves at once. Otherwise a hint dialog offers discard, which dismisses the dialog and pops
     * the screen, or save, which calls saveStyle without dismissing the dialog itself.
     */
    override fun onKeyDown(i: Int, keyEvent: KeyEvent): Boolean {
        if (i != KeyEvent.KEYCODE_BACK) {
            return false
        }
        if (!hasPendingChanges()) {
            popBackStack()
        } else {
            val dialogBuilder =
                com.lorrotor.homgar.ui.widget.dialog.HintDialog.DialogBuilder(appContext)
            MiscUtils.showHintDialog(
                TextManager.lookup,
                StringKey.SAVE_HINT,
                dialogBuilder
            )
            dialogBuilder.setCancelListener(
                TextManager.lookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                { dialog1: HintDialog ->
                    dialog1.dismiss()
                    popBackStack()
                }
            )
            dialogBuilder.setConfirmListener(
                TextManager.lookup.getText(StringKey.BUTTON_SAVE_TEXT),
                { saveStyle(this) }
            )
            dialogBuilder.fitHintGravity(false).show()
        }
        return true
    }

    /**
     * Wires the editor's buttons; each dialog is seeded with the current field value and reports
     * the choice back through its listener object.
     */
    override fun initData() {
        // Same prompt as onKeyDown, but its discard and save buttons are given action objects
        // instead of lambdas.
        previewBackButton.bind {
            if (!hasPendingChanges()) {
                popBackStack()
                return@bind
            }
            val dialogBuilder: HintDialog.DialogBuilder =
                HintDialog.DialogBuilder(appContext)
            MiscUtils.showHintDialog(
                TextManager.lookup,
                StringKey.SAVE_HINT,
                dialogBuilder
            )
            dialogBuilder.setCancelListener(
                TextManager.lookup.getText(StringKey.BUTTON_DISCARD_TEXT),
                DismissAndPopAction(this)
            )
            dialogBuilder.setConfirmListener(
                TextManager.lookup.getText(StringKey.BUTTON_SAVE_TEXT),
                DismissAndRefreshAction(this)
            )
            dialogBuilder.fitHintGravity(false).show()
        }
        previewSaveButton.bind {
            saveStyle(this)
        }
        textColorButton.bind {
            val diyDialogBuilder: ColorDiyDialog.DialogBuilder = ColorDiyDialog.DialogBuilder(appContext)
            diyDialogBuilder.setColorText(textColor)
            diyDialogBuilder.setColorChangeListener(SetNameAndRefreshAction(this))
            diyDialogBuilder.dialog.show()
        }
        transparentButton.bind {
            val transDialogBuilder = TransparentSetDialog.DialogBuilder(appContext)
            transDialogBuilder.setProgress(alpha)
            transDialogBuilder.setOnProgressListener(SetIntAndRefreshAction(this))
            transDialogBuilder.dialog.show()
        }
        // The arguments identify the device and name this fragment as the target, so the
        // selector's CHANGE_DEVICE_BG reply is recognised in dealMsg.
        backgroundButton.bind {
            val bundle = Bundle()
            bundle.putString("MID", mid)
            bundle.putInt("addr", address)
            bundle.putString("target", TAG)
            val changeBgFragment = BackgroundSelectFragment()
            changeBgFragment.arguments = bundle
            startFragment(changeBgFragment)
        }

    }

    /**
     * Binds the views and fills the preview with fixed sample content (socket on, next close
     * time), so the user can judge style edits on realistic text. The presenter is created here,
     * so initView must run before any presenter call.
     */
    override fun initView() {
        presenter = DeviceBackgroundPresenter()
        presenter.view = this
        topBar = requireView().findViewById(R.id.topbar)
        contentLayout = requireView().findViewById(R.id.llContent)
        previewBackButton = requireView().findViewById(R.id.btnPreViewBack)
        previewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        previewSaveButton = requireView().findViewById(R.id.btnPreViewSave)
        textColorButton = requireView().findViewById(R.id.btnTextColor)
        transparentButton = requireView().findViewById(R.id.btnTransparent)
        backgroundButton = requireView().findViewById(R.id.btnBackground)
        statusText = requireView().findViewById(R.id.tvStatus)
        statusIcon = requireView().findViewById(R.id.ivStatus)
        nextTimerLayout = requireView().findViewById(R.id.nextTimerView)
        nextWorkText = requireView().findViewById(R.id.tvNextWork)
        timeText = requireView().findViewById(R.id.tvTime)
        amPmText = requireView().findViewById(R.id.tvAmPm)
        dateText = requireView().findViewById(R.id.tvDate)
        timerButton = requireView().findViewById(R.id.btnTimer)
        ctrlButton = requireView().findViewById(R.id.btnCtrl)
        subDevicesButton = requireView().findViewById(R.id.btnSubDevices)


        CommonUtils.bindButtonText(TextManager.lookup, StringKey.TIMER_LIST_TITLE, timerButton)
        subDevicesButton.setText(TextManager.lookup.getText(StringKey.SUB_DEVICE_MANAGE))

        // INVISIBLE rather than GONE, so the hidden top bar still takes up its space in the
        // layout.
        topBar.visibility = View.INVISIBLE
        TextAppender.appendAndSetText(
            StringKey.STATE_ON,
            StringBuilder().append(TextManager.lookup.getText(StringKey.SOCKET_CURRENT_STATE)),
            statusText
        )

        statusIcon.setImageResource(R.mipmap.img_socket_status_on)

        ctrlButton.setSelected(false)
        ctrlButton.setText(TextManager.lookup.getText(StringKey.WIFI_SOCKET_TAKE_OFF))
        nextTimerLayout.visibility = View.VISIBLE
        nextWorkText.setText(TextManager.lookup.getText(StringKey.TIMER_NEXT_CLOSE_TIME))
        // Shows a fixed sample date and a time of 08:00 using the home's date format; the catch
        // only covers the parseInt calls.
        try {
            val data: Calendar = Calendar.getInstance()
            val year: Int = Integer.parseInt("2021")
            val month: Int = Integer.parseInt("04")
            val date: Int = Integer.parseInt("23")
            val hour: Int = Integer.parseInt("08")
            val min: Int = Integer.parseInt("00")
            data.set(Calendar.YEAR, year)
            data.set(Calendar.MONTH, month - 1)
            data.set(Calendar.DATE, date)
            data.set(Calendar.HOUR_OF_DAY, hour)
            data.set(Calendar.MINUTE, min)
            dateText.setText(DateFormatter.formatDateTimeOf(Business.mHome?.dateFormat, data.getTime()))
            var timeString: String
            // A timeUnit of 1 selects 12-hour display with a morning/afternoon label. Hour 0 shows
            // "12", 8 shows "08", 13 shows "01", and 12 shows "12" labelled afternoon.
            if (Business.mHome?.timeUnit == 1) {
                val realHour: Int = Integer.parseInt("08")
                amPmText.visibility = View.VISIBLE
                amPmText.setText(TextManager.lookup.getText(if (realHour < 12) StringKey.DAY_MORNING else StringKey.DAY_AFTERNOON))
                if (realHour < 12) {
                    timeString = if (realHour == 0) {
                        "12"
                    } else if (realHour >= 10) {
                        realHour.toString()
                    } else {
                        '0' + realHour.toString()
                    }
                } else if (realHour != 12) {
                    timeString = (realHour - 12).toString()
                    if (timeString.length < 2) {
                        timeString = '0' + timeString
                    }
                } else {
                    timeString = "12"
                }
            } else {
                // 24-hour display hides the label and shows the sample hour unchanged.
                amPmText.visibility = View.GONE
                timeString = "08"
            }
            timeText.setText("$timeString:00")
        } catch (e: NumberFormatException) {
            CommonUtils.logNumberFormatError(e, Logger.instance, TAG)
        }



    }



    /**
     * EventBus subscriber with two paths: background choices addressed to this fragment, and
     * home-data updates.
     */
    @Subscribe
    fun dealMsg(baseMsg: EventMsg) {
        if (ViewUtilsKt.matchesMode(baseMsg, "msg", "single")) {
            if (baseMsg.target == TAG) {
                if (baseMsg.action == Action.CHANGE_DEVICE_BG) {
                    // data1 to data5 are cast without checks, so the sender must supply a String
                    // id, an Int address, a String path, an Int type and a BackgroundBean list.
                    val mid1 = baseMsg.data1 as String
                    val addr = baseMsg.data2 as Int
                    val img = baseMsg.data3 as String
                    if (mid1 == mid && addr == address) {
                        backgroundType = baseMsg.data4 as Int
                        // Types other than 1 and 2 change neither path; refreshPreview then treats
                        // them like type 2 and loads localFilePath.
                        when (backgroundType) {
                            1 -> imagePath = img
                            2 -> localFilePath = img
                        }
                        backgroundList.clear()
                        @Suppress("UNCHECKED_CAST")
                        backgroundList.addAll(baseMsg.data5 as ArrayList<BackgroundBean>)
                        refreshPreview()
                    }
                }
            }
        } else if (baseMsg.action == Action.UPDATE_HOME_FRAGMENT) {
            // Home data changed, so the device is looked up again and the activity is finished if
            // the device no longer exists.
            mainDevice = Business.getMainDevice(mid)
            if (mainDevice == null) {
                ReactViewUtils.getHomGarActivity(this)?.finish()
            }
        }
    }

    /**
     * Presenter callback after uploadFile. The uploaded path replaces imagePath and the style
     * string is rebuilt; for example, colour 00FF00 with alpha 128 gives "00FF00,80,<path>".
     * backgroundType stays 2, so the task posted to the UI thread receives the uploaded path.
     */
    override fun onUploadSuccess(filePath: String) {
        imagePath = filePath
        styleConfig = "$textColor,${Integer.toString(alpha, 16)},$imagePath"
        val path: String? = if (backgroundType == 2) imagePath else ""
        ReactViewUtils.getHomGarActivity(this)?.runOnUiThread(DispatchTask(this, 23, path))
    }



    // style 格式: 字体颜色,透明度(十六进制),背景图路径
    fun hasPendingChanges(): Boolean {
        // Defaults match the field defaults, so an empty stored style counts as unchanged only
        // while colour FFFFFF, alpha 100 and an empty path are kept.
        var currentColor = "FFFFFF"
        var currentAlpha = 100
        var currentPath = ""
        if (rawStyle.isNotEmpty()) {
            // Kotlin's split keeps trailing empty fields, so "FFFFFF,64," yields three parts with
            // an empty path.
            val colorAlpha = rawStyle.split(",")
            try {
                // The colour is accepted only if Color.parseColor parses it; otherwise the default
                // FFFFFF is kept.
                Color.parseColor("#" + colorAlpha[0])
                currentColor = colorAlpha[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色错误")
            }

            try {
                if (colorAlpha.size > 1) {
                    currentAlpha = Integer.parseInt(colorAlpha[1], 16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }

            if (colorAlpha.size > 2) {
                currentPath = colorAlpha[2]
            }
        }

        // Choosing a local file (type 2) always counts as a change, whatever the other three
        // values are.
        return (currentColor != textColor) ||
                (currentPath != imagePath) ||
                (currentAlpha != alpha) ||
                backgroundType == 2
    }

    /**
     * Redraws the preview from the current fields; it runs on every resume and after every
     * matching background event.
     */
    fun refreshPreview() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
        }
        // One parsed colour is applied to all five preview text views.
        val colorInt = ViewUtilsKt.appendAndParseColor(ViewUtilsKt.charToBuilder('#'), textColor)
        statusText.setTextColor(colorInt)
        nextWorkText.setTextColor(colorInt)
        timeText.setTextColor(colorInt)
        amPmText.setTextColor(colorInt)
        dateText.setTextColor(colorInt)

        when(backgroundType){
            1 -> {
                // Type 1 with no path falls back to the default shape and hides the transparency
                // button, since there is no image to fade.
                if(imagePath.isEmpty()){
                    contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                    transparentButton.visibility = View.GONE
                }else{
                    transparentButton.visibility = View.VISIBLE
                    // Both image branches decode to a Bitmap, apply alpha, overlay the mask image,
                    // and pass the result plus both intermediate bitmaps to
                    // setBackgroundAndRecycle.
                    Glide.with(this).asBitmap()
                        .checkLoad(imagePath)
                        .into(object: BitmapTarget<Bitmap>(){
                            override fun onResourceReady(
                                resource: Bitmap
                            ) {
                                // 调整背景透明度
                                val temBitmap = BitmapUtils.setBitmapAlpha(resource, alpha)

                                // 叠加遮罩图
                                val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                                val newBitmap = BitmapUtils.overlayBitmap(temBitmap, maskBitmap)

                                // 设置 contentLayout 背景
                                TransformUtils.setBackgroundAndRecycle(
                                    contentLayout,
                                    BitmapDrawable(resources, newBitmap),
                                    maskBitmap,
                                    temBitmap
                                )
                            }

                            // Nothing is done when Glide clears this target.
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })
                }
            }
            else -> {
                // Any type other than 1 loads from localFilePath on disk, and the transparency
                // button is always shown.
                transparentButton.visibility = View.VISIBLE
                Glide.with(this)
                    .asBitmap()
                    .load(File(localFilePath))
                    .into(object : BitmapTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap
                        ) {
                            // 先调整透明度
                            val temBitmap = BitmapUtils.setBitmapAlpha(resource, alpha)
                            val maskBitmap = BitmapFactory.decodeResource(
                                resources,
                                R.mipmap.img_bg_mask
                            )
                            // 和遮罩图叠加
                            val newBitmap =
                                BitmapUtils.overlayBitmap(temBitmap, maskBitmap)
                            // 设置 contentLayout 的背景
                            TransformUtils.setBackgroundAndRecycle(
                                contentLayout,
                                BitmapDrawable(resources,newBitmap),
                                maskBitmap,
                                temBitmap
                            )
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        }
    }

    companion object {
        private const val DEFAULT_ZERO = 0
        /**
         * Static and taking the fragment, so dialog listeners can call it. Without changes it just
         * leaves. Type 2 uploads first and completes in onUploadSuccess. Otherwise it sends the
         * rebuilt style with mainDevice, returning without saving if the device is null.
         */
        fun saveStyle(baseFragment: HWG004WRFStyleFragment) {
            if (baseFragment.hasPendingChanges()) {
                if (baseFragment.backgroundType == 2) {
                    baseFragment.presenter.uploadFile(baseFragment.localFilePath)
                } else {
                    baseFragment.styleConfig = "${baseFragment.textColor},${Integer.toString(baseFragment.alpha, 16)},${baseFragment.imagePath}"
                    // This branch runs only when backgroundType is not 2, so path2 is always the
                    // empty string here.
                    val path2: String? = if (baseFragment.backgroundType == 2) baseFragment.imagePath else ""
                    val device = baseFragment.mainDevice ?: return
                    baseFragment.presenter.setDeviceStyle(baseFragment.styleConfig, device, path2!!)
                }
            } else {
                baseFragment.popBackStack()
            }
        }
    }

    /**
     * Reads "MID" and resolves the device; if the device is missing it finishes the activity and
     * skips parsing. The stored style seeds both rawStyle and styleConfig, and an empty style
     * leaves the field defaults in place.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val data = requireArguments()
        mid = data.getString("MID", "")
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        rawStyle = mainDevice!!.style ?: ""
        styleConfig = rawStyle
        if (styleConfig.isEmpty()) {
            return
        }
        // For example, "AABBCC,ff,img" gives textColor AABBCC, alpha 255 and imagePath "img".
        val regexs = styleConfig.split(",")
        // The color is read only when the first field is exactly six characters; the alpha and
        // path fields are read either way.
        if (regexs[0].length == 6) {
            try {
                Color.parseColor("#" + regexs[0])
                textColor = regexs[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(TAG, "字体颜色值错误")
            }
        }
        try {
            if (regexs.size > 1) {
                // Alpha is parsed as hex, so a bad value such as "zz" is logged and the default
                // 100 stays.
                alpha = Integer.parseInt(regexs[1], 16)
            }
        } catch (e: NumberFormatException) {
            Logger.logError(TAG, "透明度值错误")
        }
        if (regexs.size > 2) {
            imagePath = regexs[2]
        }
    }

    /**
     * Reattaches this fragment as the presenter's view, reloads the texts and redraws the preview,
     * so choices made while another fragment was on top appear on return.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.DEVICE_INTERFACE_CUSTOMIZATION, previewTitle)
        timerButton.setText(TextManager.lookup.getText(StringKey.TIMER_LIST_TITLE))
        refreshPreview()
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_hwg004wrf_style
    }

    /**
     * Presenter callback that closes the editor once the style update is reported.
     */
    override fun onStyleUpdated() {
        popBackStack()
    }
}
