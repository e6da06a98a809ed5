/*
 * Activity that sets no content, so it opens as an empty screen.
 */
package callfilter.app

import androidx.appcompat.app.AppCompatActivity

class unsafeSettings : AppCompatActivity()
