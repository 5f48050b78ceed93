package com.tallevo.model.manageduser

/** Whether an access method is set up for a managed user. */
enum class ConfiguredValue(val value: String) {
    CONFIGURED("configured"),
    NOT_CONFIGURED("notConfigured"),
    PENDING("pending"),
    UNKNOWN("unknown");

    companion object {
        /** Exact match on [value]; null or blank gives NOT_CONFIGURED, anything else UNKNOWN. */
        fun translate(raw: String?): ConfiguredValue = when {
            raw.isNullOrBlank() -> NOT_CONFIGURED
            else -> entries.firstOrNull { it.value == raw } ?: UNKNOWN
        }
    }
}
