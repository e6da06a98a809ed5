/*
 * Robolectric tests for the settings screen in MainActivity: start() builds the activity, then
 * tests click views by id and check the "Settings" preferences, the intent each click started, the
 * scheduled job or the latest toast. The prefs field reads the same file the app writes, so
 * editing it and calling start() again shows how a fresh screen loads saved values.
 */
package callfilter.app

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import callfilter.app.services.AutoUpdateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // As on a phone, starting a screen that the manifest does not declare throws.
        shadowOf(activity.application).checkActivities(true)
    }

    /**
     * The !! fails the test at once when the id is not in the layout.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    private fun click(id: Int): Intent? {
        view<View>(id).performClick()
        // Pops the oldest recorded started intent, or null if none, so each launch is read only
        // once.
        return shadowOf(activity).nextStartedActivity
    }

    private fun text(id: Int) = view<TextView>(id).text.toString()

    @Test
    fun settingsScreenOpensWithSavedSettings() {
        start()
        // With nothing saved: notify on, ignore contacts off, and the security button offering to
        // disable security.
        assertTrue(view<CompoundButton>(R.id.switchNotifyIfBlock).isChecked)
        assertFalse(view<CompoundButton>(R.id.switchIgnoreContacts).isChecked)
        assertEquals("0.92.0 pre-release", text(R.id.textView14))
        assertEquals(activity.getString(R.string.sSettingsDisableSec), text(R.id.button26))

        // commit() writes synchronously, so the next start() reads these; a "disable" time an hour
        // ahead means security is off.
        prefs.edit().putBoolean("notifyIfBlocking", false).putBoolean("ignoreContacts", true)
            .putLong("disable", System.currentTimeMillis() + 3600000).commit()
        start()
        assertFalse(view<CompoundButton>(R.id.switchNotifyIfBlock).isChecked)
        assertTrue(view<CompoundButton>(R.id.switchIgnoreContacts).isChecked)
        // With security off, the same button offers to turn it back on.
        assertEquals(activity.getString(R.string.sSettingsTurnOnSec), text(R.id.button26))
    }

    @Test
    fun notifyIfBlockingSwitchStoresChoice() {
        start()
        click(R.id.switchNotifyIfBlock)
        // Each default is the opposite of the expected value, so a missing key fails.
        assertFalse(prefs.getBoolean("notifyIfBlocking", true))
        click(R.id.switchNotifyIfBlock)
        assertTrue(prefs.getBoolean("notifyIfBlocking", false))
    }

    @Test
    fun ignoreContactsSwitchAsksForContactsThenStoresChoice() {
        start()
        // Robolectric has no screen for the permission request.
        shadowOf(activity.application).checkActivities(false)
        click(R.id.switchIgnoreContacts)
        // The switch asks for the permission instead of storing; the test plays the system's
        // answer by calling the handler directly.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(61, request.requestCode)
        assertFalse(prefs.contains("ignoreContacts"))
        activity.onRequestPermissionsResult(61, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(prefs.getBoolean("ignoreContacts", false))

        click(R.id.switchIgnoreContacts)
        assertFalse(prefs.getBoolean("ignoreContacts", true))
        // With the permission already held, turning the switch on stores true without a new
        // request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        click(R.id.switchIgnoreContacts)
        assertTrue(prefs.getBoolean("ignoreContacts", false))
    }

    @Test
    fun listButtonsOpenTheirList() {
        start()
        // Each Triple holds button id, expected "type" extra and title; the getIntExtra default 0
        // matches neither, so a missing extra fails.
        for ((button, type, title) in listOf(
            Triple(R.id.blackListButton, 1, R.string.blackList), Triple(R.id.whiteListButton, 2, R.string.whiteList))) {
            val intent = click(button)!!
            assertEquals(type, intent.getIntExtra("type", 0))
            assertEquals(activity.getString(title), Robolectric.buildActivity(BlackList::class.java, intent).setup().get().title)
        }
    }

    @Test
    fun cacheButtonReschedulesUpdateJob() {
        start()
        click(R.id.buttonCache)
        // Job 89 must be pending; the !! fails if the scheduler holds none.
        val job = (activity.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(89)!!
        assertEquals(AutoUpdateService::class.java.name, job.service.className)
        // 8 × 60 × 60 × 1000 = 28,800,000 ms, eight hours.
        assertEquals(8 * 60 * 60 * 1000L, job.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertTrue(job.isPersisted && job.isRequireBatteryNotLow)
        // After one use the button is disabled and a toast confirms the clear.
        assertFalse(view<Button>(R.id.buttonCache).isEnabled)
        assertEquals(activity.getString(R.string.sSettingsCacheCleared), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun securityButtonTurnsSecurityOffAndOn() {
        start()
        val intent = click(R.id.button26)!!
        assertEquals(DisableSecurityActivity::class.java.name, intent.component!!.className)
        val disable = Robolectric.buildActivity(DisableSecurityActivity::class.java, intent).setup().get()
        disable.findViewById<Button>(R.id.disableSecurityButton).performClick()
        // Its button stores a future "disable" time and closes its screen.
        assertTrue(prefs.getLong("disable", 0) > System.currentTimeMillis())
        assertTrue(disable.isFinishing)

        // A fresh screen sees security off, so the button now writes "disable" as 0; the default 1
        // proves the key holds 0 rather than being absent.
        start()
        click(R.id.button26)
        assertEquals(0L, prefs.getLong("disable", 1))
        assertEquals(activity.getString(R.string.sSettingsDisableSec), text(R.id.button26))
        assertEquals(activity.getString(R.string.sSettingsSecEnabledToast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unsafeSettingsButtonOpensUnsafeSettings() {
        start()
        assertEquals(unsafeSettings::class.java.name, click(R.id.button32)!!.component!!.className)
    }

    @Test
    fun linksOpenOrToastWhenNoAppHandlesThem() {
        start()
        // Checks are still on and nothing declared handles the link, so starting it fails; the
        // test expects a toast instead of a crash.
        click(R.id.imageButton3)
        assertEquals(activity.getString(R.string.sSettingsTelegramNotFoundToast), ShadowToast.getTextOfLatestToast())

        // With checks off every start is recorded, so the link intents can be inspected.
        shadowOf(activity.application).checkActivities(false)
        val support = click(R.id.to4pda)!!
        assertEquals(Intent.ACTION_VIEW, support.action)
        assertEquals(activity.getString(R.string.sSettingsSupportUrl), support.dataString)
        assertEquals("https://t.me/example_channel", click(R.id.imageButton3)!!.dataString)
    }
}
