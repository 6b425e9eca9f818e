/*
 * Models the states of a calendar report: refreshing, an error with a message, loaded report data,
 * or QARNeeded with an optional report id. Only Data is Parcelable; writeToParcel writes its
 * fields, and the Parcel constructor reads them back through the CREATOR companion.
 */
package com.fenmemex.mobilecore.homescreen.calendar

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

sealed class CalendarReportData {
    object Refreshing : CalendarReportData()
    data class Error(val msg: String) : CalendarReportData()

    data class Data(
        val dateOnlyFormatParse: String, val dateTimeFormatParse: String, val dateFormat: String,
        val params: CalendarParams,
        val date: Date,
        val period: CalendarPageViewModel.TimePeriod,
        val title: String,
        val footer: String,
        val reportId: Int = 0,
        val qarSuffix: String
    ) : CalendarReportData(), Parcelable {
        /**
         * Reads fields in exactly the order writeToParcel writes them, so any change on one side
         * must be mirrored on the other or values shift into the wrong fields.
         */
        constructor(parcel: Parcel) : this(
            parcel.readStringOrEmpty(),
            parcel.readStringOrEmpty(),
            parcel.readStringOrEmpty(),
            parcel.readParcelable<CalendarParams>(CalendarParams::class.java.classLoader)!!,
            Date(parcel.readLong()),
            CalendarPageViewModel.TimePeriod.values()[parcel.readInt()],
            parcel.readStringOrEmpty(),
            parcel.readStringOrEmpty(),
            parcel.readInt(),
            parcel.readStringOrEmpty()
        )

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(dateOnlyFormatParse)
            parcel.writeString(dateTimeFormatParse)
            parcel.writeString(dateFormat)
            parcel.writeParcelable(params, 0)
            parcel.writeLong(date.time)
            parcel.writeInt(period.ordinal)
            parcel.writeString(title)
            parcel.writeString(footer)
            parcel.writeInt(reportId)
            parcel.writeString(qarSuffix)
        }

        /**
         * Declared for the base type, but it always builds Data.
         */
        companion object CREATOR : Parcelable.Creator<CalendarReportData> {
            override fun createFromParcel(parcel: Parcel): CalendarReportData = Data(parcel)

            override fun newArray(size: Int): Array<CalendarReportData?> = arrayOfNulls(size)
        }
    }

    data class QARNeeded(
        val reportId: String?
    ) : CalendarReportData()
}
