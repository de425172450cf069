package tech.ellavan.torrent

/**
 * Pure mapping of the user's proxy settings to the libtorrent proxy model
 * (a single `proxy_type` + one endpoint).
 */
object ProxyConfig {
    /**
     * These must match the stored proxy_kind values. Any other string resolves to NONE.
     */
    const val KIND_NONE = "none"
    const val KIND_SOCKS5 = "socks5"
    const val KIND_SOCKS4 = "socks4"
    const val KIND_HTTP = "http"

    // session.proxy_type values
    const val NONE = 0
    const val SOCKS4 = 1
    const val SOCKS5 = 2
    const val SOCKS5_PW = 3
    const val HTTP = 4
    const val HTTP_PW = 5

    /** The libtorrent proxy_type for a kind, with/without a username. */
    fun resolveType(kind: String?, username: String?): Int {
        // A blank username counts as no credentials and selects the plain variant.
        val auth = !username.isNullOrBlank()
        return when (kind) {
            KIND_SOCKS5 -> if (auth) SOCKS5_PW else SOCKS5
            // SOCKS4 has no password variant here, so the username is ignored.
            KIND_SOCKS4 -> SOCKS4
            KIND_HTTP -> if (auth) HTTP_PW else HTTP
            else -> NONE
        }
    }

    /** A proxy is usable when it is off, or has a host and a valid 1–65535 port. */
    fun isUsable(kind: String?, host: String?, port: Int): Boolean =
        kind == null || kind == KIND_NONE || (!host.isNullOrBlank() && port in 1..65535)

    /** Parse a user-entered port string; anything invalid → [fallback] (0). */
    fun parsePort(raw: String?, fallback: Int = 0): Int =
        raw?.trim()?.toIntOrNull()?.takeIf { it in 1..65535 } ?: fallback
}
