/*
 * Robolectric tests cover SettingsActivity opened from the menu for a result: the database summary
 * for each pair of local and server versions and the result that hides the menu banner, the
 * cellular and list-expand switches saved in localdata and read back on the next start, which
 * preferences stay enabled without material, and the reset and logout flows behind a confirmation.
 * settings opens the screen through the menu's click and checks the request code; local reads one
 * column of localdata row 1; confirm presses yes and expects the activity's wait dialog to follow.
 */
package com.garderio.verybasic;

import static com.garderio.verybasic.TestSupport.startLoggedIn;
import static com.garderio.verybasic.TestSupport.idleUntil;
import static com.garderio.verybasic.TestSupport.nextDialog;
import static com.garderio.verybasic.TestSupport.nextStarted;
import static com.garderio.verybasic.TestSupport.startApp;
import static com.garderio.verybasic.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;

import app.core.AppConfig;
import app.core.SettingsFragment;
import app.db.DatabaseHelper;

import com.garderio.verybasic.aePractical.AEConfig;
import com.garderio.verybasic.aePractical.AEMedicalCertDAO;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static MenuActivity menu(Intent intent) {
        return Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
    }

    /** Opens Settings from the menu's settings entry, with the intent the menu starts. */
    private static SettingsActivity settings(MenuActivity menu) {
        menu.settingLayout.performClick();
        // The menu starts Settings for a result with request code 100; the same intent also
        // appears in the list of started activities.
        ShadowActivity.IntentForResult open = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(100, open.requestCode);
        assertEquals(open.intent, shadowOf(menu).getNextStartedActivity());
        return Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
    }

    private static String summary(SettingsActivity settings) {
        return settings.settingsFragment.databasePreference.getSummary().toString();
    }

    private static String local(String column) {
        try (SQLiteDatabase d = DatabaseHelper.openEventLogDatabase();
             Cursor c = d.rawQuery("select " + column + " from localdata where id = '1'", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Says yes; the activity then shows its own "please wait" dialog while the work runs. */
    private static void confirm(Dialog question) {
        ((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After yes the latest dialog is a new one, the activity's wait dialog, not the question.
        assertNotSame(question, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theSummaryFollowsTheVersionsAndUpToDateHidesTheMenuBanner() throws Exception {
        Intent intent = startLoggedIn("trainee", true, true, true);
        // serverVersion is set to "0", yet the summary shows Latest Version 1, because the menu's
        // check has already taken "1" from the server.
        AppConfig.materialVersion = "0.9";
        AppConfig.serverVersion = "0";
        MenuActivity menu = menu(intent);
        idleUntil(() -> menu.bannerLayout.getVisibility() == View.VISIBLE);

        SettingsActivity stale = settings(menu);
        assertEquals("[Update Required]\nCurrent Version: 0.9\nLatest Version: 1", summary(stale));
        // Settings ends with RESULT_CANCELED while an update is needed and RESULT_OK once the
        // versions match.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stale).getResultCode());

        // An empty local version means no material at all, which gives the download prompt instead
        // of a version line.
        AppConfig.materialVersion = "";
        assertEquals("Please download material first.", summary(settings(menu)));

        AppConfig.materialVersion = "1";
        SettingsActivity current = settings(menu);
        assertEquals("Current Version: 1 (Up to date)", summary(current));
        assertEquals(Activity.RESULT_OK, shadowOf(current).getResultCode());

        // The menu receives the RESULT_OK answer and hides its banner.
        shadowOf(menu).receiveResult(new Intent(menu, SettingsActivity.class), Activity.RESULT_OK, shadowOf(current).getResultIntent());
        assertEquals(View.GONE, menu.bannerLayout.getVisibility());
    }

    @Test
    public void theSwitchesAreSavedAndReadBackOnTheNextStart() throws Exception {
        SettingsFragment fragment = settings(menu(startLoggedIn("trainee", true, true, true))).settingsFragment;
        // The starting value of list expand is not fixed, so the test checks the toggled value
        // against it.
        boolean expand = fragment.expandListPreference.isChecked();
        assertFalse(fragment.cellularPreference.isChecked());

        fragment.cellularPreference.performClick();
        fragment.expandListPreference.performClick();
        assertTrue(AppConfig.useMobileData);
        // The cellular switch is stored as "yes" in the wifi column; list_expand holds "yes" when
        // on and "" when off.
        assertEquals("yes", local("wifi"));
        assertEquals(!expand, AppConfig.expandList);
        assertEquals(expand ? "" : "yes", local("list_expand"));

        // The statics are reset so the reopened screen can only show the toggled values by reading
        // them back from localdata.
        AppConfig.useMobileData = false;
        AppConfig.expandList = expand;
        // A fresh app start leads to the menu through the started intent, and Settings is opened
        // from it again.
        Intent next = nextStarted(startApp().get());
        SettingsFragment reopened = settings(menu(next)).settingsFragment;
        assertTrue(reopened.cellularPreference.isChecked());
        assertEquals(!expand, reopened.expandListPreference.isChecked());
    }

    @Test
    public void withoutMaterialOnlyProfileAndLogoutStayEnabled() throws Exception {
        // With all three booleans false, the four material-related preferences are disabled while
        // profile and logout stay enabled.
        SettingsActivity settings = settings(menu(startLoggedIn("visitor", false, false, false)));
        SettingsFragment f = settings.settingsFragment;

        for (Preference p : new Preference[]{f.databasePreference, f.cellularPreference, f.expandListPreference, f.resetPreference}) {
            assertFalse(p.getKey(), p.isEnabled());
        }
        assertTrue(f.profilePreference.isEnabled());
        assertTrue(f.logoutPreference.isEnabled());

        f.profilePreference.performClick();
        assertEquals(UserInfoActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetAsksThenDeletesTheMaterialAndTheDatabase() throws Exception {
        Intent intent = startLoggedIn("trainee", true, true, true);
        DatabaseHelper.createTables(RuntimeEnvironment.getApplication());
        // A page in the data directory lets the test see that reset empties the directory.
        File page = new File(AppConfig.dataDirectory, "Lecture/index.html");
        page.getParentFile().mkdirs();
        Files.writeString(page.toPath(), "<p>lecture</p>");
        AppConfig.materialVersion = "1";
        AppConfig.serverVersion = "1";
        SettingsActivity shown = settings(menu(intent));
        assertEquals("Current Version: 1 (Up to date)", summary(shown));
        // turned: the activity is made anew and the fragment manager restores its fragment
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shown.getIntent()).setup().recreate().get();
        // After recreate the activity's field may not be the restored fragment, so it is looked up
        // in the fragment manager by its container id.
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.pref_container);

        fragment.resetPreference.performClick();
        Dialog question = nextDialog(null);
        assertTrue(texts(question).contains(settings.getString(R.string.reset_content_message)));
        confirm(question);

        // The summary switching to the download prompt marks the end of the reset work.
        idleUntil(() -> fragment.databasePreference.getSummary().toString().equals("Please download material first."));
        assertFalse(new File(AppConfig.dbDirectory, "database.db").exists());
        assertEquals(0, new File(AppConfig.dataDirectory).list().length);
        // Reset also clears the last_update column of local row 1.
        assertEquals("", local("last_update"));
    }

    @Test
    public void logoutAsksThenClearsTheSessionMaterialAndLogbooks() throws Exception {
        Intent intent = startLoggedIn("trainee", true, true, true);
        try (SQLiteDatabase d = DatabaseHelper.openEventLogDatabase()) {
            // One logbook row and one medical certificate row are written so that logout has
            // something to delete in each.
            d.execSQL("insert into PRACTICAL(DATETIME, SID, PROCEDURE) values(?, ?, ?)", new Object[]{"2024-01-01", "trainee", "IV"});
        }
        new AEMedicalCertDAO();
        try (SQLiteDatabase d = DatabaseHelper.openAeDatabase()) {
            d.execSQL("insert into " + AEConfig.TABLE_MEDICAL_CERT + "(sid, date) values(?, ?)", new Object[]{"trainee", "2024-01-01"});
        }
        DatabaseHelper.createTables(RuntimeEnvironment.getApplication());
        SettingsActivity settings = settings(menu(intent));

        settings.settingsFragment.logoutPreference.performClick();
        Dialog question = nextDialog(null);
        assertTrue(texts(question).contains(settings.getString(R.string.logout_message)));
        confirm(question);

        assertEquals(LoginActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        assertEquals("", AppConfig.userName);
        assertEquals("", local("username"));
        assertEquals("", local("enddate"));
        // The column text is inserted into the query unchanged, so two subqueries joined by ||
        // give both counts; "00" means both tables are empty.
        assertEquals("00", local("(select count(*) from PRACTICAL) || (select count(*) from " + AEConfig.TABLE_MEDICAL_CERT + ")"));
        assertFalse(new File(AppConfig.dbDirectory, "database.db").exists());
    }
}
