/*
 * Describes one module of a controller and converts it to and from a text form in which numbers
 * are lowercase hex, fields are comma-separated and modules are separated by '|'.
 * getParamByModules writes that form. getModuleBeansByParam reads it back and, when mid is
 * non-empty, fills param and panel from Business lookups rather than from the text.
 * getControllerParamByModules writes a shorter addr,port form. The Parcelable part carries only
 * the constructor properties, in an order that writeToParcel and Creator share.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

import com.lorrotor.homgar.api.Business

import text.StringKey
import app.text.TextManager

data class ModuleBean(
    var MID: String = "",
    var addr: Int = 1,
    var pCode: Int = 0,
    var titleStyle: Int = 2,
    var style: Int = 0,
    var background: String = "",
    var transparency: Int = 50,
    var rgb: String = "333333",
    var param: String = "",
    var panel: DevicePanel? = null
) : Parcelable {
    /**
     * Modules marked virtual are left out of both joined strings built in the companion.
     */
    var isVirtual: Boolean = false
    // The same MID as the Kotlin callers read it (bean.mid).
    var mid: String get() = MID; set(value) { MID = value }
    var isLocalePic: Boolean = false
    /**
     * lcdIcon is read only by linkedSensor, and port only by toControllerParam. Neither of them,
     * nor the other body properties, goes into the Parcel.
     */
    var lcdIcon: Int = 0
    var port: Int = 1
    var isSelect: Boolean = false
    var filePath: String = ""

    /**
     * Returns the fourth comma field of param, so "a,b,c,1F" gives "1F". It gives "00" when param
     * is empty or has fewer than four fields.
     */
    val weatherSensorWarningParam: String
        get() {
            if (param.isNotEmpty()) {
                val data = param.split(",")
                if (data.size > 3) {
                    return data[3]
                }
            }
            return "00"
        }

    /**
     * Always returns the DEVICE_BAT_NONE text, whatever the module's fields hold; titleStyleStr
     * below does the same.
     */
    val iconStr: String
        get() = TextManager.get(StringKey.DEVICE_BAT_NONE)

    /**
     * A new LinkedSensor is built from addr and lcdIcon on every read.
     */
    val linkedSensor: LinkedSensor
        get() = LinkedSensor(addr, lcdIcon)

    val titleStyleStr: String
        get() = TextManager.get(StringKey.DEVICE_BAT_NONE)

    /**
     * Emits addr and port in hex, so addr 26 with port 1 gives "1a,1".
     */
    fun toControllerParam(): String {
        val sb = StringBuilder()
        sb.append(addr.toString(16))
        sb.append(',')
        sb.append(port.toString(16))
        return sb.toString()
    }

    // Hex fields, comma-separated: addr,pCode,titleStyle,style,rgb,transparency,background
    fun toParam(): String {
        // Numbers are written without padding, while rgb and background are copied as they are.
        // With defaults and addr 10 this gives "a,0,2,0,333333,32,": transparency 50 becomes "32",
        // and an empty background leaves a trailing comma.
        val sb = StringBuilder()
        sb.append(addr.toString(16))
        sb.append(',')
        sb.append(pCode.toString(16))
        sb.append(',')
        sb.append(titleStyle.toString(16))
        sb.append(',')
        sb.append(style.toString(16))
        sb.append(',')
        sb.append(rgb)
        sb.append(',')
        sb.append(transparency.toString(16))
        sb.append(',')
        sb.append(background)
        return sb.toString()
    }

    /**
     * Extends toParam with isLocalePic and filePath as labelled text; getModuleBeansByParam
     * ignores those extra fields.
     */
    fun string(): String {
        return "${toParam()},isLocalePic:$isLocalePic,filePath:${filePath}"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ModuleBean> = Creator()

        /**
         * Joins toParam of each non-virtual module with '|' and no leading separator. An empty
         * list, or one in which every module is virtual, gives "".
         */
        fun getParamByModules(modules: ArrayList<ModuleBean>): String {
            var controllerParam = ""
            val size = modules.size
            for (i in 0 until size) {
                val bean = modules[i]
                if (!bean.isVirtual) {
                    if (controllerParam.isNotEmpty()) {
                        controllerParam += '|'
                    }
                    controllerParam += bean.toParam()
                }
            }
            return controllerParam
        }

        /**
         * Its entries have two fields, so getModuleBeansByParam would skip them all, since it
         * needs at least seven.
         */
        fun getControllerParamByModules(modules: ArrayList<ModuleBean>): String {
            var controllerParam = ""
            val size = modules.size
            for (i in 0 until size) {
                val bean = modules[i]
                if (!bean.isVirtual) {
                    if (controllerParam.isNotEmpty()) {
                        controllerParam += '|'
                    }
                    controllerParam += bean.toControllerParam()
                }
            }
            return controllerParam
        }

        /**
         * Fields beyond the seventh are ignored. The param of each result comes from the
         * sub-device lookup, not from the text.
         */
        fun getModuleBeansByParam(mid: String, param: String?): ArrayList<ModuleBean> {
            val moduleList = ArrayList<ModuleBean>()
            if (param == null || param.isEmpty()) {
                return moduleList
            }
            val moduleParam = param.split("|")
            for (modParam in moduleParam) {
                val subParam = modParam.split(",")
                // Entries with fewer than seven fields, including empty ones from "||", are
                // dropped silently.
                if (subParam.size < 7) {
                    continue
                }
                try {
                    val addr = subParam[0].toInt(16)
                    val pCode = subParam[1].toInt(16)
                    val titleStyle = subParam[2].toInt(16)
                    val style = subParam[3].toInt(16)
                    val rgb = subParam[4]
                    val transparency = subParam[5].toInt(16)
                    val background = subParam[6]
                    var subParamStr = ""
                    var panel: DevicePanel? = null
                    // With an empty mid no lookups happen, so param stays "" and panel stays null.
                    if (mid.isNotEmpty()) {
                        // If no sub-device matches mid and addr, param stays "".
                        Business.getSubDevice(mid, addr)?.let {
                            subParamStr = it.param
                        }
                        panel = Business.getSubDevicePanel(
                            Business.getDeviceList(),
                            mid, addr, 1, 0
                        )
                    }
                    // port, lcdIcon, isVirtual and the other body properties keep their defaults
                    // here.
                    val mode = ModuleBean(
                        mid, addr, pCode, titleStyle, style,
                        background, transparency, rgb, subParamStr, panel
                    )
                    moduleList.add(mode)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }

            }
            return moduleList
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A bean rebuilt by Creator gets default values for isVirtual, isLocalePic, lcdIcon, port,
     * isSelect and filePath, because they are not written. The write order must match the read
     * order in Creator.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(MID)
        out.writeInt(addr)
        out.writeInt(pCode)
        out.writeInt(titleStyle)
        out.writeInt(style)
        out.writeString(background)
        out.writeInt(transparency)
        out.writeString(rgb)
        out.writeString(param)
        out.writeParcelable(panel, flags)
    }

    class Creator : Parcelable.Creator<ModuleBean> {
        override fun createFromParcel(parcel: Parcel): ModuleBean {
            // The !! reads hold because MID, background, rgb and param are non-null properties
            // written as strings.
            return ModuleBean(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readParcelable(DevicePanel::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<ModuleBean?> {
            return arrayOfNulls(size)
        }
    }
}
