/*
 * Shows a smart speaker guide page in a WebView, driven by a parcelable bean passed in the
 * arguments under "data". onCreate reads the bean and pops the fragment when it is absent.
 * initView binds the views, configures the WebView and installs two clients: one swaps in an error
 * panel when the main page fails, the other tracks load progress. It then syncs cookies and loads
 * the guide URL. initData wires the back and reload buttons, while onResume and onKeyDown reuse
 * the shared progress field and the WebView history.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.os.Parcelable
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
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.ui.onClick
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.SmartSpeakerBean
import app.text.Logger
import text.StringKey
import app.text.StringResources
import app.text.WebViewCookies
import app.ui.adapter.ViewUtilsKt

class SmartSpeakerWebFragment : BaseFragment() {
    /**
     * Last load percentage from the chrome client, kept so onResume can redraw the bar after
     * updates that arrived while the fragment was not resumed.
     */
    var progress = 0
    var speakerBean: SmartSpeakerBean? = null

    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var btnBack: ImageButton
    lateinit var ivLogo: ImageView
    lateinit var tvTitle: TextView
    lateinit var rlWebErr: RelativeLayout
    lateinit var tvHint: TextView
    lateinit var btnReload: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The as? cast gives null for a missing or differently typed argument, which leads to the
        // pop below.
        speakerBean = requireArguments().getParcelable<Parcelable>("data") as? SmartSpeakerBean
        if (speakerBean == null) {
            pop()
        }
    }

    override fun getLayoutId2(): Int = R.layout.fragment_smart_speaker_web

    override fun initView() {
        webView = requireView().findViewById(R.id.webView)
        progressBar = requireView().findViewById(R.id.progressBar)
        btnBack = requireView().findViewById(R.id.btnBack)
        ivLogo = requireView().findViewById(R.id.ivLogo)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        rlWebErr = requireView().findViewById(R.id.rlWebErr)
        tvHint = requireView().findViewById(R.id.tvHint)
        btnReload = requireView().findViewById(R.id.btnReload)

        ViewUtilsKt.setTextFromResult(StringResources.lookup, StringKey.URL_NOT_FOUND, tvHint)
        btnReload.text = StringResources.getText(StringKey.BUTTON_RELOAD_TEXT)

        speakerBean?.let {
            tvTitle.text = it.title
            // The logo is hidden whenever a bean is present, so only the bean's title shows in the
            // header.
            ivLogo.visibility = View.GONE
        }

        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.settings.builtInZoomControls = false
        webView.settings.allowFileAccess = true
        webView.settings.textZoom = 100
        // Blocks plain-http subresources on an https page rather than loading them.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                Logger.logError(logTag, "onReceivedHttpError code:" + error.errorCode + ", url:" + request.url)
                // Only failures of the main document replace the page with the error view
                if (request.isForMainFrame) {
                    // Only connection, timeout and host-lookup failures switch to the error panel;
                    // any other main-frame error is just logged and the page stays visible.
                    if (error.errorCode == ERROR_CONNECT ||
                        error.errorCode == ERROR_TIMEOUT ||
                        error.errorCode == ERROR_HOST_LOOKUP
                    ) {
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
                Logger.logError(logTag, "onReceivedHttpError code:" + errorResponse.statusCode + ", url:" + request.url)
                if (request.isForMainFrame) {
                    // Only these two statuses hide the page; for example a 403 on the main frame
                    // is logged but the WebView stays shown.
                    if (errorResponse.statusCode == 404 || errorResponse.statusCode == 500) {
                        webView.visibility = View.GONE
                        rlWebErr.visibility = View.VISIBLE
                    }
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progress = newProgress
                // While paused, only the field is updated; onResume applies the stored value
                // later.
                if (!isResumed) {
                    return
                }
                if (progressBar.visibility != View.VISIBLE) {
                    progressBar.visibility = View.VISIBLE
                }
                progressBar.progress = progress
                // The bar is set first and then hidden, so a value of 100 hides it.
                if (progress >= 100) {
                    progressBar.visibility = View.GONE
                }
            }
        }

        // With no bean, or a null URL from Business, this yields an empty string and nothing is
        // loaded.
        val url = speakerBean?.let { Business.getSmartSpeakerGuide(it.articleId) }?.orEmpty().orEmpty()
        if (url.isNotEmpty()) {
            // Cookies are synced before loadUrl so that the first request carries them.
            WebViewCookies.syncCookies(this.appContext)
            webView.loadUrl(url)
        }
    }

    override fun initData() {
        // Walks back through the WebView history first and leaves the fragment only from the first
        // page.
        btnBack.onClick {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                pop()
            }
        }
        btnReload.onClick {
            // The page is shown again right after reload; if it fails again, the web client hides
            // it once more.
            webView.reload()
            webView.visibility = View.VISIBLE
            rlWebErr.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Restores the bar from the saved value: at 60 the bar shows 60, and at 100 or more it is
        // hidden.
        if (progress < 100) {
            if (progressBar.visibility != View.VISIBLE) {
                progressBar.visibility = View.VISIBLE
            }
            progressBar.progress = progress
        } else {
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Returns true only when the WebView history consumed the back key; otherwise it returns false
     * so the key is not consumed here.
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

    companion object {
        const val INITIAL_VALUE = 0
    }
}
