/*
 * Shows a web page in a WebView inside a fragment, with native header buttons, a load-progress bar
 * and an error panel that replaces the page when its main document fails. Activity-result
 * launchers registered in onCreate answer the page's file-input requests. The WebChromeClient
 * stores the page's callback in filePathCallback, and a bottom sheet offers album or camera. The
 * chosen path hands that callback a Uri, or null on cancel or refused permission. initData binds
 * clicks on views that initView looks up, so it has to run after it. A JavaScript bridge lets the
 * page fetch localized text, set the title, show toasts and open http or https links in another
 * app.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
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
import androidx.core.content.ContextCompat

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

import app.text.Logger
import app.text.PictureHelper
import text.StringKey
import app.text.StringResources
import app.text.ToastUtil
import app.text.WebViewCookies
import app.activity.ReactViewUtils

import org.json.JSONException
import org.json.JSONObject

import app.ui.ClickBinder

class FeedbackFragment : BaseFragment() {
    /**
     * Set by requestCameraPermission to the Uri returned from PictureHelper before the camera
     * runs; the camera callback hands this stored Uri to the page and never reads the result
     * intent's data.
     */
    var cameraImageUri: Uri? = null
    /**
     * Chosen once per instance by API level: below 33 the camera plus external-storage read and
     * write, from 33 on the camera plus media-image read. requestCameraPermission needs every
     * entry granted before it captures.
     */
    val requiredPermissions: Array<String> = if (Build.VERSION.SDK_INT < 33) {
        arrayOf(
            "android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        )
    } else {
        arrayOf("android.permission.CAMERA", "android.permission.READ_MEDIA_IMAGES")
    }

    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar

    lateinit var btnBack: ImageButton
    lateinit var btnClose: ImageButton
    lateinit var tvTitle: TextView
    lateinit var btnCreate: TextView
    lateinit var rlWebErr: RelativeLayout
    lateinit var tvHint: TextView
    lateinit var btnReload: Button

    lateinit var startCameraLauncher: ActivityResultLauncher<Intent>
    lateinit var albumLauncher: ActivityResultLauncher<Intent>
    lateinit var requestPermissionLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Shared by the three launchers, the bottom sheet and the permission dialog; whichever of them
     * ends a pick passes it a Uri array or null.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    companion object {
        const val REQUEST_CODE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launchers are registered here because the Activity Result API requires registration
        // before the fragment is started; registering later throws.
        this.albumLauncher = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val valueCallback = this.filePathCallback
            val pickedUri = result.data?.data
            // A non-OK code or a result intent without data answers null, so the page's file input
            // is released rather than left waiting.
            if (result.resultCode == Activity.RESULT_OK && pickedUri != null) {
                valueCallback?.onReceiveValue(arrayOf(pickedUri))
            } else {
                valueCallback?.onReceiveValue(null)
            }
        }
        
        this.startCameraLauncher = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val valueCallback = this.filePathCallback
            val photoUri = this.cameraImageUri
            // Only the result code and the Uri stored before launch decide the answer; a cancelled
            // capture sends null even though cameraImageUri is still set.
            if (result.resultCode == Activity.RESULT_OK && photoUri != null) {
                valueCallback?.onReceiveValue(arrayOf(photoUri))
            } else {
                valueCallback?.onReceiveValue(null)
            }
        }
        
        this.requestPermissionLauncher = this.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.values.all { it }) {
                requestCameraPermission()
            } else {
                this.filePathCallback?.onReceiveValue(null)
            }
        }
    }

    override fun initData() {
        // Back walks the WebView history first and leaves the fragment only when no earlier page
        // exists.
        ClickBinder.bindClick(this.btnBack) {
            if (this.webView.canGoBack()) {
                this.webView.goBack()
            } else {
                popBackStack()
            }
        }
        ClickBinder.bindClick(this.btnClose) {
            popBackStack()
        }
        ClickBinder.bindClick(this.btnCreate) {
            val feedbackCreateFragment = FeedbackCreateFragment()
            startFragment(feedbackCreateFragment)
        }
        ClickBinder.bindClick(this.btnReload) {
            // Restarts the load and swaps the page back in for the error panel; if the main
            // document fails again, the WebViewClient hides it anew.
            this.webView.reload()
            this.webView.visibility = View.VISIBLE
            this.rlWebErr.visibility = View.GONE
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes the key only when its code is 4 and the WebView has history; any other key, or
        // that one on the first page, returns false for the caller to handle.
        if (keyCode != 4 || !this.webView.canGoBack()) {
            return false
        }
        this.webView.goBack()
        return true
    }

    override fun onResume() {
        super.onResume()
        // Progress updates are dropped while the fragment is not resumed, so the bar is shown and
        // reset to 0 here, then hidden again if the page already reports 100. A page still loading
        // keeps the bar visible for later onProgressChanged calls to fill.
        if (this.progressBar.visibility != 0) {
            this.progressBar.visibility = 0
        }
        this.progressBar.progress = 0
        if (this.webView.progress >= 100) {
            this.progressBar.visibility = 8
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        this.webView =
            requireView().findViewById<View>(R.id.wvFeedback) as WebView
        this.progressBar =
            requireView().findViewById<View>(R.id.progressBar) as ProgressBar
        this.btnBack =
            requireView().findViewById<View>(R.id.btnBack) as ImageButton
        this.btnClose =
            requireView().findViewById<View>(R.id.btnClose) as ImageButton
        this.tvTitle =
            requireView().findViewById<View>(R.id.tvTitle) as TextView
        this.btnCreate =
            requireView().findViewById<View>(R.id.btnCreate) as TextView
        this.rlWebErr =
            requireView().findViewById<View>(R.id.rlWebErr) as RelativeLayout
        this.tvHint =
            requireView().findViewById<View>(R.id.tvHint) as TextView
        this.btnReload =
            requireView().findViewById<View>(R.id.btnReload) as Button
        this.tvTitle.setText(StringResources.getText(StringKey.FEEDBACK_TITLE))
        this.btnCreate.setText(StringResources.getText(StringKey.ADD_FEEDBACK))
        this.tvHint.setText(StringResources.getText(StringKey.URL_NOT_FOUND))
        this.btnReload.setText(StringResources.getText(StringKey.BUTTON_RELOAD_TEXT))
        this.webView.settings.cacheMode = 2
        this.webView.scrollBarStyle = 33554432
        this.webView.settings.javaScriptEnabled = true
        this.webView.settings.setSupportZoom(false)
        this.webView.settings.domStorageEnabled = true
        this.webView.settings.builtInZoomControls = false
        this.webView.settings.allowFileAccess = true
        this.webView.settings.textZoom = 100
        this.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        this.webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                Logger.logError(
                    TAG,
                    "onReceivedHttpError code:" + error.errorCode + ", url:" + request.url
                )
                // Only failures of the main document swap in the error panel; failed images,
                // scripts or frames are logged and leave the page shown.
                if (request.isForMainFrame) {
                    val errCode = error.errorCode
                    // Only these three error codes hide the page; any other code is just logged.
                    if (errCode == -8 || errCode == -6 || errCode == -2) {
                        this@FeedbackFragment.webView.visibility = View.GONE
                        this@FeedbackFragment.rlWebErr.visibility = View.VISIBLE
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
                    "onReceivedHttpError code:" + errorResponse.statusCode + ", url:" + request.url
                )
                if (request.isForMainFrame) {
                    val statusCode = errorResponse.statusCode
                    // For example, a 404 or 500 on the page itself shows the error panel, while a
                    // 403, or a 404 on a sub-resource, is only logged.
                    if (statusCode == 404 || statusCode == 500) {
                        this@FeedbackFragment.webView.visibility = View.GONE
                        this@FeedbackFragment.rlWebErr.visibility = View.VISIBLE
                    }
                }
            }
        }
        this.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Progress is ignored while not resumed; onResume resets the bar to 0 and shows it
                // again unless the page has finished loading.
                if (!this@FeedbackFragment.isResumed) {
                    return
                }
                if (this@FeedbackFragment.progressBar.visibility != 0) {
                    this@FeedbackFragment.progressBar.visibility = 0
                }
                this@FeedbackFragment.progressBar.progress = newProgress
                if (newProgress >= 100) {
                    this@FeedbackFragment.progressBar.visibility = 8
                }
                // Close is toggled on every progress update by whether the WebView has history, so
                // it follows navigation without a separate listener.
                this@FeedbackFragment.btnClose.visibility =
                    if (this@FeedbackFragment.webView.canGoBack()) 0 else 8
            }

            override fun onShowFileChooser(
                webView: WebView?,
                valueCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                // Kept so the launchers and dialogs can answer later; the true returned below
                // tells WebView that the app now owns this request.
                this@FeedbackFragment.filePathCallback = valueCallback
                // Stays true until an item is picked; closing the sheet without a choice cancels the chooser
                var dismissedWithoutChoice = true
                QMUIBottomSheet.BottomListSheetBuilder(
                    this@FeedbackFragment.getAppContext()
                ).setGravityCenter(true)
                    .setTitle(StringResources.getText(StringKey.ACCOUNT_PIC_DIALOG_TITLE))
                    .setAddCancelBtn(true)
                    .setCancelText(StringResources.getText(StringKey.BUTTON_CANCEL_TEXT))
                    .setAllowDrag(true)
                    .setNeedRightMark(false)
                    .addItem(StringResources.getText(StringKey.ACCOUNT_PIC_ALBUM))
                    .addItem(StringResources.getText(StringKey.ACCOUNT_PIC_CAMERA))
                    .setOnSheetItemClickListener { dialog, _, position, _ ->
                        dismissedWithoutChoice = false
                        dialog.dismiss()
                        // Position 0 is the album item, added first; the only other item, the
                        // camera, goes through the permission check instead.
                        if (position == 0) {
                            this@FeedbackFragment.albumLauncher.launch(
                                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            )
                        } else {
                            this@FeedbackFragment.requestCameraPermission()
                        }
                    }
                    .setOnBottomDialogDismissListener {
                        // Clicking an item also dismisses the sheet, so the flag stops this
                        // listener from sending null ahead of the album or camera result.
                        if (dismissedWithoutChoice) {
                            this@FeedbackFragment.filePathCallback?.onReceiveValue(null)
                        }
                    }
                    .build().show()
                return true
            }
        }
        // Every public method of JsBridge marked @JavascriptInterface becomes callable from page
        // scripts under this object name.
        this.webView.addJavascriptInterface(JsBridge(), "homgarObject")
        val url = Business.feedBackUrl
        // An empty URL leaves the WebView blank and the error panel hidden; cookies are synced
        // before loadUrl so whatever syncCookies sets is in place for the first request.
        if (url.isNotEmpty()) {
            Logger.logError(TAG, url)
            val appContext = getAppContext()
            WebViewCookies.syncCookies(appContext)
            this.webView.loadUrl(url)
        }
    }

    fun requestCameraPermission() {
        val requiredPermissions = this.requiredPermissions
        val context = getAppContext()
        // One missing permission out of the list is enough to show the explanation dialog instead
        // of capturing.
        val isGranted = requiredPermissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (isGranted) {
            this.cameraImageUri = PictureHelper.captureProfilePicture(this, this.startCameraLauncher)
        } else {
            val builder = HintDialog.DialogBuilder(getAppContext())
            // The dialog cannot be cancelled by back or outside taps, so the page's callback is
            // settled only through one of its two buttons.
            builder.dialog.setCancelable(false)
            builder.setContent(StringResources.getText(StringKey.ANDROID_GET_CAMERA_PERM_COMMON_HINT))
            builder.setCancelListener(StringResources.getText(StringKey.BUTTON_CANCEL_TEXT)) {
                val valueCallback = this.filePathCallback
                valueCallback?.onReceiveValue(null)
            }
            builder.setConfirmListener(StringResources.getText(StringKey.BUTTON_SETTINGS_TEXT)) {
                // Asks for the same permission list; the result comes back to the launcher
                // registered in onCreate, which retries the capture or answers null.
                this.requestPermissionLauncher.launch(this.requiredPermissions)
            }
            builder.fitHintGravity(false).show()
        }
    }

    override fun getLayoutId2(): Int {
        // initView casts each looked-up view, so this layout must provide every id it requests
        // with the matching view type.
        return R.layout.fragment_feedback
    }

    /**
     * Methods called from page scripts run on a WebView background thread, not the UI thread,
     * which is why the ones touching views post to runOnUiThread.
     */
    inner class JsBridge {

        @JavascriptInterface
        @Throws(JSONException::class)
        fun getLangConfig(fieldsStr: String) {
            val tagLogger = Logger.instance
            val tipo = TAG
            val tipode = "fieldsStr:$fieldsStr"
            Logger.logError(tipo, tipode)
            // The reply is passed to the page's getLangConfig function as one quoted string
            // literal; JSONObject.quote escapes quotes and backslashes, so {"a":"b"} arrives as
            // "{\"a\":\"b\"}" and cannot break the script. If no activity is found, the page gets
            // no reply.
            val webTextJson = StringResources.getWebTextJson(fieldsStr)
            ReactViewUtils.getHomGarActivity(this@FeedbackFragment)?.runOnUiThread {
                this@FeedbackFragment.webView.evaluateJavascript("javascript:getLangConfig(${JSONObject.quote(webTextJson)})") { }
            }
        }

        @JavascriptInterface
        fun loadUrlByBrowser(url: String) {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase()
            // Only http and https links leave the app; a mailto link, or text without a scheme
            // where scheme is null, returns silently.
            if (scheme != "http" && scheme != "https") {
                return
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.action = Intent.ACTION_VIEW
            // The flag lets the view intent start its own task, so the opened page runs apart from
            // this app's back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ReactViewUtils.getHomGarActivity(this@FeedbackFragment)?.startActivity(intent)
        }

        @JavascriptInterface
        fun setTitle(title: String) {
            // The title text is set on the UI thread because view changes from the bridge thread
            // are not allowed.
            ReactViewUtils.getHomGarActivity(this@FeedbackFragment)?.runOnUiThread({ tvTitle.text = title })
        }

        @JavascriptInterface
        fun toast(msg: String) {
            ToastUtil.showShortToast(msg)
        }
    }

}
