/*
 * Runs the settings screen loaded from R.xml.app_preference, keeping its switches and summaries in
 * line with the static AppConfig state. onCreatePreferences looks up each preference, then
 * setUpPreferences sets the switches from AppConfig and attaches the click and change handlers.
 * The database, cellular, expand-list and reset items are enabled only when AppConfig.showMaterial
 * is true; logout is always wired. The reset and logout choices pass through a confirmation dialog
 * and then call the host SettingsActivity, and every onResume refreshes the database summary
 * through checkVersion.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import androidx.preference.PreferenceFragmentCompat;

import app.db.DatabaseHelper;

import com.garderio.verybasic.R;
import com.garderio.verybasic.SettingsActivity;
import com.garderio.verybasic.UserInfoActivity;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Null until onCreatePreferences runs; every handler and checkVersion reach the host activity
     * through this field.
     */
    public SettingsActivity settingsActivity;
    // Preference
    public Preference resetPreference;
    public Preference databasePreference;
    public Preference profilePreference;
    public Preference logoutPreference;
    public SwitchPreference cellularPreference;
    public SwitchPreference expandListPreference;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.app_preference);
        // The cast fails unless getActivity() returns a SettingsActivity.
        settingsActivity = (SettingsActivity) getActivity();

        profilePreference = findPreference("profile"); // User Info
        databasePreference = findPreference("database"); // Database
        cellularPreference = findPreference("cellular"); // Cellular
        expandListPreference = findPreference("expandList"); // expand list
        resetPreference = findPreference("resetContent"); // reset
        logoutPreference = findPreference("logout"); // logout

        // This must run after every field above is assigned, because setUpPreferences dereferences each of them.
        setUpPreferences();
    }

    public void checkVersion() {
        String oldVersion = AppConfig.materialVersion;
        String newVersionFromServer = AppConfig.getServerVersion();

        System.out.println("Version: " + oldVersion);

        // The checks run in order. An empty local version wins over any server value. A server
        // value of "0" skips the comparison and goes to the up-to-date branch, so old "3" with
        // server "4" shows the update text, while old "3" with server "0" counts as current. Both
        // values must be non-null or the calls throw.
        if (oldVersion.isEmpty()) {
            databasePreference.setSummary("Please download material first.");
        }
        else if (!newVersionFromServer.equalsIgnoreCase("0") && !newVersionFromServer.equalsIgnoreCase(oldVersion)) {
            databasePreference.setSummary("[Update Required]\nCurrent Version: "+oldVersion+"\nLatest Version: "+newVersionFromServer);
        }
        else {
            // Change preference screen content
            databasePreference.setSummary("Current Version: "+oldVersion+" (Up to date)");
            // Only the up-to-date branch notifies the activity, so it is not called when the
            // version is missing or outdated.
            settingsActivity.onDatabaseUpToDate();
        }
    }

    public final void setUpPreferences() {
        // Initialise
        expandListPreference.setChecked(AppConfig.expandList);
        cellularPreference.setChecked(AppConfig.useMobileData);

        // Profile
        profilePreference.setOnPreferenceClickListener(this::openProfile);

        // Depend on whether database is initialised
        if (AppConfig.showMaterial) {
            // Enable buttons
            databasePreference.setOnPreferenceClickListener(this::openDatabase);
            cellularPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // The change listener runs before the switch updates its own state, so isChecked()
                // still gives the old value and its negation is the new one. For example, a
                // checked switch that is tapped stores false. AppConfig is set before the row
                // update is called, and returning true lets the switch take the new state.
                AppConfig.useMobileData = !((SwitchPreference) preference).isChecked();
                DatabaseHelper.updateLocalDataRow(1L);
                return true;
            });
            expandListPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                AppConfig.expandList = !((SwitchPreference) preference).isChecked();
                DatabaseHelper.updateLocalDataRow(1L);
                return true;
            });
            resetPreference.setOnPreferenceClickListener(this::onResetClick);
        } else {
            // Disable buttons
            databasePreference.setEnabled(false);
            cellularPreference.setEnabled(false);
            expandListPreference.setEnabled(false);
            resetPreference.setEnabled(false);
        }
        logoutPreference.setOnPreferenceClickListener(this::onLogoutClick);
    }

    private boolean openProfile(Preference preference) {
        Intent intent = new Intent(settingsActivity, UserInfoActivity.class);
        startActivity(intent);
        // Returning false leaves the click unhandled, so the preference's default click handling
        // still follows.
        return false;
    }

    private boolean openDatabase(Preference preference) {
        settingsActivity.startDatabaseDownload();
        return false;
    }

    private boolean onResetClick(Preference preference) {
        showResetDialog();
        return false;
    }

    public final void showResetDialog() {
        // requireActivity throws if the fragment is no longer attached when the dialog is built.
        AlertDialog.Builder resetDialog = new AlertDialog.Builder(requireActivity());
        resetDialog.setTitle(R.string.text_reset_content);
        resetDialog.setMessage(R.string.reset_content_message);
        resetDialog.setPositiveButton(R.string.yes, (dialog, which) -> onResetConfirmed(dialog, which));
        // The empty listener still gives a No button, which dismisses the dialog and does nothing
        // else.
        resetDialog.setNegativeButton(android.R.string.no, (dialog, which) -> {});
        resetDialog.create().show();
    }

    private void onResetConfirmed(DialogInterface dialog, int which) {
        settingsActivity.resetContent();
    }

    private boolean onLogoutClick(Preference preference) {
        showLogoutDialog();
        return false;
    }

    public final void showLogoutDialog() {
        AlertDialog.Builder logoutDialog = new AlertDialog.Builder(requireActivity());
        logoutDialog.setTitle(R.string.text_logout);
        // The message follows the same showMaterial flag that makes reset available.
        logoutDialog.setMessage(AppConfig.showMaterial ? getResources().getString(R.string.logout_message) : getResources().getString(R.string.logout_message_without_reset));
        logoutDialog.setPositiveButton(R.string.yes, (dialog, which) -> onLogoutConfirmed(dialog, which));
        logoutDialog.setNegativeButton(R.string.no, (dialog, which) -> {});
        logoutDialog.create().show();
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        settingsActivity.logout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The database summary is recomputed each time onResume runs, after the super call.
        checkVersion();
    }

}
