/*
 * Shows the quick-guide web page inside a WebView and lets that page's scripts drive parts of the
 * native UI. initView binds the views and configures the WebView. It installs a client that swaps
 * the WebView for an error panel when the main page fails, then loads the URL from
 * Business.getQuickGuide. initData wires the close and reload buttons, and the hardware back key
 * walks WebView history before leaving. Page scripts call JsInterface, whose view changes are
 * posted to the UI thread.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.BuildConfig
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import app.text.Logger.logError
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.text.WebViewCookies
import app.helpers.getHomGarActivity
import org.json.JSONException
import widget.oneClick

class QuickGuideFragment : BaseFragment() {
    /**
     * All these views are assigned in initView; touching any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var llContent: LinearLayout
    lateinit var topbar: RelativeLayout
    lateinit var wvContent: WebView
    lateinit var tvTitle: TextView
    lateinit var btnBack: ImageButton
    lateinit var rlWebErr: RelativeLayout
    lateinit var tvHint: TextView
    lateinit var btnReload: Button

    /**
     * The back key is always consumed by returning true, whether it steps back in WebView history
     * or pops the fragment; other keys return false so they pass through.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (wvContent.canGoBack()) {
                wvContent.goBack();//返回上一页面
            } else {
                popBackStack()
            }
            return true;
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first-open flag is cleared as soon as the fragment is created, even if the guide
        // later fails to load.
        Business.setFirstTimeOpen(false);
    }
    override fun getLayoutId2(): Int {
        return R.layout.fragment_webview
    }

    /**
     * It reads btnBack, btnReload, wvContent and rlWebErr, so it relies on initView having run
     * first.
     */
    override fun initData() {
        btnBack.oneClick {
            popBackStack()
        }
        btnReload.oneClick {
            // Reload shows the WebView again at once; if the reload fails the same way, the error
            // client hides it again.
            wvContent.reload()
            wvContent.visibility = View.VISIBLE
            rlWebErr.visibility = View.GONE
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        llContent = requireView().findViewById(R.id.llContent)
        topbar = requireView().findViewById(R.id.topbar)
        wvContent = requireView().findViewById(R.id.wvContent)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        rlWebErr = requireView().findViewById(R.id.rlWebErr)
        tvHint = requireView().findViewById(R.id.tvHint)
        btnReload = requireView().findViewById(R.id.btnReload)

        tvHint.setText(TextManager.getText(StringKey.URL_NOT_FOUND))
        btnReload.setText(TextManager.getText(StringKey.BUTTON_RELOAD_TEXT))
        tvTitle.setText(TextManager.getText(StringKey.LOGIN_QUICK_GUIDE))
        btnBack.setImageResource(R.mipmap.img_web_close)
        topbar.visibility = View.GONE
        // Builds of every flavor but one get the app background color behind the content.
        if (BuildConfig.AppFlavor != "RainPoint") {
            llContent.setBackgroundColor(getAppContext().getColor(R.color.bg_app))
        }
        wvContent.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        // JavaScript must be on for the page to reach the JsInterface bridge registered below.
        wvContent.settings.javaScriptEnabled = true
        wvContent.settings.setSupportZoom(false)
        wvContent.settings.domStorageEnabled = true
        wvContent.settings.builtInZoomControls = false
        wvContent.settings.allowFileAccess = true
        wvContent.settings.textZoom = 100 // 使用默认字体，不跟随系统字体大小
        wvContent.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // Page scripts reach the JsInterface methods through the global object named homgarObject.
        wvContent.addJavascriptInterface(JsInterface(), "homgarObject")
        wvContent.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                logError(tag, "onReceivedHttpError code:" + error.errorCode + ", url:" + request.url)
                // Only main-frame failures switch to the error panel, while failing sub-resources
                // such as images are just logged.
                if (request.isForMainFrame) {
                    when (error.errorCode) {
                        // Only timeout, host-lookup and connect errors show the error panel; any
                        // other error code leaves the WebView as it is.
                        WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT -> {
                            wvContent.visibility = View.GONE
                            rlWebErr.visibility = View.VISIBLE
                        }

                        else -> {}
                    }
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                logError(
                    tag,
                    "onReceivedHttpError code:" + errorResponse.statusCode + ", url:" + request.url
                )
                if (request.isForMainFrame) {
                    when (errorResponse.statusCode) {
                        // Only 404 and 500 switch panels; for example, a 403 on the main page is
                        // logged but the page stays visible.
                        404, 500 -> {
                            wvContent.visibility = View.GONE
                            rlWebErr.visibility = View.VISIBLE
                        }
                        else -> {}
                    }
                }
            }
        }

        // An empty URL skips loading and cookie sync entirely and goes straight to the error
        // panel.
        val url = Business.getQuickGuide()
        if (url.isNotEmpty()) {
            wvContent.visibility = View.VISIBLE
            rlWebErr.visibility = View.GONE
            // Cookies are synced before loadUrl, so whatever the sync sets is in place for the
            // first request.
            WebViewCookies.syncCookies(getAppContext())
            logError(tag, "url:" + url)
            wvContent.loadUrl(url)
        } else {
            wvContent.visibility = View.GONE
            rlWebErr.visibility = View.VISIBLE
        }
    }

    /**
     * WebView calls these methods on a background thread, not the main thread, which is why each
     * one that touches views posts to runOnUiThread.
     */
    inner class JsInterface {
        @JavascriptInterface
        @Throws(JSONException::class)
        fun getLangConfig(fieldsStr: String) {
            logError(tag, "fieldsStr:" + fieldsStr)
            // The returned text is pasted unquoted as the argument of langConfigCallback, so it
            // must already be a valid JavaScript expression such as a JSON object.
            val msg = TextManager.getWebTextJson(fieldsStr)
            // When getHomGarActivity returns null, the callback is skipped and the page gets no
            // reply.
            getHomGarActivity()?.run {
                runOnUiThread {
                    // hand the requested texts back to the page
                    wvContent.evaluateJavascript("javascript:langConfigCallback($msg)", null)
                }
            }
        }

        @JavascriptInterface
        fun loadUrlByBrowser(url: String) {
            // The URL is handed to whichever app handles ACTION_VIEW for it, outside this WebView.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.action = Intent.ACTION_VIEW
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            getHomGarActivity()?.startActivity(intent)
        }

        @JavascriptInterface
        fun setTitle(title: String) {
            // If no activity is available, the title is left unchanged.
            getHomGarActivity()?.run {
                runOnUiThread {
                    tvTitle.text = title
                }
            }
        }

        @JavascriptInterface
        fun back() {
            getHomGarActivity()?.run {
                runOnUiThread {
                    // This closes the whole fragment at once, unlike the back key, which first
                    // walks WebView history.
                    popBackStack()
                }
            }
        }

        @JavascriptInterface
        fun toast(msg: String) {
            ToastUtil.showShortToast(msg)
        }
    }
    companion object {
        const val DEFAULT_INDEX = 0
    }
}
