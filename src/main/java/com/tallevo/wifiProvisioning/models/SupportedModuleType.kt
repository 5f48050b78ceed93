package com.tallevo.wifiProvisioning.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Module Type is the enumeration of modules that are part of the lock hardware.
 * These represent Bluetooth, Zigbee, Zwave and Wifi
 */
enum class SupportedModuleType : Parcelable {
  /**
   * No module supported on this type of lock or lock module
   */
  MODULE_TYPE_NONE,

  /**
   * Supported Z-wave Module type integrated into the lock.
   */
  MODULE_TYPE_ZWAVE,

  /**
   * Zigbee module type.
   * Supported Zigbee Module type integrated into the lock.
   */
  ZigbeeModule,

  /**
   * BLE module type,
   * Supported Bluetooth Low Energy Module type integrated into the lock.
   */
  BLEModule,

  /**
   * Unsupported module type
   */
  SupportedModuleUnknown,

  /**
   * Represents a wifi module type
   */
  MODULE_TYPE_WIFI,

  /**
   * Represents an integrated wifi module, these locks do not have a separate wifi module
   */
  MODULE_TYPE_INTEGRATED_WIFI;

  override fun describeContents(): Int {
    return 0
  }

  /**
   * Written by name, not ordinal, so reordering constants keeps parcels readable, but renaming a
   * constant breaks reading parcels that hold the old name.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(name)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<SupportedModuleType> =
      object : Parcelable.Creator<SupportedModuleType> {
        override fun createFromParcel(source: Parcel): SupportedModuleType {
          // valueOf throws for a name that matches no constant.
          return valueOf(source.readString()!!)
        }

        override fun newArray(size: Int): Array<SupportedModuleType?> {
          return arrayOfNulls<SupportedModuleType>(size)
        }
      }
  }
}
