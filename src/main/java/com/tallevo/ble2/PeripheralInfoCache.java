package com.tallevo.ble2;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide store of {@link LockInfo} by lock id.
 */
public class PeripheralInfoCache {

    private static volatile PeripheralInfoCache instance;

    private final ConcurrentHashMap<String, LockInfo> lockInfos = new ConcurrentHashMap<>();

    private PeripheralInfoCache() {
    }

    /** Creates the shared cache if it does not exist yet. */
    public static synchronized void createInstance() {
        if (instance == null) {
            instance = new PeripheralInfoCache();
        }
    }

    public static PeripheralInfoCache getInstance() {
        PeripheralInfoCache cache = instance;
        if (cache == null) {
            throw new IllegalStateException("PeripheralInfoCache.createInstance() has not been called");
        }
        return cache;
    }

    public void putPeripheralInfo(LockInfo lockInfo) {
        if (lockInfo.getLockId() != null) {
            lockInfos.put(lockInfo.getLockId(), lockInfo);
        }
    }

    /** The info of the lock; an empty one is created and kept when there is none yet. */
    public LockInfo getLockInfo(String lockId) {
        if (lockId == null) {
            return new LockInfo(null);
        }
        return lockInfos.computeIfAbsent(lockId, LockInfo::new);
    }
}
