/*
 * Pairs a 1-based slot position with the device panel assigned to it, or null for an empty slot,
 * and parcels both.
 */
package com.lorrotor.homgar.bean

import android.os.Parcel
import android.os.Parcelable

data class ControlCenterSubPanel (
    var position: Int = 0,
    var panel: DevicePanel?
) : Parcelable {
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(position)
            // writeParcelable also handles a null panel.
            out.writeParcelable(panel, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ControlCenterSubPanel> = object : Parcelable.Creator<ControlCenterSubPanel> {
                override fun createFromParcel(`in`: Parcel): ControlCenterSubPanel {
                    // Reads the position and then the panel, matching the write order, with this
                    // class's loader used to resolve DevicePanel.
                    return ControlCenterSubPanel(`in`.readInt(), `in`.readParcelable<DevicePanel>(ControlCenterSubPanel::class.java.classLoader))
                }

                override fun newArray(size: Int): Array<ControlCenterSubPanel?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
