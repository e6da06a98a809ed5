/*
 * Hosts SettingsFragment as the whole screen content and stores the outcome of the contacts
 * permission request under "ignoreContacts" in the "Settings" preferences, where the settings
 * screen reads it on start.
 */
package callfilter.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import callfilter.app.ui.settings.SettingsFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a saved state the fragment manager restores the fragment itself, so adding again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, SettingsFragment()).commit()
        }
    }

    // SettingsFragment asks for READ_CONTACTS with request code 61 when the ignore-contacts
    // switch is turned on; the answer is stored here.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 61) {
            getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putBoolean("ignoreContacts", grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
                .apply()
        }
    }
}
