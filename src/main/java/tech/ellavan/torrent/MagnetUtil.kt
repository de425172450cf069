package tech.ellavan.torrent

/** Turns what a user types into the magnet link that [Engine.addMagnet] hands to the session. */
object MagnetUtil {

    private val HEX_HASH = Regex("[0-9a-fA-F]{40}")
    private val BASE32_HASH = Regex("[A-Za-z2-7]{32}")

    /** A magnet link stays as it is, a bare hex or base32 info-hash becomes one; anything else is null. */
    fun normalise(input: String): String? {
        val s = input.trim()
        return when {
            s.startsWith("magnet:?") -> s
            // matches() covers the whole string, so exactly 40 hex or 32 base32 characters pass,
            // and their case is kept.
            HEX_HASH.matches(s) || BASE32_HASH.matches(s) -> "magnet:?xt=urn:btih:$s"
            else -> null
        }
    }
}
