package com.tallevo.data

import com.tallevo.network.AugustRESTClient

/** The activity feed, through the shared REST client. */
class ActivityFeedRepo internal constructor(private val client: AugustRESTClient)
