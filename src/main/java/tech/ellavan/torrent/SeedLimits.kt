package tech.ellavan.torrent

/**
 * User-configurable completion / seeding limits. Zero (or false) means "no limit",
 * i.e. keep seeding forever.
 *
 * - [stopAfterCompletion]: stop seeding as soon as a torrent finishes downloading.
 * - [ratioLimit]: stop once uploaded ÷ downloaded reaches this ratio (0 = unlimited).
 * - [seedMinutes]: stop after seeding this many minutes once complete (0 = unlimited).
 */
data class SeedLimits(
    val stopAfterCompletion: Boolean = false,
    val ratioLimit: Double = 0.0,
    val seedMinutes: Int = 0,
)
