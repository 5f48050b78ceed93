package com.tallevo.partner

/** Partner integrations of the SDK. */
object PartnerRepo
