/*
 * Provides a preview screen where the user changes an HCS008FRF sub-device's text color,
 * background image and background transparency, shown over fixed sample water readings. onCreate
 * loads the devices and parses the stored style string into textColor, transparency and
 * backgroundPath. initView binds views and fills in the sample values. initData wires the buttons,
 * and every edit, background event and onResume repaints through applyStyle. On save, a local
 * image (type 2) only starts presenter.uploadFile. showError, given a file path, stores it and
 * submits the style. Any other type submits at once. isStyleChanged compares the current state
 * with initialStyle to decide whether leaving needs a prompt.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS008FRF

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

import app.activity.ReactViewUtils
import app.device.SubDeviceStylePresenter
import app.device.mvp.MessageView
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder
import span.ScaleSpan
import org.greenrobot.eventbus.Subscribe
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

import java.io.File
import java.math.BigDecimal
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * The presenter is created in initView rather than injected, and MessageView is the interface
 * through which it can call showError.
 */
class HCS008FRFStyleFragment : BaseMvpFragment<SubDeviceStylePresenter>(), MessageView {
    private var mainDeviceId: String="" //主设备ID
    private var deviceAddr: Int=0 //设备所属地址
    private var subDevice: SubDevice? = null // 子设备
    var mainDevice: MainDevice? = null // 主设备


    //返回键处理
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isStyleChanged()) {
                popBackStack()
            }else {
                val dialog =  HintDialog.DialogBuilder(appContext)
                dialog.setHintText(TextManager.getText(StringKey.SAVE_HINT))
                dialog.setCancelListener(TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)){
                    it.dismiss()
                    popBackStack()
                }
                dialog.setConfirmListener(TextManager.getText(StringKey.BUTTON_SAVE_TEXT)){
                    //更新配置
                    saveStyle()
                }
                dialog.fitHintGravity(false).show()
            }
            return true
        }
        return false
    }

    /**
     * Format is color,transparency in hex,background path; for example white at 100 with no image
     * gives "FFFFFF,64,".
     */
    var style:String = "" // 样式：颜色,透明度(十六进制),背景图片路径
    /**
     * Set once in onCreate and read only by isStyleChanged, so it is the baseline every change is
     * measured against.
     */
    private var initialStyle:String = "" // 设备原有样式

    private var backgroundPath: String="" // 背景图片路径
    private var customImagePath: String=""   // 本地背景图片路径
    /**
     * 1 means a cloud image in backgroundPath and 2 means a local file in customImagePath.
     * applyStyle treats any value other than 1 as local, and saveStyle treats any value other than
     * 2 as cloud.
     */
    private var backgroundType: Int=1 // 背景图片类型
    /**
     * Six hex digits without '#'; the '#' is added before Color.parseColor.
     */
    @JvmField var textColor: String="FFFFFF"

    /**
     * Fed to the transparency dialog as its progress and to BitmapUtils.setBitmapAlpha; it is
     * stored in the style string as hex.
     */
    @JvmField var transparency: Int=100 // 透明度
    /**
     * Replaced wholesale on each CHANGE_DEVICE_BG event for this device.
     */
    private val backgroundList= ArrayList<BackgroundBean>()//背景图片列表

    private lateinit var contentLayout: ConstraintLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSave: ImageButton
    private lateinit var btnTextColor: ImageButton
    private lateinit var btnBackground: ImageButton
    private lateinit var btnTransparent: ImageButton

    private lateinit var tvTotalWaterTitle: TextView
    private lateinit var tvTotalWater: TextView
    private lateinit var btnStatistics: Button
    private lateinit var tvTodayWaterTitle: TextView
    private lateinit var tvTodayWater: TextView
    private lateinit var tvLastWaterUsage: TextView
    private lateinit var tvLastWaterUsageValue: TextView
    private lateinit var tvLastWaterTime: TextView
    private lateinit var tvLastWaterTimeValue: TextView
    private lateinit var tvWaterFlow: TextView
    private lateinit var tvWaterFlowValue: TextView
    private lateinit var tvRealtimeWaterUsage: TextView
    private lateinit var tvRealtimeWaterUsageValue: TextView
    private lateinit var tvRealtimeWaterTime: TextView
    private lateinit var tvRealtimeWaterTimeValue: TextView
    private lateinit var ivWaterState: ImageView

    /**
     * Fixed sample readings for the preview only. Volumes are treated as liters and converted for
     * gallon homes; the two times are seconds passed to formatDuration.
     */
    private val waterFlowValue:Double = 35.0
    private val realtimeUsageValue:Double = 70.0
    private val realtimeTimeValue:Int = 120
    private val lastUsageValue:Double = 90.5
    private val lastTimeValue:Int = 140
    private val todayWaterValue:Double = 160.0
    private val totalWaterValue:Double = 1890.0

    override fun initData() {
        // Same decision as onKeyDown: leave silently when nothing changed, otherwise prompt to
        // discard or save.
        ClickBinder.bindClick(btnBack) {
            if (!isStyleChanged()) { //无改变，直接返回
                popBackStack()
            }else {
                val dialog =  HintDialog.DialogBuilder(appContext)
                dialog.setHintText(TextManager.getText(StringKey.SAVE_HINT))
                dialog.setCancelListener( TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                dialog.setConfirmListener( TextManager.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    saveStyle()
                }
                dialog.fitHintGravity(false).show()
            }
        }
        ClickBinder.bindClick(btnSave) {  //保存
            saveStyle()
        }

        // Each color picked is previewed immediately through applyStyle; nothing is stored until
        // saveStyle.
        ClickBinder.bindClick(btnTextColor) {  //设置颜色
            val builder = ColorDiyDialog.DialogBuilder(appContext)
            builder.setColorText(textColor)
            builder.setColorChangeListener { color ->
                textColor = color
                applyStyle()
            }
            builder.dialog.show()

        }

        // Each slider step updates transparency and repaints, so the preview follows the slider.
        ClickBinder.bindClick(btnTransparent) {  //皮肤透明度设置
            val builder = TransparentSetDialog.DialogBuilder(appContext)
            builder.setProgress(transparency)
            builder.setOnProgressListener { progress ->
                transparency = progress
                applyStyle()
            }
            builder.dialog.show()
        }

        ClickBinder.bindClick(btnBackground) {  //背景图片设置
            //跳转到背景图片选择界面并传递参数
            val bundle = Bundle()
            // dealMsg only accepts a CHANGE_DEVICE_BG reply whose target equals TAG and whose MID
            // and addr match this device, so these three values must be sent unchanged.
            bundle.putString("MID", mainDeviceId)
            bundle.putInt("addr", deviceAddr)
            bundle.putString("target", TAG)
            val targetFragment = BackgroundSelectFragment()
            targetFragment.arguments = bundle
            startFragment(targetFragment)

        }


    }

    /**
     * With no change it just pops. Otherwise the result is submitted either after an upload (local
     * image) or directly (cloud path).
     */
    private fun saveStyle(){
        if(!isStyleChanged()){
            popBackStack()
            return
        }
        if(backgroundType==2){ //本地图片上传云端
            // Nothing is submitted here; submission for this case happens in showError with the
            // path it receives.
            presenter.uploadFile(customImagePath) //上传文件
        }else{ //云端
            // For example textColor "FF0000" with transparency 80 gives
            // "FF0000,50,<backgroundPath>", since 80 is 50 in hex.
            style = "$textColor,${transparency.toString(16)},$backgroundPath"
            var path=""
            if(backgroundType==2){
                path=backgroundPath
            }
            // If subDevice is null nothing is submitted and the screen stays open. A missing home
            // or main device is sent as an empty id.
            subDevice?.let {
                presenter.createPendingTransaction(
                    Business.mHome?.hid ?: "",
                    mainDevice?.iotId ?: "",
                    style,
                    it,
                    path
                )
            }
        }
    }

    /**
     * Creates the presenter, binds every view, sets localized labels and fills the preview with
     * sample readings in the home's volume unit.
     */
    override fun initView() {
        presenter = SubDeviceStylePresenter()
        presenter.view = this

        val topbar =requireView().findViewById<RelativeLayout>(R.id.topbar)

        contentLayout = requireView().findViewById(R.id.llContent)
        btnBack = requireView().findViewById(R.id.btnPreViewBack)
        tvTitle = requireView().findViewById(R.id.tvPreViewTitle)
        btnSave = requireView().findViewById(R.id.btnPreViewSave)
        btnTextColor = requireView().findViewById(R.id.btnTextColor)
        btnBackground = requireView().findViewById(R.id.btnBackground)
        btnTransparent = requireView().findViewById(R.id.btnTransparent)
        contentLayout = requireView().findViewById(R.id.llContent)
        tvLastWaterUsageValue = requireView().findViewById(R.id.tvLastWaterUsageValue)

        tvTotalWaterTitle = requireView().findViewById(R.id.tvTotalWaterTitle)
        tvTotalWater = requireView().findViewById(R.id.tvTotalWater)
        tvTodayWaterTitle = requireView().findViewById(R.id.tvTodayWaterTitle)
        tvTodayWater = requireView().findViewById(R.id.tvTodayWater)
        tvLastWaterUsage = requireView().findViewById(R.id.tvLastWaterUsage)
        tvLastWaterUsageValue = requireView().findViewById(R.id.tvLastWaterUsageValue)
        tvLastWaterTime = requireView().findViewById(R.id.tvLastWaterTime)
        tvLastWaterTimeValue = requireView().findViewById(R.id.tvLastWaterTimeValue)
        tvRealtimeWaterUsage = requireView().findViewById(R.id.tvRealtimeWaterUsage)
        tvRealtimeWaterUsageValue = requireView().findViewById(R.id.tvRealtimeWaterUsageValue)
        tvRealtimeWaterTime = requireView().findViewById(R.id.tvRealtimeWaterTime)
        tvRealtimeWaterTimeValue = requireView().findViewById(R.id.tvRealtimeWaterTimeValue)
        tvWaterFlow = requireView().findViewById(R.id.tvWaterFlow)
        tvWaterFlowValue = requireView().findViewById(R.id.tvWaterFlowValue)
        tvTotalWaterTitle.setText( TextManager.getText(StringKey.COMMON_TOTAL))
        tvTodayWaterTitle.setText( TextManager.getText(StringKey.DEVICE_TODAY_WATER_USAGE))
        tvWaterFlow.setText( TextManager.getText(StringKey.DEVICE_REALTIME_WATER_FLOW))
        tvRealtimeWaterUsage.setText( TextManager.getText(StringKey.DEVICE_REALTIME_WATER_USAGE))
        tvRealtimeWaterTime.setText( TextManager.getText(StringKey.DEVICE_CURRENT_WATER_TIME))
        tvLastWaterUsage.setText( TextManager.getText(StringKey.DEVICE_LAST_WATER_USAGE))
        tvLastWaterTime.setText( TextManager.getText(StringKey.DEVICE_LAST_WATER_TIME))

        btnStatistics = requireView().findViewById(R.id.btnStatistics)
        ivWaterState = requireView().findViewById(R.id.ivWaterState)

        btnStatistics.setText(TextManager.getText(StringKey.SENSOR_HISTORY_RECORD))
        tvTitle.setText(TextManager.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION))

        appContext
        // The animated watering GIF is only requested while the host activity exists and is not
        // finishing; the static image is its placeholder.
        ivWaterState.context?.run {
            val activity = ReactViewUtils.getHomGarActivity(this@HCS008FRFStyleFragment)
            if(activity != null && !activity.isFinishing){
                Glide.with(appContext).asGif().load(R.mipmap.img_008_watering)
                    .placeholder(R.mipmap.img_008_water)
                    .into(ivWaterState)
            }
        }

        // volumeUnit 0 selects liters; any other value, including a null home, selects gallons.
        val unit =when{
            Business.mHome?.volumeUnit==0 ->TextManager.getText(StringKey.UNIT_CAPACITY_L)
            else -> TextManager.getText(StringKey.UNIT_CAPACITY_GAL)
        }
        val rateUnit=when{
            Business.mHome?.volumeUnit==0 ->TextManager.getText(StringKey.UNIT_WATER_FLOW_L)
            else ->TextManager.getText(StringKey.UNIT_WATER_FLOW_GAL)
        }
        //总用水量、今日用水量、实时用水量、流速、上次用水量均根据单位设置为L或GAL
        val totalWater=when{
            Business.mHome?.volumeUnit==0 ->totalWaterValue.toString()+unit
            else ->{
                // Converts liters to gallons and rounds half up to one decimal: 1890.0 × 0.2642 ≈
                // 499.338 gives "499.3". The liter branch prints the Double as is, e.g. "1890.0".
                val convertValue= totalWaterValue*0.2642f
                BigDecimal(convertValue).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString()+unit
            }
        }
        tvTotalWater.setText(highlightNumbers(totalWater), TextView.BufferType.SPANNABLE)
        val todayWater=when{
            Business.mHome?.volumeUnit==0 ->todayWaterValue.toString()+unit
            else -> {
                // 160.0 × 0.2642 ≈ 42.272, which rounds to 42.3.
                val convertValue=todayWaterValue*0.2642f
                BigDecimal(convertValue).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString()+unit
            }
        }
        tvTodayWater.setText(highlightNumbers(todayWater), TextView.BufferType.SPANNABLE)

        val waterFlow=when{
            Business.mHome?.volumeUnit==0 ->waterFlowValue.toString()+rateUnit
            else -> {
                // 35.0 × 0.2642 ≈ 9.247, which rounds to 9.2, followed by the flow-rate unit
                // rather than the volume unit.
                val convertValue=waterFlowValue*0.2642f
                BigDecimal(convertValue).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString()+rateUnit
            }
        }
        tvWaterFlowValue.setText(highlightNumbers(waterFlow), TextView.BufferType.SPANNABLE)

        val realtimeUsage=when{
            Business.mHome?.volumeUnit==0 ->realtimeUsageValue.toString()+unit
            else -> {
                // 70.0 × 0.2642 ≈ 18.494, which rounds to 18.5.
                val convertValue=realtimeUsageValue*0.2642f
                BigDecimal(convertValue).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString()+unit
            }
        }
        tvRealtimeWaterUsageValue.setText(highlightNumbers(realtimeUsage), TextView.BufferType.SPANNABLE)
        // 120 seconds formats as 2 followed by the minute text.
        val time = formatDuration(realtimeTimeValue.toLong())
        tvRealtimeWaterTimeValue.setText(highlightNumbers(time), TextView.BufferType.SPANNABLE)

        val lastUsage = when {
            Business.mHome?.volumeUnit == 0 -> lastUsageValue.toString() + unit
            else -> {
                // 90.5 × 0.2642 ≈ 23.910, which rounds to 23.9.
                val convertValue = lastUsageValue * 0.2642f
                BigDecimal(convertValue).setScale(1, BigDecimal.ROUND_HALF_UP).toFloat().toString() + unit
            }
        }
        tvLastWaterUsageValue.setText(highlightNumbers(lastUsage), TextView.BufferType.SPANNABLE)

        // 140 seconds gives 2 minutes and 20 seconds.
        val lastTime = formatDuration(lastTimeValue.toLong())
        tvLastWaterTimeValue.setText(highlightNumbers(lastTime), TextView.BufferType.SPANNABLE)
    }

    //处理事件dealMsg
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // "single" messages are handled only when addressed to this fragment's TAG; any other mode
        // is acted on by action alone.
        when (msg.mode) {
            "single" -> {
                if (msg.target == TAG) {
                    when (msg.action) {
                        Action.CHANGE_DEVICE_BG -> {
                            // The sender must pack String, Int and String in data1 to data3, Int
                            // in data4 and an ArrayList of BackgroundBean in data5, or these casts
                            // throw.
                            val mid=(msg.data1 as String)
                            val addr=(msg.data2 as Int)
                            val path=(msg.data3  as String)
                            // Events for a different device or address are ignored.
                            if(mid==mainDeviceId && addr==deviceAddr){
                                backgroundType=(msg.data4 as Int)
                                // Type 1 replaces the cloud path and type 2 the local path; the
                                // other path is kept. Any other type changes neither path but
                                // still sets backgroundType.
                                if(backgroundType==1){
                                    backgroundPath=path
                                }else if(backgroundType==2){
                                    customImagePath=path
                                }
                                backgroundList.clear()
                                backgroundList.addAll((msg.data5 as ArrayList<BackgroundBean>))
                                applyStyle()
                            }

                        }
                        else -> {}
                    }
                }
            }

            else ->{
                when (msg.action) {
                    Action.UPDATE_HOME_FRAGMENT -> {
                        // refreshDevices may finish the host activity if the device no longer
                        // exists.
                        refreshDevices()
                    }
                    else -> {}
                }
            }

        }
    }


    /**
     * Takes a file path, makes it the background path and submits the rebuilt style. For type 2
     * the same path is also passed as the separate path argument. Submission runs on the UI thread
     * and is skipped when there is no host activity or subDevice is null.
     */
    override fun showError(filePath: String) {
        backgroundPath=filePath

        style = "$textColor,${transparency.toString(16)},$backgroundPath"
        var path=""
        if(backgroundType==2){
            path=backgroundPath
        }

        subDevice?.let { device ->
            ReactViewUtils.getHomGarActivity(this@HCS008FRFStyleFragment)?.runOnUiThread {
                presenter.createPendingTransaction(
                    Business.mHome?.hid ?: "",
                    mainDevice?.iotId ?: "",
                    style,
                    device,
                    path
                )
            }
        }
    }
    /**
     * Reloads both devices from Business and finishes the host activity if either is missing;
     * mainDevice and subDevice then keep the lookup result, including null.
     */
    private fun refreshDevices() {
        mainDevice = Business.getMainDevice(mainDeviceId)
        if(mainDevice ==null){
            ReactViewUtils.getHomGarActivity(this@HCS008FRFStyleFragment)?.let{
                it.finish()
            }
            return
        }
        subDevice = Business.getSubDevice(mainDeviceId, deviceAddr)
        if (subDevice == null) {
            ReactViewUtils.getHomGarActivity(this@HCS008FRFStyleFragment)?.let{
                it.finish()
            }
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds and omits zero parts. For example 3725 gives
     * 1 hour, 2 minutes and 5 seconds, 60 gives only 1 minute, and 0 gives "0" with the hour text.
     */
    private fun formatDuration(totalSeconds: Long): String {
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600

        var time = ""
        time += if (hours > 0) "$hours${TextManager.getText(StringKey.TIME_HOUR_S)}" else ""
        time += if (minutes > 0) "$minutes${TextManager.getText(StringKey.TIME_MINUTE_S)}" else ""
        time += if (seconds > 0) "$seconds${TextManager.getText(StringKey.TIME_SECOND_S)}" else ""
        if (time.isEmpty()) {
            time = "0${TextManager.getText(StringKey.TIME_HOUR_S)}"
        }
        return time
    }

    /**
     * Applies ScaleSpan(1.5f) to each maximal run of non-numeric characters, so units are styled
     * and numbers are not. For example "1890.0L" leaves "1890.0" plain and spans only "L".
     */
    private fun highlightNumbers(text: String): SpannableStringBuilder {
        val spannable = SpannableStringBuilder()
        spannable.append(text)

        // '.' and '-' count as numeric, so decimals and minus signs stay inside the number run.
        val numericChars=arrayOf('0','1','2','3','4','5','6','7','8','9','.','-')

        // 对非数字部分（单位）设置缩放
        var i = 0
        while (i < text.length) {
            if (text[i] !in numericChars) {
                val start = i
                // Advances i to the end of the run, so the outer loop continues after it and never
                // spans the same characters twice.
                while (i < text.length && text[i] !in numericChars) {
                    i++
                }
                spannable.setSpan(
                    ScaleSpan(1.5f),
                    start,
                    i,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else {
                i++
            }
        }
        return spannable
    }

    /**
     * Parses initialStyle with the same defaults as the field initializers, so a device with no
     * stored style counts as unchanged until the user edits something. These defaults must stay in
     * step with textColor, transparency and backgroundPath.
     */
    private fun isStyleChanged():Boolean{ //比较样式是否发生变化

        var tmpColor="FFFFFF"
        var tmpPath=""
        var tmpTransparency=100
        // As in onCreate, a first field that is not six characters discards the whole stored style
        // and the defaults are used.
        if(initialStyle.isNotEmpty() && initialStyle.substringBefore(",").length == 6){
            val parts = initialStyle.split(",")
            try {// 验证字体颜色
                Color.parseColor("#${parts[0]}")
                tmpColor = parts[0]
            } catch (_: IllegalArgumentException) {
                Logger.logError(TAG,"字体颜色错误")
            }
            try {// 验证透明度值
                if (1 < parts.size) {
                    // An invalid hex value leaves the default of 100, matching what onCreate would
                    // have kept.
                    tmpTransparency = parts[1].toInt(16)
                }
            } catch (_: NumberFormatException) {
                // 透明度值无效
               Logger.logError(TAG,"透明度值错误")
            }
            // 验证背景图片（可选项）
            if (2 < parts.size) {
                tmpPath=parts[2]
            }
        }

        // A chosen local image always counts as a change, because it still has to be uploaded
        // before it can be saved.
        return tmpColor!=textColor || tmpPath!=backgroundPath || tmpTransparency !=transparency || backgroundType==2
    }

    private fun applyStyle(){
        // Runs first so a vanished device finishes the activity; painting still continues
        // afterwards.
        refreshDevices() //更新设备
        val color = Color.parseColor("#$textColor")

        tvTotalWater.setTextColor(color)//总用水量
        tvTotalWaterTitle.setTextColor(color)
        tvTodayWaterTitle.setTextColor(color)
        tvTodayWater.setTextColor(color)
        tvLastWaterUsage.setTextColor(color)
        tvLastWaterUsageValue.setTextColor(color)
        tvLastWaterTime.setTextColor(color)
        tvLastWaterTimeValue.setTextColor(color)
        tvRealtimeWaterUsage.setTextColor(color)
        tvRealtimeWaterUsageValue.setTextColor(color)
        tvRealtimeWaterTime.setTextColor(color)
        tvRealtimeWaterTimeValue.setTextColor(color)
        tvWaterFlow.setTextColor(color)
        tvWaterFlowValue.setTextColor(color)
        // A cloud type with no path shows the default drawable and hides the transparency button,
        // since there is no image to fade.
        if(backgroundType==1){
            if(backgroundPath.isEmpty()){
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent.visibility =View.GONE
            }else{
                btnTransparent.visibility =View.VISIBLE
                // Glide.with(this) ties the load to the fragment's lifecycle.
                val builder = Glide.with(this)
                    .asBitmap()
                builder.checkLoad(backgroundPath)
                    .into(object : CustomTarget<Bitmap>() {
                        // Applies the alpha to the loaded image, overlays the mask and sets the
                        // result as background. It then recycles the mask and the bitmap from
                        // setBitmapAlpha, leaving the Glide-owned resource alone.
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            val transparentBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                            val maskBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val mixedBitmap = BitmapUtils.overlayBitmap(transparentBitmap, maskBitmap)
                            contentLayout.setBackground(BitmapDrawable(resources, mixedBitmap))
                            maskBitmap.recycle()
                            transparentBitmap.recycle()
                        }

                        // Left empty, so the last background set stays in place when Glide clears
                        // the load.
                        override fun onLoadCleared(placeholder: Drawable?) {

                        }
                    })
            }

        }else{  //本地图片
            // The transparency button is shown even before an image has loaded, because a local
            // image always exists in this branch.
            btnTransparent.visibility =View.VISIBLE
            Glide.with(this).asBitmap().load(File(customImagePath))
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val transparentBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                        val maskBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val mixedBitmap = BitmapUtils.overlayBitmap(transparentBitmap, maskBitmap)
                        contentLayout.setBackground(BitmapDrawable(resources, mixedBitmap))
                        maskBitmap.recycle()
                        transparentBitmap.recycle()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing "addr" argument reads as 0.
        mainDeviceId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")

        mainDevice = Business.getMainDevice(mainDeviceId)
        // Finishing and returning here leaves initialStyle empty and the fields at their defaults.
        if(mainDevice==null){
            ReactViewUtils.getHomGarActivity(this@HCS008FRFStyleFragment)?.let{
                it.finish()
            }
            return
        }
        subDevice = Business.getSubDevice(mainDeviceId, deviceAddr)
        if(subDevice ==null){
            ReactViewUtils.getHomGarActivity(this@HCS008FRFStyleFragment)?.let{
                it.finish()
            }
            return
        }
        initialStyle = subDevice?.style.orEmpty()
        style=initialStyle
        if(style.isNotEmpty() ){
            val parts = style.split(",")
            // Fields are used only if the first is six characters. For example "FFF,64,x" is
            // ignored entirely, so a bad color also drops the transparency and path.
            if (parts[0].length == 6) {
                try {// 验证字体颜色
                    Color.parseColor("#${parts[0]}")
                    textColor=parts[0]
                } catch (_: IllegalArgumentException) {
                    Logger.logError(TAG,"字体颜色值错误")
                }

                try {// 验证透明度值
                    if (1 < parts.size) {
                        // Parsed as hex, so "64" gives 100 and "32" gives 50. A bad value keeps
                        // the default.
                        transparency = parts[1].toInt(16)
                    }
                } catch (_: NumberFormatException) {
                    // 透明度值无效
                    Logger.logError(TAG,"透明度值错误")
                }

                // 验证背景图片（可选项）
                if (2 < parts.size) {
                    backgroundPath=parts[2]
                }

            }

        }

    }

    override fun onResume() {
        super.onResume()
        // Repaints on every resume, including after returning from BackgroundSelectFragment.
        applyStyle()
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_hcs008frf_style
    }

    override fun onRetry() {
       // Retrying simply leaves the screen.
       popBackStack()
    }




 }
