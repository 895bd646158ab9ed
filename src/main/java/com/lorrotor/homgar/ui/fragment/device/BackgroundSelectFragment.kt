/*
 * Lets the user choose a background for a main device or, when isModule is set, a panel, and
 * reports the choice on EventBus before leaving the screen. onCreate reads the arguments, checks
 * that the device still exists and registers the album, camera and permission launchers; initView
 * then builds the grid and asks the presenter's client for the background list. The list comes
 * back through showBackgrounds or showEmpty, which wrap it in a leading default tile and a
 * trailing add tile. The add tile opens an album or camera choice, each behind a permission check;
 * the chosen image goes through a 16:9 UCrop step whose result lands in onActivityResult.
 */
package com.lorrotor.homgar.ui.fragment.device

import app.ui.adapter.BackgroundAdapter
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.bean.BackgroundListBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.yalantis.ucrop.UCrop
import app.dialog.MiscUtils
import app.helpers.getHomGarActivity
import java.io.File
import app.device.mvp.BackgroundSelectView
import app.device.DevicePresenter
import app.dispatch2.DeferredUiRunnable
import app.text.FileUtils
import app.text.PictureHelper
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder

import androidx.core.content.ContextCompat
import org.greenrobot.eventbus.EventBus
class BackgroundSelectFragment : BaseMvpFragment<DevicePresenter>(), BackgroundSelectView {
    /**
     * mid, addr, target and isModule are filled from the arguments in onCreate; mid and addr
     * identify the device for checkDeviceExists and travel as data1 and data2 in the posted event.
     */
    var mid = ""
    var addr = 0
    var target = ""
    var isModule = false
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var gvBackground: GridView

    lateinit var adapter: BackgroundAdapter
    /**
     * After addPlaceholderItems, index 0 is the default tile and the last index is the add tile,
     * and the click handler relies on that layout; for example, 3 server items give size 5,
     * positions 1 to 3 send a file path and position 4 opens the picker.
     */
    var backgroundList = arrayListOf<BackgroundBean>()
    lateinit var startCameraLaunch: ActivityResultLauncher<Intent>
    lateinit var startAlbumLaunch: ActivityResultLauncher<Intent>
    lateinit var requestPermissionLaunch: ActivityResultLauncher<Array<String>>
    /**
     * Set by checkCameraPermission when a capture starts and read by the camera launcher's
     * callback; if it is still null there, an error toast is shown instead of cropping.
     */
    var cameraImageUri: Uri? = null
    /**
     * From Android 13 (TIRAMISU) on, READ_MEDIA_IMAGES replaces the two storage permissions.
     */
    val albumPermissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) else arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
    )
    /**
     * Holds the same split as the album set, with CAMERA added; the permission callback uses that
     * CAMERA key to tell which request it is answering.
     */
    val cameraPermissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) else arrayOf(
        Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES
    )


    override fun getLayoutId2(): Int {
        return R.layout.fragment_background_select
    }

    override fun initView() {
        // The presenter is created here, so this must run before any presenter use below; the view
        // reference is set again in onResume.
        presenter = DevicePresenter()
        presenter.view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        gvBackground = requireView().findViewById(R.id.gvBackground)

        adapter = BackgroundAdapter(this)
        gvBackground.setAdapter(adapter)
        // Placeholders go in before the request, so the default and add tiles show while loading.
        addPlaceholderItems()
        if (isModule) {
            adapter.backgrounds = backgroundList
            adapter.notifyDataSetChanged()
        } else {
            adapter.backgrounds = backgroundList
            adapter.notifyDataSetChanged()
        }

        val devicePresenter = presenter
        devicePresenter.view?.showLoading()
        // The SD_BG response is searched for the entry of type TYPE_SD_BG; a null body or no match
        // gives an empty list, which still gets both placeholder tiles, and a request error goes
        // to showEmpty.
        devicePresenter.client.getBackgroundList("SD_BG").configuration()
            .`as`(devicePresenter.view!!.bindToLifecycle())
            .subscribe({ devicePresenter.view?.showBackgrounds(it.get()?.find { bean -> bean.type == BackgroundListBean.TYPE_SD_BG }?.list ?: ArrayList()) }, { devicePresenter.view?.showEmpty() })
    }

    override fun initData() {
        ClickBinder.bindClick(btnBack) { popBackStack() }
        ClickBinder.bindItemClick(gvBackground) { _, _, position, _ ->
            // click default bg
            if (position == 0) {
                val event = EventMsg().apply {
                    this.target = this@BackgroundSelectFragment.target
                    this.action =
                        if (isModule) Action.CHANGE_PANEL_BG else Action.CHANGE_DEVICE_BG
                    data1 = mid
                    data2 = addr
                    // An empty path in data3 stands for the default background.
                    data3 = ""
                    data4 = 1
                    data5 = backgroundList
                }
                EventBus.getDefault().post(event)
                popBackStack()
                // click add bg
            } else if (position == backgroundList.size - 1) {
                QMUIBottomSheet.BottomListSheetBuilder(appContext).apply {
                    setGravityCenter(true)
                    setTitle(TextManager.lookup(StringKey.ACCOUNT_PIC_DIALOG_TITLE))
                    setAddCancelBtn(true)
                    setCancelText(TextManager.lookup(StringKey.BUTTON_CANCEL_TEXT))
                    setAllowDrag(true)
                    setNeedRightMark(false)
                    addItem(TextManager.lookup(StringKey.ACCOUNT_PIC_ALBUM))
                    addItem(TextManager.lookup(StringKey.ACCOUNT_PIC_CAMERA))
                    setOnSheetItemClickListener(QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener { _, _, itemPosition, _ ->
                        if (itemPosition == 0) {
                            checkAlbumPermission()
                        } else {
                            checkCameraPermission()
                        }
                    })
                }.build().show()
            } else {
                val event = EventMsg().apply {
                    this.target = this@BackgroundSelectFragment.target
                    this.action =
                        if (isModule) Action.CHANGE_PANEL_BG else Action.CHANGE_DEVICE_BG
                    data1 = mid
                    data2 = addr
                    data3 = backgroundList[position].filePath
                    data4 = 1
                    data5 = backgroundList
                }
                EventBus.getDefault().post(event)
                popBackStack()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments; a missing MID or
        // target falls back to an empty string.
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        target = requireArguments().getString("target", "")
        isModule = requireArguments().getBoolean("is_module")

        checkDeviceExists()

        // The launchers are registered in onCreate because AndroidX only allows
        // registerForActivityResult before the fragment is started.
        startAlbumLaunch = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val resultData = result.data
                if (resultData != null) {
                    val imgUri = resultData.data
                    if (imgUri != null) {
                        // The crop output goes to background.png in the cache directory and
                        // replaces any earlier one; because UCrop is started from this fragment,
                        // its result comes back through onActivityResult with UCrop.REQUEST_CROP.
                        UCrop.of(
                            imgUri,
                            Uri.fromFile(File(requireContext().cacheDir, "background.png"))
                        )
                            .withAspectRatio(16f, 9f)
                            .start(appContext, this)
                    } else {
                        showToast(TextManager.lookup(StringKey.READING_IMAGE_ERROR))
                    }
                }
            }
        }

        startCameraLaunch = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                val photoUri = cameraImageUri
                if (photoUri != null) {
                    UCrop.of(photoUri, Uri.fromFile(File(requireContext().cacheDir, "background.png")))
                        .withAspectRatio(16f, 9f)
                        .start(appContext, this)
                } else {
                    showToast(TextManager.lookup(StringKey.READING_IMAGE_ERROR))
                }
            }
        }

        // When every requested permission is granted, the matching check runs again, now finds
        // them granted and opens the picker; a single denial ends the flow silently, and an empty
        // result map counts as passed and goes to the album check.
        requestPermissionLaunch = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            var isAllPassed = true
            it.values.forEach { grantResult -> if (!grantResult) isAllPassed = false }
            if (isAllPassed) {
                if (it.containsKey(Manifest.permission.CAMERA)) {
                    checkCameraPermission()
                } else {
                    checkAlbumPermission()
                }
            }
        }
    }


    /**
     * Mutates backgroundList in place, so callers must clear or replace it first, or the
     * placeholder tiles are added twice.
     */
    fun addPlaceholderItems() {
        backgroundList.add(0, BackgroundBean())
        backgroundList.add(BackgroundBean())
    }

    fun checkDeviceExists() {
        // The let block returns Unit for a found device, so the elvis branch runs only when the
        // main device is missing; it finishes the host activity when there is one and returns
        // without checking the sub device.
        Business.getMainDevice(mid)?.let {
        } ?: getHomGarActivity().apply {
            if (this != null) {
                finish()
            }
        }.also {
            return
        }

        // check sub device
        Business.getSubDevice(mid, addr)?.let {
        } ?: getHomGarActivity()?.finish()
    }


    override fun onResume() {
        super.onResume()
        // The presenter's view is set again on every resume, and the device check repeats, so a
        // device removed while this screen was hidden closes the activity.
        presenter.view = this
        tvTitle.text = TextManager.lookup(StringKey.DEVICE_INTERFACE_BACKGROUND)
        checkDeviceExists()
    }

    override fun showEmpty() {
        hideLoading()
        // Clearing first keeps the grid at exactly the default and add tiles.
        backgroundList.clear()
        addPlaceholderItems()
        if (isModule) {
            adapter.backgrounds = backgroundList
            adapter.notifyDataSetChanged()
        } else {
            adapter.backgrounds = backgroundList
            adapter.notifyDataSetChanged()
        }
    }

    override fun showBackgrounds(list: ArrayList<BackgroundBean>) {
        hideLoading()
        // The incoming list object itself becomes backgroundList and gets the placeholders added,
        // so the caller's list is changed too.
        backgroundList = list
        addPlaceholderItems()
        if (isModule) {
            adapter.backgrounds = backgroundList
            adapter.notifyDataSetChanged()
        } else {
            adapter.backgrounds = backgroundList
            adapter.notifyDataSetChanged()
        }
    }

    fun checkAlbumPermission() {
        val context = appContext
        var granted = true
        for (permission in albumPermissions) {
            // 0 is PackageManager.PERMISSION_GRANTED; the loop stops at the first permission not
            // yet held.
            if (ContextCompat.checkSelfPermission(context, permission) != 0) {
                granted = false
                break
            }
        }
        if (!granted) {
            val dialog = HintDialog.DialogBuilder(appContext)
            // The hint dialog cannot be dismissed by back or outside taps; its confirm button is
            // what starts the runtime permission request.
            dialog.dialog.setCancelable(false)
            MiscUtils.showHintDialog(
                TextManager,
                StringKey.ANDROID_GET_ALBUM_PERM_HINT,
                dialog
            )
            dialog.setConfirmListener(TextManager.lookup(StringKey.BUTTON_SETTINGS_TEXT)) {
                requestPermissionLaunch.launch(albumPermissions)
            }
            dialog.fitHintGravity(false).show()
        } else {
            PictureHelper.pickImage(startAlbumLaunch)
        }
    }

    fun checkCameraPermission() {
        val context = appContext
        var granted = true
        for (permission in cameraPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != 0) {
                granted = false
                break
            }
        }
        if (!granted) {
            val dialog = HintDialog.DialogBuilder(appContext)
            dialog.dialog.setCancelable(false)
            MiscUtils.showHintDialog(
                TextManager,
                StringKey.ANDROID_GET_CAMERA_PERM_HINT,
                dialog
            )
            dialog.setConfirmListener(TextManager.lookup(StringKey.BUTTON_SETTINGS_TEXT)) {
                requestPermissionLaunch.launch(cameraPermissions)
            }
            dialog.fitHintGravity(false).show()
        } else {
            // captureImage's returned URI is kept so the camera callback can find the photo to
            // crop.
            cameraImageUri = PictureHelper.captureImage(this, 1, startCameraLaunch)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful UCrop results are handled; every other request code or a cancelled crop
        // is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            val resultUri = if (data != null) UCrop.getOutput(data) else null
            if (resultUri != null) {
                // An empty path means the URI could not be turned into a file path, which shows
                // the same read error as a missing output URI.
                val path = FileUtils.getPathFromUri(appContext, resultUri)
                if (path.isNotEmpty()) {
                    // The cropped file is handed on (as a custom background, type 2) from a new
                    // thread, not the main thread; the screen then closes.
                    Thread {
                        DeferredUiRunnable(this, 21, path).run()
                    }.start()
                } else {
                    showToast(TextManager.lookup(StringKey.READING_IMAGE_ERROR))
                }
            } else {
                showToast(TextManager.lookup(StringKey.READING_IMAGE_ERROR))
            }
        }
    }

    companion object {
        /**
         * Position of the default tile, the same 0 that the grid's item-click handler compares
         * against.
         */
        const val DEFAULT_INDEX = 0
    }
}
