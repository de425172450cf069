package tech.ellavan.torrent

import android.content.Context
import android.util.Log
import java.io.File
import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.AlertListener
import org.libtorrent4j.SessionHandle
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.TorrentStatus
import org.libtorrent4j.Vectors
import org.libtorrent4j.alerts.AddTorrentAlert
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.AlertType
import org.libtorrent4j.alerts.SaveResumeDataAlert
import org.libtorrent4j.alerts.TorrentAlert
import org.libtorrent4j.alerts.TorrentFinishedAlert
import org.libtorrent4j.alerts.TorrentRemovedAlert
import org.libtorrent4j.swig.alert
import org.libtorrent4j.swig.error_code
import org.libtorrent4j.swig.libtorrent
import org.libtorrent4j.swig.settings_pack
import org.libtorrent4j.swig.torrent_flags_t

/**
 * Process-wide wrapper around the libtorrent4j [SessionManager].
 *
 * Design notes:
 *  - We only ever obtain a session handle via `sessionManager.swig()` once the
 *    session is confirmed running, and we never cache that handle across a
 *    stop()/start() boundary.
 *  - Torrent state persistence is done by this app rather than relying solely
 *    on libtorrent's session save/load. For every torrent we persist:
 *      * resume data   → `state/<hash>.resume`   (full fast-resume blob)
 *      * magnet/source → `state/<hash>.magnet`
 *    and on start we re-add anything we find there.
 */
object Engine : AlertListener {

    private const val TAG = "TorrentEngine"

    private var session: SessionManager? = null
    private val handles = LinkedHashMap<String, TorrentHandle>()   // infoHash -> handle
    private val finishedHandled = HashSet<String>()                // torrents already STOP'd once
    private lateinit var appContext: Context

    /** Human readable failure from the most recent operation, if any. */
    @Volatile var lastError: String? = null
        private set

    val isRunning: Boolean get() = session?.isRunning() == true

    /**
     * A non-failing peek at whether the engine already holds persisted torrent
     * state. Cheap and never throws — any filesystem error is treated as
     * "nothing saved".
     */
    fun hasSavedTorrents(context: Context): Boolean = try {
        val dir = File(context.applicationContext.filesDir, "state")
        // listFiles returns null on I/O errors; that is treated as no saved state.
        dir.isDirectory && (dir.listFiles()?.any {
            it.name.endsWith(".resume") || it.name.endsWith(".magnet")
        } ?: false)
    } catch (e: Exception) { false }

    /** Record an engine-start failure as the last error. */
    fun recordStartFailure(t: Throwable) {
        lastError = "The transfer engine could not start: " +
            "${t.javaClass.simpleName}: ${t.message}"
    }

    // ---------- paths ----------

    private fun stateDir(): File = File(appContext.filesDir, "state").apply { mkdirs() }
    private fun resumeFile(hash: String) = File(stateDir(), "$hash.resume")
    private fun magnetFile(hash: String) = File(stateDir(), "$hash.magnet")
    private fun sessionStateFile() = File(stateDir(), "session.dat")

    // ---------- lifecycle ----------

    @Synchronized
    fun start(context: Context) {
        appContext = context.applicationContext
        // A second start on a running session only refreshes the stored context.
        if (session?.isRunning() == true) return

        val prefs = Prefs(appContext)
        File(prefs.savePath).mkdirs()

        // The SessionManager is reused after stop so the same object is restarted rather than
        // recreated.
        val sm = session ?: SessionManager().also { session = it }
        // The listener is added on every start because stop removes it.
        sm.addListener(this)

        // Restore session-level state (queue settings, DHT nodes, etc.) when we
        // can; fall back to defaults if the blob is missing or unreadable.
        val params = try {
            if (sessionStateFile().exists()) {
                SessionParams(sessionStateFile().readBytes())
            } else {
                SessionParams()
            }
        } catch (e: Exception) {
            Log.w(TAG, "session state unreadable, starting fresh", e)
            SessionParams()
        }
        // Settings from prefs always override whatever came out of the blob, so
        // changing limits/ports in the UI takes effect on every start.
        params.settings = buildSettings(prefs)

        // Torrents are restored only after start, since sessionHandle returns null while the
        // session is not running.
        sm.start(params)
        restoreTorrents(prefs)
    }

    @Synchronized
    fun stop() {
        val sm = session ?: return
        if (!sm.isRunning) return
        // Persist resume data for everything before tearing down so downloads
        // can continue from where they stopped.
        saveAllResumeData()
        try {
            sessionStateFile().writeBytes(sm.saveState())
        } catch (e: Exception) {
            Log.w(TAG, "could not save session state", e)
        }
        // The listener is removed before stop, so no alert is delivered to cleared maps.
        sm.removeListener(this)
        sm.stop()
        // Handles are invalid after stop; restoreTorrents repopulates them through ADD_TORRENT
        // alerts on the next start.
        handles.clear()
        finishedHandled.clear()
    }

    fun pauseSession() {
        session?.pause()
    }

    fun resumeSession() {
        session?.resume()
    }

    val isSessionPaused: Boolean get() = session?.isPaused == true

    // ---------- settings ----------

    fun buildSettings(prefs: Prefs): SettingsPack {
        val sp = SettingsPack()
        sp.setString(settings_pack.string_types.user_agent.swigValue(),
            "SampleTorrentDownloader/1.0.2")

        // Bandwidth caps (0 = unlimited).
        sp.downloadRateLimit(prefs.downloadLimitBps)
        sp.uploadRateLimit(prefs.uploadLimitBps)

        // Queue / connection limits.
        sp.activeDownloads(prefs.maxActive)
        sp.activeSeeds(prefs.maxActive)
        // The overall active limit is twice maxActive, so the download and seed slots can both be
        // full at once, e.g. 3 gives 6.
        sp.activeLimit(prefs.maxActive * 2)
        sp.connectionsLimit(prefs.maxConnections)

        // Listen port.
        val port = if (prefs.portRandom) 0 else prefs.portFixed
        sp.listenInterfaces("0.0.0.0:$port,[::]:$port")

        // Discovery.
        sp.setBoolean(settings_pack.bool_types.enable_dht.swigValue(), prefs.enableDht)
        sp.setBoolean(settings_pack.bool_types.enable_lsd.swigValue(), prefs.enableLsd)
        sp.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), prefs.enableUpnp)
        // NAT-PMP follows the UPnP preference; there is no separate setting for it.
        sp.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), prefs.enableUpnp)

        // Transport.
        sp.setBoolean(settings_pack.bool_types.enable_outgoing_utp.swigValue(), prefs.enableUtp)
        sp.setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), prefs.enableUtp)
        sp.setBoolean(settings_pack.bool_types.enable_outgoing_tcp.swigValue(), true)
        sp.setBoolean(settings_pack.bool_types.enable_incoming_tcp.swigValue(), true)

        // Encryption mode -> protocol encryption policy.
        when (prefs.encryption) {
            "require" -> {
                sp.setInteger(settings_pack.int_types.out_enc_policy.swigValue(), 0 /* forced */)
                sp.setInteger(settings_pack.int_types.in_enc_policy.swigValue(), 0 /* forced */)
                sp.setInteger(settings_pack.int_types.allowed_enc_level.swigValue(), 2 /* rc4 */)
            }
            "disable" -> {
                sp.setInteger(settings_pack.int_types.out_enc_policy.swigValue(), 2 /* disabled */)
                sp.setInteger(settings_pack.int_types.in_enc_policy.swigValue(), 2 /* disabled */)
                sp.setInteger(settings_pack.int_types.allowed_enc_level.swigValue(), 1 /* plaintext */)
            }
            else -> { // prefer
                sp.setInteger(settings_pack.int_types.out_enc_policy.swigValue(), 1 /* enabled */)
                sp.setInteger(settings_pack.int_types.in_enc_policy.swigValue(), 1 /* enabled */)
                sp.setInteger(settings_pack.int_types.allowed_enc_level.swigValue(), 3 /* both */)
            }
        }

        // Proxy. Only applied when a proxy is selected AND is usable (has a host
        // and port for a real proxy type).
        val proxyKind = prefs.proxyKind
        // A selected proxy kind is ignored when it lacks the details needed to work.
        val wantProxy = proxyKind != "none" && prefs.proxyUsable

        if (wantProxy) {
            val type = ProxyConfig.resolveType(proxyKind, prefs.proxyUser)
            sp.setInteger(settings_pack.int_types.proxy_type.swigValue(), type)
            sp.setString(settings_pack.string_types.proxy_hostname.swigValue(), prefs.proxyHost)
            sp.setInteger(settings_pack.int_types.proxy_port.swigValue(), prefs.proxyPort)
            sp.setString(settings_pack.string_types.proxy_username.swigValue(), prefs.proxyUser)
            sp.setString(settings_pack.string_types.proxy_password.swigValue(), prefs.proxyPass)
            sp.setBoolean(settings_pack.bool_types.proxy_peer_connections.swigValue(), prefs.proxyPeers)
            sp.setBoolean(settings_pack.bool_types.proxy_tracker_connections.swigValue(), prefs.proxyTrackers)
            sp.setBoolean(settings_pack.bool_types.proxy_hostnames.swigValue(), prefs.proxyHostnames)
            sp.setBoolean(settings_pack.bool_types.anonymous_mode.swigValue(), prefs.proxyForce)
            // Force-proxy mode must also kill the features that open sockets
            // outside the proxy — otherwise the user's IP still leaks.
            if (prefs.proxyForce) {
                // These are set after the discovery block above, so they override the user's LSD,
                // UPnP and NAT-PMP choices.
                sp.setBoolean(settings_pack.bool_types.enable_lsd.swigValue(), false)
                sp.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false)
                sp.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false)
            }
            // The proxy path clears lastError, so a successful rebuild removes an earlier proxy
            // warning.
            lastError = null
        } else {
            // Every proxy field is reset explicitly so applyPrefs on a live session also clears a
            // previously set proxy.
            sp.setInteger(settings_pack.int_types.proxy_type.swigValue(), ProxyConfig.NONE)
            sp.setString(settings_pack.string_types.proxy_hostname.swigValue(), "")
            sp.setInteger(settings_pack.int_types.proxy_port.swigValue(), 0)
            sp.setString(settings_pack.string_types.proxy_username.swigValue(), "")
            sp.setString(settings_pack.string_types.proxy_password.swigValue(), "")
            sp.setBoolean(settings_pack.bool_types.anonymous_mode.swigValue(), false)
            // Tell the user why the proxy is not active, rather than silently
            // letting everything connect directly.
            lastError = if (proxyKind != "none")
                "Proxy is selected but incomplete — set a host and port. Running without a proxy." else null
        }

        // Alerts we care about. Keep the mask tight to minimise wakeups.
        sp.setInteger(
            settings_pack.int_types.alert_mask.swigValue(),
            alert.status_notification.or_(alert.error_notification).or_(alert.storage_notification).to_int()
        )
        return sp
    }

    /** Re-apply prefs to a live session (no-op when not running). */
    fun applyPrefs(context: Context) {
        appContext = context.applicationContext
        val sm = session ?: return
        if (!sm.isRunning) return
        sm.applySettings(buildSettings(Prefs(appContext)))
    }

    // ---------- adding torrents ----------

    private fun sessionHandle(): SessionHandle? {
        // One handle per call, used immediately, discarded. Never cached.
        val sm = session?.takeIf { it.isRunning } ?: return null
        // The handle wraps the session's current native object, so it is built fresh on each call
        // and never kept across a restart.
        return SessionHandle(sm.swig())
    }

    private fun baseFlags(prefs: Prefs): torrent_flags_t {
        // Every add starts auto-managed so the session queue limits from buildSettings decide
        // which torrents run, and it subscribes to status updates.
        var f: torrent_flags_t = TorrentFlags.AUTO_MANAGED.or_(TorrentFlags.UPDATE_SUBSCRIBE)
        if (prefs.sequential) f = f.or_(TorrentFlags.SEQUENTIAL_DOWNLOAD)
        if (prefs.startPaused) {
            // An auto-managed torrent can never be "paused" — the session's queue
            // manager resumes it. To enter the paused state, drop auto-managed
            // and ask for PAUSED. Otherwise the add-paused choice is ignored.
            f = f.and_(TorrentFlags.AUTO_MANAGED.inv()).or_(TorrentFlags.PAUSED)
        }
        return f
    }

    /** Add from a magnet link, bare hash or http(s) .torrent URL. */
    fun addMagnet(context: Context, input: String): Boolean {
        appContext = context.applicationContext
        val link = MagnetUtil.normalise(input)
        if (link == null) {
            lastError = "That is not a magnet link, infohash or .torrent URL."
            return false
        }
        val prefs = Prefs(appContext)
        val sh = sessionHandle() ?: run {
            lastError = "Engine is not running."
            return false
        }
        return try {
            val p = AddTorrentParams.parseMagnetUri(link)
            p.savePath = prefs.savePath
            p.flags = baseFlags(prefs)
            sh.asyncAddTorrent(p)
            true
        } catch (e: Exception) {
            Log.w(TAG, "addMagnet failed", e)
            lastError = "Could not add that link: ${e.message}"
            false
        }
    }

    /** Add from raw .torrent bytes. */
    fun addTorrentBytes(context: Context, bytes: ByteArray): Boolean {
        appContext = context.applicationContext
        val prefs = Prefs(appContext)
        val sh = sessionHandle() ?: run {
            lastError = "Engine is not running."
            return false
        }
        return try {
            val ti = TorrentInfo(bytes)
            val p = AddTorrentParams().apply {
                setTorrentInfo(ti)
                savePath = prefs.savePath
                flags = baseFlags(prefs)
            }
            sh.asyncAddTorrent(p)
            true
        } catch (e: Exception) {
            Log.w(TAG, "addTorrentBytes failed", e)
            lastError = "That file is not a valid .torrent."
            false
        }
    }

    // ---------- per-torrent control ----------

    @Synchronized
    fun remove(hash: String, deleteFiles: Boolean) {
        val sm = session ?: return
        val h = handles[hash] ?: return
        try {
            // Local bookkeeping below runs even if the native remove throws, so the torrent will
            // not be restored on the next start.
            if (deleteFiles) sm.remove(h, SessionHandle.DELETE_FILES) else sm.remove(h)
        } catch (e: Exception) {
            Log.w(TAG, "remove failed", e)
        }
        handles.remove(hash)
        finishedHandled.remove(hash)
        // Both saved files are deleted so restoreTorrents will not bring the torrent back.
        resumeFile(hash).delete()
        magnetFile(hash).delete()
    }

    fun pause(hash: String) {
        val h = handles[hash] ?: return
        if (!h.isValid) return
        // Drop auto-managed so the session queue doesn't immediately un-pause it.
        h.unsetFlags(TorrentFlags.AUTO_MANAGED)
        h.pause()
        // Write resume data now, so progress up to the pause is kept.
        saveResume(h)
    }

    fun resume(hash: String) {
        val h = handles[hash] ?: return
        if (!h.isValid) return
        // Auto-managed is restored, so the torrent re-enters the session queue and may stay queued
        // if active slots are full.
        h.setFlags(TorrentFlags.AUTO_MANAGED)
        h.resume()
    }

    /** Force the torrent to verify its files, then carry on. */
    fun recheck(hash: String) {
        handles[hash]?.takeIf { it.isValid }?.forceRecheck()
    }

    fun setSequential(hash: String, on: Boolean) {
        val h = handles[hash]?.takeIf { it.isValid } ?: return
        if (on) h.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD)
        else h.unsetFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD)
    }

    /** The share link for an active torrent, if its metadata is known yet. */
    fun magnetOf(hash: String): String? {
        val h = handles[hash]?.takeIf { it.isValid } ?: return null
        return try { h.makeMagnetUri() } catch (e: Exception) { null }
    }

    @Synchronized
    fun pauseAll() {
        // Held under the lock, as the listener thread adds and removes handles; the keys are
        // copied first because pause can trigger alerts that modify handles.
        for (hash in handles.keys.toList()) pause(hash)
    }

    @Synchronized
    fun resumeAll() {
        for (hash in handles.keys.toList()) resume(hash)
    }

    // ---------- queries ----------

    data class Row(
        val hash: String,
        val name: String,
        val state: String,
        val progress: Float,        // 0..1
        val downloaded: Long,       // bytes
        val total: Long,            // bytes
        val downloadRate: Long,     // bytes/sec
        val uploadRate: Long,       // bytes/sec
        val seeds: Int,
        val peers: Int,
        val uploaded: Long,         // bytes (all time)
        val paused: Boolean,
        val finished: Boolean,
        val sequential: Boolean,
        val savePath: String,
        /** Seconds until the wanted bytes finish at the current rate, or -1. */
        val etaSeconds: Long
    )

    @Synchronized
    fun snapshot(): List<Row> {
        val out = ArrayList<Row>(handles.size)
        for ((hash, h) in handles) {
            if (!h.isValid) continue
            val st = try { h.status() } catch (e: Exception) { continue }
            // When some files are deselected, totalWanted is the smaller figure that matters;
            // before metadata it is 0, so the full total is used.
            val total = if (st.totalWanted() > 0) st.totalWanted() else st.total()
            val done = st.totalWantedDone()
            val rate = st.downloadPayloadRate().toLong()
            // Clamped so the ETA never goes negative if done briefly exceeds total.
            val left = (total - done).coerceAtLeast(0)
            out.add(
                Row(
                    hash = hash,
                    // Unresolved metadata has an empty name; show a short hash
                    // instead.
                    name = st.name()?.takeIf { it.isNotBlank() } ?: hash.take(12),
                    state = stateLabel(st),
                    progress = st.progress(),
                    downloaded = done,
                    total = total,
                    downloadRate = rate,
                    uploadRate = st.uploadPayloadRate().toLong(),
                    seeds = st.numSeeds(),
                    peers = st.numPeers(),
                    uploaded = st.allTimeUpload(),
                    paused = isPaused(h, st),
                    finished = st.isFinished,
                    sequential = h.flags.and_(TorrentFlags.SEQUENTIAL_DOWNLOAD).non_zero(),
                    savePath = try { h.savePath() } catch (e: Exception) { "" },
                    etaSeconds = if (rate > 0) left / rate else -1
                )
            )
        }
        return out
    }

    private fun isPaused(h: TorrentHandle, st: TorrentStatus): Boolean {
        // A torrent counts as paused by the user only when PAUSED is set and AUTO_MANAGED is
        // clear; an auto-managed torrent with PAUSED is just queued and may be restarted by the
        // session.
        return st.flags().and_(TorrentFlags.PAUSED).non_zero() &&
            !st.flags().and_(TorrentFlags.AUTO_MANAGED).non_zero()
    }

    private fun stateLabel(st: TorrentStatus): String = when {
        isPausedFlags(st) -> "Paused"
        st.state() == TorrentStatus.State.CHECKING_FILES ||
            st.state() == TorrentStatus.State.CHECKING_RESUME_DATA -> "Checking"
        st.state() == TorrentStatus.State.DOWNLOADING_METADATA -> "Fetching details"
        st.state() == TorrentStatus.State.SEEDING -> "Seeding"
        st.state() == TorrentStatus.State.FINISHED -> "Finished"
        st.state() == TorrentStatus.State.DOWNLOADING -> "Downloading"
        else -> "Working"
    }

    /**
     * Same rule as isPaused; stateLabel checks it first so a user-paused torrent reads "Paused"
     * whatever its underlying state.
     */
    private fun isPausedFlags(st: TorrentStatus): Boolean =
        st.flags().and_(TorrentFlags.PAUSED).non_zero() &&
            !st.flags().and_(TorrentFlags.AUTO_MANAGED).non_zero()

    /** True when torrents exist and every one has finished downloading. */
    @Synchronized
    fun allComplete(): Boolean {
        // An empty list counts as not complete, so callers do not treat an idle engine as done.
        if (handles.isEmpty()) return false
        for (h in handles.values) {
            // Invalid or unreadable handles are skipped rather than counted as unfinished.
            if (!h.isValid) continue
            val st = try { h.status() } catch (e: Exception) { continue }
            if (!st.isFinished) return false
        }
        return true
    }

    /** Aggregate session rates (bytes/sec). */
    val sessionDownloadRate: Long get() = session?.downloadRate() ?: 0L
    val sessionUploadRate: Long get() = session?.uploadRate() ?: 0L

    // ---------- resume data (persistence) ----------

    private fun saveResume(h: TorrentHandle) {
        if (!h.isValid) return
        try {
            if (h.needSaveResumeData()) h.saveResumeData()
        } catch (e: Exception) {
            Log.w(TAG, "saveResumeData failed", e)
        }
    }

    @Synchronized
    fun saveAllResumeData() {
        for (h in handles.values) saveResume(h)
        // Give the alerts a moment to arrive and be written before process death.
        try { Thread.sleep(600) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
    }

    private fun restoreTorrents(prefs: Prefs) {
        val sh = sessionHandle() ?: return
        val files = stateDir().listFiles() ?: return
        val resumes = files.filter { it.name.endsWith(".resume") }.sortedBy { it.name }

        for (f in resumes) {
            try {
                val ec = error_code()
                // read_resume_data_ex reports bad input through ec rather than by throwing, so a
                // non-zero code is checked explicitly and that file is skipped while the rest
                // still load.
                val params = libtorrent.read_resume_data_ex(
                    Vectors.bytes2byte_vector(f.readBytes()), ec)
                if (ec.value() != 0) {
                    Log.w(TAG, "resume data rejected for ${f.name}: ${ec.message()}")
                    continue
                }
                val p = AddTorrentParams(params)
                // Resume data that carries no save path would otherwise add the torrent with an
                // empty location, so the current preference fills it in.
                if (p.savePath.isNullOrBlank()) p.savePath = prefs.savePath
                sh.asyncAddTorrent(p)
            } catch (e: Exception) {
                Log.w(TAG, "could not restore ${f.name}", e)
            }
        }

        // Any saved magnet without resume data still gets re-added so the
        // torrent is not lost; it just re-verifies from scratch.
        val magnets = files.filter { it.name.endsWith(".magnet") }
        for (f in magnets) {
            val hash = f.name.removeSuffix(".magnet")
            // A torrent with both files is restored from resume data only; re-adding its magnet
            // too would add the same info hash twice.
            if (resumeFile(hash).exists()) continue
            try {
                // The magnet file holds the URI written by onAdded; trim drops any trailing
                // newline before parsing.
                val p = AddTorrentParams.parseMagnetUri(f.readText().trim())
                p.savePath = prefs.savePath
                p.flags = baseFlags(prefs)
                sh.asyncAddTorrent(p)
            } catch (e: Exception) {
                Log.w(TAG, "could not restore magnet ${f.name}", e)
            }
        }
    }

    // ---------- alerts ----------

    override fun types(): IntArray = intArrayOf(
        AlertType.ADD_TORRENT.swig(),
        AlertType.TORRENT_FINISHED.swig(),
        AlertType.TORRENT_REMOVED.swig(),
        AlertType.SAVE_RESUME_DATA.swig(),
        AlertType.METADATA_RECEIVED.swig(),
        AlertType.TORRENT_ERROR.swig()
    )

    override fun alert(a: Alert<*>) {
        // Alerts arrive on the session's listener thread; one bad alert must not stop the others
        // from being handled.
        try {
            when (a.type()) {
                AlertType.ADD_TORRENT -> onAdded(a as AddTorrentAlert)
                AlertType.METADATA_RECEIVED -> onMetadata(a as TorrentAlert<*>)
                AlertType.TORRENT_FINISHED -> onFinished(a as TorrentFinishedAlert)
                AlertType.TORRENT_REMOVED -> onRemoved(a as TorrentRemovedAlert)
                AlertType.SAVE_RESUME_DATA -> onResumeData(a as SaveResumeDataAlert)
                AlertType.TORRENT_ERROR -> {
                    // Only the latest torrent error is kept, replacing any earlier message.
                    lastError = a.message()
                    Log.w(TAG, "torrent error: ${a.message()}")
                }
                else -> Unit
            }
        } catch (e: Exception) {
            // Never let an alert kill the listener thread.
            Log.w(TAG, "alert handling failed for ${a.type()}", e)
        }
    }

    @Synchronized
    private fun onAdded(a: AddTorrentAlert) {
        val h = a.handle() ?: return
        if (!h.isValid) return
        val hash = h.infoHash().toHex()
        // Torrents are tracked by hex info hash only once libtorrent confirms the add;
        // asyncAddTorrent itself does not insert into handles.
        handles[hash] = h
        // Persist the link/identity immediately, in case resume data is never
        // produced for a torrent added while metadata is still being fetched.
        try {
            // Written before any resume data exists, so a torrent still fetching metadata can be
            // re-added from its link after a restart.
            val uri = h.makeMagnetUri()
            if (!uri.isNullOrBlank()) magnetFile(hash).writeText(uri)
        } catch (e: Exception) {
            Log.w(TAG, "could not persist magnet", e)
        }
        // saveResume only requests data when needSaveResumeData reports changes; the file itself
        // is written when the SAVE_RESUME_DATA alert arrives.
        saveResume(h)
    }

    private fun onMetadata(a: TorrentAlert<*>) {
        // Once metadata arrives the file list exists — worth capturing now.
        val h = a.handle() ?: return
        saveResume(h)
    }

    @Synchronized
    private fun onFinished(a: TorrentFinishedAlert) {
        val h = a.handle() ?: return
        if (!h.isValid) return
        val hash = h.infoHash().toHex()
        // The finished alert can fire again, for example after a recheck; add returns false for a
        // hash already seen, so the seed policy runs once per torrent per session.
        if (!finishedHandled.add(hash)) return   // already handled once

        saveResume(h)
        val prefs = Prefs(appContext)
        // If status cannot be read, zero totals are passed, leaving the outcome to SeedPolicy with
        // no recorded transfer.
        val st = try { h.status() } catch (e: Exception) { null }
        val decision = SeedPolicy.evaluate(
            prefs.seedLimits,
            st?.allTimeDownload() ?: 0L,
            st?.allTimeUpload() ?: 0L,
            st?.seedingDuration() ?: 0L
        )
        if (decision == SeedAction.STOP) {
            // Auto-managed is dropped first, otherwise the queue manager would resume the paused
            // torrent.
            h.unsetFlags(TorrentFlags.AUTO_MANAGED)
            h.pause()
        }
    }

    @Synchronized
    private fun onRemoved(a: TorrentRemovedAlert) {
        // The handle may no longer be usable at this point, so any failure reading its hash just
        // ends handling of the alert.
        val hash = try { a.handle()?.infoHash()?.toHex() } catch (e: Exception) { null } ?: return
        handles.remove(hash)
        finishedHandled.remove(hash)
    }

    private fun onResumeData(a: SaveResumeDataAlert) {
        val h = a.handle() ?: return
        if (!h.isValid) return
        val hash = try { h.infoHash().toHex() } catch (e: Exception) { return }
        try {
            // The blob is written whole, replacing any older one; restoreTorrents reads it back
            // with read_resume_data_ex.
            val bytes = AddTorrentParams.writeResumeDataBuf(a.params())
            resumeFile(hash).writeBytes(bytes)
            // Magnet backup is no longer needed once real resume data exists.
            magnetFile(hash).delete()
        } catch (e: Exception) {
            Log.w(TAG, "could not write resume data", e)
        }
    }

    /** Apply the configured seeding limits across everything. */
    @Synchronized
    fun enforceSeedLimits(prefs: Prefs) {
        val limits = prefs.seedLimits
        // With no limit configured nothing can ever be stopped, so the loop over every torrent is
        // skipped.
        if (!limits.stopAfterCompletion && limits.ratioLimit <= 0 && limits.seedMinutes <= 0) return
        for (h in handles.values) {
            if (!h.isValid) continue
            val st = try { h.status() } catch (e: Exception) { continue }
            if (!st.isFinished) continue
            // Torrents the user or an earlier pass already paused are left as they are.
            if (isPausedFlags(st)) continue   // already stopped
            if (SeedPolicy.evaluate(limits, st.allTimeDownload(), st.allTimeUpload(),
                    st.seedingDuration()) == SeedAction.STOP) {
                h.unsetFlags(TorrentFlags.AUTO_MANAGED)
                h.pause()
            }
        }
    }
}
