/*
 * Lets the user edit how one sub-device's panel looks (text color, background image and its
 * transparency) on a live preview of a switched-on socket, and stores the result as a
 * comma-separated style string. onCreate parses the stored style into textColor, transparency and
 * bgPath. The buttons open dialogs or a background picker, whose choice comes back as an EventMsg
 * to dealMsg, and applyStyle then redraws the preview. Saving goes through
 * SubDevicePanelStylePresenter: a local image is uploaded first and onImageUploaded then saves the
 * style, while a server image is saved at once. originalStyle stays unchanged so isModified can
 * compare against it before leaving.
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

import app.ui.ClickBinder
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
import org.greenrobot.eventbus.Subscribe
import common.ActivityUtils
import ext.DateFormatUtils
import ext.CharUtils
import app.dialog.MiscUtils
import app.util.ViewUtils
import app.image.BitmapTarget
import presenter.SubDevicePanelStylePresenter
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager

import java.io.File
import app.ui.adapter.ViewUtilsKt
import app.helpers.TransformUtils

/**
 * Editor and preview for one sub-device's display style (text color, background transparency,
 * background image). It is found by "MID" and "addr", and changes are saved through
 * SubDevicePanelStylePresenter.
 */
class HCS003FRFStyleFragment : BaseMvpFragment<SubDevicePanelStylePresenter>(), StyleView {

    /**
     * Keys from the fragment arguments; together they pick the device in Business and also filter
     * CHANGE_DEVICE_BG messages in dealMsg.
     */
    private var mid = ""
    private var addr = 0
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null

    // Style string format: "<text color hex>,<transparency hex>,<background path>"
    private var styleValue = ""
    /**
     * The style as loaded in onCreate; isModified and onStyleReady re-parse it, so edits must go
     * to the other fields and leave this one as it is.
     */
    private var originalStyle = ""
    /**
     * bgPath is a server-side image name, shown by prefixing Business.IMAGE_URL; bgFilePath is a
     * local file chosen in the picker that still has to be uploaded.
     */
    private var bgPath = ""
    private var bgFilePath = ""
    /**
     * 1 means the background comes from bgPath, 2 means it comes from bgFilePath; only dealMsg
     * changes it. While it is 2, isModified returns true because the local file has not been saved
     * yet.
     */
    private var bgType = 1
    private var textColor = "FFFFFF"
    /**
     * Kept as an Int but written into the style string as hex, so the default 100 is stored as
     * "64".
     */
    private var transparency = 100
    /**
     * Filled only from CHANGE_DEVICE_BG messages; onStyleReady checks the original background name
     * against it.
     */
    private val backgroundList = ArrayList<BackgroundBean>()

    private lateinit var topbar: RelativeLayout
    private lateinit var llContent: LinearLayout
    private lateinit var btnPreViewBack: ImageButton
    private lateinit var tvPreViewTitle: TextView
    private lateinit var btnPreViewSave: ImageButton
    private lateinit var btnTextColor: ImageButton
    private lateinit var btnTransparent: ImageButton
    private lateinit var btnBackground: ImageButton
    private lateinit var tvStatus: TextView
    private lateinit var ivStatus: ImageView
    private lateinit var nextTimerView: ConstraintLayout
    private lateinit var tvNextWork: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvAmPm: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnTimer: Button
    private lateinit var btnCtrl: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")

        // If the device no longer exists the host activity is finished, and returning here leaves
        // the style fields at their defaults.
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }

        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }

        originalStyle = subDevice?.style ?: ""
        styleValue = originalStyle

        // Example: "FF0000,64,bg1.png" gives textColor FF0000, transparency 0x64 = 100 and bgPath
        // bg1.png. If the first part is not six characters long, nothing is taken from the string
        // and all three fields keep their defaults.
        if (styleValue.isNotEmpty()) {
            val parts = styleValue.split(",")
            val color = parts[0]
            if (color.length == 6) {
                try {
                    // Only a color that parseColor accepts replaces textColor, so a bad value
                    // leaves the default white in place.
                    Color.parseColor("#$color")
                    textColor = color
                } catch (e: IllegalArgumentException) {
                    Logger.logError(target, "字体颜色值错误")
                }
                try {
                    if (parts.size > 1) {
                        val trans = parts[1]
                        // A value that is not valid hex is logged and the default 100 stays.
                        transparency = trans.toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(target, "透明度值错误")
                }
                if (parts.size > 2) {
                    bgPath = parts[2]
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches this fragment as the presenter's view every time it resumes, for example
        // after returning from the background picker, and then redraws the preview.
        requirePresenter().view = this

        ViewUtilsKt.setTextFromResult(
            TextManager.TextLookup, StringKey.DEVICE_INTERFACE_CUSTOMIZATION, tvPreViewTitle
        )

        btnTimer.text = TextManager.TextLookup.getText(StringKey.TIMER_LIST_TITLE)
        applyStyle()
    }

    override fun findViews() {
        presenter = SubDevicePanelStylePresenter()
        requirePresenter().view = this

        topbar = requireView().findViewById(R.id.topbar)
        llContent = requireView().findViewById(R.id.llContent)
        btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        tvPreViewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        btnPreViewSave = requireView().findViewById(R.id.btnPreViewSave)
        btnTextColor = requireView().findViewById(R.id.btnTextColor)
        btnTransparent = requireView().findViewById(R.id.btnTransparent)
        btnBackground = requireView().findViewById(R.id.btnBackground)
        tvStatus = requireView().findViewById(R.id.tvStatus)
        ivStatus = requireView().findViewById(R.id.ivStatus)
        nextTimerView = requireView().findViewById(R.id.nextTimerView)
        tvNextWork = requireView().findViewById(R.id.tvNextWork)
        tvTime = requireView().findViewById(R.id.tvTime)
        tvAmPm = requireView().findViewById(R.id.tvAmPm)
        tvDate = requireView().findViewById(R.id.tvDate)
        btnTimer = requireView().findViewById(R.id.btnTimer)
        btnCtrl = requireView().findViewById(R.id.btnCtrl)

        topbar.setVisibility(View.INVISIBLE)

        // The preview shows a switched-on socket with fixed sample values
        tvStatus.text = TextManager.TextLookup.getText(StringKey.SOCKET_CURRENT_STATE) +
                TextManager.TextLookup.getText(StringKey.STATE_ON)
        ivStatus.setImageResource(R.mipmap.img_socket_status_on)
        btnCtrl.isSelected = false
        btnCtrl.text = TextManager.TextLookup.getText(StringKey.WIFI_SOCKET_TAKE_OFF)

        nextTimerView.setVisibility(View.VISIBLE)
        tvNextWork.text = TextManager.TextLookup.getText(StringKey.TIMER_NEXT_CLOSE_TIME)
        // The date-format tokens are replaced by fixed sample numbers, so the preview shows the
        // home's chosen field order without using real data.
        try {
            var timeStr = "08"
            val dateFormat = DateFormatUtils.getDateFormat(Business.mHome?.dateFormat).format
                .replace("yyyy", "2021").replace("MM", "04").replace("dd", "23")
            tvDate.setText(dateFormat)
            // timeUnit 1 selects the 12-hour clock. With the sample hour 8 the label is the
            // morning text and the time is "08:00". The branches also turn hour 0 into "12" and,
            // for example, hour 13 into "01".
            if (Business.mHome?.timeUnit == 1) {
                val hour = Integer.parseInt("08")
                tvAmPm.setVisibility(View.VISIBLE)
                tvAmPm.setText(
                    TextManager.TextLookup.getText(if (hour < 12) StringKey.DAY_MORNING else StringKey.DAY_AFTERNOON)
                )
                if (hour < 12) {
                    timeStr = if (hour != 0) {
                        if (hour >= 10) hour.toString() else "0$hour"
                    } else {
                        "12"
                    }
                } else if (hour != 12) {
                    val afternoonHour = hour - 12
                    timeStr = if (afternoonHour < 10) "0$afternoonHour" else afternoonHour.toString()
                } else {
                    timeStr = "12"
                }
            } else {
                tvAmPm.setVisibility(View.GONE)
            }
            tvTime.setText("$timeStr:00")
        } catch (e: NumberFormatException) {
            CharUtils.logException(e, Logger.instance, target)
        }
    }

    override fun bindClickListeners() {
        // Leaving without changes pops the fragment at once; otherwise a discard prompt is shown,
        // and DiscardHintListener handles its confirm button.
        ClickBinder.bind(btnPreViewBack) {
            if (!isModified()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(getHostContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setConfirm(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT), DiscardHintListener(this))
                builder.build().show()
            }
        }

        ClickBinder.bind(btnPreViewSave) {
            if (isModified()) {
                // A local image must be uploaded first; the style is saved later in
                // onImageUploaded, using the path returned by the upload.
                if (bgType == 2) {
                    requirePresenter().saveBackground(bgFilePath)
                } else {
                    // transparency.toString(16) writes lowercase hex, so 255 becomes "ff";
                    // onCreate reads it back with toInt(16).
                    styleValue = "$textColor,${transparency.toString(16)},$bgPath"
                    val uploadName = if (bgType == 2) bgPath else ""
                    subDevice?.let { sub ->
                        requirePresenter().saveStyle(sub, Business.mHome?.HID ?: "", mainDevice?.iotId ?: "", styleValue, uploadName)
                    }
                }
            } else {
                popBackStack()
            }
        }

        ClickBinder.bind(btnTextColor) {
            val builder = ColorDiyDialog.DialogBuilder(getHostContext())
            builder.setColor(textColor)
            builder.setOnConfirmListener(ColorSelectListener(this))
            val dialog = builder.dialog
            dialog.show()
        }

        ClickBinder.bind(btnTransparent) {
            val builder = TransparentSetDialog.DialogBuilder(getHostContext())
            builder.setTransparency(transparency)
            builder.setOnConfirmListener(TransparencyChangeListener(this))
            val dialog = builder.dialog
            dialog.show()
        }

        // The picker receives this fragment's target, so that dealMsg accepts its CHANGE_DEVICE_BG
        // reply.
        ClickBinder.bind(btnBackground) {
            val fragmentArgs = Bundle()
            fragmentArgs.putString("MID", mid)
            fragmentArgs.putInt("addr", addr)
            fragmentArgs.putString("target", target)

            val backgroundFragment = BackgroundSelectFragment()
            backgroundFragment.setArguments(fragmentArgs)

            startFragment(backgroundFragment)
        }
    }

    /**
     * Pops back unless the original style names a background image that is missing from
     * backgroundList. In that case the presenter is asked to load that image and the fragment
     * stays open.
     */
    override fun onStyleReady() {
        val originalStyle = originalStyle
        if (originalStyle.isEmpty() || backgroundList.isEmpty()) {
            popBackStack()
        } else {
            val styles = originalStyle.split(",")
            if (styles.size > 2) {
                val imageName = styles[2]
                var hasMatch = false
                for (backgroundBean in backgroundList) {
                    if (imageName == backgroundBean.filePath) {
                        hasMatch = true
                        break
                    }
                }
                if (!hasMatch) {
                    requirePresenter().loadBackground(imageName)
                    return
                }
                popBackStack()
                return
            }
            popBackStack()
        }
    }

    /**
     * The uploaded path replaces bgPath and the whole style string is rebuilt before saving, so
     * the saved style points at the server copy instead of the local file.
     */
    override fun onImageUploaded(fileId: String, filePath: String) {
        bgPath = filePath
        styleValue = "$textColor,${transparency.toString(16)},$bgPath"
        val uploadName = if (bgType == 2) bgPath else ""
        subDevice?.let { sub ->
            requirePresenter().saveStyle(sub, Business.mHome?.HID ?: "", mainDevice?.iotId ?: "", styleValue, uploadName)
        }
    }

    /**
     * Called from applyStyle and on home updates; if either device has disappeared, the host
     * activity is finished.
     */
    fun reloadDevices() {
        mainDevice = Business.getMainDevice(mid)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }

        subDevice = Business.getSubDevice(mid, addr)
        if (subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
    }

    /**
     * Parses originalStyle with the same rules as onCreate and compares each part with the current
     * values. Example: for an original "FFFFFF,64" with no edits, both sides are white, 100 and an
     * empty background, so the result is false unless bgType is 2.
     */
    fun isModified(): Boolean {
        var origColor = "FFFFFF"
        var origTrans = 100
        var origBg = ""
        if (originalStyle.isNotEmpty() && originalStyle.split(",")[0].length == 6) {
            val parts = originalStyle.split(",")

            try {
                Color.parseColor("#${parts[0]}")
                origColor = parts[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(target, "字体颜色错误")
            }
            try {
                if (parts.size > 1) {
                    val trans = parts[1]
                    origTrans = trans.toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(target, "透明度值错误")
            }
            if (parts.size > 2) {
                origBg = parts[2]
            }
        }
        return origColor != textColor || bgPath != origBg || transparency != origTrans || bgType == 2
    }

    fun applyStyle() {
        reloadDevices()

        // Every preview text view gets the same chosen color.
        val colorInt = Color.parseColor("#$textColor")
        tvStatus.setTextColor(colorInt)
        tvNextWork.setTextColor(colorInt)
        tvTime.setTextColor(colorInt)
        tvAmPm.setTextColor(colorInt)
        tvDate.setTextColor(colorInt)

        if (bgType == 1) {
            // With no background image the default shape is used and the transparency button is
            // hidden, since there is no image to fade.
            if (bgPath.isEmpty()) {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent.setVisibility(View.GONE)
                return
            }

            btnTransparent.setVisibility(View.VISIBLE)
            // The server image is faded by transparency and overlaid with the mask bitmap. The
            // result is handed to TransformUtils together with the intermediate bitmaps and
            // becomes llContent's background.
            val builder = Glide.with(this).asBitmap()
            builder.load("${Business.IMAGE_URL}$bgPath").into(object : BitmapTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap) {
                    val bitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                    val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val bitmap1 = BitmapUtils.overlayBitmap(bitmap, maskBitmap)
                    val btDraw = BitmapDrawable(resources, bitmap1)
                    TransformUtils.setBackgroundAndRecycle(llContent, btDraw, maskBitmap, bitmap)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
            return
        }

        // For bgType 2 the same steps run on the locally picked file instead of a URL.
        btnTransparent.setVisibility(View.VISIBLE)
        val context = getHostContext()
        val builder = Glide.with(context).asBitmap()
        builder.load(File(bgFilePath)).into(object : BitmapTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap) {
                val bitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                val bitmap1 = BitmapUtils.overlayBitmap(bitmap, maskBitmap)
                val btDraw = BitmapDrawable(resources, bitmap1)
                TransformUtils.setBackgroundAndRecycle(llContent, btDraw, maskBitmap, bitmap)
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // Messages that are not of the single type only cause a device reload on
        // UPDATE_HOME_FRAGMENT. Single messages must carry this fragment's target and the
        // CHANGE_DEVICE_BG action.
        if (!ViewUtils.isMsgType(msg, "msg", "single")) {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                reloadDevices()
            }
        } else if (msg.target == target && msg.action == Action.CHANGE_DEVICE_BG) {
            // data1 and data2 name the device, data3 the image, data4 the bgType and data5 the
            // background list; the casts rely on the sender putting exactly these types in those
            // slots.
            val targetMid = msg.data1 as String
            val targetAddr = msg.data2 as Int
            val newImageName = msg.data3 as String

            if (targetMid == mid && targetAddr == addr) {
                bgType = msg.data4 as Int

                // The name goes to bgPath or bgFilePath depending on the type, so the other field
                // keeps its earlier value.
                if (bgType == 1) {
                    bgPath = newImageName
                } else if (bgType == 2) {
                    bgFilePath = newImageName
                }

                // The list is replaced rather than merged, so it always matches the latest picker
                // message.
                backgroundList.clear()
                backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                applyStyle()
            }
        }
    }

    // Key code 4 is the back key
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Same discard check as the back button; returning true consumes the key whether or not
        // the dialog appears.
        if (keyCode == 4) {
            if (!isModified()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(getHostContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setConfirm(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.build().show()
            }
            return true
        }
        return false
    }

    /**
     * Both close and dismiss callbacks simply leave the editor without saving.
     */
    override fun onCloseRequested() {
        popBackStack()
    }

    override fun onDismissRequested() {
        popBackStack()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs003frf_style
    }
}
