/*
 * Identifies a calendar report by one of three keys so it can be passed between Android components
 * as a Parcelable. Each subclass writes its fields to the parcel in a fixed order. Its secondary
 * constructor, reached through its CREATOR, reads them back in that same order. Strings that come
 * back null from the parcel become empty strings, so the non-null properties always receive a
 * value.
 */
package com.fenmemex.mobilecore.homescreen.calendar

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * Turns a null read into "" because the constructors below take non-null String.
 */
internal fun Parcel.readStringOrEmpty(): String = this.readString() ?: ""

sealed class CalendarParams : Parcelable {
    data class Ids(val reportId: String, val feedaggregation: Int? = null) : CalendarParams() {
        /**
         * The read order must match writeToParcel: the string first, then the boxed value.
         * readValue returns null for a null that was written, and `as? Int` gives null for
         * anything that is not an Int.
         */
        constructor(parcel: Parcel) : this(
            parcel.readStringOrEmpty(),
            parcel.readValue(Int::class.java.classLoader) as? Int
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(reportId)
            // writeValue is used instead of writeInt so that a null feedaggregation survives the
            // round trip.
            parcel.writeValue(feedaggregation)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<Ids> {
            override fun createFromParcel(parcel: Parcel): Ids {
                return Ids(parcel)
            }

            override fun newArray(size: Int): Array<Ids?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Ref(val ref: String) : CalendarParams() {
        constructor(parcel: Parcel) : this(parcel.readStringOrEmpty())

        /**
         * Percent-encodes ref so it can sit inside a URL query value; it is recomputed on every
         * access.
         */
        val encoded: String
            get() = Uri.encode(ref)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(ref)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<Ref> {
            override fun createFromParcel(parcel: Parcel): Ref {
                return Ref(parcel)
            }

            override fun newArray(size: Int): Array<Ref?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class UUID(val uuid: String) : CalendarParams() {
        constructor(parcel: Parcel) : this(parcel.readStringOrEmpty())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(uuid)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<UUID> {
            override fun createFromParcel(parcel: Parcel): UUID {
                return UUID(parcel)
            }

            override fun newArray(size: Int): Array<UUID?> {
                return arrayOfNulls(size)
            }
        }
    }
}
