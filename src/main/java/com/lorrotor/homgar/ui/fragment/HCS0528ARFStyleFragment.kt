/*
 * Previews and edits how a sub-device panel looks: its text colour, its transparency and its
 * background. onCreate finds the main and sub device and splits the stored style string
 * "colour,hexTransparency,path" into fields, and initViews fills the preview with fixed sample
 * values. onResume, each dialog choice and each background event call applyStyle, which recolours
 * the text and loads the background through Glide. isStyleChanged compares the current fields with
 * the loaded style to decide whether leaving needs a discard prompt. Saving goes through
 * SubDevicePanelStylePresenter, whose StyleView callbacks (onRequestSuccess, onRequestFailed,
 * applyBackgroundConfig, onBackgroundSelected) end in popBackStack or another save.
 */
package com.lorrotor.homgar.ui.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import common.ActivityUtils
import common.ExceptionUtils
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
import ui.clickWithTrigger
import s2.ProportionSpan
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.io.File
import app.helpers.TransformUtils

/**
 * 设备个性化-界面定制Fragment
 */
class HCS0528ARFStyleFragment : BaseMvpFragment<SubDevicePanelStylePresenter>(),StyleView{
    override fun getLayoutId(): Int {
        return R.layout.fragment_hcs0528arf_style
    }

    /**
     * Filled from the "MID" and "addr" arguments; together they select the device in Business and
     * filter incoming CHANGE_DEVICE_BG events.
     */
    private var deviceId = ""
    private var deviceAddr = 0
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    private lateinit var topBar: RelativeLayout
    private lateinit var contentLayout: LinearLayout
    private lateinit var btnPreViewBack: ImageButton
    private lateinit var titleText: TextView
    private lateinit var btnPreViewSave: ImageButton
    private lateinit var tempIcon: TextView
    private lateinit var airPressureIcon: TextView
    private lateinit var smallTempText: TextView
    private lateinit var bigTempText: TextView
    private lateinit var minTempText: TextView
    private lateinit var maxTempText: TextView
    private lateinit var humidityIcon: ImageView
    private lateinit var smallHumidityText: TextView
    private lateinit var ivWarningTitle: TextView
    private lateinit var bigHumidityText: TextView
    /**
     * Bounds parsed in onCreate from a text resource and divided by 10; both left at 0 means no
     * range, and initViews then shows the comfort icon.
     */
    private var minHumidityText = 0.0f
    private var maxHumidityText = 0.0f

    private lateinit var btnTextColor: ImageButton
    private lateinit var backgroundButton: ImageButton
    private lateinit var btnTransparent: ImageButton //透明度设置按钮
    private lateinit var tempTrendIcon: ImageView
    private lateinit var humidityTrendIcon: ImageView
    private lateinit var bgRing: TextView

    /**
     * Built as "colour,transparencyHex,path" just before saveStyle, for example
     * "FFFFFF,64,bg/a.png".
     */
    private var backgroundConfig = "" //背景配置
    /**
     * Style as loaded in onCreate; it stays fixed and is the baseline for isStyleChanged and
     * applyBackgroundConfig.
     */
    private var originalStyle = ""
    private var bgFilePath = "" //背景图片路径
    private var bgFileUrl = ""
    /**
     * Type 1 reads bgFilePath relative to Business.IMAGE_URL; type 2 reads bgFileUrl as a local
     * file. Only dealMsg changes it.
     */
    private var backgroundType = 1 //1:服务器背景 2:本地自定义背景
    /**
     * Six hex digits without '#'; applyStyle adds the '#' before Color.parseColor.
     */
    private var textColor: String = "FFFFFF" //白色
    /**
     * Kept in decimal but written in hex into the style, so 100 is stored as "64".
     */
    private var transparency = 100
    /**
     * Replaced on each matching CHANGE_DEVICE_BG event; applyBackgroundConfig searches it by
     * filePath.
     */
    private val backgroundList = ArrayList<BackgroundBean>()

    //预览用的假数据
    private val bigAirPressureText = 23.5f
    private val ppmValue = 15.0f
    /**
     * The preview value compared with minHumidityText and maxHumidityText at the end of initViews
     * to pick the status icon.
     */
    private val airPressureTrendIcon = 65.3f
    private val airPressureUnitText = 74.3f
    private val humidityValue = 59.0f

    override fun initListeners() {
        // Same decision as the back key in onKeyDown: leave at once when nothing changed,
        // otherwise ask before discarding.
        btnPreViewBack.clickWithTrigger {
            if (!isStyleChanged()){
                popBackStack()
            }else{
                val builder = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.create().show()
            }
        }
        // Unchanged style just leaves. Type 2 sends only the local file path through saveStyleUrl
        // and returns, without building backgroundConfig. Otherwise the config is built from the
        // current fields; in this branch backgroundType is not 2, so the last argument is an empty
        // string.
        btnPreViewSave.clickWithTrigger {
            if (isStyleChanged()){
                if(backgroundType==2){
                    presenter.saveStyleUrl(bgFileUrl)
                    return@clickWithTrigger
                }else{
                    backgroundConfig = "${textColor},${transparency.toString(16)},${bgFilePath}"
                    // The !! operators rely on onCreate and refreshDevices having found both
                    // devices; if either was missing the activity was already finished.
                    presenter.saveStyle(subDevice!!,ViewUtils.getHomeId(Business), mainDevice!!.iotId, backgroundConfig,if (backgroundType==2){bgFilePath}else{""})
                }
            }else{
                popBackStack()
            }
        }
        // The dialog starts from the current colour; a choice only updates the field and redraws,
        // and nothing is stored until save.
        btnTextColor.clickWithTrigger {
            ColorDiyDialog.DialogBuilder(mContext).apply {
                setColor(textColor)
                setOnColorSelected { color ->
                    this@HCS0528ARFStyleFragment.textColor = color
                    applyStyle()
                }
            }.dialog.show()
        }
        // Works like the colour dialog: the chosen value redraws the preview, and only the save
        // button stores it.
        btnTransparent.clickWithTrigger {
            TransparentSetDialog.DialogBuilder(mContext).apply {
                setTransparency(transparency)
                setOnTransparencySelected { value ->
                    this@HCS0528ARFStyleFragment.transparency = value
                    applyStyle()
                }
            }.dialog.show()
        }
        // Passing this fragment's target lets the picker's CHANGE_DEVICE_BG event be routed back
        // to dealMsg here.
        backgroundButton.clickWithTrigger {
            val bundle = Bundle()
            bundle.putString("MID", deviceId)
            bundle.putInt("addr", deviceAddr)
            bundle.putString("target", target)
            startFragment(BackgroundSelectFragment().apply {
                arguments = bundle
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when the fragment was created without arguments; a missing "MID"
        // gives an empty id.
        deviceId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")

        mainDevice = Business.getMainDevice(deviceId)
        // A missing device finishes the host activity, and the return leaves every style field at
        // its default.
        if (mainDevice == null) {
            ActivityUtils.getActivity(this@HCS0528ARFStyleFragment)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, deviceAddr)
        if (subDevice == null) {
            ActivityUtils.getActivity(this@HCS0528ARFStyleFragment)?.finish()
            return
        }
        //处理热值区间
        val calorificValue = TextManager.TextLookup.getText(StringKey.HCS0528ARF_CALORIFIC_VALUE)
        // The text is expected as "[a,b]": the brackets are stripped, it is split on commas and
        // each part is divided by 10, so "[180,300]" gives 18.0 and 30.0. Extra parts are ignored.
        // If the second part fails to parse, the first keeps its parsed value and the failure is
        // only logged.
        if(calorificValue.isNotEmpty()){
            val value1 = calorificValue.replace("[", "")
            val value2 = value1.replace("]", "")
            val value3 = value2.split(",")
            try {
                if(value3.size>=2){
                    minHumidityText = value3[0].toFloat() / 10
                    maxHumidityText = value3[1].toFloat() / 10
                }
            }catch (e: NumberFormatException){
                Logger.logError(target, ExceptionUtils.toLogString(e))
            }
        }
        originalStyle = subDevice?.style ?:"" //原样式
        backgroundConfig = originalStyle //背景配置
        // The style is read only when its first field has exactly six characters. A colour that
        // does not parse keeps white, a transparency like "64" becomes 100, and a third field
        // becomes bgFilePath; later fields are ignored.
        if (backgroundConfig.isNotEmpty()) {
            val configItems = backgroundConfig.split(",")
            if (configItems[0].length == 6) {
                try {
                    Color.parseColor("#${configItems[0]}")
                    textColor = configItems[0]
                } catch (e: IllegalArgumentException) {
                    Logger.logError(target, "字体颜色值错误")
                }
                try {
                    if (configItems.size>1) transparency = configItems[1].toInt(16)
                }catch (e: NumberFormatException){
                    Logger.logError(target, "透明度值错误")
                }
                if(configItems.size>2){
                    bgFilePath = configItems[2]
                }
            }
        }
    }

    /**
     * Re-attaching the view and redrawing here also repaints the preview after returning from the
     * background picker.
     */
    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        applyStyle()
    }

    override fun initViews() {
        // The presenter is created here, so every presenter call in this fragment needs initViews
        // to have run first.
        presenter = SubDevicePanelStylePresenter()
        presenter.setView(this)
        topBar = requireView().findViewById(R.id.topbar)
        contentLayout = requireView().findViewById(R.id.llContent)
        btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        titleText = requireView().findViewById(R.id.tvPreViewTitle)
        btnPreViewSave = requireView().findViewById(R.id.btnPreViewSave)

        tempIcon = requireView().findViewById(R.id.tvSubTitle)
        airPressureIcon = requireView().findViewById(R.id.tvBigTemp)
        smallTempText = requireView().findViewById(R.id.tvSmallTemp)
        bigTempText = requireView().findViewById(R.id.tvTempUnit)

        minTempText = requireView().findViewById(R.id.tvMinTemp)
        maxTempText = requireView().findViewById(R.id.tvMaxTemp)

        humidityIcon = requireView().findViewById(R.id.ivTempStatus) //状态对应的icon
        val clStatus = requireView().findViewById<ConstraintLayout>(R.id.clStatus)
        smallHumidityText = requireView().findViewById(R.id.tvHistory)
        ivWarningTitle =  requireView().findViewById(R.id.tvMinTempTitle)
        bigHumidityText = requireView().findViewById(R.id.tvMaxTempTitle)

        btnTextColor = requireView().findViewById(R.id.btnTextColor)
        backgroundButton = requireView().findViewById(R.id.btnBackground)
        btnTransparent = requireView().findViewById(R.id.btnTransparent) //透明度按钮
        tempTrendIcon = requireView().findViewById(R.id.bgRing)
        humidityTrendIcon = requireView().findViewById(R.id.ivDevice)
        bgRing = requireView().findViewById(R.id.tvDeviceStatus)

        titleText.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_CUSTOMIZATION)
        smallHumidityText.text = TextManager.TextLookup.getText(StringKey.SENSOR_HISTORY_RECORD) //历史记录
        tempIcon.text = TextManager.TextLookup.getText(StringKey.POOL_REAL_TIME_TEMPERATURE)
        // The top bar is hidden, which leaves the content area as the preview.
        topBar.visibility = View.INVISIBLE
        // A temperatureUnit of 1 selects the Fahrenheit label and any other value selects Celsius;
        // the !! needs Business.mHome to be loaded.
        val temperatureUnit2 = Business.mHome!!.temperatureUnit
        val temperatureUnitStr2 = if (temperatureUnit2 == 1) {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT)
        } else {
            TextManager.TextLookup.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
        }

        if (Business.mHome!!.temperatureUnit == 1) {
            bigTempText.text = temperatureUnitStr2
            airPressureIcon.text = "65"
            smallTempText.text = ".3"
            //设置小字大小
            val value = airPressureUnitText.toString().plus(temperatureUnitStr2)
            val spannableString = SpannableString(value)
            // Only the last character of the string gets the span, so for "74.3" followed by the
            // unit label, only the label's final character is affected.
            spannableString.setSpan(ProportionSpan(0.2f, 2), value.length - 1, value.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            maxTempText.text = spannableString

            val value2 = humidityValue.toString().plus(temperatureUnitStr2)
            val spannableString2 = SpannableString(value2)
            spannableString2.setSpan(ProportionSpan(0.2f, 2), value2.length - 1, value2.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            minTempText.text = spannableString2
        } else {
            bigTempText.text = temperatureUnitStr2
            airPressureIcon.text = "18"
            smallTempText.text = ".5"
            val value = bigAirPressureText.toString().plus(temperatureUnitStr2)
            val spannableString = SpannableString(value)
            spannableString.setSpan(ProportionSpan(0.2f, 2), value.length - 1, value.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            maxTempText.text = spannableString

            val value2 = ppmValue.toString().plus(temperatureUnitStr2)
            val spannableString2 = SpannableString(value2)
            spannableString2.setSpan(ProportionSpan(0.2f, 2), value2.length - 1, value2.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            minTempText.text = spannableString2
        }
        //根据区间设置状态图标
        if(minHumidityText == 0.0f && maxHumidityText == 0.0f){
            humidityIcon.setImageResource(R.mipmap.img_pool_comfort)
        }else{
            if(airPressureTrendIcon<=minHumidityText){
                humidityIcon.setImageResource(R.mipmap.img_pool_cold)
                return
            }
            if(airPressureTrendIcon>=maxHumidityText){
                humidityIcon.setImageResource(R.mipmap.img_pool_hot)
                return
            }
            humidityIcon.setImageResource(R.mipmap.img_pool_comfort)
        }

    }

    /**
     * Re-reads both devices from Business so later saves use current objects; a device that has
     * disappeared finishes the activity. applyStyle and the UPDATE_HOME_FRAGMENT event call it.
     */
    private fun refreshDevices() {
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            ActivityUtils.getActivity(this@HCS0528ARFStyleFragment)?.finish()
            return
        }
        subDevice = Business.getSubDevice(deviceId, deviceAddr)
        if (subDevice == null) {
            ActivityUtils.getActivity(this@HCS0528ARFStyleFragment)?.finish()
            return
        }
    }

    private fun isStyleChanged(): Boolean { //样式是否有改动
        // The defaults match those in onCreate, so an empty or unparsable original style compares
        // as white, 100 and no background.
        var originalTextColor = "FFFFFF"
        var originalTransparency = 100
        var originalBgPath = ""
        // As when the style is loaded, nothing is read unless the colour part is six characters.
        if (originalStyle.isNotEmpty() && originalStyle.split(",")[0].length == 6) {
            val originalItems = originalStyle.split(",")
            try {
                Color.parseColor("#${originalItems[0]}")
                originalTextColor = originalItems[0]
            } catch (e: IllegalArgumentException) {
                Logger.logError(target, "字体颜色错误")
            }
            try {
                if(originalItems.size>1)originalTransparency = originalItems[1].toInt(16)
            }catch (e: NumberFormatException){
                Logger.logError(target, "透明度值错误")
            }
            if(originalItems.size>2){
                originalBgPath = originalItems[2]
            }
        }
        // Any field that differs counts as a change, and a local background (type 2) always
        // counts. For example, loading "FFFFFF,64," and then picking 80 gives 100 != 80, so the
        // result is true.
        return originalTextColor != textColor || originalBgPath != bgFilePath || originalTransparency != transparency || backgroundType ==2
    }

    private fun applyStyle() { //把数据填入对应控件
        // Redrawing continues even if refreshDevices has just finished the activity.
        refreshDevices()
        textColor.also {
            // The same colour goes to every text view; the two image views are tinted with SRC_IN,
            // so their visible pixels take the colour.
            val color = Color.parseColor("#$it")
            bigHumidityText.setTextColor(color)
            minTempText.setTextColor(color)
            maxTempText.setTextColor(color)
            ivWarningTitle.setTextColor(color)
            tempIcon.setTextColor(color)
            airPressureIcon.setTextColor(color)
            smallTempText.setTextColor(color)
            bigTempText.setTextColor(color)
            bgRing.setTextColor(color)
            humidityTrendIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            tempTrendIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
        // With no server path there is nothing to fade, so the default shape is shown and the
        // transparency button is hidden.
        if(backgroundType == 1){ //服务器背景
            if(bgFilePath.isEmpty()){
                contentLayout.setBackgroundResource(R.drawable.shape_bg_device)
                btnTransparent.visibility = View.GONE
            }else{
                btnTransparent.visibility = View.VISIBLE
                // The isAdded check skips a load that finishes after the fragment is detached. The
                // bitmap gets the current transparency as alpha, the mask is laid over it, and the
                // result and both source bitmaps are passed to
                // TransformUtils.setBackgroundAndRecycle.
                Glide.with(mContext).asBitmap()
                    .load("${Business.IMAGE_URL}${bgFilePath}")
                    .into(object : BitmapTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap) {
                            if (!isAdded) return
                            val bitmapTransparent = BitmapUtils.setBitmapAlpha(resource,transparency)
                            val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val resultBitmap = BitmapUtils.overlayBitmap(bitmapTransparent, maskBitmap)
                            TransformUtils.setBackgroundAndRecycle(contentLayout,BitmapDrawable(resources, resultBitmap), maskBitmap, bitmapTransparent)
                        }
                        override fun onLoadCleared(placeholder: Drawable?) {

                        }
                    })
            }
        }else{
            btnTransparent.visibility = View.VISIBLE
            // A local background is loaded from bgFileUrl as a File and goes through the same
            // alpha and mask steps.
            Glide.with(mContext).asBitmap().load(File(bgFileUrl)).into(object : BitmapTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap) {
                    if (!isAdded) return
                    val bitmapTransparent = BitmapUtils.setBitmapAlpha(resource,transparency)
                    val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                    val resultBitmap = BitmapUtils.overlayBitmap(bitmapTransparent, maskBitmap)
                    TransformUtils.setBackgroundAndRecycle(contentLayout,BitmapDrawable(resources, resultBitmap), maskBitmap, bitmapTransparent)
                }
                override fun onLoadCleared(placeholder: Drawable?) {

                }
            })
        }
    }

    override fun onRequestSuccess() {
        // Success and failure both leave the screen.
        popBackStack()
    }

    override fun onRequestFailed() {
        popBackStack()
    }

    override fun applyBackgroundConfig() {
        // If the third field of the saved style is not among the known backgrounds, it is
        // downloaded and popBackStack() is not called yet.
        if(originalStyle.isNotEmpty() && backgroundList.isNotEmpty()){
            val configItems = originalStyle.split(",")
            if(configItems.size > 2){
                val serviceBgUrl = configItems[2]
                var noCache = true
                // Linear search for an entry whose filePath equals the saved third field; a match
                // means no download is needed.
                for(item in backgroundList){
                    if(serviceBgUrl == item.filePath){
                        noCache = false
                        break
                    }
                }
                if(noCache){ //本地没有该背景
                    presenter.downloadBackground(serviceBgUrl)
                    return
                }
            }
            // Reached when the background is already known or the style has fewer than three
            // fields.
            popBackStack()
        }else{
            popBackStack()
        }
    }

    override fun onBackgroundSelected(fileId: String, filePath: String) { //保存样式到服务器
        // Unlike the save button, this path keeps the current colour and transparency but takes
        // the path supplied by the callback before saving again.
        this.bgFilePath = filePath
        backgroundConfig = "${textColor},${transparency.toString(16)},${bgFilePath}"
        presenter.saveStyle(subDevice!!,ViewUtils.getHomeId(Business), mainDevice!!.iotId, backgroundConfig,if (backgroundType==2){bgFilePath}else{""})
    }

    /**
     * The back key is always consumed; leaving happens through popBackStack(), either directly or after the
     * discard prompt is confirmed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isStyleChanged()) {
                popBackStack()
            } else {
                val builder = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, builder)
                builder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)
                ) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.create().show()
            }
            return true
        }
        // Keys other than back are not consumed and are left to the caller.
        return false
    }

    /**
     * Receives EventBus messages. Only "msg"/"single" messages addressed to this target with a
     * matching device id and address change the background. data4 chooses the type, and the path
     * goes to bgFilePath or bgFileUrl to match. data5 replaces backgroundList. The casts throw if
     * a payload has another type. Other messages with UPDATE_HOME_FRAGMENT only refresh the
     * devices.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (ViewUtils.isMessageType(msg, "msg", "single")) {
            if (msg.target == target) {
                if (msg.action == Action.CHANGE_DEVICE_BG) {
                    val deviceId = msg.data1 as String
                    val deviceAddr = msg.data2 as Int
                    val bgFilePath = msg.data3 as String
                    if (deviceId == this.deviceId && deviceAddr == this.deviceAddr) {
                        backgroundType = msg.data4 as Int
                        if(backgroundType == 1){
                            this.bgFilePath = bgFilePath
                        }else if(backgroundType == 2){
                            bgFileUrl = bgFilePath
                        }
                        backgroundList.clear()
                        backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                        applyStyle()
                    }
                }
            }
        } else if(msg.action==Action.UPDATE_HOME_FRAGMENT){
            refreshDevices()
        }
    }
}
