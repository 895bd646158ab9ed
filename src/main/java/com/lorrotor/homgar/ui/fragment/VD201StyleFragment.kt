/*
 * Lets the user restyle the panel background of one sub-device, found through the "MID" and "addr"
 * arguments, by choosing an image and an opacity and then saving. onCreate parses the sub-device's
 * style string into opacity and imagePath. Button handlers and event-bus messages then change
 * those values, and updatePreview redraws llContent from them. Images are chosen in
 * BackgroundSelectFragment, which reports back through a CHANGE_DEVICE_BG EventMsg aimed at TAG.
 * Saving and deleting go through SubDevicePanelStylePresenter, and leaving compares the current
 * state with originalStyle and asks before discarding edits.
 */
package com.lorrotor.homgar.ui.fragment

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

import adapter.StationModuleAdapter
import org.greenrobot.eventbus.Subscribe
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
import com.bumptech.glide.Glide
import ext.FragmentUtils
import contract.StyleView
import ui.clicks
import app.dialog.MiscUtils
import app.helpers.AppUtils
import presenter.SubDevicePanelStylePresenter
import app.image.BitmapTarget
import app.text.BitmapUtils
import app.text.TextManager
import app.text.Logger
import util.TextKey

import java.io.File
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment
import app.ui.adapter.ViewUtilsKt
import app.helpers.TransformUtils

/**
 * Serves as the StyleView for its own presenter, which is reattached in onResume.
 */
class VD201StyleFragment : BaseMvpFragment<SubDevicePanelStylePresenter>(), StyleView {

    /**
     * mainId and deviceAddress are the keys used each time the devices are looked up in Business.
     */
    private var mainId: String = ""
    private var deviceAddress = 0
    private var subDevice: SubDevice? = null
    private var mainDevice: MainDevice? = null

    private var modules = ArrayList<ModuleBean>()
    /**
     * Stored form of the style is "," + opacity in hex + "," + image path, rebuilt on save and in
     * onImageSelected.
     */
    private var style: String = ",100,"
    /**
     * The style as loaded from the sub-device; it is the baseline for hasUnsavedChanges and
     * ensureBackgroundLoaded.
     */
    private var originalStyle: String = ""
    /**
     * Appended to Business.IMAGE_URL when the background is drawn with bgType 1.
     */
    private var imagePath: String = ""
    /**
     * Path of a local file, drawn and uploaded only when bgType is 2.
     */
    private var customImagePath: String = ""
    /**
     * Changed only by a CHANGE_DEVICE_BG message: 1 uses imagePath or the built-in drawable, 2
     * uses customImagePath.
     */
    private var bgType: Int = 1
    /**
     * Stays 100 when the style has no opacity segment or it fails to parse.
     */
    private var opacity: Int = 100

    /**
     * Replaced in full by each CHANGE_DEVICE_BG message; read by ensureBackgroundLoaded.
     */
    private val backgrounds = arrayListOf<BackgroundBean>()

    private lateinit var llContent: LinearLayout
    private lateinit var topbar: RelativeLayout
    private lateinit var btnPreViewBack: ImageButton
    private lateinit var tvPreViewTitle: TextView
    private lateinit var btnPreViewSave: ImageButton
    private lateinit var btnTransparent: ImageButton
    private lateinit var btnBackground: ImageButton
    private lateinit var btnAdd: ImageButton
    private lateinit var rvStation: RecyclerView

    private lateinit var adapter: StationModuleAdapter

    override fun getLayoutId(): Int = R.layout.fragment_vd201_style

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainId = requireArguments().getString("MID", "")
        deviceAddress = requireArguments().getInt("addr")
        
        // If either device is unknown, the host activity is finished and onCreate returns before
        // the style is parsed.
        mainDevice = Business.getMainDevice(mainId) ?: run {
            FragmentUtils.activityOf(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mainId, deviceAddress) ?: run {
            FragmentUtils.activityOf(this)?.finish()
            return
        }

        originalStyle = subDevice?.style ?: ""
        style = originalStyle
        // Style format: ",<opacity in hex>,<image path>"
        if (style.isNotEmpty()) {
            // Example: ",64,bg/a.png" splits into ["", "64", "bg/a.png"], so segment 1 read as hex
            // gives opacity 100 and segment 2 is the image path. A bad hex value is logged and
            // opacity keeps its previous value.
            val segments = style.split(",")
            try {
                if (segments.size > 1) {
                    opacity = segments[1].toInt(16)
                }
            } catch (e: NumberFormatException) {
                Logger.error(TAG, "透明度值错误")
            }
            if (segments.size > 2) {
                imagePath = segments[2]
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
        updatePreview()
    }

    override fun initViews() {
        presenter = SubDevicePanelStylePresenter()
        presenter.view = this
        
        topbar = requireView().findViewById(R.id.topbar)
        llContent = requireView().findViewById(R.id.llContent)
        btnPreViewBack = requireView().findViewById(R.id.btnPreViewBack)
        tvPreViewTitle = requireView().findViewById(R.id.tvPreViewTitle)
        btnPreViewSave = requireView().findViewById(R.id.btnPreViewSave)
        btnTransparent = requireView().findViewById(R.id.btnTransparent)
        btnBackground = requireView().findViewById(R.id.btnBackground)
        llContent = requireView().findViewById(R.id.llContent)
        btnAdd = requireView().findViewById(R.id.btnAdd)
        rvStation = requireView().findViewById(R.id.rvStation)
        
        topbar.visibility = View.INVISIBLE
        
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, TextKey.DEVICE_INTERFACE_CUSTOMIZATION, tvPreViewTitle)
        
        // The modules come from the sub-device's param; the list stays empty when subDevice is
        // null, and updatePreview then shows btnAdd.
        subDevice?.let { modules = ModuleBean.getModuleBeansByParam(mainId, it.param) }
        
        adapter = StationModuleAdapter(modules, this)
        rvStation.layoutManager = LinearLayoutManager(mContext)
        rvStation.adapter = adapter
    }

    override fun bindClickListeners() {
        // Behaves the same as the hardware back key in onKeyDown: it leaves at once if nothing
        // changed, otherwise it asks before discarding.
        btnPreViewBack.clicks {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val dialog = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(TextManager.TextLookup, TextKey.DISCARD_HINT, dialog)
                dialog.setPositiveButton(TextManager.TextLookup.getText(TextKey.BUTTON_DISCARD_TEXT)) { d ->
                    d.dismiss()
                    popBackStack()
                }
                dialog.create().show()
            }
        }

        btnPreViewSave.clicks {
            // With bgType 2 the local picture is uploaded first. Otherwise the style is sent
            // directly; for example, opacity 80 gives ",50," followed by imagePath.
            if (hasUnsavedChanges()) {
                if (bgType == 2) {
                    presenter.uploadBackground(customImagePath)
                } else {
                    style = "," + opacity.toString(16) + "," + imagePath
                    val deviceType = if (bgType == 2) imagePath else ""
                    presenter.updateStyle(subDevice!!, AppUtils.getHomeId(Business), mainDevice!!.iotId, style, deviceType)
                }
            } else {
                popBackStack()
            }
        }

        btnTransparent.clicks {
            val builder = TransparentSetDialog.DialogBuilder(mContext)
            builder.setTransparency(opacity)
            // A new opacity only changes the preview; it is stored only when the user saves.
            builder.setOnConfirmListener { value ->
                opacity = value
                updatePreview()
            }
            builder.dialog.show()
        }

        btnBackground.clicks {
            val bundle = Bundle()
            bundle.putString("MID", mainId)
            bundle.putInt("addr", deviceAddress)
            // TAG is passed as "target" so that the CHANGE_DEVICE_BG reply is handled by dealMsg
            // in this fragment.
            bundle.putString("target", TAG)
            val fragment = BackgroundSelectFragment()
            fragment.arguments = bundle
            startFragment(fragment)
        }
    }

    /**
     * Parses originalStyle the same way onCreate does, with a missing or bad opacity read as 100
     * and a missing path read as "". Any bgType 2 counts as a change because the local picture has
     * not been uploaded yet.
     */
    private fun hasUnsavedChanges(): Boolean {
        val originalOpacity: Int
        val originalImagePath: String
        
        if (originalStyle.isNotEmpty()) {
            val originalSegments = originalStyle.split(",")
            originalOpacity = try {
                if (originalSegments.size > 1) originalSegments[1].toInt(16) else 100
            } catch (e: NumberFormatException) {
                Logger.error(TAG, "透明度值错误")
                100
            }
            originalImagePath = if (originalSegments.size > 2) originalSegments[2] else ""
        } else {
            originalOpacity = 100
            originalImagePath = ""
        }
        
        return imagePath != originalImagePath || opacity != originalOpacity || bgType == 2
    }

    private fun updatePreview() {
        // The devices are read again first, so a device deleted elsewhere finishes the activity.
        refreshDeviceInfo()
        
        if (modules.isNotEmpty()) {
            btnAdd.visibility = View.GONE
            rvStation.visibility = View.VISIBLE
            adapter.updateData(modules)
        } else {
            btnAdd.visibility = View.VISIBLE
            rvStation.visibility = View.GONE
        }
        
        if (bgType == 1) {
            // With no chosen image, the built-in drawable gets the opacity and then the mask is
            // laid over it. The three intermediate bitmaps are recycled after the drawable takes
            // finalBitmap, which is kept because it backs the new background.
            if (imagePath.isEmpty()) {
                val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.shape_bg_vd201)
                val transformedBg = BitmapUtils.setBitmapAlpha(bitmap, opacity)
                val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                val finalBitmap = BitmapUtils.overlayBitmap(transformedBg, maskBitmap)
                
                llContent.background = BitmapDrawable(resources, finalBitmap)
                
                bitmap.recycle()
                maskBitmap.recycle()
                transformedBg.recycle()
            } else {
                // The remote image arrives asynchronously, and its callback uses the opacity value
                // current at that moment.
                Glide.with(this).asBitmap()
                    .load(Business.IMAGE_URL + imagePath)
                    .into(object : BitmapTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap) {
                            val transformedBitmap = BitmapUtils.setBitmapAlpha(resource, opacity)
                            val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                            val finalBitmap = BitmapUtils.overlayBitmap(transformedBitmap, maskBitmap)
                            TransformUtils.setBackgroundAndRecycle(llContent, BitmapDrawable(resources, finalBitmap), maskBitmap, transformedBitmap)
                        }
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        } else {
            // With bgType 2 the preview is built the same way from the local custom file instead
            // of the server image.
            Glide.with(this).asBitmap().load(File(customImagePath))
                .into(object : BitmapTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap) {
                        val transformedBitmap = BitmapUtils.setBitmapAlpha(resource, opacity)
                        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
                        val finalBitmap = BitmapUtils.overlayBitmap(transformedBitmap, maskBitmap)
                        TransformUtils.setBackgroundAndRecycle(llContent, BitmapDrawable(resources, finalBitmap), maskBitmap, transformedBitmap)
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    /**
     * Looks both devices up again and finishes the activity if either one is gone. The fields are
     * left null in that case.
     */
    private fun refreshDeviceInfo() {
        mainDevice = Business.getMainDevice(mainId)
        if (mainDevice == null) {
            FragmentUtils.activityOf(this)?.finish()
            return
        }
        subDevice = Business.getSubDevice(mainId, deviceAddress)
        if (subDevice == null) {
            FragmentUtils.activityOf(this)?.finish()
        }
    }

    /**
     * Leaves when there is no original style, no background list, or no image segment. If the
     * original image path is not among the listed backgrounds, the presenter is asked to delete
     * it; otherwise the fragment simply pops.
     */
    override fun ensureBackgroundLoaded() {
        if (originalStyle.isEmpty() || backgrounds.isEmpty()) {
            popBackStack()
            return
        }
        val segments = originalStyle.split(",")
        if (segments.size <= 2) {
            popBackStack()
            return
        }
        val bgPath = segments[2]
        var found = false
        for (bg in backgrounds) {
            if (bgPath == bg.filePath) {
                found = true
                break
            }
        }
        if (!found) {
            presenter.deleteBackground(bgPath)
        } else {
            popBackStack()
        }
    }

    /**
     * Cancelling and a load failure both just go back.
     */
    override fun onCancelled() = popBackStack()

    override fun onLoadFailed() = popBackStack()

    /**
     * Consumes only the back key, by returning true; every other key returns false so it is
     * handled elsewhere.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hasUnsavedChanges()) {
                popBackStack()
            } else {
                val dialog = HintDialog.DialogBuilder(mContext)
                MiscUtils.showHintDialog(TextManager.TextLookup, TextKey.DISCARD_HINT, dialog)
                dialog.setPositiveButton(TextManager.TextLookup.getText(TextKey.BUTTON_DISCARD_TEXT)) { d ->
                    d.dismiss()
                    popBackStack()
                }
                dialog.create().show()
            }
            return true
        }
        return false
    }

    /**
     * Replaces imagePath with the given path and sends the style rebuilt with the current opacity;
     * deviceType is "" unless bgType is 2.
     */
    override fun onImageSelected(fileId: String, filePath: String) {
        imagePath = filePath
        style = "," + opacity.toString(16) + "," + imagePath
        
        val deviceType = if (bgType == 2) imagePath else ""
        presenter.updateStyle(subDevice!!, AppUtils.getHomeId(Business), mainDevice!!.iotId, style, deviceType)
    }

    @Subscribe
    fun dealMsg(event: EventMsg) {
        // Handles only messages that ViewUtilsKt.matchesMode accepts for "msg"/"single" and that
        // carry this TAG and CHANGE_DEVICE_BG. Messages for another main device or address are
        // ignored.
        if (ViewUtilsKt.matchesMode(event, "msg", "single")) {
            if (event.target == TAG && event.action == Action.CHANGE_DEVICE_BG) {
                val msgMainId = event.data1 as String
                val msgAddress = event.data2 as Int
                val msgImagePath = event.data3 as String
                if (msgMainId == mainId && msgAddress == deviceAddress) {
                    // bgType decides which field receives the new path; any value other than 1 or
                    // 2 leaves both paths unchanged.
                    bgType = event.data4 as Int
                    if (bgType == 1) {
                        imagePath = msgImagePath
                    } else if (bgType == 2) {
                        customImagePath = msgImagePath
                    }
                    backgrounds.clear()
                    backgrounds.addAll(event.data5 as ArrayList<BackgroundBean>)
                    updatePreview()
                }
            }
        } 
        else if (event.action == Action.UPDATE_HOME_FRAGMENT) {
            refreshDeviceInfo()
        }
    }
}
