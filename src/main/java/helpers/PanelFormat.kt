package helpers

import com.lorrotor.homgar.bean.DevicePanel

/**
 * Texts built from a device panel's readings.
 */
object PanelFormat {
    /** The panel's humidity followed by the unit, appended to builder: 45 and '%' give "45%". */
    @JvmStatic
    fun humidityText(panel: DevicePanel, builder: StringBuilder, unit: Char): String =
        builder.append(panel.humidity).append(unit).toString()
}
