package navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.Surface
import com.haibin.calendarview.Calendar as SchemeCalendar
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.lorrotor.homgar.ui.activity.RnActivity
import com.lorrotor.homgar.ui.fragment.GatewayFragment
import com.lorrotor.homgar.ui.fragment.HWS388WRFFragment
import com.lorrotor.homgar.ui.fragment.device.HCC018FRF.HCC018FRFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS003FRF.HCS003FRFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorFragment
import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS012ARF.HCS012ARFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorFragment
import com.lorrotor.homgar.ui.fragment.device.HCS0528ARF.HCS0528ARFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS0530THO.HCS0530THOFragment
import com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X.HCS666FRF_XFragment
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRFFragment
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRF_PFragment
import com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3.HIS019WRF_V3Fragment
import com.lorrotor.homgar.ui.fragment.device.HTP115FRF.HTP115FRFFragment
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerFragment
import com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.TiCoreControllerFragment
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerFragment
import com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4.HTV113FRF_V4Fragment
import com.lorrotor.homgar.ui.fragment.device.HWG004WRF.HWG004WRFFragment
import com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2.HWS019WRF_V2Fragment
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRF_V7Fragment
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.AutoDisposeConverter
import com.uber.autodispose.ScopeProvider
import org.json.JSONObject
import product.ProductCodes
import java.util.Calendar

/**
 * Opens a device's panel: the native screens registered in DeviceActivity's FragmentFinder, and
 * RnActivity (which picks its bundle by the device's pCode) for every other model. The same class
 * holds the small byte, date, text and check helpers its importers call.
 */
object DeviceNavigator {

    /**
     * A main device (bundle key "MID"): the gateways open GatewayFragment; a Wi-Fi device opens the
     * panel of its own part, sub device 1, by that part's pCode; every other main device opens in
     * RnActivity.
     */
    @JvmStatic
    fun openMainDevice(activity: Activity, mid: String, modelCode: Int, bundle: Bundle) {
        if (modelCode == ProductCodes.GATEWAY.modelCode || modelCode == ProductCodes.GATEWAY_B.modelCode) {
            open(activity, GatewayFragment::class.java, bundle)
            return
        }
        val screen: Class<out QMUIFragment>? = when (Business.getSubDevice(mid, 1)?.pcode) {
            ProductModel.HWS388WRF.pCode -> HWS388WRFFragment::class.java
            ProductCodes.HWS388WRF_V7.pCode -> HWS388WRF_V7Fragment::class.java
            ProductCodes.HWS019WRF_V2.pCode -> HWS019WRF_V2Fragment::class.java
            ProductCodes.HIS019WRF_V3.pCode -> HIS019WRF_V3Fragment::class.java
            ProductCodes.HWG004WRF.pCode -> HWG004WRFFragment::class.java
            else -> null
        }
        if (screen != null) open(activity, screen, bundle) else openRn(activity, bundle)
    }

    /**
     * A sub-device (bundle keys "id" and "pCode"): the native panel of its kind, or RnActivity when
     * it has none. Models that share a pCode are told apart by their catalogue panelId.
     */
    @JvmStatic
    fun openSubDevice(activity: Activity, pCode: Int, modelCode: Int, bundle: Bundle) {
        val panelId = GlobalModelUtils.findModelByModelCode(modelCode)?.panelId
        val screen: Class<out QMUIFragment>? = when (pCode) {
            ProductCodes.CONTROLLER.pCode -> when (panelId) {
                ProductCodes.TI_CORE_CONTROLLER.modelCode.toString() -> TiCoreControllerFragment::class.java
                ProductModel.HTV113FRF_V4.modelCode.toString() -> HTV113FRF_V4Fragment::class.java
                else -> ControllerFragment::class.java
            }
            ProductCodes.HTP115FRF.pCode -> HTP115FRFFragment::class.java
            ProductCodes.HCS003FRF.pCode -> HCS003FRFFragment::class.java
            ProductCodes.HCC018FRF.pCode -> HCC018FRFFragment::class.java
            ProductCodes.SENSOR.pCode -> SensorFragment::class.java
            ProductCodes.HCS008FRF.pCode -> HCS008FRFFragment::class.java
            ProductCodes.SECOND_SENSOR.pCode -> SecondSensorFragment::class.java
            ProductCodes.HCS999FRF.pCode -> HCS999FRFFragment::class.java
            ProductCodes.HCS999FRF_P.pCode -> HCS999FRF_PFragment::class.java
            ProductCodes.HCS666FRF_X.pCode ->
                if (panelId == ProductCodes.HCS0528ARF.modelCode.toString()) HCS0528ARFFragment::class.java
                else HCS666FRF_XFragment::class.java
            ProductCodes.HCS012ARF.pCode -> HCS012ARFFragment::class.java
            ProductCodes.HCS0530THO.pCode -> HCS0530THOFragment::class.java
            // The Bluetooth timers: BleControllerFragment hosts both (its port pages pick the kind).
            ProductModel.HTV124B.pCode, ProductModel.HTV107B.pCode -> BleControllerFragment::class.java
            else -> null
        }
        if (screen != null) open(activity, screen, bundle) else openRn(activity, bundle)
    }

    @JvmStatic
    fun navigate(activity: Activity, mid: String, modelCode: Int, bundle: Bundle) =
        openMainDevice(activity, mid, modelCode, bundle)

    @JvmStatic
    fun openDevicePage(activity: Activity, mid: String, modelCode: Int, bundle: Bundle) =
        openMainDevice(activity, mid, modelCode, bundle)

    @JvmStatic
    fun openDevice(activity: Activity, mid: String, modelCode: Int, bundle: Bundle) =
        openMainDevice(activity, mid, modelCode, bundle)

    @JvmStatic
    fun toDevicePage(activity: Activity, mid: String, modelCode: Int, bundle: Bundle) =
        openMainDevice(activity, mid, modelCode, bundle)

    @JvmStatic
    fun openMainDevicePage(activity: Activity, mid: String, modelCode: Int, bundle: Bundle) =
        openMainDevice(activity, mid, modelCode, bundle)

    @JvmStatic
    fun navigateToDevice(activity: Activity, pCode: Int, modelCode: Int, bundle: Bundle) =
        openSubDevice(activity, pCode, modelCode, bundle)

    @JvmStatic
    fun openSubDevicePage(activity: Activity, pCode: Int, modelCode: Int, bundle: Bundle) =
        openSubDevice(activity, pCode, modelCode, bundle)

    private fun open(activity: Activity, screen: Class<out QMUIFragment>, bundle: Bundle) {
        activity.startActivity(QMUIFragmentActivity.intentOf(activity, DeviceActivity::class.java, screen, bundle))
    }

    private fun openRn(activity: Activity, bundle: Bundle) {
        activity.startActivity(Intent(activity, RnActivity::class.java).putExtra("data", bundle))
    }

    /** Unsigned little-endian bytes as a number: {0x34, 0x12} is 0x1234. */
    @JvmStatic
    fun bytesToLong(bytes: ByteArray): Long {
        var value = 0L
        for (i in bytes.indices.reversed()) {
            value = (value shl 8) or (bytes[i].toLong() and 0xFF)
        }
        return value
    }

    /** A Surface rotation constant in degrees. */
    @JvmStatic
    fun toDegrees(rotation: Int): Int = when (rotation) {
        Surface.ROTATION_0 -> 0
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> throw IllegalArgumentException("Unsupported surface rotation: $rotation")
    }

    @JvmStatic
    fun checkState(message: String, expression: Boolean) {
        if (!expression) throw IllegalStateException(message)
    }

    @JvmStatic
    fun checkState(expression: Boolean, message: String) = checkState(message, expression)

    @JvmStatic
    fun <T> checkNotNull(reference: T?, message: String): T = reference ?: throw NullPointerException(message)

    /** The number of days of a month (1 to 12) of a year. */
    @JvmStatic
    fun daysInMonth(year: Int, month: Int): Int {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(year, month - 1, 1)
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    @JvmStatic
    fun getMonthDays(year: Int, month: Int): Int = daysInMonth(year, month)

    /** The last day of a month (1 to 12), counted from 1. */
    @JvmStatic
    fun lastDayIndex(year: Int, month: Int): Int = daysInMonth(year, month)

    /** The day after the given one, across month and year ends. */
    @JvmStatic
    fun nextDay(day: SchemeCalendar): SchemeCalendar {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(day.year, day.month - 1, day.day)
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        return SchemeCalendar().apply {
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH) + 1
            this.day = calendar.get(Calendar.DAY_OF_MONTH)
        }
    }

    /** A hint text with HTML markup (bold, line breaks, links) as styled text. */
    @JvmStatic
    fun formatHintText(context: Context, text: String): Spanned =
        Html.fromHtml(text.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY)

    @JvmStatic
    fun parse2HtmlSpan(context: Context, text: String): Spanned = formatHintText(context, text)

    /** The top-level entries of a JSON object; an empty or broken text gives an empty map. */
    @JvmStatic
    fun jsonToMap(json: String): Map<String, Any> {
        val map = HashMap<String, Any>()
        try {
            val jsonObject = JSONObject(json)
            for (key in jsonObject.keys()) {
                map[key] = jsonObject.get(key)
            }
        } catch (e: Exception) {
            map.clear()
        }
        return map
    }

    @JvmStatic
    fun <T> autoDispose(provider: ScopeProvider): AutoDisposeConverter<T> = AutoDispose.autoDisposable(provider)
}
