package com.norravia.sdk.homeiqrc.constants;

/**
 * BLE lock actions reported through LogBLEDeviceEvents. The id is sent as ActionId and the name
 * as ActionName.
 */
public enum BLEDeviceAction {
    LOCK(1, "Lock"),
    UNLOCK(2, "Unlock"),
    SYNC(3, "Sync"),
    LOCK_STATE(4, "LockState");

    private final int id;
    private final String name;

    BLEDeviceAction(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
