/*
 * Shows the current user's account settings screen: account name, nickname and round profile
 * picture, plus rows to change the picture, edit the nickname, change the password, delete the
 * account and log out. initViews binds the views and creates the AccountSettingsPresenter,
 * setClickListeners wires each row, and onResume attaches this fragment as the presenter's view
 * and refreshes the labels through TextManager. A picture change first checks permissions. The
 * cropped image later arrives in onActivityResult, where it is compressed, Base64-encoded and
 * uploaded. Logout and upload both report back through presenter callbacks, and user data is read
 * from Business.mUser throughout.
 */
package com.lorrotor.homgar.ui.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.ui.ClickBinder
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.activity.LoginActivity
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.yalantis.ucrop.UCrop
import contract.AccountSettingsView
import app.dialog.MiscUtils
import app.ui.adapter.ViewUtilsKt
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import app.device.AccountSettingsPresenter
import utils.CameraUtils
import app.text.FileUtils
import utils.ImageUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager

import androidx.core.content.ContextCompat
import app.activity.ReactViewUtils
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
/**
 * Acts as both the MVP fragment hosting AccountSettingsPresenter and the AccountSettingsView that
 * presenter calls back into (onNicknameUpdated, navigateToLogin, loadProfilePic).
 */
class AccountSettingsFragment : BaseMvpFragment<AccountSettingsPresenter>(), AccountSettingsView {
    override fun getLayoutId(): Int = R.layout.fragment_account_setting
    /**
     * All view fields are lateinit and assigned in initViews, so touching one before that runs
     * throws UninitializedPropertyAccessException.
     */
    lateinit var tvAccount: TextView
    lateinit var tvNickname: TextView
    lateinit var tvTitle: TextView
    lateinit var tvProPic: TextView
    lateinit var tvAccountTitle: TextView
    lateinit var tvNicknameTitle: TextView
    lateinit var tvChangePwd: TextView
    lateinit var tvDeleteAccount: TextView

    lateinit var btnBack: ImageButton
    lateinit var ivProfilePic: ImageView
    lateinit var btnLogout: Button
    lateinit var rlProfilePic: RelativeLayout
    lateinit var rlNickname: RelativeLayout
    lateinit var rlChangePassword: RelativeLayout
    lateinit var rlDeleteAccount: RelativeLayout

    override fun initViews() {
        // A fresh presenter is created on every initViews call; its view reference is only
        // attached later, in onResume.
        presenter = AccountSettingsPresenter()

        // requireView throws if the fragment has no view yet, so initViews must run after the
        // layout is inflated.
        val v = requireView()
        tvAccount = v.findViewById(R.id.tvAccount)
        tvNickname = v.findViewById(R.id.tvNickname)
        tvTitle = v.findViewById(R.id.tvTitle)
        tvProPic = v.findViewById(R.id.tvProPic)
        tvAccountTitle = v.findViewById(R.id.tvAccountTitle)
        tvNicknameTitle = v.findViewById(R.id.tvNicknameTitle)
        tvChangePwd = v.findViewById(R.id.tvChangePwd)
        tvDeleteAccount = v.findViewById(R.id.tvDeleteAccount)

        btnBack = v.findViewById(R.id.btnBack)
        ivProfilePic = v.findViewById(R.id.ivProfilePic)
        btnLogout = v.findViewById(R.id.btnLogout)
        rlProfilePic = v.findViewById(R.id.rlProfilePic)
        rlNickname = v.findViewById(R.id.rlNickname)
        rlChangePassword = v.findViewById(R.id.rlChangePassword)
        rlDeleteAccount = v.findViewById(R.id.rlDeleteAccount)

        tvAccount.text = Business.getDisplayAccount()
        // The same drawable serves as both placeholder and error image, so a missing or failed
        // photo still shows the default avatar.
        val placeholder = ContextCompat.getDrawable(getFragmentContext(), R.mipmap.img_profile_picture)
        // The URL is IMAGE_URL followed by the user's photo path; if mUser or photo is null, the
        // Kotlin template inserts the text "null" there.
        checkLoad(
            Glide.with(this),
            "${Business.IMAGE_URL}${Business.mUser?.photo}"
        )
            .placeholder(placeholder)
            .error(placeholder)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(ivProfilePic)

        // isNullOrEmpty covers both a missing user and a blank nickname, and either case shows the
        // "set nickname" prompt instead of an empty label.
        tvNickname.text = if (Business.mUser?.nickname.isNullOrEmpty()) {
            TextManager.TextLookup.getText(StringKey.ACCOUNT_NICKNAME_SET)
        } else {
            Business.mUser?.nickname
        }
    }

    override fun setClickListeners() {
        ClickBinder.setOnSingleClick(btnBack) {
            popBackStack()
        }

        ClickBinder.setOnSingleClick(btnLogout) {
            // presenter.view is set in onResume, so by the time a click arrives, the !! on the
            // next lines relies on that assignment having happened.
            presenter.view?.showLoading()
            // The logout call goes through configuration and the view's bindAutoDispose converter;
            // success and error are both handed to the presenter, which decides what follows.
            configuration(presenter.client.logout())
                .`as`(presenter.view!!.bindAutoDispose())
                .subscribe(
                    { presenter.onLogoutSuccess() },
                    { presenter.onLogoutError() }
                )
        }

        ClickBinder.setOnSingleClick(rlProfilePic) {
            QMUIBottomSheet.BottomListSheetBuilder(getFragmentContext()).apply {
                setGravityCenter(true)
                setTitle(TextManager.TextLookup.getText(StringKey.ACCOUNT_PIC_DIALOG_TITLE))
                setAddCancelBtn(true)
                setCancelText(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT))
                setAllowDrag(true)
                setNeedRightMark(false)

                addItem(TextManager.TextLookup.getText(StringKey.ACCOUNT_PIC_ALBUM))
                addItem(TextManager.TextLookup.getText(StringKey.ACCOUNT_PIC_CAMERA))
                // Positions follow the addItem order above: 0 is the album entry, and any other
                // position is the camera entry.
                setOnSheetItemClickListener(QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener { dialog, _, position, _ ->
                    dialog.dismiss()
                    // The sheet is dismissed before the permission check, so a hint dialog opened
                    // by the check does not stack on top of it.
                    if (position == 0) requestAlbumPermission() else requestCameraPermission()
                })
                build().show()
            }
        }

        ClickBinder.setOnSingleClick(rlNickname) {
            val builder = EditDialog.DialogBuilder(getFragmentContext())
            builder.dialog.tvTitle.text = TextManager.TextLookup.getText(StringKey.ACCOUNT_NICKNAME)
            builder.setHint(TextManager.TextLookup.getText(StringKey.ACCOUNT_NICKNAME_ENTER))
            // create is called before setContent, so the pre-filled text goes into the built
            // dialog; a null user or nickname pre-fills an empty string.
            builder.create()
            builder.setContent(Business.mUser?.nickname ?: "")
            // Saving only calls onNicknameUpdated, which re-reads Business.mUser and refreshes the
            // label.
            builder.setPositiveButton(
                TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT)
            ) { onNicknameUpdated() }
            builder.dialog.show()
        }

        ClickBinder.setOnSingleClick(rlChangePassword) {
            val fragment = ChangePasswordFragment()
            // Both sub-screens are opened with null arguments, so they take everything they need
            // from shared state rather than from this fragment.
            fragment.setArguments(null)
            startFragment(fragment)
        }

        ClickBinder.setOnSingleClick(rlDeleteAccount) {
            val fragment = DeleteAccountHintFragment()
            fragment.setArguments(null)
            startFragment(fragment)
        }
    }

    /**
     * Uses the same null-or-empty rule as initViews, so the label looks the same after an update
     * as on first display.
     */
    override fun onNicknameUpdated() {
        Logger.logError(TAG, "setNicknameSuc, nickname = " + Business.mUser?.nickname)
        tvNickname.text =
            if (Business.mUser?.nickname.isNullOrEmpty())
                TextManager.TextLookup.getText(StringKey.ACCOUNT_NICKNAME_SET)
            else
                Business.mUser?.nickname
    }

    /**
     * Opens LoginActivity first, then finishes the host activity if it can be found, and only then
     * calls Business.exit(false).
     */
    override fun navigateToLogin() {
        startActivity(Intent(getFragmentContext(), LoginActivity::class.java))
        ReactViewUtils.getHomGarActivity(this)?.finish()
        Business.exit(false)
    }

    /**
     * These launchers are registered in onCreate, because AndroidX requires
     * registerForActivityResult to be called before the fragment is started.
     */
    lateinit var requestPermissionLaunch: ActivityResultLauncher<Array<String>>
    lateinit var startAlbumLaunch: ActivityResultLauncher<Intent>
    lateinit var startCameraLaunch: ActivityResultLauncher<Intent>
    /**
     * Holds the Uri returned by CameraUtils.openCamera.
     */
    var pendingPhotoUri: Uri? = null

    /**
     * The album needs both storage permissions, and the camera needs the camera permission plus
     * the same storage pair; each group must be fully granted.
     */
    val albumPermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    val cameraPermissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startAlbumLaunch = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { }

        startCameraLaunch = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { }

        requestPermissionLaunch = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { }
    }
    /**
     * all() returns true only when every permission in the group is granted, so a single denied
     * entry sends the user to the hint dialog.
     */
    fun requestAlbumPermission() {
        val context = getFragmentContext()
        val granted = albumPermissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) {
            val intent = Intent().apply {
                action = Intent.ACTION_PICK
                type = "image/*"
            }
            startAlbumLaunch.launch(intent)
        } else {
            val builder = HintDialog.DialogBuilder(getFragmentContext())
            // The hint dialog cannot be cancelled by tapping outside or pressing back; it closes
            // only through its buttons.
            builder.dialog.setCancelable(false)
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.GET_ALBUM_PERM_HINT, builder)
            builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_SETTINGS_TEXT)) {
                // The positive button asks for the whole permission group again, including any
                // entries already granted.
                requestPermissionLaunch.launch(albumPermissions)
            }
            builder.create().show()
        }
    }

    /**
     * Mirrors requestAlbumPermission, but uses the camera permission group and the camera hint
     * text.
     */
    fun requestCameraPermission() {
        val context = getFragmentContext()
        val granted = cameraPermissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) {
            // The 0 passed to CameraUtils.openCamera is forwarded as-is along with the camera
            // launcher.
            pendingPhotoUri = CameraUtils.openCamera(this, 0, startCameraLaunch)
        } else {
            val builder = HintDialog.DialogBuilder(getFragmentContext())
            builder.dialog.setCancelable(false)
            MiscUtils.showHintDialog(TextManager.TextLookup, StringKey.GET_CAMERA_PERM_HINT, builder)
            builder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_SETTINGS_TEXT)) {
                requestPermissionLaunch.launch(cameraPermissions)
            }
            builder.create().show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored silently, and only crop results with request
        // code UCrop.REQUEST_CROP are handled.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            UCrop.REQUEST_CROP -> {
                // A null data intent and a crop with no output both end in the same "error reading
                // image" toast.
                val resultUri = data?.let { UCrop.getOutput(data) }
                if (resultUri==null) {
                    showToast(TextManager.TextLookup.getText(StringKey.READING_IMAGE_ERROR))
                        return
                }
                val path = FileUtils.getPath(getFragmentContext(), resultUri)
                // FileUtils.getPath must turn the content Uri into a file path, because the
                // compression below reads and rewrites the file by path.
                if (path.isEmpty()) {
                    showToast(TextManager.TextLookup.getText(StringKey.READING_IMAGE_ERROR))
                    return
                }

                val file = File(path)
                var bitmap: Bitmap? = null
                // Decoding is skipped when the path does not point to an existing regular file,
                // which leaves bitmap null.
                if (file.exists() && file.isFile()) {
                    System.gc()
                    val options = BitmapFactory.Options()
                    options.inPurgeable = true
                    // inSampleSize 1 decodes the image at full resolution, without downscaling.
                    options.inSampleSize = 1
                    bitmap =  BitmapFactory.decodeFile(path, options)

                }
                var baos = ByteArrayOutputStream()
                // options holds the JPEG quality, starting at 100 and dropping by 5 each loop.
                var options = 100

                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)

                    Logger.logError(
                        ImageUtils.TAG, "图片循环压缩--->" +
                                baos.toByteArray().size / 1024 + "kb"
                    )

                    // Lower the JPEG quality step by step until the image is at most 100 KB
                    while (baos.toByteArray().size / 1024 > 100 && options > 0) {
                        // reset empties the buffer so that each attempt measures only its own
                        // output.
                        baos.reset()
                        options -= 5
                        Logger.logError(ImageUtils.TAG, "quality = $options")
                        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos)
                        Logger.logError(
                            ImageUtils.TAG, "图片循环压缩--->" +
                                    baos.toByteArray().size / 1024 + "kb"
                        )
                    }
                    // The cropped file on disk is overwritten with the compressed bytes.
                    val fos = FileOutputStream(path)
                    fos.write(baos.toByteArray(), 0,
                        baos.toByteArray().size)
                    fos.flush()
                    fos.close()
                }
                // If the first decode failed, baos is still empty, so this decode yields null and
                // the flow ends at the empty-Base64 check below.
                bitmap = BitmapFactory.decodeByteArray(
                    baos.toByteArray(), 0,
                    baos.toByteArray().size
                )
                baos.flush()
                baos.close()
                var base64Str:String = ""
                if (bitmap != null) {
                    // The decoded bitmap is compressed again at quality 100 into a new stream.
                    // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
                    // the bytes.
                    baos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    baos.flush()
                    baos.close()
                    val byteArray = baos.toByteArray()
                    // Base64.DEFAULT adds line breaks to the output, and JSONObject escapes them
                    // when it builds the body.
                    base64Str = Base64.encodeToString(byteArray, Base64.DEFAULT)
                }

                if (base64Str.isEmpty()) {
                    showToast(TextManager.TextLookup.getText(StringKey.READING_IMAGE_ERROR))
                    return
                }
                presenter.view?.showLoading()

                // The request body is a JSON object of the form {"image": "<base64>"} sent as
                // application/json UTF-8.
                val image = JSONObject().apply {
                    put("image", base64Str)
                }

                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    image.toString()
                )

                // After a successful upload, presenter.onPhotoSuccess takes over; loadProfilePic
                // below reloads the avatar from Business.mUser.
                configuration(presenter.client.setPhoto(body))
                    .`as`(presenter.view!!.bindAutoDispose())
                    .subscribe(
                        { presenter.onPhotoSuccess() },
                        { presenter.onPhotoError() }
                    )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reattaches this fragment as the presenter's view on every resume, which the !! uses in
        // the click handlers and onActivityResult depend on.
        presenter.view = this
        // The labels are looked up again on each resume, so returning to this screen picks up the
        // current texts from TextManager.
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.ACCOUNT_SETTING_TITLE, tvTitle)
        tvProPic.text = TextManager.TextLookup.getText(StringKey.ACCOUNT_PROFILE_PIC)
        tvAccountTitle.text = TextManager.TextLookup.getText(StringKey.ACCOUNT_ACCOUNT)
        tvNicknameTitle.text = TextManager.TextLookup.getText(StringKey.ACCOUNT_NICKNAME)
        tvChangePwd.text = TextManager.TextLookup.getText(StringKey.ACCOUNT_CHANGE_PASSWORD)
        tvDeleteAccount.text = TextManager.TextLookup.getText(StringKey.ACCOUNT_DELETE_ACCOUNT)
        btnLogout.text = TextManager.TextLookup.getText(StringKey.ACCOUNT_LOG_OUT)
    }

    /**
     * Repeats the avatar load from initViews with the same URL rule, placeholder and circle crop,
     * so a new photo path in Business.mUser is shown.
     */
    override fun loadProfilePic() {
        val placeholder = ContextCompat.getDrawable(getFragmentContext(), R.mipmap.img_profile_picture)
        checkLoad(
            Glide.with(this),
            "${Business.IMAGE_URL}${Business.mUser?.photo}"
        )
            .placeholder(placeholder)
            .error(placeholder)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(ivProfilePic)
    }

    val viewCache = mutableMapOf<Any, Any>()
    /**
     * Empties viewCache, and onDestroyView calls it once the fragment's view is torn down.
     */
    override fun clearViewCache() {
        viewCache.clear()
    }

    companion object { const val placeholder = 0 }

    override fun onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
