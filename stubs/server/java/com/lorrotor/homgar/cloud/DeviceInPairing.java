/*
 * Stand-in for a Wi-Fi device in pairing mode on this machine, not a rebuild of one: started with
 * the cloud stand-in, a UDP socket on 127.0.0.1 whose port the host hands the app as the setting
 * homgar.udp.port. It answers the two exchanges the app's add flows hold with a device:
 * - through the device's access point: the home network's settings as JSON {ssid, bssid, password};
 *   it answers [0x99, flag length, flag, id length, iotId, token length, token];
 * - by smart config: the settings frame (0x51, length, region, the phone's address and port, BSSID,
 *   SSID, password); it answers the phone's port with 17 and its JSON {iotId, model, wifiMac, port,
 *   unbound} until the phone acks with [17, 0].
 * Given the settings through its access point, the device leaves its AP mode for the home network
 * (counted in leftAccessPoint, so the phone can rejoin its saved network).
 * Neither exchange carries a model, so the device is of the model the app last asked the cloud how
 * to add (the product the user picked). Each pairing gives a new iotId.
 */
package com.lorrotor.homgar.cloud;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Supplier;

final class DeviceInPairing {
    private final DatagramSocket socket;
    private final Supplier<String> model;
    private int paired;
    /** The phone's port of the search under way, and whether the phone acked the answer. */
    private int searchPort = -1;
    private boolean acked;
    /** The last network settings a phone gave the device, as they came. */
    volatile String settings = "";
    /** How often the device left its AP mode, having the home network's settings. */
    volatile int leftAccessPoint;

    DeviceInPairing(Supplier<String> model) throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        this.model = model;
    }

    int port() {
        return socket.getLocalPort();
    }

    void start() {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                    socket.receive(in);
                    answer(Arrays.copyOf(in.getData(), in.getLength()), in);
                } catch (IOException e) {
                    // closed, or one answer lost: the app sends again
                }
            }
        }, "device-in-pairing");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        socket.close();
    }

    private void answer(byte[] frame, DatagramPacket in) throws IOException {
        String text = new String(frame, StandardCharsets.UTF_8);
        if (text.startsWith("{") && text.contains("\"ssid\"") && !text.contains("\"port\"")) {
            // The settings through the access point: the answer goes back to the sender.
            byte[] id = ("ap" + (++paired)).getBytes(StandardCharsets.UTF_8);
            byte[] answer = new byte[4 + id.length + 3];
            answer[0] = (byte) 0x99;
            answer[1] = 1;
            answer[2] = 0;
            answer[3] = (byte) id.length;
            System.arraycopy(id, 0, answer, 4, id.length);
            answer[4 + id.length] = 2;
            answer[5 + id.length] = 't';
            answer[6 + id.length] = 'k';
            socket.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
            settings = text;
            leftAccessPoint++;
            log("paired through its access point: " + text);
        } else if (frame.length == 2 && frame[0] == 17 && frame[1] == 0) {
            acked = true; // the phone saw the answer: the device is on the network
        } else if (frame.length > 3 && frame[0] == 0x51 && (frame[1] & 255) == frame.length - 2) {
            int at = 3;
            while (at < frame.length && (frame[at] == '.' || (frame[at] >= '0' && frame[at] <= '9'))) at++; // the phone's address
            if (at + 1 >= frame.length) return;
            int port = (frame[at] & 255) << 8 | (frame[at + 1] & 255);
            if (port != searchPort) { // a new search: another device
                searchPort = port;
                acked = false;
                paired++;
            }
            if (acked) return;
            settings = new String(frame, StandardCharsets.ISO_8859_1);
            String iotId = "sc" + paired;
            byte[] answer = ("\u0011{\"iotId\":\"" + iotId + "\",\"model\":\"" + model.get() + "\",\"wifiMac\":\"aa:bb:cc:dd:ee:"
                    + String.format("%02x", paired & 255) + "\",\"port\":" + port() + ",\"unbound\":true}").getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(answer, answer.length, in.getAddress(), port));
        }
    }

    private static void log(String line) {
        System.out.println("[device] " + line);
    }
}
