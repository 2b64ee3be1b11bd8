/*
 * Robolectric tests cover the profile screens reached through the menu's settings entry and
 * Settings' profile preference: the stored fields shown, profile editing with field checks and a
 * password prompt, password changes, and the network both need. @Before keeps accounts.json beside
 * the server's trust store, fills the session's AppConfig user fields, writes local row 1, turns
 * on Wi-Fi with DownloadTest.network and walks to UserInfoActivity; @After writes the accounts
 * file back, since successful updates change it on the server side. open, field, local, error and
 * enter help the tests start screens, find input fields, read localdata and answer the password
 * prompt.
 */
package com.garderio.verybasic;

import static com.garderio.verybasic.DownloadTest.network;
import static com.garderio.verybasic.TestSupport.startLoggedIn;
import static com.garderio.verybasic.TestSupport.idleUntil;
import static com.garderio.verybasic.TestSupport.nextDialog;
import static com.garderio.verybasic.TestSupport.server;
import static com.garderio.verybasic.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.core.AppConfig;
import app.db.DatabaseHelper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private Path accounts;
    private String savedAccounts;
    /**
     * The controller is kept so a test can pause and resume the profile screen and check that it
     * reloads its text.
     */
    private ActivityController<UserInfoActivity> infoScreen;
    private UserInfoActivity info;

    /** The trainee's saved session, as a login would leave it, then Settings and its profile entry. */
    @Before
    public void openProfile() throws Exception {
        accounts = server().trustStore().resolveSibling("accounts.json");
        savedAccounts = Files.readString(accounts);
        Intent menuIntent = startLoggedIn("trainee", true, true, true);
        AppConfig.userEmail = "trainee@example.org";
        AppConfig.userFirstName = "Tess";
        AppConfig.userLastName = "Trainee";
        AppConfig.userStartDate = "2024-09-01 00:00:00";
        AppConfig.userPosition = "Nurse";
        // Called after the AppConfig user fields are set, so local row 1 matches the session
        // before any screen opens.
        DatabaseHelper.updateLocalDataRow(1L);
        // Wi-Fi is on for every test here; bothNeedANetwork switches it off.
        network(NetworkCapabilities.TRANSPORT_WIFI);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        menu.settingLayout.performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        settings.settingsFragment.profilePreference.performClick();
        infoScreen = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        info = infoScreen.get();
    }

    @After
    public void restore() throws Exception {
        Files.writeString(accounts, savedAccounts);
    }

    /**
     * Clicks the button, checks that the started intent names the expected class, then builds it;
     * asSubclass throws if the type is not an Activity.
     */
    private <T> T open(View button, Class<T> type) {
        button.performClick();
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return type.cast(Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), next).setup().get());
    }

    /**
     * Depth-first search for the first EditText under the view, or null; a leaf view that is not
     * an EditText ends the loop at once.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String local(String column) {
        try (SQLiteDatabase d = DatabaseHelper.openEventLogDatabase();
             Cursor c = d.rawQuery("select " + column + " from localdata where id = '1'", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Null when the field shows no error, so tests can check error text and its absence the same
     * way.
     */
    private static String error(EditText field) {
        return field.getError() == null ? null : field.getError().toString();
    }

    /**
     * Types into the prompt's first input field, presses OK and idles so the request and its reply
     * handling start.
     */
    private static void enter(Dialog passwordPrompt, String password) {
        field(passwordPrompt.getWindow().getDecorView()).setText(password);
        ((AlertDialog) passwordPrompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theProfileShowsTheStoredFields() {
        String shown = texts(info.getWindow().getDecorView());
        for (String s : new String[]{"trainee", "trainee@example.org", "Tess Trainee", "2024-09-01", "2099-12-31", "Nurse"}) {
            assertTrue(shown, shown.contains(s + "\n"));
        }
    }

    @Test
    public void editInfoChecksTheFieldsAndTheServerSaysYesOrNo() throws Exception {
        EditUserInfoActivity edit = open(info.editInfoButton, EditUserInfoActivity.class);
        assertEquals("trainee@example.org", edit.emailInput.getText().toString());
        View update = edit.findViewById(R.id.euBtn_update);

        // Both fields fail the local checks, so errors are set and no password prompt opens.
        edit.emailInput.setText("tess.example.org");
        edit.firstNameInput.setText("");
        update.performClick();
        assertEquals(edit.getString(R.string.error_invalid_email), error(edit.emailInput));
        assertEquals(edit.getString(R.string.error_field_required), error(edit.firstNameInput));
        assertNull(ShadowDialog.getLatestDialog());

        edit.emailInput.setText("tess@example.org");
        edit.firstNameInput.setText("Tessa");
        update.performClick();
        // With a wrong password the server refuses: a toast, the screen stays open and AppConfig
        // keeps the old first name.
        enter(nextDialog(null), "wrong");
        idleUntil(() -> "Update denied! (Wrong Password)".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        assertEquals("Tess", AppConfig.userFirstName);

        // The first prompt is remembered so nextDialog returns the new one opened by the second
        // click.
        Dialog first = ShadowDialog.getLatestDialog();
        update.performClick();
        // With the account's real password the update succeeds, and AppConfig, localdata and the
        // server's accounts file all get the new values.
        enter(nextDialog(first), "trainee-pass");
        idleUntil(edit::isFinishing);
        assertEquals("Update Success!", ShadowToast.getTextOfLatestToast());
        assertEquals("Tessa", AppConfig.userFirstName);
        assertEquals("tess@example.org", local("email"));
        assertEquals("Tessa", local("fname"));
        assertTrue(Files.readString(accounts).contains("\"first_name\":\"Tessa\""));
        // Pausing and resuming makes the profile screen reread its fields, which shows the new
        // first name.
        infoScreen.pause().resume();
        assertEquals("Tessa Trainee", info.nameView.getText().toString());
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheOldPassword() throws Exception {
        ChangePasswordActivity change = open(info.changePasswordButton, ChangePasswordActivity.class);
        View update = change.findViewById(R.id.cpBtn_update);

        // An empty form sets required-field errors on the old and confirm fields.
        update.performClick();
        assertEquals(change.getString(R.string.error_field_required), error(change.oldPasswordField));
        assertEquals(change.getString(R.string.error_field_required), error(change.confirmPasswordField));

        change.oldPasswordField.setText("wrong");
        change.newPasswordField.setText("short");
        change.confirmPasswordField.setText("shirt");
        // The confirm field first reports a mismatch ("shirt"), then, once equal, that "short" has
        // fewer than 6 characters.
        update.performClick();
        assertEquals(change.getString(R.string.error_not_equal_pw), error(change.confirmPasswordField));
        change.confirmPasswordField.setText("short");
        update.performClick();
        assertEquals(change.getString(R.string.password_must_be_at_least_6_character), error(change.confirmPasswordField));

        change.newPasswordField.setText("longer-pass");
        change.confirmPasswordField.setText("longer-pass");
        update.performClick();
        // With valid new passwords the old one goes to the server, which rejects "wrong"; the
        // error appears on the old-password field.
        idleUntil(() -> change.oldPasswordField.getError() != null);
        assertEquals(change.getString(R.string.error_incorrect_password), error(change.oldPasswordField));

        String url = AppConfig.serverUrl;
        AppConfig.serverUrl = url + "moved/"; // the server answers with an error
        update.performClick();
        idleUntil(() -> "Update Fail!\nPlease check the network setting!".equals(ShadowToast.getTextOfLatestToast()));
        AppConfig.serverUrl = url;

        // The right old password succeeds and the server's accounts file now holds the new
        // password.
        change.oldPasswordField.setText("trainee-pass");
        update.performClick();
        idleUntil(change::isFinishing);
        assertEquals("Update Success!", ShadowToast.getTextOfLatestToast());
        assertTrue(Files.readString(accounts).contains("\"password\":\"longer-pass\""));
    }

    @Test
    public void bothNeedANetwork() {
        // network(-1) removes the connection, so neither button starts a screen and only the
        // no-network toast shows.
        network(-1);

        info.editInfoButton.performClick();
        info.changePasswordButton.performClick();

        assertNull(shadowOf(info).getNextStartedActivity());
        assertEquals(info.getString(R.string.error_network_X), ShadowToast.getTextOfLatestToast());
    }
}
