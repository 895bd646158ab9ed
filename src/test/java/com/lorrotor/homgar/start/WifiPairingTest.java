/*
 * The Wi-Fi smart config job, through the app's own screens against the cloud stand-in: from the
 * home's add button the user picks a Wi-Fi product whose add steps pair it by smart config (the
 * Wi-Fi step, then the search), gives the home Wi-Fi's password, and the device answers on this
 * machine: the test plays the phone's Wi-Fi and the device, which reads the network settings the
 * phone sends (the settings frame, to the multicast group set to this machine) and answers on the
 * phone's port with what it is. The user adds the device found, it is bound as that model, and
 * the home lists it.
 */
package com.lorrotor.homgar.start;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import ble2.BleManager2;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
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

public class WifiPairingTest extends AppHost {
    static final String PRODUCT = "Display console V2";

    @Test
    public void aDeviceFoundBySmartConfigIsBoundAndListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The phone is on the home's Wi-Fi (wlan0), with location and Bluetooth on and allowed.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Garden-WiFi");
        shadowOf(info).setBSSID("10:20:30:40:50:60");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network network = connectivity.getActiveNetwork();
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        shadowOf(connectivity).setLinkProperties(network, link);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BleManager2.instance = null; // made again on this phone, which has Bluetooth LE

        // The device looking for a network: it reads the settings frame (0x51, length, region, the
        // phone's address and port, BSSID, SSID, password) and answers the phone's port with 17 and
        // what it is.
        DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty("homgar.udp.port", String.valueOf(device.getLocalPort()));
        System.setProperty("homgar.udp.multicast", "127.0.0.1");
        String[] settings = new String[1];
        byte[][] bound = new byte[1][];
        boolean[] acked = new boolean[1];
        Thread answering = new Thread(() -> {
            byte[] buffer = new byte[2048];
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                    device.receive(in);
                    byte[] frame = Arrays.copyOf(in.getData(), in.getLength());
                    if (frame.length > 2 && frame[0] == 34 && frame[1] == 0) bound[0] = frame; // the phone's bind result: 0x22, 0, the home id
                    if (frame.length == 2 && frame[0] == 17 && frame[1] == 0) acked[0] = true; // the phone saw the answer
                    if (acked[0] || frame.length < 3 || frame[0] != 0x51 || (frame[1] & 255) != frame.length - 2) continue;
                    settings[0] = new String(frame, StandardCharsets.ISO_8859_1);
                    int at = 3;
                    while (frame[at] == '.' || (frame[at] >= '0' && frame[at] <= '9')) at++; // the phone's address, then its port
                    int port = (frame[at] & 255) << 8 | (frame[at + 1] & 255);
                    byte[] answer = ("\u0011{\"iotId\":\"sc01\",\"model\":\"HWS019WRF_V2\",\"wifiMac\":\"aa:bb:cc:dd:ee:01\",\"port\":"
                            + device.getLocalPort() + ",\"unbound\":true}").getBytes(StandardCharsets.UTF_8);
                    device.send(new DatagramPacket(answer, answer.length, in.getAddress(), port));
                }
            } catch (Exception closed) {
                // the test is over
            }
        });
        answering.start();

        List<String> steps = signUp("wifi-pairing@example.com");
        steps.addAll(Arrays.asList("tap btnAdd", "wait 1500", "tap " + PRODUCT, "wait 1500", "type etPassword secret123",
                "# the search's frames", "tap btnNext", "wait 3000",
                "# the device found", "tap btnConfirm", "wait 2000", "# its name", "tap btnConfirm", "wait 2500",
                "# the device's page", "back", "wait 1500"));
        String[] seen = new String[3];
        try {
            assertTrue(follow(StepChecks.withChecks(steps, line -> {
                // The search turns a loading icon for good: Robolectric's choreographer, left free, moves the
                // paused clock a frame on for each frame, so the search's 120 s countdown would end at once.
                // Paused, frames come as the clock moves, in real time as on a phone.
                if (line.contains("frames")) ShadowChoreographer.setPaused(true);
                else if (line.contains("found")) seen[0] = shownText("tvHint");
                else if (line.contains("name")) seen[1] = shownText("editText");
                else seen[2] = title();
            })));
        } finally {
            device.close();
            System.clearProperty("homgar.udp.port");
            System.clearProperty("homgar.udp.multicast");
        }
        assertTrue(String.valueOf(settings[0]), settings[0] != null && settings[0].contains("Garden-WiFi") && settings[0].contains("secret123"));
        assertTrue(seen[0], seen[0].contains(PRODUCT));
        assertEquals(PRODUCT, seen[1]);
        assertTrue("the device got no bind result", bound[0] != null);
        assertTrue(seen[2], seen[2].startsWith("DeviceActivity / HWS019WRF_V2Fragment"));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals(PRODUCT, shownText("tvName"));
    }
}
