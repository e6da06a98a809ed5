/*
 * Sets the screen title from the "type" extra; any value but 2, even a missing extra, gives the
 * black list title.
 */
package callfilter.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Shows the black list for the "type" extra 1 and the white list for 2. */
class BlackList : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(if (intent.getIntExtra("type", 1) == 2) R.string.whiteList else R.string.blackList)
    }
}
