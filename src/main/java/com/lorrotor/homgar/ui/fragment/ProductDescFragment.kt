/*
 * Shows a product web page in a WebView under a title bar, with a progress bar and an error panel.
 * initView binds the views, configures the WebView, installs clients that drive the progress bar
 * and swap the WebView for the error panel on some main-frame failures, registers a JavaScript
 * bridge, and loads the product URL. initData wires the back, close and reload buttons. The back
 * key and the back button both step back through WebView history before leaving the fragment.
 * Bridge methods are called off the UI thread, so those that touch views post their work through
 * the activity.
 */
package com.lorrotor.homgar.ui.fragment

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

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment

import app.dispatch2.DeferredUiRunnable
import app.helpers.getHomGarActivity
import app.text.Logger
import text.StringKey
import app.text.StringResources
import app.text.ToastUtil
import app.text.WebViewCookies
import app.ui.adapter.ViewUtilsKt.logConcatenated
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import ui.clickNoDouble

import org.json.JSONException

class ProductDescFragment : BaseFragment() {
    companion object {
        const val DEFAULT_ARG = 0
    }

    override fun getLayoutId2(): Int = R.layout.fragment_procuct
    /**
     * These lateinit views are assigned in initView, and onKeyDown, onResume and the clients read
     * them afterwards; reading one before initView throws UninitializedPropertyAccessException.
     */
    lateinit var wvProduct: WebView
    lateinit var progressBar: ProgressBar
    lateinit var btnBack: ImageButton
    lateinit var btnClose: ImageButton
    lateinit var tvTitle: TextView
    lateinit var rlWebErr: RelativeLayout
    lateinit var tvHint: TextView
    lateinit var btnReload: Button


    /**
     * Returns true only when the back key was used to step back in page history; false leaves the
     * key unhandled here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (wvProduct.canGoBack()) {
                wvProduct.goBack()
                return true
            }
        }
        return false
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        wvProduct = requireView().findViewById(R.id.wvProduct)
        progressBar = requireView().findViewById(R.id.progressBar)
        btnBack = requireView().findViewById(R.id.btnBack)
        btnClose = requireView().findViewById(R.id.btnClose)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        rlWebErr = requireView().findViewById(R.id.rlWebErr)
        tvHint = requireView().findViewById(R.id.tvHint)
        btnReload = requireView().findViewById(R.id.btnReload)
        // The title starts from a string resource, and the page's setTitle bridge call can replace
        // it later.
        setTextFromResult(StringResources,
                StringKey.ABOUT_PRODUCT_DESC, tvTitle)
        tvHint.text = StringResources.getText(StringKey.URL_NOT_FOUND)
        btnReload.text = StringResources.getText(StringKey.BUTTON_RELOAD_TEXT)
        // LOAD_NO_CACHE makes every load, including reloads, fetch from the network.
        wvProduct.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        wvProduct.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        wvProduct.settings.javaScriptEnabled = true
        wvProduct.settings.setSupportZoom(false)
        wvProduct.settings.domStorageEnabled = true
        wvProduct.settings.builtInZoomControls = false
        wvProduct.settings.allowFileAccess = true //设置可以访问文件
        wvProduct.settings.textZoom = 100
        // With MIXED_CONTENT_NEVER_ALLOW, an HTTPS page cannot load HTTP subresources.
        wvProduct.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        wvProduct.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                Logger.logError(tag,
                        "onReceivedHttpError code:" + error.errorCode + ", url:" +
                                request.url)
                // Only a main-frame failure hides the page; a failing image or script is only
                // logged.
                if (request.isForMainFrame) {
                    // These codes match WebViewClient's ERROR_TIMEOUT, ERROR_CONNECT and
                    // ERROR_HOST_LOOKUP constants; any other error code leaves the WebView
                    // showing.
                    if (error.errorCode == -8 // 超时
                            || error.errorCode == -6 || error.errorCode == -2) {
                        wvProduct.visibility = View.GONE
                        rlWebErr.visibility = View.VISIBLE
                    }
                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                Logger.logError(tag,
                        "onReceivedHttpError code:" + errorResponse.statusCode + ", url:" +
                                request.url)
                // Only a main-frame 404 or 500 shows the error panel; statuses such as 403 or 503
                // leave the page visible.
                if (request.isForMainFrame) {
                    if (errorResponse.statusCode == 404 // 请求资源没找到
                            || errorResponse.statusCode == 500) { // 服务器崩溃
                        wvProduct.visibility = View.GONE
                        rlWebErr.visibility = View.VISIBLE
                    }
                }
            }
        }
        wvProduct.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Updates are dropped while the fragment is not resumed; onResume sets the bar
                // again from wvProduct.progress.
                if (!isResumed) {
                    return
                }
                if(progressBar.visibility != View.VISIBLE){
                    progressBar.visibility = View.VISIBLE //显示进度条
                }
                progressBar.progress = newProgress
                // For example, progress 40 shows the bar at 40, and the call with 100 hides it.
                if (newProgress >= 100) { //加载完毕进度条消失
                    progressBar.visibility = View.GONE //隐藏进度条
                }
                // Close is shown only when there is history, because back then steps within the
                // page instead of leaving.
                btnClose.visibility = if (wvProduct.canGoBack()) View.VISIBLE else View.GONE
            }

        }
        // Pages loaded in this WebView can call the bridge as window.homgarObject.
        wvProduct.addJavascriptInterface(JsBridge(), "homgarObject")
        val productUrl = Business.getProductUrl()
        // An empty URL leaves the WebView blank. Cookies are synced before loadUrl so that the
        // first request carries them.
        if (productUrl.isNotEmpty()) {
            WebViewCookies.syncCookies(appContext)
            Logger.logError(tag, productUrl)
            wvProduct.loadUrl(productUrl)
        }
    }

    override fun onResume() {
        super.onResume()
        // A finished page hides the bar; no further progress update comes for it.
        if (wvProduct.progress < 100) {
            if(progressBar.visibility != View.VISIBLE){
                progressBar.visibility = View.VISIBLE
            }
            progressBar.progress = 0
        } else {
            progressBar.visibility = View.GONE
        }
    }

    override fun initData() {
        // Uses the same rule as onKeyDown: go back in history if possible, otherwise pop the
        // fragment.
        btnBack.clickNoDouble {
            if (wvProduct.canGoBack()) {
                wvProduct.goBack()
            } else {
                popBackStack()
            }
        }
        btnClose.clickNoDouble {
            popBackStack()
        }
        // The error panel is hidden right away; if the reload fails the same way, the
        // WebViewClient shows it again.
        btnReload.clickNoDouble {
            wvProduct.reload()
            wvProduct.visibility = View.VISIBLE
            rlWebErr.visibility = View.GONE
        }
    }

    inner class JsBridge {
        @JavascriptInterface
        @Throws(JSONException::class)
        fun getLangConfig(fieldsStr: String) {
            // The page passes a field list. The matching product text is looked up here and handed
            // to DeferredUiRunnable with 14 on the UI thread. If there is no activity, nothing is
            // posted.
            logConcatenated("fieldsStr:", fieldsStr, Logger.instance, tag)
            val jsonStr = StringResources.getProductText(fieldsStr)
            val activity = getHomGarActivity()
            activity?.runOnUiThread(DeferredUiRunnable(this@ProductDescFragment, 14, jsonStr))
        }

        @JavascriptInterface
        fun loadUrlByBrowser(url: String) {
            // Builds a browsable VIEW intent for the page-supplied URL. Component and selector are
            // cleared so the system resolves any matching app, and NEW_TASK is added. Nothing
            // starts when there is no activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.action = "android.intent.action.VIEW"
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val activity = getHomGarActivity()
            activity?.startActivity(intent)
        }

        @JavascriptInterface
        fun setTitle(title: String) {
            // The title change is posted to the UI thread because bridge calls arrive off it.
            val activity = getHomGarActivity()
            activity?.runOnUiThread { tvTitle.text = title }
        }

        @JavascriptInterface
        fun toast(msg: String) {
            ToastUtil.showShortToast(msg)
        }
    }
}
