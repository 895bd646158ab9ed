/*
 * Packs a name, a numeric type, a BSSID, an SSID and a password into one byte payload, closed by a
 * one-byte checksum, all inside the constructor. The name, type and BSSID are written back to back
 * with no length prefixes, while the SSID and password each get a one-byte length in front.
 */
package app.broadcast;

import com.lorrotor.homgar.api.Business;

import kotlin.jvm.internal.Intrinsics;

import app.helpers.RadixUtils;

public final class ApSettingsCode {
    public byte[] payload;
    public final byte[] nameBytes, typeBytes, bssidBytes, ssidBytes, passwordBytes;

    public ApSettingsCode(String name, int type, String bSsid, String ssid, String password) {
        int checksum;
        nameBytes = RadixUtils.toAsciiBytes(name);
        typeBytes = RadixUtils.charToBytes((char) type);
        bssidBytes = RadixUtils.bssidToBytes(bSsid);
        ssidBytes = RadixUtils.toBytes(ssid);
        passwordBytes = RadixUtils.toBytes(password);
        // The size counts three header bytes, two bytes for typeBytes, one length byte each for
        // SSID and password, and the checksum byte.
        this.payload = new byte[(((nameBytes.length + 3) + 2) + (bssidBytes.length + 1 + ssidBytes.length + 1 + passwordBytes.length + 1))];
        payload[0] = (byte) 81;
        // Byte 1 holds the total size minus two, so a 30-byte payload stores 28.
        payload[1] = (byte) (payload.length - 2);
        // 0 when the login ISO code is "CN", otherwise 3.
        payload[2] = Intrinsics.areEqual(Business.INSTANCE.getLoginIso(), "CN") ? (byte) 0 : (byte) 3;
        for (int i = 0; i < nameBytes.length; i++) {
            this.payload[3 + i] = nameBytes[i];
        }
        int typeIndex = 3 + nameBytes.length;
        for (int i = 0; i < typeBytes.length; i++) {
            this.payload[typeIndex + i] = typeBytes[i];
        }
        typeIndex += typeBytes.length;
        for (int i = 0; i < bssidBytes.length; i++) {
            this.payload[typeIndex + i] = bssidBytes[i];
        }
        typeIndex += bssidBytes.length;
        payload[typeIndex] = (byte) (ssidBytes.length & 255);
        typeIndex++;
        for (int i = 0; i < ssidBytes.length; i++) {
            payload[typeIndex + i] = ssidBytes[i];
        }
        typeIndex += ssidBytes.length;
        payload[typeIndex] = (byte) (passwordBytes.length & 255);
        int passwordIndex = typeIndex + 1;
        for (int i = 0; i < passwordBytes.length; i++) {
            payload[passwordIndex + i] = passwordBytes[i];
        }
        // The checksum is the low 8 bits of the signed sum of every byte before this index.
        int checksumIndex = passwordIndex + passwordBytes.length;
        checksum = 0;
        for (int i = 0; i < checksumIndex; i++) {
            checksum += payload[i];
        }
        payload[checksumIndex] = (byte) (checksum & 255);
    }
}
