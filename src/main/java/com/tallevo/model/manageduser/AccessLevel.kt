package com.tallevo.model.manageduser

/** A managed user's level of access. */
enum class AccessLevel(val value: String) {
    OWNER("owner"),
    MANAGER("manager"),
    USER("user"),
    NONE("none"),
    UNKNOWN("unknown");

    companion object {
        /** Exact match on [value]; null or blank gives NONE, anything else UNKNOWN. */
        fun translate(raw: String?): AccessLevel = when {
            raw.isNullOrBlank() -> NONE
            else -> entries.firstOrNull { it.value == raw } ?: UNKNOWN
        }
    }
}
