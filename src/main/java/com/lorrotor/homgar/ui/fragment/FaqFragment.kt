/*
 * Shows a web FAQ page inside a fragment. Back, close, reload and feedback buttons, a progress bar
 * and an error panel are wrapped around a WebView, and page script can call into the app through
 * the JsBridge object. The chrome client's progress callback stores its value in webProgress, and
 * onResume reads it back to redraw the bar. onShowFileChooser keeps the page's filePathCallback
 * and offers album or camera in a bottom sheet. The activity result launchers must be registered
 * in onCreate, and initView must assign the views before initData binds their clicks.
 */
package com.lorrotor.homgar.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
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
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.activity.ReactViewUtils
import app.device.CallbackAdapter
import app.device.ResultHandler
import app.device.ScreenEventRouter
import app.dispatch.DispatchRunnable
import app.handler.ResponseSuccessHandler
import app.home.actions.FaqCancelDismissListener
import app.home.actions.FaqTextUpdateTask
import app.text.PictureHelper
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.text.WebViewCookies
import app.text.Logger
import com.alibaba.fastjson.JSON
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.UnreadFeedbackBean
import com.lorrotor.homgar.bean.WebProductBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.google.gson.Gson
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import kotlin.jvm.internal.Ref
import androidx.core.content.ContextCompat
import org.greenrobot.eventbus.Subscribe
import app.ui.bind
import java.util.ArrayList

class FaqFragment : BaseFragment() {
    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var btnBack: ImageButton
    lateinit var btnClose: ImageButton
    lateinit var btnFeedback: TextView
    lateinit var tvTitle: TextView
    lateinit var rlWebErr: RelativeLayout
    lateinit var tvHint: TextView
    lateinit var btnReload: Button

    /**
     * Last progress reported by the chrome client, from 0 to 100. It is stored even while the
     * fragment is paused, so onResume can redraw the bar from it.
     */
    var webProgress: Int = 0

    /**
     * Click handlers use the views assigned in initView. If this runs before initView, the
     * lateinit fields are read unassigned and throw.
     */
    override fun initData() {
        // Back first steps through the WebView history. The fragment is popped only when there is
        // no page to return to.
        btnBack.bind {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                popBackStack()
            }
        }
        btnClose.bind {
            popBackStack()
        }
        btnReload.bind {
            // Reloading also reverses the error callbacks below, which hide the WebView and show
            // rlWebErr.
            webView.reload()
            webView.visibility = View.VISIBLE
            rlWebErr.visibility = View.GONE
        }
        btnFeedback.bind {
            startFragment(FeedbackFragment())
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        webView = requireView().findViewById(R.id.wvFAQ)
        progressBar = requireView().findViewById(R.id.progressBar)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnClose = requireView().findViewById(R.id.btnClose)
        btnFeedback = requireView().findViewById(R.id.btnFeedback)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        rlWebErr = requireView().findViewById(R.id.rlWebErr)
        tvHint = requireView().findViewById(R.id.tvHint)
        btnReload = requireView().findViewById(R.id.btnReload)


        tvTitle.text = TextManager.lookup.getText(StringKey.FAQ_TITLE)
        btnFeedback.text = TextManager.lookup.getText(StringKey.FEEDBACK_TITLE)
        tvHint.text = TextManager.lookup.getText(StringKey.URL_NOT_FOUND)
        btnReload.text = TextManager.lookup.getText(StringKey.BUTTON_RELOAD_TEXT)

        // The native feedback button stays hidden. The page can still open feedback through
        // JsBridge.routeToFeedback.
        btnFeedback.visibility = View.GONE

        // With no cache, every load and reload fetches the page from the network.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.settings.setBuiltInZoomControls(false)
        webView.settings.allowFileAccess = true
        // Fixing textZoom at 100 keeps the page's text size the same whatever font scale the
        // system uses.
        webView.settings.textZoom = 100
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        webView.webViewClient = object : WebViewClient() {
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
                // Only a failure of the main document swaps in the error panel. Failed images or
                // scripts inside the page are just logged.
                if (request.isForMainFrame) {
                    // Only host lookup, connect and timeout errors count. Any other error code
                    // leaves the WebView showing.
                    if (error.errorCode == ERROR_HOST_LOOKUP || error.errorCode == ERROR_CONNECT || error.errorCode == ERROR_TIMEOUT) {
                        webView.visibility = View.GONE
                        rlWebErr.visibility = View.VISIBLE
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
                    // Only 404 and 500 show the error panel. A 403 on the main page, for example,
                    // leaves the WebView visible.
                    if (errorResponse.statusCode == 404 || errorResponse.statusCode == 500) {
                        webView.visibility = View.GONE
                        rlWebErr.visibility = View.VISIBLE
                    }
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The value is stored before the isResumed check, so progress reported while
                // paused is not lost.
                webProgress = newProgress
                if (!isResumed) return
                if (progressBar.visibility != View.VISIBLE) {
                    progressBar.visibility = View.VISIBLE
                }
                progressBar.progress = newProgress
                // At 40 the bar shows 40. Once 100 is reached, the bar is hidden until the next
                // load.
                if (newProgress >= 100) {
                    progressBar.visibility = View.GONE
                }

                // Close is shown only when there is history. At that point Back walks the history,
                // so Close is the way to leave the fragment at once.
                btnClose.visibility = if (webView.canGoBack()) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                this@FaqFragment.filePathCallback = filePathCallback // 赋值
                // One flag, starting as true, is shared by the item-click handler and the dismiss
                // listener, so both see any change the other makes.
                val items = Ref.BooleanRef()
                items.element = true
                val picDialog = QMUIBottomSheet.BottomListSheetBuilder(appContext)
                    .setAddCancelBtn(true)
                    .setTitle(TextManager.lookup.getText(StringKey.ACCOUNT_PIC_DIALOG_TITLE))
                    .setGravityCenter(true)
                    .setCancelText(TextManager.lookup.getText(StringKey.BUTTON_CANCEL_TEXT))
                    .setAllowDrag(true)
                    .setNeedRightMark(false)
                picDialog.addItem(TextManager.lookup.getText(StringKey.ACCOUNT_PIC_ALBUM))
                picDialog.addItem(TextManager.lookup.getText(StringKey.ACCOUNT_PIC_CAMERA))
                picDialog.setOnSheetItemClickListener(ResponseSuccessHandler(items, 5, this@FaqFragment))
                    .setOnBottomDialogDismissListener(FaqCancelDismissListener(items, this@FaqFragment))
                    .build()
                    .show()
                // Returning true tells the WebView that this fragment takes over the chooser and
                // will answer filePathCallback itself.
                return true
            }
        }

        // Page script reaches the methods of JsBridge marked @JavascriptInterface as
        // window.homgarObject.
        webView.addJavascriptInterface(JsBridge(), "homgarObject")
        val faqUrl = Business.faqUrl
        // With an empty URL nothing is loaded and the WebView stays blank.
        if (faqUrl.isNotEmpty()) {
            // Cookies are synced before loadUrl, so the first request already carries them.
            WebViewCookies.syncCookies(appContext)
            Logger.logError(TAG, faqUrl)
            webView.loadUrl(faqUrl)
        }

    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // Only messages whose mode is "multi" and whose action is SYNC_UNREAD_FEEDBACK are
        // handled. All others are ignored.
        if (msg.mode == "multi") {
            when (msg.action) {
                Action.SYNC_UNREAD_FEEDBACK -> {
                    when {
                        // The message is acted on only while the fragment is resumed. One that
                        // arrives in the background is dropped, not queued.
                        isResumed -> {
                            val feedbackId = msg.data1.toString() // feedbackId
                            Logger.logError(TAG, "feedbackId==$feedbackId")
                            // The update runs on the activity's UI thread. If no activity is
                            // found, nothing happens.
                            ReactViewUtils.getHomGarActivity(this)
                                ?.runOnUiThread(FaqTextUpdateTask(this, feedbackId, 0))
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Holds the URI that PictureHelper.captureProfilePicture returns when the camera is started.
     */
    var cameraImageUri: Uri? = null

    lateinit var cameraLaunch: ActivityResultLauncher<Intent>

    lateinit var pickFileLaunch: ActivityResultLauncher<Intent>

    lateinit var requestPermissionLaunch: ActivityResultLauncher<Array<String>>

    /**
     * The camera is started only when every entry in permissions is granted. Otherwise a dialog
     * lets the user cancel the pick or request the permissions.
     */
    fun checkCameraPermission() {
        // A single missing permission, such as READ_MEDIA_IMAGES on newer systems, is enough to
        // send the flow to the dialog.
        val hasPermissions = permissions.all { perm ->
            ContextCompat.checkSelfPermission(
                appContext,
                perm
            ) == PackageManager.PERMISSION_GRANTED
        }

        if (hasPermissions) {
            cameraImageUri = PictureHelper.captureProfilePicture(this, cameraLaunch)
        } else {
            val builder = HintDialog.DialogBuilder(appContext)
            // The dialog cannot be dismissed, so the user must press one of its two buttons.
            builder.dialog.setCancelable(false)
            builder.setContent(TextManager.lookup.getText(StringKey.ANDROID_GET_CAMERA_PERM_COMMON_HINT))
            builder
                .setCancelListener(TextManager.lookup.getText(StringKey.BUTTON_CANCEL_TEXT)) {
                    // Passing null answers the pending chooser as cancelled, so the page can open
                    // a new chooser later.
                    filePathCallback?.onReceiveValue(null)
                }
                .setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT)) {
                    // The permission result goes to the ResultHandler registered with
                    // requestPermissionLaunch in onCreate.
                    requestPermissionLaunch.launch(permissions)
                }
                .fitHintGravity(false)
                .show()
        }

    }

    /**
     * Set by onShowFileChooser and read by the permission dialog's cancel action.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // registerForActivityResult has to be called before the fragment is created, so all three
        // launchers are set up here. Each one routes its result to its own callback object.
        pickFileLaunch = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(), CallbackAdapter(this, 11) as ActivityResultCallback<ActivityResult>
        )
        cameraLaunch = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(), ScreenEventRouter(this, 3) as ActivityResultCallback<ActivityResult>
        )
        requestPermissionLaunch = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(), ResultHandler(this, 8) as ActivityResultCallback<Map<String, Boolean>>
        )
    }

    override fun onResume() {
        super.onResume()
        // Below 100 the bar is shown at the stored value, because onProgressChanged skipped all UI
        // updates while the fragment was not resumed.
        if (webProgress < 100) {
            if (progressBar.visibility != View.VISIBLE) {
                progressBar.visibility = View.VISIBLE
            }
            progressBar.progress = webProgress
        } else {
            progressBar.visibility = View.GONE
        }
    }

    /**
     * The back key is consumed only when the WebView has history to go back to. Otherwise false is
     * returned, leaving the key unhandled here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        return false
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_faqs
    }

    inner class JsBridge {

        @JavascriptInterface
        fun setTitle(str: String) {
            ReactViewUtils.getHomGarActivity(this@FaqFragment)
                ?.runOnUiThread(FaqTextUpdateTask(this@FaqFragment, str, 1))
        }

        @JavascriptInterface
        fun toast(str: String) {
            ToastUtil.showShortToast(str)
        }

        @JavascriptInterface
        fun getDevices(): String {
            // Returns a JSON array of the device models that are not accessories, each one turned
            // into a WebProductBean.
            val deviceModels = GlobalModelUtils.deviceModels
            @Suppress("UNCHECKED_CAST")
            val models: ArrayList<ProductModel.DeviceModel> = (deviceModels
                .filter { !it.accessoryFlag }
                .toCollection(ArrayList())
                .clone() as? ArrayList<ProductModel.DeviceModel>) ?: ArrayList()
            val webProductBeans = ArrayList<WebProductBean>()
            // The name is displayModel when it is non-empty, else model, else "". For example,
            // displayModel "" and model "X1" give "X1", and a null brand becomes "".
            models.forEach { mod: ProductModel.DeviceModel -> webProductBeans.add(WebProductBean(mod.pCode, mod.modelCode, (mod.displayModel?.takeIf { it.isNotEmpty() } ?: mod.model) ?: "", mod.productBrand ?: "")) }

            return Gson().toJson(webProductBeans)
        }

        @JavascriptInterface
        fun getLangConfig(fieldsStr: String) {
            // The page passes the fields it wants. The text JSON built from them is handed to a
            // DispatchRunnable on the UI thread.
            val jsonStr = TextManager.lookup.getWebTextJson(fieldsStr)

            Logger.logError(TAG, "jsonStr:$jsonStr")
            ReactViewUtils.getHomGarActivity(this@FaqFragment)?.runOnUiThread(
                DispatchRunnable(
                    this@FaqFragment,
                    11,
                    jsonStr
                )
            )
        }

        @JavascriptInterface
        fun loadUrlByBrowser(url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.action = Intent.ACTION_VIEW
            // The URL is opened by whichever app handles ACTION_VIEW for it. If no activity is
            // found, nothing is started.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ReactViewUtils.getHomGarActivity(this@FaqFragment)?.startActivity(intent)
        }

        @JavascriptInterface
        fun routeToFeedback() {
            // Does the same as the native feedback button: it opens FeedbackFragment.
            startFragment(FeedbackFragment())
        }

        @JavascriptInterface
        fun getUnReadFeedbackList(): String {
            // Serializes the shared unread list as it is at the moment of the call.
            return JSON.toJSONString(Business.unReadFeedbackList)
        }

        @JavascriptInterface
        fun onFeedbackReaded(feedbackId: String) {
            Logger.logError(TAG, "feedbackId==$feedbackId")
            // An empty id is ignored.
            if (feedbackId.isNotEmpty()) {
                val id = feedbackId.toLong()
                val unreadFeedbackBeans = Business.unReadFeedbackList
                val feedbacks = ArrayList<UnreadFeedbackBean>()
                // Matching entries are collected first and removed afterwards, so the list is not
                // changed while forEach is walking it. Every entry with the same id is removed.
                unreadFeedbackBeans.forEach {
                    if (it.feedbackId == id) {
                        feedbacks.add(it)
                    }
                }
                Business.unReadFeedbackList.removeAll(feedbacks)
            }

        }

        @JavascriptInterface
        fun back() {
            // Popping the back stack is posted to the UI thread because this method runs on the
            // bridge thread.
            ReactViewUtils.getHomGarActivity(this@FaqFragment)?.runOnUiThread { popBackStack() }
        }
    }

    /**
     * On API 33 and above, the set is CAMERA plus READ_MEDIA_IMAGES. Below that, it is CAMERA plus
     * read and write external storage.
     */
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_IMAGES
        )
    } else {
        arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

}
