/*
 * Lets the user customize a weather station device's display: a background image, either remote or
 * from a local file, and a transparency level, previewed live behind the station's module list.
 * onCreate parses the main device's stored style string ",<hex transparency>,<image path>" into
 * transparency and imageUrl. The dialogs and BackgroundSelectFragment update that state, and
 * refreshPreview redraws it. Saving sends a rebuilt style string through StylePresenter, uploading
 * a local image first when one was picked. The presenter's onSuccess and onComplete callbacks
 * close the screen. hasStyleChanged compares the current state against originalStyle, so both back
 * paths can ask before discarding edits.
 */
package com.lorrotor.homgar.ui.fragment

import adapter.StationModuleAdapter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog
import common.ActivityUtils
import events.ImageLoader
import contract.MainDeviceStyleView
import helper.BundleUtils
import app.dialog.MiscUtils
import app.helpers.TransformUtils
import org.greenrobot.eventbus.Subscribe
import java.io.File
import app.ui.ClickBinder
import app.device.mvp.StylePresenter
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager

import com.bumptech.glide.Glide
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment
import app.ui.adapter.ViewUtilsKt
class HWS388WRFStyleFragment : BaseMvpFragment<StylePresenter>(), MainDeviceStyleView {

    var subDevice: SubDevice? = null
    var mainDevice: MainDevice? = null
    val viewCache = mutableMapOf<Any, Any>()

    lateinit var contentLayout: LinearLayout
    lateinit var topBar: RelativeLayout
    lateinit var previewBackButton: ImageButton
    lateinit var previewTitle: TextView
    lateinit var previewSaveButton: ImageButton
    lateinit var transparentButton: ImageButton
    lateinit var backgroundButton: ImageButton
    lateinit var stationRecyclerView: RecyclerView
    lateinit var moduleAdapter: StationModuleAdapter

    var mainDeviceId = ""
    /**
     * Holds the sub-device address used for every Business.getSubDevice lookup and for matching
     * background-change events; nothing in this class reassigns it from 1.
     */
    var subDeviceAddr = 1
    var moduleList = ArrayList<ModuleBean>()
    /**
     * Rebuilt from transparency and imageUrl right before each setStyle call, so its value between
     * saves is only a working copy.
     */
    var styleSetting = ",100,"
    /**
     * Snapshot of the device style taken in onCreate; hasStyleChanged and checkExitRequested
     * compare against it and never modify it.
     */
    var originalStyle = ""
    var imageUrl = ""
    var localImagePath = ""
    /**
     * 1 means imageUrl is a server path loaded through Business.IMAGE_URL; 2 means localImagePath
     * is a file on the device that must be uploaded before saving.
     */
    var backgroundType = 1
    var transparency = 100
    val backgroundList = ArrayList<BackgroundBean>()

    /**
     * Returns true only for the back key, consuming it so the host doesn't also pop; every other
     * key returns false and passes through.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasStyleChanged()) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(getMContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, dialogBuilder)
                dialogBuilder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                dialogBuilder.create().show()
            }
            true
        } else false
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        when {
            ViewUtilsKt.matchesMode(msg, "msg", "single") -> {
                if (msg.target == TAG && msg.action == Action.CHANGE_DEVICE_BG) {
                    val midNew = msg.data1 as String
                    val addrNew = msg.data2 as Int
                    val imageUrlNewTemp = msg.data3 as String
                    // Events for another device or sub-address are ignored, so several style
                    // screens can share the same bus without crosstalk.
                    if (midNew == mainDeviceId && addrNew == subDeviceAddr) {
                        backgroundType = msg.data4 as Int
                        // A type other than 1 or 2 updates neither path but still replaces
                        // backgroundType, and refreshPreview then takes its local-file branch.
                        when (backgroundType) {
                            1 -> imageUrl = imageUrlNewTemp
                            2 -> localImagePath = imageUrlNewTemp
                        }
                        backgroundList.clear()
                        @Suppress("UNCHECKED_CAST")
                        backgroundList.addAll(msg.data5 as ArrayList<BackgroundBean>)
                        refreshPreview()
                    }
                }
            }
            msg.action == Action.UPDATE_HOME_FRAGMENT -> {
                refreshDevices()
            }
        }
    }

    /**
     * Puts the given path into imageUrl and builds the style string, hex-encoding transparency;
     * for example 100 becomes ",64,<filePath>".
     */
    override fun onBackgroundFileChosen(fileId: String, filePath: String) {
        imageUrl = filePath
        styleSetting = StringBuilder()
            .append(',')
            .append(transparency.toString(16))
            .append(',')
            .append(imageUrl)
            .toString()
        // Passes the path through only when the background is a local file; for a remote image the
        // presenter gets an empty string.
        val localPathLocal: String = if (backgroundType == 2) imageUrl else ""
        getPresenter().setStyle(styleSetting, mainDevice!!, localPathLocal)
    }

    /**
     * Called before leaving; with an empty original style or no background list it simply pops.
     */
    override fun checkExitRequested() {
        if (originalStyle.isEmpty() || backgroundList.isEmpty()) {
            popBackStack()
            return
        }
        val styleParts = originalStyle.split(",")
        // Splitting ",64,a.png" gives ["", "64", "a.png"], so index 2 is the original image path.
        if (styleParts.size > 2) {
            val originalImagePath = styleParts[2]
            var foundSelected = false
            for (bg in backgroundList) {
                if (originalImagePath == bg.filePath) {
                    foundSelected = true
                    break
                }
            }
            // If the originally saved image isn't among the listed backgrounds, the presenter
            // checks it, and this method returns without popping.
            if (!foundSelected) {
                getPresenter().checkBackground(originalImagePath)
                return
            }
        }
        popBackStack()
    }

    override fun initClickListeners() {
        ClickBinder.setOnClick(previewBackButton, {
            if (!hasStyleChanged()) {
                popBackStack()
            } else {
                val dialogBuilder = HintDialog.DialogBuilder(getMContext())
                MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.DISCARD_HINT, dialogBuilder)
                dialogBuilder.setConfirmButton(TextManager.TextLookup.getText(StringKey.BUTTON_DISCARD_TEXT)) {
                    it.dismiss()
                    popBackStack()
                }
                dialogBuilder.create().show()
            }
        })
        // An unchanged style closes without a request. A local image is uploaded first and saved
        // afterwards with the returned path. Otherwise the style is sent immediately.
        ClickBinder.setOnClick(previewSaveButton, {
            if (!hasStyleChanged()) {
                popBackStack()
            } else if (backgroundType == 2) {
                getPresenter().uploadImage(localImagePath)
            } else {
                styleSetting = StringBuilder()
                    .append(',')
                    .append(transparency.toString(16))
                    .append(',')
                    .append(imageUrl)
                    .toString()
                // This branch only runs when backgroundType isn't 2, so the local path sent here
                // is always empty.
                val localPathLocal: String = if (backgroundType == 2) imageUrl else ""
                getPresenter().setStyle(styleSetting, mainDevice!!, localPathLocal)
            }
        })
        ClickBinder.setOnClick(transparentButton, {
            val dialogBuilder = TransparentSetDialog.DialogBuilder(getMContext())
            // Seeds the dialog with the current value; confirming stores the new transparency and
            // redraws the preview, but nothing is saved until the save button.
            dialogBuilder.setTransparency(transparency)
            dialogBuilder.setOnConfirmListener {
                transparency = it
                refreshPreview()
            }
            dialogBuilder.dialog.show()
        })
        ClickBinder.setOnClick(backgroundButton, {
            // Passes this device's MID, address and TAG so the picker's result event can be
            // matched back in dealMsg.
            val bundle = BundleUtils.createBundle(it, "it")
            bundle.putString("MID", mainDeviceId)
            bundle.putInt("addr", subDeviceAddr)
            bundle.putString("target", TAG)
            startFragment(BackgroundSelectFragment().apply {
                arguments = bundle
            })
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()
        mainDeviceId = arguments.getString("MID", "")
        mainDevice = Business.getMainDevice(mainDeviceId)
        // Without a matching main device or sub-device the screen can't work, so the hosting
        // activity is finished and parsing is skipped.
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mainDeviceId, subDeviceAddr)
        if (subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        originalStyle = mainDevice?.style ?: ""
        styleSetting = originalStyle
        // style format: ",<transparency in hex>,<image path>"
        if (styleSetting.isNotEmpty()) {
            val styleParts = styleSetting.split(",")
            // A malformed hex transparency is only logged, and the default of 100 stays in place.
            try {
                if (styleParts.size > 1) {
                    transparency = styleParts[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
            }
            if (styleParts.size > 2) {
                imageUrl = styleParts[2]
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches this fragment as the presenter's view on each resume, then re-reads both
        // devices in case they were removed meanwhile.
        getPresenter().mView = this
        refreshDevices()
    }

    override fun initViews() {
        // The presenter is created here and not in onCreate, so presenter calls before the view
        // exists would fail.
        mPresenter = StylePresenter()
        getPresenter().mView = this
        topBar = requireView().findViewById(R.id.topbar)
        contentLayout = requireView().findViewById(R.id.llContent)
        previewBackButton = requireView().findViewById(R.id.btnPreViewBack)
        previewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        previewSaveButton = requireView().findViewById(R.id.btnPreViewSave)
        transparentButton = requireView().findViewById(R.id.btnTransparent)
        backgroundButton = requireView().findViewById(R.id.btnBackground)
        contentLayout = requireView().findViewById(R.id.llContent)
        stationRecyclerView = requireView().findViewById(R.id.rvStation)
        // Hides the top bar; 4 is View.INVISIBLE, so it keeps its layout space.
        topBar.setVisibility(4)
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.DEVICE_INTERFACE_CUSTOMIZATION, previewTitle)
        // Shares the sub-device's module list with the adapter; refreshPreview re-sets this same
        // list.
        moduleList = subDevice!!.weatherStationModules
        moduleAdapter = StationModuleAdapter(moduleList, this)
        stationRecyclerView.setLayoutManager(LinearLayoutManager(getMContext()))
        stationRecyclerView.setAdapter(moduleAdapter)
        refreshPreview()
    }

    /**
     * Re-fetches both devices from Business and finishes the activity if either has disappeared.
     */
    fun refreshDevices() {
        mainDevice = Business.getMainDevice(mainDeviceId)
        if (mainDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mainDeviceId, subDeviceAddr)
        if (subDevice == null) {
            ActivityUtils.findActivity(this)?.finish()
        }
    }

    /**
     * Re-parses originalStyle on each call, defaulting to transparency 100 and an empty image when
     * parts are missing or invalid.
     */
    fun hasStyleChanged(): Boolean {
        val transparencyOld: Int
        var imageUrlCurrent = ""
        if (originalStyle.isNotEmpty()) {
            val styleParts = originalStyle.split(",")
            transparencyOld = try {
                if (styleParts.size > 1) {
                    styleParts[1].toInt(16)
                } else 100
            } catch (e: NumberFormatException) {
                Logger.logError(TAG, "透明度值错误")
                100
            }
            if (styleParts.size > 2) {
                imageUrlCurrent = styleParts[2]
            }
        } else {
            transparencyOld = 100
        }
        // A local image always counts as a change, since it still has to be uploaded. For example,
        // original ",64,a.png" with transparency 100, imageUrl "a.png" and type 1 returns false.
        return imageUrl != imageUrlCurrent || transparency != transparencyOld || backgroundType == 2
    }

    fun refreshPreview() {
        refreshDevices()
        if (moduleList.isNotEmpty()) {
            stationRecyclerView.setVisibility(View.VISIBLE)
            moduleAdapter.setData(moduleList)
        } else {
            stationRecyclerView.setVisibility(View.GONE)
        }

        // Every branch fades the source bitmap by transparency, overlays img_bg_mask and sets the
        // result as the content background.
        if (backgroundType == 1) {
            if (imageUrl.isEmpty()) {
                // With no image set, the bundled default background is used synchronously, and the
                // temporary bitmaps are recycled after the drawable is built.
                val resBitmap = BitmapFactory.decodeResource(resources, R.mipmap.shape_bg_vd201)
                val handledBitmap = BitmapUtils.setBitmapAlpha(resBitmap, transparency)
                val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                val resultBitmap = BitmapUtils.overlayBitmap(handledBitmap, maskBitmap)
                contentLayout.setBackground(BitmapDrawable(resources, resultBitmap))
                resBitmap.recycle()
                maskBitmap.recycle()
                handledBitmap.recycle()
            } else {
                // Remote images load asynchronously relative to Business.IMAGE_URL; the background
                // changes only when onLoaded runs.
                val glideRequest = Glide.with(this).asBitmap()
                ImageLoader.load(StringBuilder().append(Business.IMAGE_URL), imageUrl, glideRequest)
                    .into(object : BitmapTarget<Bitmap>() {
                        // setBackgroundAndRecycle receives the mask and faded bitmaps, which are
                        // no longer needed once the composited drawable is set.
                        override fun onLoaded(resource: Bitmap) {
                            val handledBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                            val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val resultBitmap = BitmapUtils.overlayBitmap(handledBitmap, maskBitmap)
                            TransformUtils.setBackgroundAndRecycle(contentLayout,
                                BitmapDrawable(resources, resultBitmap),
                                maskBitmap,
                                handledBitmap
                            )
                        }
                        override fun onCleared(placeholder: Drawable?) {}
                    })
            }
        } else {
            // Any backgroundType other than 1 reads localImagePath straight from disk.
            Glide.with(this).asBitmap()
                .load(File(localImagePath))
                .into(object : BitmapTarget<Bitmap>() {
                    override fun onLoaded(resource: Bitmap) {
                        val handledBitmap = BitmapUtils.setBitmapAlpha(resource, transparency)
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val resultBitmap = BitmapUtils.overlayBitmap(handledBitmap, maskBitmap)
                        TransformUtils.setBackgroundAndRecycle(contentLayout,
                            BitmapDrawable(resources, resultBitmap),
                            maskBitmap,
                            handledBitmap
                        )
                    }
                    override fun onCleared(placeholder: Drawable?) {}
                })
        }
    }

    /**
     * The presenter reports a finished operation through onComplete and onSuccess, and either one
     * closes the screen.
     */
    override fun onComplete() {
        popBackStack()
    }

    override fun onSuccess() {
        popBackStack()
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun getLayoutId(): Int = R.layout.fragment_hws388wrf_style

    /**
     * Clears cached view references once the view is gone so they aren't held past the view's
     * lifetime.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        const val DEFAULT_ID = 0
    }
}
