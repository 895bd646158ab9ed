/*
 * Reads a table laid out in a flat byte buffer: init finds the table's vtable from a signed offset
 * stored at the table position, and getFieldOffset looks up per-field offsets in that vtable. The
 * subclasses share this lookup.
 */
package data.table;

import app.util.SharedDefaults;

import java.nio.ByteBuffer;

public class BufferTable {
    public ByteBuffer buffer;
    public int position;
    public int vtableOffset;
    public int vtableSize;

    public BufferTable() {
        if (SharedDefaults.instance == null) {
            SharedDefaults.instance = new SharedDefaults();
        }
    }

    // Points this table at the given position and reads the location and size of its vtable
    public final void init(int i, ByteBuffer byteBuffer) {
        this.buffer = byteBuffer;
        if (byteBuffer != null) {
            this.position = i;
            this.vtableOffset = i - byteBuffer.getInt(i);
            this.vtableSize = this.buffer.getShort(this.vtableOffset);
            return;
        }
        this.position = 0;
        this.vtableOffset = 0;
        this.vtableSize = 0;
    }

    /**
     * i is a byte offset inside the vtable; with vtableSize 8, index 4 reads the short at
     * vtableOffset+4 and index 8 returns 0, meaning the field is absent.
     */
    public final int getFieldOffset(int i) {
        return i < this.vtableSize ? this.buffer.getShort(this.vtableOffset + i) : 0;
    }
}
