package nu.obtalix.RadonSniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.export.DetectorSettings;
import host.AppHost;

/** The settings screen: the password gate, a change into DetectorSettings and back on reload, the connected-only refusal, sound. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    AppHost host;

    /**
     * Opens the secure section's password dialog and submits the given password.
     */
    void enterPassword(PreferenceFragment screen, String password) {
        Preference secure = screen.findPreference("pref_secure_settings");
        secure.getOnPreferenceClickListener().onPreferenceClick(secure);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.textPassword)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(10);
    }

    @Test
    public void passwordSettingChangesAndReload() {
        host = AppHost.start();
        DetectorSettings settings = DetectorSettings.INSTANCE;
        ((NavigationView) host.activity.findViewById(R.id.drawer)).getMenu().performIdentifierAction(R.id.external_settings, 0);
        host.run(100);
        PreferenceFragment screen = (PreferenceFragment) host.activity.getFragmentManager().findFragmentById(R.id.frame);

        // the secure section opens only for the right password
        enterPassword(screen, "4321");
        assertEquals(host.activity.getString(R.string.prompt_passwordincorrect), ShadowToast.getTextOfLatestToast());
        // A wrong password leaves the secure preferences out of the screen.
        assertNull(screen.findPreference("pref_key_warning_level1"));
        enterPassword(screen, settings.password);
        assertEquals(host.activity.getString(R.string.prompt_passwordcorrect), ShadowToast.getTextOfLatestToast());

        // a change goes through the activity's listener into DetectorSettings and comes back on a reload
        ((EditTextPreference) screen.findPreference("pref_key_warning_level1")).setText("2.5");
        host.run(10);
        assertEquals(2.5, settings.warningLevel1, 1e-6);
        // Zeroed so the reload below has to read 2.5 back from the stored preferences.
        settings.warningLevel1 = 0;
        settings.loadSetting("WARNING_LEVEL1");
        assertEquals(2.5, settings.warningLevel1, 1e-6);
        ((EditTextPreference) screen.findPreference("pref_key_thoron_sanity_threshold")).setText("12.5");
        host.run(10);
        // 12.5 lands as 13 in the int setting, not truncated to 12.
        assertEquals(13, settings.thoronSanityThreshold);

        // a detector setting refuses while nothing is connected and keeps the value held
        ((EditTextPreference) screen.findPreference("pref_key_external_alarm_level")).setText("20");
        host.run(10);
        assertEquals(host.activity.getString(R.string.prompt_notconnectedsetting), ShadowToast.getTextOfLatestToast());
        // The refused change leaves the held level of 50.
        assertEquals(50, settings.alarmLevel);

        // the alarm level the protocol stores is the one loaded
        settings.storeDoseRateAlarm("DOSE_RATE_ALARM", 20);
        // storeDoseRateAlarm both stores the level and loads it into alarmLevel.
        assertEquals(20, settings.alarmLevel);

        // sound off stops the click service
        assertNotNull(host.service(ToneService.class));
        ((CheckBoxPreference) screen.findPreference("pref_key_external_sound")).setChecked(false);
        host.run(10);
        // Unchecking sound stops ToneService.
        assertNull(host.service(ToneService.class));
    }
}
