/*
 * Builds a length-prefixed byte frame from access-point credentials, a local address and a port,
 * and fills payload once in the constructor. The string fields are turned into bytes by
 * RadixUtils, laid out in a fixed order and closed by a one-byte checksum. equals, hashCode and
 * toString use only the five constructor values. payload is not rebuilt if the public fields are
 * reassigned later, so it keeps the values seen at construction.
 */
package ble;

import com.lorrotor.homgar.api.Business;
import app.device.CommonUtils;
import app.helpers.RadixUtils;
import app.helpers.AppUtils;
import app.helpers.TransformUtils;
import kotlin.jvm.internal.Intrinsics;
import app.util.ViewUtils;

public final class BleDatumCode {
    public String apPassword;
    public String apSsid;
    public String apBssid;
    public String localIp;
    public int port;
    public final byte[] localIpBytes;
    public final byte[] portBytes;
    public final byte[] apBssidBytes;
    public final byte[] apSsidBytes;
    public final byte[] apPasswordBytes;
    public byte[] payload;

    public BleDatumCode(String apPassword, String apSsid, String apBssid, String localIp, int port) {
        // apBssid is the only string argument not null-checked here.
        CommonUtils.checkNotNullPairs(apPassword, "apPassword", apSsid, "apSsid", localIp, "localIp");
        this.apPassword = apPassword;
        this.apSsid = apSsid;
        this.apBssid = apBssid;
        this.localIp = localIp;
        this.port = port;
        this.localIpBytes = RadixUtils.toIpBytes(localIp);
        // The port is narrowed to a 16-bit char first, so for values above 65535 only the low 16
        // bits are kept.
        this.portBytes = RadixUtils.charToBytes((char) this.port);
        this.apBssidBytes = RadixUtils.bssidToBytes(this.apBssid);
        this.apSsidBytes = RadixUtils.toBytes(this.apSsid);
        this.apPasswordBytes = RadixUtils.toBytes(this.apPassword);
        // The frame holds three leading bytes, the IP bytes, two bytes reserved for the port, the
        // BSSID bytes, a length byte plus data for the SSID and again for the password, and one
        // checksum byte. portBytes must be two bytes long for the later offsets to fit. For
        // example, a 4-byte IP, 6-byte BSSID, 4-byte SSID and 8-byte password give
        // 4+3+2+6+1+4+1+8+1 = 30 bytes.
        int size = localIpBytes.length + 3 + 2 + this.apBssidBytes.length + 1 + this.apSsidBytes.length + 1 + this.apPasswordBytes.length + 1;
        byte[] buf = new byte[size];
        this.payload = buf;
        int checksumStart = 0;
        buf[0] = 81;
        // The length field counts everything after the first two bytes, so it is 28 for a 30-byte
        // frame. The byte cast keeps only the low 8 bits.
        buf[1] = (byte) (size - 2);
        buf[2] = Intrinsics.areEqual(Business.INSTANCE.getLoginIso(), "CN") ? (byte) 0 : (byte) 3;
        int localIpLength = localIpBytes.length;
        for (int n = 0; n < localIpLength; n++) {
            this.payload[3 + n] = localIpBytes[n];
        }
        int portStart = 3 + localIpBytes.length;
        int portLength = portBytes.length;
        for (int n = 0; n < portLength; n++) {
            this.payload[portStart + n] = portBytes[n];
        }
        int apBssidStart = portStart + portBytes.length;
        int apBssidLength = this.apBssidBytes.length;
        for (int n = 0; n < apBssidLength; n++) {
            this.payload[apBssidStart + n] = this.apBssidBytes[n];
        }
        int ssidLengthIndex = apBssidStart + this.apBssidBytes.length;
        byte[] buffer = this.payload;
        byte[] ssidBytes = this.apSsidBytes;
        // Each variable-length string is preceded by its byte count. For a count above 255, only
        // the low 8 bits are kept.
        buffer[ssidLengthIndex] = (byte) ssidBytes.length;
        int ssidStart = ssidLengthIndex + 1;
        int ssidLength = ssidBytes.length;
        for (int n = 0; n < ssidLength; n++) {
            this.payload[ssidStart + n] = this.apSsidBytes[n];
        }
        int passwordLengthIndex = ssidStart + this.apSsidBytes.length;
        byte[] buffer1 = this.payload;
        byte[] passwordBytes = this.apPasswordBytes;
        buffer1[passwordLengthIndex] = (byte) passwordBytes.length;
        int passwordStart = passwordLengthIndex + 1;
        int passwordLength = passwordBytes.length;
        for (int n = 0; n < passwordLength; n++) {
            this.payload[passwordStart + n] = this.apPasswordBytes[n];
        }
        int checksumIndex = passwordStart + this.apPasswordBytes.length;
        byte[] buffer2 = this.payload;
        int checksum = 0;
        // The checksum is the sum of every byte before it, from the leading byte through the last
        // password byte. Java bytes are signed, but after the final byte cast the result equals
        // the unsigned sum modulo 256.
        for (; checksumStart < checksumIndex; checksumStart++) {
            checksum += buffer2[checksumStart];
        }
        buffer2[checksumIndex] = (byte) checksum;
    }

    @Override
    public final int hashCode() {
        // Combines the four strings through hashMix with multiplier 31 and adds the port last,
        // covering exactly the fields that equals compares.
        int hash = this.apPassword.hashCode() * 31;
        int hash1 = TransformUtils.hashMix(this.apSsid, hash, 31);
        int hash2 = TransformUtils.hashMix(this.apBssid, hash1, 31);
        return TransformUtils.hashMix(this.localIp, hash2, 31) + this.port;
    }

    @Override
    public final String toString() {
        return ViewUtils.appendIntAndChar(AppUtils.newBuilderWith("BleDatumCode(apPassword=").append(this.apPassword).append(", apSsid=").append(this.apSsid).append(", apBssid=").append(this.apBssid).append(", localIp=").append(this.localIp).append(", port="), this.port, ')');
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BleDatumCode)) {
            return false;
        }
        BleDatumCode other = (BleDatumCode) o;
        if (!Intrinsics.areEqual(this.apPassword, other.apPassword)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.apSsid, other.apSsid)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.apBssid, other.apBssid)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.localIp, other.localIp)) {
            return false;
        }
        return this.port == other.port;
    }
}
