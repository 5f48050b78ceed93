package com.tallevo.model.data.capabilities

/** Base of the device capability descriptions. */
open class Capabilities
