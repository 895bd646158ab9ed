/*
 * Converts linked sensors between address/icon pairs and hex param strings, and builds them from
 * module lists. Each sensor encodes as two hex characters of address and two of icon, and a list
 * encodes as those blocks joined. The V2 and V7 variants rewrite particular entries. Address 1,
 * the default, is treated as no link and encodes to an empty string. The virtual flag lives only
 * in memory: it drives the V2 and V7 encoders but is neither parceled nor encoded directly.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class LinkedSensor(
    var addr: Int = 1,
    var icon: Int = 0,
) : Parcelable {
    /**
     * Declared outside the constructor, so it is excluded from equals, hashCode, copy and the
     * parcel; the module converters set it.
     */
    var isVirtual: Boolean = false

    fun getParam(): String {
        return getParamByLinkedSensor(this)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<LinkedSensor> {
            override fun createFromParcel(parcel: Parcel): LinkedSensor {
                return LinkedSensor(parcel.readInt(), parcel.readInt())
            }

            override fun newArray(size: Int): Array<LinkedSensor?> {
                return arrayOfNulls(size)
            }
        }

        // A param is four hex characters: two for the address, two for the icon
        fun getLinkedSensorByParam(param: String): LinkedSensor? {
            if (param.length != 4) {
                return null
            }
            try {
                val linkedSensor = LinkedSensor()
                // A parse failure returns null instead of throwing, and the list decoder drops
                // those nulls.
                linkedSensor.addr = param.substring(0, 2).toInt(16)
                linkedSensor.icon = param.substring(2, 4).toInt(16)
                return linkedSensor
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                return null
            }
        }

        fun getLinkedSensorsByModules(modules: ArrayList<ModuleBean>): ArrayList<LinkedSensor> {
            val linkedSensors = arrayListOf<LinkedSensor>()
            for (i in modules.indices) {
                val module = modules[i]
                if (module.addr != 1) {
                    // The module's lcdIcon becomes the sensor icon, and the module's virtual flag
                    // is carried over.
                    val linkedSensor = LinkedSensor(module.addr, module.lcdIcon)
                    if (module.isVirtual) {
                        linkedSensor.isVirtual = true
                    }
                    linkedSensors.add(linkedSensor)
                }
            }
            return linkedSensors
        }

        fun getLinkedSensorsByParam(param: String): ArrayList<LinkedSensor> {
            val linkedSensors = arrayListOf<LinkedSensor>()
            // A trailing partial block is ignored and unparseable blocks are skipped, so "0a05x"
            // gives one sensor with address 10 and icon 5.
            val count = param.length / 4
            for (i in 0 until count) {
                val linkedParam = param.substring(i * 4, (i + 1) * 4)
                val linkedSensor = getLinkedSensorByParam(linkedParam)
                if (linkedSensor != null) {
                    linkedSensors.add(linkedSensor)
                }
            }
            return linkedSensors
        }

        fun getParamByLinkedSensor(linkedSensor: LinkedSensor): String {
            var params = ""
            if (linkedSensor.addr != 1) {
                val addrStr = linkedSensor.addr.toString(16)
                // Unlike the controller encoder, address 0 gets no special case and the icon is
                // always appended. Two-digit padding keeps four characters only for values 0 to
                // 255.
                params += if (addrStr.length == 1) "0$addrStr" else addrStr
                val iconStr = linkedSensor.icon.toString(16)
                params += if (iconStr.length == 1) "0$iconStr" else iconStr
            }
            return params
        }

        fun getParamByLinkedSensors(linkedSensors: ArrayList<LinkedSensor>): String {
            var params = ""
            for (i in linkedSensors.indices) {
                if (linkedSensors[i].addr != 1) {
                    params += linkedSensors[i].getParam()
                }
            }
            return params
        }

        // The first non-virtual sensor is always encoded with icon 02
        fun getParamByV2LinkedSensors(linkedSensors: ArrayList<LinkedSensor>): String {
            var params = ""
            for (i in linkedSensors.indices) {
                val linkedSensor = linkedSensors[i]
                var param = ""
                // Only index 0, when not virtual, has its icon replaced by 02; later entries use
                // the normal encoding. So [0x10 icon 5, 0x11 icon 7] gives "10021107". An index-0
                // entry at address 1 still encodes here, as "0102".
                param = if (!linkedSensor.isVirtual && i == 0) {
                    var addrHex = linkedSensor.addr.toString(16)
                    if (addrHex.length == 1) {
                        addrHex = "0$addrHex"
                    }
                    "${addrHex}02"
                } else linkedSensor.getParam()
                params += param
            }
            return params
        }

        // Virtual sensors at addresses up to 4 are encoded as "0000"
        fun getParamByV7LinkedSensors(linkedSensors: ArrayList<LinkedSensor>): String {
            var params = ""
            for (i in linkedSensors.indices) {
                val linkedSensor = linkedSensors[i]
                if (linkedSensor.addr != 1) {
                    // The test also covers address 0, so a virtual sensor at address 3 gives
                    // "0000", while a non-virtual one with icon 1 gives "0301".
                    if (linkedSensor.addr <= 4) {
                        params += if (linkedSensor.isVirtual) "0000" else linkedSensor.getParam()
                    } else {
                        params += linkedSensor.getParam()
                    }
                }
            }
            return params
        }

        //v2Linked的LinkedSensor封装
        fun getV2LinkedSensorsByModules(modules: ArrayList<ModuleBean>): ArrayList<LinkedSensor> {
            val linkedSensors = arrayListOf<LinkedSensor>()
            for (i in modules.indices) {
                val module = modules[i]
                if (module.addr != 1) {
                    val linkedSensor = LinkedSensor(module.addr, module.lcdIcon)
                    // Address 0 is forced to icon 0 and marked virtual, so the plain encoder
                    // writes "0000" for it.
                    if (linkedSensor.addr == 0) {
                        linkedSensor.icon = 0
                        linkedSensor.isVirtual = true
                    }
                    if (module.isVirtual) {
                        linkedSensor.isVirtual = true
                    }
                    linkedSensors.add(linkedSensor)
                }
            }
            return linkedSensors
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(addr)
        parcel.writeInt(icon)
    }

    override fun describeContents(): Int {
        return 0
    }
}
