/*
 * Shows a web page, taken from Business.articleWifiSet, inside a WebView, with a title bar, a
 * progress bar and an error panel that takes the WebView's place when the main page fails to load.
 * initData and onResume read the view fields that initView assigns, so initView has to run before
 * them. Back navigation walks the WebView's history before it leaves the fragment. The page's
 * JavaScript calls into JsBridge, which posts its view updates to the activity's UI thread.
 */
package com.lorrotor.homgar.ui.fragment.addDevice

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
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
import app.activity.ReactViewUtils.getHomGarActivity
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import org.json.JSONException
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.text.WebViewCookies
import app.ui.ClickBinder

class RouterSettingsHintFragment : BaseFragment() {

    lateinit var webView: WebView

    lateinit var progressBar: ProgressBar

    lateinit var btnBack: ImageButton

    lateinit var btnClose: ImageButton

    lateinit var tvTitle: TextView

    lateinit var rlWebErr: RelativeLayout

    lateinit var tvHint: TextView

    lateinit var btnReload: Button


    /**
     * The key is consumed only while the WebView has history to go back to; returning false leaves
     * the back press to whatever dispatched it, which normally closes the screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    /**
     * The back button steps through page history first and pops the fragment only on the first
     * page, while the close button always pops it.
     */
    override fun initData() {
        ClickBinder.bind(btnBack) {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                popBackStack()
            }
        }
        ClickBinder.bind(btnClose) { popBackStack() }
        // The error callbacks hide the WebView, so reloading also has to make it visible again and
        // hide the error panel.
        ClickBinder.bind(btnReload) {
            webView.reload()
            webView.visibility = View.VISIBLE
            rlWebErr.visibility = View.GONE
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        webView = requireView().findViewById(R.id.webView)
        progressBar = requireView().findViewById(R.id.progressBar)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnClose = requireView().findViewById(R.id.btnClose)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        rlWebErr = requireView().findViewById(R.id.rlWebErr)
        tvHint = requireView().findViewById(R.id.tvHint)
        btnReload = requireView().findViewById(R.id.btnReload)

        tvTitle.text = TextManager.getText(StringKey.ADD_DEVICE_WIFI_HINT_HYPER_LINK)
        tvHint.text = TextManager.getText(StringKey.URL_NOT_FOUND)
        btnReload.text = TextManager.getText(StringKey.BUTTON_RELOAD_TEXT)

        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)//设置不支持缩放
        webView.settings.domStorageEnabled = true
        webView.settings.builtInZoomControls = false //隐藏缩放按钮
        webView.settings.allowFileAccess = true // 允许访问文件
        webView.settings.textZoom = 100
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                Logger.logError(TAG, "onReceivedHttpError code:${error.errorCode}, url:${request.url}")
                // Only a failure of the top-level page swaps in the error panel; a failed image or
                // script is just logged.
                if (request.isForMainFrame) {
                    val statusCode = error.errorCode
                    // Only timeout, connection and host-lookup errors show the panel; any other
                    // error code leaves the page on screen as it is.
                    if (statusCode == WebViewClient.ERROR_TIMEOUT || statusCode == WebViewClient.ERROR_CONNECT || statusCode == WebViewClient.ERROR_HOST_LOOKUP) {
                        // 显示错误页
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
                Logger.logError(TAG, "onReceivedHttpError code:${errorResponse.statusCode}, url:${request.url}")
                if (request.isForMainFrame) {
                    val statusCode = errorResponse.statusCode
                    // Only 404 and 500 responses show the error panel; for example a 403 page is
                    // still displayed.
                    if (statusCode == 404 || statusCode == 500) {
                        // 显示错误页
                        webView.visibility = View.GONE
                        rlWebErr.visibility = View.VISIBLE
                    }
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(
                view: WebView?,
                newProgress: Int
            ) {
                // Updates that arrive while the fragment is not resumed are dropped, and onResume
                // brings the bar back in line afterwards.
                if (!isResumed) {
                    return
                }
                if (progressBar.visibility != View.VISIBLE) {
                    progressBar.visibility = View.VISIBLE
                }
                progressBar.progress = newProgress
                // For example, a value of 40 shows the bar at 40, and the bar hides once progress
                // reaches 100.
                if (newProgress >= 100) {
                    progressBar.visibility = View.GONE
                }
                // The close button only appears once there is history, because on the first page
                // the back button already closes the fragment.
                btnClose.visibility = if (webView.canGoBack()) View.VISIBLE else View.GONE
            }
        }

        /**
         * 添加一个 js 监听接口类
         */
        webView.addJavascriptInterface(JsBridge(), "homgarObject")

        // When the URL is empty nothing is loaded, and the WebView stays blank. Otherwise cookies
        // are synced through WebViewCookies before the page is requested.
        val url = Business.articleWifiSet
        if (url.isNotEmpty()) {
            WebViewCookies.syncCookies(mContext)
            Logger.logError(TAG, url)
            webView.loadUrl(url)
        }

    }

    override fun onResume() {
        super.onResume()
        // A finished page hides the bar; no further progress update comes for it.
        if (webView.progress < 100) {
            if (progressBar.visibility != View.VISIBLE) {
                progressBar.visibility = View.VISIBLE
            }
            // The bar restarts at 0 instead of the WebView's current progress, and the next
            // onProgressChanged call sets the real value.
            progressBar.progress = 0
        } else {
            progressBar.visibility = View.GONE
        }
    }

    /**
     * WebView calls these methods on its own background thread rather than the main thread. That
     * is why view changes go through runOnUiThread, and an update is dropped when
     * getHomGarActivity returns null. The page reaches this object through the name homgarObject.
     */
    inner class JsBridge {

        @JavascriptInterface
        fun setTitle(title: String) {
            getHomGarActivity(this@RouterSettingsHintFragment)
                ?.runOnUiThread { tvTitle.text = title }
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun getLangConfig(fieldsStr: String) {
            Logger.logError(TAG, "fieldsStr:$fieldsStr")
            // The answer goes back to the page by evaluating getLangConfigCallback with the JSON
            // text inserted directly as its argument, so the page must define that function.
            val json = TextManager.getWebTextJson(fieldsStr)
            getHomGarActivity(this@RouterSettingsHintFragment)
                ?.runOnUiThread { webView.loadUrl("javascript:getLangConfigCallback($json)") }
        }

        @JavascriptInterface
        fun toast(msg: String) {
            ToastUtil.showShortToast(msg)
        }

        @JavascriptInterface
        fun loadUrlByBrowser(url: String) {
            // The URL opens in an outside app that handles BROWSABLE view intents. Clearing the
            // component and the selector leaves intent resolution to the action, the category and
            // the URI. NEW_TASK starts that app in its own task.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.action = Intent.ACTION_VIEW
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            getHomGarActivity(this@RouterSettingsHintFragment)?.startActivity(intent)
        }
    }

    /**
     * Supplies the layout that holds every view id looked up in initView.
     */
    override fun getLayoutId2(): Int = R.layout.fragment_router_settings_hint
}
