/*
 * Screen with one button that turns security off for an hour: it stores now plus 3,600,000 ms
 * under "disable" in the "Settings" preferences.
 */
package callfilter.app

import android.content.Context
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class DisableSecurityActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disable_security)
        // "disable" holds the epoch time in ms until which security stays off.
        findViewById<Button>(R.id.disableSecurityButton).setOnClickListener {
            getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putLong("disable", System.currentTimeMillis() + 60 * 60 * 1000L)
                .apply()
            // apply() writes to disk later, but the in-memory value is already updated, so closing
            // right away loses nothing.
            finish()
        }
    }
}
