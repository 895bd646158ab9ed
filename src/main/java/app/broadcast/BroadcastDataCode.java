/*
 * Turns a BroadcastDatumCode payload into a sequence of zero-filled byte arrays whose lengths, not
 * contents, express the values. There is one leading entry of length 1280 and one entry per
 * payload byte, plus a marker entry before each group of eight bytes after the first. Slots never
 * assigned keep a one-byte placeholder.
 */
package app.broadcast;

import app.util.ArrayUtils;
import app.helpers.AppUtils;
import kotlin.jvm.internal.Intrinsics;

public final class BroadcastDataCode {
    public BroadcastDatumCode dataCodeBroadcast;
    public byte[][] dataCodes;

    public BroadcastDataCode(BroadcastDatumCode dataCodeBroadcast) {
        this.dataCodeBroadcast = dataCodeBroadcast;
        // There is one slot per payload byte, one per eight-byte group, and one for the leading
        // entry, so a 10-byte payload gets 10/8 + 10 + 1 = 12 slots.
        this.dataCodes = new byte[((this.dataCodeBroadcast.payload.length / 8) + this.dataCodeBroadcast.payload.length + 1)][];
        for (int i = 0; i < dataCodes.length; i++) {
            this.dataCodes[i] = ArrayUtils.toPrimitiveArray(new Byte[]{(byte) 0});
        }
        this.dataCodes[0] = new byte[1280];
        int i = 0;
        while (true) {
            int index = i;
            if (index >= this.dataCodeBroadcast.payload.length) {
                return;
            }
            int codeIndex = index / 8;
            // Every eighth byte is preceded by a sequence marker
            if (!(index == 0 || index % 8 != 0 || index == this.dataCodeBroadcast.payload.length)) {
                // The marker for group n has length 1280 + n; for index 8 it lands at slot 9 with
                // length 1281.
                this.dataCodes[index + 1 + (codeIndex - 1)] = new byte[(codeIndex + 1280)];
            }
            // The length is (position within the group + 2) shifted left by 7, ORed with the
            // unsigned byte; & 0xFF stops a negative byte from setting high bits. Index 3 holding
            // 65 gives (5 << 7) | 65 = 705, stored at slot 4.
            this.dataCodes[(codeIndex + 1) + index] = new byte[((short) ((((short) (index % 8 + 2)) << 7) | (this.dataCodeBroadcast.payload[index] & 0xFF)))];
            i = index + 1;
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = AppUtils.newBuilderWith("BroadcastDataCode(dataCodeBroadcast=");
        sb.append(this.dataCodeBroadcast);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public final boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof BroadcastDataCode)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.dataCodeBroadcast, ((BroadcastDataCode) that).dataCodeBroadcast)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.dataCodeBroadcast.hashCode();
    }
}
