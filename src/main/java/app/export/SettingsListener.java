package app.export;

/**
 * Interface used to listen for changes to the settings shared preferences.
 */
public interface SettingsListener {

    /**
     * Called after a setting has been stored or reloaded.
     *
     * @param settingName  name/key of the changed setting
     */
    void onSettingChanged(String settingName);
}
