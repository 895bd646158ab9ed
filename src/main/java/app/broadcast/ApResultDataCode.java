/*
 * Builds a framed byte message from three strings. The frame is a fixed three-byte header, then
 * each string's bytes preceded by a one-byte length, then a one-byte checksum in the last slot.
 * All encoding happens in the constructor, so data is complete as soon as the object exists.
 * equals, hashCode and toString look only at result and the three strings, so two instances with
 * the same strings are equal whatever their data arrays hold.
 */
package app.broadcast;

import kotlin.jvm.internal.Intrinsics;

import app.helpers.AppUtils;
import app.helpers.TransformUtils;
import app.helpers.RadixUtils;

public final class ApResultDataCode {
    public byte[] data;
    public final int result;
    public final String hid, name, serverAddress;
    public final byte[] hidBytes, nameBytes, serverAddressBytes;

    public ApResultDataCode(
            String HID,
            String name,
            String serverAddress) {
        int checksum;
        // result is final and this is the only constructor, so it is always 0.
        result = 0;
        hid = HID;
        this.name = name;
        this.serverAddress = serverAddress;
        hidBytes = RadixUtils.toBytes(HID);
        nameBytes = RadixUtils.toBytes(name);
        serverAddressBytes = RadixUtils.toBytes(serverAddress);
        // The size is the 4 header and hid-length bytes, each string's bytes, one length byte each
        // for name and address, and one checksum byte; a 3-byte hid, 2-byte name and 5-byte
        // address give 4+3+1+2+1+5+1 = 17.
        data = new byte[4 + hidBytes.length + 1 + nameBytes.length + 1 + serverAddressBytes.length + 1];
        data[0] = (byte) 153;
        data[1] = (byte) 1;
        data[2] = (byte) 0;
        // Lengths are stored in a single byte, so a string longer than 255 bytes has its length
        // wrapped modulo 256 while all its bytes are still copied.
        data[3] = (byte) (hidBytes.length & 255);
        checksum = 0;
        int i = 0;
        for (byte b : hidBytes) {
            int index = i;
            i = index + 1;
            data[index + 4] = b;
        }
        int lengthIndex = 4 + hidBytes.length;
        data[lengthIndex] = (byte) (nameBytes.length & 255);

        int startIndex = lengthIndex + 1;
        int nameIndex = 0;
        for (byte nameByte : nameBytes) {
            i = nameIndex + 1;
            data[startIndex + nameIndex] = nameByte;
            nameIndex = i;
        }
        int length = startIndex + nameBytes.length;
        data[length] = (byte) (serverAddressBytes.length & 255);
        lengthIndex = length + 1;
        i = 0;
        for (byte addressByte : serverAddressBytes) {
            int index = i;
            i = index + 1;
            data[lengthIndex + index] = addressByte;
        }
        // The last byte holds the sum of all preceding bytes
        int checksumIndex = lengthIndex + serverAddressBytes.length;
        byte[] bytes = data;
        // Java bytes are signed, so data[0] adds -103 rather than 153. Masking to the low 8 bits
        // still gives the unsigned result: -103 + 1 = -102, and -102 & 255 = 154 = (153 + 1) mod
        // 256.
        for (int index = 0; index < checksumIndex; index++) {
            checksum += bytes[index];
        }
        bytes[checksumIndex] = (byte) (checksum & 255);
    }

    @Override
    public final int hashCode() {
        int seed = result * 31;
        int hidHash = TransformUtils.hashMix(hid, seed, 31);
        int nameHash = TransformUtils.hashMix(name, hidHash, 31);
        return serverAddress.hashCode() + nameHash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = AppUtils.newBuilderWith("ApResultDataCode(result=");
        sb.append(result);
        sb.append(", HID=");
        sb.append(hid);
        sb.append(", name=");
        sb.append(name);
        sb.append(", serverAddress=");
        sb.append(serverAddress);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public final boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof ApResultDataCode)) {
            return false;
        }
        ApResultDataCode apResultDataCode = (ApResultDataCode) that;
        if (result != apResultDataCode.result) {
            return false;
        }
        if (!Intrinsics.areEqual(hid, apResultDataCode.hid)) {
            return false;
        }
        if (!Intrinsics.areEqual(name, apResultDataCode.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(serverAddress, apResultDataCode.serverAddress)) {
            return false;
        }
        return true;
    }
}
