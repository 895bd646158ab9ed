/*
 * Shows a web page whose address comes from Business.articleWifiSet inside a WebView, with a title
 * bar, a progress bar and an error panel. initViews binds the views, sets localized texts,
 * configures the WebView and its two clients, registers a JavaScript bridge and then loads the
 * page. The back key and the back button step through the web history before leaving the fragment.
 * The clients drive the progress bar and the close button, and they swap the WebView for the error
 * panel on some main-frame failures until Reload swaps it back. Bridge methods are called off the
 * UI thread, so those that touch views post their work through the activity.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.Gravity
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
import android.widget.Toast

import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import common.ToastHolder
import common.activityOf
import app.ui.bind
import utils.ArticleUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager

import java.net.HttpURLConnection

import org.json.JSONException

class RouterSettingsHintFragment() : BaseFragment() {
    /**
     * Each lateinit view is assigned in initViews, so onKeyDown, onResume and the bridge must not
     * run before it or they throw UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var btnBack: ImageButton
    lateinit var btnClose: ImageButton
    lateinit var tvTitle: TextView
    lateinit var rlWebErr: RelativeLayout
    lateinit var tvHint: TextView
    lateinit var btnReload: Button

    /**
     * Returns true only when the back key was used to go back one page in the web history;
     * otherwise it returns false and does not consume the key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // the back key walks back through the web history first
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }

        return false
    }

    override fun getLayoutId() = R.layout.fragment_router_settings_hint

    public override fun bindListeners() {
        // At the first page there is no history left, so the button leaves the fragment; otherwise
        // it only steps back one page.
        btnBack.bind {
            if (webView.canGoBack()) {
                webView.goBack()
            }
            else {
                popBackStack()
            }
        }
        // Close leaves the fragment no matter how much web history there is.
        btnClose.bind {
            popBackStack()
        }
        // The WebView is shown again before the reload finishes; if the same main-frame error
        // recurs, the error callbacks hide it again.
        btnReload.bind {
            webView.reload()
            webView.visibility = View.VISIBLE
            rlWebErr.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()

        // A finished page hides the bar; no further progress update comes for it.
        if (webView.progress < 100) {
            if (progressBar.visibility != View.VISIBLE) {
                progressBar.visibility = View.VISIBLE
            }
            // onProgressChanged drops updates while the fragment is not resumed, so the bar is
            // reset here and the next update sets the real value.
            progressBar.progress = 0
        } else {
            progressBar.visibility = View.GONE
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public override fun initViews() {
        webView = requireView().findViewById(R.id.webView)
        progressBar = requireView().findViewById(R.id.progressBar)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnClose = requireView().findViewById(R.id.btnClose)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        rlWebErr = requireView().findViewById(R.id.rlWebErr)
        tvHint = requireView().findViewById(R.id.tvHint)
        btnReload = requireView().findViewById(R.id.btnReload)

        tvTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_WIFI_HINT_HYPER_LINK)
        tvHint.setText(TextManager.TextLookup.getText(StringKey.URL_NOT_FOUND))
        btnReload.text = TextManager.TextLookup.getText(StringKey.BUTTON_RELOAD_TEXT)

        webView.settings.apply {
            setCacheMode(WebSettings.LOAD_NO_CACHE)
        }
        webView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        webView.settings.apply {
            javaScriptEnabled = true
            setSupportZoom(false)
            builtInZoomControls = false
            allowFileAccess = true
            // Fixing text zoom at 100 keeps the page text from scaling with other zoom settings.
            textZoom = 100
            // allow passive http content such as images inside https pages, but no http scripts
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // set LOAD_DEFAULT if need cache
            setCacheMode(WebSettings.LOAD_NO_CACHE)
        }

        // set a webViewClient to make webView handle page redirects instead of opening a new browser
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                Logger.logError(logTag, "onReceivedHttpError code:${error.errorCode}, url:${request.url}" )

                // only errors of the main frame replace the page
                if (request.isForMainFrame) {
                    when (error.errorCode) {
                        WebViewClient.ERROR_HOST_LOOKUP,
                        WebViewClient.ERROR_CONNECT,
                        WebViewClient.ERROR_TIMEOUT,
                        -> {
                            webView.visibility = View.GONE
                            rlWebErr.visibility = View.VISIBLE
                        }
                    }
                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                Logger.logError(logTag, "onReceivedHttpError code:${errorResponse.statusCode}, url:${request.url}" )

                // only errors of the main frame replace the page
                if (request.isForMainFrame) {
                    // Only 404 and 500 swap in the error panel; a status such as 403 on the main
                    // page, or any status on a sub-resource, leaves the WebView shown.
                    when (errorResponse.statusCode) {
                        HttpURLConnection.HTTP_NOT_FOUND,
                        HttpURLConnection.HTTP_INTERNAL_ERROR,
                        -> {
                            webView.visibility = View.GONE
                            rlWebErr.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, progress: Int) {
                // Updates arriving while paused are ignored; onResume brings the bar back in line
                // with webView.progress.
                if (!isResumed) {
                    return
                }
                if (progressBar.visibility != View.VISIBLE) {
                    progressBar.visibility = View.VISIBLE
                }
                progressBar.progress = progress

                // The bar is first set to the value, then hidden once loading reaches 100, so a
                // single update of 100 ends with the bar gone.
                if (progress >= 100) {
                    progressBar.visibility = View.GONE
                }

                // 如果webView能回退, 显示, 否则隐藏
                btnClose.visibility = if (!webView.canGoBack()) View.GONE else View.VISIBLE
            }
        }
        // The page reaches the WebAppInterface methods through a window object named homgarObject.
        webView.addJavascriptInterface(WebAppInterface(), "homgarObject")

        val urlStr = Business.articleWifiSet
        // With an empty address nothing is loaded, and the WebView stays blank with no error
        // panel.
        if (urlStr.isNotEmpty()) {
            ArticleUtils.buildArticleParams(pageContext())
            Logger.logError(logTag, urlStr)
            webView.loadUrl(urlStr)
        }
    }

    // javascript interfaces
    inner class WebAppInterface {
        @JavascriptInterface
        fun setTitle(title: String) {
            // The bridge thread cannot touch views; if the fragment has no activity, activityOf
            // yields null and the title is dropped.
            activityOf(this@RouterSettingsHintFragment)?.runOnUiThread {
                tvTitle.text = title
            }
        }

        /**
         * 用浏览器加载长链, [url]为长链网址
         *
         * @param url 长链地址
         */
        @JavascriptInterface
        fun loadUrlByBrowser(url: String) {
            // FLAG_ACTIVITY_NEW_TASK opens the link in a separate task, such as an external
            // browser; nothing starts when the fragment has no activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                action = Intent.ACTION_VIEW
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activityOf(this@RouterSettingsHintFragment)?.startActivity(intent)
        }

        /**
         * 用toast提示信息
         *
         * @param msg 用户提示信息
         */
        @JavascriptInterface
        fun toast(msg: String) {
            // The toast is skipped when HomgarApp reports a foregroundCount of zero or less, and
            // also for an empty message.
            if (HomgarApp.instance().foregroundCount <= 0) {
                return
            }

            if (msg.isNotEmpty()) {
                // 创建, 显示toast会连续显示多个, 影响用户体验, 要取消正在显示的toast, 再重新创建, 保证显示多次, 一次显示一个.
                ToastHolder.toast?.cancel()
                // The application context is used, so the toast is not tied to this fragment's
                // lifetime.
                ToastHolder.toast = Toast.makeText(HomgarApp.appContext(), msg, Toast.LENGTH_SHORT)
                ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)

                ToastHolder.toast?.show()
            }
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun getLangConfig(fieldsStr: String) {
            Logger.logError(logTag, "fieldsStr:$fieldsStr")
            // The returned text is pasted as-is into a script call, so it must be a valid
            // JavaScript expression. The call then runs on the UI thread because WebView methods
            // require it, and its result is ignored.
            val langConfig = TextManager.TextLookup.getWebTextJson(fieldsStr)
            activityOf(this@RouterSettingsHintFragment)?.runOnUiThread {
                webView.evaluateJavascript("setLangConfig($langConfig)", null)
            }
        }
    }
}
