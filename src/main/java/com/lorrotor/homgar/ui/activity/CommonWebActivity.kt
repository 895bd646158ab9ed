/*
 * Shows an in-app web page whose URL is Business.commonUrl followed by the intent's relativePath
 * extra, under a title looked up from the titleKey extra. initView binds the views, configures the
 * WebView and loads the URL only when its scheme and host match commonUrl's. The WebViewClient
 * swaps the page for the rlWebErr panel on selected main-frame failures, and btnReload swaps it
 * back. The WebChromeClient drives progressBar and btnClose, while back navigation by button or
 * key walks the WebView history before leaving the activity.
 */
package com.lorrotor.homgar.ui.activity

import android.annotation.SuppressLint
import android.net.Uri
import android.view.KeyEvent
import android.view.View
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
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseActivity
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.text.WebViewCookies
import app.ui.adapter.setTextFromResult
import java.net.HttpURLConnection
import app.ui.bind

class CommonWebActivity : BaseActivity() {

    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var btnBack: ImageButton
    lateinit var btnClose: ImageButton
    lateinit var tvTitle: TextView

    /**
     * rlWebErr, tvHint and btnReload make up the error view that replaces webView when a
     * main-frame load fails in one of the handled ways.
     */
    lateinit var rlWebErr: RelativeLayout
    lateinit var tvHint: TextView
    lateinit var btnReload: Button

    /**
     * The suppression covers the addJavascriptInterface call at the end of initView.
     */
    @SuppressLint("JavascriptInterface")
    override fun initView() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        btnBack = findViewById(R.id.btnBack)
        btnClose = findViewById(R.id.btnClose)
        tvTitle = findViewById(R.id.tvTitle)

        rlWebErr = findViewById(R.id.rlWebErr)
        tvHint = findViewById(R.id.tvHint)
        btnReload = findViewById(R.id.btnReload)


        // The extra holds a text key, not the text itself. When the extra is absent the let block
        // is skipped, so the title is set to null and shows as empty.
        tvTitle.text = intent.getStringExtra("titleKey")?.let {
            Logger.debug(tag, "titleKey======${it}")
            TextManager.TextLookup.getTextByKey(it)
        }
        Logger.debug(tag, "tvTitle.text======${tvTitle.text}")

        tvHint.setTextFromResult(StringKey.URL_NOT_FOUND)
        btnReload.text = TextManager.TextLookup.getText(StringKey.BUTTON_RELOAD_TEXT)

        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        with(webView.settings) {
            javaScriptEnabled = true
        }
        webView.settings.setSupportZoom(false) //不支持缩放
        webView.settings.domStorageEnabled = true //设置适应Html5的一些方法
        webView.settings.builtInZoomControls = false //设置内置的缩放控件。若为false，则该WebView不可缩放
        webView.settings.allowFileAccess = false //设置不允许访问文件
        webView.settings.textZoom = 100; //设置字体默认缩放大小(改成100,不随系统字体大小改变)
        // With this mode a page loaded over HTTPS cannot pull in HTTP subresources.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Every error is logged, but only a failure of the top-level page in the listed cases
        // hides webView and shows the error panel.
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                Logger.logError(tag, "onReceivedHttpError code:${error.errorCode}, url:${request.url}")
                // Failures of images, scripts or frames inside the page fall through here and
                // leave the page on screen.
                if (request.isForMainFrame){
                    val errorCode = error.errorCode
                    // A DNS failure (ERROR_HOST_LOOKUP) shows the error panel. Any other code,
                    // such as an SSL error, is only logged.
                    if (errorCode == ERROR_TIMEOUT || errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP) {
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
                super.onReceivedHttpError(
                    view,
                    request,
                    errorResponse
                )
                Logger.logError(tag, "onReceivedHttpError code:${errorResponse.statusCode}, url:${request.url}")
                if (request.isForMainFrame){
                    val error = errorResponse.statusCode
                    // For example, a 404 or 500 on the main page shows the panel, while a 403 or
                    // 503 is only logged and the server's error page stays visible.
                    if (error == HttpURLConnection.HTTP_NOT_FOUND || error == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        webView.visibility = View.GONE
                        rlWebErr.visibility = View.VISIBLE
                    }
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar is made visible again on every update, so a new navigation after a
                // finished load brings it back.
                if (progressBar.visibility != View.VISIBLE) {
                    progressBar.visibility = View.VISIBLE
                }
                progressBar.progress = newProgress
                if (newProgress >= 100) {
                    progressBar.visibility = View.GONE
                }
                // btnClose appears only once there is WebView history to go back through; on the
                // first page only btnBack is shown.
                btnClose.visibility = if (webView.canGoBack()) View.VISIBLE else View.GONE
            }
        }
        // Page scripts can reach this activity under the name homgarObject.
        webView.addJavascriptInterface(this, "homgarObject")
        val relativePath = intent.getStringExtra("relativePath")
        // The extra is appended to commonUrl as a plain string, so it must begin at the point
        // where commonUrl ends, with any separator it needs.
        val url: String = Business.commonUrl + relativePath
        Logger.debug(tag, "url======${url}")
        // A URL whose scheme or host differs from commonUrl's is not loaded, and the WebView stays
        // blank.
        if (!url.isNullOrEmpty() && isUnderCommonUrl(url)) {
            // Cookie sync runs before loadUrl, so whatever it sets is in place for the first
            // request.
            WebViewCookies.syncCookies(hostContext)
            Logger.logError(tag, url)
            webView.loadUrl(url)
        }
    }

    /**
     * Only scheme and host are compared, both ignoring case; path, query and port are not checked.
     * A target with the same scheme and host but any path passes, and one on another host fails.
     */
    private fun isUnderCommonUrl(url: String): Boolean {
        val base = Uri.parse(Business.commonUrl.toString())
        val target = Uri.parse(url)
        return target.scheme.equals(base.scheme, ignoreCase = true) &&
                target.host.equals(base.host, ignoreCase = true)
    }

    override fun initData() {

    }

    override fun initListener() {
        // Steps back through the page history first and leaves the activity only when the WebView
        // has nowhere left to go back to.
        btnBack.bind {
            if (webView.canGoBack()) webView.goBack()
            else
                onBackPressedDispatcher.onBackPressed()
        }
        // Leaves the activity at once, whatever page history exists.
        btnClose.bind { onBackPressedDispatcher.onBackPressed() }

        // webView is shown again before the reload finishes. If the reload fails the same way, the
        // error callbacks hide it again.
        btnReload.bind {
            webView.reload()
            webView.visibility = View.VISIBLE
            rlWebErr.visibility = View.GONE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_common_web
    }

    /**
     * Makes the hardware back key follow the same history-first rule as btnBack.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return if (webView.canGoBack()) {
                webView.goBack()
                true
            } else super.onKeyDown(keyCode, event)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // While the page is still loading, each resume restarts the bar at 0 and shows it until the next progress update.
        if (webView.progress < 100 && progressBar.visibility != View.VISIBLE) {
            progressBar.visibility = View.VISIBLE

        }
        progressBar.progress = INITIAL_VALUE

    }


    companion  object {
        const val INITIAL_VALUE = 0
    }

}
