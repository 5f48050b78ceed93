/*
 * Makes a calibration asset Parcelable by hand. writeToParcel writes image and then
 * instructionText, and CREATOR reads them back in that same order.
 */
package com.tallevo.model.data.lock

import android.os.Parcel
import android.os.Parcelable

/**
 * One calibration screen's asset: its image URL and instruction text.
 */
data class CalibrationAssetsModel(
    val image: String?,
    val instructionText: String?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(image)
        parcel.writeString(instructionText)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CalibrationAssetsModel> = object : Parcelable.Creator<CalibrationAssetsModel> {
            // The first read is image and the second is instructionText, which mirrors the write
            // order. Reordering either side would swap the two values.
            override fun createFromParcel(parcel: Parcel): CalibrationAssetsModel =
                CalibrationAssetsModel(parcel.readString(), parcel.readString())

            override fun newArray(size: Int): Array<CalibrationAssetsModel?> = arrayOfNulls(size)
        }
    }
}
