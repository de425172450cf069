package tech.ellavan.torrent

/** What to do with a torrent that has finished, according to [SeedPolicy]. */
enum class SeedAction {
    /** Keep seeding (upload) once complete. */
    KEEP_SEEDING,
    /** Stop seeding. */
    STOP,
}
