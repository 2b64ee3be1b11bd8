package com.garderio.verybasic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AppConfig;
import app.db.DatabaseHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ServerStandIn;

/** Starts the app as a phone would and drives it: the stand-in, the start, waits, texts, dialogs. */
public final class TestSupport {
    private static ServerStandIn server;

    private TestSupport() {
    }

    /** The server stand-in, one per test run, in a fresh data folder; this JVM trusts it. */
    public static ServerStandIn server() throws Exception {
        if (server == null) {
            // Each Robolectric sandbox has its own copy of this class; they share one data folder,
            // so every stand-in of the run has the same certificate, which this JVM trusts.
            if (System.getProperty("standin.dir") == null) {
                System.setProperty("standin.dir", Files.createTempDirectory("standin").toString());
            }
            server = ServerStandIn.start(Paths.get(System.getProperty("standin.dir")), 0);
            server.trustIt();
        }
        return server;
    }

    /** Runs the launcher activity's own start, then points the app at the stand-in. */
    public static ActivityController<LoadingActivity> startApp() throws Exception {
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        AppConfig.serverUrl = server().url();
        return loading;
    }

    /** A user whose session is saved in localdata, as a login would leave it; flags are 0 or 1. */
    public static void saveSession(String user, String endDate, boolean material, boolean practical, boolean aePractical) {
        AppConfig.userName = user;
        AppConfig.expiryDate = endDate;
        AppConfig.showMaterial = material;
        AppConfig.showPractical = practical;
        AppConfig.showAEPractical = aePractical;
        DatabaseHelper.updateLocalDataRow(1L);
    }

    /** Starts the app with a saved, valid session behind the login, and leaves it at the menu's intent. */
    public static Intent startLoggedIn(String user, boolean material, boolean practical, boolean aePractical) throws Exception {
        nextStarted(startApp().get());
        saveSession(user, "2099-12-31 23:59:59", material, practical, aePractical);
        ActivityController<LoadingActivity> loading = startApp();
        return nextStarted(loading.get());
    }

    /** Runs the main looper and the clock until the condition holds, for up to ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for a dialog other than the given one to show, and returns it. */
    public static Dialog nextDialog(Dialog previous) {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of every visible TextView under the view, one a line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    public static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
