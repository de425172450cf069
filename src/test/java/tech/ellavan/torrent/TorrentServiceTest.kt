/*
 * Robolectric tests that start TorrentService with its start intent, send it the command intents
 * its notification buttons carry, and then check the posted notification, the Engine's rows and
 * pause state, and the files left on disk. Each test sets preferences, then calls startService,
 * which stores the controller that the @After method destroys, so every test must start the
 * service. Network and battery states are set through Robolectric shadows, and tick runs the main
 * looper so the service reacts to them before an assertion.
 */
package tech.ellavan.torrent

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.ellavan.torrent.TestSupport.app
import tech.ellavan.torrent.TestSupport.completeTorrent
import tech.ellavan.torrent.TestSupport.rows
import tech.ellavan.torrent.TestSupport.setPrefs
import tech.ellavan.torrent.TestSupport.torrent
import tech.ellavan.torrent.TestSupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class TorrentServiceTest {

    /**
     * Set by startService; stop fails on an uninitialized lateinit if a test never started the
     * service.
     */
    private lateinit var service: ServiceController<TorrentService>

    /** Starts the service with the intent that MainActivity sends. */
    private fun startService() {
        val intent = Intent(app, TorrentService::class.java).setAction(TorrentService.ACTION_START)
        service = Robolectric.buildService(TorrentService::class.java, intent).create().startCommand(0, 1)
        // Polls because the engine may not be running yet when startCommand returns.
        waitUntil("the engine") { Engine.isRunning }
    }

    @After fun stop() { service.destroy() }

    /**
     * Runs main-looper work that is due within two seconds of fake time, so the service can react
     * to changed network, battery or transfers.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun notification(): Notification {
        tick()
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(TorrentService.NOTIFICATION_ID)
    }

    private fun title() = notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /**
     * Delivers another start command to the same service instance, as a notification button's
     * PendingIntent would.
     */
    private fun command(action: String) = service.withIntent(Intent(app, TorrentService::class.java).setAction(action)).startCommand(0, 2)

    private fun network(vararg capabilities: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        for (c in capabilities) shadowOf(caps).addCapability(c)
        // Without NET_CAPABILITY_NOT_METERED the active network is metered, and the test expects
        // Wi-Fi-only to hold transfers on it.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test fun notificationShowsTheTransfersAndItsActionsWork() {
        setPrefs(Prefs.WIFI_ONLY to false)
        startService()
        assertEquals(app.getString(R.string.notif_idle), title())

        // One transfer with half of its data on disk: its name and progress.
        val content = ByteArray(32) { it.toByte() }
        // Only the first 16 of the 32 bytes are on disk, so the file check matches half the data:
        // progress 0.5, shown as 50.
        File(Prefs(app).savePath).apply { mkdirs() }.resolve("half.bin").writeBytes(content.copyOf(16))
        Engine.addTorrentBytes(app, torrent("half.bin", content))
        waitUntil("checked") { rows().singleOrNull()?.progress == 0.5f }
        val one = notification()
        assertEquals("half.bin", one.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(50, one.extras.getInt(Notification.EXTRA_PROGRESS))

        // A magnet has no metadata, so this row is never checked; the second row turns the title
        // into a count.
        Engine.addMagnet(app, "0123456789abcdef0123456789abcdef01234567")
        waitUntil("two rows") { rows().size == 2 }
        assertEquals("2 active transfers", title())

        val actions = notification().actions.map { shadowOf(it.actionIntent) }
        assertEquals(listOf(TorrentService.ACTION_PAUSE_ALL, TorrentService.ACTION_RESUME_ALL, TorrentService.ACTION_STOP),
            actions.map { it.savedIntent.action })
        // The three request codes must differ, so each button keeps its own PendingIntent.
        assertEquals(3, actions.map { it.requestCode }.toSet().size)
        command(TorrentService.ACTION_PAUSE_ALL)
        assertTrue(rows().all { it.paused })
        command(TorrentService.ACTION_RESUME_ALL)
        assertFalse(rows().any { it.paused })
        command(TorrentService.ACTION_STOP)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertFalse(Engine.isRunning)
        // Destroying the service saves resume data, which leaves at least one .resume file under
        // filesDir/state.
        assertTrue(File(app.filesDir, "state").list()!!.any { it.endsWith(".resume") })
    }

    @Test fun wifiOnlyAndBatteryRulesHoldTransfers() {
        // Wi-Fi-only is not set here, and the test expects it to be in force; a battery below 20%
        // should hold transfers.
        setPrefs(Prefs.BATTERY_MIN to "20")
        network(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        startService()
        assertEquals("Waiting for Wi-Fi", title())
        assertTrue(Engine.isSessionPaused)
        network(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        tick()
        assertFalse(Engine.isSessionPaused)

        val battery = shadowOf(app.getSystemService(BatteryManager::class.java))
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 10)
        battery.setIsCharging(false)
        // No tick is needed first, because title() ticks before it reads.
        assertEquals("Paused \u2014 battery below 20%", title())
        assertTrue(Engine.isSessionPaused)
        // Charging lifts the battery hold whatever the level.
        battery.setIsCharging(true)
        tick()
        assertFalse(Engine.isSessionPaused)
        battery.setIsCharging(false)
        // BatteryManager gives Int.MIN_VALUE for a property it cannot read, and an unknown level
        // must not hold transfers.
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, Int.MIN_VALUE)
        tick()
        assertFalse(Engine.isSessionPaused)
    }

    @Test fun shutsDownWhenEveryTransferIsDone() {
        setPrefs(Prefs.WIFI_ONLY to false, Prefs.SHUTDOWN_WHEN_DONE to true)
        startService()
        tick()
        // With no transfers yet, the service does not stop itself; it does once its single
        // transfer has finished.
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        Engine.addTorrentBytes(app, completeTorrent("all.bin"))
        waitUntil("finished") { rows().singleOrNull()?.finished == true }
        tick()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
