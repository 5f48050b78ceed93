package com.tallevo.data

import com.tallevo.network.AugustRESTClient

/** Houses of the signed-in user, through the shared REST client. */
class HouseRepo internal constructor(private val client: AugustRESTClient)
