/*
 * Holds the outcome of scanning one device and carries it between Android components as a
 * Parcelable. It also turns that outcome into a brace-wrapped parameter string for reports, and
 * rebuilds a failed scan from a raw byte payload. fromErrParam is the entry for errors that a
 * device reports. Beans it returns are formatted by toParam in the same way as beans built
 * directly.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.utils.GlobalModelUtils
import app.text.Logger

data class AddScanDevBean(
    val model: String,
    val iotId: String,
    var scanType: Int = 0,
    var scanSuc: Boolean = false,
    var errCode: Int = 0,
    var errValue: Int? = null
) : Parcelable {


    /**
     * Reads the fields in exactly the order writeToParcel writes them. errValue comes as a
     * presence int (0 means null), followed by the value only when that int is non-zero.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(model)
        parcel.writeString(iotId)
        parcel.writeInt(scanType)
        parcel.writeInt(if (scanSuc) 1 else 0)
        parcel.writeInt(errCode)
        // presence flag, then the value
        val value = errValue
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(value)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Uses the modelCode of a known model, and otherwise the raw model string. For example,
     * scanType 1, scanSuc false, errCode 5 and errValue 3 give "{<code>,1,0,5(3)}"; with errValue
     * null the same bean gives "{<code>,1,0,5}".
     */
    fun toParam(): String {
        return "{${GlobalModelUtils.findModelByModelName(model)?.modelCode ?: model},$scanType,${if (scanSuc) 1 else 0},$errCode${
            if (errValue != null) {
                "(${errValue})"
            } else {
                ""
            }
        }}"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AddScanDevBean> = object : Parcelable.Creator<AddScanDevBean> {
            override fun createFromParcel(parcel: Parcel): AddScanDevBean {
                return AddScanDevBean(parcel)
            }

            override fun newArray(size: Int): Array<AddScanDevBean?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The layout is a 0x12 marker byte, then iotId, model and errCode, each prefixed by a
         * one-byte length, then an optional length-prefixed errValue. Returns null when the marker
         * is wrong or a declared length runs past the end of the array.
         */
        fun fromErrParam(bytes: ByteArray): AddScanDevBean? {
            if (bytes.isEmpty()) return null
            var offset = 0
            if (bytes[offset] != 0x12.toByte()) return null
            offset += 1
            val iotIdLen = bytes[offset]
            offset += 1
            if (bytes.size - offset < iotIdLen) return null
            val iotIdBytes = ByteArray(iotIdLen.toInt())

            bytes.copyInto(iotIdBytes, 0, offset, offset + iotIdLen)
            offset += iotIdLen
            val iotId = String(iotIdBytes)
            // A model length of 0 is allowed and yields an empty model string.
            val modelLen = bytes[offset]
            offset += 1

            // byte范围 -128-127
            if (modelLen < 0 || bytes.size - offset < modelLen) return null
            val model: String
            if (modelLen > 0) {
                val modelBytes = ByteArray(modelLen.toInt())
                bytes.copyInto(modelBytes, 0, offset, offset + modelLen)
                offset += modelLen
                model = String(modelBytes)
            } else {
                model = ""
            }
            val errCodeLen = bytes[offset]
            offset += 1
            if (errCodeLen < 0 || bytes.size - offset < errCodeLen) return null
            var errCode = 0
            if (errCodeLen > 0) {
                val errCodeBytes = ByteArray(errCodeLen.toInt())
                bytes.copyInto(errCodeBytes, 0, offset, offset + errCodeLen)
                // The bytes are copied into a zero-filled buffer of at least 8 bytes so that
                // getLong always has a full long to read. For example, the bytes [0x05, 0x01]
                // become 05 01 00 00 00 00 00 00, which reads as 261 in little-endian order.
                var byteLength: Byte = 8
                if (errCodeLen >= 8) {
                    byteLength = errCodeLen
                }
                val paddingBytes = ByteArray(byteLength.toInt()) { 0 }
                var dataIndex = 0
                for (i in 0 until errCodeLen) {
                    if (i < byteLength) {
                        paddingBytes[dataIndex] = errCodeBytes[i]
                        dataIndex++
                    }
                }
                val buffer = java.nio.ByteBuffer.wrap(paddingBytes)
                buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN)
                // getLong reads only the first 8 bytes, and toInt keeps the low 32 bits of that
                // long.
                val tempErrCode = buffer.long.toInt()

                Logger.logError("TAG", "bytes:${bytes[0]},tempErrCode:${tempErrCode}")
                errCode = tempErrCode
                offset += errCodeLen
            }
            var errValue: Int? = null
            // errValue is optional. If no bytes remain, or its length byte is 0 or too large for
            // what is left, it stays null.
            if (bytes.size > offset) {
                val errValueLen = bytes[offset]
                offset++
                if (errValueLen > 0 && bytes.size - offset >= errValueLen) {
                    val errValueBytes = ByteArray(errValueLen.toInt())
                    bytes.copyInto(errValueBytes, 0, offset, offset + errValueLen)
                    var byteLength: Byte = 8
                    if (errValueLen >= 8) {
                        byteLength = errValueLen
                    }
                    val paddingBytes = ByteArray(byteLength.toInt()) { 0 }

                    var dataIndex = 0
                    for (i in 0 until errValueLen) {
                        if (i < byteLength) {
                            paddingBytes[dataIndex] = errValueBytes[i]
                            dataIndex++
                        }
                    }
                    val buffer = java.nio.ByteBuffer.wrap(paddingBytes)
                    buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    val tempErrValue = buffer.long.toInt()

                    Logger.logError("TAG", "bytes:${bytes[0]},tempErrValue:${tempErrValue}")
                    errValue = tempErrValue
                }
            }
            // Every decoded bean is marked as scan type 1 and as unsuccessful.
            return AddScanDevBean(model, iotId, 1, false, errCode, errValue)
        }
    }
}
