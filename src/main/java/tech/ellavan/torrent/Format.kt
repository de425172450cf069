package tech.ellavan.torrent

import java.util.Locale

/** Short human readable sizes, rates and times for the transfer rows and the notification. */
object Format {

    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

    /** 1536 → "1.5 KB"; below 1 KB the exact count in bytes. */
    fun bytes(n: Long): String {
        if (n < 1024) return "$n B"
        var value = n.toDouble()
        var unit = 0
        // The loop stops at TB, so larger sizes stay in TB and only the number grows.
        while (value >= 1024 && unit < UNITS.size - 1) { value /= 1024; unit++ }
        // Locale.ROOT keeps a dot as the decimal mark whatever the device locale is.
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit])
    }

    fun rate(bytesPerSecond: Long): String = bytes(bytesPerSecond) + "/s"

    /** A 0..1 fraction as a whole percentage, cut the same way as the progress bar: 0.456 → "45%". */
    fun percent(fraction: Float): String = "${(fraction * 100).toInt().coerceIn(0, 100)}%"

    /** Time to fetch [remaining] bytes at [rate] bytes per second, or null when there is none. */
    fun eta(remaining: Long, rate: Long): String? {
        if (remaining <= 0 || rate <= 0) return null
        // Rounds up, so a last partial second still counts: 786,432 bytes at 1024 B/s is 768 s,
        // shown as "12m 48s".
        val s = (remaining + rate - 1) / rate
        return when {
            s < 60 -> "${s}s"
            s < 3600 -> "${s / 60}m ${s % 60}s"
            s < 86400 -> "${s / 3600}h ${s % 3600 / 60}m"
            else -> "${s / 86400}d ${s % 86400 / 3600}h"
        }
    }

    /** Share ratio, uploaded ÷ downloaded; "—" while nothing has been downloaded. */
    fun ratio(downloaded: Long, uploaded: Long): String =
        if (downloaded <= 0) "—" else String.format(Locale.ROOT, "%.2f", uploaded.toDouble() / downloaded)
}
