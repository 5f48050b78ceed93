package com.tallevo.ble2.proto

/**
 * A Unity setting as the lock sees it: every value is sent as a Short.
 */
sealed interface UnitySettings {
    val lockCommValue: Short

    enum class UnityVolume(override val lockCommValue: Short) : UnitySettings {
        SILENT(0),
        LOW(1),
        HIGH(2);

        companion object {
            /**
             * Throws NoSuchElementException for a value that no volume uses.
             */
            fun from(value: Short): UnityVolume = entries.first { it.lockCommValue == value }
        }
    }

    /**
     * Asks the lock to detect its handing.
     */
    class UnityHandingLock : UnitySettings {
        override val lockCommValue: Short = 1
    }

    class OneTouchLock(val enabled: Boolean) : UnitySettings {
        override val lockCommValue: Short = if (enabled) 1 else 0
    }
}
