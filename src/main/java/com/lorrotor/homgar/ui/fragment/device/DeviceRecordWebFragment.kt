/*
 * Shows a device's record chart in a WebView. onCreate reads the chart type, device and channel
 * from the arguments. initView sets up the WebView, builds localized query text into params, and
 * loads the page unless loading is deferred. A deferred load runs when a matching EventMsg arrives
 * or the reload button is pressed. Main-frame load failures and an empty URL swap the WebView for
 * the error layout, and loadRecordUrl swaps it back. The page calls into the app through JsBridge.
 */
package com.lorrotor.homgar.ui.fragment.device

import android.annotation.SuppressLint
import android.content.Intent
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
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import app.activity.ReactViewUtils.getHomGarActivity
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import org.json.JSONObject
import ui.setClickListener
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.text.WebViewCookies
import java.net.URLEncoder

class DeviceRecordWebFragment : BaseFragment() {

    /**
     * type picks the query text built in initView and is also passed to Business.getRecordUrl; a
     * value outside the four handled cases leaves params empty.
     */
    var type: String = ""
    var mid: String = ""
    /**
     * address and port start at 1, but onCreate overwrites them with getInt, which gives 0 when
     * the argument is missing.
     */
    var address = 1
    var port = 1
    /**
     * When true, the first load waits until dealMsg or the reload button calls loadRecordUrl,
     * which sets it back to false.
     */
    var lazyLoad = false
    var params = ""

    var echartType: String = ""

    lateinit var webView: WebView
    lateinit var errorLayout: RelativeLayout
    lateinit var hintView: TextView
    lateinit var reloadButton: Button

    override fun getLayoutId(): Int = R.layout.fragment_record_web

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws IllegalStateException if the fragment was created without an
        // arguments Bundle.
        type = requireArguments().getString("type", "")
        mid = requireArguments().getString("MID", "")
        address = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
        lazyLoad = requireArguments().getBoolean("lazyLoad")
        echartType = requireArguments().getString("echartType", "")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {

        webView = requireView().findViewById(R.id.wvContent)
        errorLayout = requireView().findViewById(R.id.rlWebErr)
        hintView = requireView().findViewById(R.id.tvHint)
        reloadButton = requireView().findViewById(R.id.btnReload)

        hintView.text = TextManager.getText(StringKey.URL_NOT_FOUND)
        reloadButton.text = TextManager.getText(StringKey.BUTTON_RELOAD_TEXT)

        // LOAD_NO_CACHE makes every load, including reloads, fetch the record page from the
        // network.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true // 启用或禁用DOM存储API
        webView.settings.textZoom = 100 // 设置文本的缩放百分比
        webView.setInitialScale(80)
        webView.settings.setBuiltInZoomControls(false) // 缩放关闭
        webView.settings.allowFileAccess = true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        webView.webViewClient = object : WebViewClient() {

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                Logger.logError(TAG, "onReceivedHttpError code:" + error.errorCode + ", url:" +
                        request.url)
                // Only main-frame failures hide the page. A failed subresource, or any error other
                // than host lookup, connect or timeout, is only logged.
                if (request.isForMainFrame) {
                    val errCode = error.errorCode
                    if (errCode == WebViewClient.ERROR_HOST_LOOKUP || errCode == WebViewClient.ERROR_CONNECT || errCode == WebViewClient.ERROR_TIMEOUT) {
                        webView.visibility = View.GONE
                        errorLayout.visibility = View.VISIBLE
                    }
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                Logger.logError(TAG, "onReceivedHttpError code:" + errorResponse.statusCode + ", url:" +
                        request.url)
                if (request.isForMainFrame) {
                    val errCode = errorResponse.statusCode
                    // A main-frame 404 or 500 shows the error layout; any other status, such as
                    // 403 or 503, is only logged and the page stays visible.
                    if (errCode == 404 || errCode == 500) {
                        webView.visibility = View.GONE
                        errorLayout.visibility = View.VISIBLE
                    }
                }
            }
        }

        // The page's JavaScript reaches JsBridge as homgarObject. Its methods run on a WebView
        // background thread, not the UI thread.
        webView.addJavascriptInterface(JsBridge(), "homgarObject")

        // Labels are URL-encoded as UTF-8, so a label like "Last 7 days" becomes "Last+7+days".
        // The temperature and humidity cases build the same two pairs.
        when (type) {
            "temperature" -> params =
                "text_today=" + URLEncoder.encode(
                    TextManager.getText(StringKey.DAY_TODAY),
                    "UTF-8"
                ) + "&text_yesterday=" + URLEncoder.encode(
                    TextManager.getText(StringKey.DAY_YESTERDAY), "UTF-8"
                )

            "humidity" -> params =
                "text_today=" + URLEncoder.encode(
                    TextManager.getText(StringKey.DAY_TODAY),
                    "UTF-8"
                ) + "&text_yesterday=" + URLEncoder.encode(
                    TextManager.getText(StringKey.DAY_YESTERDAY), "UTF-8"
                )

            "wateramount" -> params =
                "text_month=" + URLEncoder.encode(
                    TextManager.getText(StringKey.WATER_CONS_IN_PAST_MONTHS),
                    "UTF-8"
                ) + "&text_day=" + URLEncoder.encode(
                    TextManager.getText(StringKey.WATER_CONS_IN_PAST_DAYS), "UTF-8"
                )

            "temperatureAndHumidity" -> params =
                "text_today=" + URLEncoder.encode(
                    TextManager.getText(StringKey.DAY_TODAY),
                    "UTF-8"
                ) + "&text_yesterday=" + URLEncoder.encode(
                    TextManager.getText(StringKey.DAY_YESTERDAY), "UTF-8"
                ) + "&text_temperature=" + URLEncoder.encode(
                    TextManager.getText(StringKey.UNIT_SETTINGS_TEMPERATURE), "UTF-8"
                ) + "&text_humidity=" + URLEncoder.encode(
                    TextManager.getText(StringKey.MOISTURE), "UTF-8"
                )
        }
        if (!lazyLoad) {
            loadRecordUrl()
        }
    }

    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // A load happens only when mode, target and action all match; every other message is
        // ignored.
        if ("single" == msg.mode) {
            if ("DeviceRecordWebFragment" == msg.target) {
                if (msg.action == Action.LOAD_WEB_STATISTICS) {
                    // loadRecordUrl changes view visibility and calls the WebView, so it is
                    // wrapped in runOnUiThread whichever thread posted the event.
                    runOnUiThread {
                        loadRecordUrl()
                    }
                    return
                }
            }
        }
    }

    fun loadRecordUrl() {
        // Clearing the flag here covers all three callers: initView, dealMsg and the reload
        // button.
        lazyLoad = false
        val url: String = Business.getRecordUrl(
            type, mid,
            address,
            port,
            echartType,
            params
        )
        // An empty URL from Business.getRecordUrl means there is nothing to load, so the error
        // layout is shown instead.
        if (url.isNotEmpty()) {
            webView.visibility = View.VISIBLE
            errorLayout.visibility = View.GONE
            val mAppContext = appContext
            // The cookie sync runs before loadUrl so that it happens ahead of the page request.
            WebViewCookies.syncCookies(mAppContext)
            webView.loadUrl(url)
        } else {
            webView.visibility = View.GONE
            errorLayout.visibility = View.VISIBLE
        }
    }

    override fun initData() {

        reloadButton.setClickListener {
            // The record URL is built and loaded again; an empty one keeps the error layout.
            loadRecordUrl()
        }
    }

    inner class JsBridge {

        @JavascriptInterface
        @Throws(JSONException::class)
        fun getLangConfig(fieldsStr: String) {
            Logger.logError(TAG, "fieldsStr:$fieldsStr")
            // fieldsStr comes from the page as is; TextManager.getWebTextJson turns it into the
            // JSON passed back to the page.
            val json = TextManager.getWebTextJson(fieldsStr)
            // If getHomGarActivity returns null, langConfigCallBack is never called.
            getHomGarActivity(this@DeviceRecordWebFragment)?.runOnUiThread {
                // JSONObject.quote turns the JSON text into a quoted JavaScript string literal
                // with quotes escaped, so {"a":"b"} arrives as "{\"a\":\"b\"}". The callback gets
                // a string, not an object.
                webView.loadUrl("javascript:langConfigCallBack(" + JSONObject.quote(json.toString()) + ")")
            }

        }

        @JavascriptInterface
        fun loadUrlByBrowser(url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.action = Intent.ACTION_VIEW
            // FLAG_ACTIVITY_NEW_TASK opens the URL in a separate task, in whatever app handles
            // ACTION_VIEW.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // With no activity available, the call does nothing.
            getHomGarActivity(this@DeviceRecordWebFragment)?.startActivity(intent)
        }

        @JavascriptInterface
        fun toast(msg: String) {
            // The message text comes straight from the page.
            ToastUtil.showShortToast(msg)
        }
    }
}
