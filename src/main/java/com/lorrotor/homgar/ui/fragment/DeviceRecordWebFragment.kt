/*
 * Shows one device's history chart as a web page inside a WebView and gives the page a small
 * JavaScript bridge back to the app. onCreate reads the device identity, the lazyLoad flag and
 * echartType. initView configures the WebView, installs error handling that swaps it for an error
 * panel, registers the bridge, and builds URL-encoded localized labels for the chosen type. Every
 * load goes through loadRecordUrl, which runs at start unless lazyLoad is set, from the reload
 * button, and on a LOAD_WEB_STATISTICS event. Bridge methods arrive on a WebView background
 * thread, so their WebView work is posted to the host activity.
 */
package com.lorrotor.homgar.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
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
import android.widget.Toast
import common.ActivityUtils
import common.ToastHolder
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import ext.singleClick
import org.json.JSONException
import app.text.Logger
import text.StringKey
import app.text.TextManager
import utils.WebViewHelper
import java.net.HttpURLConnection
import java.net.URLEncoder

import org.greenrobot.eventbus.Subscribe
/**
 *  历史记录曲线的H5页面
 */
class DeviceRecordWebFragment: BaseFragment() {

    private lateinit var wvContent: WebView
    private lateinit var rlWebErr: RelativeLayout
    private lateinit var tvHint: TextView
    private lateinit var btnReload: Button
    private var type = ""
    private var mid = ""
    private var addr = 1
    private var port = 1
    /**
     * When true, initView skips the first load, and loadRecordUrl clears the flag once it runs.
     */
    private var lazyLoad = false  // 是否不在初始化时载入H5页面
    /**
     * Holds a query fragment of key=value pairs joined by "&"; it stays empty when type matches
     * none of the four cases.
     */
    private var recordParams = "" // 向网页传递的参数
    /**
     * Unit code from the parent fragment, such as "h", "d" or "m", that is passed through to
     * Business.getRecordUrl.
     */
    private var echartType = ""   // 页面打开后默认显示的echart图的类型

    override fun getLayoutId() = R.layout.fragment_record_web

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 传入的类型和设备mid、地址、端口号等
        type = requireArguments().getString("type", "")
        mid = requireArguments().getString("MID", "")
        addr = requireArguments().getInt("addr")
        port = requireArguments().getInt("port")
        // A missing key reads as false here and as 0 for addr and port.
        lazyLoad = requireArguments().getBoolean("lazyLoad")
        echartType = requireArguments().getString("echartType", "")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        wvContent = requireView().findViewById(R.id.wvContent)
        rlWebErr = requireView().findViewById(R.id.rlWebErr)
        tvHint = requireView().findViewById(R.id.tvHint)
        btnReload = requireView().findViewById(R.id.btnReload)

        tvHint.text = TextManager.TextLookup.getText(StringKey.URL_NOT_FOUND)
        btnReload.text = TextManager.TextLookup.getText(StringKey.BUTTON_RELOAD_TEXT)

        // 设置Web视图
        wvContent.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        wvContent.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        // JavaScript must be on for the chart page to run and for the bridge methods to be
        // reachable.
        wvContent.settings.javaScriptEnabled = true
        wvContent.settings.setSupportZoom(false)
        // Keeps page text at 100% whatever the system font scale is, so chart labels keep their
        // designed size.
        wvContent.settings.textZoom = 100
        // Starts the page at 80 percent scale; zoom support and the built-in zoom controls are
        // both turned off.
        wvContent.setInitialScale(80)
        wvContent.settings.builtInZoomControls = false
        wvContent.settings.allowFileAccess = true
        wvContent.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW  // 不加载混合的http资源
        wvContent.webViewClient = object : WebViewClient() {

            // 在WebView加载出错的时候回调
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                Logger.logError(logTag, "onReceivedHttpError code:${error.errorCode}, url:${request.url}")
                // Only a failed main page swaps in the error panel, and only for timeout,
                // connection and host-lookup errors; failed sub-resources and other codes are just
                // logged.
                if (request.isForMainFrame) {
                    when (error.errorCode) {
                        WebViewClient.ERROR_TIMEOUT,  // 连接超时
                        WebViewClient.ERROR_CONNECT,  // 链接不可用
                        WebViewClient.ERROR_HOST_LOOKUP -> {  // 域名解析错误
                            // 显示错误页面
                            wvContent.visibility = View.GONE
                            rlWebErr.visibility = View.VISIBLE
                        }
                    }
                }
            }

            // 在WebView加载资源出现http错误时候回调的
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                Logger.logError(logTag, "onReceivedHttpError code:${errorResponse.statusCode}, url:${request.url}")
                // Only a main page answered with 404 or 500 shows the error panel; other status
                // codes leave the WebView visible.
                if (request.isForMainFrame) {
                    when (errorResponse.statusCode) {
                        HttpURLConnection.HTTP_NOT_FOUND,  // 错误表明请求的资源不存在
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> {// 内部服务器错误
                            // 显示错误页面
                            wvContent.visibility = View.GONE
                            rlWebErr.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        // 注册提供给网页的js接口，就相当于在window添加了homgarObject这个对象
        wvContent.addJavascriptInterface(HomgarJsBridge(), "homgarObject")
        // 配置需要传递到页面的参数
        when (type) {
            // 室温历史记录的图表，echarts页需要这两个参数
            "temperature" ->
                recordParams =
                    "text_today=" + URLEncoder.encode(TextManager.TextLookup.getText(StringKey.DAY_TODAY), "UTF-8") +
                            "&text_yesterday=" + URLEncoder.encode(TextManager.TextLookup.getText(StringKey.DAY_YESTERDAY), "UTF-8")
            // 湿度历史记录的图表，echarts页需要这两个参数
            "humidity" ->
                recordParams =
                    "text_today=" + URLEncoder.encode(TextManager.TextLookup.getText(StringKey.DAY_TODAY), "UTF-8") +
                            "&text_yesterday=" + URLEncoder.encode(TextManager.TextLookup.getText(StringKey.DAY_YESTERDAY), "UTF-8")
            // 水耗历史记录的图表，echarts页需要这两个参数
            "wateramount" ->
                recordParams =
                    "text_month=" + URLEncoder.encode(TextManager.TextLookup.getText(StringKey.WATER_CONS_IN_PAST_MONTHS), "UTF-8") +
                            "&text_day=" + URLEncoder.encode(TextManager.TextLookup.getText(StringKey.WATER_CONS_IN_PAST_DAYS), "UTF-8")
            // 温湿度历史记录的图表
            "temperatureAndHumidity" -> {
                // This case sends four labels. Each value is URL-encoded as UTF-8, so a label with
                // a space, for example, is sent with the space turned into "+".
                recordParams =
                    "text_today=" + URLEncoder.encode(TextManager.TextLookup.getText(StringKey.DAY_TODAY), "UTF-8") +
                            "&text_yesterday=" + URLEncoder.encode(TextManager.TextLookup.getText(StringKey.DAY_YESTERDAY), "UTF-8") +
                            "&text_temperature=" + URLEncoder.encode(TextManager.TextLookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE), "UTF-8") +
                            "&text_humidity=" + URLEncoder.encode(TextManager.TextLookup.getText(StringKey.MOISTURE), "UTF-8")
            }
        }
        // The pager sets lazyLoad to true only for its second page, so only the first page loads
        // here.
        if (!lazyLoad) {
            loadRecordUrl()
        }

    }

    /**
     * 加载历史记录H5 URL
     */
    fun loadRecordUrl() {
        // 加载url到WebView，如果URL为空，则显示错误页面
        lazyLoad = false
        // Needs initView to have run first: it uses wvContent and the recordParams built there. It
        // clears lazyLoad so that any later load counts as a normal one.
        val fullUrl = Business.getRecordUrl(type, mid, addr, port, echartType, recordParams)
        // Both branches set the visibility of both views, so a reload after an error brings the
        // WebView back when a URL is now available.
        if (fullUrl.isNotEmpty()) {
            wvContent.visibility = View.VISIBLE
            rlWebErr.visibility = View.GONE
            WebViewHelper.prepare(getHostContext())
            wvContent.loadUrl(fullUrl)
        } else {
            wvContent.visibility = View.GONE
            rlWebErr.visibility = View.VISIBLE
        }
    }

    /**
     * Reload uses the same path as the first load, so an empty URL simply shows the error panel
     * again.
     */
    override fun initListener() {
        // 重新加载按钮
        btnReload.singleClick {
            // 重新加载url
            loadRecordUrl()
        }
    }

    /**
     * 处理传来的消息
     */
    @Subscribe
    fun dealMsg(msg: EventMsg) {
        // Acts only when msg is "single", target is this class's name and action is
        // LOAD_WEB_STATISTICS. The target is a class name, so any instance of this fragment that
        // receives the event reloads. The load is passed to runAction rather than called directly.
        when (msg.msg) {
            "single" -> when (msg.target) {
                "DeviceRecordWebFragment" -> when (msg.action) {
                    Action.LOAD_WEB_STATISTICS -> {
                        runAction { loadRecordUrl() }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * js交互桥接口，页面通过该接口可直接调用本地方法
     */
    inner class HomgarJsBridge {
        /**
         * 显示toast
         * @param msg 传入参数为字符串msg
         */
        @JavascriptInterface
        fun toast(msg: String) {
            // Does nothing when activityCount is zero or the message is empty. Cancelling the
            // toast stored in the shared ToastHolder means repeated calls replace the old toast
            // instead of queuing behind it.
            if (HomgarApp.getInstance().activityCount > 0 && msg.isNotEmpty()) {
                ToastHolder.toast?.cancel() // 请先取消之前的toast
                val toast = Toast.makeText(HomgarApp.getContext(), msg, Toast.LENGTH_SHORT)
                ToastHolder.toast = toast
                toast?.setGravity(Gravity.CENTER, 0, 0)
                ToastHolder.toast?.show()
            }
        }

        /**
         * 获取国际化配置
         * @param fieldsStr 前端传来的字符串
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun getLangConfig(fieldsStr: String) {
            // The fields string is passed to getWebTextJson, and the result is sent to the page by
            // calling its global setLangConfig with the JSON inserted as a literal argument.
            // evaluateJavascript is posted to the UI thread because bridge calls arrive on a
            // background thread. If no host activity is found, nothing is sent.
            Logger.logError(logTag, "fieldsStr:$fieldsStr")
            val jsonObject = TextManager.TextLookup.getWebTextJson(fieldsStr)
            ActivityUtils.getHostActivity(this@DeviceRecordWebFragment)?.runOnUiThread {
                wvContent.evaluateJavascript("setLangConfig($jsonObject)", null)
            }
        }

        /**
         * 使用浏览器打开指定url
         * @param url 要打开的网页url
         */
        @JavascriptInterface
        fun loadUrlByBrowser(url: String) {
            // Hands the URL to the system with ACTION_VIEW so another app opens it.
            // FLAG_ACTIVITY_NEW_TASK starts it in its own task, and nothing starts when no host
            // activity is found.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.action = Intent.ACTION_VIEW
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ActivityUtils.getHostActivity(this@DeviceRecordWebFragment)?.startActivity(intent)
        }
    }
}
