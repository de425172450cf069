/*
 * Drives MainActivity under Robolectric against a live engine. @Before opens the screen, checks
 * that it requested TorrentService, creates that service and waits until the engine runs; @After
 * destroys the service. The helpers advance the main looper so the refresh runnable and posted UI
 * work run, read the state text of each row, type into the add dialog, and fire a row popup item
 * through its listener. The tests cover the empty and failure texts, typed, fetched and picked
 * adds, every row action, and the toolbar menu.
 */
package tech.ellavan.torrent

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import tech.ellavan.torrent.TestSupport.completeTorrent
import tech.ellavan.torrent.TestSupport.rows
import tech.ellavan.torrent.TestSupport.torrent
import tech.ellavan.torrent.TestSupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=Film"
    private lateinit var activity: MainActivity
    private lateinit var service: ServiceController<TorrentService>

    /** Opens the screen as the launcher does and creates the service that it starts. */
    @Before fun open() {
        // Written before the activity and service are built, so the engine starts with Wi-Fi-only
        // off.
        TestSupport.setPrefs(Prefs.WIFI_ONLY to false)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(TorrentService::class.java.name, started.component!!.className)
        service = Robolectric.buildService(TorrentService::class.java, started).create().startCommand(0, 1)
        waitUntil("the engine") { Engine.isRunning }
    }

    @After fun close() { service.destroy() }

    /**
     * Advances the looper clock by one second, which covers the 1000 ms refresh delay, so every
     * call runs at least one refresh.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun rowStates(): List<String> {
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.state).text.toString() }
    }

    /**
     * Polls, because fetch works on its own thread. Each check idles the looper so the toast
     * posted through runOnUiThread can appear.
     */
    private fun waitForToast(text: String) = waitUntil("toast $text") { idle(); ShadowToast.getTextOfLatestToast() == text }

    private fun addThroughDialog(text: String) {
        activity.findViewById<View>(R.id.fab).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun rowMenu(title: Int) {
        waitUntil("a row") { rowStates().isNotEmpty() }
        // The popup item is fired through the listener and found by its string id, because each
        // item's id is its title's string id.
        activity.findViewById<RecyclerView>(R.id.list).getChildAt(0).findViewById<View>(R.id.menu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(title))
    }

    @Test fun showsTheEmptyHintThenTheTransfers() {
        val empty = activity.findViewById<TextView>(R.id.empty)
        idle()
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(activity.getString(R.string.empty_hint), empty.text.toString())
        Engine.addMagnet(activity, magnet)
        // A magnet without metadata yet shows this state, 0% and a size of 0 B.
        waitUntil("the row") { rowStates() == listOf("Fetching details · 0% · 0 B") }
        assertEquals(View.GONE, empty.visibility)

        Engine.stop()
        // With the engine stopped and a failure recorded, showRows replaces the hint with the
        // failure text.
        Engine.recordStartFailure(IllegalStateException("no session"))
        idle()
        assertTrue(empty.text.startsWith("The transfer engine is not running: "))
    }

    @Test fun addsAMagnetLinkAndRefusesBadEntries() {
        // Blank input is trimmed to empty and refused before Engine is called. "not a link"
        // reaches addMagnet, and its lastError is wrapped in the add_failed text.
        addThroughDialog("  ")
        assertEquals(activity.getString(R.string.not_a_link), ShadowToast.getTextOfLatestToast())
        addThroughDialog("not a link")
        assertEquals("Could not add: That is not a magnet link, infohash or .torrent URL.",
            ShadowToast.getTextOfLatestToast())
        addThroughDialog(magnet)
        assertEquals(activity.getString(R.string.added), ShadowToast.getTextOfLatestToast())
        waitUntil("the row") { rowStates().size == 1 }
    }

    @Test fun fetchesATorrentOverHttp() {
        // Port 0 takes a free port. Only /a.torrent has a handler, so /missing.torrent gets an
        // error status, openStream throws and fetch_failed is shown.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val body = torrent("served.bin", ByteArray(40) { it.toByte() })
        server.createContext("/a.torrent") { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { o -> o.write(body) } }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            addThroughDialog("$base/missing.torrent")
            waitForToast(activity.getString(R.string.fetch_failed))
            addThroughDialog("$base/a.torrent")
            waitForToast(activity.getString(R.string.added))
            waitUntil("the row") { rowStates().size == 1 }
        } finally {
            server.stop(0)
        }
    }

    @Test fun addsAPickedFile() {
        val file = File(activity.cacheDir, "picked.torrent").apply { writeBytes(torrent("picked.bin", ByteArray(20))) }
        fun pick(uri: Uri) {
            activity.findViewById<View>(R.id.fab).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.pick_file).performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // A file URI that does not exist makes openInputStream fail, which leads to
        // cant_read_file.
        pick(Uri.fromFile(File(activity.cacheDir, "gone.torrent")))
        assertEquals(activity.getString(R.string.cant_read_file), ShadowToast.getTextOfLatestToast())
        pick(Uri.fromFile(file))
        assertEquals(activity.getString(R.string.added), ShadowToast.getTextOfLatestToast())
        waitUntil("the row") { rowStates().size == 1 }
    }

    @Test fun rowMenuControlsOneTransfer() {
        Engine.addTorrentBytes(activity, completeTorrent("movie.mkv"))
        // Seeding needs the content on disk, which completeTorrent provides. After pausing the
        // label becomes resume, so the following steps come in this order.
        waitUntil("seeding") { rowStates().firstOrNull()?.startsWith("Seeding") == true }
        rowMenu(R.string.pause)
        assertTrue(rowStates()[0].startsWith("Paused"))
        rowMenu(R.string.resume)
        rowMenu(R.string.sequential_on)
        assertTrue(rowStates()[0].endsWith("· in order"))
        rowMenu(R.string.copy_magnet)
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertTrue(clip.startsWith("magnet:?xt=urn:btih:" + rows()[0].hash))
        rowMenu(R.string.show_path)
        assertEquals(rows()[0].savePath, (ShadowDialog.getLatestDialog() as AlertDialog)
            .findViewById<TextView>(android.R.id.message)!!.text.toString())

        val file = File(rows()[0].savePath, "movie.mkv")
        rowMenu(R.string.remove)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // Ticking the only item sets the delete-files flag, so removal also deletes movie.mkv. The
        // test waits for the file, since it can be deleted after the row is already gone.
        confirm.listView.performItemClick(null, 0, 0)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(emptyList<String>(), rowStates())
        waitUntil("the file deleted") { !file.exists() }
    }

    @Test fun toolbarMenuPausesResumesAndOpensSettings() {
        Engine.addMagnet(activity, magnet)
        waitUntil("the row") { rowStates().size == 1 }
        // Pause all, then resume all, are checked on the engine's rows; settings is checked
        // through the next activity the screen started.
        shadowOf(activity).clickMenuItem(R.id.action_pause_all)
        assertTrue(rows().all { it.paused })
        shadowOf(activity).clickMenuItem(R.id.action_resume_all)
        assertFalse(rows().any { it.paused })
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
