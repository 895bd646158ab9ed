/*
 * Collects the permission, radio state and network settings of one Wi-Fi device adding session,
 * together with the per-device scan results. It parcels all of this, including the extra state
 * held outside the constructor. Scan results are merged in by iotId, and the record is later
 * serialized through toString into a report message.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable
import com.lorrotor.homgar.api.Business
import com.google.gson.Gson
import app.text.Logger

// Record of a Wi-Fi device adding session; toString() builds the JSON of an UpdateBean from it.
data class AddWifiDevBean(
    val UID: String,
    val os: String = "a",
    val type: Int = 0,
    val locationPerm: Boolean,
    var isWIFIOn: Boolean,
    val wifiName: String,
    val wifiPwd: String,
    val blePerm: Boolean,
    var isBleOn: Boolean,
    val groupCode: String,
    var addModelCode: Int = 0,
    // 扫描时长
    var scanDuration: Int = 0,
    // 是否成功
    var isSuc:Int = 0,
) : Parcelable {

    private val TAG = "AddWifiDevBean"

    /**
     * This flag is not a constructor parameter, so it survives parceling only through the extra
     * write and read after the constructor fields.
     */
    var isSend: Boolean = false

    val scanDevBeans: ArrayList<AddScanDevBean> = arrayListOf()

    /**
     * Keeps at most one entry per iotId. A bean with a known iotId replaces the old entry in
     * place, keeping its position, and any other bean is appended.
     */
    fun updateAddScanDevs(scanDevBean: AddScanDevBean) {
        var index = -1
        for ((i, bean) in scanDevBeans.withIndex()) {
            if (bean.iotId == scanDevBean.iotId) {
                index = i
                break
            }
        }
        if (index == -1) {
            scanDevBeans.add(scanDevBean)
        } else {
            scanDevBeans.set(index, scanDevBean)
        }
    }

    /**
     * The read order must match writeToParcel field for field, or every later value shifts.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    ) {
        // This runs after the property initializers, so scanDevBeans already exists when it is
        // filled here.
        isSend = parcel.readInt() != 0
        parcel.readTypedList(scanDevBeans, AddScanDevBean.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(UID)
        parcel.writeString(os)
        parcel.writeInt(type)
        parcel.writeInt(if (locationPerm) 1 else 0)
        parcel.writeInt(if (isWIFIOn) 1 else 0)
        parcel.writeString(wifiName)
        parcel.writeString(wifiPwd)
        parcel.writeInt(if (blePerm) 1 else 0)
        parcel.writeInt(if (isBleOn) 1 else 0)
        parcel.writeString(groupCode)
        parcel.writeInt(addModelCode)
        parcel.writeInt(scanDuration)
        parcel.writeInt(isSuc)
        parcel.writeInt(if (isSend) 1 else 0)
        parcel.writeTypedList(scanDevBeans)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The device list becomes "[{..},{..}]", or "[]" when no beans are present. The message
     * carries the password as "wifiName-$[password]", where "$[" is literal text rather than a
     * template.
     */
    override fun toString(): String {
        var param = "["
        scanDevBeans.forEachIndexed { i, bean ->
            param += bean.toParam()
            if (i != scanDevBeans.size - 1) {
                param += ","
            }
        }
        param += "]"
        val content = "AddWiFiDev,$os,$type,${if (locationPerm) 1 else 0},${if (isWIFIOn) 1 else 0},$wifiName-$[$wifiPwd],${
            if (blePerm) {
                1
            } else {
                0
            }
        },${if (isBleOn) 1 else 0},$groupCode,$addModelCode,$param,$scanDuration,$isSuc"

        // the Wi-Fi password is masked in what goes to the log
        val logContent = content.replace("-$[$wifiPwd],", "-$[***],")
        // Only the masked text is written to the log; the returned JSON keeps the real password.
        Logger.logError(TAG, logContent)
        val areaUrlCode = Business.areaUrlCode.toInt()
        // The sender id comes from Business.UID with a "U" prefix, not from this bean's UID field.
        return Gson().toJson(
            UpdateBean(
                "U${Business.UID}",
                areaUrlCode = areaUrlCode,
                msg = content
            )
        ).also {
            Logger.logError(
                TAG,
                Gson().toJson(UpdateBean("U${Business.UID}", areaUrlCode = areaUrlCode, msg = logContent))
            )
        }
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<AddWifiDevBean> {
        override fun createFromParcel(parcel: Parcel): AddWifiDevBean {
            return AddWifiDevBean(parcel)
        }

        override fun newArray(size: Int): Array<AddWifiDevBean?> {
            return arrayOfNulls(size)
        }
    }
}
