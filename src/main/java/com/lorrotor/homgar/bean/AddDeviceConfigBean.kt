/*
 * Holds the setup for adding a device (model codes, the ordered steps, serial number, group code
 * and a comma-separated list of further model codes) and carries it between Android components as
 * a Parcelable. The two computed properties re-parse otherModelCode into integers on every read
 * and keep nothing cached. writeToParcel and CREATOR must handle the fields in the same order, and
 * each step is handed to AddDeviceStep's own writer and creator.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class AddDeviceConfigBean(
    val modelCode: Int,
    val model: String,
    val displayModel: String?,
    val steps: ArrayList<AddDeviceStep>,
    var sn: String?,
    val groupCode: String?,//此字段可能为空
    val otherModelCode: String?
) : Parcelable {
    /**
     * Parses otherModelCode and adds modelCode at the front only when the list lacks it: modelCode
     * 5 with "7,x,9" gives [5,7,9], with "x" logged and skipped, while "7,5" stays [7,5].
     */
    val allModelCodes: Array<Int>
        get() {
            return ArrayList<Int>().apply {
                otherModelCode?.let { str ->
                    if (str.isNotEmpty()) {
                        // Entries are not trimmed, so "7, 9" yields only 7 because " 9" throws
                        // NumberFormatException.
                        ArrayList(str.split(",")).forEach { strCode ->
                            try {
                                add(strCode.toInt())
                            } catch (e: NumberFormatException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
                if (!contains(modelCode)) {
                    add(0, modelCode)
                }
            }.toTypedArray()
        }
    /**
     * Same parsing as allModelCodes but without modelCode, so a null or empty otherModelCode gives
     * an empty array.
     */
    val otherModelCodes: Array<Int>
        get() {
            return ArrayList<Int>().apply {
                otherModelCode?.let { str ->
                    if (str.isNotEmpty()) {
                        ArrayList(str.split(",")).forEach { strCode ->
                            try {
                                add(strCode.toInt())
                            } catch (e: NumberFormatException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }.toTypedArray()
        }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeInt(modelCode)
            writeString(model)
            writeString(displayModel)
            // the step count precedes the steps so the creator knows how many to read
            writeInt(steps.size)
            steps.forEach { it.writeToParcel(dest, flags) }
            writeString(sn)
            writeString(groupCode)
            writeString(otherModelCode)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AddDeviceConfigBean> {
            override fun createFromParcel(source: Parcel): AddDeviceConfigBean {
                return source.run {
                    // Kotlin evaluates the arguments left to right, so the reads follow the order
                    // of writeToParcel; model uses !! because the constructor requires a non-null
                    // value.
                    AddDeviceConfigBean(
                        readInt(),
                        readString()!!,
                        readString(),
                        ArrayList<AddDeviceStep>().apply {
                            // The count is read once before looping, which consumes the int
                            // written ahead of the steps.
                            repeat(readInt()) {
                                add(AddDeviceStep.CREATOR.createFromParcel(source))
                            }
                        },
                        readString(),
                        readString(),
                        readString(),
                    )
                }
            }

            // Returns an all-null array of the requested size for the framework to fill.
            override fun newArray(size: Int): Array<AddDeviceConfigBean?> = Array(size) { null }
        }
    }
}
