/*
 * Builds a list of chart entries for one device, turns it into a web URL and shows that page in a
 * WebView, which calls back into the activity through a JavaScript bridge. onCreate reads MID,
 * addr, port and an optional prepared UrlData list from the "data" bundle extra, resolves the main
 * and sub device, and finishes when either is missing. initData builds urlDataList from the sub
 * device's product code unless the bundle already supplied entries, then builds the URL with
 * Business.getNewRecordUrl, syncs cookies and loads it. initData needs the fields set in onCreate
 * and the lateinit views from initView. A main-frame load failure swaps the WebView for an error
 * panel, and the reload button swaps them back.
 */
package com.lorrotor.homgar.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import app.dialog.ScrollToSelectedOnShow
import app.dispatch2.TaskRunnable
import app.helpers.getDeviceName
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import app.text.WebViewCookies
import app.ui.ClickBinder
import app.ui.adapter.ViewUtilsKt.logConcatenated
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseActivity
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.ModuleBean
import com.lorrotor.homgar.bean.Port
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.UrlData
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.widget.dialog.WebSelectDialog
import com.lorrotor.homgar.ui.widget.dialog.WebSelectUrlListener
import com.google.gson.Gson
import listeners.ChartSelectRunnable
import org.json.JSONException
import java.net.HttpURLConnection

class ChartWebActivity : BaseActivity() {
    private lateinit var tvHint: TextView//联网失败文字
    private lateinit var btnReload: Button//重新加载按钮
    /**
     * Assigned in initView; any use before then throws UninitializedPropertyAccessException, so
     * initData depends on initView having run.
     */
    lateinit var webView:WebView
    /**
     * Error panel that takes the WebView's place after a listed main-frame network or HTTP error;
     * hidden again by the reload button.
     */
    private lateinit var rlWebErr:RelativeLayout
    /**
     * Stays null when addr is 0 or less. Its pcode picks which chart entries initData adds, and
     * with no sub device no branch matches.
     */
    var subDevice:SubDevice? = null
    /**
     * Resolved in onCreate from mid; the activity finishes if the lookup returns null, so later
     * code can rely on it once onCreate has passed that check.
     */
    var mainDevice:MainDevice? = null
    /**
     * Main device id from the bundle key "MID", empty when the key is absent. It is put into every
     * entry built locally, including entries for linked modules.
     */
    var mid = ""
    /**
     * Sub-device address from the bundle; getInt returns 0 when the key is absent. A positive
     * value needs a matching sub device, or the activity finishes.
     */
    var addr = 1
    /**
     * Used by only the first model branch, which charts water consumption on this port index.
     * Every other branch uses port index 1.
     */
    var port = 1
    /**
     * initData only runs when this is empty. Once built, the URL stays here, so a later initData
     * call does not rebuild or reload the page.
     */
    var url = ""
    /**
     * Chart entries for the page and the selection dialog. It can be prefilled from the bundle,
     * and openSelect passes the dialog this same instance, not a copy.
     */
    val urlDataList = ArrayList<UrlData>()
    override fun getLayoutId(): Int {
        return R.layout.fragment_chart_web
    }

    /**
     * Appends entries to urlDataList in a fixed order per model, each pairing a display name, mid,
     * an address and a Port whose type string names the measurement. Example: a sub device with
     * pcode Z gets three entries for addr, typed temperature, humidity and airpressure.
     */
    override fun initData() {
        // An already-built URL makes the whole method a no-op.
        if (url.isEmpty()){
            // A list supplied in the bundle bypasses the per-model branches, but the URL below is
            // still built from it.
            if (urlDataList.isEmpty()){
                // A null subDevice gives a null pcode, which matches no branch, so the list stays
                // as it was and the URL is built from it anyway.
                when(subDevice?.pcode){
                    ProductModel.w.pCode,
                    ProductModel.C.pCode,
                    ProductModel.y.pCode,
                    ProductModel.z.pCode, ProductModel.HTV124B.pCode, ProductModel.HTV107B.pCode ->{
                        // The local port shadows the field, which is why the index is read as
                        // this.port.
                        val port = Port(this.port, app.text.TextManager.lookup.getText(StringKey.COMMON_WATER_CONSUMPTION),"wateramount")
                        val name:String = subDevice?.getDescByPort(this.port) ?: ""
                        // Each empty step falls back to the next one. Example: port description ""
                        // and displayName "Garden" give "Garden". If displayName is also empty,
                        // the model string is used.
                        val title = name.ifEmpty { subDevice?.displayName ?: "" }.ifEmpty { subDevice?.model ?: "" }
                        val data = UrlData(title,mid,addr,port)
                        urlDataList.add(data)
                    }
                    ProductModel.T.pCode ->{
                        val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                        val port2 = Port(1, TextManager.lookup.getText(StringKey.HUMIDITY),"humidity")
                        // getDeviceName is called on the nullable subDevice without a safe call,
                        // so it is an extension that accepts a null receiver.
                        val data1 = UrlData(subDevice.getDeviceName(),mid,addr,port1)
                        val data2 = UrlData(subDevice.getDeviceName(),mid,addr,port2)
                        urlDataList.add(data1)
                        urlDataList.add(data2)
                        }
                    // Three entries in the order temperature, humidity, air pressure, all on port
                    // index 1 and told apart only by the type string.
                    ProductModel.Z.pCode, ProductModel.HCS999FRF.pCode, ProductModel.HCS999FRF_P.pCode ->{
                        val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                        val port2 = Port(1, TextManager.lookup.getText(StringKey.HUMIDITY),"humidity")
                        val port3 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_AIR_PRESSURE),"airpressure")
                        val data1 = UrlData(subDevice.getDeviceName(),mid,addr,port1)
                        val data2 = UrlData(subDevice.getDeviceName(),mid,addr,port2)
                        val data3 = UrlData(subDevice.getDeviceName(),mid,addr,port3)
                        urlDataList.add(data1)
                        urlDataList.add(data2)
                        urlDataList.add(data3)
                    }
                    ProductModel.U.pCode ->{
                        val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                        val port2 = Port(1, TextManager.lookup.getText(StringKey.HUMIDITY),"humidity")
                        val data1 = UrlData(subDevice.getDeviceName(),mid,addr,port1)
                        val data2 = UrlData(subDevice.getDeviceName(),mid,addr,port2)
                        urlDataList.add(data1)
                        urlDataList.add(data2)
                    }
                    ProductModel.Y.pCode ->{
                        val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                        val port2 = Port(1, TextManager.lookup.getText(StringKey.HUMIDITY),"humidity")
                        val port3 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_AIR_PRESSURE),"airpressure")
                        val data1 = UrlData(subDevice.getDeviceName(),mid,addr,port1)
                        val data2 = UrlData(subDevice.getDeviceName(),mid,addr,port2)
                        val data3 = UrlData(subDevice.getDeviceName(),mid,addr,port3)
                        urlDataList.add(data1)
                        urlDataList.add(data2)
                        urlDataList.add(data3)
                    }
                    // Same layout as the Y branch, except the third entry is typed co2 instead of
                    // airpressure.
                    ProductModel.i0.pCode ->{
                        val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                        val port2 = Port(1, TextManager.lookup.getText(StringKey.HUMIDITY),"humidity")
                        val port3 = Port(1, TextManager.lookup.getText(StringKey.CARBON_DIOXIDE_CONCENTRATION),"co2")
                        val data1 = UrlData(subDevice.getDeviceName(),mid,addr,port1)
                        val data2 = UrlData(subDevice.getDeviceName(),mid,addr,port2)
                        val data3 = UrlData(subDevice.getDeviceName(),mid,addr,port3)
                        urlDataList.add(data1)
                        urlDataList.add(data2)
                        urlDataList.add(data3)
                    }
                    ProductModel.K.pCode, ProductModel.HCC018FRF.pCode ->{
                        val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                        val port2 = Port(1, TextManager.lookup.getText(StringKey.HUMIDITY),"humidity")
                        val data1 = UrlData(subDevice.getDeviceName(),mid,addr,port1)
                        val data2 = UrlData(subDevice.getDeviceName(),mid,addr,port2)
                        urlDataList.add(data1)
                        urlDataList.add(data2)
                    }
                    ProductModel.o0.pCode ->{
                        // Modules are parsed from the sub device's param. Entries carry each
                        // module's own addr but this screen's mid, and a module whose pCode
                        // matches neither inner case adds nothing.
                        ModuleBean.getModuleBeansByParam(mid, subDevice!!.param).forEach { moduleBean ->
                            when(moduleBean.pCode){
                                ProductModel.T.pCode,ProductModel.U.pCode ->{
                                    val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                                    val port2 = Port(1, TextManager.lookup.getText(StringKey.HUMIDITY),"humidity")
                                    // A matching module must have a panel; panel!! throws a
                                    // NullPointerException when it is null.
                                    val data1 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port1)
                                    val data2 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port2)
                                    urlDataList.add(data1)
                                    urlDataList.add(data2)
                                }
                                ProductModel.Z.pCode,ProductModel.Y.pCode ->{
                                    val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                                    val port2 = Port(1, TextManager.lookup.getText(StringKey.HUMIDITY),"humidity")
                                    val port3 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_AIR_PRESSURE),"airpressure")
                                    val data1 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port1)
                                    val data2 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port2)
                                    val data3 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port3)
                                    urlDataList.add(data1)
                                    urlDataList.add(data2)
                                    urlDataList.add(data3)
                                }
                            }
                        }
                    }
                    // Each of these sub-device models charts a whole set of linked modules rather
                    // than the device alone.
                    ProductModel.a0.pCode, ProductModel.HWS388WRF_V7.pCode, ProductModel.HIS019WRF_V3.pCode,
                    ProductModel.V.pCode, ProductModel.HWS019WRF_V2.pCode ->{
                        // Gives the pcode of the main device's sub device at address 1, or null
                        // when there is none. Null counts as "not V, V2 or V3" and selects the
                        // first source below.
                        val mainModel = Business.getSubDevice(mainDevice?.mid?:"",1)?.pcode
                        var list = if (mainModel != ProductModel.V.pCode && mainModel != ProductModel.HWS019WRF_V2.pCode && mainModel != ProductModel.HIS019WRF_V3.pCode){
                            // Uses a shallow copy of the module list, so the insert at index 0
                            // below does not change the sub device's own list.
                            subDevice!!.v7WeatherStationModules.clone() as ArrayList<ModuleBean>
                        }else{
                            // Linked modules and linked controllers are merged in that order. A
                            // null result from either call adds nothing.
                            val v2linked = subDevice?.getV2WeatherStationLinkedModules(false)
                            val contorllerLinked = subDevice?.getV2WeatherStationLinkedControllers(false)
                            ArrayList<ModuleBean>().apply {
                                v2linked?.also {
                                    addAll(v2linked)
                                }
                                contorllerLinked?.also {
                                    addAll(contorllerLinked)
                                }
                            }
                        }
                        val nss = subDevice?.pcode?:0
                        // Prepends a module built from mid, 1 and nss, so its entries come before
                        // those of the linked modules. With nss 0 it matches no branch and adds
                        // nothing.
                        list.add(0,ModuleBean(mid,1,nss))
                        list.forEach { moduleBean ->
                            when(moduleBean.pCode){
                                ProductModel.T.pCode,ProductModel.U.pCode,
                                ProductModel.b0.pCode, ProductModel.HCS666FRF_X.pCode ->{
                                    // The module's pCode alone does not decide whether humidity is
                                    // charted. The actual sub device is looked up and its
                                    // modelCode is checked.
                                    val subDeviceTemp:SubDevice? = Business.getSubDevice(moduleBean.MID,moduleBean.addr)
                                    // A missing sub device gives a null modelCode, which takes the
                                    // else path and adds both temperature and humidity.
                                    if (subDeviceTemp?.modelCode == ProductModel.f0.modelCode || subDeviceTemp?.modelCode == ProductModel.HCS0528ARF.modelCode){
                                        val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                                        val data1 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port1)
                                        urlDataList.add(data1)
                                    }else{
                                        val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                                        val port2 = Port(1, TextManager.lookup.getText(StringKey.HUMIDITY),"humidity")
                                        val data1 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port1)
                                        val data2 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port2)
                                        urlDataList.add(data1)
                                        urlDataList.add(data2)
                                    }
                                }
                                ProductModel.P.pCode ->{
                                    // The moisture entry uses the type string humidity and is
                                    // added before temperature, unlike the other branches.
                                    val port2 = Port(1, TextManager.lookup.getText(StringKey.MOISTURE),"humidity")
                                    val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                                    val data1 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port2)
                                    val data2 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port1)
                                    urlDataList.add(data1)
                                    urlDataList.add(data2)
                                }
                                // Moisture is always added. Temperature and illuminance are added
                                // only when the module is neither model R nor model S.
                                ProductModel.Q.pCode ->{
                                    val subDeviceTemp:SubDevice? = Business.getSubDevice(moduleBean.MID,moduleBean.addr)
                                    val port2 = Port(1, TextManager.lookup.getText(StringKey.MOISTURE),"humidity")
                                    val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                                    val port3 = Port(1, TextManager.lookup.getText(StringKey.ILLUMINANCE),"illuminance")
                                    val data1 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port2)
                                    val data2 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port1)
                                    val data3 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port3)
                                    urlDataList.add(data1)
                                    if (subDeviceTemp?.modelCode != ProductModel.R.modelCode && subDeviceTemp?.modelCode != ProductModel.S.modelCode){
                                        urlDataList.add(data2)
                                        urlDataList.add(data3)
                                    }
                                }
                                ProductModel.X.pCode ->{
                                    val port2 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_WATER_FLOW),"waterflow")
                                    val data1 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port2)
                                    urlDataList.add(data1)
                                }
                                ProductModel.h0.pCode ->{
                                    val port2 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_RAIN),"rain")
                                    val data1 = UrlData(moduleBean.panel!!.name,mid,moduleBean.addr,port2)
                                    urlDataList.add(data1)
                                }
                                // Entries here take the main device's name, not the panel name.
                                // Air pressure is added only when this screen's subDevice, not the
                                // module's own device, reports sensorAirPressureFunc true.
                                ProductModel.V.pCode, ProductModel.HWS388WRF_V7.pCode, ProductModel.HWS019WRF_V2.pCode, ProductModel.HIS019WRF_V3.pCode ->{
                                    val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                                    val port2 = Port(1, TextManager.lookup.getText(StringKey.HUMIDITY),"humidity")
                                    val name = mainDevice?.name?:""
                                    val data1 = UrlData(name,mid,moduleBean.addr,port1)
                                    val data2 = UrlData(name,mid,moduleBean.addr,port2)
                                    urlDataList.add(data1)
                                    urlDataList.add(data2)
                                    if (subDevice?.sensorAirPressureFunc == true){
                                        val port3 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_AIR_PRESSURE),"airpressure")
                                        val data3 = UrlData(name,mid,moduleBean.addr,port3)
                                        urlDataList.add(data3)
                                    }
                                }
                                ProductModel.Z.pCode, ProductModel.HCS999FRF.pCode, ProductModel.HCS999FRF_P.pCode,
                                ProductModel.Y.pCode,
                                ProductModel.a0.pCode ->{
                                    val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                                    val port2 = Port(1, TextManager.lookup.getText(StringKey.HUMIDITY),"humidity")
                                    val port3 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_AIR_PRESSURE),"airpressure")
                                    // The a0 module is named after the main device, which onCreate
                                    // has already checked is non-null. Other modules need a
                                    // non-null panel.
                                    val name = if (moduleBean.pCode == ProductModel.a0.pCode) mainDevice!!.name else
                                        moduleBean.panel!!.name
                                    val data1 = UrlData(name,mid,moduleBean.addr,port1)
                                    val data2 = UrlData(name,mid,moduleBean.addr,port2)
                                    val data3 = UrlData(name,mid,moduleBean.addr,port3)
                                    urlDataList.add(data1)
                                    urlDataList.add(data2)
                                    urlDataList.add(data3)
                                }
                                ProductModel.i0.pCode ->{
                                    val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                                    val port2 = Port(1, TextManager.lookup.getText(StringKey.HUMIDITY),"humidity")
                                    val port3 = Port(1, TextManager.lookup.getText(StringKey.CARBON_DIOXIDE_CONCENTRATION),"co2")
                                    val name = if (moduleBean.pCode == ProductModel.a0.pCode) mainDevice!!.name else
                                        moduleBean.panel!!.name
                                    val data1 = UrlData(name,mid,moduleBean.addr,port1)
                                    val data2 = UrlData(name,mid,moduleBean.addr,port2)
                                    val data3 = UrlData(name,mid,moduleBean.addr,port3)
                                    urlDataList.add(data1)
                                    urlDataList.add(data2)
                                    urlDataList.add(data3)
                                }
                            }
                        }
                    }
                    // The branches below handle single devices opened directly and mirror the
                    // module branches above, using addr and the device name from getDeviceName.
                    ProductModel.X.pCode ->{
                        val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_WATER_FLOW),"waterflow")
                        val data1 = UrlData(subDevice.getDeviceName(),mid,addr,port1)
                        urlDataList.add(data1)
                    }
                    ProductModel.Q.pCode ->{
                        val port2 = Port(1, TextManager.lookup.getText(StringKey.MOISTURE),"humidity")
                        val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                        val port3 = Port(1, TextManager.lookup.getText(StringKey.ILLUMINANCE),"illuminance")
                        val data1 = UrlData(subDevice.getDeviceName(),mid,addr,port2)
                        val data2 = UrlData(subDevice.getDeviceName(),mid,addr,port1)
                        val data3 = UrlData(subDevice.getDeviceName(),mid,addr,port3)
                        urlDataList.add(data1)
                        // With a null subDevice both comparisons are true, so all three entries
                        // are added.
                        if (subDevice?.modelCode != ProductModel.R.modelCode && subDevice?.modelCode != ProductModel.S.modelCode){
                            urlDataList.add(data2)
                            urlDataList.add(data3)
                        }
                    }
                    ProductModel.P.pCode ->{
                        val port2 = Port(1, TextManager.lookup.getText(StringKey.MOISTURE),"humidity")
                        val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                        val data1 = UrlData(subDevice.getDeviceName(),mid,addr,port2)
                        val data2 = UrlData(subDevice.getDeviceName(),mid,addr,port1)
                        urlDataList.add(data1)
                        urlDataList.add(data2)
                    }
                    ProductModel.h0.pCode ->{
                        val port2 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_RAIN),"rain")
                        val data1 = UrlData(subDevice.getDeviceName(),mid,addr,port2)
                        urlDataList.add(data1)
                    }
                    ProductModel.b0.pCode, ProductModel.HCS666FRF_X.pCode ->{
                        // The f0 model and HCS0528ARF get temperature only. Other b0 models also get humidity.
                        if (subDevice?.modelCode == ProductModel.f0.modelCode || subDevice?.modelCode == ProductModel.HCS0528ARF.modelCode){
                            val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                            val data1 = UrlData(subDevice.getDeviceName(),mid,addr,port1)
                            urlDataList.add(data1)
                        }else{
                            val port1 = Port(1, TextManager.lookup.getText(StringKey.UNIT_SETTINGS_TEMPERATURE),"temperature")
                            val port2 = Port(1, TextManager.lookup.getText(StringKey.HUMIDITY),"humidity")
                            val data1 = UrlData(subDevice.getDeviceName(),mid,addr,port1)
                            val data2 = UrlData(subDevice.getDeviceName(),mid,addr,port2)
                            urlDataList.add(data1)
                            urlDataList.add(data2)
                        }
                    }
                }
            }
            // The URL is built even from an empty list. Storing it in url makes later initData
            // calls skip all of the above.
            url = Business.getNewRecordUrl(urlDataList)
            // Runs before loadUrl, so whatever it sets up is in place for the first page request.
            WebViewCookies.syncCookies(hostContext)
            webView.loadUrl(url)
        }
    }

    /**
     * The JavaScript setting is required for the page to reach the bridge registered below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        // Every lateinit view is assigned here before initData reads any of them.
        webView = findViewById(R.id.webView)
        rlWebErr = findViewById(R.id.rlWebErr)
        tvHint = findViewById(R.id.tvHint)
        btnReload = findViewById(R.id.btnReload)
        setTextFromResult(TextManager.lookup, StringKey.URL_NOT_FOUND, tvHint)
        btnReload.text = TextManager.lookup.getText(StringKey.BUTTON_RELOAD_TEXT)
        // LOAD_DEFAULT uses cached resources when they are valid and otherwise loads them from the
        // network.
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.settings.builtInZoomControls = false
        webView.settings.allowFileAccess = true  //设置可以访问文件
        webView.settings.textZoom = 100       //设置字体大小百分比
        // An HTTPS page may not load any plain HTTP subresource under this setting.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Exposes JsBridge to page scripts as window.homgarObject. Only its methods annotated with
        // @JavascriptInterface can be called from JavaScript.
        webView.addJavascriptInterface(JsBridge(),"homgarObject")
        webView.setLayerType(View.LAYER_TYPE_HARDWARE,null)
        webView.webChromeClient = object :WebChromeClient(){
            // Page console output of every level is logged at error level, and the default return
            // value is kept.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Logger.logError(tag, "onConsoleMessage message:${consoleMessage.message()}, source:${consoleMessage.sourceId()}")
                return super.onConsoleMessage(consoleMessage)
            }
        }
        webView.webViewClient = object : WebViewClient(){
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                Logger.logError(tag, "onReceivedHttpError code:${error.errorCode}, url:${request.url}")
                Logger.logError(tag, "onReceivedHttpError description:${error.description}")
                // A failed image or script leaves the page visible. Only a failed top-level
                // document brings up the error panel.
                if (request.isForMainFrame) {//判断是否是主页面
                    when (error.errorCode) {
                        // Other error codes are logged but leave the WebView showing.
                        ERROR_HOST_LOOKUP,ERROR_CONNECT,ERROR_TIMEOUT -> {//可根据自己的情况添加错误类型
                            webView.visibility = View.GONE
                            rlWebErr.visibility = View.VISIBLE
                        }
                    }
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                Logger.logError(tag, "onReceivedHttpError code:${errorResponse.statusCode}, url:${request.url}")
                Logger.logError(tag, "onReceivedHttpError reasonPhrase:${errorResponse.reasonPhrase}")
                if (request.isForMainFrame){//判断是否是主页面
                    when (errorResponse.statusCode) {
                        // Only HTTP 500 and 404 on the main frame show the error panel. Other
                        // status codes are logged only.
                        HttpURLConnection.HTTP_INTERNAL_ERROR, HttpURLConnection.HTTP_NOT_FOUND -> {
                            webView.visibility = View.GONE
                            rlWebErr.visibility = View.VISIBLE
                        }
                    }
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError) {
                // The default WebViewClient handling cancels the request, so a page with a
                // certificate error does not load.
                super.onReceivedSslError(view, handler, error)
                Logger.logError(tag, "onReceivedSslError primaryError:${error.primaryError}, url:${error.url}")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets full screen on the existing attribute flags without clearing the others, then drops
        // FLAG_LAYOUT_NO_LIMITS.
        window.attributes.flags = window.attributes.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        // With no bundle the method returns without finishing, so mid stays "", addr and port stay
        // 1, and both devices stay null.
        val bundle = intent.getBundleExtra("data") ?: return
        mid = bundle.getString("MID","")
        // A missing key gives 0, which skips the sub-device lookup and leaves subDevice null.
        addr = bundle.getInt("addr")
        port = bundle.getInt("port")
        // The run block both finishes and returns, so nothing below runs when no main device
        // exists for mid.
        mainDevice = Business.getMainDevice(mid) ?: run {
            finish()
            return
        }
        if (addr > 0){
             subDevice = Business.getSubDevice(mid,addr)
        }
        // A positive address with no matching sub device ends the screen, since the model branches
        // need that device.
        if (addr > 0 && subDevice == null){
            finish()
            return
        }
        // Reads a list stored under the key "data" inside the bundle, which is itself the "data"
        // extra. When present, it replaces the per-model building in initData.
        val list:List<UrlData>? = bundle.getParcelableArrayList("data")
        list?.also {
            urlDataList.addAll(list)
        }
    }

    override fun initListener() {
        // After reload the WebView is shown again. If the reload fails the same way, the client
        // callbacks hide it again.
        ClickBinder.throttleFirstClick(btnReload) {
            webView.reload()
            webView.visibility = View.VISIBLE
            rlWebErr.visibility = View.GONE
        }
    }

    /**
     * Methods called from page JavaScript run on a WebView background thread, not the UI thread,
     * so UI work goes through runOnUiThread.
     */
    internal inner class JsBridge(){

        @JavascriptInterface
        fun openSelect(mid:String,addr:String,port:String,type:String){
            Logger.logError(tag, "mid:$mid,addr:$addr,port:$port,type:$type")
            // Built with empty names, so the dialog can only match the current chart by mid,
            // address, port and type.
            val urlData = UrlData("",mid,addr.toInt(),Port(port.toInt(),"",type))
            // The dialog is built and shown on the UI thread: this method runs on the bridge thread.
            runOnUiThread {
                WebSelectDialog.DialogBuilder(hostContext).apply {
                    // The dialog gets the activity's own list, so any change either side makes is
                    // seen by the other.
                    dialog.urlDataList = this@ChartWebActivity.urlDataList
                    Logger.logError("setListData",Gson().toJson(this@ChartWebActivity.urlDataList))
                    dialog.selectedData = urlData
                    dialog.listener = WebSelectUrlListener({ select: UrlData ->
                        Logger.logError(this@ChartWebActivity.tag, "select:$select")
                        // The chosen entry's mid, address, port index, type, device name and port
                        // name are passed to ChartSelectRunnable, which is posted to the UI
                        // thread.
                        runOnUiThread(ChartSelectRunnable(this@ChartWebActivity,select.mid,select.addr,select.port.port,select.port.type,select.dname,select.port.name))
                    },this)
                    dialog.setOnShowListener(ScrollToSelectedOnShow(this))
                    dialog.show()
                }
            }

        }

        @JavascriptInterface
        fun back(){
            // Lets the page close the activity; finish may be called from this bridge thread.
            finish()
        }

        @JavascriptInterface
        fun toast(msg: String) {
            // Shows whatever text the page passes, on the bridge thread.
            ToastUtil.showShortToast(msg)
        }

        //通过浏览器打开urL
        @JavascriptInterface
        fun loadUrlByBrowser(url:String){
            // The string from the page is parsed as-is. startActivity throws
            // ActivityNotFoundException when no app handles the URI.
            val intent= Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.action = Intent.ACTION_VIEW
            // Needed in general when starting an activity from a non-activity context; here it
            // puts the opened app in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun getLangConfig(fieldsStr : String){
            logConcatenated("fieldsStr:", fieldsStr, Logger.instance, tag)
            val json = TextManager.lookup.getWebTextJson(fieldsStr)
            runOnUiThread(TaskRunnable(this@ChartWebActivity, 9, json))
        }

    }

}
