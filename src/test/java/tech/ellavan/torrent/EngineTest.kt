/*
 * Tests Engine against the real session under Robolectric. Prefs are written through TestSupport,
 * and waitUntil polls Engine.snapshot for up to five seconds. The cases cover transfers restored
 * from resume files, how prefs become session settings, prefs applied when a transfer is added,
 * pausing a transfer once it completes, and SeedPolicy's limits. The @After stop ends every engine
 * a test has started.
 */
package tech.ellavan.torrent

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.libtorrent4j.swig.settings_pack.bool_types
import org.libtorrent4j.swig.settings_pack.int_types
import org.libtorrent4j.swig.settings_pack.string_types
import org.robolectric.RobolectricTestRunner
import tech.ellavan.torrent.TestSupport.app
import tech.ellavan.torrent.TestSupport.completeTorrent
import tech.ellavan.torrent.TestSupport.rows
import tech.ellavan.torrent.TestSupport.setPrefs
import tech.ellavan.torrent.TestSupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class EngineTest {

    /**
     * Forty hex characters, so addMagnet accepts it both bare and inside a link.
     */
    private val hash = "0123456789abcdef0123456789abcdef01234567"

    @After fun stop() = Engine.stop()

    @Test fun transfersComeBackAfterARestart() {
        Engine.start(app)
        assertTrue(Engine.addMagnet(app, "magnet:?xt=urn:btih:$hash&dn=Film"))
        assertTrue(Engine.addTorrentBytes(app, completeTorrent("book.txt")))
        waitUntil("both rows") { rows().size == 2 }
        val state = File(app.filesDir, "state")
        // Each transfer gets a .resume file under filesDir/state. Waiting for both before stopping
        // ensures the restart has something to load.
        waitUntil("resume data") { state.list()!!.count { it.endsWith(".resume") } == 2 }
        Engine.stop()
        // Adds a resume file that is not bencode. The restart must skip it, because exactly two
        // rows are expected back.
        File(state, "ffffffffffffffffffffffffffffffffffffffff.resume").writeText("not bencode")

        Engine.start(app)
        waitUntil("restored rows") { rows().size == 2 }
        assertEquals(setOf("Film", "book.txt"), rows().map { it.name }.toSet())
        // book.txt is already on disk through completeTorrent, so the restored transfer finishes
        // once its data has been checked.
        waitUntil("the restored file checked") { rows().any { it.finished } }
    }

    @Test fun buildSettingsFollowsPrefs() {
        setPrefs(Prefs.ENCRYPTION to "require", Prefs.PORT_RANDOM to false, Prefs.PORT_FIXED to "7000",
            Prefs.PROXY_KIND to "socks5", Prefs.PROXY_HOST to "proxy.local", Prefs.PROXY_PORT to "1080",
            Prefs.PROXY_USER to "me", Prefs.PROXY_FORCE to true)
        // "require" gives out_enc_policy 0, a fixed port listens on 7000 for both IPv4 and IPv6,
        // and a user name selects SOCKS5_PW. A forced proxy turns off LSD and NAT-PMP, and a
        // complete proxy records no error.
        var sp = Engine.buildSettings(Prefs(app))
        assertEquals(0, sp.getInteger(int_types.out_enc_policy.swigValue()))
        assertEquals("0.0.0.0:7000,[::]:7000", sp.getString(string_types.listen_interfaces.swigValue()))
        assertEquals(ProxyConfig.SOCKS5_PW, sp.getInteger(int_types.proxy_type.swigValue()))
        assertEquals("proxy.local", sp.getString(string_types.proxy_hostname.swigValue()))
        assertFalse(sp.getBoolean(bool_types.enable_lsd.swigValue()))
        assertFalse(sp.getBoolean(bool_types.enable_natpmp.swigValue()))
        assertEquals(null, Engine.lastError)

        // Keys left out keep their earlier values, so the host is still proxy.local. "disable"
        // gives in_enc_policy 2, a random port becomes port 0, an empty user means plain SOCKS5,
        // and an unforced proxy leaves LSD on.
        setPrefs(Prefs.ENCRYPTION to "disable", Prefs.PORT_RANDOM to true, Prefs.PROXY_USER to "",
            Prefs.PROXY_FORCE to false)
        sp = Engine.buildSettings(Prefs(app))
        assertEquals(2, sp.getInteger(int_types.in_enc_policy.swigValue()))
        assertEquals("0.0.0.0:0,[::]:0", sp.getString(string_types.listen_interfaces.swigValue()))
        assertEquals(ProxyConfig.SOCKS5, sp.getInteger(int_types.proxy_type.swigValue()))
        assertTrue(sp.getBoolean(bool_types.enable_lsd.swigValue()))

        // Without a host the proxy falls back to NONE and the reason is kept in lastError.
        setPrefs(Prefs.PROXY_HOST to "")
        sp = Engine.buildSettings(Prefs(app))
        assertEquals(ProxyConfig.NONE, sp.getInteger(int_types.proxy_type.swigValue()))
        assertTrue(Engine.lastError!!.startsWith("Proxy is selected but incomplete"))
    }

    @Test fun addOptionsReachANewTransfer() {
        val dir = File(app.filesDir, "elsewhere")
        setPrefs(Prefs.START_PAUSED to true, Prefs.SEQUENTIAL to true, Prefs.SAVE_PATH to dir.path)
        Engine.start(app)
        // A bare hash with the three add prefs set: the new row must be paused, in order, and
        // saved under dir.
        Engine.addMagnet(app, hash)
        waitUntil("the row") { rows().size == 1 }
        val row = rows()[0]
        assertTrue(row.paused)
        assertEquals("Paused", row.state)
        assertTrue(row.sequential)
        assertEquals(dir.path, row.savePath)
    }

    @Test fun stopAfterCompletionPausesAFinishedTransfer() {
        setPrefs(Prefs.STOP_AFTER_COMPLETE to true)
        Engine.start(app)
        // The content is on disk already, so the transfer finishes after checking and the
        // stop-after-complete pref then pauses it.
        Engine.addTorrentBytes(app, completeTorrent("done.bin"))
        waitUntil("finished and paused") { rows().singleOrNull()?.let { it.finished && it.paused } == true }
    }

    @Test fun seedPolicyRules() {
        val ratio = SeedLimits(ratioLimit = 1.5)
        // 2000 and 3000 sit exactly on 1.5 and 2000 and 2999 just under it, so the ratio limit
        // stops at equality. With 0 as the second argument the ratio limit never stops seeding.
        assertEquals(SeedAction.STOP, SeedPolicy.evaluate(ratio, 2000, 3000, 0))
        assertEquals(SeedAction.KEEP_SEEDING, SeedPolicy.evaluate(ratio, 2000, 2999, 0))
        assertEquals(SeedAction.KEEP_SEEDING, SeedPolicy.evaluate(ratio, 0, 5000, 0))
        val minutes = SeedLimits(seedMinutes = 30)
        // 30 minutes is 1800 seconds: 1800 stops and 1799 does not. Empty SeedLimits keep seeding
        // whatever the numbers.
        assertEquals(SeedAction.STOP, SeedPolicy.evaluate(minutes, 1, 0, 1800))
        assertEquals(SeedAction.KEEP_SEEDING, SeedPolicy.evaluate(minutes, 1, 0, 1799))
        assertEquals(SeedAction.KEEP_SEEDING, SeedPolicy.evaluate(SeedLimits(), 1, 100, 100_000))
    }
}
