/*
 * Edits how one module of a sub-device's display looks: LCD icon, title style, layout style,
 * background picture, transparency and text colour, plus the panel name when the module's addr is
 * 1. onCreate resolves the main and sub device through Business and turns the "data" argument into
 * originalModule, a baseline, and editedModule, a working copy. Each menu row opens a dialog that
 * writes into editedModule and refreshes its preview. Save either uploads a locally picked picture
 * first, continuing in onUploadFinished, or builds the new style string and linked-sensor
 * parameter at once and hands them to ModuleStylePresenter. The presenter's callbacks then leave
 * the screen: they pop back when backgroundType is 1, and otherwise post an EventBus message to
 * the module list and switch to it.
 */
package com.lorrotor.homgar.ui.fragment

import adapter.StationModuleAdapter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.bean.LinkedSensor
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.RadiusImageView
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.ModuleStyleDialog
import com.lorrotor.homgar.ui.widget.dialog.TitleStyleDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import product.ProductType
import contracts.ModuleStyleView
import dialogs.LcdIconDialog
import dialogs.StyleCheckedChangeListener
import extensions.onDebouncedClick
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import presenters.ModuleStylePresenter
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import java.util.ArrayList
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment

class HWS388WRFModuleStyleFragment : BaseMvpFragment<ModuleStylePresenter>(), ModuleStyleView {

    /**
     * Main device id from the "MID" argument. Together with deviceAddr it looks up both devices in
     * Business and filters incoming EventMsg data.
     */
    private var deviceId: String = ""
    /**
     * Sub-device address under that main device, read from the "addr" argument.
     */
    private var deviceAddr = 0

    /**
     * Read from the "type" argument. With 1, save goes through alterWeatherStationModule and
     * finishes with popBackStack. Any other value appends editedModule as a new '|'-separated
     * entry of the sub-device style and finishes by posting to the module list.
     */
    private var backgroundType = 1

    /**
     * Baseline compared against in hasUnsavedChanges and used for the addr-1 decisions. Only its
     * lcdIcon is rewritten, in onCreate, from the linked sensors.
     */
    private var originalModule = ModuleBean()

    /**
     * Working copy that every dialog writes into and every preview reads from. It is also the only
     * item shown by adapter.
     */
    private var editedModule = ModuleBean()
    private var mainDevice: MainDevice? = null
    private var subDevice: SubDevice? = null
    /**
     * Set by the presenter callbacks and forwarded as data3 of the module-list message in
     * onStyleSaved and onStyleUpdated. It stays empty until one of those callbacks runs.
     */
    private var textColor: String? = ""
    /**
     * Backgrounds last delivered by the selection screen through dealMsg, replaced as a whole each
     * time. The name and upload callbacks search it by filePath.
     */
    private val backgroundList = ArrayList<BackgroundBean>()


    private lateinit var adapter: StationModuleAdapter

    /**
     * Alpha passed to BitmapUtils.setBitmapAlpha for the content background. It stays 100 unless
     * the sub-device style has a second comma field, which is parsed as hex; "333333,50,x" gives
     * 0x50 = 80.
     */
    private var originalStyle = 100
    /**
     * Third comma field of the sub-device style. When empty, a bundled drawable is drawn instead;
     * otherwise the value is appended to Business.IMAGE_URL and loaded with Glide.
     */
    private var backgroundConfig: String = ""

    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var saveButton: ImageButton
    private lateinit var contentLayout: RelativeLayout
    private lateinit var moduleList: RecyclerView
    private lateinit var moduleNameLayout: RelativeLayout
    private lateinit var moduleNameTitle: TextView
    private lateinit var moduleNameText: TextView
    private lateinit var lcdIconLayout: RelativeLayout
    private lateinit var lcdIconTitle: TextView
    private lateinit var titleStyleLayout: RelativeLayout

    private lateinit var titleStyleTitle: TextView

    private lateinit var styleLayout: RelativeLayout
    private lateinit var styleTitle: TextView
    private lateinit var menuLayout: LinearLayout
    private lateinit var backgroundLayout: RelativeLayout
    private lateinit var backgroundTitle: TextView
    private lateinit var transparencyLayout: RelativeLayout
    private lateinit var transparencyTitle: TextView
    private lateinit var textColorLayout: RelativeLayout
    private lateinit var textColorTitle: TextView
    private lateinit var iconValueText: TextView
    private lateinit var lcdIconImage: ImageView
    private lateinit var titleValueText: TextView
    private lateinit var styleValueText: TextView
    private lateinit var backgroundImage: ImageView
    private lateinit var transparencyValueText: TextView
    private lateinit var textColorImage: RadiusImageView


    /**
     * Runs before the view exists, so it fixes subDevice, originalModule and editedModule, which
     * initViews and every listener read later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same "MID" and "addr" keys are later handed to the background selection screen.
        deviceId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")
        backgroundType = requireArguments().getInt("type")


        // Finishes the host activity when either device is gone. Only the sub-device check returns
        // early, because the code below dereferences subDevice.
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            activity?.finish()
        }

        subDevice = Business.getSubDevice(deviceId, deviceAddr)
        if (subDevice == null) {
            activity?.finish()
            return
        }

        // A missing "data" parcel falls back to a default ModuleBean.
        originalModule = (requireArguments().getParcelable<ModuleBean>("data") ?: ModuleBean())
        originalModule.apply {
            // The icon is taken from the linked sensor whose addr equals the module's addr. If
            // several match, the last one wins; if none match, the parcel's value stays.
            for (sensor in subDevice!!.weatherSensorLinkedSensors) {
                if (sensor.addr == addr) {
                    lcdIcon = sensor.icon
                }
            }
        }
        // The copy keeps dialog edits away from originalModule. lcdIcon is assigned explicitly so
        // both objects start with the same icon, whatever copy() carries over.
        editedModule = originalModule.copy()
        editedModule.lcdIcon = originalModule.lcdIcon
    }

    override fun getLayoutId(): Int = R.layout.fragment_hws388wrf_module_style

    override fun initListeners() {
        // With unsaved edits, a HintDialog asks before discarding; otherwise the screen pops at
        // once. handleBackKey applies the same rule to the hardware back key.
        backButton.onDebouncedClick {
            if (hasUnsavedChanges()) {
                val builder = HintDialog.DialogBuilder(mContext)
                builder.setContent(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
                builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                builder.create().show()
            } else {
                popBackStack()
            }
        }
        // There are three outcomes. A local picture is uploaded first, and the rest happens in
        // onUploadFinished. Otherwise the style string and linked-sensor parameter are built here
        // and sent through updateSubDeviceAndName or updateSubDevice. With backgroundType 1 and
        // nothing changed, the screen just pops back.
        saveButton.onDebouncedClick {
            if (backgroundType == 1) {
                if (hasUnsavedChanges()) {
                    if (backgroundType == 1) {
                        if (editedModule!!.isLocalePic) {
                            presenter.uploadFile(editedModule!!.filePath)
                        } else {
                            // alterWeatherStationModule's return value is what the presenter calls
                            // below receive as the style argument.
                            val o = subDevice!!.alterWeatherStationModule(editedModule!!)

                            // The linked-sensor parameter is rebuilt only for a module other than
                            // addr 1 whose LCD icon changed. In every other case an empty string
                            // is sent in its place.
                            if (editedModule!!.addr != 1 && editedModule!!.lcdIcon != originalModule.lcdIcon) {
                                val copy = subDevice!!.copy()
                                val subDevice1 = subDevice!!
                                val weatherStationLinkedModules = subDevice1.weatherStationLinkedModules
                                val weatherStationLinkedModuleList = ArrayList<ModuleBean>()
                                // The matches are the very objects in subDevice's
                                // weatherStationLinkedModules. Setting their icon therefore
                                // changes the list converted below, while the copy only receives
                                // the resulting parameter.
                                for (weatherStationLinkedModule in weatherStationLinkedModules) {
                                    if (weatherStationLinkedModule.addr == editedModule!!.addr) {
                                        weatherStationLinkedModuleList.add(weatherStationLinkedModule)
                                    }
                                }
                                val iterator: Iterator<ModuleBean> = weatherStationLinkedModuleList.iterator()
                                while (iterator.hasNext()) {
                                    val moduleBean = iterator.next()
                                    moduleBean.lcdIcon = editedModule!!.lcdIcon
                                }
                                // Modules are mapped to linked sensors and then to a parameter
                                // string stored on the copy. copy.param is what goes to the
                                // presenter.
                                copy.weatherSensorLinkedSensorsParam = LinkedSensor.getParamByLinkedSensors(LinkedSensor.getLinkedSensorsByModules(weatherStationLinkedModules))
                                // Only the addr-1 module shows the name row. When its text differs
                                // from displayName, the combined name-and-style call is made, and
                                // return keeps the plain update from also running.
                                if (originalModule!!.addr == 1) {
                                    if (moduleNameText.text.toString() != subDevice?.displayName) {
                                        presenter.updateSubDeviceAndName(Business.homeId, mainDevice!!.iotId, moduleNameText.text.toString(), copy.param, o, subDevice!!)
                                        return@onDebouncedClick
                                    }
                                }
                                presenter.updateSubDevice(subDevice!!, Business.homeId, mainDevice!!.iotId, copy.param, o)
                            } else {
                                if (originalModule!!.addr == 1) {
                                    if (moduleNameText.text.toString() != subDevice?.displayName) {
                                        presenter.updateSubDeviceAndName(Business.homeId, mainDevice!!.iotId, moduleNameText.text.toString(), "", o, subDevice!!)
                                        return@onDebouncedClick
                                    }
                                }
                                presenter.updateSubDevice(subDevice!!, Business.homeId, mainDevice!!.iotId, "", o)
                            }
                        }
                    } else if (editedModule!!.isLocalePic) {
                        presenter.uploadFile(editedModule!!.filePath)
                    } else {
                        var str1 = subDevice?.style
                        if (str1 == null) {
                            str1 = ""
                        }
                        var str2 = editedModule!!.toParam()
                        if (str1.length > 0) {
                            str1 = str1 + '|'
                        }
                        str1 = str1 + str2
                        val copy = subDevice!!.copy()
                        val subDevice1 = subDevice!!
                        val weatherStationLinkedModules = subDevice1.weatherStationLinkedModules
                        weatherStationLinkedModules.add(editedModule!!)
                        copy.weatherSensorLinkedSensorsParam = LinkedSensor.getParamByLinkedSensors(LinkedSensor.getLinkedSensorsByModules(weatherStationLinkedModules))
                        if (originalModule!!.addr == 1) {
                            if (moduleNameText.text.toString() != subDevice?.displayName) {
                                presenter.updateSubDeviceAndName(Business.homeId, mainDevice!!.iotId, moduleNameText.text.toString(), copy.param, str1, subDevice!!)
                                return@onDebouncedClick
                            }
                        }
                        presenter.updateSubDevice(subDevice!!, Business.homeId, mainDevice!!.iotId, copy.param, str1)
                    }
                } else {
                    popBackStack()
                }
            } else {
                if (editedModule!!.isLocalePic) {
                    presenter.uploadFile(editedModule!!.filePath)
                } else {
                    // The new module's toParam() is appended to the existing style with a '|'
                    // separator. For example, style "A" with param "B" gives "A|B", and an empty
                    // or null style gives just "B".
                    var str1 = subDevice?.style
                    if (str1 == null) {
                        str1 = ""
                    }
                    var str2 = editedModule!!.toParam()
                    if (str1.length > 0) {
                        str1 = str1 + '|'
                    }
                    str1 = str1 + str2
                    val copy = subDevice!!.copy()
                    val subDevice1 = subDevice!!
                    val weatherStationLinkedModules = subDevice1.weatherStationLinkedModules
                    // editedModule is added to subDevice's own linked-module list, so the new
                    // module's sensor is part of the parameter computed next.
                    weatherStationLinkedModules.add(editedModule!!)
                    copy.weatherSensorLinkedSensorsParam = LinkedSensor.getParamByLinkedSensors(LinkedSensor.getLinkedSensorsByModules(weatherStationLinkedModules))
                    if (originalModule!!.addr == 1) {
                        if (moduleNameText.text.toString() != subDevice?.displayName) {
                            presenter.updateSubDeviceAndName(Business.homeId, mainDevice!!.iotId, moduleNameText.text.toString(), copy.param, str1, subDevice!!)
                            return@onDebouncedClick
                        }
                    }
                    presenter.updateSubDevice(subDevice!!, Business.homeId, mainDevice!!.iotId, copy.param, str1)
                }
            }
        }
        // Opens an EditDialog for the panel name. Confirming only updates moduleNameText; the name
        // reaches the server on save, where it is compared with displayName.
        moduleNameLayout.onDebouncedClick {
            EditDialog.DialogBuilder(mContext).apply {
                dialog.titleView.text = TextManager.TextLookup.getText(StringKey.PANEL_NAME)
                setHint(TextManager.TextLookup.getText(StringKey.PANEL_NAME_INPUT_HINT))
                create()
                setText(moduleNameText.text.toString())
                setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)) { moduleNameConfirm, editedText ->
                    val originalName = moduleNameText.text.toString()
                    val editedName = editedText
                    // An unchanged name just closes the dialog, leaving the text view as it was.
                    if (originalName == editedName) {
                        moduleNameConfirm.dismiss()
                        return@setPositiveButton
                    }
                    moduleNameText.text = editedText
                    moduleNameConfirm.dismiss()
                }
            }.dialog.show()
        }


        lcdIconLayout.onDebouncedClick {
            // The dialog reports the chosen index, which becomes lcdIcon; refreshLcdIcon maps it
            // to a drawable.
            LcdIconDialog(mContext, editedModule!!.lcdIcon) { index ->
                editedModule!!.lcdIcon = (index)
                refreshLcdIcon()
            }.apply {
                // menuLayout is hidden while a dialog is open and shown again on dismiss. The
                // transparency, colour, style and title dialogs follow the same pattern.
                setOnDismissListener {
                    menuLayout.visibility = View.VISIBLE
                    refreshLcdIcon()
                }
            }.show()
            menuLayout.visibility = View.INVISIBLE
        }


        titleStyleLayout.onDebouncedClick {

            TitleStyleDialog.DialogBuilder(mContext).apply {
                // The dialog opens on the current titleStyle; each pick is written immediately,
                // and titleStyleStr supplies the label.
                selectStyle(editedModule!!.titleStyle)
                setStyleListener { titleStyle ->
                    editedModule!!.titleStyle = (titleStyle)
                    titleValueText.text = editedModule!!.titleStyleStr
                }
            }.dialog.apply {
                setOnDismissListener {
                    menuLayout.visibility = View.VISIBLE
                    titleValueText.text = editedModule!!.titleStyleStr
                }
                show()
            }
            menuLayout.visibility = View.INVISIBLE
        }

        styleLayout.onDebouncedClick {
            // number of selectable styles depends on the module's product
            var type = 1
            // pCode picks the count: 5 for the five-style codes; 6 for the six-style and panel
            // codes; 1 for anything else. The count is passed to hideStyles.
            if (editedModule!!.pCode == ProductType.FIVE_STYLE_PRIMARY.code || editedModule!!.pCode == ProductType.FIVE_STYLE_SECONDARY.code) {
                type = 5
            } else if (editedModule!!.pCode == ProductType.SIX_STYLE_PRIMARY.code || editedModule!!.pCode == ProductType.SIX_STYLE_SECONDARY.code || editedModule!!.pCode == ProductType.PANEL_PRIMARY.code || editedModule!!.pCode == ProductType.PANEL_SECONDARY.code) {
                type = 6
            }
            ModuleStyleDialog.DialogBuilder(mContext).apply {
                hideStyles(type)
                selectStyle(editedModule!!.style)
                // Each checked change writes style immediately, so dismissing the dialog keeps the
                // last pick; the label is redrawn on dismiss.
                dialog.styleGroup.setOnCheckedChangeListener(StyleCheckedChangeListener(this) { style ->
                    editedModule!!.style = (style)
                })
            }.dialog.apply {
                setOnDismissListener {
                    menuLayout.visibility = View.VISIBLE
                    refreshStyleValue()
                }
                show()
            }
            menuLayout.visibility = View.INVISIBLE
        }
        // Opens the background selection screen with target TAG and is_module true. The choice
        // comes back as a single-mode CHANGE_PANEL_BG EventMsg handled in dealMsg.
        backgroundLayout.onDebouncedClick {
            val bundle = Bundle()
            bundle.apply {
                putString("MID", deviceId)
                putInt("addr", deviceAddr)
                putString("target", TAG)
                putBoolean("is_module", true)
            }
            val fragment = BackgroundSelectFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
        transparencyLayout.onDebouncedClick {
            TransparentSetDialog.DialogBuilder(mContext).apply {
                setTransparency(editedModule!!.transparency)
                // The selected ratio is stored as-is and shown with a percent sign by
                // refreshTransparencyValue.
                setOnTransparencySelectListener { ratio ->
                    editedModule!!.transparency = (ratio)
                    refreshTransparencyValue()
                }
            }.dialog.apply {
                setOnDismissListener {
                    menuLayout.visibility = View.VISIBLE
                    refreshTransparencyValue()
                }
                show()
            }
            menuLayout.visibility = View.INVISIBLE
        }
        textColorLayout.onDebouncedClick {
            ColorDiyDialog.DialogBuilder(mContext).apply {
                // The dialog is seeded with the current rgb in upper case, or "333333" when it is
                // empty.
                setColorText(if (editedModule!!.rgb.length > 0) editedModule!!.rgb.uppercase() else "333333")
                setColorChangeListener { colorStr ->
                    editedModule!!.rgb = (colorStr.replace("#", ""))
                    updateTextColorPreview()
                }
            }.dialog.apply {
                setOnDismissListener {
                    menuLayout.visibility = View.VISIBLE
                    updateTextColorPreview()
                }
                show()
            }
            menuLayout.visibility = View.INVISIBLE
        }
    }

    /**
     * Reattaches this view to the presenter on each resume. It then sets every label text and
     * finally rechecks that both devices still exist.
     */
    override fun onResume() {
        super.onResume()
        presenter.mView = this



        // A sub-device whose pcode is one of the two panel codes gets the panel-settings title;
        // every other sub-device gets module settings.
        if ((subDevice != null && subDevice!!.pcode == ProductType.PANEL_PRIMARY.code) || (subDevice != null && subDevice!!.pcode == ProductType.PANEL_SECONDARY.code)) {
            titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_PANEL_SETTINGS)
        } else {
            titleView.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODULE_SETTINGS)
        }
        moduleNameTitle.text = TextManager.TextLookup.getText(StringKey.PANEL_NAME)
        lcdIconTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_LCD_ICON)
        titleStyleTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_TITLE_STYLE)
        styleTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODULE_STYLE)
        backgroundTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_BACKGROUND)
        transparencyTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_BACKGROUND_TRANSPARENCY)
        textColorTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_FONT_COLOR)
        checkDeviceExists()

    }

    /**
     * Finishes the host activity if either the main device or the sub-device can no longer be
     * found. The check also runs on UPDATE_HOME_FRAGMENT events.
     */
    private fun checkDeviceExists() {
        if (Business.getMainDevice(deviceId) == null) {
            activity?.finish()
        }
        if (Business.getSubDevice(deviceId, deviceAddr) == null) {
            activity?.finish()
        }
    }

    /**
     * Creates the presenter, binds every view, then paints the current state from editedModule and
     * the sub-device style. It relies on onCreate having set subDevice and editedModule.
     */
    override fun initViews() {
        presenter = ModuleStylePresenter()
        presenter.mView = this
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        saveButton = requireView().findViewById(R.id.btnSave)
        contentLayout = requireView().findViewById(R.id.rlContent)
        moduleList = requireView().findViewById(R.id.rvModule)
        moduleNameLayout = requireView().findViewById(R.id.rlModuleName)
        moduleNameTitle = requireView().findViewById(R.id.tvModuleNameTitle)
        moduleNameText = requireView().findViewById(R.id.tvModuleName)
        lcdIconLayout = requireView().findViewById(R.id.rlLcdIcon)
        lcdIconTitle = requireView().findViewById(R.id.tvLcdIcon)
        titleStyleLayout = requireView().findViewById(R.id.rlTitleStyle)
        titleStyleTitle = requireView().findViewById(R.id.tvTitleStyle)
        styleLayout = requireView().findViewById(R.id.rlStyle)
        styleTitle = requireView().findViewById(R.id.tvStyle)
        menuLayout = requireView().findViewById(R.id.llMenu)
        backgroundLayout = requireView().findViewById(R.id.rlBackground)
        backgroundTitle = requireView().findViewById(R.id.tvBackground)
        transparencyLayout = requireView().findViewById(R.id.rlTransparency)
        transparencyTitle = requireView().findViewById(R.id.tvTransparency)
        textColorLayout = requireView().findViewById(R.id.rlTextColor)
        textColorTitle = requireView().findViewById(R.id.tvTextColor)
        iconValueText = requireView().findViewById(R.id.tvIconValue)
        lcdIconImage = requireView().findViewById(R.id.ivLcdIcon)
        titleValueText = requireView().findViewById(R.id.tvTitleValue)
        styleValueText = requireView().findViewById(R.id.tvStyleValue)
        backgroundImage = requireView().findViewById(R.id.ivBackgroundValue)
        transparencyValueText = requireView().findViewById(R.id.tvTransparencyValue)
        textColorImage = requireView().findViewById(R.id.ivTextColorValue)
        // The list shows a single-item list holding editedModule; dealMsg refreshes it after a
        // background change.
        adapter = StationModuleAdapter(arrayListOf(editedModule), this)
        moduleList.layoutManager = LinearLayoutManager(mContext)
        moduleList.adapter = adapter
        // The addr-1 module shows the name row seeded with displayName and hides the LCD icon row;
        // every other addr does the reverse.
        if (originalModule.addr == 1) {
            lcdIconLayout.visibility = View.GONE
            moduleNameLayout.visibility = View.VISIBLE
            moduleNameText.text = subDevice?.displayName
        } else {
            lcdIconLayout.visibility = View.VISIBLE
            moduleNameLayout.visibility = View.GONE
        }
        val pCode = editedModule!!.pCode
        styleLayout.visibility = View.VISIBLE
        var subDeviceStyle = subDevice?.style
        // The style is split on commas: field 0 is a six-character colour, which is only
        // validated; field 1 is a hex alpha; field 2 is the background name. split always yields
        // at least one element, so parts[0] exists.
        if (subDeviceStyle != null && subDeviceStyle.length != 0) {
            // 先使用,分割字符串
            val parts = subDeviceStyle.split(",")

            // 解析字体颜色
            if (parts[0].length == 6) {
                try {
                    Color.parseColor("#" + parts[0])
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }

            // 解析透明度
            try {
                if (parts.size > 1) {
                    // A hex parse such as "64" gives 100. A parse failure is logged and leaves the
                    // previous value in place.
                    originalStyle = parts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }

            // 获取背景配置
            if (parts.size > 2) {
                backgroundConfig = parts[2]
            }
        }
        // 处理背景
        if (backgroundConfig.length == 0) {
            // With no background name, the bundled picture is faded by originalStyle and overlaid
            // with the mask. The three source bitmaps are recycled once the drawable holds
            // finalBitmap.
            val originalBitmap = BitmapFactory.decodeResource(
                this.resources, R.mipmap.shape_bg_vd201
            )
            val processedBitmap = BitmapUtils.setBitmapAlpha(originalBitmap, originalStyle)
            val maskBitmap = BitmapFactory.decodeResource(
                this.resources, R.mipmap.img_bg_mask
            )
            val finalBitmap = BitmapUtils.overlayBitmap(processedBitmap, maskBitmap)

            contentLayout.background = BitmapDrawable(this.resources, finalBitmap)

            originalBitmap?.recycle()
            maskBitmap?.recycle()
            processedBitmap?.recycle()
        } else {
            // A remote background loads asynchronously and gets the same alpha and mask.
            // onLoadCleared does nothing, so the last drawable stays set.
            Glide.with(this)
                .asBitmap()
                .load(Business.IMAGE_URL + backgroundConfig)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val processedBitmap = BitmapUtils.setBitmapAlpha(resource, originalStyle)
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        contentLayout.background = BitmapDrawable(resources, BitmapUtils.overlayBitmap(processedBitmap, maskBitmap))
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        }

        // Every preview row is drawn from editedModule once the background handling is done.
        refreshLcdIcon()
        titleValueText.text = editedModule!!.titleStyleStr
        refreshStyleValue()
        refreshBackgroundImage()
        refreshTransparencyValue()
        updateTextColorPreview()
    }

    /**
     * Presenter callback after a save. With backgroundType 1 it pops back. Otherwise it sends the
     * module list an UPDATE_ADD_DEVICE message carrying deviceId, deviceAddr and textColor, then
     * replaces this screen with the list.
     */
    override fun onStyleSaved() {
        if (backgroundType == 1) {
            popBackStack()
        } else {
            val eventMsg = EventMsg()
            eventMsg.target = "HWS388WRFModuleListFragment"
            eventMsg.mode = "single"
            eventMsg.action = Action.UPDATE_ADD_DEVICE
            eventMsg.data1 = deviceId
            eventMsg.data2 = deviceAddr
            eventMsg.data3 = textColor
            EventBus.getDefault().post(eventMsg)
            startFragmentAndDestroy(HWS388WRFModuleListFragment::class.java)
        }
    }

    /**
     * Same outcome as onStyleSaved, for the update path.
     */
    override fun onStyleUpdated() {
        if (backgroundType == 1) {
            popBackStack()
        } else {
            val eventMsg = EventMsg()
            eventMsg.target = "HWS388WRFModuleListFragment"
            eventMsg.mode = "single"
            eventMsg.action = Action.UPDATE_ADD_DEVICE
            eventMsg.data1 = deviceId
            eventMsg.data2 = deviceAddr
            eventMsg.data3 = textColor
            EventBus.getDefault().post(eventMsg)
            startFragmentAndDestroy(HWS388WRFModuleListFragment::class.java)
        }
    }

    /**
     * Callback after the combined name-and-style call; style is stored in textColor. If the
     * background changed, an entry in backgroundList whose filePath equals
     * originalModule.background lets the screen finish as in onStyleSaved, with style as data3.
     * Otherwise uploadBackground is called and the screen stays. An empty backgroundList never
     * matches.
     */
    override fun onNameUpdated(result: String?, name: String?, style: String?) {
        this.textColor = style
        if (editedModule!!.background != originalModule.background) {
            var findFlag = false
            val it: Iterator<BackgroundBean> = backgroundList.iterator()
            while (true) {
                if (!it.hasNext()) {
                    break
                }
                val next = it.next()
                if (next.filePath == originalModule.background) {
                    findFlag = true
                    break
                }
            }
            if (findFlag) {
                if (backgroundType == 1) {
                    popBackStack()
                } else {
                    val eventMsg = EventMsg()
                    eventMsg.target = "HWS388WRFModuleListFragment"
                    eventMsg.mode = "single"
                    eventMsg.action = Action.UPDATE_ADD_DEVICE
                    eventMsg.data1 = deviceId
                    eventMsg.data2 = deviceAddr
                    eventMsg.data3 = style
                    EventBus.getDefault().post(eventMsg)
                    startFragmentAndDestroy(HWS388WRFModuleListFragment::class.java)
                }
            } else {
                presenter.uploadBackground(originalModule!!.background)
            }
        } else if (backgroundType == 1) {
            popBackStack()
        } else {
            val eventMsg = EventMsg()
            eventMsg.target = "HWS388WRFModuleListFragment"
            eventMsg.mode = "single"
            eventMsg.action = Action.UPDATE_ADD_DEVICE
            eventMsg.data1 = deviceId
            eventMsg.data2 = deviceAddr
            eventMsg.data3 = style
            EventBus.getDefault().post(eventMsg)
            startFragmentAndDestroy(HWS388WRFModuleListFragment::class.java)
        }
    }

    /**
     * Mirrors onNameUpdated, but uses backgroundFileName both for textColor and for data3 of the
     * message.
     */
    override fun onUploadDone(textColor: String?, backgroundFileName: String?) {
        this.textColor = backgroundFileName
        if (editedModule!!.background != originalModule.background) {
            var findFlag = false
            val it: Iterator<BackgroundBean> = backgroundList.iterator()
            while (true) {
                if (!it.hasNext()) {
                    break
                }
                val next = it.next()
                if (next.filePath == originalModule.background) {
                    findFlag = true
                    break
                }
            }
            if (findFlag) {
                if (backgroundType == 1) {
                    popBackStack()
                } else {
                    val eventMsg = EventMsg()
                    eventMsg.target = "HWS388WRFModuleListFragment"
                    eventMsg.mode = "single"
                    eventMsg.action = Action.UPDATE_ADD_DEVICE
                    eventMsg.data1 = deviceId
                    eventMsg.data2 = deviceAddr
                    eventMsg.data3 = backgroundFileName
                    EventBus.getDefault().post(eventMsg)
                    startFragmentAndDestroy(HWS388WRFModuleListFragment::class.java)
                }
            } else {
                presenter.uploadBackground(originalModule!!.background)
            }
        } else if (backgroundType == 1) {
            popBackStack()
        } else {
            val eventMsg = EventMsg()
            eventMsg.target = "HWS388WRFModuleListFragment"
            eventMsg.mode = "single"
            eventMsg.action = Action.UPDATE_ADD_DEVICE
            eventMsg.data1 = deviceId
            eventMsg.data2 = deviceAddr
            eventMsg.data3 = backgroundFileName
            EventBus.getDefault().post(eventMsg)
            startFragmentAndDestroy(HWS388WRFModuleListFragment::class.java)
        }
    }

    /**
     * Runs after a local picture has been uploaded. The returned filePath becomes
     * editedModule.background, so the style string built next refers to the uploaded file; the
     * rest repeats the save button's non-local branches.
     */
    override fun onUploadFinished(fileId: String, filePath: String) {
        editedModule!!.background = filePath
        if (backgroundType == 1) {
            val o =
                subDevice!!.alterWeatherStationModule(editedModule!!)

            // As in the save handler, only a non-panel module with a changed icon gets a rebuilt
            // linked-sensor parameter; every other case sends an empty string.
            if (editedModule!!.addr != 1 && editedModule!!.lcdIcon != originalModule.lcdIcon) {
                val copy = subDevice!!.copy()
                val subDevice1 = subDevice!!
                val weatherStationLinkedModules = subDevice1.weatherStationLinkedModules
                val weatherStationLinkedModuleList = java.util.ArrayList<ModuleBean>()
                val it: Iterator<ModuleBean> =
                    weatherStationLinkedModules.iterator()
                while (it.hasNext()) {
                    val next = it.next()
                    if (next.addr == editedModule!!.addr) {
                        weatherStationLinkedModuleList.add(next)
                    }
                }
                val it2: Iterator<ModuleBean> =
                    weatherStationLinkedModuleList.iterator()
                while (it2.hasNext()) {
                    val next2 = it2.next()
                    next2.lcdIcon = editedModule!!.lcdIcon
                }

                copy.weatherSensorLinkedSensorsParam = LinkedSensor.getParamByLinkedSensors(LinkedSensor.getLinkedSensorsByModules(weatherStationLinkedModules))
                if (originalModule!!.addr == 1) {
                    if (moduleNameText.text.toString() != subDevice?.displayName) {
                        presenter.updateSubDeviceAndName(Business.homeId, mainDevice!!.iotId, moduleNameText.text.toString(), copy.param, o, subDevice!!)
                        return
                    }
                }
                presenter.updateSubDevice(
                    subDevice!!,
                    Business.homeId,
                    mainDevice!!.iotId, copy.param, o
                )
            } else {
                if (originalModule!!.addr == 1) {
                    if (moduleNameText.text.toString() != subDevice?.displayName) {
                        presenter.updateSubDeviceAndName(Business.homeId, mainDevice!!.iotId, moduleNameText.text.toString(), "", o, subDevice!!)
                        return
                    }
                }
                presenter.updateSubDevice(
                    subDevice!!,
                    Business.homeId,
                    mainDevice!!.iotId, "", o
                )
            }
        } else {
            var str1 = subDevice?.style
            if (str1 == null) {
                str1 = ""
            }

            // For example, an existing style "A" and param "B" give str3 "A|B"; an empty style
            // gives just "B".
            var o = editedModule!!.toParam()
            if (str1.length > 0) {
                str1 = str1 + '|'
            }
            val str3 = str1 + o
            val copy = subDevice!!.copy()
            val subDevice1 = subDevice!!
            val weatherStationLinkedModules = subDevice1.weatherStationLinkedModules
            weatherStationLinkedModules.add(editedModule!!)
            copy.weatherSensorLinkedSensorsParam = LinkedSensor.getParamByLinkedSensors(LinkedSensor.getLinkedSensorsByModules(weatherStationLinkedModules))
            if (originalModule!!.addr == 1) {
                if (moduleNameText.text.toString() != subDevice?.displayName) {
                    presenter.updateSubDeviceAndName(Business.homeId, mainDevice!!.iotId, moduleNameText.text.toString(), copy.param, str3, subDevice!!)
                    return
                }
            }
            presenter.updateSubDevice(
                subDevice!!,
                Business.homeId,
                mainDevice!!.iotId, copy.param, str3
            )
        }
    }

    /**
     * Icon 0 hides the image and 1 to 7 select a drawable. Any other value leaves the image and
     * its visibility as they were, while the label still comes from iconStr.
     */
    private fun refreshLcdIcon() {
        when (editedModule!!.lcdIcon) {
            0 -> lcdIconImage.visibility = View.INVISIBLE
            1 -> {
                lcdIconImage.visibility = View.VISIBLE
                lcdIconImage.setImageResource(com.lorrotor.homgar.R.mipmap.icon_lcd_outdoor)
            }

            2 -> {
                lcdIconImage.visibility = View.VISIBLE
                lcdIconImage.setImageResource(com.lorrotor.homgar.R.mipmap.icon_lcd_baby)
            }

            3 -> {
                lcdIconImage.visibility = View.VISIBLE
                lcdIconImage.setImageResource(com.lorrotor.homgar.R.mipmap.icon_lcd_garden)
            }

            4 -> {
                lcdIconImage.visibility = View.VISIBLE
                lcdIconImage.setImageResource(com.lorrotor.homgar.R.mipmap.icon_lcd_swimming_pool)
            }

            5 -> {
                lcdIconImage.visibility = View.VISIBLE
                lcdIconImage.setImageResource(com.lorrotor.homgar.R.mipmap.icon_lcd_pet)
            }

            6 -> {
                lcdIconImage.visibility = View.VISIBLE
                lcdIconImage.setImageResource(com.lorrotor.homgar.R.mipmap.icon_lcd_wine_cellar)
            }

            7 -> {
                lcdIconImage.visibility = View.VISIBLE
                lcdIconImage.setImageResource(com.lorrotor.homgar.R.mipmap.icon_lcd_study)
            }
        }
        iconValueText.text = editedModule!!.iconStr
    }

    private fun refreshStyleValue() {
        // Styles are stored zero-based and shown one-based, so style 0 reads as the style label
        // followed by "1".
        styleValueText.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODULE_STYLE) + " " + (editedModule!!.style + 1)
    }

    private fun refreshBackgroundImage() {
        // A local pick is decoded synchronously from filePath. Otherwise Glide loads IMAGE_URL
        // plus background, or the bundled white picture when background is empty, using the same
        // picture as the placeholder.
        if (editedModule!!.isLocalePic) {
            backgroundImage.setImageBitmap(BitmapFactory.decodeFile(editedModule!!.filePath))
        } else {
            val str: Any = if (editedModule!!.background.length == 0) {
                com.lorrotor.homgar.R.mipmap.bg_white
            } else {
                StringBuilder().append(Business.IMAGE_URL).append(editedModule!!.background).toString()
            }
            Glide.with(this)
                .load(str)
                .placeholder(com.lorrotor.homgar.R.mipmap.bg_white)
                .dontAnimate().into(backgroundImage)
        }
    }

    private fun refreshTransparencyValue() {
        // Transparency 80 is shown as "80%".
        transparencyValueText.text = StringBuilder().append(editedModule!!.transparency).append("%").toString()
    }

    /**
     * Returns true when string() differs, when lcdIcon differs, or, for the addr-1 module, when
     * the name text differs from displayName. Otherwise it returns false.
     */
    private fun hasUnsavedChanges(): Boolean {
        var z = false
        return if (editedModule!!.string() == originalModule.string()) {
            if (editedModule!!.lcdIcon == originalModule.lcdIcon) {
                z = false
                if (editedModule!!.addr == 1) {
                    // The name is checked only for addr 1, the only module whose name row is
                    // shown.
                    if (moduleNameText.text != subDevice?.displayName) {
                        z = true
                    } else {
                        z = false
                    }
                }
                if (!z) {
                    return false
                }
            }
            return true
        } else true
    }

    /**
     * Consumes only the back key, returning true; other keys return false. Back follows the same
     * discard prompt as the back button.
     */
    override fun handleBackKey(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false
        }
        if (!hasUnsavedChanges()) {
            popBackStack()
        } else {
            val builder = HintDialog.DialogBuilder(mContext)
            builder.setContent(TextManager.TextLookup.getText(StringKey.DISCARD_HINT))
            builder.setButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                dialog.dismiss()
                popBackStack()
            }
            builder.create().show()
        }
        return true
    }

    /**
     * EventBus subscriber. A single-mode CHANGE_PANEL_BG aimed at TAG carries the device id in
     * data1, addr in data2, the background string in data3, the kind in data4 and the background
     * list in data5.
     */
    @Subscribe
    fun dealMsg(eventMsg: EventMsg) {
        if (eventMsg.mode == "single") {
            if (eventMsg.target == TAG && eventMsg.action == Action.CHANGE_PANEL_BG) {
                val str = eventMsg.data1 as String
                val intValue = eventMsg.data2 as Int
                val bgStr = eventMsg.data3 as String
                // Messages for another device or address are ignored before data4 and data5 are
                // cast.
                if (str == deviceId && intValue == deviceAddr) {
                    val i = eventMsg.data4 as Int
                    // Kind 1 selects a server background and clears any local pick. Kind 2 stores
                    // a local file path and marks it local, leaving background untouched until the
                    // upload in onUploadFinished replaces it.
                    if (i == 1) {
                        editedModule!!.background = bgStr
                        editedModule!!.isLocalePic = false
                        editedModule!!.filePath = ""
                    } else if (i == 2) {
                        editedModule!!.filePath = bgStr
                        editedModule!!.isLocalePic = true
                    }
                    backgroundList.clear()
                    backgroundList.addAll(eventMsg.data5 as ArrayList<BackgroundBean>)
                    refreshBackgroundImage()
                    adapter.setData(arrayListOf(editedModule))
                }
            }
        } else if (eventMsg.action == Action.UPDATE_HOME_FRAGMENT) {
            // Any other UPDATE_HOME_FRAGMENT message rechecks that both devices still exist.
            checkDeviceExists()
        }
    }

    /**
     * rgb must be a valid hex colour without '#', or empty, which previews as 333333.
     * Color.parseColor throws IllegalArgumentException otherwise.
     */
    private fun updateTextColorPreview() {
        // SRC_IN tints only the image's non-transparent pixels with the parsed colour.
        textColorImage.setColorFilter(
            PorterDuffColorFilter(Color.parseColor("#" + (if (editedModule!!.rgb.length > 0) editedModule!!.rgb else "333333")), PorterDuff.Mode.SRC_IN)
        )
    }
}
