package com.tallevo.provisioning.firmwareUpdates.models

/**
 * Container for all host lock CPU versions.
 *
 * This class contains the API to convert these longs to a semantic version
 *
 * @property mainCPUmpVersion Version for the main CPU
 * @property mainCPUtestVersion Test version of the main CPU
 * @property target2mpVersion Version for target 2
 * @property target2testVersion Test version of target 2
 * @property target3mpVersion Version for target 3
 * @property target3testVersion Test version for the target 3
 */
data class UnityHostLockVersions(
        private val mainCPUmpVersion: Long,
        private val mainCPUtestVersion: Long,
        private val target2mpVersion: Long,
        private val target2testVersion: Long,
        private val target3mpVersion: Long,
        private val target3testVersion: Long,
) {
    /**
     * Computed on every access from the raw longs; nothing is cached.
     */
    val mainCpuVersion: String get() = getHostCPUSemver(mainCPUmpVersion, mainCPUtestVersion)
    val target2Version: String get() = getHostCPUSemver(target2mpVersion, target2testVersion)
    val target3Version: String get() = getHostCPUSemver(target3mpVersion, target3testVersion)

    /**
     * Prints the derived versions instead of the six raw longs.
     */
    override fun toString(): String = "UnityHostLockVersions(mainCpuVersion=$mainCpuVersion, target2Version=$target2Version, target3Version=$target3Version)"

    /**
     * Convert a pair of longs into a semantic version number
     *
     * @param mpVersion mp version number
     * @param testVersion test version number
     * @return a semantic version number unless both values are zero, otherwise, returns `undefined`
     */
    private fun getHostCPUSemver(mpVersion: Long, testVersion: Long): String = when {
        // Both zero gives "undefined", which FirmwareVersion.parse turns into UNKNOWN. A zero pair
        // with a nonzero test value still formats, e.g. (0, 7) gives "0.0.7".
        mpVersion == 0L && testVersion == 0L -> FirmwareVersion.VALUE_UNDEFINED
        else -> "${mpVersion / 10L}.${mpVersion % 10L}.$testVersion"
    }
}
