/*
 * Lets a signed-in user change their email, first name and last name, and asks for their password
 * before sending the change. onCreate fills the form from intent extras. The update button runs
 * attemptUpdate, which validates the trimmed inputs into the email, firstName and lastName fields
 * and then opens a password prompt. Confirming starts EditUserInfoTask, which posts the values
 * over HTTPS off the main thread. Back on the main thread it either stores the new values in
 * AppConfig and the local database and closes the screen, or shows a failure toast, while
 * showProgress swaps the form and the status view around the request.
 */
package com.garderio.verybasic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.db.DatabaseHelper;
import app.net.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class EditUserInfoActivity extends AppCompatActivity {

    //UI attributes
    public EditText emailInput;
    public EditText firstNameInput;
    public EditText lastNameInput;
    public View editForm;
    public View statusView;

    //User data
    public String email;
    /**
     * Filled from the intent extras in onCreate, then replaced with the trimmed inputs in
     * attemptUpdate, which is what confirmPassword hands to the task.
     */
    public String firstName;
    public String lastName;

    /**
     * Runs when the password dialog's Enter button is pressed. It shows the progress view first so
     * the form is hidden while the request runs. It then builds the task from the stored account
     * name, the typed password and the values attemptUpdate just validated.
     */
    private void confirmPassword(final EditText passwordInput, DialogInterface dialog, int which){
        showProgress(true);

        String userPassword = passwordInput.getText().toString();

        EditUserInfoTask eut = new EditUserInfoTask(
                EditUserInfoActivity.this,
                AppConfig.userName,
                userPassword,
                email,
                firstName,
                lastName);
        eut.execute();
    }

    private void onUpdateClicked(View v){

        // Hide keyboard
        hideKeyboard();
        attemptUpdate();
    }

    /**
     * Static, and it holds the activity only through a weak reference, so a running request does
     * not keep a closed screen alive. Both result callbacks do nothing once that reference is
     * cleared.
     */
    public static class EditUserInfoTask extends AsyncTask<Void, Void, Boolean>{

        public WeakReference<EditUserInfoActivity> activityRef;

        public String username;
        public String password;
        public String email;
        public String firstName;
        public String lastName;
        /**
         * Set only when an IOException ends the request, so onPostExecute can tell a transport
         * failure from a reply that is not Yes.
         */
        public boolean networkError;

        public EditUserInfoTask(EditUserInfoActivity activity, String username, String password, String email, String firstName, String lastName){
            this.activityRef = new WeakReference<>(activity);
            this.username = username;
            this.password = password;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        // Percent-encode a form value so it cannot add or alter parameters
        private static String encode(String value) {
            // Example: "a&b=c" becomes "a%26b%3Dc" and a space becomes "+", so an ampersand in a
            // name cannot start a new field. String.valueOf turns a null value into the text
            // "null".
            try {
                return URLEncoder.encode(String.valueOf(value), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return String.valueOf(value);
            }
        }

        /**
         * Posts five encoded fields with a Basic Authorization header built from
         * AppConfig.loginCredential, then reads the whole reply. The result is true only when the
         * trimmed reply equals "Yes" ignoring case: "yes\n" succeeds, while an empty body or any
         * other text counts as a refusal.
         */
        @SuppressLint("NewApi")
        @Override
        public Boolean doInBackground(Void... params) {
            // The password travels in the request body, never in the address.
            String form = "username="+encode(username)
                    +"&password="+encode(password)
                    +"&email="+encode(email)
                    +"&firstname="+encode(firstName)
                    +"&lastname="+encode(lastName);
            String apiCall = (AppConfig.serverUrl + "editUserInfo.php").replaceAll(" ", "%20");
            try{
                URL url = new URL(apiCall);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                String basicAuth = "Basic "+ Base64.encodeToString(AppConfig.loginCredential.getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization",basicAuth);
                conn.setDoOutput(true);
                // Both limits are in milliseconds. A connect or read taking over 10 seconds throws
                // an IOException and is reported as a network error.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                //If system is Android 4.4W or below
                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT_WATCH){
                    // On API level 20 and below, this connection uses a TlsSocketFactory instead
                    // of the platform default.
                    conn.setSSLSocketFactory(new TlsSocketFactory());
                }
                // Writing the body makes this a POST carrying the values in the body. The stream
                // is closed before the reply is read.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
                StringBuilder response  = new StringBuilder();
                // getInputStream throws an IOException for HTTP status 400 and above, so a reply
                // such as 401 lands in the network-error branch.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                    response.append("\n");
                }
                return response.toString().trim().equalsIgnoreCase("Yes");
            }
            catch(IOException e){
                Log.e("Edit User Info", e.toString());
                networkError = true;
            }
            catch(Exception e){
                // Other failures, such as the ClassCastException raised when the server address is
                // not https, return false without setting networkError.
                Log.e("Edit User Info", e.toString());
            }
            return false;
        }

        /**
         * On success it copies the sent values into AppConfig, persists them with
         * updateLocalDataRow(1L) and closes the screen. On failure the form returns with a toast
         * chosen by networkError.
         */
        @Override
        public void onPostExecute(Boolean success){
            if(activityRef.get() != null){
                EditUserInfoActivity activity = activityRef.get();
                activity.showProgress(false);

                if(success){
                    Toast.makeText(activity, "Update Success!", Toast.LENGTH_LONG).show();
                    //Update local data
                    AppConfig.userFirstName = firstName;
                    AppConfig.userLastName = lastName;
                    AppConfig.userEmail = email;
                    DatabaseHelper.updateLocalDataRow(1L);
                    activity.finish();
                }
                else{
                    if(networkError){
                        Toast.makeText(activity, "Update Fail!\nPlease check the network setting!", Toast.LENGTH_LONG).show();
                    }
                    else{
                        Toast.makeText(activity, "Update denied! (Wrong Password)", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        @Override
        public void onCancelled(){
            if(activityRef.get() != null){

                EditUserInfoActivity activity = activityRef.get();
                activity.showProgress(false);
            }
        }

    }

    /**
     * All three fields are checked before deciding, so every invalid field shows its error at
     * once. The email must be non-empty and contain "@", and each name only needs to be non-empty
     * after trimming. Because the checks run email, then first name, then last name, the last
     * failing field gets focus: with an empty email and an empty last name, focus goes to the last
     * name. Nothing is sent until Enter is pressed in the prompt, and Cancel just closes it.
     */
    public void attemptUpdate() {

        // Reset errors
        emailInput.setError(null);
        firstNameInput.setError(null);
        lastNameInput.setError(null);

        // Store values at the time of the update attempt.
        email = emailInput.getText().toString().trim();
        firstName = firstNameInput.getText().toString().trim();
        lastName = lastNameInput.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getString(R.string.error_field_required));
            focusView = emailInput;
            cancel = true;
        } else if (!email.contains("@")) {
            emailInput.setError(getString(R.string.error_invalid_email));
            focusView = emailInput;
            cancel = true;
        }

        //Check for an empty first name
        if (TextUtils.isEmpty(firstName)) {
            firstNameInput.setError(getString(R.string.error_field_required));
            focusView = firstNameInput;
            cancel = true;
        }

        //Check for an empty last name
        if (TextUtils.isEmpty(lastName)) {
            lastNameInput.setError(getString(R.string.error_field_required));
            focusView = lastNameInput;
            cancel = true;
        }

        if (cancel) {

            focusView.requestFocus();
        }
        else {

            //Confirm Password (for authentication purpose)
            LinearLayout promptLayout = new LinearLayout(this);
            promptLayout.setOrientation(LinearLayout.VERTICAL);

            // Set up the input
            final EditText passwordInput = new EditText(this);

            //Obfuscate the input text
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // setMargins takes pixels, not dp, so the space around the password box varies with
            // screen density.
            LinearLayout.LayoutParams iLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            iLayoutParams.setMargins(40, 0, 40, 8);
            passwordInput.setLayoutParams(iLayoutParams);
            passwordInput.setTextColor(Color.BLACK);
            passwordInput.setText("");
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

            promptLayout.addView(passwordInput);

            // Set up the alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // passwordInput is final so the Enter lambda can hand this same view to
            // confirmPassword, which reads its text only at click time.
            builder.setTitle("Please enter password")
                    .setIcon(R.drawable.ic_info_outline_black_32dp)
                    .setView(promptLayout)
                    .setPositiveButton("Enter", (dialog, which) -> confirmPassword(passwordInput,dialog,which))
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    public final void hideKeyboard(){

        // Check if no view has focus:
        View view = this.getCurrentFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the progress UI and hides the edit form.
     */
    public final void showProgress(final boolean show) {
        // Passing false reverses the swap. Both views are made visible before fading so the
        // outgoing one can animate out, and the end listeners set the final state. For example,
        // show=true fades statusView to alpha 1 and editForm to 0, then sets editForm to GONE.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        statusView.setVisibility(View.VISIBLE);
        statusView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                statusView.setVisibility(show ? View.VISIBLE
                        : View.GONE);
            }
        });

        editForm.setVisibility(View.VISIBLE);
        editForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                editForm.setVisibility(show ? View.GONE
                        : View.VISIBLE);
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        //Get original values
        Intent intent = getIntent();
        // These extras seed both the fields and the inputs. A missing extra leaves its field null
        // and its input empty.
        email = intent.getStringExtra("email");
        firstName = intent.getStringExtra("fname");
        lastName = intent.getStringExtra("lname");

        emailInput = findViewById(R.id.euEmail);
        firstNameInput = findViewById(R.id.euFname);
        lastNameInput = findViewById(R.id.euLname);

        emailInput.setText(email);
        firstNameInput.setText(firstName);
        lastNameInput.setText(lastName);

        editForm = findViewById(R.id.euEdit_form);
        statusView = findViewById(R.id.eu_Status);
        View btnUpdate = findViewById(R.id.euBtn_update);

        btnUpdate.setOnClickListener(v -> onUpdateClicked(v));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action-bar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
