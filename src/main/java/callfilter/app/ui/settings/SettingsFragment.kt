/*
 * Backs the settings screen. After inflation, onViewCreated reads the "Settings" shared
 * preferences to restore two switches and the security button label, then wires each control to a
 * ClickHandler or CheckedChangeListener that carries an integer ID and the fragment. Those
 * listeners dispatch by ID to companion helpers or inline actions that open other screens or
 * links, rewrite preferences, or reschedule the auto-update job. The preference file is the shared
 * state: the switches persist notifyIfBlocking and ignoreContacts there, and the security toggle
 * reads and clears the "disable" timestamp.
 */
package callfilter.app.ui.settings

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import callfilter.app.BlackList
import callfilter.app.DisableSecurityActivity
import callfilter.app.R
import callfilter.app.services.AutoUpdateService
import callfilter.app.unsafeSettings
import com.google.android.material.switchmaterial.SwitchMaterial

class SettingsFragment : Fragment() {

    companion object {
        const val DEFAULT_VALUE = 0
        /**
         * Starts BlackList with the list kind in the "type" extra. ClickHandler passes 1 for the
         * black-list button and 2 for the white-list button.
         */
        fun openListWithType(settingsFragment: SettingsFragment, type:Int){
            val intent = Intent(settingsFragment.context, BlackList::class.java)
            val bnd = Bundle()
            bnd.putInt("type", type)
            intent.putExtras(bnd)
            settingsFragment.startActivity(intent)
        }
        /**
         * The value is written with apply(), which saves asynchronously. If the fragment is
         * detached, context is null and nothing is stored.
         */
        fun setNotifyIfBlocking(settingsFragment: SettingsFragment, isChecked:Boolean){
            settingsFragment.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
                ?.putBoolean("notifyIfBlocking", isChecked)
                ?.apply()
        }
        /**
         * Turning the option off always saves false. Turning it on saves true only when
         * READ_CONTACTS is already granted. Otherwise it requests the permission through the host
         * activity with request code 61 and writes nothing here, so the stored value stays as it
         * was.
         */
        fun setIgnoreContacts(settingsFragment: SettingsFragment, isChecked: Boolean){
            if(isChecked){
                if(ContextCompat.checkSelfPermission(settingsFragment.requireContext(),
                        Manifest.permission.READ_CONTACTS)!= PackageManager.PERMISSION_GRANTED){

                    if(settingsFragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)){

                        ActivityCompat.requestPermissions(settingsFragment.requireActivity(), arrayOf(Manifest.permission.READ_CONTACTS), 61)

                    }else
                            ActivityCompat.requestPermissions(settingsFragment.requireActivity(), arrayOf(Manifest.permission.READ_CONTACTS), 61)

                }else
                settingsFragment.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
                    ?.putBoolean("ignoreContacts", isChecked)
                    ?.apply()

            }else
            settingsFragment.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
                ?.putBoolean("ignoreContacts", isChecked)
                ?.apply()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val settingsViewModel =
                ViewModelProvider(this).get(SettingsViewModel::class.java)
        // The view is inflated without attaching it to container, because the fragment manager
        // adds the returned view itself.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * Security counts as disabled while the stored "disable" time, in epoch milliseconds, is later
     * than now. With no stored value the default 0 gives false, and a value of now plus 60000
     * gives true for the next minute. A detached fragment has no context, which yields null and
     * also gives false.
     */
    fun isSecurityDisabled(): Boolean{
        val disableTime:Long? = context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.getLong("disable", 0)

        if (disableTime != null) {

            if(disableTime>System.currentTimeMillis()){
                return true
            }

        }

        return false
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Dispatches a click by ID: 0 and 1 open the lists, 2 reschedules auto-update, 3 toggles
     * security, 4 opens unsafeSettings, and 5 and 6 open external links. sFragment is typed Any
     * and cast at each use, so it must be a SettingsFragment or the click throws
     * ClassCastException.
     */
    class ClickHandler(val ID:Int, val sFragment: Any):View.OnClickListener{
        override fun onClick(v: View?) {
            when(ID){

                0 -> openListWithType(sFragment as SettingsFragment, 1)
                1 -> openListWithType(sFragment as SettingsFragment, 2)
                // The cache button stays disabled for the life of this view, so later taps cannot
                // reach this branch again.
                2 -> {
                    (sFragment as SettingsFragment).requireView().findViewById<Button>(R.id.buttonCache).isEnabled = false

                    // Reschedule the periodic auto-update job
                    val jobScheduler = sFragment.requireContext().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                    // Cancelling job 89 and then scheduling under the same ID drops the pending
                    // run and registers a fresh job under that ID.
                    jobScheduler.cancel(89)
                    // Runs AutoUpdateService every 8 hours (8 * 60 * 60 * 1000 = 28,800,000 ms) on
                    // any network. setPersisted keeps the job across reboots and needs the
                    // RECEIVE_BOOT_COMPLETED permission to be declared.
                    jobScheduler.schedule(
                            JobInfo.Builder(89, ComponentName(
                                    sFragment.requireContext(),
                                    AutoUpdateService::class.java))
                                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                    .setPeriodic(8 * 60 * 60 * 1000L)
                                    .also {
                                        // The network byte estimate exists only from API 28 and
                                        // the battery-not-low constraint only from API 26, so each
                                        // one is applied behind a version check inside also.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                            it.setEstimatedNetworkBytes(2409600L, 1L)
                                        }
                                    }
                                    .setPersisted(true)
                                    .also {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            it.setRequiresBatteryNotLow(true)
                                        }
                                    }
                                    .build()
                    )
                    Toast.makeText(sFragment.requireContext(), sFragment.getString(R.string.sSettingsCacheCleared), Toast.LENGTH_SHORT).show()
                }



                3 -> {
                    // When security is disabled, writing 0 to "disable" makes isSecurityDisabled
                    // false at once, and the button label goes back to the disable text. Otherwise
                    // DisableSecurityActivity is opened, and this button's label is not changed
                    // here.
                    if ((sFragment as SettingsFragment).isSecurityDisabled()) {
                        sFragment.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
                                ?.putLong("disable", 0)
                                ?.apply()
                        sFragment.requireView().findViewById<Button>(R.id.button26).text = sFragment.getString(R.string.sSettingsDisableSec)
                        Toast.makeText(sFragment.context, sFragment.getString(R.string.sSettingsSecEnabledToast), Toast.LENGTH_SHORT).show()
                    } else {
                        sFragment.startActivity(Intent(sFragment.context, DisableSecurityActivity::class.java))
                    }
                }
                4 -> (sFragment as SettingsFragment).startActivity(Intent(sFragment.context, unsafeSettings::class.java))
                5 -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse((sFragment as SettingsFragment).getString(R.string.sSettingsSupportUrl)))
                    sFragment.startActivity(intent)
                }


                6-> {
// startActivity throws ActivityNotFoundException when no installed app can handle the link, and
// the inner catch then shows the not-found toast. The outer catch shows the same toast if building
// the intent fails.
try  {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse("https://t.me/example_channel")
    try {
        (sFragment as SettingsFragment).startActivity(intent)
    } catch (e: Exception) {
        Toast.makeText((sFragment as SettingsFragment).requireContext(), sFragment.getString(R.string.sSettingsTelegramNotFoundToast), Toast.LENGTH_SHORT).show()
    }
}catch (e: Exception){
                        Toast.makeText((sFragment as SettingsFragment).requireContext(), sFragment.getString(R.string.sSettingsTelegramNotFoundToast), Toast.LENGTH_SHORT).show()

                }}

            }
        }
    }

    /**
     * Routes switch changes by ID: 0 saves notifyIfBlocking directly, and 1 goes through the
     * READ_CONTACTS check in setIgnoreContacts.
     */
    class CheckedChangeListener(val ID:Int, val sFragment: Any): CompoundButton.OnCheckedChangeListener{
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            when(ID){

                0 -> setNotifyIfBlocking((sFragment as SettingsFragment), isChecked)
                1 -> setIgnoreContacts((sFragment as SettingsFragment), isChecked)


            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // notifyIfBlocking defaults to true when absent and ignoreContacts defaults to false.
        // Switches are only ever set to checked here, so a false value leaves the layout's initial
        // state.
        if(this.activity?.applicationContext?.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.getBoolean("notifyIfBlocking", true)==true){
            requireView().findViewById<SwitchMaterial>(R.id.switchNotifyIfBlock).isChecked = true
        }
        if(this.activity?.applicationContext?.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.getBoolean("ignoreContacts", false)==true){
            requireView().findViewById<SwitchMaterial>(R.id.switchIgnoreContacts).isChecked = true
        }

        requireView().findViewById<Button>(R.id.blackListButton).setOnClickListener(ClickHandler(0, this))
        requireView().findViewById<Button>(R.id.whiteListButton).setOnClickListener(ClickHandler(1, this))

        // While security is disabled, the toggle button shows the turn-on text instead of its
        // layout default.
        if(isSecurityDisabled()){
            requireView().findViewById<Button>(R.id.button26).text = getString(R.string.sSettingsTurnOnSec)
        }


            requireView().findViewById<TextView>(R.id.textView14).text = "0.92.0 pre-release"


        // This lookup uses a safe call, so a layout without buttonCache just leaves it unwired.
        // The other lookups call the result directly and would throw on a missing view.
        requireView().findViewById<Button>(R.id.buttonCache)?.setOnClickListener(ClickHandler(2, this))

        requireView().findViewById<Button>(R.id.button26).setOnClickListener(ClickHandler(3, this))
        requireView().findViewById<Button>(R.id.button32).setOnClickListener(ClickHandler(4, this))
        // Listeners are attached only after the switches were restored above, so restoring their
        // state triggers no preference write or permission request.
        requireView().findViewById<SwitchMaterial>(R.id.switchNotifyIfBlock).setOnCheckedChangeListener(CheckedChangeListener(0, this))
        requireView().findViewById<SwitchMaterial>(R.id.switchIgnoreContacts).setOnCheckedChangeListener(CheckedChangeListener(1, this))

        requireView().findViewById<TextView>(R.id.to4pda).setOnClickListener(ClickHandler(5, this))
        requireView().findViewById<ImageButton>(R.id.imageButton3).setOnClickListener(ClickHandler(6, this))

    }



}
