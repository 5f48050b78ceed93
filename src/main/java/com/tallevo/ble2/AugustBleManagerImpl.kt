/*
 * Wraps the Nordic BleManager so it can connect to a device whose GATT layout matches one of
 * several candidate UUID sets, and send its incoming data to a single DataCallback. setUUIDs must
 * be called before service discovery, because isRequiredServiceSupported reads the lateinit uuids.
 * That method fills pairs with the characteristics of the first set found in full, and records
 * both the gatt and the chosen set. initialize then walks pairs, setting write types and
 * subscribing to incoming characteristics. read, write and setMtu each queue one request and pass
 * its result to the caller's callback.
 */
package com.tallevo.ble2

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.tallevo.ble2.ServiceUUID.ServiceType
import com.tallevo.ble2.callbacks.DataCallback
import com.tallevo.ble2.callbacks.MtuCallback
import com.tallevo.ble2.callbacks.ReadCallback
import com.tallevo.ble2.callbacks.WriteCallback
import java.util.NoSuchElementException
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.BleManagerCallbacks
import no.nordicsemi.android.ble.callback.DataReceivedCallback

internal class AugustBleManagerImpl(context: Context) : BleManager(context) {

    private var dataCallback: DataCallback? = null

    /**
     * Holds the characteristic for each service pair of the chosen UUID set.
     * isRequiredServiceSupported fills it, initialize reads it, and onServicesInvalidated clears
     * it.
     */
    private val pairs: MutableMap<ServiceUUID.ServicePair, BluetoothGattCharacteristic> = mutableMapOf()

    private var bluetoothGatt: BluetoothGatt? = null

    /**
     * Accessing this before setUUIDs is called throws, so it must be set before discovery runs.
     */
    private lateinit var uuids: Array<ServiceUUID>

    /**
     * Assigned only when a set matches, so getServices throws until then.
     */
    private lateinit var uuid: ServiceUUID

    override fun getGattCallback(): BleManagerGattCallback = GattCallback()

    private inner class GattCallback : BleManagerGattCallback() {
        override fun initialize() {
            super.initialize()
            pairs.forEach {
                when (it.key.serviceType) {
                    ServiceType.WRITE -> {
                        it.value.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    }
                    ServiceType.READ -> {
                        // The lambda captures the map entry, so dataCallback learns which pair the
                        // bytes came from.
                        val callback = DataReceivedCallback { _, data ->
                            dataCallback?.onReadDate(it.key, data.value)
                        }

                        // Notification and indication are both registered and enabled with the
                        // same callback, so data from either kind of update reaches dataCallback.
                        setNotificationCallback(it.value).with(callback)
                        setIndicationCallback(it.value).with(callback)
                        enableNotifications(it.value).enqueue()
                        enableIndications(it.value).enqueue()
                    }
                    // Secure writes use WRITE_TYPE_DEFAULT, which waits for an acknowledgement,
                    // unlike the no-response writes used for the other write types.
                    ServiceType.SECURE_WRITE -> {
                        it.value.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    }
                    ServiceType.SECURE_READ -> {
                        val callback = DataReceivedCallback { _, data ->
                            dataCallback?.onSecurityReadDate(it.key, data.value)
                        }

                        setNotificationCallback(it.value).with(callback)
                        setIndicationCallback(it.value).with(callback)
                        enableNotifications(it.value).enqueue()
                        enableIndications(it.value).enqueue()


                    }
                    ServiceType.OTA_COMM -> {
                        val callback = DataReceivedCallback { _, data ->
                            dataCallback?.onOtaComm(it.key, data.value)
                        }

                        setNotificationCallback(it.value).with(callback)
                        setIndicationCallback(it.value).with(callback)
                        enableNotifications(it.value).enqueue()
                        enableIndications(it.value).enqueue()

                        // The OTA command characteristic is both subscribed to and written to
                        // without response.
                        it.value.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    }
                    ServiceType.OTA_DATA -> {
                        val callback = DataReceivedCallback { _, data ->
                            dataCallback?.onOtaData(it.key, data.value)
                        }

                        setNotificationCallback(it.value).with(callback)
                        setIndicationCallback(it.value).with(callback)
                        enableNotifications(it.value).enqueue()
                        enableIndications(it.value).enqueue()

                        it.value.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    }
                    else -> {
                    }
                }
            }
        }

        // Picks the first UUID set whose service pairs are all found on the device.
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            var result = false

            // Sets are tried in array order, and pairs is cleared each time so a partial match
            // from an earlier set does not carry over. A missing service or characteristic makes
            // first throw NoSuchElementException, which moves on to the next set. For example, if
            // set A's second service is absent, pairs is emptied and set B is tried; if B matches
            // in full, uuid becomes B.
            for (ar in uuids) {
                pairs.clear()
                try {
                    ar.servicePairs.forEach { servicePair ->
                        val characteristic = gatt.services.first {
                            it.uuid == servicePair.service
                        }.characteristics.first {
                            it.uuid == servicePair.characteristic
                        }

                        pairs[servicePair] = characteristic
                    }

                    // A set with no service pairs leaves pairs empty, so it is never accepted.
                    if (pairs.isNotEmpty()){
                        result = true
                        uuid = ar
                        break
                    }
                } catch (e: NoSuchElementException) {
                } 
            }

            // The gatt is stored even when no set matched, and read and write look up
            // characteristics through it.
            bluetoothGatt = gatt

            return result
        }

        override fun onDeviceDisconnected() {
        }

        // The characteristics found for the old link are no longer valid.
        override fun onServicesInvalidated() {
            pairs.clear()
        }
    }

    fun setDataCallback(dataCallback: DataCallback) {
        this.dataCallback = dataCallback
    }

    fun setUUIDs(uuids: Array<ServiceUUID>) {
        this.uuids = uuids
    }


    fun read(servicePair: ServiceUUID.ServicePair, readCallback: ReadCallback) {
        // The lookup goes through the stored gatt rather than pairs, so any pair on the device can
        // be addressed. A missing service makes first throw, while a missing characteristic, or no
        // gatt, yields null. The received bytes are decoded as a string from offset 0.
        val characteristic = bluetoothGatt?.services?.first {
            it.uuid == servicePair.service
        }?.characteristics?.firstOrNull {
            it.uuid == servicePair.characteristic
        }

        readCharacteristic(characteristic).with { _, data ->
            readCallback.onData(data.getStringValue(0))
        }.enqueue()
    }

    /**
     * Uses the same lookup as read. onSent is called from the request's completion callback.
     */
    fun write(servicePair: ServiceUUID.ServicePair, txPacket: ByteArray, writeCallback: WriteCallback) {
        val characteristic = bluetoothGatt?.services?.first {
            it.uuid == servicePair.service
        }?.characteristics?.firstOrNull {
            it.uuid == servicePair.characteristic
        }

        writeCharacteristic(characteristic, txPacket).with { _, _ ->
            writeCallback.onSent()
        }.enqueue()
    }

    fun getServices(): ServiceUUID {
        return uuid
    }

    /**
     * mtuCallback receives the MTU value returned by the request.
     */
    fun setMtu(mtu: Int, mtuCallback: MtuCallback) {
        requestMtu(mtu)
            .with { _, value ->
                mtuCallback.onMtu(value)
            }.enqueue()
    }
}
