/*
 * Holds a flush setting and converts it to and from a hex string of eight bytes, and to and from
 * an Android Parcel. getFlushParam decodes the string and getParamByFlush encodes it, both
 * reversing the byte order of the volume and duration fields. writeToParcel and Creator must use
 * the same field order.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class FlushBean(
    var enable: Boolean = false,
    var flowDevice: Int = 0,
    var flushVolume: Float = 500.0f,
    var duration: Int = 60
) : Parcelable {
    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<FlushBean> = Creator()

        /**
         * Returns null if the input is shorter than 16 characters or a field is not valid hex;
         * characters past the sixteenth are ignored.
         */
        fun getFlushParam(param: String): FlushBean? {

            val out = FlushBean()

            if (param.length < 16) return null
            try {
                var sub: String = param.substring(0, 2)
                // Only bit 0 is read, and a set bit means disabled: "01" gives false and "00"
                // gives true.
                out.enable = (sub.toLong(16) and 1L) != 1L
                sub = param.substring(2, 4)
                out.flowDevice = sub.toLong(16).toInt()
                sub = param.substring(4, 12)
                // Example: "e8030000" parses to 0xE8030000, the byte swap gives 0x000003E8, so
                // flushVolume becomes 1000.0.
                val fv = sub.toLong(16)
                // volume is stored as a little-endian 32-bit value
                out.flushVolume = ((fv shr 8 and 255L shl 16 or
                        (fv and 255L shl 24) or
                        (fv shr 16 and 255L shl 8) or
                        (fv shr 24)) and 0xffffffffL) / 1.0f
                sub = param.substring(12, 16)
                // Example: "3c00" gives 0x3C00; (0x3C0000 or 0x3C) masked to 0xFFFF is 60.
                val du = sub.toLong(16).toInt()
                // duration is stored as a little-endian 16-bit value
                out.duration = ((du shl 8) or (du shr 8)) and (255 or 65280)

                return out
            } catch (e: NumberFormatException) {
                return null
            }
        }
    }

    class Creator : Parcelable.Creator<FlushBean> {
        override fun createFromParcel(parcel: Parcel): FlushBean {
            // The Boolean travels as an int, where nonzero means true.
            return FlushBean(parcel.readInt() != 0, parcel.readInt(), parcel.readFloat(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<FlushBean?> = arrayOfNulls(size)
    }

    override fun toString(): String {
        return StringBuilder("FlushBean(enable=")
            .append(enable)
            .append(", flowDevice=")
            .append(flowDevice)
            .append(", flushVolume=")
            .append(flushVolume)
            .append(", duration=")
            .append(duration)
            .append(')')
            .toString()
    }


    override fun writeToParcel(out: Parcel, flag: Int) {
        out.also {
            it.writeInt(if (enable) 1 else 0)
            it.writeInt(flowDevice)
            it.writeFloat(flushVolume)
            it.writeInt(duration)
        }
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FlushBean) return false

        if (enable != other.enable) return false
        if (flowDevice != other.flowDevice) return false
        if (flushVolume != other.flushVolume) return false
        if (duration != other.duration) return false

        return true
    }

    override fun hashCode(): Int {
        var result = if (enable) 1 else 0
        result = 31 * result + flowDevice
        result = 31 * result + flushVolume.hashCode()
        result = 31 * result + duration
        return result
    }

    // left-pads the hex string with '0' up to c bytes (2 * c characters)
    private fun transStr(s: String, c: Int): String {
        // A string of 2 * c characters or more comes back unchanged, so a value too wide for its
        // field makes the result longer.
        if (s.length == c shl 1)
            return s
        var zeros = ""
        for (i in 0 until (c shl 1) - s.length) {
            zeros += '0'
        }
        return zeros + s
    }

    fun getParamByFlush(): String {
        with(this) {
            val flag = if (enable) 0 else 1
            val device = flowDevice
            // Any fraction is dropped, so 500.9 encodes as 500.
            val volume = flushVolume.toLong()
            val time = duration
            var obj = ""
            obj += transStr(flag.toString(16), 1)

            obj += transStr(device.toString(16), 1)

            // Example: the default 500 (0x1F4) becomes 0xF4010000, written as "f4010000" in
            // lowercase.
            obj += transStr(
                (((volume shr 8 and 255L shl 16) or
                        (volume and 255L shl 24) or
                        (volume shr 16 and 255L shl 8) or
                        (volume shr 24)) and 0xffffffffL).toString(16), 4
            )

            obj += transStr((((time shl 8) or (time shr 8)) and (255 or 65280)).toString(16), 2)

            // The default values give "0100f40100003c00", which getFlushParam decodes back to the
            // same values.
            return obj
        }
    }
}
