package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import b.q.g;

import app.db.DatabaseHelper;

import com.garderio.verybasic.R;
import com.garderio.verybasic.SettingsActivity;
import com.garderio.verybasic.UserInfoActivity;

public class SettingsFragment extends g {

    public SettingsActivity settingsActivity;
    // Preference
    public Preference resetPreference;
    public Preference databasePreference;
    public Preference profilePreference;
    public Preference logoutPreference;
    public SwitchPreference cellularPreference;
    public SwitchPreference expandListPreference;


    @Override
    public void E1(Bundle savedInstanceState, String rootKey) {
        w1(R.xml.app_preference);
        // The cast fails unless i() returns a SettingsActivity.
        settingsActivity = (SettingsActivity) i();

        profilePreference = d("profile"); // User Info
        databasePreference = d("database"); // Database
        cellularPreference = (SwitchPreference) d("cellular"); // Cellular
        expandListPreference = (SwitchPreference) d("expandList"); // expand list
        resetPreference = d("resetContent"); // reset
        logoutPreference = d("logout"); // logout

        // This must run after every field above is assigned, because O1 dereferences each of them.
        O1();
    }/*E1*/

    public void N1() {
        String oldVersion = AppConfig.fileCount;
        String newVersionFromServer = AppConfig.getServerVersion();

        System.out.println("Version: " + oldVersion);

        // An empty local version is checked first, so it is never compared with the server
        // version.
        if (oldVersion.isEmpty()) {
            databasePreference.t0("Please download material first.");
        }
        else if (!newVersionFromServer.equalsIgnoreCase("0") && !newVersionFromServer.equalsIgnoreCase(oldVersion)) {
            databasePreference.t0("[Update Required]\nCurrent Version: "+oldVersion+"\nLatest Version: "+newVersionFromServer);
        }
        else {
            // Change preference screen content
            databasePreference.t0("Current Version: "+oldVersion+" (Up to date)");
            // This callback only fires in the up-to-date branch, so it also fires when the server
            // reports "0".
            settingsActivity.onDatabaseUpToDate();
        }
    }

    public final void O1() {
        // Initialise
        expandListPreference.E0(Boolean.valueOf(AppConfig.cachedFlag));
        cellularPreference.E0(Boolean.valueOf(AppConfig.networkBlocked));

        // Profile
        profilePreference.r0(this::openProfile);

        // Depend on whether database is initialised
        if (AppConfig.firstLaunch) {
            // Enable buttons
            databasePreference.r0(this::openDatabase);
            cellularPreference.q0((preference, newValue) -> {
                // Stores the inverse of the value read from the preference; newValue is never
                // used.
                Boolean settingsMode = !((SwitchPreference) preference).D0(); // Save, change to boolean
                AppConfig.networkBlocked = settingsMode;
                // The flag is set before the row is written, so row 1 is saved with the new value.
                DatabaseHelper.updateLocalDataRow(1L);
                return true;
            });
            expandListPreference.q0((preference, newValue) -> {
                Boolean settingsMode = !((SwitchPreference) preference).D0(); // Save, change to boolean
                AppConfig.cachedFlag = settingsMode;
                DatabaseHelper.updateLocalDataRow(1L);
                return true;
            });
            resetPreference.r0(this::onResetClick);
        } else {
            // Disable buttons
            databasePreference.x0(false);
            cellularPreference.x0(false);
            expandListPreference.x0(false);
            resetPreference.x0(false);
        }
        // Logout stays available in both branches.
        logoutPreference.r0(this::onLogoutClick);
    }/*O1*/

    private boolean openProfile(Preference preference) {
        Intent intent = new Intent(settingsActivity, UserInfoActivity.class);
        t1(intent);
        return false;
    }/*openProfile*/

    private boolean openDatabase(Preference preference) {
        settingsActivity.openDatabaseSettings();
        return false;
    }/*openDatabase*/

    private boolean onResetClick(Preference preference) {
        showResetDialog();
        return false;
    }/*onResetClick*/

    public final void showResetDialog() {
        AlertDialog.Builder resetDialog = new AlertDialog.Builder(A1().i());
        resetDialog.setTitle(R.string.text_reset_content);
        resetDialog.setMessage(R.string.reset_content_message);
        resetDialog.setPositiveButton(R.string.yes, (dialog, which) -> onResetConfirmed(dialog, which));
        resetDialog.setNegativeButton(android.R.string.no, (dialog, which) -> {});
        resetDialog.create().show();
    }/*showResetDialog*/

    private void onResetConfirmed(DialogInterface dialog, int which) {
        settingsActivity.resetContent();
    }/*onResetConfirmed*/

    private boolean onLogoutClick(Preference preference) {
        showLogoutDialog();
        return false;
    }/*onLogoutClick*/

    public final void showLogoutDialog() {
        AlertDialog.Builder logoutDialog = new AlertDialog.Builder(A1().i());
        logoutDialog.setTitle(R.string.text_logout);
        // The message follows the same firstLaunch flag that makes reset available.
        logoutDialog.setMessage(AppConfig.firstLaunch ? C().getString(R.string.logout_message) : C().getString(R.string.logout_message_without_reset));
        logoutDialog.setPositiveButton(R.string.yes, (dialog, which) -> onLogoutConfirmed(dialog, which));
        logoutDialog.setNegativeButton(R.string.no, (dialog, which) -> {});
        logoutDialog.create().show();
    }/*showLogoutDialog*/

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        settingsActivity.logout();
    }/*onLogoutConfirmed*/

    @Override
    public void z0() {
        super.z0();
        // The database summary is recomputed each time z0 runs, after the super call.
        N1();
    }

}
