package tech.ellavan.torrent

import android.app.Application
import androidx.preference.PreferenceManager
import com.dampcake.bencode.Bencode
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment

/** Shared by the tests: the app, its settings, .torrent files made on the spot, and waiting. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun setPrefs(vararg pairs: Pair<String, Any>) {
        val e = PreferenceManager.getDefaultSharedPreferences(app).edit()
        // Booleans are stored as booleans and everything else as strings, numbers such as "7000"
        // included.
        for ((k, v) in pairs) if (v is Boolean) e.putBoolean(k, v) else e.putString(k, v.toString())
        // commit writes synchronously, so the next Prefs read sees the values.
        e.commit()
    }

    /** A single-file .torrent for [content], in pieces of [pieceLength] bytes. */
    fun torrent(name: String, content: ByteArray, pieceLength: Int = 16): ByteArray {
        val sha1 = MessageDigest.getInstance("SHA-1")
        // The SHA-1 of each piece, joined together: 40 bytes in pieces of 16 give 3 hashes and 60
        // bytes. Empty content makes reduce throw.
        val pieces = content.toList().chunked(pieceLength).map { sha1.digest(it.toByteArray()) }
            .reduce { a, b -> a + b }
        val info = mapOf("name" to name, "length" to content.size.toLong(),
            "piece length" to pieceLength.toLong(), "pieces" to ByteBuffer.wrap(pieces))
        return Bencode(true).encode(mapOf("info" to info))
    }

    /** A .torrent whose whole content already lies under the save path. */
    fun completeTorrent(name: String): ByteArray {
        val content = "$name: some bytes that the pieces cover".toByteArray()
        // Written under the current save path, so setPrefs for SAVE_PATH must come before this
        // call.
        File(Prefs(app).savePath).apply { mkdirs() }.resolve(name).writeBytes(content)
        return torrent(name, content)
    }

    fun waitUntil(what: String, condition: () -> Boolean) {
        // Polls every 20 ms for up to five seconds of real time.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun rows() = Engine.snapshot()
}
