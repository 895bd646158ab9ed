/*
 * Holds a room's ids and its devices as one comma-separated string, which getDeviceIds parses into
 * IDBean entries each time it is called. Each piece is a gateway MID, optionally followed by a
 * sub-device part and then a port. With "-" separators the middle part is a numeric address that
 * Business resolves to a sid. With "#" it is the sid itself and addr is -1. Room parcels its four
 * strings in order, and only devices may be null.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import app.dialog.CommonUtils
import app.text.Logger
import com.lorrotor.homgar.api.Business

/**
 * 某个房间内的设备列表
 */
data class Room(
    var hid: String = "",
    var rid: String,
    var roomName: String,
    var devices: String?
) : Parcelable {

    /**
     * 获取设备的ID
     */
    fun getDeviceIds(): ArrayList<IDBean> {
        if (devices.isNullOrEmpty()) {
            return ArrayList()
        }
        val split = devices?.split(",") ?: ArrayList()
        val list = ArrayList<IDBean>()
        // The divider is chosen once for the whole string, so in "A-1,B#s" every piece splits on
        // "-" and "B#s" becomes a main device whose MID is "B#s".
        val idDivider = if (devices?.contains("-") == true) "-" else "#"
        // An empty piece, as in "A,,B", splits to one empty part and yields a main-device entry
        // with an empty MID.
        for (s in split) {
            // limit = 3 leaves the rest in the last part, so "M#s#2#x" gives port text "2#x",
            // which fails toInt and drops that entry.
            val split1 = s.split(idDivider, ignoreCase = false, limit = 3)
            try {
                val idBean = IDBean()
                when (split1.size) {
                    1 -> {
                        idBean.MID = split1[0]
                        idBean.type = IDBean.TYPE_MAIN_DEVICE
                    }

                    2 -> {
                        idBean.MID = split1[0]
                        if (idDivider == "-") {
                            // For example, "M-3" gives addr 3 and the sid of gateway M's
                            // sub-device at address 3, or "" if Business finds none.
                            idBean.addr = split1[1].toInt()
                            idBean.sid = Business.getSubDevice(idBean.MID, idBean.addr)?.sid ?: ""
                        } else {
                            idBean.addr = -1
                            idBean.sid = split1[1]
                        }
                        idBean.type = IDBean.TYPE_SUB_DEVICE
                    }

                    3 -> {
                        idBean.MID = split1[0]
                        if (idDivider == "-") {
                            idBean.addr = split1[1].toInt()
                            idBean.sid = Business.getSubDevice(idBean.MID, idBean.addr)?.sid ?: ""
                        } else {
                            idBean.addr = -1
                            idBean.sid = split1[1]
                        }
                        idBean.port = split1[2].toInt()
                        idBean.type = IDBean.TYPE_SUB_PORT
                    }
                }
                list.add(idBean)
            } catch (e: NumberFormatException) {
                // Only the bad piece is skipped; entries already added and the later pieces are
                // still returned.
                CommonUtils.logNumberFormatError(e, Logger.instance, "NumberFormatException")
            }
        }
        return list
    }

    class IDBean {
        companion object {
            /**
             * 主设备
             */
            const val TYPE_MAIN_DEVICE = 0

            /**
             * 子设备
             */
            const val TYPE_SUB_DEVICE = 1

            /**
             * 子设备的端口
             */
            const val TYPE_SUB_PORT = 2
        }

        var type: Int = 0
        @JvmField var MID: String = ""//网关设备 MID
        // The same gateway MID as the callers read it (panelId.mid, panelId.mID).
        var mid: String get() = MID; set(value) { MID = value }
        var mID: String get() = MID; set(value) { MID = value }
        var addr: Int = 1//子设备地址
        var port: Int = 1//子设备端口号
        var sid: String = "" // 子设备 sid

        /**
         * Always joins with "#", even for pieces parsed with "-", so "M-3-2" prints as MID#sid#2
         * and the address is not shown.
         */
        override fun toString(): String {
            return when (type) {
                TYPE_SUB_DEVICE -> "$MID#$sid"
                TYPE_SUB_PORT -> "$MID#$sid#$port"
                TYPE_MAIN_DEVICE -> MID
                else -> MID
            }.toString()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(hid)
        writeString(rid)
        writeString(roomName)
        writeString(devices)
    }

    class Creator : Parcelable.Creator<Room> {
        /**
         * The first three fields are non-null Strings, so writeToParcel never writes a null for
         * them and the !! reads hold.
         */
        override fun createFromParcel(parcel: Parcel): Room {
            return Room(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Room?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Room> = Creator()
    }
}
