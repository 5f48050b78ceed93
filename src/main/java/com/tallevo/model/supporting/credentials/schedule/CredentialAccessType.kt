/*
 * Maps the string names of credential access kinds to enum constants.
 */
package com.tallevo.model.supporting.credentials.schedule

enum class CredentialAccessType(val accessTypeStr: String) {
    FINGERPRINT_ACCESS("fingerprintAccess"),
    CONTACTLESS_KEY("contactlessKey"),
    ENTRY_CODE("entryCode"),
    FACE("face"),
    NONE("none"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Matching is exact and case-sensitive; null or blank input gives NONE, and any other
         * unmatched text gives UNKNOWN.
         */
        internal fun translate(str: String?) = when (str) {
            FINGERPRINT_ACCESS.accessTypeStr -> FINGERPRINT_ACCESS
            CONTACTLESS_KEY.accessTypeStr -> CONTACTLESS_KEY
            ENTRY_CODE.accessTypeStr -> ENTRY_CODE
            FACE.accessTypeStr -> FACE
            NONE.accessTypeStr -> NONE
            null -> NONE
            else -> if (str.isBlank()) NONE else UNKNOWN
        }
    }

}
