/*
 * Lets the user choose a background for a panel or a sub device from a grid, or add a new image
 * from the album or camera. `initViews` shows two placeholder cells at once, then requests the
 * "SD_BG" list; `showBackgroundList` puts the placeholders around the returned entries. A tap on a
 * cell posts an `EventMsg` on `EventBus` and pops back, except the last cell, which opens a bottom
 * sheet. Album or camera images are cropped to 16:9 by UCrop, and `onActivityResult` hands the
 * cropped file to `SaveTask` on a new thread. `onCreate` and `onResume` both check that the device
 * still exists and finish the host activity if it does not.
 */
package com.lorrotor.homgar.ui.fragment

import app.ui.adapter.BackgroundAdapter
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.yalantis.ucrop.UCrop
import common.ActivityUtils
import app.device.mvp.BackgroundSelectView
import app.ui.ClickBinder
import mvp.BackgroundPresenter
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import task.SaveTask
import util.PickerUtils
import text.StringKey
import app.text.TextManager
import util.UriUtils
import java.io.File

import androidx.core.content.ContextCompat
import org.greenrobot.eventbus.EventBus
class BackgroundSelectFragment : BaseMvpFragment<BackgroundPresenter>(), BackgroundSelectView {

    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView

    private lateinit var gvBackground: GridView
    private lateinit var adapter: BackgroundAdapter
    private var subDevice = ""
    private var deviceId = ""
    private var mainDevice = false
    private var deviceAddr = 0

    private lateinit var startAlbumLaunch: ActivityResultLauncher<Intent>
    private lateinit var startCameraLaunch: ActivityResultLauncher<Intent>
    private lateinit var requestPermissionLaunch: ActivityResultLauncher<Array<String>>
    private var cameraUri: Uri? = null

    /**
     * Index 0 always holds a blank reset entry and the last index a blank add entry, with real
     * backgrounds between them; the position tests in `initListeners` rely on this order.
     */
    private var backgroundList = ArrayList<BackgroundBean>()

    /**
     * Clears the list and shows only the two placeholders, so the grid has just the reset cell and
     * the add cell.
     */
    override fun showBackgrounds() {
        backgroundList.clear()
        addPlaceholderItems()
        if (mainDevice) {
            adapter.setData(backgroundList)
            adapter.notifyDataSetChanged()
        } else {
            adapter.setData(backgroundList)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Adopts the caller's list as the backing list and inserts the placeholders into it, so
     * `bgList` itself grows by two. For example, 3 backgrounds become 5 cells, and the add cell is
     * at index 4.
     */
    override fun showBackgroundList(bgList: ArrayList<BackgroundBean>) {
        backgroundList = bgList
        addPlaceholderItems()
        if (mainDevice) {
            adapter.setData(backgroundList)
            adapter.notifyDataSetChanged()
        } else {
            adapter.setData(backgroundList)
            adapter.notifyDataSetChanged()
        }
    }

    override fun initListeners() {
        ClickBinder.setOnClick(btnBack) { popBackStack() }
        // The list always has at least the two placeholders, so position 0 and `size - 1` are
        // never the same cell.
        ClickBinder.setOnItemClick(gvBackground) { _, _, position, _ ->
            if (position == 0) {
                val msg = EventMsg()
                msg.target = subDevice
                msg.action = if (mainDevice) Action.CHANGE_PANEL_BG else Action.CHANGE_DEVICE_BG
                msg.data1 = deviceId
                msg.data2 = deviceAddr
                // The reset cell sends no file path, while a real background sends its `filePath`
                // in `data3`.
                msg.data3 = ""
                msg.data4 = 1
                msg.data5 = backgroundList
                EventBus.getDefault().post(msg)
                popBackStack()
            } else if (position == backgroundList.size - 1) {
                val dialogBuilder = QMUIBottomSheet.BottomListSheetBuilder(getMContext())
                dialogBuilder.setGravityCenter(true)
                dialogBuilder.setTitle(TextManager.TextLookup.getText(StringKey.ACCOUNT_PIC_DIALOG_TITLE))
                dialogBuilder.setAddCancelBtn(true)
                dialogBuilder.setCancelText(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT))
                dialogBuilder.setAllowDrag(true)
                dialogBuilder.setNeedRightMark(false)
                dialogBuilder.addItem(TextManager.TextLookup.getText(StringKey.ACCOUNT_PIC_ALBUM))
                dialogBuilder.addItem(TextManager.TextLookup.getText(StringKey.ACCOUNT_PIC_CAMERA))
                // Inner position indexes the sheet items in the order added: 0 is the album and 1
                // is the camera.
                dialogBuilder.setOnSheetItemClickListener(QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener { _, _, position, _ ->
                    when (position) {
                        0 -> openAlbum()
                        1 -> openCamera()
                    }
                })
                dialogBuilder.build().show()
            } else {
                val msg = EventMsg()
                msg.target = subDevice
                msg.action = if (mainDevice) Action.CHANGE_PANEL_BG else Action.CHANGE_DEVICE_BG
                msg.data1 = deviceId
                msg.data2 = deviceAddr
                // Position is between 1 and `size - 2` here, so it always refers to a real
                // background entry.
                msg.data3 = backgroundList[position].filePath
                msg.data4 = 1
                msg.data5 = backgroundList
                EventBus.getDefault().post(msg)
                popBackStack()
            }
        }
    }

    // first item resets to the default background, last item opens the picker
    fun addPlaceholderItems() {
        backgroundList.add(0, BackgroundBean())
        backgroundList.add(BackgroundBean())
    }

    /**
     * Finishes the host activity if the main device is gone, or if it exists but has no sub device
     * at `deviceAddr`.
     */
    fun checkDeviceExists() {
        if (Business.getMainDevice(deviceId) == null) {
            val activity = ActivityUtils.findActivity(this)
            activity?.finish()
        } else {
            if (Business.getSubDevice(deviceId, deviceAddr) == null) {
                val activity = ActivityUtils.findActivity(this)
                activity?.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the device identifiers from the fragment arguments before anything uses them; a
        // missing string defaults to empty.
        deviceId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getInt("addr")
        subDevice = requireArguments().getString("target", "")
        mainDevice = requireArguments().getBoolean("is_module")
        // `registerForActivityResult` must run before the fragment is started, which is why all
        // three launchers are created here and only launched later by `openAlbum` and
        // `openCamera`.
        checkDeviceExists()
        startAlbumLaunch = this.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val sourceUri = result.data?.data
                if (sourceUri != null) {
                    // The file name comes from `uptimeMillis`, so each crop writes a new file in
                    // the cache directory.
                    val file = File(getMContext().cacheDir, SystemClock.uptimeMillis().toString() + ".png")
                    val destinationUri: Uri = Uri.fromFile(file)
                    UCrop.of(sourceUri, destinationUri)
                        .withAspectRatio(16f, 9f)
                        .start(requireContext(), this)
                } else {
                    showToast(TextManager.TextLookup.getText(StringKey.READING_IMAGE_ERROR))
                }
            }
        }
        startCameraLaunch = this.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The camera returns no URI in its result, so the callback uses the URI that
                // `openCamera` stored before it launched the camera.
                val sourceUri = cameraUri
                if (sourceUri != null) {
                    val file = File(getMContext().cacheDir, SystemClock.uptimeMillis().toString() + ".png")
                    val destinationUri: Uri = Uri.fromFile(file)
                    UCrop.of(sourceUri, destinationUri)
                        .withAspectRatio(16f, 9f)
                        .start(requireContext(), this)
                } else {
                    showToast(TextManager.TextLookup.getText(StringKey.READING_IMAGE_ERROR))
                }
            }
        }
        requestPermissionLaunch =
            this.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { isGrant ->
                for (grant in isGrant.values) {
                    if (!grant) {
                        val dialogBuilder = HintDialog.DialogBuilder(getMContext())
                        dialogBuilder.dialog.setCancelable(false)
                        dialogBuilder.setContent(TextManager.TextLookup.getText(StringKey.GET_STORAGE_PERM_FAIL))
                        dialogBuilder.setConfirmButton(
                            TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
                        ) { _ -> }
                        dialogBuilder.create().show()
                        return@registerForActivityResult
                    }
                }
            }
    }

    /**
     * Only the UCrop result arrives here; album and camera results come through the launchers
     * registered in `onCreate`.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == UCrop.REQUEST_CROP) {
                val resultUri = data?.let { UCrop.getOutput(it)    }
                if (resultUri != null) {
                    // An empty resolved path is treated the same as a missing crop output and
                    // produces the read-error toast.
                    val path: String = UriUtils.getPathFromUri(getMContext(), resultUri)
                    if (path.isNotEmpty()) {
                        // The save runs on a plain thread, so it does not block the UI thread.
                        Thread(SaveTask(3, this, path)).start()
                    } else {
                        showToast(TextManager.TextLookup.getText(StringKey.READING_IMAGE_ERROR))
                    }
                } else {
                    showToast(TextManager.TextLookup.getText(StringKey.READING_IMAGE_ERROR))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reattaches this fragment as the presenter's view each time it resumes.
        presenter.view = this
        tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_INTERFACE_BACKGROUND)
        checkDeviceExists()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_background_select
    }

    override fun initViews() {
        presenter = BackgroundPresenter()
        presenter.view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        gvBackground = requireView().findViewById(R.id.gvBackground)
        adapter = BackgroundAdapter(this)
        gvBackground.adapter = adapter
        // Placeholders are added before the request, so the reset and add cells are usable while
        // the list loads. If the request fails, the grid keeps only these two cells.
        addPlaceholderItems()
        if (mainDevice) {
            adapter.setData(backgroundList)
            adapter.notifyDataSetChanged()
        } else {
            adapter.setData(backgroundList)
            adapter.notifyDataSetChanged()
        }

        presenter.view?.showLoadDialog()
        val jsObj = JSONObject()
        jsObj.put("type", "SD_BG")
        val body: RequestBody =
            jsObj.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        // The loading dialog is closed in both the success and the error callback.
        presenter.client.getBackgroundList(body)
            .configuration()
            .`as`(presenter.view!!.bindAutoDispose())
            .subscribe({ result ->
                presenter.view?.closeLoadDialog()
                // The result is cast without a check; `showBackgroundList` then mutates that list.
                @Suppress("UNCHECKED_CAST")
                presenter.view?.showBackgroundList(result as ArrayList<BackgroundBean>)
            }, {
                presenter.view?.closeLoadDialog()
            })
    }


    /**
     * Checks both storage permissions and stops at the first one missing. If all are granted, it
     * opens the image picker; otherwise its dialog button requests both permissions, and the user
     * must tap the add cell again afterwards.
     */
    fun openAlbum() {
        val srcPermission = Array(2) { "" }
        srcPermission[0] = Manifest.permission.READ_EXTERNAL_STORAGE
        srcPermission[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE
        val context = getMContext()
        var permissionGranted = true
        for (permission in srcPermission) {
            val state = ContextCompat.checkSelfPermission(context, permission)
            if (state != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false
                break
            }
        }
        if (permissionGranted) {
            val intent = Intent()
            intent.action = "android.intent.action.PICK"
            intent.type = "image/*"
            startAlbumLaunch.launch(intent)
        } else {
            val dialogBuilder = HintDialog.DialogBuilder(getMContext())
            dialogBuilder.dialog.setCancelable(false)
            dialogBuilder.setContent(TextManager.TextLookup.getText(StringKey.GET_ALBUM_PERM_HINT))
            dialogBuilder.setConfirmButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_SETTINGS_TEXT)
            ) { requestPermissionLaunch.launch(srcPermission) }
            dialogBuilder.create().show()
        }
    }

    /**
     * Same flow as `openAlbum`, plus the camera permission. `takePhoto` receives the camera
     * launcher, and the URI it returns is kept for the camera result callback.
     */
    fun openCamera() {
        val srcPermission = Array(3) { "" }
        srcPermission[0] = Manifest.permission.CAMERA
        srcPermission[1] = Manifest.permission.READ_EXTERNAL_STORAGE
        srcPermission[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE
        val context = getMContext()
        var permissionGranted = true
        for (permission in srcPermission) {
            val state = ContextCompat.checkSelfPermission(context, permission)
            if (state != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false
                break
            }
        }
        if (permissionGranted) {
            cameraUri = PickerUtils.takePhoto(this, 1, startCameraLaunch)
        } else {
            val dialogBuilder = HintDialog.DialogBuilder(getMContext())
            dialogBuilder.dialog.setCancelable(false)
            dialogBuilder.setContent(TextManager.TextLookup.getText(StringKey.GET_CAMERA_PERM_HINT))
            dialogBuilder.setConfirmButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_SETTINGS_TEXT)
            ) { requestPermissionLaunch.launch(srcPermission) }
            dialogBuilder.create().show()
        }
    }
}
