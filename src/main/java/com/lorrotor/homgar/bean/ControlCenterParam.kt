/*
 * Holds a control center's bound sensor address plus nine controller slots and nine sensor slots,
 * parsed from a comma-separated hex string and written back into it. getControlCenterParam splits
 * the string, decodes each slot, resolves it to a panel through Business.getSubDevicePanel, and
 * stores the raw string in mParam. getParam later overwrites only the leading hex characters of
 * the first three sections from the current fields, so it relies on mParam holding that parsed
 * string. Parcel writing and reading walk the same fixed field order, including mParam.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business

data class ControlCenterParam(
    var boundSensorAddr: Int,
    var linkedControllerPanels: ArrayList<ControlCenterSubPanel>,
    var linkedSensorPanels: ArrayList<ControlCenterSubPanel>,
    var controllerPanels: ArrayList<ControlCenterSubPanel>,
    var sensorPanels: ArrayList<ControlCenterSubPanel>
) : Parcelable {
    /**
     * Raw string this object was parsed from; getParam keeps everything after the overwritten
     * prefixes of sections 0 to 2, and any later sections, unchanged.
     */
    private var mParam = ""

    /**
     * Order must match createFromParcel: the address, then each list as its size followed by its
     * items, in this list order, and finally the raw param string.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(boundSensorAddr)

        out.writeInt(linkedControllerPanels.size)
        linkedControllerPanels.forEach {
            it.writeToParcel(out, flags)
        }

        out.writeInt(linkedSensorPanels.size)
        linkedSensorPanels.forEach {
            it.writeToParcel(out, flags)
        }

        out.writeInt(controllerPanels.size)
        controllerPanels.forEach {
            it.writeToParcel(out, flags)
        }

        out.writeInt(sensorPanels.size)
        sensorPanels.forEach {
            it.writeToParcel(out, flags)
        }

        // mParam is not a constructor property, so data class copy and equals ignore it; writing
        // it here is what carries it across a parcel.
        out.writeString(mParam)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ControlCenterParam> = object : Parcelable.Creator<ControlCenterParam> {
            override fun createFromParcel(`in`: Parcel): ControlCenterParam {
                val boundSensorAddr = `in`.readInt()
                val linkedControllerPanels = ArrayList<ControlCenterSubPanel>().apply {
                    // List(n) runs its builder in index order, so each list consumes exactly the
                    // items written for it before the next size is read.
                    List(`in`.readInt()) {
                        ControlCenterSubPanel.CREATOR.createFromParcel(`in`)
                    }.forEach {
                        add(it)
                    }
                }

                val linkedSensorPanels = ArrayList<ControlCenterSubPanel>().apply {
                    List(`in`.readInt()) {
                        ControlCenterSubPanel.CREATOR.createFromParcel(`in`)
                    }.forEach {
                        add(it)
                    }
                }

                val controllerPanels = ArrayList<ControlCenterSubPanel>().apply {
                    List(`in`.readInt()) {
                        ControlCenterSubPanel.CREATOR.createFromParcel(`in`)
                    }.forEach {
                        add(it)
                    }
                }

                val sensorPanels = ArrayList<ControlCenterSubPanel>().apply {
                    List(`in`.readInt()) {
                        ControlCenterSubPanel.CREATOR.createFromParcel(`in`)
                    }.forEach {
                        add(it)
                    }
                }

                // A null string from the parcel falls back to empty.
                val param = `in`.readString() ?: ""
                // mParam is set after construction because the constructor cannot take it.
                return ControlCenterParam(boundSensorAddr, linkedControllerPanels, linkedSensorPanels, controllerPanels, sensorPanels).also {
                    it.mParam = param
                }
            }

            override fun newArray(size: Int): Array<ControlCenterParam?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Parses a comma-separated param string: section 0 starts with the bound sensor address,
         * section 1 holds 9 controller slots (address + port, 2 hex chars each),
         * section 2 holds 9 sensor slots (address, 2 hex chars each).
         */
        fun getControlCenterParam(MID: String, param: String): ControlCenterParam? {
            // 58 is the shortest valid input: 2 + 36 + 18 hex characters plus two commas.
            if (param.isEmpty() || param.length < 58) {
                return null
            }
            val params = param.split(",")
            // Section 1 needs 9 slots × 4 hex characters = 36, and section 2 needs 9 × 2 = 18.
            if (params.size < 3 || params[0].length < 2 || params[1].length < 36 || params[2].length < 18) {
                return null
            }

            // Only the first two hex characters count; a value outside 0..40 or an unparsable pair
            // becomes 0, e.g. "1f" gives 31 and "ff" (255) gives 0.
            val boundSensorAddr = try {
                params[0].substring(0, 2).toInt(16).let {
                    if (it < 0 || it > 40) {
                        0
                    } else {
                        it
                    }
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                0
            }

            val linkedControllerPanels = ArrayList<ControlCenterSubPanel>()
            val controllerPanels = ArrayList<ControlCenterSubPanel>()
            // Slot i reads characters 4i..4i+4 of section 1, e.g. i = 2 with "0a03" gives class 10
            // and port 3.
            for (index in 0 until 9) {
                val subPanel = ControlCenterSubPanel(
                    position = index + 1,
                    panel = null
                )
                var panelCls: Int
                var panelPort: Int
                try {
                    panelCls = params[1].substring(index * 4, index * 4 + 2).toInt(16)
                    panelPort = params[1].substring(index * 4 + 2, index * 4 + 4).toInt(16)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    panelCls = 0
                    panelPort = 0
                }
                // A lookup is attempted only for class 1..40 with a positive port; a panel that is
                // found also goes into the linked list.
                if (panelCls in 1..40 && panelPort > 0) {
                    Business.getSubDevicePanel(Business.deviceList, MID, panelCls, panelPort, 1)?.let {
                        subPanel.panel = it
                        linkedControllerPanels.add(subPanel)
                    }
                }
                // Every slot is added, so controllerPanels always holds 9 entries at positions
                // 1..9, with a null panel when the slot is empty or unresolved; the copy is a
                // separate object that shares the same panel.
                controllerPanels.add(subPanel.copy())
            }

            val linkedSensorPanels = ArrayList<ControlCenterSubPanel>()
            val sensorPanels = ArrayList<ControlCenterSubPanel>()
            for (index in 0 until 9) {
                val subPanel = ControlCenterSubPanel(
                    position = index + 1,
                    panel = null
                )
                var panelCls: Int
                try {
                    panelCls = params[2].substring(index * 2, index * 2 + 2).toInt(16)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    panelCls = 0
                }
                // Sensor slots carry no port, so the lookup always uses port 1.
                if (panelCls in 1..40) {
                    Business.getSubDevicePanel(Business.deviceList, MID, panelCls, 1, 1)?.let {
                        subPanel.panel = it
                        linkedSensorPanels.add(subPanel)
                    }
                }
                // As with controllers, sensorPanels always gets all 9 slots as copies.
                sensorPanels.add(subPanel.copy())
            }

            return ControlCenterParam(
                boundSensorAddr = boundSensorAddr,
                linkedControllerPanels = linkedControllerPanels,
                linkedSensorPanels = linkedSensorPanels,
                controllerPanels = controllerPanels,
                sensorPanels = sensorPanels
            ).also {
                it.mParam = param
            }
        }
    }

    /**
     * Rebuilds the param string from the current fields, padding each value to two lowercase hex
     * digits, e.g. 5 becomes "05" and 26 becomes "1a".
     */
    fun getParam(): String {
        val param = ArrayList(mParam.split(","))
        val boundSensorAddrHex = if (boundSensorAddr < 16) {
            "0" + boundSensorAddr.toString(16)
        } else {
            boundSensorAddr.toString(16)
        }
        // Only the first two characters of section 0 are replaced; the rest of that section is
        // kept.
        param[0] = boundSensorAddrHex + param[0].substring(2, param[0].length)

        var ref = ""
        // Each controller slot becomes address followed by port, so an empty slot writes "0000".
        for (index in 0 until controllerPanels.size) {
            val panel = controllerPanels[index].panel
            val addr: Int
            val port: Int
            if (panel != null) {
                addr = panel.addr
                port = panel.port
            } else {
                port = 0
                addr = 0
            }
            val addrHex = if (addr < 16) {
                "0" + addr.toString(16)
            } else {
                addr.toString(16)
            }
            val portHex = if (port < 16) {
                "0" + port.toString(16)
            } else {
                port.toString(16)
            }
            ref = ref + addrHex + portHex
        }
        // The encoded slots replace the first 36 characters of section 1.
        param[1] = ref + param[1].substring(36, param[1].length)

        ref = ""
        // Each sensor slot writes only its address, so an empty slot writes "00".
        for (index in 0 until sensorPanels.size) {
            val panel = sensorPanels[index].panel
            val addr = if (panel != null) panel.addr else 0
            val addrHex = if (addr < 16) {
                "0" + addr.toString(16)
            } else {
                addr.toString(16)
            }
            ref += addrHex
        }
        // The encoded slots replace the first 18 characters of section 2.
        param[2] = ref + param[2].substring(18, param[2].length)

        ref = ""
        // Rejoins every section, including any beyond the third, with commas and no trailing
        // separator.
        for (index in 0 until param.size) {
            ref += param[index]
            if (index != param.size - 1) {
                ref += ','
            }
        }
        return ref
    }
}
