/*
 * Shows the feedback web page in a WebView and connects it to native features. initView sets up
 * the WebView, a client that swaps in an error panel on some main-frame failures, and a chrome
 * client that drives the progress bar and answers file chooser requests with an album-or-camera
 * sheet. The three result launchers are registered in onCreate, and they answer the shared
 * fileChooserCallback with a URI array or null. cameraImageUri carries the camera target from
 * capture to its result. JsBridge exposes methods to page scripts as "homgarObject" and posts view
 * work to the UI thread.
 */
package com.lorrotor.homgar.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import app.activity.ReactViewUtils
import app.text.Logger
import app.text.PictureHelper
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.text.WebViewCookies

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

import java.net.HttpURLConnection

import androidx.core.content.ContextCompat
import org.json.JSONException
import org.json.JSONObject

import app.ui.ClickBinder

class FeedbackCreateFragment : BaseFragment() {

    /**
     * Below API 33 (TIRAMISU) the camera path needs camera plus legacy storage read and write;
     * from 33 on it needs camera plus READ_MEDIA_IMAGES. Both permission checks require every
     * entry to be granted.
     */
    @JvmField val permissions: Array<String> =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        } else {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        }

    /**
     * Set in onShowFileChooser. It is answered by the sheet's dismiss listener, the hint dialog's
     * cancel button, or one of the launcher callbacks, and it is never cleared afterwards.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Returned by captureProfilePicture. The camera launcher reads it, and the album launcher uses
     * it as a fallback when its result carries no URI.
     */
    var cameraImageUri: Uri? = null
    lateinit var wvFeedback: WebView
    lateinit var progressBar: ProgressBar
    lateinit var btnBack: ImageButton
    lateinit var btnClose: ImageButton
    lateinit var tvTitle: TextView
    lateinit var rlWebErr: RelativeLayout
    lateinit var tvHint: TextView
    lateinit var btnReload: Button

    /**
     * The back key steps back through the page history first. Returning false leaves the key to
     * the caller once there is no history.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (wvFeedback.canGoBack()) {
                wvFeedback.goBack()
                return true
            }
        }
        return false
    }

    /**
     * Uses views assigned in initView, so it must run after that; touching a lateinit view earlier
     * throws.
     */
    override fun initData() {
        // Back walks the web history until none is left and then leaves the fragment; close always
        // leaves.
        ClickBinder.bindClick(btnBack) {
            if (wvFeedback.canGoBack()) {
                wvFeedback.goBack()
            } else {
                popBackStack()
            }
        }
        ClickBinder.bindClick(btnClose) {
            popBackStack()
        }
        ClickBinder.bindClick(btnReload) {
            // Showing the WebView again is optimistic: if the reload fails the same way, the
            // client handlers hide it again.
            wvFeedback.reload()
            wvFeedback.visibility = View.VISIBLE
            rlWebErr.visibility = View.GONE
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        wvFeedback = requireView().findViewById(R.id.wvFeedback)
        progressBar = requireView().findViewById(R.id.progressBar)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnClose = requireView().findViewById(R.id.btnClose)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        rlWebErr = requireView().findViewById(R.id.rlWebErr)
        tvHint = requireView().findViewById(R.id.tvHint)
        btnReload = requireView().findViewById(R.id.btnReload)

        tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_FEEDBACK)
        tvHint.text = TextManager.TextLookup.getText(StringKey.URL_NOT_FOUND)
        btnReload.text = TextManager.TextLookup.getText(StringKey.BUTTON_RELOAD_TEXT)

        // With no cache, every load fetches the page fresh.
        wvFeedback.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        wvFeedback.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        wvFeedback.settings.javaScriptEnabled = true
        wvFeedback.settings.setSupportZoom(false)
        wvFeedback.settings.domStorageEnabled = true
        wvFeedback.settings.builtInZoomControls = false
        wvFeedback.settings.allowFileAccess = true
        wvFeedback.settings.textZoom = 100
        // HTTP subresources on an HTTPS page are blocked.
        wvFeedback.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        wvFeedback.webViewClient = object : WebViewClient(){
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                super.onReceivedError(view, request, error)
                Logger.logError(
                    TAG,
                    "onReceivedHttpError code:${error.errorCode}, url:${request.url}",
                )
                // Only main-frame failures swap in the error panel; a failed image or script is
                // only logged. Of those, only timeout, connect and host lookup errors hide the
                // page.
                if (request.isForMainFrame) {
                    when (error.errorCode) {
                        WebViewClient.ERROR_TIMEOUT,
                        WebViewClient.ERROR_CONNECT,
                        WebViewClient.ERROR_HOST_LOOKUP,
                        -> {
                            wvFeedback.visibility = View.GONE
                            rlWebErr.visibility = View.VISIBLE
                        }
                    }
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                Logger.logError(
                    TAG,
                    "onReceivedHttpError code:${errorResponse.statusCode}, url:${request.url}",
                )
                if (request.isForMainFrame) {
                    // Only 404 and 500 swap in the error panel; a 403, for example, is only logged
                    // and the page stays visible.
                    when (errorResponse.statusCode) {
                        HttpURLConnection.HTTP_NOT_FOUND,
                        HttpURLConnection.HTTP_INTERNAL_ERROR,
                        -> {
                            wvFeedback.visibility = View.GONE
                            rlWebErr.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        wvFeedback.webChromeClient = object : WebChromeClient(){
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Ignore progress updates once the fragment is no longer resumed
                if (!isResumed) {
                    return
                }
                // The bar tracks progress and hides at completion: 40 shows 40%, and 100 hides it.
                if (progressBar.visibility != View.VISIBLE) {
                    progressBar.visibility = View.VISIBLE
                }
                progressBar.progress = newProgress
                if(newProgress >= 100) {
                    progressBar.visibility = View.GONE
                }
                // Close is shown only while there is page history, because back then navigates in
                // the page rather than leaving.
                btnClose.visibility = if(wvFeedback.canGoBack()) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // Stored so the launcher callbacks can answer it after the sheet is gone.
                fileChooserCallback = filePathCallback
                // A one-element array lets the click listener clear the flag and the dismiss
                // listener read it. It starts true, so dismissing by cancel or drag answers null.
                val cancel = BooleanArray(1).apply { this[0] = true }
                QMUIBottomSheet.BottomListSheetBuilder(
                    getAppContext(),
                ).setGravityCenter(true)
                    .setTitle(TextManager.TextLookup.getText(StringKey.ACCOUNT_PIC_DIALOG_TITLE))
                    .setAddCancelBtn(true)
                    .setCancelText(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT))
                    .setAllowDrag(true)
                    .setNeedRightMark(false)
                    .addItem(TextManager.TextLookup.getText(StringKey.ACCOUNT_PIC_ALBUM))
                    .addItem(TextManager.TextLookup.getText(StringKey.ACCOUNT_PIC_CAMERA))
                    .setOnSheetItemClickListener(QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener { dialog, _, position, _ ->
                        when (position) {
                            // Positions follow the addItem order: 0 is the album item and 1 is the
                            // camera item.
                            0 -> pickFileLaunch.launch(PictureHelper.pickImageFromGallery())
                            1 -> checkPermissionAndPickImage()
                        }
                        // Cleared before dismiss so the dismiss listener does not answer null; the
                        // chosen path answers later.
                        cancel[0] = false
                        dialog.dismiss()
                    }).setOnBottomDialogDismissListener {
                        if (cancel[0]) {
                            filePathCallback?.onReceiveValue(null)
                        }
                    }.build()
                    .show()
                // Returning true tells the WebView the app owns the chooser and will invoke the
                // callback.
                return true
            }
        }

        // Registered before loadUrl so the first page's scripts can already reach these methods.
        wvFeedback.addJavascriptInterface(JsBridge(), "homgarObject")

        val url = Business.createFeedBackUrl
        // With an empty URL nothing loads. Cookie sync runs before loadUrl so it applies to the
        // first request.
        if(url.isNotEmpty()) {
            Logger.logError(TAG, url)
            WebViewCookies.syncCookies(getAppContext())
            wvFeedback.loadUrl(url)
        }
    }

    /**
     * If all permissions are granted, it starts the capture through startCameraLaunch and keeps
     * the returned URI. If not, it explains why and lets the user cancel, which answers null, or
     * request the permissions, which comes back here on grant.
     */
    fun checkPermissionAndPickImage() {
        val context = getAppContext()
        if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            cameraImageUri = PictureHelper.captureProfilePicture(this, startCameraLaunch)
        } else {
            HintDialog.DialogBuilder(getAppContext())
                .also {
                    // Not cancelable, so the user must press a button, and each button leads to
                    // the callback being answered.
                    it.dialog.setCancelable(false)
                    it.setContent(
                        TextManager.TextLookup.getText(StringKey.ANDROID_GET_CAMERA_PERM_COMMON_HINT)
                    )
                    it.setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT)) {
                        fileChooserCallback?.onReceiveValue(null)
                    }
                    it.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_SETTINGS_TEXT)) {
                        requestPermissionLaunch.launch(permissions)
                    }
                }.fitHintGravity(false).show()
        }
    }

    /**
     * All three launchers are assigned in onCreate, because the Activity Result API requires
     * registration before the fragment is started.
     */
    lateinit var pickFileLaunch: ActivityResultLauncher<Intent>

    lateinit var startCameraLaunch: ActivityResultLauncher<Intent>
    lateinit var requestPermissionLaunch: ActivityResultLauncher<Array<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 相册选择器
        pickFileLaunch = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                // A camera app may return OK with no data, so the stored camera URI stands in. If
                // both are null, the page gets null.
                val url = if (it.data == null || it.data!!.data == null) {
                    cameraImageUri
                } else {
                    it.data!!.data
                }
                if (url != null) {
                    fileChooserCallback?.onReceiveValue(arrayOf(url))
                } else {
                    fileChooserCallback?.onReceiveValue(null)
                }
            } else {
                fileChooserCallback?.onReceiveValue(null)
            }
        }

        // 启动系统相机
        startCameraLaunch = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            if (r.resultCode == Activity.RESULT_OK && cameraImageUri != null) {
                fileChooserCallback?.onReceiveValue(arrayOf(cameraImageUri!!))
            } else {
                fileChooserCallback?.onReceiveValue(null)
            }
        }

        // The returned grant map is ignored and each permission is checked again. If all are
        // granted, the retry now goes straight to capture. A partial grant answers null.
        requestPermissionLaunch = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            val context = getAppContext()
            if (permissions.all { perm -> ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED }) {
               checkPermissionAndPickImage()
            } else {
                fileChooserCallback?.onReceiveValue(null)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // While the page is still loading, the bar restarts from 0 on resume, because progress
        // updates are dropped while the fragment is not resumed. A finished page hides it.
        if (wvFeedback.progress < 100) {
            if (progressBar.visibility != View.VISIBLE) {
                progressBar.visibility = View.VISIBLE
            }
            progressBar.progress = 0
        } else {
            progressBar.visibility = View.GONE
        }
    }

    override fun getLayoutId2(): Int = R.layout.fragment_feedback_create

    /**
     * JavascriptInterface methods run on a WebView background thread, so view work is posted with
     * runOnUiThread. If the activity lookup returns null, that work is skipped.
     */
    inner class JsBridge {

        @JavascriptInterface
        @Throws(JSONException::class)
        fun getLangConfig(fieldsStr: String) {
            Logger.logError(TAG, "fieldsStr:$fieldsStr")
            val ret = TextManager.TextLookup.getWebTextJson(fieldsStr)
            ReactViewUtils.getHomGarActivity(this@FeedbackCreateFragment)?.runOnUiThread {
                wvFeedback.evaluateJavascript("jsBridgeObject.setLangConfig(${JSONObject.quote(ret.toString())})", null)
            }
        }

        @JavascriptInterface
        fun toast(msg: String) {
            ToastUtil.showShortToast(msg)
        }

        @JavascriptInterface
        fun setTitle(title: String) {
            ReactViewUtils.getHomGarActivity(this@FeedbackCreateFragment)?.runOnUiThread {
                tvTitle.text = title
            }
        }

        @JavascriptInterface
        fun loadUrlByBrowser(url: String) {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") {
                return
            }
            val intent = Intent("android.intent.action.VIEW", uri)
            intent.action = "android.intent.action.VIEW"
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // NEW_TASK lets the browser start as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ReactViewUtils.getHomGarActivity(this@FeedbackCreateFragment)?.startActivity(intent)
        }
    }
}
