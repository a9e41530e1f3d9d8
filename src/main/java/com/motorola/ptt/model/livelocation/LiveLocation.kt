/*
 * Holds one location fix with its update time, duration and session number, and passes it between
 * components as a Parcelable built through CREATOR.
 */
package com.motorola.ptt.model.livelocation

import android.os.Parcel
import android.os.Parcelable

data class LiveLocation(
    var latitude: Double,
    var longitude: Double,
    var lastUpdated: Long,
    var duration: Int,
    var sessionNumber: String?
) : Parcelable {
    /**
     * Being declared in the body, this id is left out of equals, hashCode, copy and toString and
     * is not parcelled, so a rebuilt copy has it null.
     */
    var liveLocationId: Long? = null

    constructor(parcel: Parcel) : this(
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readString()
    )

    /**
     * Write order must match the parcel constructor's read order: two doubles, a long, an int, the
     * string.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeLong(lastUpdated)
        parcel.writeInt(duration)
        parcel.writeString(sessionNumber)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LiveLocation> = object : Parcelable.Creator<LiveLocation> {
            override fun createFromParcel(parcel: Parcel): LiveLocation {
                return LiveLocation(parcel)
            }

            override fun newArray(size: Int): Array<LiveLocation?> {
                return arrayOfNulls(size)
            }
        }
    }
}
