/*
 * Shows a preview of a water-usage device panel filled with fixed sample figures. The user can
 * change its text colour, background image and background transparency, then save them as one
 * comma-separated style string "colour,hexTransparency,imageName". onCreate reads the device pair
 * from Business and parses the stored style into styleColor, transparent and imgName. initViews
 * fills the sample labels, and refreshStyleUi repaints colour and background on every resume and
 * after each dialog or event change. Background picks arrive as CHANGE_DEVICE_BG EventBus
 * messages, saving goes through SubDevicePanelStylePresenter, and leaving or saving first compares
 * the edits with originalStyle through hasUnsavedChanges.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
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
import common.ActivityUtils
import contract.StyleView
import presenter.SubDevicePanelStylePresenter
import org.greenrobot.eventbus.Subscribe
import app.ui.ClickBinder
import span.ScaleSpan
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.io.File
import java.math.BigDecimal

/**
 * Implements StyleView so the presenter can report save results and call back with background
 * decisions; the presenter itself is created in initViews.
 */
class HCS008FRFStyleFragment : BaseMvpFragment<SubDevicePanelStylePresenter>(), StyleView {

    /**
     * Device id and sub-device address come from the arguments "MID" and "addr". Together they key
     * every Business lookup and filter incoming background events in dealMsg.
     */
    private var mMainDeviceId:String=""
    /**
     * Re-fetched by refreshDevices; when either lookup returns null the host activity is finished.
     */
    private var mainDevice: MainDevice? = null
    private var addr: Int = 0
    private var subDevice:SubDevice? =null

    private lateinit var llContent: ConstraintLayout
    private lateinit var btnPreViewBack:ImageButton
    private lateinit var tvPreViewTitle:TextView
    private lateinit var btnPreViewSave:ImageButton
    private lateinit var btnTextColor:ImageButton
    private lateinit var btnBackground:ImageButton
    private lateinit var btnTransparent:ImageButton

    /**
     * style is the string last built for saving, while originalStyle keeps the stored value
     * unchanged so hasUnsavedChanges and applyStyleBackground can compare against it.
     */
    private var style = ""
    private var originalStyle = ""
    /**
     * imgName is a file name appended to Business.IMAGE_URL when fileType is 1; imgUrl is a local
     * file path used when fileType is 2.
     */
    private var imgName = ""
    private var imgUrl = ""
    /**
     * 1 means a listed background, 2 a user-supplied image file; only a matching CHANGE_DEVICE_BG
     * event changes it.
     */
    private var fileType = 1
    /**
     * Six hex digits without '#'; '#' is prefixed before every Color.parseColor call.
     */
    private var styleColor = "FFFFFF"
    /**
     * Alpha value handed to BitmapUtils.setBitmapAlpha. It is stored in hex, so the default 100 is
     * written as "64".
     */
    private var transparent = 100
    /**
     * Background list copied from the last matching CHANGE_DEVICE_BG event; applyStyleBackground
     * checks the stored image name against its file paths.
     */
    private val mList = ArrayList<BackgroundBean>()

    //内容
    private lateinit var tvTotalWaterTitle: TextView
    private lateinit var tvTotalWater: TextView
    private lateinit var tvWaterFlow: TextView
    private lateinit var tvWaterFlowValue:TextView
    private lateinit var tvTodayWaterTitle: TextView
    private lateinit var tvTodayWater: TextView
    private lateinit var tvLastWaterUsage: TextView
    private lateinit var tvLastWaterUsageValue: TextView
    private lateinit var tvLastWaterTime: TextView
    private lateinit var tvLastWaterTimeValue: TextView
    private lateinit var tvRealtimeWaterUsage: TextView
    private lateinit var tvRealtimeWaterUsageValue:TextView
    private lateinit var tvRealtimeWaterTime: TextView
    private lateinit var tvRealtimeWaterTimeValue: TextView
    private lateinit var btnStatistics:Button
    private lateinit var ivWaterState: ImageView

    /**
     * Sample values for the preview. Volumes and flow are in litres and converted for gallon
     * homes; the two times are seconds for formatDuration (2*60+20 = 140 s).
     */
    private val mWaterFlow = 35.0
    private val mRealtimeWaterUsage = 70.0
    private val mRealtimeWaterTime = 120

    private val mLastWaterUsage = 90.5
    private val mLastWaterTime = 2*60+20
    // 模拟数据
    private val mTodayWater = 160.0
    private val mTotalWater = 1890.0

    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs008frf_style
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mMainDeviceId = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")

        mainDevice = Business.getMainDevice(mMainDeviceId)
        if (mainDevice == null) {
            // Returning early skips the style parsing below, so colour, transparency and image
            // keep their defaults.
            ActivityUtils.getActivity(this)?.finish()
            return
        }

        subDevice=Business.getSubDevice(mMainDeviceId,addr)
        if (subDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
            return
        }
        //解析队列
        style = subDevice?.style ?: ""
        originalStyle = style
        if (style.isNotEmpty()) {
            var styleValuesList = style.split(",").toTypedArray()

            if (styleValuesList[0].length == 6){
                try {
                    val color = styleValuesList[0]
                    // parseColor is called only to validate; an invalid colour throws
                    // IllegalArgumentException and styleColor stays FFFFFF.
                    Color.parseColor("#$color")
                    styleColor = color
                } catch (e: IllegalArgumentException) {
                    Logger.logError(
                        target,
                        "字体颜色值错误"
                    )
                }
                try {
                    if (styleValuesList.size > 1) {
                        val transparentString = styleValuesList[1]
                        // Radix 16 matches the transparent.toString(16) used when the style string
                        // is built for saving.
                        transparent = Integer.parseInt(transparentString, 16)
                    }
                } catch (e: NumberFormatException) {
                    Logger.logError(
                        target,
                        "透明度值错误"
                    )
                }
                if (styleValuesList.size > 2) {
                    imgName = styleValuesList[2]
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()
        refreshStyleUi()
    }


    override fun initViews() {
        // The presenter is created here with this fragment as its view; the save handlers and
        // StyleView callbacks below all go through it.
        presenter = SubDevicePanelStylePresenter()
        presenter.view = this

        val topbar = requireView().findViewById<RelativeLayout>(R.id.topbar)
        llContent = requireView().findViewById<ConstraintLayout>(R.id.llContent)
        btnPreViewBack = requireView().findViewById<ImageButton>(R.id.btnPreViewBack)
        tvPreViewTitle = requireView().findViewById<TextView>(R.id.tvPreViewTitle)
        btnPreViewSave = requireView().findViewById<ImageButton>(R.id.btnPreViewSave)
        btnTextColor = requireView().findViewById<ImageButton>(R.id.btnTextColor)
        btnBackground = requireView().findViewById<ImageButton>(R.id.btnBackground)
        btnTransparent = requireView().findViewById<ImageButton>(R.id.btnTransparent)

        llContent = requireView().findViewById<ConstraintLayout>(R.id.llContent)

        tvLastWaterUsageValue = requireView().findViewById<TextView>(R.id.tvLastWaterUsageValue)
        tvTotalWaterTitle = requireView().findViewById<TextView>(R.id.tvTotalWaterTitle)
        tvTotalWater = requireView().findViewById<TextView>(R.id.tvTotalWater)
        tvTodayWaterTitle = requireView().findViewById<TextView>(R.id.tvTodayWaterTitle)
        tvTodayWater = requireView().findViewById<TextView>(R.id.tvTodayWater)
        tvLastWaterUsage = requireView().findViewById<TextView>(R.id.tvLastWaterUsage)
        tvLastWaterUsageValue = requireView().findViewById<TextView>(R.id.tvLastWaterUsageValue)
        tvLastWaterTime = requireView().findViewById<TextView>(R.id.tvLastWaterTime)
        tvLastWaterTimeValue = requireView().findViewById<TextView>(R.id.tvLastWaterTimeValue)
        tvRealtimeWaterUsage = requireView().findViewById<TextView>(R.id.tvRealtimeWaterUsage)
        tvRealtimeWaterUsageValue = requireView().findViewById<TextView>(R.id.tvRealtimeWaterUsageValue)
        tvRealtimeWaterTime = requireView().findViewById<TextView>(R.id.tvRealtimeWaterTime)
        tvRealtimeWaterTimeValue = requireView().findViewById<TextView>(R.id.tvRealtimeWaterTimeValue)
        tvWaterFlow = requireView().findViewById<TextView>(R.id.tvWaterFlow)
        tvWaterFlowValue = requireView().findViewById<TextView>(R.id.tvWaterFlowValue)

        tvTotalWaterTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_TOTAL_WATER_USAGE)

        tvTodayWaterTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_TODAY_WATER_USAGE)
        tvWaterFlow.text = TextManager.TextLookup.getText(StringKey.DEVICE_REALTIME_WATER_FLOW)
        tvRealtimeWaterUsage.text = TextManager.TextLookup.getText(StringKey.DEVICE_REALTIME_WATER_USAGE)
        tvRealtimeWaterTime.text = TextManager.TextLookup.getText(StringKey.DEVICE_CURRENT_WATER_TIME)
        tvLastWaterUsage.text = TextManager.TextLookup.getText(StringKey.DEVICE_LAST_WATER_USAGE)
        tvLastWaterTime.text = TextManager.TextLookup.getText(StringKey.DEVICE_LAST_WATER_TIME)
        btnStatistics = requireView().findViewById<Button>(R.id.btnStatistics)
        ivWaterState = requireView().findViewById<ImageView>(R.id.ivWaterState)
        btnStatistics.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD)
        tvPreViewTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        // Plays the animated watering GIF, showing the still water image until it loads.
        val context = mContext
        val requestOptions = Glide.with(context)
            .asGif()
            .load(R.mipmap.img_008_watering)
            .placeholder(R.mipmap.img_008_water)

        requestOptions.into(ivWaterState)

        // volumeUnit 0 selects litre units; any other value, or no home at all, selects gallons.
        // The same test below decides whether the sample numbers are converted.
        val odw = if (Business.mHome != null && Business.mHome?.volumeUnit == 0) {
            TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_L)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL)
        }
        // 水流量单位
        val owfd = if (Business.mHome != null && Business.mHome?.volumeUnit == 0) {
            TextManager.TextLookup.getText(StringKey.UNIT_WATER_FLOW_L)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_WATER_FLOW_GAL)
        }
        val totalWaterUsage : String
        val totalWaterValue : String
        if (Business.mHome == null || Business.mHome?.volumeUnit != 0) {
            // Litres to US gallons with factor 0.2642, rounded half-up to one decimal: 1890 *
            // 0.2642 = 499.338 gives "499.3". The litre branch prints the raw Double, so 1890.0
            // stays "1890.0".
            totalWaterValue = BigDecimal((mTotalWater*0.2642f).toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString()
            totalWaterUsage = totalWaterValue + odw
        } else {
            totalWaterValue = mTotalWater.toString()
            totalWaterUsage = totalWaterValue + odw
        }
        // 总用水量
        tvTotalWater.setText(styleNumericText(totalWaterUsage),TextView.BufferType.SPANNABLE)

        // 今日用水量
        val todayWaterUsage : String
        val todayWaterValue : String
        if (Business.mHome == null || Business.mHome?.volumeUnit != 0) {
            todayWaterValue = BigDecimal((mTodayWater*0.2642f).toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString()
            todayWaterUsage = todayWaterValue + odw
        } else {
            todayWaterValue = mTodayWater.toString()
            todayWaterUsage = todayWaterValue + odw
        }
        tvTodayWater.setText(styleNumericText(todayWaterUsage),TextView.BufferType.SPANNABLE)

        val waterFlow:String
        val waterFlowValue:String
        if (Business.mHome == null || Business.mHome?.volumeUnit != 0) {
            // In the gallon case 35 * 0.2642 = 9.247, shown as "9.2" followed by the flow unit
            // text.
            waterFlowValue = BigDecimal((mWaterFlow*0.2642f).toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString()
            waterFlow = waterFlowValue + owfd
        } else {
            waterFlowValue = mWaterFlow.toString()
            waterFlow = waterFlowValue + owfd
        }
        tvWaterFlowValue.setText(styleNumericText(waterFlow),TextView.BufferType.SPANNABLE)

        val realtimeWaterUsageString:String
        val realtimeWaterUsageValue:String
        if (Business.mHome == null || Business.mHome?.volumeUnit != 0) {
            realtimeWaterUsageValue = BigDecimal((mRealtimeWaterUsage*0.2642f).toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString()
            realtimeWaterUsageString = realtimeWaterUsageValue + odw
        } else {
            realtimeWaterUsageValue = mRealtimeWaterUsage.toString()
            realtimeWaterUsageString = realtimeWaterUsageValue + odw
        }
        tvRealtimeWaterUsageValue.setText(styleNumericText(realtimeWaterUsageString),TextView.BufferType.SPANNABLE)

        // 120 s formats as "2" plus the minute unit text; zero hours and zero seconds are omitted.
        val realtimeWaterTimeString:String = formatDuration(mRealtimeWaterTime.toLong())
        tvRealtimeWaterTimeValue.setText(styleNumericText(realtimeWaterTimeString),TextView.BufferType.SPANNABLE)

        val lastWaterUsageString:String
        val lastWaterUsageValue:String
        if (Business.mHome == null || Business.mHome?.volumeUnit != 0) {
            lastWaterUsageValue = BigDecimal((mLastWaterUsage*0.2642f).toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString()
            lastWaterUsageString = lastWaterUsageValue + odw
        } else {
            lastWaterUsageValue = mLastWaterUsage.toString()
            lastWaterUsageString = lastWaterUsageValue + odw
        }
        tvLastWaterUsageValue.setText(styleNumericText(lastWaterUsageString),TextView.BufferType.SPANNABLE)

        // 140 s splits into 0 h, 2 min and 20 s, so only the minute and second parts appear.
        val lastWaterTimeString:String = formatDuration(mLastWaterTime.toLong())
        tvLastWaterTimeValue.setText(styleNumericText(lastWaterTimeString),TextView.BufferType.SPANNABLE)

    }


    /**
     * Splits seconds into hours, minutes and seconds and appends only the non-zero parts, each
     * with its localized unit text. For example, 3725 s gives 1 h, 2 min and 5 s. Hours are not
     * capped, so 90000 s gives 25 h.
     */
    private fun formatDuration(totalSeconds: Long):String {

        val second = totalSeconds % 60
        val allMinutes = totalSeconds / 60
        val minute = allMinutes % 60
        val hour = allMinutes / 60

        val rst = buildString {
            append(if (hour > 0) "$hour${TextManager.TextLookup.getText(StringKey.TIME_HOUR_S)}" else "")
            append(if (minute > 0) "$minute${TextManager.TextLookup.getText(StringKey.TIME_MINUTE_S)}" else "")
            append(if (second > 0) "$second${TextManager.TextLookup.getText(StringKey.TIME_SECOND_S)}" else "")
        }
        // An input of 0 leaves every part empty, so the result falls back to "0" followed by the
        // hour unit text.
        return rst.ifEmpty { "0${TextManager.TextLookup.getText(StringKey.TIME_HOUR_S)}" }
    }

    /**
     * Returns the whole string with every maximal run of characters other than digits, '.' and '-'
     * wrapped in ScaleSpan(1.5f). Units, and any text between numbers, get the span while the
     * numbers do not.
     */
    private fun styleNumericText(numberString:String):SpannableStringBuilder{
        val builder = SpannableStringBuilder()
        val numberArray = arrayOf('0','1','2','3','4','5','6','7','8','9','.','-')
        val numberList = numberString

        // 用来记录非数字字符（也就是单位）
        var charNowIndex = 0
        var charEndIndex = 0
        builder.append(numberList)
        // Example: "9.2" followed by a two-character unit has its run at indexes 3 and 4, so the
        // span covers start 3 inclusive to end 5 exclusive, and scanning then resumes at 5.
        while(charNowIndex < numberList.length) {
            if(!numberArray.contains(numberList[charNowIndex])){
                charEndIndex = charNowIndex + 1
                // Extends the run until charEndIndex points at the next numeric character or past
                // the end of the string.
                while (charEndIndex < numberList.length && !numberArray.contains(numberList[charEndIndex])) {
                    charEndIndex++
                }
                builder.setSpan(
                    ScaleSpan(1.5f),
                    charNowIndex,
                    charEndIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                charNowIndex = charEndIndex
            }else {
                charNowIndex++
            }
        }
        return builder
    }

    // 判断有没有改变颜色和背景的操作
    private fun hasUnsavedChanges():Boolean {
        // 原始值
        val originalColor:String
        val originalBg:String
        val originalTransparent :Int
        // Re-parses originalStyle with the same defaults as onCreate (FFFFFF, 100, no image) and
        // compares each part with the current values. Here the colour is read whatever its length,
        // and a bad colour or hex transparency falls back to its default.
        if(originalStyle.length > 0) {
            val styles = originalStyle.split(",").toTypedArray()
            originalColor = try {
                val color = styles[0]
                android.graphics.Color.parseColor("#$color")
                styles[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(
                    target,
                    "字体颜色错误"
                )
                "FFFFFF"
            }
            originalTransparent = try {
                if (styles.size > 1) {
                    val transparentString = styles[1]
                    Integer.parseInt(transparentString, 16)
                } else {
                    100
                }
            } catch (e: NumberFormatException) {
                Logger.logError(
                    target,
                    "透明度值错误"
                )
                100
            }
            // The comparison at the end also reports a change whenever fileType is 2, because
            // imgUrl is not part of the stored string and is not compared.
            originalBg = if (styles.size > 2) {
                styles[2]
            } else {
                ""
            }

        } else {
            // An empty stored style counts as the defaults, so a fresh panel left unchanged
            // reports no changes.
            originalColor = "FFFFFF"
            originalBg = ""
            originalTransparent = 100
        }
        // 比较修改前与当前的值是否一致
        return originalColor != styleColor || originalBg != imgName || originalTransparent != transparent || fileType == 2
    }

    /**
     * Back key: leaves at once when nothing changed, otherwise asks through HintDialog before
     * discarding. It returns true to consume the key in both cases; other keys return false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(mContext)
                builder.setMessage(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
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
     * Both presenter outcomes close the screen; a failure shows nothing further here.
     */
    override fun onSubmitSuccess() {
        popBackStack()
    }


    override fun onSubmitFailure() {
        popBackStack()
    }

    /**
     * EventBus handler. "single" messages count only when their target equals this fragment's
     * target, and other message types react only to UPDATE_HOME_FRAGMENT.
     */
    @Subscribe
    fun dealMsg(eventMsg: EventMsg) {
        if (eventMsg.type == "single") {
            if (eventMsg.target == target) {
                when (eventMsg.action) {
                    Action.CHANGE_DEVICE_BG -> {
                        // Payload by position: data1 main device id, data2 address, data3 file
                        // name or path, data4 fileType and data5 background list. The casts throw
                        // if a sender puts other types there.
                        val mainDeviceId = eventMsg.data1 as String
                        val subAddr = eventMsg.data2 as Int
                        val fileString = eventMsg.data3 as String
                        // Events for another device are ignored, leaving fileType and the list
                        // unchanged.
                        if (mainDeviceId == mMainDeviceId && subAddr == addr) {
                            fileType = eventMsg.data4 as Int
                            // A fileType other than 1 or 2 updates neither the name nor the path,
                            // but the list is still replaced and the panel repainted.
                            if (fileType == 1) {
                                imgName = fileString
                            } else if (fileType == 2) {
                                imgUrl = fileString
                            }
                            mList.clear()
                            mList.addAll(eventMsg.data5 as ArrayList<BackgroundBean>)
                            refreshStyleUi()
                        }
                    }
                }
            }
        } else if (eventMsg.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshDevices()
        }
    }

    override fun bindClickListeners() {
        // Same discard check as the hardware back key in onKeyDown.
        ClickBinder.bindClick(btnPreViewBack){
            // 未保存时
            if(!hasUnsavedChanges()) {
                popBackStack()
            } else {
                // 已修改颜色和背景，提示是否放弃修改
                val builder = HintDialog.DialogBuilder(mContext)
                builder.setMessage(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.build().show()
            }
        }
        ClickBinder.bindClick(btnPreViewSave){
            // 保存样式
            if(hasUnsavedChanges()) {
                // An uploaded image goes through saveCustomBackground with its local path; what
                // follows depends on the presenter's StyleView callbacks.
                if(fileType == 2) {
                   presenter.saveCustomBackground(imgUrl)
                } else {
                    // For example, colour 00FF00, transparency 100 and image bg2.png give
                    // "00FF00,64,bg2.png", the same layout that onCreate parses.
                    style = "$styleColor,${transparent.toString(16)},$imgName"
                    // In this branch fileType is never 2, so filePath is always empty.
                    val mBgPath = if(fileType == 2) {imgName} else {""}
                    // Nothing is saved while subDevice is null; the home id and iotId fall back to
                    // empty strings.
                    subDevice?.let {
                        presenter.saveStyle(
                        mSubDevice = it,
                        hid = Business.mHome?.hid ?: "",
                        mainDeviceId = mainDevice?.iotId ?: "",
                        styleString = style,
                        filePath = mBgPath
                        )
                    }
                }
            } else {
                popBackStack()
            }
        }
        // The colour dialog starts from the current colour and repaints on each change. The value
        // is held only in styleColor until it is saved.
        ClickBinder.bindClick(btnTextColor){
            val builder = ColorDiyDialog.DialogBuilder(mContext)
            builder.setColor(styleColor)
            builder.setOnColorChangeListener(object : ColorDiyDialog.OnColorChangeListener {
                override fun onColorChanged(color: String) {
                    styleColor = color
                    refreshStyleUi()
                }
            })
            builder.dialog.show()
        }

        // The transparency dialog works the same way, starting from the current value and
        // repainting on every change.
        ClickBinder.bindClick(btnTransparent){
            val builder = TransparentSetDialog.DialogBuilder(mContext)
            builder.setTransparency(transparent)
            builder.setOnTransparencyChangeListener(object : TransparentSetDialog.OnTransparencyChangeListener {
                override fun onTransparencyChanged(value: Int) {
                    transparent = value
                    refreshStyleUi()
                }
            })
            builder.dialog.show()
        }

        // Opens the background picker with the same device arguments plus target. dealMsg accepts
        // CHANGE_DEVICE_BG only when it carries a matching target.
        ClickBinder.bindClick(btnBackground){
            val backgroundSelectFragment = BackgroundSelectFragment()
            val bundle = Bundle()
            bundle.putString("MID", mMainDeviceId)
            bundle.putInt("addr", addr)
            bundle.putString("target", target)
            backgroundSelectFragment.arguments = bundle
            startFragment(backgroundSelectFragment)
        }
    }

    /**
     * Presenter callback carrying a background's file path. It becomes imgName, and the style is
     * saved again with the current colour and transparency; bgPath is the image name only when
     * fileType is 2.
     */
    override fun onBackgroundSelected(fileId: String, filePath: String) {
        imgName = filePath
        style = "$styleColor,${transparent.toString(16)},$imgName"
        val bgPath = if(fileType == 2) imgName else ""
        subDevice?.let {
            presenter.saveStyle(it, Business.mHome?.hid?:"", mainDevice?.iotId ?: "", style, bgPath)        }
    }

    /**
     * If the stored image name matches no filePath in mList, the presenter applies that stored
     * background. If it does match, or there is no stored style, no image part or an empty list,
     * the screen just closes.
     */
    override fun applyStyleBackground() {
        if(originalStyle.isNotEmpty() && mList.isNotEmpty()) {
            val styleValuesList = originalStyle.split(",").toTypedArray()
            if(styleValuesList.size > 2) {
                val oUrl = styleValuesList[2]
                var isSelfUp = false
                for(bg in mList) {
                    if(oUrl == bg.filePath) {
                        isSelfUp = true
                        break
                    }
                }
                if(!isSelfUp) {
                    presenter.applyBackground(oUrl)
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


    //刷新UI样式内容
    private fun refreshStyleUi() {

        // If the device is gone the activity is finished, but the repaint below still runs because
        // the return only leaves refreshDevices.
        refreshDevices()

        // parseColor throws on an invalid value; styleColor is set only by its default, the
        // validated onCreate parse or the colour dialog.
        val textColor = (Color.parseColor("#$styleColor"))
        tvTotalWater.setTextColor(textColor)
        tvTotalWaterTitle.setTextColor(textColor)

        tvTodayWaterTitle.setTextColor(textColor)
        tvTodayWater.setTextColor(textColor)
        tvLastWaterUsage.setTextColor(textColor)
        tvLastWaterUsageValue.setTextColor(textColor)
        tvLastWaterTime.setTextColor(textColor)
        tvLastWaterTimeValue.setTextColor(textColor)
        tvRealtimeWaterUsage.setTextColor(textColor)
        tvRealtimeWaterUsageValue.setTextColor(textColor)
        tvRealtimeWaterTime.setTextColor(textColor)
        tvRealtimeWaterTimeValue.setTextColor(textColor)
        tvWaterFlow.setTextColor(textColor)
        tvWaterFlowValue.setTextColor(textColor)
        if (fileType == 1) {
            // 系统背景
            if(imgName.isEmpty()) {
                llContent.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent.visibility = View.GONE
            } else {
                btnTransparent.visibility = View.VISIBLE
                Glide.with(this)
                    .asBitmap()
                    .load("${Business.IMAGE_URL}$imgName")
                    .into(object : BitmapTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap) {
                            // Fades the downloaded image, overlays the mask bitmap with
                            // overlayBitmap and sets the result as the panel background. bm and bg
                            // are recycled after the drawable is built from bmp2.
                            val bg = BitmapUtils.setBitmapAlpha(resource, transparent)
                            val bm = BitmapFactory.decodeResource(
                                resources,
                                R.mipmap.img_bg_mask
                            )
                            val bmp2 = BitmapUtils.overlayBitmap(bg, bm)
                            llContent.setBackground(BitmapDrawable(resources, bmp2))
                            bm.recycle()
                            bg.recycle()
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {

                        }

                    })
            }

        } else {
            // 自传背景图片
            btnTransparent.visibility = View.VISIBLE
            // Any fileType other than 1 loads the local file at imgUrl, using the same alpha and
            // mask steps.
            Glide.with(this)
                .asBitmap()
                .load(File(imgUrl))
                .into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap) {
                        val bg = BitmapUtils.setBitmapAlpha(resource, transparent)
                        val bm = BitmapFactory.decodeResource(
                            resources,
                            R.mipmap.img_bg_mask
                        )
                        val bmp2 = BitmapUtils.overlayBitmap(bg, bm)
                        llContent.setBackground(BitmapDrawable(resources, bmp2))
                        bm.recycle()
                        bg.recycle()
                    }


                    override fun onLoadCleared(placeholder: Drawable?) {

                    }

                })
        }
    }


    /**
     * Called from refreshStyleUi and on UPDATE_HOME_FRAGMENT. Keeps both device references current
     * and finishes the activity once either the device or the sub-device is missing from Business.
     */
    private fun refreshDevices(){
        mainDevice = Business.getMainDevice(mMainDeviceId)
        if (mainDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
            return
        }
        subDevice=Business.getSubDevice(mMainDeviceId,addr)
        if (subDevice == null) {
            ActivityUtils.getActivity(this)?.finish()
            return
        }

    }
}
