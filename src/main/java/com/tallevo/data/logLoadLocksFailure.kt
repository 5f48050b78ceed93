/*
 * Writes an error log entry naming the lock whose response call failed.
 */
package com.tallevo.data

import com.tallevo.Log
import com.tallevo.model.Lock

internal fun logLoadLocksFailure(item: Lock) {
    Log.e(RemoteDataRepo.TAG, "LockResponse Api call failed for ${item.id}")
}
