package com.tallevo.model.supporting.credentials.schedule

/**
 * When a credential gives access; [value] is the server's accessType.
 */
enum class ScheduleType(val value: String) {
    Always("always"),
    Recurring("recurring"),
    Temporary("temporary"),
    Unknown("unknown"),
}
