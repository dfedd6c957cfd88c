/*
 * Sends a tips record through an Android Parcel as an id, then a length-prefixed list of amount
 * options, then a state, and rebuilds it in that same order.
 */
package com.dorrifen.sdk.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Model for Tips.
 */
data class Tips(
    val id: Int,
    val properties: ArrayList<Property>,
    val state: Int
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        // The count prefix tells createFromParcel how many inline Property entries to read before
        // the state.
        dest.writeInt(properties.size)
        properties.forEach { p -> p.writeToParcel(dest, flags) }
        dest.writeInt(state)
    }

    companion object CREATOR : Parcelable.Creator<Tips> {
        override fun createFromParcel(parcel: Parcel): Tips {
            val id = parcel.readInt()
            val size = parcel.readInt()
            val properties = ArrayList<Property>(size)
            repeat(size) {
                properties.add(Property.CREATOR.createFromParcel(parcel))
            }
            // With two options the parcel holds id, 2, four ints, then state.
            val state = parcel.readInt()
            return Tips(id, properties, state)
        }

        override fun newArray(size: Int): Array<Tips?> {
            return arrayOfNulls(size)
        }
    }

}
