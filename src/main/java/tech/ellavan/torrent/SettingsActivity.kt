/*
 * Shows a preference fragment inflated from the settings XML. The fragment then adjusts individual
 * entries: it seeds the save path with the storage default, sets numeric keyboards, masks the
 * proxy password and fills in status summaries. Edits are stored by the preference library and
 * read back through Prefs. When the activity stops, Engine.applyPrefs pushes them into the running
 * engine, so changes take effect once the screen is left.
 */
package tech.ellavan.torrent

import android.os.Bundle
import android.text.InputType
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

/** Settings screen, backed by the preferences read through [Prefs]. */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The fragment is added only on first creation. After a configuration change the fragment
        // manager restores the existing one, and replacing it again would throw that instance
        // away.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, SettingsFragment()).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    /**
     * onStop also runs when the app is merely backgrounded, so applyPrefs can run more than once
     * per visit to this screen.
     */
    override fun onStop() {
        super.onStop()
        // Push any changed defaults into the running engine.
        Engine.applyPrefs(this)
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.prefs, rootKey)

            // Default save path (shown, editable) — fall back to app storage when empty.
            findPreference<EditTextPreference>(Prefs.SAVE_PATH)?.let { pref ->
                val def = Prefs(requireContext()).defaultSavePath
                // Assigning text persists the default, so Prefs.savePath then returns this path as
                // a stored value instead of through its fallback.
                if (pref.text.isNullOrBlank()) pref.text = def
                // Recomputed whenever the value changes; a blank entry shows the default path
                // rather than an empty summary.
                pref.summaryProvider = Preference.SummaryProvider<EditTextPreference> { p ->
                    p.text?.takeIf { it.isNotBlank() } ?: def
                }
            }

            // Tidy numeric entry for the numeric fields (decimal allowed for the ratio).
            numeric(Prefs.DL_LIMIT)
            numeric(Prefs.UL_LIMIT)
            numeric(Prefs.MAX_ACTIVE)
            numeric(Prefs.MAX_CONNS)
            numeric(Prefs.SEED_MINUTES)
            numeric(Prefs.BATTERY_MIN)
            numeric(Prefs.PROXY_PORT)
            numeric(Prefs.PORT_FIXED)
            decimals(Prefs.SEED_RATIO)

            findPreference<Preference>("version_note")?.summary = "1.0.2 (build 3)"
            // The engine status is captured once when the preferences are created and does not
            // refresh while the screen stays open.
            findPreference<Preference>("engine_note")?.summary =
                if (Engine.isRunning) getString(R.string.engine_running)
                else Engine.lastError ?: getString(R.string.engine_idle)

            findPreference<Preference>("crash_reports_note")?.setOnPreferenceClickListener {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.pref_crash_reports)
                    .setMessage(R.string.crash_disclaimer)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                // Returning true marks the click as handled.
                true
            }

            // Never show proxy passwords in clear text.
            findPreference<EditTextPreference>(Prefs.PROXY_PASS)?.setOnBindEditTextListener {
                // Runs each time the edit dialog binds its field, so the masking applies on every
                // opening.
                it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
        }

        private fun numeric(key: String) {
            // The input type is set at bind time on each dialog opening. Moving the cursor to the
            // end lets the existing value be edited without first tapping to place the cursor.
            findPreference<EditTextPreference>(key)?.setOnBindEditTextListener {
                it.inputType = InputType.TYPE_CLASS_NUMBER
                it.setSelection(it.text.length)
            }
        }

        private fun decimals(key: String) {
            findPreference<EditTextPreference>(key)?.setOnBindEditTextListener {
                // The decimal flag allows values such as "1.5" for the ratio. Without the signed
                // flag, a minus sign cannot be typed.
                it.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                it.setSelection(it.text.length)
            }
        }
    }
}
