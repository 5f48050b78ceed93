package com.tallevo.model.data.keypad

/** The keypad's key material as the cloud sends it. */
data class Cypher(val key: String?, val slot: Int?)
