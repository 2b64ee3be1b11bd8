/*
 * Tests LoginActivity, opened from the intent the app's first screen starts. submit() fills both
 * fields, clicks login, idles the main looper and returns the latest dialog. The terms dialog
 * comes before anything is sent. acceptAndWait() accepts it and returns the text of the dialog
 * that follows it. The tests cover empty fields, rejected terms, a wrong password, an expired
 * account, an unreachable server, and the terms, about and back buttons.
 */
package com.garderio.verybasic;

import static com.garderio.verybasic.TestSupport.nextDialog;
import static com.garderio.verybasic.TestSupport.nextStarted;
import static com.garderio.verybasic.TestSupport.startApp;
import static com.garderio.verybasic.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import app.core.AppConfig;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Built again before each test, so no field state carries over between tests.
     */
    private LoginActivity login;

    @Before
    public void openLogin() throws Exception {
        // The login is built from the intent the launch activity started, as the app reaches it.
        Intent intent = nextStarted(startApp().get());
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private Dialog submit(String user, String password) {
        login.usernameInput.setText(user);
        login.passwordInput.setText(password);
        login.loginButton.performClick();
        // Idling runs posted work, so any dialog the click causes exists before the latest one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private String acceptAndWait(Dialog terms) {
        ((AlertDialog) terms).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The terms dialog is passed so that the dialog returned is one shown after it.
        return texts(nextDialog(terms));
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() {
        // A null dialog shows that an empty field stops the login before the terms dialog, with an
        // error set on that field.
        assertNull(submit("", "secret"));
        assertEquals("This field is required.", login.usernameInput.getError().toString());

        assertNull(submit("trainee", ""));
        assertEquals("This field is required.", login.passwordInput.getError().toString());
    }

    @Test
    public void rejectingTheTermsSendsNothing() {
        // Even a wrong password gets the terms dialog, so the credentials are checked only after
        // acceptance.
        Dialog terms = submit("trainee", "wrong");
        assertTrue(texts(terms).contains(login.getString(R.string.term_and_cond)));

        ((AlertDialog) terms).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(login.termsAccepted);
        assertEquals(View.VISIBLE, login.loginButton.getVisibility());
    }

    @Test
    public void aWrongPasswordShowsTheLoginFailDialog() {
        String shown = acceptAndWait(submit("trainee", "wrong"));

        assertTrue(shown, shown.contains(login.getString(R.string.text_login_fail_content)));
        assertEquals(View.VISIBLE, login.loginButton.getVisibility());
    }

    @Test
    public void aKnownAccountIsRefusedAsExpired() {
        // The credentials are accepted but the account is refused as expired, and no user name is
        // kept.
        String shown = acceptAndWait(submit("trainee", "trainee-pass"));

        assertTrue(shown, shown.contains(login.getString(R.string.text_login_fail_due_to_expired)));
        assertEquals("", AppConfig.userName);
    }

    @Test
    public void theServerDownShowsTheNetworkProblemDialog() throws Exception {
        // Binding and then closing a free port leaves it refusing connections. The same
        // credentials that gave the expired answer now give the network problem dialog.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.serverUrl = "https://localhost:" + closed.getLocalPort() + "/";
        }

        String shown = acceptAndWait(submit("trainee", "trainee-pass"));

        assertTrue(shown, shown.contains(login.getString(R.string.text_network_problem_content)));
    }

    @Test
    public void termsAboutAndBack() {
        // The terms button shows the terms content on its own, without a login attempt.
        login.termsButton.performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(login.getString(R.string.term_and_cond_content)));

        login.aboutButton.performClick();
        Intent about = shadowOf(login).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertNotNull(((ImageView) aboutActivity.findViewById(R.id.touchImage)).getDrawable());

        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
