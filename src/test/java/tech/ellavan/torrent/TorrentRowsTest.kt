/*
 * Checks how TorrentAdapter turns an Engine.Row into the state line, the stats line and the
 * progress bar, and which typed inputs Engine.addMagnet accepts. row builds a Row with a fixed
 * upload rate of 512, 3 of 7 peers and no ETA, and varies the rest. bind creates and binds one
 * holder inside a themed context.
 */
package tech.ellavan.torrent

import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.ellavan.torrent.TestSupport.app
import tech.ellavan.torrent.TestSupport.rows
import tech.ellavan.torrent.TestSupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class TorrentRowsTest {

    @After fun stop() = Engine.stop()

    private fun row(progress: Float, downloaded: Long, total: Long, rate: Long = 0, uploaded: Long = 0,
                    finished: Boolean = false, sequential: Boolean = false, state: String = "Downloading") =
        Engine.Row("ab", "Name", state, progress, downloaded, total, rate, 512, 3, 7, uploaded,
            paused = false, finished = finished, sequential = sequential, savePath = "/x", etaSeconds = -1)

    /** The row's state, stats and bar as TorrentAdapter binds them. */
    private fun bind(row: Engine.Row): Triple<String, String, Int> {
        val adapter = TorrentAdapter { _, _ -> }
        adapter.submit(listOf(row))
        // A themed context is needed to inflate the row layout; the parent is only a container.
        val holder = adapter.onCreateViewHolder(FrameLayout(ContextThemeWrapper(app, R.style.Theme_Torrent)), 0)
        adapter.onBindViewHolder(holder, 0)
        val v = holder.itemView
        return Triple(v.findViewById<TextView>(R.id.state).text.toString(),
            v.findViewById<TextView>(R.id.stats).text.toString(), v.findViewById<ProgressBar>(R.id.bar).progress)
    }

    @Test fun rowsShowProgressSizesRatesAndRatio() {
        val downloading = bind(row(0.25f, 262_144, 1_048_576, rate = 1024))
        // 262_144 bytes is 256.0 KB and 1_048_576 is 1.0 MB. Progress 0.25 gives both 25% and a
        // bar value of 25.
        assertEquals("Downloading · 25% · 256.0 KB / 1.0 MB", downloading.first)
        // The time left is shown even though etaSeconds is -1: the remaining 1_048_576 − 262_144 =
        // 786_432 bytes at 1024 B/s take 768 s, shown as 12m 48s.
        assertEquals("↓ 1.0 KB/s   ↑ 512 B/s   3/7 peers   12m 48s left", downloading.second)
        assertEquals(25, downloading.third)

        val finished = bind(row(1f, 1000, 1000, uploaded = 1500, finished = true, state = "Seeding"))
        // 1500 uploaded over 1000 downloaded gives ratio 1.50, and a finished row shows no time
        // left.
        assertEquals("↓ 0 B/s   ↑ 512 B/s   3/7 peers   ratio 1.50", finished.second)
        assertEquals(100, finished.third)
        // With nothing downloaded the ratio is a dash.
        assertTrue(bind(row(1f, 0, 0, finished = true)).second.endsWith("ratio —"))

        assertTrue(bind(row(0.5f, 5, 10, sequential = true)).first.endsWith(" · in order"))
        // A zero total is shown as 0 B, without a "/ total" part.
        assertEquals("Fetching details · 0% · 0 B", bind(row(0f, 0, 0, state = "Fetching details")).first)
    }

    @Test fun addMagnetTakesLinksAndBareHashesOnly() {
        Engine.start(app)
        // Accepted are a link with spaces around it, 40 upper-case hex characters and 32 base32
        // characters. The https URL is refused because only the activity fetches URLs; 39 hex
        // characters are refused, and so is the base32 string that contains 1.
        for (input in listOf(" magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567 ",
                "ABCDEF0123456789ABCDEF0123456789ABCDEF01", "AEBAGBAFAYDQQCIKBMGA2DQPCAIREEYU")) {
            assertTrue(input, Engine.addMagnet(app, input))
        }
        for (input in listOf("", "   ", "hello", "https://example.org/a.torrent",
                "0123456789abcdef0123456789abcdef0123456", "AEBAGBAFAYDQQCIKBMGA2DQPCAIREE1U")) {
            assertFalse(input, Engine.addMagnet(app, input))
            assertEquals("That is not a magnet link, infohash or .torrent URL.", Engine.lastError)
        }
        waitUntil("three rows") { rows().size == 3 }
        // Hashes come back as lower-case hex: the upper-case hex is lowered, and the base32 hash
        // is expected as the third value.
        assertEquals(setOf("0123456789abcdef0123456789abcdef01234567", "abcdef0123456789abcdef0123456789abcdef01",
            "0102030405060708090a0b0c0d0e0f1011121314"), rows().map { it.hash }.toSet())
    }
}
