/*
 * Defines a fixed set of chipset constants, each tied to a lowercase text name, plus a lookup that
 * turns such a name back into its constant.
 */
package unnamed

/**
 * chipsetName does not always equal the lowercased constant name: HOST_CPU maps to "hostcpu" and
 * YALE_ST1 to "yalest1", while the PRIMARY and SECONDARY names keep their underscores.
 */
enum class Chipset(val chipsetName: String) {
    HOST_CPU("hostcpu"),
    MATTER("matter"),
    UNKNOWN("unknown"),
    ARM("arm"),
    TI("ti"),
    BCM("bcm"),
    ST("st"),
    DLG("dlg"),
    SD("sd"),
    YALE("yale"),
    YALE_ST1("yalest1"),
    YALE_ST2("yalest2"),
    PKG("pkg"),
    NORDIC("nordic"),
    PRIMARY_1005("primary_1005"),
    PRIMARY_1005_1536_32770("primary_1005_1536_32770"),
    PRIMARY_1005_1536_32772("primary_1005_1536_32772"),
    PRIMARY_1005_4818_33027("primary_1005_4818_33027"),
    PRIMARY_1005_3525_33033("primary_1005_3525_33033"),
    PRIMARY_1005_3541_33033("primary_1005_3541_33033"),
    PRIMARY_1005_4820_33027("primary_1005_4820_33027"),
    PRIMARY_1005_3522_33033("primary_1005_3522_33033"),
    PRIMARY_1005_4802_33027("primary_1005_4802_33027"),
    PRIMARY_1005_3537_33034("primary_1005_3537_33034"),
    PRIMARY_1005_3521_33034("primary_1005_3521_33034"),
    SECONDARY("secondary"),
    SECONDARY_1005("secondary_1005"),
    SECONDARY_1005_1536_32770("secondary_1005_1536_32770"),
    SECONDARY_1005_1536_32772("secondary_1005_1536_32772"),
    SECONDARY_1005_4818_33027("secondary_1005_4818_33027"),
    SECONDARY_1005_3525_33033("secondary_1005_3525_33033"),
    SECONDARY_1005_3538_33033("secondary_1005_3538_33033"),
    SECONDARY_1005_3541_33033("secondary_1005_3541_33033"),
    SECONDARY_1005_4820_33027("secondary_1005_4820_33027"),
    SECONDARY_1005_3522_33033("secondary_1005_3522_33033"),
    SECONDARY_1005_4802_33027("secondary_1005_4802_33027"),
    SECONDARY_1005_3537_33034("secondary_1005_3537_33034"),
    SECONDARY_1005_3521_33034("secondary_1005_3521_33034");

    companion object {
        /**
         * Scans the entries in declaration order and compares strings exactly and
         * case-sensitively, so "HOST_CPU" or "HostCpu" return null. Any unmatched string,
         * including an empty one, also yields null rather than UNKNOWN.
         */
        fun fromValue(value: String): Chipset? = entries.find { it.chipsetName == value }
    }
}
