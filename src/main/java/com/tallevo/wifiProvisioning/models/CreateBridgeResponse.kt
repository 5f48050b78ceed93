/*
 * Holds a bridge-creation response that Gson fills from the JSON keys, and lets it pass through an
 * Android Parcel. writeToParcel writes the four strings in field order, and CREATOR reads them
 * back in that same order, so the two must change together.
 */
package com.tallevo.wifiProvisioning.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CreateBridgeResponse(
  @SerializedName("bridgeID") val bridgeID: String,
  @SerializedName("bridgeAuthToken") val bridgeAuthToken: String,
  @SerializedName("wifiMacAddress") val wifiMacAddress: String,
  @SerializedName("bridgeWifiKey") val bridgeWifiKey: String?
) : Parcelable {

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(bridgeID)
    parcel.writeString(bridgeAuthToken)
    parcel.writeString(wifiMacAddress)
    parcel.writeString(bridgeWifiKey)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<CreateBridgeResponse> {
    override fun createFromParcel(parcel: Parcel): CreateBridgeResponse {
      // The first three reads use !!, so a null in any of them throws; only bridgeWifiKey may come
      // back null.
      return CreateBridgeResponse(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()
      )
    }

    override fun newArray(size: Int): Array<CreateBridgeResponse?> {
      return arrayOfNulls(size)
    }
  }
}
