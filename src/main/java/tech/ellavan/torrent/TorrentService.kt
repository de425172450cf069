/*
 * Keeps the torrent engine running as a foreground service with a partial wake lock and starts the
 * engine on its own thread. A main-looper tick every two seconds applies the Wi-Fi and battery
 * rules, enforces seed limits, refreshes the ongoing notification and stops the service when
 * shutdown-when-done applies. The run rules store their result in holdReason, which the
 * notification then shows as its title. Notification buttons send PendingIntents back to this
 * service, and onStartCommand turns them into Engine calls. The notification channel must exist
 * before startForeground is called, so setUp creates it first.
 */
package tech.ellavan.torrent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the torrent engine and all transfers alive in the
 * background. The engine itself runs on a dedicated background thread started here,
 * not on the main thread.
 */
class TorrentService : Service() {

    /**
     * Created and acquired in setUp and released in onDestroy, so the CPU stays awake for the
     * whole life of the service.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Both the tick and the power receiver run on the main thread, so calls to applyRunRules never
     * overlap.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * When non-null, says why the session is held and replaces the notification title; null means
     * no run rule applies.
     */
    @Volatile private var holdReason: String? = null

    // Periodic tick: applies run-rules (Wi-Fi-only / battery), enforces seed limits,
    // refreshes the notification, and handles shutdown-when-done.
    private val tick = object : Runnable {
        override fun run() {
            try {
                applyRunRules()
                Engine.enforceSeedLimits(Prefs(this@TorrentService))
                updateNotification()
                maybeShutDown()
            } catch (_: Exception) {
                // never let one bad tick kill the foreground service
            }
            // Posts itself again even after a failed tick; onDestroy ends the loop by clearing the
            // handler.
            handler.postDelayed(this, TICK_MS)
        }
    }

    /**
     * Re-checks the rules as soon as a charger is plugged in or removed, instead of waiting for
     * the next tick.
     */
    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) { applyRunRules() }
    }

    override fun onCreate() {
        super.onCreate()
        // Catch Throwable (not just Exception) so a failed setup stops the service
        // and is recorded instead of crashing the process.
        try {
            setUp()
        } catch (t: Throwable) {
            Log.e(TAG, "service setup failed", t)
            Engine.recordStartFailure(t)
            stopSelf()
        }
    }

    private fun setUp() {
        createChannel()
        // A failure here is logged and setup continues, so the wake lock, engine thread, receiver
        // and tick still start.
        try { startForeground(NOTIFICATION_ID, buildNotification()) }
        catch (e: Exception) { Log.w(TAG, "startForeground failed", e) }

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torrent:transfers").apply {
            // Not reference-counted, so the single release in onDestroy frees it however many
            // times it was acquired; there is no timeout.
            setReferenceCounted(false); acquire()
        }

        // Engine off the main thread.
        // Engine start can block, so it runs on its own thread; failures there are recorded but do
        // not stop the service.
        Thread({
            // The service is passed as the Context, and any failure is recorded for the engine to
            // report.
            try { Engine.start(this) } catch (t: Throwable) {
                Log.e(TAG, "engine failed to start", t); Engine.recordStartFailure(t)
            }
        }, "torrent-engine-start").start()

        ContextCompat.registerReceiver(
            this, powerReceiver,
            IntentFilter(Intent.ACTION_POWER_CONNECTED).apply { addAction(Intent.ACTION_POWER_DISCONNECTED) },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // The first tick runs right away and the rest follow every TICK_MS.
        handler.post(tick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handles failures the same way as onCreate: it records the error, stops the service and
        // asks not to be restarted.
        return try { handleStart(intent) } catch (t: Throwable) {
            Log.e(TAG, "onStartCommand failed", t); Engine.recordStartFailure(t)
            stopSelf(); START_NOT_STICKY
        }
    }

    private fun handleStart(intent: Intent?): Int {
        when (intent?.action) {
            // Returns before startForeground, so a stop request does not post the notification
            // again.
            ACTION_STOP -> { stopSelf(); return START_NOT_STICKY }
            ACTION_PAUSE_ALL -> Engine.pauseAll()
            ACTION_RESUME_ALL -> Engine.resumeAll()
        }
        // Called on every command, which satisfies startForegroundService and refreshes the
        // notification after pause or resume.
        try { startForeground(NOTIFICATION_ID, buildNotification()) }
        catch (e: Exception) { Log.w(TAG, "startForeground failed", e) }
        // If the system kills the service, it restarts it with a null intent; a null action
        // matches no branch and only posts the notification again.
        return START_STICKY
    }

    override fun onDestroy() {
        // A null token removes every pending callback, including the reposted tick.
        handler.removeCallbacksAndMessages(null)
        // Unregistering throws if setUp failed before registering, so the exception is ignored.
        try { unregisterReceiver(powerReceiver) } catch (_: Exception) {}
        Engine.stop()
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ---- run rules: Wi-Fi-only + battery ----------------------------------------

    private fun applyRunRules() {
        // The Wi-Fi rule takes priority, and the battery rule is checked only when batteryMin is
        // above zero. For example, with batteryMin 20, 15% charge and no charger, the reason
        // becomes "Paused — battery below 20%". A reading of -1 skips the battery rule. If no
        // reason holds, a paused session is resumed, whatever paused it.
        val p = Prefs(this)
        var reason: String? = null

        if (p.wifiOnly && isMetered())
            reason = "Waiting for Wi-Fi"
        else if (p.batteryMin > 0) {
            val pct = batteryPercent()
            if (pct >= 0 && pct < p.batteryMin && !isCharging())
                reason = "Paused \u2014 battery below ${p.batteryMin}%"
        }

        holdReason = reason
        if (reason != null) {
            if (!Engine.isSessionPaused) Engine.pauseSession()
        } else if (Engine.isSessionPaused) {
            Engine.resumeSession()
        }
    }

    private fun isMetered(): Boolean {
        // With no connectivity manager the network counts as unmetered; with no active network or
        // no capabilities it counts as metered, so a Wi-Fi-only session waits.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val net = cm.activeNetwork ?: return true
        val caps = cm.getNetworkCapabilities(net) ?: return true
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return true
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) return true
        return false
    }

    private fun batteryPercent(): Int {
        val bm = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return -1
        // Returns a capacity percentage, or -1 when the battery manager is unavailable.
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    private fun isCharging(): Boolean {
        val bm = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return false
        return bm.isCharging
    }

    private fun maybeShutDown() {
        if (!Prefs(this).shutdownWhenDone) return
        // stopSelf leads to onDestroy, which stops the engine.
        if (Engine.allComplete()) stopSelf()
    }

    // ---- notification ------------------------------------------------------------

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java)
        // If the channel already exists, nothing is recreated, so the user's settings for it are
        // kept.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(CHANNEL_ID, getString(R.string.channel_transfers), NotificationManager.IMPORTANCE_LOW).apply {
            description = getString(R.string.channel_transfers_desc)
            setShowBadge(false)
        }
        nm.createNotificationChannel(ch)
    }

    private fun buildNotification(): Notification {
        val list = Engine.snapshot()
        val active = list.count { !it.paused && !it.finished }
        val done = list.count { it.finished }

        // If there are three transfers and two are active, the title is the notif_active plural
        // formatted with 2.
        val title = holdReason ?: when {
            list.isEmpty() -> getString(R.string.notif_idle)
            active > 0 -> resources.getQuantityString(R.plurals.notif_active, active, active)
            else -> getString(R.string.notif_all_done)
        }
        val subtitle = if (list.isEmpty()) getString(R.string.notif_idle_text)
            else "↓ ${Format.rate(Engine.sessionDownloadRate)}   ↑ ${Format.rate(Engine.sessionUploadRate)}" +
                (if (done > 0) "   •   $done done" else "")

        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )

        val b = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_torrent)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .addAction(buildAction(ACTION_PAUSE_ALL, R.string.pause_all))
            .addAction(buildAction(ACTION_RESUME_ALL, R.string.resume_all))
            .addAction(buildAction(ACTION_STOP, R.string.stop_engine))

        // Single unfinished transfer: show real progress.
        val only = list.singleOrNull { !it.finished }
        // With exactly one unfinished transfer of known size, its own progress replaces the
        // summary. For example, progress 0.456 gives a bar at 45. A hold reason still takes the
        // title.
        if (only != null && only.total > 0) {
            val pct = (only.progress * 100).toInt().coerceIn(0, 100)
            b.setProgress(100, pct, false)
            b.setContentTitle(holdReason ?: only.name)
            b.setContentText("${Format.percent(only.progress)} of ${Format.bytes(only.total)}   ↓ ${Format.rate(only.downloadRate)}")
        }
        return b.build()
    }

    private fun buildAction(action: String, labelRes: Int): NotificationCompat.Action {
        // Each action gets its own request code from the hash of its string.
        val pi = PendingIntent.getService(
            this, action.hashCode(),
            Intent(this, TorrentService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Action.Builder(0, getString(labelRes), pi).build()
    }

    private fun updateNotification() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Posting with the foreground notification's id replaces that notification in place.
        try { nm.notify(NOTIFICATION_ID, buildNotification()) } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "TorrentService"
        const val CHANNEL_ID = "transfers"
        const val NOTIFICATION_ID = 1
        const val ACTION_START = "tech.example.torrent.START"
        const val ACTION_STOP = "tech.example.torrent.STOP"
        const val ACTION_PAUSE_ALL = "tech.example.torrent.PAUSE_ALL"
        const val ACTION_RESUME_ALL = "tech.example.torrent.RESUME_ALL"

        private const val TICK_MS = 2000L

        /**
         * On Android O and later, startForegroundService requires a prompt startForeground call,
         * which setUp and handleStart both make.
         */
        fun start(context: Context) {
            val i = Intent(context, TorrentService::class.java).setAction(ACTION_START)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i)
            else context.startService(i)
        }
    }
}
