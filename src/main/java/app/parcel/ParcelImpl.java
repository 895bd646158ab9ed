/*
 * Reads and writes values through an Android Parcel and frames data in keyed sections, each
 * starting with a length int and a key int. On the write side, startKey writes a zero placeholder
 * and the key, and the next startKey or finishKeyLength goes back and fills in the length. On the
 * read side, seekTo hops from section to section using those lengths. createSubReader then makes a
 * reader bounded to one section that shares the method and class caches held by ParcelBase.
 */
package app.parcel;

import app.util.ArrayMap2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

public final class ParcelImpl extends ParcelBase
{
    /**
     * Maps each key to the data position of its length placeholder; a repeated key overwrites the
     * earlier entry.
     */
    public final SparseIntArray keyPositions = new SparseIntArray();
    public final Parcel parcel;

    public final String indent;
    public final int startPosition;
    public final int endPosition;
    /**
     * Start of the next section header seekTo will read; begins at startPosition.
     */
    public int position;
    /**
     * Key whose length is still unfilled; -1 means none, so a negative key passed to startKey
     * never gets its length written.
     */
    public int pendingKey = -1;
    /**
     * Key of the last header read by seekTo; -1 before any is read.
     */
    public int currentKey = -1;

    public ParcelImpl(final Parcel parcel)
    {
        // Covers the parcel from its current data position up to its data size, with an empty
        // indent and new, empty caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new ArrayMap2<>(), new ArrayMap2<>(), new ArrayMap2<>());
    }

    public ParcelImpl(final Parcel parcel, final int startPosition, final int endPosition,
            final String indent,
            final ArrayMap2<String, Method> readMethods, final ArrayMap2<String, Method> writeMethods,
            final ArrayMap2<String, Class> readClasses)
    {
        super(readMethods, writeMethods, readClasses);

        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.indent = indent;
    }

    @Override
    public byte[] readByteArray()
    {
        // A size of -1 stands for null, as written by writeByteArray; the size is read first so
        // the array can be allocated before Parcel.readByteArray fills it.
        final int size = parcel.readInt();
        if (size < 0)
        {
            return null;
        }

        final byte[] bytes = new byte[size];
        parcel.readByteArray(bytes);

        return bytes;
    }

    @Override
    public void writeByteArray(final byte[] bytes)
    {
        if (bytes != null)
        {
            parcel.writeInt(bytes.length);
            parcel.writeByteArray(bytes);
        }
        else
        {
            parcel.writeInt(-1);
        }
    }

    @Override
    public String readString()
    {
        return parcel.readString();
    }

    @Override
    public void writeString(final String string)
    {
        parcel.writeString(string);
    }

    @Override
    public int readInt()
    {
        return parcel.readInt();
    }

    @Override
    public void writeInt(final int value)
    {
        parcel.writeInt(value);
    }

    @Override
    public boolean readBoolean()
    {
        // Any nonzero int reads as true; writeBoolean writes only 1 or 0.
        return parcel.readInt() != 0;
    }

    @Override
    public void writeBoolean(final boolean value)
    {
        parcel.writeInt(value ? 1 : 0);
    }

    @Override
    public CharSequence readCharSequence()
    {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    @Override
    public void writeCharSequence(final CharSequence charSequence)
    {
        TextUtils.writeToParcel(charSequence, parcel, 0);
    }

    @Override
    @SuppressWarnings({"deprecation", "unchecked"})
    public <T extends Parcelable> T readParcelable()
    {
        // Resolves the Parcelable class with this class's loader; the result type is unchecked, so
        // a wrong T fails only at the caller's use.
        return parcel.readParcelable(ParcelImpl.class.getClassLoader());
    }

    @Override
    public void writeParcelable(final Parcelable parcelable)
    {
        parcel.writeParcelable(parcelable, 0);
    }

    @Override
    public boolean seekTo(final int key)
    {
        // Stops at endPosition or once currentKey matches; the parcel is then just past the key
        // int, at that section's payload, and position points to the next header.
        while (position < endPosition && currentKey != key)
        {
            // Keys are expected in ascending order of their decimal text: seeking key 2 while at
            // key 5 returns false at once, because "5" sorts after "2".
            if (String.valueOf(currentKey).compareTo(String.valueOf(key)) > 0)
            {
                return false;
            }

            parcel.setDataPosition(position);
            final int length = parcel.readInt();
            currentKey = parcel.readInt();
            // The stored length includes the 8 header bytes, so this lands on the next header; a
            // header at 100 with length 20 moves position to 120.
            position += length;
        }

        return currentKey == key;
    }

    @Override
    public ParcelImpl createSubReader()
    {
        // The sub-reader starts at the current payload and ends at the next header, or at this
        // reader's end if seekTo never moved position.
        return new ParcelImpl(parcel, parcel.dataPosition(),
                position != startPosition ? position : endPosition, indent + "  ",
                readMethods, writeMethods, readClasses);
    }

    @Override
    public void startKey(final int key)
    {
        // Fills in the previous section's length first, so that section ends where this one
        // starts.
        finishKeyLength();

        pendingKey = key;
        keyPositions.put(key, parcel.dataPosition());

        writeInt(0);  // Placeholder to determine length.
        writeInt(key);
    }

    public void finishKeyLength()
    {
        // pendingKey is not cleared, so a later call writes that key's length again using the
        // then-current position.
        if (pendingKey >= 0)
        {
            final int keyPosition = keyPositions.get(pendingKey);
            final int currentPosition = parcel.dataPosition();
            parcel.setDataPosition(keyPosition);
            // Example: startKey(7) at position 100 writes 0 and 7, and after 12 payload bytes the
            // position is 120, so 20 is written at 100 and the position goes back to 120.
            parcel.writeInt(currentPosition - keyPosition);
            parcel.setDataPosition(currentPosition);
        }
    }
}
