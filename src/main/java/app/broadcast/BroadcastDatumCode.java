/*
 * Encodes a password, SSID, BSSID, local IP and port into a single payload, which
 * BroadcastDataCode then reads. Every field except the password is first regrouped into 7-bit
 * values by encode7Bit. The constructor lays out a four-byte header, the password with its length,
 * the SSID with its length, fixed-size BSSID, IP and port blocks, and a 7-bit checksum. equals,
 * hashCode and toString use the five inputs, not the payload. The inputs are non-final, so
 * reassigning one later changes equality and hash but leaves payload as built.
 */
package app.broadcast;

import com.lorrotor.homgar.api.Business;

import kotlin.jvm.internal.Intrinsics;

import app.helpers.AppUtils;
import app.helpers.TransformUtils;
import app.helpers.RadixUtils;
import app.util.ViewUtils;

public final class BroadcastDatumCode {
    public byte[] payload;
    public String apPassword, apSsid, apBssid, localIp;
    public int port;
    public final byte[] localIpBytes,
            portBytes,
            apBssidBytes,
            apSsidBytes,
            apPasswordBytes;

    public BroadcastDatumCode(String apPassword, String apSsid, String apBssid, String localIp, int port) {
        this.apPassword = apPassword;
        this.apSsid = apSsid;
        this.apBssid = apBssid;
        this.localIp = localIp;
        this.port = port;
        this.localIpBytes = encode7Bit(RadixUtils.toAsciiBytes(localIp));
        this.portBytes = encode7Bit(RadixUtils.charToBytes((char) this.port));
        this.apBssidBytes = encode7Bit(RadixUtils.bssidToBytes(this.apBssid));
        this.apSsidBytes = encode7Bit(RadixUtils.toBytes(this.apSsid));
        this.apPasswordBytes = RadixUtils.toBytes(this.apPassword);
        // 15 = 7 bytes BSSID + 5 bytes IP + 3 bytes port, all 7-bit encoded
        this.payload = new byte[(((4 + this.apPasswordBytes.length) + 1) + this.apSsidBytes.length) + 15 + 1];
        // The first byte is the payload's own total length, cast to a byte, so lengths above 127
        // read back negative.
        this.payload[0] = (byte) this.payload.length;
        this.payload[1] = (byte) 81;
        // 0 when the login ISO code is "CN", otherwise 3.
        this.payload[2] = Intrinsics.areEqual(Business.INSTANCE.getLoginIso(), "CN") ? (byte) 0 : (byte) 3;
        // The password is the only field not passed through encode7Bit, so its bytes may exceed
        // 127.
        this.payload[3] = (byte) (this.apPasswordBytes.length & 255);
        for (int i = 0; i < this.apPasswordBytes.length; i++) {
            this.payload[4 + i] = this.apPasswordBytes[i];
        }
        int nextIndex = 4 + this.apPasswordBytes.length;
        // This is the length of the encoded SSID, which for n raw bytes is ceil(8n/7), so a 7-byte
        // SSID gives 8.
        this.payload[nextIndex] = (byte) (this.apSsidBytes.length & 255);
        nextIndex++;
        for (int i = 0; i < this.apSsidBytes.length; i++) {
            this.payload[nextIndex + i] = this.apSsidBytes[i];
        }

        nextIndex += this.apSsidBytes.length;
        // Exactly 7 encoded BSSID bytes are copied: a shorter array throws
        // ArrayIndexOutOfBoundsException and extra entries are dropped. The same holds for the 5
        // IP bytes and 3 port bytes below. A 6-byte input makes 48 bits, padded to 49, which gives
        // 7.
        for (int i = 0; i < 7; i++) {
            this.payload[nextIndex + i] = this.apBssidBytes[i];
        }

        nextIndex += 7;
        for (int i = 0; i < 5; i++) {
            this.payload[nextIndex + i] = this.localIpBytes[i];
        }
        nextIndex += 5;
        for (int i = 0; i < 3; i++) {
            this.payload[nextIndex + i] = this.portBytes[i];
        }

        int checksumIndex = nextIndex + 3;
        int checksum = 0;
        for (int i = 0; i < checksumIndex; i++) {
            checksum += (int) this.payload[i];
        }
        // Masking with 127 keeps the checksum within 7 bits like the encoded fields; a signed sum
        // of 200 stores 72.
        this.payload[checksumIndex] = (byte) (checksum & 127);
    }

    @Override
    public final int hashCode() {
        int seed = this.apPassword.hashCode() * 31;
        int ssidHash = TransformUtils.hashMix(this.apSsid, seed, 31);
        int bssidHash = TransformUtils.hashMix(this.apBssid, ssidHash, 31);
        return TransformUtils.hashMix(this.localIp, bssidHash, 31) + this.port;
    }

    @Override
    public final String toString() {
        StringBuilder sb = AppUtils.newBuilderWith("BroadcastDatumCode(apPassword=");
        sb.append(this.apPassword);
        sb.append(", apSsid=");
        sb.append(this.apSsid);
        sb.append(", apBssid=");
        sb.append(this.apBssid);
        sb.append(", localIp=");
        sb.append(this.localIp);
        sb.append(", port=");
        sb.append(this.port);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public final boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof BroadcastDatumCode)) {
            return false;
        }
        BroadcastDatumCode broadcastDatumCode = (BroadcastDatumCode) that;
        if (!Intrinsics.areEqual(this.apPassword, broadcastDatumCode.apPassword)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.apSsid, broadcastDatumCode.apSsid)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.apBssid, broadcastDatumCode.apBssid)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.localIp, broadcastDatumCode.localIp)) {
            return false;
        }
        if (this.port != broadcastDatumCode.port) {
            return false;
        }
        return true;
    }

    // Regroups the bits of the input into 7-bit bytes, padding the end with zero bits
    public static byte[] encode7Bit(byte[] bytes) {
        // The bits of each byte are appended most significant first, so 0x41 adds "01000001".
        // Testing against the sign-extended b still reads only bits 0 to 7.
        String str = "";
        for (byte b : bytes) {
            StringBuilder bits = new StringBuilder();
            for (int i = 7; -1 < i; i--) {
                bits.append(((1 << i) & b) == (1 << i) ? '1' : '0');
            }
            StringBuilder sb = AppUtils.newBuilderWith(str);
            sb.append(bits.toString());
            str = sb.toString();
        }
        if (str.length() % 7 != 0) {
            // This is the next multiple of 7 above the current length, so 16 bits gives 21 and 5
            // zeros are appended.
            int missingZeros = ((str.length() / 7) + 1) * 7;
            int length = missingZeros - str.length();
            if (1 <= length) {
                int i = 1;
                while (true) {
                    str = ViewUtils.appendChar(str, '0');
                    if (i == length) {
                        break;
                    } else {
                        i++;
                    }
                }
            }
        }
        // Each 7-character chunk becomes one value in 0..127, read most significant first. A
        // single 0xFF input yields "11111110000000" and so [127, 64]; an empty input yields an
        // empty array.
        int chunkCount = str.length() / 7;
        byte[] result = new byte[chunkCount];
        for (int i = 0; i < chunkCount; i++) {
            int decimal = 0;
            for (int bit = 0; bit < 7; bit++) {
                if (Intrinsics.areEqual(str.substring((i * 7) + bit, ((i * 7) + bit) + 1), "1")) {
                    decimal += 1 << (6 - bit);
                }
            }
            result[i] = (byte) decimal;
        }
        return result;
    }
}
