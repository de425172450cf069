package tech.ellavan.torrent

/**
 * Pure decision for stopping/keeping a completed torrent seeding.
 */
object SeedPolicy {

    /**
     * @param downloadedBytes total payload downloaded
     * @param uploadedBytes total payload uploaded
     * @param seedingSeconds time spent in the seeding state
     */
    fun evaluate(
        limits: SeedLimits,
        downloadedBytes: Long,
        uploadedBytes: Long,
        seedingSeconds: Long,
    ): SeedAction {
        if (limits.stopAfterCompletion) return SeedAction.STOP
        // The downloadedBytes > 0 guard avoids dividing by zero. With a limit of 1.5 and 2 GB
        // downloaded, seeding stops at 3 GB uploaded.
        if (limits.ratioLimit > 0.0 && downloadedBytes > 0 &&
            (uploadedBytes.toDouble() / downloadedBytes) >= limits.ratioLimit
        ) return SeedAction.STOP
        // The Long multiply keeps large minute values from overflowing Int; 30 minutes means 1800
        // seconds.
        if (limits.seedMinutes > 0 && seedingSeconds >= limits.seedMinutes * 60L) return SeedAction.STOP
        return SeedAction.KEEP_SEEDING
    }
}
