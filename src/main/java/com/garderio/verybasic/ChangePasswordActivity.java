/*
 * Lets the signed-in user change the password. The form is checked on the device, then a
 * background task posts the user name from AppConfig, with the old and new passwords, to the
 * server's changePassword.php. While the request runs, showProgress swaps the form for a status
 * view. The task's result hides it again and then closes the activity on success, toasts a network
 * failure, or marks the old password as incorrect. The task holds the activity only through a weak
 * reference, so a result that arrives after the activity is gone is ignored.
 */
package com.garderio.verybasic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.net.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class ChangePasswordActivity extends AppCompatActivity{
    // UI references
    public EditText oldPasswordField;
    public EditText newPasswordField;
    public EditText confirmPasswordField;
    public View formView;
    public View statusView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        oldPasswordField = (EditText) findViewById(R.id.cpEtOldPassword);
        newPasswordField = (EditText) findViewById(R.id.cpEtNewPassword);
        confirmPasswordField = (EditText) findViewById(R.id.cpEtRNewPassword);

        formView = findViewById(R.id.cpEdit_form);
        statusView = findViewById(R.id.cp_Status);

        View mChangePasswordButton = findViewById(R.id.cpBtn_update);
        mChangePasswordButton.setOnClickListener(view -> onUpdateClick(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onUpdateClick(View view) {
        hideKeyboard();
        attemptChangePassword();
    }

    public final void hideKeyboard() {
        View view = this.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Both views are made visible before animating, so each fade can be seen. The form always
     * fades to the alpha opposite the status view, and each view is set to GONE only when its own
     * fade ends.
     */
    public final void showProgress(final boolean show) {
        // Fade the progress view in or out and the form view the opposite way.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        statusView.setVisibility(View.VISIBLE);
        statusView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                statusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        formView.setVisibility(View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    // Validates the form and starts the password change.
    // If there are form errors (missing fields, mismatching or too short
    // new password), the errors are presented and no request is made.
    public void attemptChangePassword() {
        // Reset errors.
        oldPasswordField.setError(null);
        newPasswordField.setError(null);
        confirmPasswordField.setError(null);

        // Store values at the time of the change attempt.
        String oldPassword = oldPasswordField.getText().toString().trim();
        String newPassword = newPasswordField.getText().toString().trim();
        String confirmNewPassword = confirmPasswordField.getText().toString().trim();
        // Every check runs before deciding, so all failing fields show an error; cancel records
        // whether any check failed.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordField.setError(getString(R.string.error_field_required));
            focusView = oldPasswordField;
            cancel = true;
        }
        if (TextUtils.isEmpty(newPassword)) {
            newPasswordField.setError(getString(R.string.error_field_required));
            focusView = newPasswordField;
            cancel = true;
        }
        if (TextUtils.isEmpty(confirmNewPassword)) {
            confirmPasswordField.setError(getString(R.string.error_field_required));
            focusView = confirmPasswordField;
            cancel = true;
        } else if(!confirmNewPassword.equals(newPassword)) {
            confirmPasswordField.setError(getString(R.string.error_not_equal_pw));
            focusView = confirmPasswordField;
            cancel = true;
        } else if (confirmNewPassword.length() < 6) {
            confirmPasswordField.setError(getString(R.string.password_must_be_at_least_6_character));
            focusView = confirmPasswordField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't send the request and focus the
            // last form field that reported an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the password change.
            showProgress(true);
            // The user name comes from AppConfig, not from the form; the trimmed passwords are
            // passed as entered.
            ChangePasswordTask mChangePasswordTask = new ChangePasswordTask(this,
                    AppConfig.userName, oldPassword, newPassword);
            mChangePasswordTask.execute();
        }
    }

    /**
     * Runs the request off the main thread. doInBackground returns true only for a Yes reply, and
     * networkError lets onPostExecute tell an I/O failure from any other false result.
     */
    public static class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {
        public String username;
        public String password;
        public String newPassword;
        public boolean networkError;
        /**
         * Weak so that a running request does not keep a closed activity in memory; each use
         * checks get() for null first.
         */
        public WeakReference<ChangePasswordActivity> activityRef;

        public ChangePasswordTask(ChangePasswordActivity activity, String userName, String password, String newPassword) {
            activityRef = new WeakReference<>(activity);
            this.username = userName;
            this.password = password;
            this.newPassword = newPassword;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                String mUrl = AppConfig.serverUrl + "changePassword.php";
                // The passwords travel in the request body, never in the address.
                String form = "username=" + URLEncoder.encode(username, "UTF-8") +
                        "&password=" + URLEncoder.encode(password, "UTF-8") +
                        "&newpassword=" + URLEncoder.encode(newPassword, "UTF-8");
                // Spaces in the server address become %20; the form fields are already URL-encoded
                // above.
                mUrl = mUrl.replaceAll(" ", "%20");

                URL url = new URL(mUrl);
                HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                // Sends HTTP Basic authentication built from AppConfig.loginCredential,
                // Base64-encoded without line breaks.
                String authString = Base64.encodeToString(AppConfig.loginCredential.getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", "Basic " + authString);
                conn.setDoOutput(true);
                // Connect and read each time out after 10 seconds; a timeout is an IOException and
                // so counts as a network error.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // On API levels up to KITKAT_WATCH, a TlsSocketFactory replaces the default socket
                // factory for this connection.
                if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT_WATCH) {
                    conn.setSSLSocketFactory(new TlsSocketFactory());
                }
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
                StringBuilder result = new StringBuilder();
                // getInputStream throws an IOException for HTTP error statuses, so those are also
                // reported as network errors.
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = "";

                while((line = rd.readLine()) != null) {
                    result.append(line).append("\n");
                }
                // Success means the whole body, trimmed, is Yes in any letter case; any other
                // reply, such as an empty body, gives false.
                return result.toString().trim().equalsIgnoreCase("Yes");

            } catch(IOException err) {
                Log.e("change password",err.toString());
                networkError = true;
            } catch (Exception err) {
                Log.e("change password",err.toString());
            }
            return false;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            if (activityRef.get() != null) {
                ChangePasswordActivity activity = activityRef.get();

                // The progress view is hidden before any outcome is shown, so a failed attempt
                // returns to the editable form.
                setProgressVisible(activity, false);
                if (success) {
                    Toast.makeText(activity, "Update Success!", Toast.LENGTH_LONG).show();
                    activity.finish();
                } else {
                    if(networkError) {
                        Toast.makeText(activity, "Update Fail!\nPlease check the network setting!", Toast.LENGTH_LONG).show();
                    } else {
                        // Any failure that is not a network error, including a reply other than
                        // Yes, is shown as an incorrect old password.
                        getOldPasswordField(activity).setError(activity.getString(R.string.error_incorrect_password));
                        getOldPasswordField(activity).requestFocus();
                    }
                }
            }
        }

        @Override
        public void onCancelled() {
            if (this.activityRef.get() != null) {
                setProgressVisible(activityRef.get(), false);
            }
        }
    }

    /**
     * Static helpers that let the static nested task reach the activity's progress toggle and
     * views.
     */
    public static void setProgressVisible(ChangePasswordActivity activity, boolean visiable) {
        activity.showProgress(visiable);
    }

    public static View getStatusView(ChangePasswordActivity activity) {
        return activity.statusView;
    }

    public static View getFormView(ChangePasswordActivity activity) {
        return activity.formView;
    }

    public static EditText getOldPasswordField(ChangePasswordActivity activity) {
        return activity.oldPasswordField;
    }
}
