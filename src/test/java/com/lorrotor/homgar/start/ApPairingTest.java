/*
 * The AP pairing job, through the app's own screens against the cloud stand-in: from the home's
 * add button the user picks a Wi-Fi product whose add steps pair it through its own access point
 * (the Wi-Fi step, joining the device's network, pairing), gives the home Wi-Fi's password, joins
 * the device's network, and the device answers on this machine: the test plays the phone's Wi-Fi
 * and the device, which takes the Wi-Fi settings over UDP and answers with its iotId. The device
 * is bound as the product the user picked, its page opens, and the home lists it.
 */
package com.lorrotor.homgar.start;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import ble2.BleManager2;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApPairingTest extends AppHost {
    static final String PRODUCT = "Display console V7";

    @Test
    public void aDevicePairedThroughItsAccessPointIsBoundAsTheProductPicked() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The phone is on the home's Wi-Fi (wlan0), with location and Bluetooth on and allowed.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        joinWifi(wifi, "Garden-WiFi", "10:20:30:40:50:60");
        shadowOf(connectivity).setActiveNetworkInfo(wifiConnected());
        Network network = connectivity.getActiveNetwork();
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        shadowOf(connectivity).setLinkProperties(network, link);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BleManager2.instance = null; // made again on this phone, which has Bluetooth LE

        // The device in pairing mode: it takes the Wi-Fi settings and answers [0x99, flag, id, token].
        DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty("homgar.udp.port", String.valueOf(device.getLocalPort()));
        String[] request = new String[1];
        Thread answering = new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                    device.receive(in);
                    String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                    if (!text.contains("\"ssid\"")) continue;
                    request[0] = text;
                    byte[] answer = {(byte) 0x99, 1, 0, 4, 'a', 'p', '0', '1', 2, 't', 'k'};
                    device.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                }
            } catch (Exception closed) {
                // the test is over
            }
        });
        answering.start();

        List<String> steps = signUp("ap-pairing@example.com");
        steps.addAll(Arrays.asList("tap btnAdd", "wait 1500", "tap " + PRODUCT, "wait 1500",
                "type etPassword secret123", "tap btnNext", "wait 1000",
                "# the phone joins the device's network", "wait 1000", "tap btnNext", "wait 4000",
                "# the device's page", "back", "wait 1500"));
        String[] page = new String[1];
        try {
            assertTrue(follow(StepChecks.withChecks(steps, line -> {
                if (line.contains("joins")) {
                    // The phone leaves the home's Wi-Fi and joins the device's network (HomGar_ and its BSSID's end).
                    shadowOf(connectivity).setActiveNetworkInfo(null);
                    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
                        callback.onLost(network);
                    joinWifi(wifi, "HomGar_eeff", "aa:bb:cc:dd:ee:ff");
                    DhcpInfo dhcp = new DhcpInfo();
                    dhcp.serverAddress = 0x0100007f; // 127.0.0.1, the device's own address on its network
                    shadowOf(wifi).setDhcpInfo(dhcp);
                    shadowOf(connectivity).setActiveNetworkInfo(wifiConnected());
                    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
                        callback.onAvailable(network);
                } else {
                    page[0] = title();
                }
            })));
        } finally {
            device.close();
            System.clearProperty("homgar.udp.port");
        }
        assertTrue(String.valueOf(request[0]), request[0] != null && request[0].contains("Garden-WiFi") && request[0].contains("secret123"));
        assertTrue(page[0], page[0].startsWith("DeviceActivity"));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals(PRODUCT, shownText("tvName"));
    }

    private static NetworkInfo wifiConnected() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    private static void joinWifi(WifiManager wifi, String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
    }
}
