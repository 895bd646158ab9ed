package network

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.lorrotor.homgar.HomgarApp
import java.net.Inet4Address
import java.net.NetworkInterface

/** The phone's own address on the local network and the checks the add-device screens make. */
object IpUtils {

    /** The first IPv4 address of an active, non-loopback interface; "" when there is none. */
    @JvmStatic
    fun getLocalIp(): String {
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return ""
        for (networkInterface in interfaces) {
            if (!networkInterface.isUp || networkInterface.isLoopback) continue
            for (address in networkInterface.inetAddresses) {
                if (address is Inet4Address && !address.isLoopbackAddress) return address.hostAddress ?: ""
            }
        }
        return ""
    }

    @JvmStatic
    fun hasIpAddress(): Boolean = getLocalIp().isNotEmpty()

    @JvmStatic
    fun isWifiConnected(): Boolean = app.util.Defaults.isWifiMode(HomgarApp.context)

    @JvmStatic
    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(HomgarApp.context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}
