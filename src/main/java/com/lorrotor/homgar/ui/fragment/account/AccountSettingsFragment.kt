/*
 * Shows and edits the signed-in user's account data, read from Business.mUser, and routes taps to
 * dialogs and follow-up fragments for the nickname, phone and mail binding, password and account
 * deletion. onCreate registers the album, camera and permission launchers. initView creates the
 * presenter, finds the views and loads the photo and nickname, so it must run before initData
 * binds clicks and before onResume uses presenter!!. Choosing a profile picture goes from the
 * bottom sheet through a permission check to the album or camera, and a crop result in
 * onActivityResult is handed to the presenter. The presenter then calls back into
 * onSetNicknameSuccess, refreshProfilePhoto, logout or openUrl, which update the views and post
 * events on MessageBus.
 */
package com.lorrotor.homgar.ui.fragment.account

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import com.alibaba.sdk.android.tool.StringUtils
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.activity.LoginActivity
import com.lorrotor.homgar.ui.widget.dialog.EditDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.bumptech.glide.Glide
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.yalantis.ucrop.UCrop
import activityresult.IntentForResultContract
import activityresult.PermissionsRequestContract
import events.MessageBus
import contract.AccountSettingsView
import app.dispatch2.DeferredUiRunnable
import app.activity.ReactViewUtils.getHomGarActivity
import com.bumptech.glide.request.RequestOptions
import compat.PermissionCompat
import app.device.SharedCallback
import app.device.CallbackHandler
import app.device.AccountSettingsPresenter
import app.device.ResultHandler
import theme.ThemeColors
import app.data.store.LocalDataStore
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import app.ui.ClickBinder
import app.text.FileUtils
import app.text.PictureHelper
import app.text.Logger
import text.StringKey
import app.text.StringResources

class AccountSettingsFragment : BaseMvpFragment<AccountSettingsPresenter?>(), AccountSettingsView {
    /**
     * Set to the Uri returned by PictureHelper.captureProfilePicture each time a camera capture
     * starts; null until the first capture.
     */
    var cameraImageUri: Uri? = null
    /**
     * These views are assigned in initView; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tvMailBoundState: TextView
    lateinit var tvPhoneBoundState: TextView
    lateinit var tvAccountMail: TextView
    lateinit var tvAccount: TextView
    lateinit var tvNickname: TextView
    lateinit var tvTitle: TextView
    lateinit var tvProPic: TextView
    lateinit var tvAccountTitle: TextView
    lateinit var tvAccountMailTitle: TextView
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
    lateinit var rlAccountPhone: RelativeLayout
    lateinit var rlAccountMail: RelativeLayout

    /**
     * Assigned in onCreate, so they exist before any click handler can launch them.
     */
    lateinit var startAlbumLaunch: ActivityResultLauncher<Intent>
    lateinit var startCameraLaunch: ActivityResultLauncher<Intent>
    lateinit var requestPermissionLaunch: ActivityResultLauncher<Array<String>>

    //get file from album permission
    val storagePermissions: Array<String> =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Android 12L (API 32) and below
            arrayOf<String>(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        } else {
            // Android 13+, only need READ_MEDIA_IMAGES
            arrayOf<String>(
                Manifest.permission.READ_MEDIA_IMAGES
            )
        }

    //get file from camera permission
    val cameraPermissions: Array<String> =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Android 12L (API 32) and below
            arrayOf<String>(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        } else {
            // Android 13+, camera plus READ_MEDIA_IMAGES
            arrayOf<String>(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES
            )
        }

    /**
     * Posts CLOSE_SERVER aimed at "HomeFragment" first, then opens LoginActivity, finishes the
     * host activity and finally calls Business.exit(false).
     */
    override fun logout() {
        val msgs = EventMsg()
        msgs.setAction(Action.CLOSE_SERVER)
        msgs.setTarget("HomeFragment")
        MessageBus.getDefault().post(msgs)
        // 退出登录
        val intent = Intent(getFragmentContext(), LoginActivity::class.java)
        startActivity(intent)

        // When no host activity is found, LoginActivity is still started but nothing is finished
        // here.
        val homGarActivity = getHomGarActivity(this)
        if (homGarActivity != null) {
            homGarActivity.finish()
        }
        Business.exit(false)
    }

    /**
     * Every binding below uses views assigned in initView, so initView must already have run.
     */
    override fun initData() {
        ClickBinder.bind(
            btnBack
        ) {
            popBackStack()
        }
        ClickBinder.bind(
            btnLogout
        ) {
            // The logout request is bound to the view lifecycle; logout() follows either way.
            presenter!!.logout()
        }
        ClickBinder.bind(
            rlProfilePic
        ) {
            // Bottom sheet with a cancel button and two rows, added in the order album, then
            // camera.
            val builder = QMUIBottomSheet.BottomListSheetBuilder(getFragmentContext())
            builder.setGravityCenter(true)
            builder.setTitle(StringResources.getText(StringKey.ACCOUNT_PIC_DIALOG_TITLE))
                .setAddCancelBtn(true)
                .setCancelText(StringResources.getText(StringKey.BUTTON_CANCEL_TEXT))
                .setAllowDrag(true)
                .setNeedRightMark(false)
                .addItem(StringResources.getText(StringKey.ACCOUNT_PIC_ALBUM))
                .addItem(StringResources.getText(StringKey.ACCOUNT_PIC_CAMERA))
                .setOnSheetItemClickListener(QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener { dialog: QMUIBottomSheet, itemView: View?, position: Int, tag: String? ->
                    dialog.dismiss()
                    // position follows addItem order: 0 is the album and 1 is the camera. Any
                    // other value does nothing, and the sheet is already dismissed before a
                    // permission dialog can open.
                    when (position) {
                        0 -> {
                            // get file from album
                            requestAlbumPermission()
                        }

                        1 -> {
                            requestCameraPermission()
                        }
                    }
                })
            builder.build().show()
        }
        ClickBinder.bind(
            rlNickname
        ) {
            // Every "[title]" in the HINT_INPUT_NULL text is replaced with the nickname label, and
            // the result is handed to NicknameEditConfirm together with this fragment.
            val tipTitle = StringResources.getText(StringKey.ACCOUNT_NICKNAME)
            val tip = StringResources.getText(StringKey.HINT_INPUT_NULL).replace(
                "[title]",
                tipTitle
            )
            val builder = EditDialog.DialogBuilder(getFragmentContext())
            builder.dialog.tvTitle.text = tipTitle
            builder.setDesc(StringResources.getText(StringKey.ACCOUNT_NICKNAME_ENTER))
            builder.setSingleLine()
            // Starts from the current nickname, or from an empty field when there is no user or no
            // nickname.
            builder.setText(Business.mUser?.nickname ?: "")
            builder.setConfirmListener(
                StringResources.getText(StringKey.BUTTON_SAVE_TEXT),
                NicknameEditConfirm(this, tip)
            )
            builder.dialog.show()
        }
        ClickBinder.bind(
            rlAccountPhone
        ) {
            // bindType 1 marks the phone flow. With no phone number, BindFragment opens with the
            // flags below set to false and tmpSign empty; otherwise BindInfoFragment gets only the
            // account and bindType.
            val bundle = Bundle()
            bundle.putString("account", Business.mUser?.phone)
            bundle.putInt(
                "bindType",
                1
            )
            if (Business.mUser?.phone.isNullOrEmpty()) {
                bundle.putBoolean(
                    "isFromTemporary",
                    false
                ) // 跳转场景
                bundle.putString(
                    "tmpSign",
                    ""
                )
                bundle.putBoolean(
                    "isChangeBindAccount",
                    false
                ) // 切换绑定状态
                val bindFragment = BindFragment()
                bindFragment.arguments = bundle
                startFragment(bindFragment)
            } else {
                val bindInfoFragment = BindInfoFragment()
                bindInfoFragment.arguments = bundle
                startFragment(bindInfoFragment)
            }
        }
        ClickBinder.bind(
            rlAccountMail
        ) {
            // There are three cases. A bound email opens BindInfoFragment with bindType 2. Only a
            // temporary email opens TemporaryEmailAddressFragment with an empty bundle. Neither
            // opens BindFragment with the same flags as the phone flow, but with bindType 2 and
            // the email, which is null or empty here.
            if (!StringUtils.isEmpty(Business.mUser?.email)) {
                val bundle = Bundle()
                bundle.putString(
                    "account",
                    Business.mUser?.email
                )
                bundle.putInt(
                    "bindType",
                    2
                )
                val bindInfoFragment = BindInfoFragment()
                bindInfoFragment.arguments = bundle
                startFragment(bindInfoFragment)
            } else if (!StringUtils.isEmpty(Business.mUser?.tmpEmail)) {
                val bundle = Bundle()
                val temporaryEmailAddressFragment = TemporaryEmailAddressFragment()
                temporaryEmailAddressFragment.arguments = bundle
                startFragment(temporaryEmailAddressFragment)
            } else {
                val bundle = Bundle()
                bundle.putBoolean(
                    "isFromTemporary",
                    false
                ) // 跳转场景
                bundle.putString(
                    "account",
                    Business.mUser?.email
                )
                bundle.putInt(
                    "bindType",
                    2
                )
                bundle.putString(
                    "tmpSign",
                    ""
                )
                bundle.putBoolean(
                    "isChangeBindAccount",
                    false
                ) // 切换绑定状态
                val bindFragment = BindFragment()
                bindFragment.arguments = bundle
                startFragment(bindFragment)
            }
        }
        // Opened with null arguments, so the fragment gets no bundle.
        ClickBinder.bind(
            rlChangePassword
        ) {
            val changePasswordFragment = ChangePasswordFragment()
            changePasswordFragment.setArguments(null)
            startFragment(changePasswordFragment)
        }
        // Opened with null arguments, like the password screen.
        ClickBinder.bind(
            rlDeleteAccount
        ) {
            val deleteAccountHintFragment = DeleteAccountHintFragment()
            deleteAccountHintFragment.setArguments(null)
            startFragment(deleteAccountHintFragment)
        }
    }

    /**
     * The presenter is created here, before onResume sets its mView, which would throw on
     * presenter!! if this had not run.
     */
    override fun initView() {
        mPresenter = AccountSettingsPresenter()
        tvMailBoundState = requireView().findViewById(R.id.txt_mail_bound_state)
        tvPhoneBoundState = requireView().findViewById(R.id.txt_phone_bound_state)
        tvAccountMail = requireView().findViewById(R.id.tvAccountMail)
        tvAccount = requireView().findViewById(R.id.tvAccount)
        tvNickname = requireView().findViewById(R.id.tvNickname)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvProPic = requireView().findViewById(R.id.tvProPic)
        tvAccountTitle = requireView().findViewById(R.id.tvAccountTitle)
        tvAccountMailTitle = requireView().findViewById(R.id.tvAccountMailTitle)
        tvNicknameTitle = requireView().findViewById(R.id.tvNicknameTitle)
        tvChangePwd = requireView().findViewById(R.id.tvChangePwd)
        tvDeleteAccount = requireView().findViewById(R.id.tvDeleteAccount)
        btnBack = requireView().findViewById(R.id.btnBack)
        ivProfilePic = requireView().findViewById(R.id.ivProfilePic)
        btnLogout = requireView().findViewById(R.id.btnLogout)
        rlProfilePic = requireView().findViewById(R.id.rlProfilePic)
        rlNickname = requireView().findViewById(R.id.rlNickname)
        rlChangePassword = requireView().findViewById(R.id.rlChangePassword)
        rlDeleteAccount = requireView().findViewById(R.id.rlDeleteAccount)
        rlAccountPhone = requireView().findViewById(R.id.rlAccountPhone)
        rlAccountMail = requireView().findViewById(R.id.rlAccountMail)

        // checkLoad gets the stored photo address. The default picture is shown while loading and
        // on failure, and the result is cropped to a circle.
        Glide.with(this)
            .checkLoad(Business.mUser?.photo)
            .placeholder(R.mipmap.img_profile_picture)
            .error(R.mipmap.img_profile_picture)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(ivProfilePic)
        // When the nickname is null or empty, a prompt to set one is shown instead.
        // onSetNicknameSuccess uses the same rule.
        tvNickname.text =
            if (Business.mUser?.nickname.isNullOrEmpty()) StringResources.getText(
                StringKey.ACCOUNT_NICKNAME_SET
            ) else Business.mUser?.nickname
    }

    /**
     * When every storagePermissions entry is granted, the image picker opens at once. Otherwise a
     * hint dialog is shown that back and outside taps cannot dismiss, and its confirm button
     * launches the system request for the whole array; the result goes to the handler registered
     * in onCreate.
     */
    fun requestAlbumPermission() {
        val context = getFragmentContext()
        if (storagePermissions.all { perm: String ->
                PermissionCompat.checkSelfPermission(
                    context,
                    perm
                ) == PackageManager.PERMISSION_GRANTED
            }
        ) {
            // 去直接在相册里选取图片
            PictureHelper.pickImage(startAlbumLaunch)
        } else {
            val builder = HintDialog.DialogBuilder(getFragmentContext())
            builder.dialog.setCancelable(false)
            builder.setHintText(StringResources.getText(StringKey.ANDROID_GET_ALBUM_PERM_HINT))
            builder.setConfirmListener(StringResources.getText(StringKey.BUTTON_SETTINGS_TEXT)) { requestPermissionLaunch.launch(storagePermissions) }
            val hintDialog = builder.create(false)
            hintDialog.show()
        }
    }

    /**
     * Works like requestAlbumPermission but with cameraPermissions. When all are granted, the
     * capture starts and its Uri is kept in cameraImageUri.
     */
    fun requestCameraPermission() {
        val context = getFragmentContext()
        if (cameraPermissions.all { perm: String ->
                PermissionCompat.checkSelfPermission(
                    context,
                    perm
                ) == PackageManager.PERMISSION_GRANTED
            }
        ) {
            cameraImageUri = PictureHelper.captureProfilePicture(this, startCameraLaunch)
        } else {
            val builder = HintDialog.DialogBuilder(getFragmentContext())
            builder.dialog.setCancelable(false)
            builder.setHintText(StringResources.getText(StringKey.ANDROID_GET_CAMERA_PERM_HINT))
            builder.setConfirmListener(StringResources.getText(StringKey.BUTTON_SETTINGS_TEXT)) { requestPermissionLaunch.launch(cameraPermissions) }
            val hintDialog = builder.create(false)
            hintDialog.show()
        }
    }

    /**
     * Only a successful UCrop.REQUEST_CROP result is handled. Cancelled crops and other request
     * codes pass through with no message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // A missing Intent and an Intent without UCrop output both end in the
            // READING_IMAGE_ERROR toast.
            val resultUri: Uri? = if (data != null) {
                UCrop.getOutput(data)
            } else {
                null
            }
            if (resultUri != null) {
                // The cropped Uri is turned into a file path before it is handed to the presenter.
                val imagePath: String =
                    FileUtils.getPathFromUri(getFragmentContext(), resultUri)
                // The picture is uploaded, then stored as the user's photo; refreshProfilePhoto follows.
                presenter!!.uploadPhoto(imagePath)
            } else {
                showToast(StringResources.getText(StringKey.READING_IMAGE_ERROR))
            }
        }
    }

    /**
     * All three launchers are registered here because registerForActivityResult must be called
     * before the fragment reaches STARTED, otherwise it throws IllegalStateException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Album picks come back through an IntentForResultContract to ResultHandler, which is
        // built with this fragment.
        startAlbumLaunch = this.registerForActivityResult(
            IntentForResultContract(),
            ResultHandler(this, 9)
        )

        // Camera captures come back through a separate IntentForResultContract to SharedCallback,
        // so album and camera results stay apart.
        startCameraLaunch =
            this.registerForActivityResult(
                IntentForResultContract(),
                SharedCallback(this, 7)
            )

        // Both permission dialogs share this launcher; the array passed to launch decides which
        // permissions are asked for.
        requestPermissionLaunch = this.registerForActivityResult(
            PermissionsRequestContract(),
            CallbackHandler(this, 14)
        )
    }

    /**
     * Runs on every resume, so labels and bound states are rebuilt from Business.mUser after the
     * bind, password or other screens return.
     */
    override fun onResume() {
        super.onResume()

        // The view is attached again on each resume, so presenter callbacks reach this fragment
        // instance.
        presenter!!.mView = this

        tvTitle.text = StringResources.getText(StringKey.ACCOUNT_SETTING_TITLE)
        tvProPic.text = StringResources.getText(StringKey.ACCOUNT_PROFILE_PIC)
        tvAccountTitle.text = StringResources.getText(StringKey.COMMON_PHONE_NUMBER)
        tvAccountMailTitle.text = StringResources.getText(StringKey.COMMON_EMAIL_ADDRESS)
        // Both rows start as unbound, and the checks below overwrite that from the user data.
        tvPhoneBoundState.text = StringResources.getText(StringKey.COMMON_UNBOUND)
        tvMailBoundState.text = StringResources.getText(StringKey.COMMON_UNBOUND)
        tvNicknameTitle.text =
            StringResources.getText(StringKey.ACCOUNT_NICKNAME)

        tvChangePwd.text = StringResources.getText(StringKey.ACCOUNT_CHANGE_PASSWORD)
        tvDeleteAccount.text = StringResources.getText(StringKey.ACCOUNT_DELETE_ACCOUNT)

        btnLogout.text = StringResources.getText(StringKey.ACCOUNT_LOG_OUT)

        // The phone row is hidden when the last area code is anything other than "86". This
        // fragment does not set it back to VISIBLE.
        if (Business.lastAreaCode != "86") {
            rlAccountPhone.visibility = View.GONE
        }

        if (!StringUtils.isEmpty(Business.mUser?.phone)) {
            tvPhoneBoundState.text = StringResources.getText(StringKey.COMMON_BOUND)
            // The text is built as areaCode + "-" + phone. When the stored areaCode is empty or
            // null, the country found by isocode supplies the code. For example, an empty
            // areaCode, a country code "44" and phone "5551234" give "44-5551234". With no
            // matching country the text is "-5551234".
            tvAccount.text = if (Business.mUser?.areaCode != null) {
                var areaCode = Business.mUser?.areaCode
                if (areaCode!!.isEmpty()) {
                    val country = LocalDataStore.getCountryByName(
                        Business.mUser?.isocode ?: ""
                    )
                    areaCode = country?.code ?: ""
                }
                areaCode + "-" + Business.mUser?.phone!!
            } else {
                LocalDataStore.getCountryByName(
                    Business.mUser?.isocode ?: ""
                )?.code.orEmpty() + "-" + Business.mUser?.phone!!
            }

            tvAccount.visibility = View.VISIBLE
        } else {
            tvPhoneBoundState.text = StringResources.getText(StringKey.COMMON_UNBOUND)
            tvAccount.visibility = View.GONE
        }

        // A bound email is shown as it is. Otherwise the row reads as unbound, and the
        // temporary-email line is visible only when tmpEmail is not empty.
        if (!StringUtils.isEmpty(Business.mUser?.email)) {
            tvMailBoundState.text = StringResources.getText(StringKey.COMMON_BOUND)
            tvAccountMail.text = Business.mUser?.email!!
            tvAccountMail.visibility = View.VISIBLE
        } else {
            tvMailBoundState.text = StringResources.getText(StringKey.COMMON_UNBOUND)

            if (!StringUtils.isEmpty(Business.mUser?.tmpEmail)) {
                tvAccountMail.visibility = View.VISIBLE
            } else {
                tvAccountMail.visibility = View.GONE
            }
            tvAccountMail.text = StringResources.getText(
                StringKey.COMMON_TEMPORARY_EMAIL
            ) + ": " + Business.mUser?.tmpEmail
        }
    }

    /**
     * The layout inflated for this fragment.
     */
    override fun getLayoutId2(): Int {
        return R.layout.fragment_account_setting
    }

    /**
     * Shows whatever nickname Business.mUser holds when this is called, logs it under TAG, then
     * posts a "multi" LOG_NOTICE event so other screens can react.
     */
    override fun onSetNicknameSuccess() {
        Logger.logError(
            TAG,
            "setNicknameSuc, nickname = " + Business.mUser?.nickname
        )
        tvNickname.text =
            if (Business.mUser?.nickname.isNullOrEmpty())
                StringResources.getText(StringKey.ACCOUNT_NICKNAME_SET)
            else
                Business.mUser?.nickname

        val msgs = EventMsg()
        msgs.setMode("multi")
        msgs.setAction(Action.LOG_NOTICE)
        MessageBus.getDefault().post(msgs)
    }

    /**
     * Reloads the photo from Business.mUser with the themed default drawable as placeholder and
     * error image, then posts the same "multi" LOG_NOTICE event as onSetNicknameSuccess.
     */
    override fun refreshProfilePhoto() {
        val drawable = ThemeColors.getDrawable(
            getFragmentContext(),
            R.mipmap.img_profile_picture
        )

        Glide.with(this)
            .checkLoad(Business.mUser?.photo)
            .placeholder(drawable)
            .error(drawable)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(ivProfilePic)

        val msgs = EventMsg()
        msgs.setMode(
            "multi"
        )
        msgs.setAction(
            Action.LOG_NOTICE
        )
        MessageBus.getDefault().post(msgs)
    }

    /**
     * Runs a DeferredUiRunnable that carries this fragment and the url on the host activity's UI
     * thread. When no host activity is found, nothing runs.
     */
    override fun openUrl(url: String) {
        val activity = getHomGarActivity(this)
        activity?.runOnUiThread(
            DeferredUiRunnable(
                this,
                15,
                url
            )
        )
    }

    companion object {
        const val defaultValue: Int = 0
    }
}
