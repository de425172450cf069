/*
 * Exposes each app setting as a typed property read from the default SharedPreferences. Every
 * property is re-read on each access, so there is no cache to invalidate. Numbers are stored as
 * text from edit fields, so they are parsed with a fallback to the default and most are then
 * clamped to a range; booleans are read directly. Seeding values are bundled into SeedLimits, and
 * proxy values are checked through ProxyConfig. The companion's key strings are the same ones
 * SettingsActivity uses to find its preferences.
 */
package tech.ellavan.torrent

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.io.File

/**
 * Typed view over the settings defaults (robust against a user clearing a numeric
 * field — bad input falls back to the default rather than crashing). Cheap to
 * construct; call [Engine.applyPrefs] to push changes into the live engine.
 */
class Prefs(context: Context) {

    /**
     * Holding the application context means an instance built from an Activity does not keep that
     * Activity alive.
     */
    private val ctx = context.applicationContext
    private val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    /**
     * A missing key, blank text or non-numeric text all yield def; for example a cleared field ""
     * or "12a" gives def, and " 42 " gives 42.
     */
    private fun intPref(key: String, def: Int) =
        sp.getString(key, null)?.trim()?.toIntOrNull() ?: def

    /**
     * Same parsing as intPref for decimals: "1.5" gives 1.5, and "abc" or an empty field gives
     * def.
     */
    private fun doublePref(key: String, def: Double) =
        sp.getString(key, null)?.trim()?.toDoubleOrNull() ?: def

    private fun boolPref(key: String, def: Boolean) = sp.getBoolean(key, def)

    /**
     * Whitespace-only text counts as unset and returns def; any other value comes back trimmed.
     */
    private fun strPref(key: String, def: String) =
        sp.getString(key, null)?.trim()?.ifBlank { null } ?: def

    /**
     * Uses internal filesDir when getExternalFilesDir returns null. The Downloads subfolder is
     * only named here, not created.
     */
    val defaultSavePath: String
        get() = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "Downloads").absolutePath

    val savePath: String get() = strPref(SAVE_PATH, defaultSavePath)
    val startPaused: Boolean get() = boolPref(START_PAUSED, false)
    val sequential: Boolean get() = boolPref(SEQUENTIAL, false)
    val wifiOnly: Boolean get() = boolPref(WIFI_ONLY, true)
    /**
     * Clamped after parsing: "150" becomes 99, "-5" becomes 0, and an empty field gives 15.
     */
    val batteryMin: Int get() = intPref(BATTERY_MIN, 15).coerceIn(0, 99)

    /** KB/s stored → bytes/s for the engine. */
    val downloadLimitBps: Int get() = intPref(DL_LIMIT, 0).coerceAtLeast(0) * 1024
    /**
     * Same KB/s conversion as the download limit: "250" becomes 256000 bytes/s, and a negative
     * entry becomes 0.
     */
    val uploadLimitBps: Int get() = intPref(UL_LIMIT, 0).coerceAtLeast(0) * 1024
    val maxActive: Int get() = intPref(MAX_ACTIVE, 3).coerceIn(1, 100)
    /**
     * "5" is raised to 10 and "5000" is cut to 2000.
     */
    val maxConnections: Int get() = intPref(MAX_CONNS, 200).coerceIn(10, 2000)

    // --- seeding ---
    val seedLimits: SeedLimits
        get() = SeedLimits(
            stopAfterCompletion = boolPref(STOP_AFTER_COMPLETE, false),
            ratioLimit = doublePref(SEED_RATIO, 0.0),
            seedMinutes = intPref(SEED_MINUTES, 0),
        )

    val shutdownWhenDone: Boolean get() = boolPref(SHUTDOWN_WHEN_DONE, false)

    // --- proxy ---
    val proxyKind: String get() = strPref(PROXY_KIND, ProxyConfig.KIND_NONE)
    /**
     * An empty host makes proxyUsable false for every kind except none.
     */
    val proxyHost: String get() = strPref(PROXY_HOST, "")
    /**
     * The raw string goes to parsePort, so out-of-range input such as "0" or "70000" becomes 0
     * rather than being clamped. That leaves a non-none proxy unusable.
     */
    val proxyPort: Int get() = ProxyConfig.parsePort(sp.getString(PROXY_PORT, null), 0)
    val proxyUser: String get() = strPref(PROXY_USER, "")
    val proxyPass: String get() = strPref(PROXY_PASS, "")
    val proxyPeers: Boolean get() = boolPref(PROXY_PEERS, true)
    val proxyTrackers: Boolean get() = boolPref(PROXY_TRACKERS, true)
    val proxyHostnames: Boolean get() = boolPref(PROXY_HOSTNAMES, true)
    val proxyForce: Boolean get() = boolPref(PROXY_FORCE, false)
    /** Host+port give a usable endpoint. */
    val proxyUsable: Boolean get() = ProxyConfig.isUsable(proxyKind, proxyHost, proxyPort)

    // --- protocol ---
    val encryption: String get() = strPref(ENCRYPTION, "prefer")
    val enableDht: Boolean get() = boolPref(ENABLE_DHT, true)
    val enableLsd: Boolean get() = boolPref(ENABLE_LSD, true)
    val enableUpnp: Boolean get() = boolPref(ENABLE_UPNP, true)
    val enableUtp: Boolean get() = boolPref(ENABLE_UTP, true)
    val portRandom: Boolean get() = boolPref(PORT_RANDOM, true)
    /**
     * Clamped into 1024–65535, so "80" becomes 1024.
     */
    val portFixed: Int get() = intPref(PORT_FIXED, 6881).coerceIn(1024, 65535)

    /**
     * SettingsFragment finds its preferences by these keys, so they must match the keys in the
     * settings XML.
     */
    companion object {
        const val BATTERY_MIN = "battery_min"
        const val DL_LIMIT = "dl_limit"
        const val ENABLE_DHT = "enable_dht"
        const val ENABLE_LSD = "enable_lsd"
        const val ENABLE_UPNP = "enable_upnp"
        const val ENABLE_UTP = "enable_utp"
        const val ENCRYPTION = "encryption"
        const val MAX_ACTIVE = "max_active"
        const val MAX_CONNS = "max_conns"
        const val PORT_FIXED = "port_fixed"
        const val PORT_RANDOM = "port_random"
        const val PROXY_FORCE = "proxy_force"
        const val PROXY_HOST = "proxy_host"
        const val PROXY_HOSTNAMES = "proxy_hostnames"
        const val PROXY_KIND = "proxy_kind"
        const val PROXY_PASS = "proxy_pass"
        const val PROXY_PEERS = "proxy_peers"
        const val PROXY_PORT = "proxy_port"
        const val PROXY_TRACKERS = "proxy_trackers"
        const val PROXY_USER = "proxy_user"
        const val SAVE_PATH = "save_path"
        const val SEED_MINUTES = "seed_minutes"
        const val SEED_RATIO = "seed_ratio"
        const val SEQUENTIAL = "sequential"
        const val SHUTDOWN_WHEN_DONE = "shutdown_when_done"
        const val START_PAUSED = "start_paused"
        const val STOP_AFTER_COMPLETE = "stop_after_complete"
        const val UL_LIMIT = "ul_limit"
        const val WIFI_ONLY = "wifi_only"
    }
}
