/*
 * Opens SettingsActivity with the engine running and checks that a preference exists for every
 * String constant declared in Prefs, plus the version and engine notes. It then checks the
 * defaults and summaries, how Prefs.maxActive reads typed text, the input types of the port and
 * password dialogs, and the crash-reports dialog text. Last, it edits the download limit, pauses
 * and stops the screen, stops the engine, and reads the saved session file to confirm that the
 * value reached the session.
 */
package tech.ellavan.torrent

import android.os.Looper
import android.text.InputType
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import java.io.File
import java.lang.reflect.Modifier
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.libtorrent4j.SessionParams
import org.libtorrent4j.swig.settings_pack
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tech.ellavan.torrent.TestSupport.app

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @After fun stop() = Engine.stop()

    @Test fun showsAndStoresEveryPrefsSetting() {
        Engine.start(app)
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat
        fun <T : Preference> pref(key: String): T = fragment.findPreference<T>(key)!!

        // Every static String field of Prefs counts as a key. The count of 29 must change whenever
        // a key is added or removed.
        val keys = Prefs::class.java.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == String::class.java }
            .map { it.get(null) as String }
        assertEquals(29, keys.size)
        for (key in keys + listOf("version_note", "engine_note")) assertNotNull(key, fragment.findPreference(key))

        assertEquals(Prefs(app).defaultSavePath, pref<EditTextPreference>(Prefs.SAVE_PATH).summary)
        assertEquals("prefer", pref<ListPreference>(Prefs.ENCRYPTION).value)
        assertEquals("none", pref<ListPreference>(Prefs.PROXY_KIND).value)
        assertEquals("1.0.2 (build 3)", pref<Preference>("version_note").summary)
        assertEquals(app.getString(R.string.engine_running), pref<Preference>("engine_note").summary)

        val maxActive = pref<EditTextPreference>(Prefs.MAX_ACTIVE)
        // "7" reads as 7, while both empty text and text that is not a number fall back to 3.
        for ((text, read) in listOf("7" to 7, "" to 3, "many" to 3)) {
            maxActive.text = text
            assertEquals(read, Prefs(app).maxActive)
        }

        // Opens the preference's dialog, idles so it shows, dismisses it, then reads the input
        // type of the EditText it held.
        fun inputTypeOf(key: String): Int {
            pref<Preference>(key).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.dismiss()
            shadowOf(Looper.getMainLooper()).idle()
            return dialog.findViewById<EditText>(android.R.id.edit).inputType
        }
        assertEquals(InputType.TYPE_CLASS_NUMBER, inputTypeOf(Prefs.PORT_FIXED))
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, inputTypeOf(Prefs.PROXY_PASS))

        pref<Preference>("crash_reports_note").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.crash_disclaimer), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // Closing the screen hands the settings to the running engine, which saves them on stop.
        pref<EditTextPreference>(Prefs.DL_LIMIT).text = "50"
        controller.pause().stop()
        Engine.stop()
        // The engine writes its settings to state/session.dat under filesDir when it stops, and
        // SessionParams reads them back.
        val saved = SessionParams(File(app.filesDir, "state/session.dat").readBytes()).settings
        // The typed 50 must be stored as 50 × 1024 = 51200 in download_rate_limit.
        assertEquals(50 * 1024, saved.getInteger(settings_pack.int_types.download_rate_limit.swigValue()))
    }
}
