/*
 * Carries one tip amount and its default flag through an Android Parcel as two ints.
 */
package com.dorrifen.sdk.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Model for a single tip amount option.
 */
data class Property(val amount: Int, val is_default: Boolean) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(amount)
        // The boolean is stored as 1 or 0; createFromParcel reads the fields back in the same
        // order and treats any nonzero int as true.
        dest.writeInt(if (is_default) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<Property> {
        override fun createFromParcel(parcel: Parcel): Property {
            return Property(
                parcel.readInt(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Property?> {
            return arrayOfNulls(size)
        }
    }

}
