/*
 * ViewModel with no state or members.
 */
package callfilter.app.ui.settings

import androidx.lifecycle.ViewModel

class SettingsViewModel : ViewModel()
