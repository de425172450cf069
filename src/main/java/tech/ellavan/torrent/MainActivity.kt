/*
 * Lists the engine's transfers and lets the user add, control and remove them. While the activity
 * is resumed, a runnable on the main looper calls showRows once a second, which copies
 * Engine.snapshot into the adapter and switches the empty text between the hint and the engine's
 * start failure. Every add route (typed magnet or hash, HTTP fetch on a worker thread, or a
 * document picked in the system picker) ends in report, which toasts the outcome and refreshes.
 * Row and toolbar actions call Engine by hash and then refresh at once, so the change shows
 * without waiting for the next tick.
 */
package tech.ellavan.torrent

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.URL

/** The list of transfers: adds them, controls each one, and keeps [TorrentService] running. */
class MainActivity : AppCompatActivity() {

    /**
     * The adapter calls showRowMenu with the tapped view and that row's Engine.Row; the reference
     * is taken at construction but is only used once rows are bound.
     */
    private val adapter = TorrentAdapter(::showRowMenu)
    private lateinit var empty: TextView
    /**
     * Main looper, so refresh and every showRows call it makes run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Re-reads the engine while the screen is shown.
    private val refresh = object : Runnable {
        // Reposts itself every REFRESH_MS (1000 ms) until onPause removes it, so the list is
        // re-read once a second only while the screen is in front.
        override fun run() {
            showRows()
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    /**
     * Registered as a property initializer because the launcher has to exist before the activity
     * is started. The uri is null when the picker is cancelled, and then nothing happens.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) addFile(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        empty = findViewById(R.id.empty)
        findViewById<RecyclerView>(R.id.list).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        findViewById<View>(R.id.fab).setOnClickListener { showAddDialog() }
        // Runs on every create; the tests read this request back as the next started service.
        TorrentService.start(this)
    }

    override fun onResume() {
        super.onResume()
        // post rather than postDelayed, so the first refresh runs right away instead of after one
        // interval.
        handler.post(refresh)
    }

    override fun onPause() {
        // Removing the callback stops the loop; without it the runnable would keep reposting
        // itself while the screen is hidden.
        handler.removeCallbacks(refresh)
        super.onPause()
    }

    /**
     * Because the failure needs both a recorded lastError and a stopped engine, an error from a
     * failed add while the engine runs never replaces the hint. Either text is only visible when
     * there are no rows.
     */
    private fun showRows() {
        val rows = Engine.snapshot()
        adapter.submit(rows)
        val failure = Engine.lastError?.takeIf { !Engine.isRunning }
        empty.text = if (failure != null) getString(R.string.engine_failed, failure) else getString(R.string.empty_hint)
        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    // ---- adding ----

    private fun showAddDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_add, null)
        val input = view.findViewById<EditText>(R.id.input)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.add_title)
            .setView(view)
            .setPositiveButton(R.string.add) { _, _ -> addLink(input.text.toString().trim()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
        // The add dialog is dismissed before the picker opens. application/octet-stream is listed
        // as well, so files that lack the bittorrent type can still be chosen.
        view.findViewById<View>(R.id.pick_file).setOnClickListener {
            dialog.dismiss()
            pickFile.launch(arrayOf("application/x-bittorrent", "application/octet-stream"))
        }
    }

    /**
     * The text arrives trimmed. Empty text is refused here without calling Engine; http and https
     * are matched ignoring case and go to fetch; anything else goes to Engine.addMagnet, whose
     * rejection shows up through report.
     */
    private fun addLink(text: String) = when {
        text.isEmpty() -> toast(getString(R.string.not_a_link))
        text.startsWith("http://", true) || text.startsWith("https://", true) -> fetch(text)
        else -> report(Engine.addMagnet(this, text))
    }

    /** Downloads a .torrent off the main thread, then adds it on the main thread. */
    private fun fetch(url: String) {
        toast(getString(R.string.fetching))
        Thread({
            // Any failure, including a malformed URL or an HTTP error response that makes
            // openStream throw, turns into null and gives the fetch_failed toast. The whole body
            // is read into memory.
            val bytes = try { URL(url).openStream().use { it.readBytes() } } catch (e: Exception) { null }
            // Engine is only called back on the UI thread, once the download has ended.
            runOnUiThread {
                if (bytes == null) toast(getString(R.string.fetch_failed))
                else report(Engine.addTorrentBytes(this, bytes))
            }
        }, "torrent-fetch").start()
    }

    private fun addFile(uri: Uri) {
        // Runs on the main thread. Both a null stream and a thrown exception, such as a missing
        // file, end as the cant_read_file toast.
        val bytes = try { contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (e: Exception) { null }
        if (bytes == null) toast(getString(R.string.cant_read_file))
        else report(Engine.addTorrentBytes(this, bytes))
    }

    /**
     * A failed add shows Engine.lastError, or the unknown text when none is set; the refresh makes
     * a new row appear without waiting for the next tick.
     */
    private fun report(ok: Boolean) {
        toast(if (ok) getString(R.string.added)
            else getString(R.string.add_failed, Engine.lastError ?: getString(R.string.unknown)))
        showRows()
    }

    // ---- one transfer ----

    private fun showRowMenu(anchor: View, row: Engine.Row) {
        // Labels come from the row as it was when tapped: pause or resume, and sequential on or
        // off, flip with its state. Each item's id equals its title's id, so onRowAction switches
        // on those same ids.
        val popup = PopupMenu(this, anchor)
        // Each item's id is its title's string id.
        for (title in listOf(
            if (row.paused) R.string.resume else R.string.pause,
            R.string.recheck,
            if (row.sequential) R.string.sequential_off else R.string.sequential_on,
            R.string.copy_magnet, R.string.show_path, R.string.remove
        )) popup.menu.add(Menu.NONE, title, Menu.NONE, title)
        popup.setOnMenuItemClickListener { onRowAction(it.itemId, row); true }
        popup.show()
    }

    /**
     * row is the snapshot from when the menu opened, so the sequential toggle sets the opposite of
     * that value. Remove only opens the confirmation, so the refresh at the end runs before the
     * choice is made and confirmRemove refreshes again.
     */
    private fun onRowAction(action: Int, row: Engine.Row) {
        when (action) {
            R.string.pause -> Engine.pause(row.hash)
            R.string.resume -> Engine.resume(row.hash)
            R.string.recheck -> Engine.recheck(row.hash)
            R.string.sequential_on, R.string.sequential_off -> Engine.setSequential(row.hash, !row.sequential)
            R.string.copy_magnet -> copyMagnet(row)
            R.string.show_path -> AlertDialog.Builder(this).setTitle(row.name).setMessage(row.savePath)
                .setPositiveButton(android.R.string.ok, null).show()
            R.string.remove -> confirmRemove(row)
        }
        showRows()
    }

    private fun copyMagnet(row: Engine.Row) {
        val uri = Engine.magnetOf(row.hash)
        // A transfer with no magnet yet gives a toast and leaves the clipboard as it is.
        if (uri.isNullOrBlank()) {
            toast(getString(R.string.no_magnet_yet))
            return
        }
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(row.name, uri))
        toast(getString(R.string.copied))
    }

    private fun confirmRemove(row: Engine.Row) {
        // A one-element array, so the checkbox listener can write the flag and the Remove button
        // can read it. It starts false, so files stay on disk unless the box is ticked.
        val deleteFiles = booleanArrayOf(false)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.remove_title, row.name))
            .setMultiChoiceItems(arrayOf(getString(R.string.also_delete_files)), deleteFiles) { _, _, on ->
                deleteFiles[0] = on
            }
            .setPositiveButton(R.string.remove) { _, _ ->
                Engine.remove(row.hash, deleteFiles[0])
                showRows()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ---- toolbar ----

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // After a pause or resume of all transfers, or after opening settings, the list is
            // refreshed. Unknown ids return whatever super returns and skip the refresh.
            R.id.action_pause_all -> Engine.pauseAll()
            R.id.action_resume_all -> Engine.resumeAll()
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        showRows()
        return true
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        // Refresh interval in milliseconds.
        private const val REFRESH_MS = 1000L
    }
}
