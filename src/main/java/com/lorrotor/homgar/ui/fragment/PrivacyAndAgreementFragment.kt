/*
 * Shows either the privacy policy or the user agreement in a WebView, chosen by the "type"
 * argument that onCreate reads. initView binds the views, configures the WebView and installs a
 * client that records each page URL and swaps to an error panel on main-frame failures. It then
 * registers JsBridge and loads the chosen URL. Bridge methods read trustedUrl and pageUrl off the
 * UI thread and hand view work back to it; initData wires the back and reload buttons.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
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
import android.widget.RelativeLayout
import android.widget.TextView

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.base.HomGarBaseActivity

import app.activity.ReactViewUtils
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.text.WebViewCookies
import app.ui.ClickBinder

class PrivacyAndAgreementFragment : BaseFragment() {

    companion object{
        /**
         * A type equal to this loads the privacy policy; any other value loads the agreement.
         */
        val DEFAULT_TYPE = 0
    }
    lateinit var contentWebView: WebView
    lateinit var titleView: TextView
    lateinit var backButton: ImageButton
    var type:Int = DEFAULT_TYPE
    /**
     * Set in initView just before loadUrl. It is volatile because bridge calls read it from a
     * thread other than the UI thread.
     */
    @Volatile private var trustedUrl: String? = null
    /**
     * Rewritten by onPageStarted on every navigation, so it follows redirects and link clicks away
     * from the first URL.
     */
    @Volatile private var pageUrl: String? = null

    private fun isTrustedPage(): Boolean {
        val page = Uri.parse(pageUrl ?: return false)
        val trusted = Uri.parse(trustedUrl ?: return false)
        return page.host != null && page.host == trusted.host
    }

    override fun getLayoutId2(): Int = R.layout.fragment_webview

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments; a missing "type" key reads as
        // 0, which selects the privacy page.
        type = requireArguments().getInt("type")
    }

    lateinit var webErrorLayout: RelativeLayout
    lateinit var hintView: TextView
    lateinit var reloadButton: Button

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {

        contentWebView  = requireView().findViewById(R.id.wvContent)
        titleView       = requireView().findViewById(R.id.tvTitle)
        backButton      = requireView().findViewById(R.id.btnBack)
        webErrorLayout  = requireView().findViewById(R.id.rlWebErr)
        hintView        = requireView().findViewById(R.id.tvHint)
        reloadButton    = requireView().findViewById(R.id.btnReload)
        hintView.text = TextManager.TextLookup.getText(StringKey.URL_NOT_FOUND)
        reloadButton.text = TextManager.TextLookup.getText(StringKey.BUTTON_RELOAD_TEXT)
        contentWebView.apply {
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
            settings.javaScriptEnabled = true
            settings.setSupportZoom(false)
            settings.domStorageEnabled = true
            settings.builtInZoomControls = false
            settings.allowFileAccess = true
            settings.textZoom = 100
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            webViewClient = object : WebViewClient() {

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // Records the URL that isTrustedPage checks when a script calls
                    // loadUrlByBrowser.
                    pageUrl = url
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    Logger.logError(logTag,"onReceivedHttpError code:${errorResponse.statusCode}, url:${request.url}")
                    // Only main-frame failures hide the page; a failing image or script in the
                    // page is just logged.
                    if (request.isForMainFrame) {
                        when(errorResponse.statusCode){
                            // Only 404 and 500 show the error panel; other statuses, such as 403,
                            // leave the page as rendered.
                            404,500 -> {
                                contentWebView.visibility = View.GONE
                                webErrorLayout.visibility = View.VISIBLE
                            }
                        }
                    }
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    super.onReceivedError(view, request, error)
                    Logger.logError(logTag,"onReceivedHttpError code:${error.errorCode}, url:${request.url}")
                    if (request.isForMainFrame){
                        when(error.errorCode){
                            // Timeout, connect and host-lookup failures show the panel; any other
                            // error code is only logged.
                            ERROR_TIMEOUT, ERROR_CONNECT, ERROR_HOST_LOOKUP -> {
                                contentWebView.visibility = View.GONE
                                webErrorLayout.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        }

        // Registered before loadUrl so scripts on the first page already see the bridge object
        // under this name.
        contentWebView.addJavascriptInterface(JsBridge(),"homgarObject")

        if(type == DEFAULT_TYPE){
            titleView.text = TextManager.TextLookup.getText(StringKey.PRIVACY_POLICY_TITLE)
            val url: String = Business.getPrivacyUrl()
            trustedUrl = url
            WebViewCookies.syncCookies(getAppContext())
            contentWebView.loadUrl(url)
        }else{
            titleView.text = TextManager.TextLookup.getText(StringKey.USER_AGREEMENT_TITLE)
            val url: String = Business.getAgreementUrl()
            trustedUrl = url
            WebViewCookies.syncCookies(getAppContext())
            contentWebView.loadUrl(url)
        }
    }

    // Methods callable from the page's scripts
    inner class JsBridge {

        @JavascriptInterface
        fun toast(msg: String){
            ToastUtil.showShortToast(msg)
        }

        @JavascriptInterface
        fun loadUrlByBrowser(url: String) {
            // A script can open an outside link only while the shown page shares its host with the
            // URL first loaded; otherwise the call does nothing.
            if (!isTrustedPage()) return
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.action = "android.intent.action.VIEW"
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
           val homgarActivity:HomGarBaseActivity? =  ReactViewUtils.getHomGarActivity(this@PrivacyAndAgreementFragment)
            // When no activity is found the link is dropped without any message.
            if (homgarActivity != null){
                homgarActivity.startActivity(intent)
            }
        }


        @JavascriptInterface
        fun getLangConfig(fieldsStr:String){
            Logger.logError(logTag,"fieldsStr:$fieldsStr")
            // The result is spliced unquoted into the script, so langConfigCallback receives it as
            // a literal and not as a string.
            val webTextJson = TextManager.TextLookup.getWebTextJson(fieldsStr)
            val homgarActivity:HomGarBaseActivity? =  ReactViewUtils.getHomGarActivity(this@PrivacyAndAgreementFragment)
            if (homgarActivity != null){
               // Bridge methods are not called on the UI thread, so the WebView call is posted to
               // it.
               homgarActivity.runOnUiThread {
                   contentWebView.evaluateJavascript("javascript:langConfigCallback($webTextJson)", null)
               }
            }
        }

        @JavascriptInterface
        fun setTitle(title:String){
            val homgarActivity:HomGarBaseActivity? =  ReactViewUtils.getHomGarActivity(this@PrivacyAndAgreementFragment)
            if (homgarActivity != null){
                // The title is only changed on the UI thread; with no activity the call is
                // ignored.
                homgarActivity.runOnUiThread {
                    titleView.text = title
                }
            }
        }
    }

    override fun initData() {
        ClickBinder.bind(backButton){
            popBackStack()
        }
        // reload re-requests the current page and shows it at once. If the load fails again, the
        // client hides it and shows the error panel once more.
        ClickBinder.bind(reloadButton){
            contentWebView.reload()
            contentWebView.visibility = View.VISIBLE
            webErrorLayout.visibility = View.GONE
        }
    }

}
