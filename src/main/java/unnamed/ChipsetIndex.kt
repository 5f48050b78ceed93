package unnamed

/**
 * Position of a chip in a lock; [key] is its key in the lock capabilities' chipSets map.
 */
enum class ChipsetIndex(val key: String) {
    PRIMARY("primary"),
    SECONDARY("secondary"),
    TERTIARY("tertiary"),
}
