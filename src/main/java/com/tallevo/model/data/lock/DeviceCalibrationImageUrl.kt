/*
 * Holds one optional calibration asset model per calibration step for a device. Gson fills it from
 * JSON, and it passes between Android components as a Parcelable. writeToParcel emits each of the
 * fourteen properties in declaration order as an int flag, followed by the nested model's own data
 * when present. Creator.createFromParcel reads them back in that order into the constructor. The
 * two methods share no state but are bound by that order, so adding, removing or reordering a
 * property means changing both together.
 */
package com.tallevo.model.data.lock

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class DeviceCalibrationImageUrl(
    val calibrationStart: CalibrationAssetsModel?,
    val calibrationDoorsenseStart: CalibrationAssetsModel?,
    val calibrationFlipupHandle: CalibrationAssetsModel?,
    val calibrationClockwiseMax: CalibrationAssetsModel?,
    val calibrationTurnCounterClockwiseMax: CalibrationAssetsModel?,
    val calibrationClosedLocked: CalibrationAssetsModel?,
    val calibrationClosedUnlocked: CalibrationAssetsModel?,
    val calibrationWideOpenUnlocked: CalibrationAssetsModel?,
    val calibrationClosed: CalibrationAssetsModel?,
    val calibrationUnlatched: CalibrationAssetsModel?,
    val calibrationAjarUnlocked: CalibrationAssetsModel?,
    val calibrationOpen: CalibrationAssetsModel?,
    @SerializedName(value = "motorOperationTests") val calibrationMotorOperationTest: CalibrationAssetsModel?,
    @SerializedName(value = "calibrationComplete") val calibrationComplete: CalibrationAssetsModel?
) : Parcelable {

    /**
     * Each null property costs exactly one int. For example, if only calibrationStart and
     * calibrationComplete are set, the parcel holds 1, the start model, twelve 0 ints, then 1 and
     * the complete model.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (calibrationStart == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The nested model writes into the same parcel right after its flag. Its own
            // writeToParcel and CREATOR must therefore consume the same bytes, or every later
            // field here is read misaligned.
            calibrationStart.writeToParcel(parcel, flags)
        }
        if (calibrationDoorsenseStart == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            calibrationDoorsenseStart.writeToParcel(parcel, flags)
        }
        if (calibrationFlipupHandle == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            calibrationFlipupHandle.writeToParcel(parcel, flags)
        }
        if (calibrationClockwiseMax == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            calibrationClockwiseMax.writeToParcel(parcel, flags)
        }
        if (calibrationTurnCounterClockwiseMax == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            calibrationTurnCounterClockwiseMax.writeToParcel(parcel, flags)
        }
        if (calibrationClosedLocked == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            calibrationClosedLocked.writeToParcel(parcel, flags)
        }
        if (calibrationClosedUnlocked == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            calibrationClosedUnlocked.writeToParcel(parcel, flags)
        }
        if (calibrationWideOpenUnlocked == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            calibrationWideOpenUnlocked.writeToParcel(parcel, flags)
        }
        if (calibrationClosed == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            calibrationClosed.writeToParcel(parcel, flags)
        }
        if (calibrationUnlatched == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            calibrationUnlatched.writeToParcel(parcel, flags)
        }
        if (calibrationAjarUnlocked == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            calibrationAjarUnlocked.writeToParcel(parcel, flags)
        }
        if (calibrationOpen == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            calibrationOpen.writeToParcel(parcel, flags)
        }
        if (calibrationMotorOperationTest == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            calibrationMotorOperationTest.writeToParcel(parcel, flags)
        }
        // This is the last block. A new property must be written after it and read at the matching
        // position in Creator.createFromParcel.
        if (calibrationComplete == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            calibrationComplete.writeToParcel(parcel, flags)
        }
    }

    /**
     * Zero declares that no file descriptors are among the parcelled contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Rebuilds an instance by reading the parcel positionally. The arguments follow the
     * constructor order, which must match the write order in writeToParcel.
     */
    class Creator : Parcelable.Creator<DeviceCalibrationImageUrl> {
        // Each field is preceded by a presence flag: 0 means null
        override fun createFromParcel(parcel: Parcel): DeviceCalibrationImageUrl {
            // Kotlin evaluates arguments left to right, so each flag is read just before its
            // model. Any nonzero flag counts as present, though writeToParcel only writes 1.
            return DeviceCalibrationImageUrl(
                if (parcel.readInt() == 0) null else CalibrationAssetsModel.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else CalibrationAssetsModel.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else CalibrationAssetsModel.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else CalibrationAssetsModel.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else CalibrationAssetsModel.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else CalibrationAssetsModel.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else CalibrationAssetsModel.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else CalibrationAssetsModel.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else CalibrationAssetsModel.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else CalibrationAssetsModel.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else CalibrationAssetsModel.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else CalibrationAssetsModel.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else CalibrationAssetsModel.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else CalibrationAssetsModel.CREATOR.createFromParcel(parcel))
        }

        /**
         * Supplies an all-null array of the requested size for parcelled arrays of this type.
         */
        override fun newArray(size: Int): Array<DeviceCalibrationImageUrl?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DeviceCalibrationImageUrl> = Creator()
    }
}
