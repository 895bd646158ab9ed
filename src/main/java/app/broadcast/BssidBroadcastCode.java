/*
 * Builds a payload from a numeric flag, an optional BSSID, an SSID, a password, and the host name
 * and port read from Business. Each variable field is preceded by a one-byte length, and a
 * one-byte checksum closes the payload. Everything, including the host string, is taken at
 * construction time.
 */
package app.broadcast;

import com.lorrotor.homgar.api.Business;

import kotlin.jvm.internal.Intrinsics;

import app.helpers.RadixUtils;

public final class BssidBroadcastCode {
    public byte[] payload;
    public final byte[] flagBytes, bssidBytes,
            ssidBytes,
            passwordBytes,
            hostBytes;

    public BssidBroadcastCode(int flag, String bSsid, String ssid, String password) {
        int checksum;
        flagBytes = RadixUtils.charToBytes((char) flag);
        // An empty bSsid skips bssidToBytes and yields a zero-length field, so the payload carries
        // a 0 length byte with nothing after it.
        bssidBytes = bSsid.length() > 0 ? RadixUtils.bssidToBytes(bSsid) : new byte[0];
        ssidBytes = RadixUtils.toBytes(ssid);
        passwordBytes = RadixUtils.toBytes(password);
        Business business = Business.INSTANCE;
        hostBytes = RadixUtils.toBytes(business.getHOST_NAME() + ":" + business.getHOST_PORT());
        // The 7 covers four header bytes, two flag bytes and the BSSID length byte. A 6-byte
        // BSSID, 4-byte SSID, 8-byte password and 12-byte host give 7+6+1+4+1+8+1+12+1 = 41.
        this.payload = new byte[7 + bssidBytes.length + 1 + ssidBytes.length + 1 + passwordBytes.length + 1 + hostBytes.length + 1];
        this.payload[0] = (byte) -120;
        this.payload[1] = (byte) 1;
        // 0 when the login ISO code is "CN", otherwise 3.
        this.payload[2] = Intrinsics.areEqual(business.getLoginIso(), "CN") ? (byte) 0 : (byte) 3;
        this.payload[3] = (byte) 2;
        // Exactly two flag bytes are copied, while the next offset advances by flagBytes.length.
        for (int i = 0; i < 2; i++) {
            this.payload[4 + i] = flagBytes[i];
        }
        int lengthIndex = 4 + flagBytes.length;
        this.payload[lengthIndex] = (byte) (bssidBytes.length & 255);
        lengthIndex++;
        for (int i = 0; i < bssidBytes.length; i++) {
            this.payload[lengthIndex + i] = bssidBytes[i];
        }
        lengthIndex += bssidBytes.length;
        this.payload[lengthIndex] = (byte) (ssidBytes.length & 255);
        lengthIndex++;
        for (int i = 0; i < ssidBytes.length; i++) {
            this.payload[lengthIndex + i] = ssidBytes[i];
        }

        lengthIndex += ssidBytes.length;
        this.payload[lengthIndex] = (byte) (passwordBytes.length & 255);
        lengthIndex++;
        for (int i = 0; i < passwordBytes.length; i++) {
            this.payload[lengthIndex + i] = passwordBytes[i];
        }

        lengthIndex += passwordBytes.length;
        this.payload[lengthIndex] = (byte) (hostBytes.length & 255);
        lengthIndex++;
        for (int i = 0; i < hostBytes.length; i++) {
            this.payload[lengthIndex + i] = hostBytes[i];
        }

        // The checksum is the low 8 bits of the signed sum of all earlier bytes.
        int checksumIndex = lengthIndex + hostBytes.length;
        checksum = 0;
        for (int i = 0; i < checksumIndex; i++) {
            checksum += (int) this.payload[i];
        }
        this.payload[checksumIndex] = (byte) (checksum & 255);
    }
}
