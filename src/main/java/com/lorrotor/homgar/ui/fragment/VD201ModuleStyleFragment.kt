/*
 * Edits how one module of a VD201 sub-device is shown: its title style, module style, background
 * picture, background transparency and text colour. The module passed in the arguments is kept as
 * a baseline, and every dialog writes into a copy of it. The preview list and the value rows are
 * redrawn from that copy, and comparing the two decides whether leaving needs a discard prompt.
 * Saving is done through the presenter. A picture picked from the device is uploaded first, and
 * onBackgroundUploaded then sends the save. onSaveResult may delete the replaced server background
 * before it posts an update event and returns to the calling screen. Background choices come back
 * from BackgroundSelectFragment as an EventBus message that dealMsg handles.
 */
package com.lorrotor.homgar.ui.fragment

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import adapter.StationModuleAdapter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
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
import dialogs.StyleCheckedChangeListener
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.request.DeleteFileRequest
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.RadiusImageView
import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.ModuleStyleDialog
import com.lorrotor.homgar.ui.widget.dialog.TitleStyleDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog
import com.bumptech.glide.Glide
import com.google.gson.Gson
import contracts.VD201ModuleStyleView
import ext.setBindClick
import app.dialog.MiscUtils
import helpers.account
import app.ui.adapter.ViewUtilsKt
import helpers.mergeParams
import helpers.removeLastSegment
import listeners.BackgroundLoadListener
import listeners.ColorDismissListener
import listeners.StyleDismissListener
import listeners.TitleDismissListener
import listeners.TransparencyDismissListener
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import consumer.ErrorConsumer
import presenters.VD201ModuleStylePresenter
import callback.NextConsumer
import product.ProductCodes
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment

/**
 * Each dialog row writes into editedModule and redraws its own value view. Save and back decide
 * what to do from the type argument and from hasUnsavedChanges.
 */
class VD201ModuleStyleFragment : BaseMvpFragment<VD201ModuleStylePresenter>(), VD201ModuleStyleView {
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var btnSave: ImageButton
    lateinit var rlContent: RelativeLayout
    lateinit var rvModule: RecyclerView
    lateinit var rlTitleStyle: RelativeLayout
    lateinit var tvTitleStyle: TextView
    lateinit var rlStyle: RelativeLayout
    lateinit var tvStyle: TextView
    lateinit var llMenu: LinearLayout
    lateinit var rlBackground: RelativeLayout
    lateinit var tvBackground: TextView
    lateinit var rlTransparency: RelativeLayout
    lateinit var tvTransparency: TextView
    lateinit var rlTextColor: RelativeLayout
    lateinit var tvTextColor: TextView
    lateinit var tvTitleValue: TextView
    lateinit var tvStyleValue: TextView
    lateinit var ivBackgroundValue: ImageView
    lateinit var tvTransparencyValue: TextView
    lateinit var ivTextColorValue: RadiusImageView
    lateinit var adapter: StationModuleAdapter
    /**
     * Emptied by clearCache when the view is destroyed; nothing in this class adds to it.
     */
    val cache = mutableMapOf<Any, Any>()
    /**
     * Read from the "addr" argument; together with deviceId it picks the sub-device in Business
     * and filters incoming background messages.
     */
    var deviceAddr: Int = 0
    var deviceId: String = ""
    /**
     * Third comma-separated field of the sub-device style string. When empty, initViews draws the
     * built-in background instead of loading one.
     */
    var backgroundUrl: String = ""
    /**
     * Defaults to 100 and is replaced by the second style field read as hexadecimal, so "64" gives
     * 100 and "32" gives 50.
     */
    var transparency: Int = 100
    /**
     * Baseline from the "data" argument. It is never edited here and serves only for change
     * detection and for finding the replaced background after a save.
     */
    var originalModule: ModuleBean = ModuleBean()
    /**
     * Working copy that every dialog and background message mutates; the adapter shows this same
     * object.
     */
    var editedModule: ModuleBean = ModuleBean()
    var mainDevice: MainDevice? = null
    var subDevice: SubDevice? = null
    /**
     * Decides whether navigation after saving pops to VD201SettingsFragment or to VD201Fragment.
     */
    var targetName: String = ""
    /**
     * 1 means save through alterVD201Module and simply pop back; any other value saves a merged
     * param string and posts UPDATE_ADD_DEVICE before navigating.
     */
    var type: Int = 1
    /**
     * Set from the save result and sent as data3 by navigateBack and navigateBackAfterError.
     */
    var imagePath: String = ""
    /**
     * Replaced by the list carried in each CHANGE_PANEL_BG message; onSaveResult looks here for
     * the original background before deleting it.
     */
    val backgrounds = ArrayList<BackgroundBean>()
    override fun getLayoutId(): Int = R.layout.fragment_vd201_module_style

    /**
     * Resolves both devices and builds the baseline and the working copy before initViews reads
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")
        type = requireArguments().getInt("type")
        targetName = requireArguments().getString("target", "")
        mainDevice = Business.getMainDevice(deviceId)
        if (mainDevice == null) {
            getActivity()?.finish()
        }
        subDevice = Business.getSubDevice(deviceId, deviceAddr)
        if (subDevice == null) {
            getActivity()?.finish()
        }
        val data = requireArguments().getParcelable<ModuleBean>("data")
        // A missing "data" argument falls back to an empty ModuleBean, so both baseline and copy
        // start empty.
        originalModule = data ?: ModuleBean()
        // Edits go only to the copy, so originalModule keeps the values loaded at start.
        editedModule = originalModule.copy()
    }

    /**
     * Labels are set again on every resume, and the devices are checked again in case they were
     * removed while the fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_MODULE_SETTINGS, tvTitle)
        tvTitleStyle.text = TextManager.TextLookup.getText(StringKey.DEVICE_TITLE_STYLE)
        tvStyle.text = TextManager.TextLookup.getText(StringKey.DEVICE_MODULE_STYLE)
        tvBackground.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_BACKGROUND)
        tvTransparency.text = TextManager.TextLookup.getText(StringKey.DEVICE_BACKGROUND_TRANSPARENCY)
        tvTextColor.text = TextManager.TextLookup.getText(StringKey.DEVICE_FONT_COLOR)
        checkDevicesExist()
    }

    /**
     * Finishes the host activity when either the main device or the sub-device is no longer found
     * in Business. It runs on resume and on UPDATE_HOME_FRAGMENT.
     */
    fun checkDevicesExist() {
        val device = Business.getMainDevice(deviceId)
        if (device == null) {
            getActivity()?.finish()
        }
        val subDevice = Business.getSubDevice(deviceId, deviceAddr)
        if (subDevice == null) {
            getActivity()?.finish()
        }
    }

    override fun initViews() {
        // The presenter is created here, so initViews must run before any save or upload call uses
        // it.
        this.presenter = VD201ModuleStylePresenter()
        presenter.view = this
        btnBack = requireView().findViewById<View>(R.id.btnBack) as ImageButton
        tvTitle = requireView().findViewById<View>(R.id.tvTitle) as TextView
        btnSave = requireView().findViewById<View>(R.id.btnSave) as ImageButton
        rlContent = requireView().findViewById(R.id.rlContent)
        rvModule = requireView().findViewById(R.id.rvModule)
        rlTitleStyle = requireView().findViewById(R.id.rlTitleStyle)
        tvTitleStyle = requireView().findViewById(R.id.tvTitleStyle)
        rlStyle = requireView().findViewById(R.id.rlStyle)
        tvStyle = requireView().findViewById(R.id.tvStyle)
        llMenu = requireView().findViewById(R.id.llMenu)
        rlBackground = requireView().findViewById(R.id.rlBackground)
        tvBackground = requireView().findViewById(R.id.tvBackground)
        rlTransparency = requireView().findViewById(R.id.rlTransparency)
        tvTransparency = requireView().findViewById(R.id.tvTransparency)
        rlTextColor = requireView().findViewById(R.id.rlTextColor)
        tvTextColor = requireView().findViewById(R.id.tvTextColor)
        tvTitleValue = requireView().findViewById(R.id.tvTitleValue)
        tvStyleValue = requireView().findViewById(R.id.tvStyleValue)
        ivBackgroundValue = requireView().findViewById(R.id.ivBackgroundValue)
        tvTransparencyValue = requireView().findViewById(R.id.tvTransparencyValue)
        ivTextColorValue = requireView().findViewById(R.id.ivTextColorValue)
        // The adapter gets a one-item list holding editedModule itself, so the preview follows
        // edits; dealMsg hands it a new list after a background change.
        adapter = StationModuleAdapter(arrayListOf(editedModule), this)
        rvModule.layoutManager = LinearLayoutManager(mContext)
        rvModule.adapter = adapter
        editedModule.pCode
        rlStyle.visibility = View.VISIBLE
        // style string: text color, transparency (hex), background
        val style = subDevice?.style
        if (!style.isNullOrEmpty()) {
            // For a style string like "FFFFFF,64,img01.png", the colour is FFFFFF, transparency
            // becomes 100 and backgroundUrl becomes "img01.png". Missing trailing fields leave
            // their defaults.
            val split = style.split(",")
            // The colour field is only checked when it has exactly six characters; a bad value is
            // only logged.
            if (split[0].length == 6) {
                try {
                    Color.parseColor("#" + split[0])
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG, "字体颜色错误")
                }
            }
            // A transparency field that is not hexadecimal is logged and leaves transparency at
            // its current value.
            try {
                if (split.size > 1) {
                    transparency = split[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (split.size > 2) {
                backgroundUrl = split[2]
            }

        }
        // No server background: the bundled shape is given the parsed alpha, the mask is laid over
        // it, and the result becomes the content background. The source bitmaps are recycled once
        // the drawable is set.
        if (backgroundUrl.isEmpty()) {
            val backgroundBitmap = BitmapFactory.decodeResource(resources, R.mipmap.shape_bg_vd201)
            val bitmap = BitmapUtils.setBitmapAlpha(backgroundBitmap, transparency)
            val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
            val maskedBitmap = BitmapUtils.overlayBitmap(bitmap, maskBitmap)
            rlContent.background = BitmapDrawable(resources, maskedBitmap)
            backgroundBitmap.recycle()
            maskBitmap.recycle()
            bitmap.recycle()
        } else {
            // The stored value is a path that is appended to Business.IMAGE_URL.
            // BackgroundLoadListener receives the decoded bitmap and is given this fragment.
            Glide.with(mContext).asBitmap().load("${Business.IMAGE_URL}$backgroundUrl")
                .into(BackgroundLoadListener(this))
        }
        // Fills every value row from the working copy so the menu matches the preview.
        tvTitleValue.text = editedModule.titleStyleStr
        refreshStyleValue()
        refreshBackgroundImage()
        refreshTransparency()
        refreshTextColor()
    }

    override fun setListeners() {
        // With nothing changed the fragment pops at once; otherwise a discard dialog appears and
        // only its positive button pops back.
        btnBack.setBindClick {
            if (!hasUnsavedChanges()) {
                popBack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, dialogBuilder)
                dialogBuilder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog ->
                    dialog.dismiss()
                    popBack()
                }
                dialogBuilder.create().show()
            }
        }
        btnSave.setBindClick {
            // Type 1 with no changes pops back without a network call. With changes, a local
            // picture is uploaded first and the save waits for onBackgroundUploaded; otherwise
            // alterVD201Module builds the payload from the sub-device.
            if (type == 1) {
                if (!hasUnsavedChanges()) {
                    popBack()
                }else{
                    if (type == 1) {
                        if (editedModule.isLocalePic) {
                            presenter.uploadBackground(editedModule.filePath)
                        } else {
                            val module = subDevice!!.alterVD201Module(editedModule)
                            presenter.saveModule(
                                deviceAddr,
                                account(Business),
                                deviceId,
                                mainDevice!!.iotId,
                                module
                            )
                        }
                    } else {
                        if (editedModule.isLocalePic) {
                            presenter.uploadBackground(editedModule.filePath)
                        } else {
                            val param = subDevice?.param ?: ""
                            val module = editedModule.toParam()
                            val params = mergeParams(
                                if (param.isNotEmpty()) removeLastSegment(param, '|') else param,
                                module
                            )
                            presenter.saveModule(
                                deviceAddr,
                                account(Business),
                                deviceId,
                                mainDevice!!.iotId,
                                params
                            )
                        }
                    }
                }

            } else {
                // For types other than 1, a save is sent even when nothing changed. The current
                // param string has removeLastSegment applied on '|' and is then merged with
                // editedModule.toParam(); an empty param is passed through as it is.
                if (!hasUnsavedChanges()) {
                    val param = subDevice?.param ?: ""
                    val module = editedModule.toParam()
                    val params = mergeParams(
                        if (param.isNotEmpty()) removeLastSegment(param, '|') else param,
                        module
                    )
                    presenter.saveModule(
                        deviceAddr,
                        account(Business),
                        deviceId,
                        mainDevice!!.iotId,
                        params
                    )
                } else {
                    // With changes and a local picture, the upload runs first and
                    // onBackgroundUploaded builds the same merged params.
                    if (editedModule.isLocalePic) {
                        presenter.uploadBackground(editedModule.filePath)
                    } else {
                        val param = subDevice?.param ?: ""
                        val module = editedModule.toParam()
                        val params = mergeParams(
                            if (param.isNotEmpty()) removeLastSegment(param, '|') else param,
                            module
                        )
                        presenter.saveModule(
                            deviceAddr,
                            account(Business),
                            deviceId,
                            mainDevice!!.iotId,
                            params
                        )
                    }
                }
            }
        }

        // The dialog opens on the current title style, and each pick is written to the copy and
        // shown at once. The menu is hidden while the dialog is open, and the dismiss listener
        // receives this fragment.
        rlTitleStyle.setBindClick {
            val style = editedModule.titleStyle
            val builder = TitleStyleDialog.DialogBuilder(mContext).apply {
                selectStyle(style)
                setStyleListener { titleStyle ->
                    editedModule.titleStyle = titleStyle
                    tvTitleValue.text = editedModule.titleStyleStr
                }
            }
            val dialog = builder.dialog
            dialog.setOnDismissListener(TitleDismissListener(this@VD201ModuleStyleFragment, 1))
            dialog.show()
            llMenu.visibility = View.INVISIBLE
        }

        rlStyle.setBindClick {
            // How many module styles can be picked depends on the product code: 5 for both
            // irrigation codes, 6 for both wind sensor codes, 1 for any other.
            val maxStyleCount = when (editedModule.pCode) {
                ProductCodes.IRRIGATION.code,
                ProductCodes.IRRIGATION_VARIANT.code -> 5
                ProductCodes.WIND_SENSOR.code,
                ProductCodes.WIND_SENSOR_VARIANT.code -> 6
                else -> 1
            }
            val builder = ModuleStyleDialog.DialogBuilder(mContext).apply {
                hideStyles(maxStyleCount)
                selectStyle(editedModule.style)
            }
            val styleGroup = builder.dialog.styleGroup
            // The picked style is stored as a 0-based index; refreshStyleValue adds one when it
            // shows it.
            val styleListener: (Int) -> Unit = { style ->
                editedModule.style = style
                refreshStyleValue()
            }
            styleGroup.setOnCheckedChangeListener(StyleCheckedChangeListener(builder, styleListener))
            val dialog = builder.dialog
            dialog.setOnDismissListener(StyleDismissListener(this@VD201ModuleStyleFragment, 2))
            dialog.show()
            llMenu.visibility = View.INVISIBLE
        }

        // The selector receives this device's keys and target = TAG, so its CHANGE_PANEL_BG reply
        // passes the target check in dealMsg.
        rlBackground.setBindClick {
            val args = Bundle()
            args.putString("MID", deviceId)
            args.putInt("addr", deviceAddr)
            args.putString("target", TAG)
            args.putBoolean("is_module", true)
            this@VD201ModuleStyleFragment.startFragment(
                BackgroundSelectFragment().apply {
                    arguments = args
                }
            )
        }

        // The dialog opens on the copy's transparency, and each chosen ratio is stored and shown
        // as a percentage.
        rlTransparency.setBindClick {
            val value = editedModule.transparency
            val builder = TransparentSetDialog.DialogBuilder(mContext).apply {
                setTransparency(value)
                setOnTransparencySelectListener { ratio ->
                    editedModule.transparency = ratio
                    refreshTransparency()
                }
            }
            val dialog = builder.dialog
            dialog.setOnDismissListener(TransparencyDismissListener(this@VD201ModuleStyleFragment,2))
            dialog.show()
            llMenu.visibility = View.INVISIBLE
        }

        // The colour picker opens on the stored hex in upper case, or on 333333 when none is
        // stored.
        rlTextColor.setBindClick {
            val colorValue = if (editedModule.rgb.isNotEmpty()) {
                editedModule.rgb.uppercase()
            } else "333333"
            val builder = ColorDiyDialog.DialogBuilder(mContext).apply {
                setColorText(colorValue)
                setColorChangeListener { colorStr ->
                    editedModule.rgb = colorStr.replace("#", "")
                    refreshTextColor()
                }
            }
            val dialog = builder.dialog
            dialog.setOnDismissListener(ColorDismissListener(this@VD201ModuleStyleFragment,2))
            dialog.show()
            llMenu.visibility = View.INVISIBLE
        }
    }

    /**
     * The hardware back key follows the same discard rule as btnBack. It returns true to consume
     * the back key and false to let any other key pass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasUnsavedChanges()) {
                popBack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, dialogBuilder)
                dialogBuilder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    dialog -> dialog.dismiss()
                    popBack()
                }
                dialogBuilder.create().show()
            }
            return true
        }
        return false
    }

    /**
     * Compares the string() forms of the two modules, so any field that string() includes counts
     * as a change, the local picture fields among them.
     */
    fun hasUnsavedChanges(): Boolean = editedModule.string() != originalModule.string()
    fun refreshStyleValue() {
        // Shown 1-based, so a stored style of 0 reads as the style label followed by 1.
        tvStyleValue.text = "${TextManager.TextLookup.getText(StringKey.DEVICE_MODULE_STYLE)} ${editedModule.style + 1}"
    }

    fun refreshBackgroundImage() {

        // A local picture is decoded straight from filePath. Otherwise Glide loads IMAGE_URL plus
        // the background path, or the bundled white image when the path is empty, with that same
        // image shown while loading.
        if (editedModule.isLocalePic) {
            ivBackgroundValue.setImageBitmap(BitmapFactory.decodeFile(editedModule.filePath))
        } else {
            val url = if (editedModule.background.isEmpty()) {
                R.mipmap.bg_white
            } else {
                "${Business.IMAGE_URL}${editedModule.background}"
            }
            Glide.with(this).load(url).placeholder(R.mipmap.bg_white).dontAnimate()
                .into(ivBackgroundValue)
        }

    }

    fun refreshTransparency() {
        tvTransparencyValue.text = "${editedModule.transparency}%"
    }

    fun refreshTextColor() {
        // SRC_IN tints the swatch with the stored colour, and an empty rgb falls back to 333333.
        ivTextColorValue.setColorFilter(
            PorterDuffColorFilter(
                Color.parseColor("#${editedModule.rgb.ifEmpty { "333333" }}"),
                PorterDuff.Mode.SRC_IN
            )
        )
    }

    /**
     * Type 1 just pops. Other types post UPDATE_ADD_DEVICE to VD201SettingsFragment carrying
     * device id, address and imagePath, then pop to the settings fragment when it was the caller
     * and to VD201Fragment otherwise.
     */
    override fun navigateBack() {
        if (type == 1) {
            popBack()
        } else {
            EventBus.getDefault().post(EventMsg().apply {
                target = "VD201SettingsFragment"
                mode = "single"
                action = Action.UPDATE_ADD_DEVICE
                data1 = deviceId
                data2 = deviceAddr
                data3 = imagePath
            })
            if (targetName == "VD201SettingsFragment") {
                startFragmentAndPopTo(VD201SettingsFragment::class.java)
            } else {
                startFragmentAndPopTo(VD201Fragment::class.java)
            }

        }
    }

    /**
     * Follows exactly the same path as navigateBack, so the caller is told to refresh even after
     * an error.
     */
    override fun navigateBackAfterError() {
        if (type == 1) {
            popBack()
        } else {
            EventBus.getDefault().post(EventMsg().apply {
                target = "VD201SettingsFragment"
                mode = "single"
                action = Action.UPDATE_ADD_DEVICE
                data1 = deviceId
                data2 = deviceAddr
                data3 = imagePath
            })
            if (targetName == "VD201SettingsFragment") {
                startFragmentAndPopTo(VD201SettingsFragment::class.java)
            } else {
                startFragmentAndPopTo(VD201Fragment::class.java)
            }

        }
    }

    /**
     * Messages that matchesMode accepts are handled only when their target is this fragment's TAG;
     * any other message is checked only for UPDATE_HOME_FRAGMENT.
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        if (ViewUtilsKt.matchesMode(msg, "msg", "single")) {
            if (msg.target == TAG) {
                when (msg.action) {
                    Action.CHANGE_PANEL_BG -> {

                        // CHANGE_PANEL_BG carries the device id in data1, the address in data2,
                        // the picture path in data3, the kind in data4 and the selectable
                        // backgrounds in data5. Replies for a different device are ignored.
                        val MID = msg.data1 as String
                        val addr = msg.data2 as Int
                        val path = msg.data3 as String
                        if (MID == deviceId && addr == deviceAddr) {
                            when (msg.data4 as Int) {
                                // Kind 1 is a server path, which clears any local picture. Kind 2
                                // is a local file, which leaves background as it is until the
                                // upload result replaces it; any other kind changes no picture
                                // fields.
                                1 -> {
                                    editedModule.background = path
                                    editedModule.isLocalePic = false
                                    editedModule.filePath = ""
                                }

                                2 -> {
                                    editedModule.filePath = path
                                    editedModule.isLocalePic = true
                                }

                            }
                            // The list is replaced after either kind, so onSaveResult checks
                            // against the latest choices.
                            backgrounds.clear()
                            backgrounds.addAll(msg.data5 as ArrayList<BackgroundBean>)
                            refreshBackgroundImage()
                            // The adapter gets a new one-item list holding the same edited object
                            // so the preview redraws.
                            adapter.setModules(arrayListOf(editedModule))
                        }
                    }


                    else -> {}
                }
            }
        } else {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                checkDevicesExist()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }


    /**
     * Called from onDestroyView, so the map is emptied each time the view is destroyed.
     */
    override fun clearCache() {
        cache.clear()
    }

    /**
     * Stores the returned path, then checks whether the module's background changed since the
     * fragment opened.
     */
    override fun onSaveResult(path: String) {
        imagePath = path

        if (editedModule.background != originalModule.background) {
            var hasSameBg = false
            // return@forEach only ends the current iteration. The loop still visits the rest, but
            // the flag stays true once a match is found.
            backgrounds.forEach {
                if (it.filePath == originalModule.background) {
                    hasSameBg = true
                    return@forEach
                }
            }
            if (!hasSameBg) {
                // the old background is no longer referenced, delete it on the server
                val modulePresenter = presenter
                val background = originalModule.background
                Logger.logError(modulePresenter.TAG, "deleteFile")
                modulePresenter.view?.showLoading()
                // The old background path is sent as a single-element array, serialized with Gson
                // as a UTF-8 JSON body.
                val request = DeleteFileRequest(arrayOf(background))
                val json = Gson().toJson(request)
                val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), json)
                // The call is bound to the view's auto-dispose scope, and its results go to the
                // presenter's consumers. This branch does not navigate by itself.
                modulePresenter.client.deleteFile(body).configuration()
                    .`as`(modulePresenter.view!!.bindAutoDispose())
                    .subscribe(NextConsumer(modulePresenter, 19), ErrorConsumer(modulePresenter, 21))
            } else {

                // The old background is still among the offered ones, so nothing is deleted and
                // navigation is the same as in navigateBack, using the path just received.
                if (type == 1) {
                    popBack()
                } else {
                    EventBus.getDefault().post(EventMsg().apply {
                        target = "VD201SettingsFragment"
                        mode = "single"
                        action = Action.UPDATE_ADD_DEVICE
                        data1 = deviceId
                        data2 = deviceAddr
                        data3 = path
                    })
                    if (targetName == "VD201SettingsFragment") {
                        startFragmentAndPopTo(VD201SettingsFragment::class.java)
                    } else {
                        startFragmentAndPopTo(VD201Fragment::class.java)
                    }

                }

            }

        } else {
            // The background did not change, so nothing needs deleting and the fragment navigates
            // back the same way.
            if (type == 1) {
                popBack()
            } else {
                EventBus.getDefault().post(EventMsg().apply {
                    target = "VD201SettingsFragment"
                    mode = "single"
                    action = Action.UPDATE_ADD_DEVICE
                    data1 = deviceId
                    data2 = deviceAddr
                    data3 = path
                })
                if (targetName == "VD201SettingsFragment") {
                    startFragmentAndPopTo(VD201SettingsFragment::class.java)
                } else {
                    startFragmentAndPopTo(VD201Fragment::class.java)
                }

            }
        }
    }

    /**
     * The uploaded server path replaces background before the save is sent. The payload is built
     * the same way as by the save button for this type.
     */
    override fun onBackgroundUploaded(fileId: String, filePath: String) {
        editedModule.background = filePath
        if (type == 1) {
            val module = subDevice!!.alterVD201Module(editedModule)
            presenter.saveModule(deviceAddr, account(Business), deviceId, mainDevice!!.iotId, module)
        } else {
            val param = subDevice?.param ?: ""
            val module = editedModule.toParam()
            val params = mergeParams(
                if (param.isNotEmpty()) removeLastSegment(param, '|') else param,
                module
            )
            presenter.saveModule(deviceAddr, account(Business), deviceId, mainDevice!!.iotId, params)
        }
    }
}
