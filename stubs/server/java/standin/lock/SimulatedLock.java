// STAND-IN for the lock hardware (a Bluetooth LE smart lock), which can't be had here. It sits under
// Android's Bluetooth GATT as Robolectric shadows it: when the app's Nordic BleManager calls
// connectGatt on the lock's device, this lock answers the connection, offers its GATT services and
// reads each packet written to its write characteristics, replying by notification in the plain
// JSON packet format of the shared AugustLockProtocol stand-in. It keeps its state for the run:
// bolt position (and the angle of the thumb-turn: 90 degrees locked, 30 unlocked, in 1/100 degree),
// battery, event log (with an unread mark), credentials (PINs by slot), offline
// (handshake) keys by slot, clock, time zone and firmware version; settings by name and Unity
// index, door sense (magnetometer calibration), master PIN, fingerprint slots, and a firmware
// update in progress (the OTA characteristics carry raw bytes and answer {"status",...}), a smart
// module (Z-Wave: joined to its hub or not) and the Wi-Fi network it was given. Out of range it fails every
// connection the way Android reports a peripheral that never answers (status 133).
package standin.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tallevo.ble2.ServiceUUID;
import com.tallevo.ble2.proto.AugustLockProtocol;
import com.tallevo.util.Data;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SimulatedLock {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final int GATT_ERROR = 133;

    private final String address;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final Map<Integer, String> offlineKeys = new HashMap<>();
    private final Map<Integer, String> pins = new HashMap<>();
    private final List<JSONObject> eventLog = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private int unreadEvents;
    private String lockState = "Locked";
    private String firmwareVersion = "2.1.7";
    private double battery = 0.87;
    private long clockOffsetSeconds;
    private JSONObject timeZone;
    private boolean inRange = true;
    private final Map<String, Integer> parameters = new HashMap<>();
    private final Map<String, Integer> unityParameters = new HashMap<>();
    private final Map<Integer, JSONObject> schedules = new HashMap<>();
    private final Map<Integer, String> fingerprints = new HashMap<>();
    private boolean doorSense = true;
    private int autoLockSeconds = 120;
    private String moduleType = "MODULE_TYPE_NONE";
    private boolean moduleJoined;
    private String wifiNetwork;
    private boolean homeKitAdvertising = true;
    private java.util.function.Consumer<String> internet;
    private JSONObject magnetometer;
    private BluetoothGattCharacteristic revision;

    // The firmware update: its OTA state, the image's version and body length, and what came so far.
    private int otaState;
    private int[] otaVersion;
    private int otaBodyLength;
    private final java.io.ByteArrayOutputStream otaBody = new java.io.ByteArrayOutputStream();
    private final java.util.zip.CRC32 otaCrc = new java.util.zip.CRC32();
    private boolean otaSigned;
    private boolean garbleNextChunk;

    // Per connection: the authorization and the staged keycode.
    private String permission;
    private byte[] nonce;
    private String pendingKey;
    private String stagedPin;
    private JSONObject stagedSchedule;
    private String stagedMasterCode;
    private final Map<Integer, String> stagedFingerprints = new HashMap<>();

    public SimulatedLock(String address) {
        this.address = address;
    }

    /** Puts the lock within radio range of the phone: the app's connections to it reach it from now on. */
    public SimulatedLock install(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        return this;
    }

    /** A smart module fitted in the lock, e.g. "MODULE_TYPE_ZWAVE". */
    public synchronized SimulatedLock withModule(String type) {
        moduleType = type;
        return this;
    }

    public synchronized boolean moduleJoined() { return moduleJoined; }

    /** The home Wi-Fi reaches the internet: a Wi-Fi module that joins it reports to its cloud by serial number. */
    public synchronized SimulatedLock withInternet(java.util.function.Consumer<String> cloud) {
        internet = cloud;
        return this;
    }

    private String moduleSerial() { return "WM" + address.replace(":", ""); }

    public synchronized String wifiNetwork() { return wifiNetwork; }

    public synchronized boolean homeKitAdvertising() { return homeKitAdvertising; }

    public synchronized SimulatedLock withOfflineKey(int slot, String hexKey) {
        offlineKeys.put(slot, hexKey);
        return this;
    }

    public synchronized void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /**
     * The lock advertises itself: a phone scanning for locks sees it with its lock id (in the
     * service data of the lock service) and the signal strength.
     */
    public SimulatedLock advertise(Context context, String lockId, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        byte[] id = lockId.getBytes(StandardCharsets.UTF_8);
        java.nio.ByteBuffer record = java.nio.ByteBuffer.allocate(3 + 18 + 18 + id.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06); // flags
        record.put((byte) 17).put((byte) 0x07).put(uuidBytes(ServiceUUID.Companion.getLOCK_SERVICE())); // service
        record.put((byte) (17 + id.length)).put((byte) 0x21).put(uuidBytes(ServiceUUID.Companion.getLOCK_SERVICE())).put(id);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(
                adapter.getRemoteDevice(address), android.bluetooth.le.ScanRecord.parseFromBytes(record.array()), rssi, System.nanoTime()));
        return this;
    }

    private static byte[] uuidBytes(UUID uuid) {
        return java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
    }

    /** Someone turns the thumb-turn by hand: the bolt moves and the lock logs it. */
    public synchronized void turnByHand(String newState) {
        lockState = newState;
        logEvent(newState.equals("Locked") ? "manual_lock" : "manual_unlock");
    }

    public synchronized String lockState() { return lockState; }

    public synchronized Map<Integer, String> pins() { return new HashMap<>(pins); }

    public synchronized Map<Integer, String> offlineKeys() { return new HashMap<>(offlineKeys); }

    public synchronized long clock() { return System.currentTimeMillis() / 1000 + clockOffsetSeconds; }

    public synchronized JSONObject timeZone() { return timeZone; }

    public synchronized int unreadEvents() { return unreadEvents; }

    public synchronized Map<Integer, JSONObject> schedules() { return new HashMap<>(schedules); }

    public synchronized Map<Integer, String> fingerprints() { return new HashMap<>(fingerprints); }

    public synchronized Map<String, Integer> parameters() { return new HashMap<>(parameters); }

    public synchronized Map<String, Integer> unityParameters() { return new HashMap<>(unityParameters); }

    public synchronized boolean doorSense() { return doorSense; }

    public synchronized int autoLockSeconds() { return autoLockSeconds; }

    public synchronized JSONObject magnetometer() { return magnetometer; }

    public synchronized String installedFirmware() { return firmwareVersion; }

    /** Radio noise: the next firmware chunk reaches the lock with one bit flipped. */
    public synchronized void garbleNextFirmwareChunk() { garbleNextChunk = true; }

    /** The names of the commands the lock got, in order. */
    public synchronized List<String> received() { return new ArrayList<>(received); }

    // region Radio and GATT

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        if (!isInRange()) {
            radio.post(() -> app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        Map<UUID, BluetoothGattService> services = new HashMap<>();
        Map<UUID, BluetoothGattCharacteristic> replyTo = new HashMap<>();
        Map<ServiceUUID.ServiceType, BluetoothGattCharacteristic> byType = new HashMap<>();
        for (ServiceUUID.ServicePair pair : ServiceUUID.LOCK.getServicePairs()) {
            BluetoothGattService service = services.computeIfAbsent(pair.getService(),
                    uuid -> new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
            boolean ota = pair.getServiceType() == ServiceUUID.ServiceType.OTA_COMM
                    || pair.getServiceType() == ServiceUUID.ServiceType.OTA_DATA;
            boolean writable = pair.getServiceType() == ServiceUUID.ServiceType.WRITE
                    || pair.getServiceType() == ServiceUUID.ServiceType.SECURE_WRITE;
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(pair.getCharacteristic(),
                    writable ? BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            : BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | (ota ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0),
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (!writable) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                shadow.allowCharacteristicNotification(characteristic);
            }
            service.addCharacteristic(characteristic);
            byType.put(pair.getServiceType(), characteristic);
        }
        replyTo.put(byType.get(ServiceUUID.ServiceType.WRITE).getUuid(), byType.get(ServiceUUID.ServiceType.READ));
        replyTo.put(byType.get(ServiceUUID.ServiceType.SECURE_WRITE).getUuid(), byType.get(ServiceUUID.ServiceType.SECURE_READ));
        replyTo.put(byType.get(ServiceUUID.ServiceType.OTA_COMM).getUuid(), byType.get(ServiceUUID.ServiceType.OTA_COMM));
        replyTo.put(byType.get(ServiceUUID.ServiceType.OTA_DATA).getUuid(), byType.get(ServiceUUID.ServiceType.OTA_DATA));
        BluetoothGattCharacteristic otaData = byType.get(ServiceUUID.ServiceType.OTA_DATA);
        BluetoothGattCharacteristic otaComm = byType.get(ServiceUUID.ServiceType.OTA_COMM);

        BluetoothGattService deviceInfo = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        revision = new BluetoothGattCharacteristic(FIRMWARE_REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        revision.setValue(firmwareVersion().getBytes(StandardCharsets.UTF_8));
        deviceInfo.addCharacteristic(revision);
        services.put(DEVICE_INFO, deviceInfo);
        services.values().forEach(shadow::addDiscoverableService);

        synchronized (this) {
            permission = null;
            nonce = null;
            pendingKey = null;
            stagedPin = null;
            stagedSchedule = null;
            stagedMasterCode = null;
            stagedFingerprints.clear();
        }
        shadow.setGattCallback(new Link(app, replyTo, otaComm.getUuid(), otaData.getUuid()));
        radio.post(() -> shadow.notifyConnection(address));
    }

    private synchronized boolean isInRange() { return inRange; }

    private synchronized String firmwareVersion() { return firmwareVersion; }

    /** The lock's end of one GATT link: hands the app's callbacks on, and answers each written packet. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final Map<UUID, BluetoothGattCharacteristic> replyTo;
        private final UUID otaComm;
        private final UUID otaData;

        Link(BluetoothGattCallback app, Map<UUID, BluetoothGattCharacteristic> replyTo, UUID otaComm, UUID otaData) {
            this.app = app;
            this.replyTo = replyTo;
            this.otaComm = otaComm;
            this.otaData = otaData;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] packet = characteristic.getValue();
            app.onCharacteristicWrite(gatt, characteristic, status);
            BluetoothGattCharacteristic out = replyTo.get(characteristic.getUuid());
            if (out == null || packet == null) return;
            UUID uuid = characteristic.getUuid();
            JSONObject reply = uuid.equals(otaComm) || uuid.equals(otaData) ? ota(packet, uuid.equals(otaData)) : receive(packet);
            if (reply == null) return;
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            radio.post(() -> {
                out.setValue(bytes);
                app.onCharacteristicChanged(gatt, out, bytes);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            app.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            app.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            app.onServiceChanged(gatt);
        }
    }

    // endregion

    // region Commands

    /** Reads one command packet; returns the reply, or null for commands the lock does not answer. */
    private synchronized JSONObject receive(byte[] packet) {
        try {
            JSONObject command = AugustLockProtocol.parsePacket(packet);
            String name = command.getString("command");
            JSONObject args = command.optJSONObject("args");
            if (args == null) args = new JSONObject();
            received.add(name);
            JSONObject payload = handle(name, args);
            if (payload == null) return null;
            return new JSONObject()
                    .put("header", new JSONObject().put("magic", "Response").put("command", name))
                    .put("payload", payload);
        } catch (Exception e) {
            throw new IllegalStateException("Simulated lock cannot read packet", e);
        }
    }

    private JSONObject handle(String name, JSONObject args) throws Exception {
        switch (name) {
            case "SEC_OFFLINE_INIT": {
                String key = offlineKeys.get(args.optInt("slot", -1));
                if (key == null) return error("NO_KEY_IN_SLOT");
                nonce = new byte[16];
                new SecureRandom().nextBytes(nonce);
                pendingKey = key;
                return new JSONObject().put("nonce", Data.bytesToHex(nonce));
            }
            case "SEC_OFFLINE_PROOF": {
                if (nonce == null || pendingKey == null) return error("NO_CHALLENGE");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(Data.hexToBytes(pendingKey));
                digest.update(nonce);
                boolean valid = Data.bytesToHex(digest.digest()).equalsIgnoreCase(args.optString("proof"));
                nonce = null;
                pendingKey = null;
                if (!valid) return error("BAD_PROOF");
                permission = "Admin";
                return new JSONObject().put("permission", permission);
            }
            case AugustLockProtocol.COMMAND_SECURITY_TERMINATE:
            case AugustLockProtocol.COMMAND_SECURITY_TERMINATE_UNAUTHORIZED:
                permission = null;
                return null;
            default:
                break;
        }
        if (permission == null) return error("NOT_AUTHORIZED");
        switch (name) {
            case "NO_OP":
                return null;
            case "GET_LOCK_STATUS":
                return new JSONObject().put("lockState", lockState).put("doorState", "Closed")
                        .put("battery", battery);
            case "LOCK":
            case "UNLOCK":
            case "UNLATCH": {
                lockState = name.equals("LOCK") ? "Locked" : "Unlocked";
                logEvent(name.toLowerCase());
                return new JSONObject().put("result", name.equals("LOCK") ? "LOCKED" : "UNLOCKED");
            }
            case "GET_STATUS":
                if ("LOCK_EVENTS_UNREAD".equals(args.optString("name"))) {
                    return new JSONObject().put("value", unreadEvents);
                }
                if ("CURRENT_ANGLE".equals(args.optString("name"))) {
                    return new JSONObject().put("value", lockState.equals("Locked") ? 9000 : 3000);
                }
                return error("UNKNOWN_STATUS");
            case "GET_LOG": {
                if (unreadEvents == 0) return error("NO_UNREAD_EVENTS");
                JSONObject event = eventLog.get(eventLog.size() - unreadEvents);
                unreadEvents--;
                return new JSONObject(event.toString());
            }
            case "SET_CLOCK":
                clockOffsetSeconds = args.getLong("time") - System.currentTimeMillis() / 1000;
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "SET_TIMEZONE_OFFSET":
                timeZone = new JSONObject(args.toString());
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "SET_KEYCODE":
                stagedPin = args.isNull("pin") ? null : args.getString("pin");
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "SET_KEYCODE_SCHEDULE":
                stagedSchedule = new JSONObject(args.toString());
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "COMMIT_KEYCODE": {
                String pin = args.isNull("pin") ? null : args.getString("pin");
                if (pin == null || !pin.equals(stagedPin)) return error("CMD_KEYCODE_NOT_STAGED");
                pins.put(args.getInt("slot"), pin);
                if (stagedSchedule != null) schedules.put(args.getInt("slot"), stagedSchedule);
                else schedules.remove(args.getInt("slot"));
                stagedPin = null;
                stagedSchedule = null;
                return new JSONObject().put("error", "COMM_SUCCESS");
            }
            case "CLEAR_KEYCODE":
                pins.remove(args.getInt("slot"));
                schedules.remove(args.getInt("slot"));
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "GET_PARAMETER":
                if (!parameters.containsKey(args.getString("name"))) return error("UNKNOWN_PARAMETER");
                return new JSONObject().put("value", parameters.get(args.getString("name")));
            case "SET_PARAMETER":
                parameters.put(args.getString("name"), args.getInt("value"));
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "GET_UNITY_PARAMS": {
                String index = args.getJSONArray("indexes").getString(0);
                return new JSONObject().put("value", unityParameters.getOrDefault(index, 0));
            }
            case "SET_UNITY_PARAMS": {
                JSONObject params = args.getJSONObject("params");
                for (java.util.Iterator<String> it = params.keys(); it.hasNext(); ) {
                    String index = it.next();
                    unityParameters.put(index, params.getInt(index));
                }
                return new JSONObject().put("error", "COMM_SUCCESS");
            }
            case "CLEAR_ALL_KEYCODES":
                pins.clear();
                schedules.clear();
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "ZWAVE_COMMAND":
                if (!moduleType.equals("MODULE_TYPE_ZWAVE")) return error("NO_ZWAVE_MODULE");
                if (args.getInt("command") == 5) moduleJoined = false; // hard reset: the module leaves its network
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "DISABLE_HOMEKIT_ADVERTISING":
                homeKitAdvertising = false;
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "GET_MODULE_INFO":
                return new JSONObject().put("moduleType", moduleType)
                        .put("moduleStatus", moduleJoined ? "MODULE_STATUS_JOINED" : "MODULE_STATUS_NOT_JOINED");
            case "MODULE_ENROLL":
                // The module's hub is in inclusion mode: the module joins its network.
                moduleJoined = !moduleType.equals("MODULE_TYPE_NONE");
                return null;
            case "MODULE_UNENROLL":
                moduleJoined = false;
                return null;
            case "WIFI_SETUP":
                wifiNetwork = args.optString("ssid", null);
                return null;
            case "WIFI_CREDENTIALS":
                if (args.isNull("ssid") || args.optString("password", "").length() < 8) return error("INVALID_WIFI_CREDENTIALS");
                wifiNetwork = args.getString("ssid");
                if (moduleType.equals("MODULE_TYPE_WIFI") && internet != null) internet.accept(moduleSerial());
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "GET_MODULE_SERIAL":
                if (moduleType.equals("MODULE_TYPE_NONE")) return error("NO_MODULE");
                return new JSONObject().put("serial", moduleSerial());
            case "GET_AUTOLOCK":
                return new JSONObject().put("value", autoLockSeconds);
            case "SET_AUTOLOCK":
                autoLockSeconds = args.getInt("duration");
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "GET_DOOR_STATE":
                return new JSONObject().put("value", doorSense ? "Closed" : "Init");
            case "MAGNETOMETER_RESET":
                doorSense = false;
                magnetometer = new JSONObject();
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "MAGNETOMETER_UPDATE":
                if (magnetometer == null) return error("MAGNETOMETER_NOT_RESET");
                magnetometer.put(args.getString("doorState"), args.getString("lockState"));
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "MAGNETOMETER_COMMIT":
                if (magnetometer == null || magnetometer.length() == 0) return error("MAGNETOMETER_NOT_CALIBRATED");
                doorSense = true;
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "SET_MASTER_CODE":
                stagedMasterCode = args.getString("code");
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "SET_MASTER_CODE_SCHEDULE":
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "COMMIT_MASTER_CODE":
                if (!args.getString("code").equals(stagedMasterCode)) return error("CMD_KEYCODE_NOT_STAGED");
                pins.put(args.getInt("slot"), stagedMasterCode);
                stagedMasterCode = null;
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "GET_KEYCODE":
                if (!pins.containsKey(args.getInt("slot"))) return error("CMD_KEYCODE_EMPTY").put("keyCode", "");
                return new JSONObject().put("keyCode", pins.get(args.getInt("slot"))).put("error", "COMM_SUCCESS");
            case "SET_KEYCODE_2B":
                stagedFingerprints.put(args.getInt("slot"), args.getString("type"));
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "SET_KEYCODE_SCHEDULE_2B":
                return new JSONObject().put("error", stagedFingerprints.containsKey(args.getInt("slot")) ? "COMM_SUCCESS" : "CMD_KEYCODE_NOT_STAGED");
            case "COMMIT_KEYCODE_2B": {
                // The finger is read on the lock's sensor: the slot holds an enrolled print from now on.
                String type = stagedFingerprints.remove(args.getInt("slot"));
                if (type == null) return error("CMD_KEYCODE_NOT_STAGED");
                fingerprints.put(args.getInt("slot"), type);
                return new JSONObject().put("error", "COMM_SUCCESS");
            }
            case "CLEAR_KEYCODE_2B":
                fingerprints.remove(args.getInt("slot"));
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "WRITE_HANDSHAKE_KEY":
                if (!"Admin".equals(permission)) return error("NOT_ADMIN");
                offlineKeys.put(args.getInt("slot"), args.getString("key"));
                return new JSONObject().put("error", "COMM_SUCCESS");
            case "DELETE_HANDSHAKE_KEY":
                if (!"Admin".equals(permission)) return error("NOT_ADMIN");
                offlineKeys.remove(args.getInt("slot"));
                return new JSONObject().put("error", "COMM_SUCCESS");
            default:
                return error("UNSUPPORTED_COMMAND");
        }
    }

    /** One packet on an OTA characteristic: a command (its byte first) or a block of the image. */
    private synchronized JSONObject ota(byte[] packet, boolean data) {
        try {
            received.add(data ? "OTA_DATA" : "OTA_" + packet[0]);
            return data ? otaData(packet) : otaCommand(packet);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject otaCommand(byte[] packet) throws JSONException {
        java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(packet).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int status = 0;
        switch (in.get()) {
            case 0x01: // PREPARE_DOWNLOAD
                otaState = battery < 0.1 ? 22 : 1;
                otaBody.reset();
                otaCrc.reset();
                otaSigned = false;
                break;
            case 0x04: // GET_PROGRESS
                JSONObject progress = new JSONObject().put("status", otaState)
                        .put("sent_bytes", otaBody.size()).put("part_crc", otaCrc.getValue());
                if (otaVersion != null) {
                    progress.put("major", otaVersion[0]).put("minor", otaVersion[1]).put("patch", otaVersion[2]);
                }
                return progress;
            case 0x05: // VERIFY: the CRC of the body as the app computed it
                if (otaState != 8 || packet.length < 5 || (in.getInt() & 0xFFFFFFFFL) != otaCrc.getValue()) status = 11;
                else otaState = 3;
                break;
            case 0x06: // RESUME_OTA
                otaState = 2;
                break;
            case 0x07: // ABORT: the partial image is dropped
                otaState = 4;
                otaBody.reset();
                otaCrc.reset();
                break;
            case 0x08: // FINISH: installs the verified image
                if (otaState != 3) {
                    status = 11;
                    break;
                }
                firmwareVersion = otaVersion[0] + "." + otaVersion[1] + "." + otaVersion[2];
                revision.setValue(firmwareVersion.getBytes(StandardCharsets.UTF_8));
                otaState = 0;
                break;
            default:
                status = 11;
        }
        return new JSONObject().put("status", status);
    }

    /** Data status codes: 0 OK, 3 illegal state, 5 invalid image, 7 more data, 13 too much data. */
    private JSONObject otaData(byte[] packet) throws JSONException {
        int status;
        if (otaState == 1) {
            // Metadata: major, minor, patch, then the body length (32-bit little-endian) and 4 spare bytes.
            if (packet.length != 11) return new JSONObject().put("status", 5);
            otaVersion = new int[]{packet[0] & 0xFF, packet[1] & 0xFF, packet[2] & 0xFF};
            otaBodyLength = java.nio.ByteBuffer.wrap(packet, 3, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
            otaState = 2;
            status = 7;
        } else if (otaState == 2) {
            if (otaBody.size() + packet.length > otaBodyLength) return new JSONObject().put("status", 13);
            byte[] chunk = packet.clone();
            if (garbleNextChunk) {
                chunk[0] ^= 0x01;
                garbleNextChunk = false;
            }
            otaBody.write(chunk, 0, chunk.length);
            otaCrc.update(chunk);
            if (otaBody.size() == otaBodyLength) otaState = 7;
            status = 7;
        } else if (otaState == 7) {
            // The signature: the SHA-512 of the body.
            try {
                otaSigned = java.util.Arrays.equals(packet, MessageDigest.getInstance("SHA-512").digest(otaBody.toByteArray()));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            otaState = otaSigned ? 8 : 4;
            status = otaSigned ? 0 : 5;
        } else {
            status = 3;
        }
        return new JSONObject().put("status", status);
    }

    private void logEvent(String action) {
        try {
            eventLog.add(new JSONObject().put("action", action).put("time", clock()).put("lockState", lockState));
            unreadEvents++;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String code) throws JSONException {
        return new JSONObject().put("error", code);
    }

    // endregion
}
