/*
 * Converts linked controllers between address/port pairs and a compact hex param string, and
 * builds them from module lists. Each controller encodes to four hex characters, and a list
 * encodes as those blocks joined in order. Decoding walks the string in four-character blocks.
 * Address 1, the default, is treated as no link: module conversion and encoding both skip it.
 * Parceling writes and reads the address and then the port, so isVirtual is not carried across.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class LinkedController(
    var addr: Int = 1,
    var port: Int = 1,

    ) : Parcelable {
    /**
     * Declared outside the constructor, so it is left out of equals, hashCode, copy and the
     * parcel.
     */
    var isVirtual: Boolean = false

    fun getParam(): String {
        return getParamByLinkedController(this)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<LinkedController> {
            override fun createFromParcel(parcel: Parcel): LinkedController {
                // Reads in the same order that writeToParcel writes: address first, then port.
                return LinkedController(parcel.readInt(), parcel.readInt())
            }

            override fun newArray(size: Int): Array<LinkedController?> {
                return arrayOfNulls(size)
            }
        }

        // A param is four hex characters: two for the address, two for the port
        fun getLinkedControllerByParam(param: String): LinkedController? {
            if (param.length != 4) {
                return null
            }
            try {
                val linkedController = LinkedController()
                linkedController.addr = param.substring(0, 2).toInt(16)
                linkedController.port = param.substring(2, 4).toInt(16)
                return linkedController
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                return null
            }
        }

        fun getLinkedControllersByModules(modules: ArrayList<ModuleBean>): ArrayList<LinkedController> {
            val linkedControllers = arrayListOf<LinkedController>()
            for (i in modules.indices) {
                val module = modules[i]
                // Modules at address 1 are dropped, and isVirtual is not copied from the module.
                if (module.addr != 1) {
                    linkedControllers.add(LinkedController(module.addr, module.port))
                }
            }
            return linkedControllers
        }

        fun getLinkedControllersByParam(param: String): ArrayList<LinkedController> {
            val linkedControllers = arrayListOf<LinkedController>()
            // Integer division drops a trailing partial block, and blocks that fail to parse are
            // skipped. So "0203zz" yields one controller with address 2 and port 3.
            val count = param.length / 4
            for (i in 0 until count) {
                val linkedParam = param.substring(i * 4, (i + 1) * 4)
                val linkedController = getLinkedControllerByParam(linkedParam)
                if (linkedController != null) {
                    linkedControllers.add(linkedController)
                }
            }
            return linkedControllers
        }

        fun getParamByLinkedController(linkedController: LinkedController): String {
            var params = ""
            if (linkedController.addr != 1) {
                val addrStr = linkedController.addr.toString(16)
                // Padding only reaches two characters, so the four-character block holds for
                // values 0 to 255. For example, address 0x12 with port 3 gives "1203".
                params += if (addrStr.length == 1) "0$addrStr" else addrStr
                if (linkedController.addr != 0) {
                    val portStr = linkedController.port.toString(16)
                    params += if (portStr.length == 1) "0$portStr" else portStr
                } else {
                    // Address 0 always pairs with port "00", whatever the port, so address 0 with
                    // port 5 gives "0000".
                    params += "00"
                }
            }
            return params
        }

        fun getParamByLinkedControllers(linkedControllers: ArrayList<LinkedController>): String {
            var params = ""
            for (i in linkedControllers.indices) {
                if (linkedControllers[i].addr != 1) {
                    params += linkedControllers[i].getParam()
                }
            }
            return params
        }
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(addr)
        parcel.writeInt(port)
    }

    override fun describeContents(): Int {
        return 0
    }
}
