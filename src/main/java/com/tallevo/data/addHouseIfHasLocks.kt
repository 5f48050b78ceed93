/*
 * Fetches a house's full details from the server and adds them to the caller's list only when the
 * returned house has at least one lock.
 */
package com.tallevo.data

import com.tallevo.Log
import com.tallevo.model.House
import com.tallevo.network.AuResult

internal suspend fun addHouseIfHasLocks(
    repo: RemoteDataRepo,
    house: House,
    combinedHouses: ArrayList<House>,
) {
    // A house without an id is skipped and the list is left unchanged.
    val id = house.id ?: return

    Log.d(RemoteDataRepo.TAG, "Retrieving more information for $house from server")

    when (val response = repo.house(id)) {
        is AuResult.Success -> {
            Log.d(RemoteDataRepo.TAG, "Successfully retrieved more information for $house from server")
            // A null lock list and an empty one both count as no locks.
            if (!response.value.locks.isNullOrEmpty()) {
                combinedHouses.add(response.value)
            }
        }
        is AuResult.Failure -> {}
    }
}
