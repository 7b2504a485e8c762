package callbacks;

import androidx.preference.Preference;

import com.soltenia.artflow.settings.ExternalDevicePreference;

/**
 * Click on an external device row. Without the driver it opens the driver's store page; with a
 * driver that is not switched on it switches it on (before the row is bound, nothing). A running driver lets the click through, so
 * the row opens its options (fragment or intent).
 */
public class DevicePreferenceListener implements Preference.OnPreferenceClickListener {
    public final ExternalDevicePreference preference;

    public DevicePreferenceListener(ExternalDevicePreference preference) {
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        if (!preference.isDriverInstalled()) {
            ExternalDevicePreference.openStorePage(preference);
            return true;
        }
        if (preference.toggle == null) {
            // The row has not been bound yet
            return true;
        }
        if (!preference.toggle.isChecked()) {
            ExternalDevicePreference.activateDriver(preference);
            return true;
        }
        return false;
    }
}
