/*
 * Describes one step of the add-device flow and flattens it to a Parcel in a fixed field order.
 * The nested checkbox, branch and tip objects use their own writers and creators. The optional
 * branch and tip each get a 0/1 marker int first, so the reader knows whether to call the nested
 * creator.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class AddDeviceStep(
    val step: Int,
    val title: String,
    val content: String,
    val group: Int,
    val checkbox: StepCheckbox,
    val image: String,
    val flag: String,
    val branch: StepBranch?,
    val next: Boolean,
    val hasCustomParam: Boolean,
    val customParam: String?,
    val tip: StepTip?,//步骤提示
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeInt(step)
            writeString(title)
            writeString(content)
            writeInt(group)
            // The checkbox is non-null, so it is written without a marker and the creator reads it
            // unconditionally.
            checkbox.writeToParcel(dest, flags)
            writeString(image)
            writeString(flag)
            // A 0 marker means no branch data follows, and 1 means StepBranch's fields come next;
            // the reader must check this same int.
            if (branch == null) {
                writeInt(0)
            } else {
                writeInt(1)
                branch.writeToParcel(dest, flags)
            }
            // Booleans are stored as 1/0 ints, and the creator treats any nonzero value as true.
            writeInt(if (next) 1 else 0)
            writeInt(if (hasCustomParam) 1 else 0)
            writeString(customParam)
            if (tip == null) {
                writeInt(0)
            } else {
                writeInt(1)
                tip.writeToParcel(dest, flags)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AddDeviceStep> {
            override fun createFromParcel(source: Parcel): AddDeviceStep {
                return source.run {
                    // The arguments are read in declaration order to mirror writeToParcel; title,
                    // content, image and flag use !!, so a null string there throws.
                    AddDeviceStep(
                        readInt(),
                        readString()!!,
                        readString()!!,
                        readInt(),
                        StepCheckbox.CREATOR.createFromParcel(source),
                        readString()!!,
                        readString()!!,
                        if (readInt() == 0) null else StepBranch.CREATOR.createFromParcel(source),
                        readInt() != 0,
                        readInt() != 0,
                        readString(),
                        if (readInt() == 0) null else StepTip.CREATOR.createFromParcel(source)
                    )
                }
            }

            // Supplies an all-null array of the given size as Parcelable.Creator requires.
            override fun newArray(size: Int): Array<AddDeviceStep?> = Array(size) { null }
        }
    }
}
