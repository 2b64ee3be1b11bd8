/*
 * Signs a user in. The form collects a username and password, and the terms dialog must be
 * accepted once per activity instance. startLogin then hides the form behind a progress bar and
 * runs LoginRunnable on a new thread. The runnable sends the credentials as JSON through
 * HttpRequester, and its callback turns the reply into a numeric result code, copying the user's
 * profile into the activity's fields on success. handleResultCode turns that code into either a
 * switch to MenuActivity or an error dialog that also brings the form back.
 */
package com.garderio.verybasic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.db.DatabaseHelper;
import app.net.HttpRequester;

import java.lang.ref.WeakReference;
import java.net.ConnectException;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    public EditText usernameInput;
    public EditText passwordInput;
    public Button loginButton;
    public Button termsButton;
    public Button aboutButton;
    public ProgressBar progressBar;
    public LinearLayout termsAboutLayout;

    /**
     * onLoginClicked writes the credentials and the login callback writes the profile values;
     * saveSession then copies them into AppConfig.
     */
    public String username;
    public String password;
    public String email;
    public String firstName;
    public String lastName;
    public String startDate;
    public String endDate;
    public String position;
    public int practical;
    public int aePractical;
    public int showMaterial;

    /**
     * A plain field, so it is false again whenever the activity is recreated, and the terms dialog
     * reappears.
     */
    public boolean termsAccepted = false;

    /**
     * An inner class, so it reads and writes the enclosing activity's fields directly. The weak
     * reference is used only to start the menu activity on success.
     */
    public class LoginRunnable implements Runnable{
        public WeakReference<LoginActivity> activityRef;

        public LoginRunnable(LoginActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run(){
            Log.i("Login url", "api/login.php");
            try{
                JSONObject jobj = new JSONObject();
                jobj.put("username", username);
                jobj.put("password", password);

                HttpRequester requester = new HttpRequester();
                requester.requestJson("api/login.php", 5000, 2, jobj, (code, obj) -> {
                    int resultCode;
                    // A 2xx reply must carry a user_detail object with all nine keys. A missing
                    // key or a wrong type falls into the catch and gives code 5.
                    if (code >= 200 && code < 300) {
                        try {
                            JSONObject replyObj = obj.getJSONObject("user_detail");
                            email = replyObj.getString("email");
                            firstName = replyObj.getString("first_name");
                            lastName = replyObj.getString("last_name");
                            startDate = replyObj.getString("start_date");
                            endDate = replyObj.getString("end_date");
                            position = replyObj.getString("position");
                            practical = replyObj.getInt("practical");
                            aePractical = replyObj.getInt("ae_practical");
                            showMaterial = replyObj.getInt("show_material");

                            // Save the session on the UI thread
                            runOnUiThread(this::saveSession);
                            resultCode = 1;
                        }catch(Exception e){
                            Log.e("Login", e.toString());
                            resultCode = 5;
                        }
                    } else {
                        // Bad request error
                        try {
                            String error_msg = obj.getString("message");
                            // The message is matched case-insensitively, and expired is tested
                            // before disabled. "Account Expired" gives 6, "Account disabled" gives
                            // 7, and any other text gives 2.
                            if (error_msg.toLowerCase().contains("expired")) {
                                resultCode = 6;
                            } else if (error_msg.toLowerCase().contains("disabled")) {
                                resultCode = 7;
                            } else {
                                resultCode = 2;
                            }
                        } catch (Exception e) {
                            Log.e("Login", e.toString());
                            resultCode = 5;
                        }
                    }

                    handleResultCode(resultCode);
                });
            }catch(ConnectException e){
                Log.e("Login", e.toString());
                handleResultCode(3);
            }catch(Exception e){
                Log.e("Login", e.toString());
                handleResultCode(5);
            }
        }

        /**
         * Only the value 1 turns a flag on, so 0, 2 or a negative value all mean off. The row is
         * persisted only after AppConfig is filled.
         */
        private void saveSession() {
            // Preserve session data
            AppConfig.userName = username;
            AppConfig.userEmail = email;
            AppConfig.userFirstName = firstName;
            AppConfig.userLastName = lastName;
            AppConfig.userStartDate = startDate;
            AppConfig.expiryDate = endDate;
            AppConfig.userPosition = position;
            AppConfig.showPractical = (practical == 1);
            AppConfig.showAEPractical = (aePractical == 1);
            AppConfig.showMaterial = (showMaterial == 1);

            // Store the session data
            DatabaseHelper.updateLocalDataRow(1L);
        }

        /**
         * The runnable produces codes 1, 2, 3, 5, 6 and 7, and any code without its own case, 5
         * included, gets the generic dialog. Error cases go through showErrorDialog, so the dialog
         * and the restored form appear on the UI thread. Success starts MenuActivity and finishes
         * this screen directly.
         */
        public final void handleResultCode(int code) {
            Resources localResources = LoginActivity.this.getResources();
            String diagTitle;
            String diagText;

            switch (code) {
                case 2:
                    // Bad credentials failed
                    diagTitle = localResources.getString(R.string.text_login_fail);
                    diagText = localResources.getString(R.string.text_login_fail_content);
                    showErrorDialog(diagTitle, diagText);
                    break;
                case 3:
                    // Network error
                    diagTitle = localResources.getString(R.string.text_network_problem);
                    diagText = localResources.getString(R.string.text_network_problem_content);
                    showErrorDialog(diagTitle, diagText);
                    break;
                case 1:
                    // Success
                    final Activity activity = activityRef.get();
                    final Intent intent = new Intent(activity, MenuActivity.class);
                    activity.startActivity(intent);
                    LoginActivity.this.finish();
                    break;
                case 6:
                    // Expired
                    diagTitle = localResources.getString(R.string.text_login_fail);
                    diagText = localResources.getString(R.string.text_login_fail_due_to_expired);
                    showErrorDialog(diagTitle, diagText);
                    break;
                case 7:
                    //Disabled
                    diagTitle = localResources.getString(R.string.text_login_fail);
                    diagText = localResources.getString(R.string.text_login_fail_due_to_disabled);
                    showErrorDialog(diagTitle, diagText);
                    break;
                default:
                    diagTitle = localResources.getString(R.string.text_something_get_wrong);
                    diagText = localResources.getString(R.string.text_something_get_wrong_content);
                    showErrorDialog(diagTitle, diagText);
                    break;
            }
        }

        public final void showErrorDialog(String title, String message) {
            LoginActivity.this.runOnUiThread(() -> showErrorAndHideLoading(title, message));
        }

        private void showErrorAndHideLoading(String title, String message) {
            showForm(LoginActivity.this);
            showAlert(LoginActivity.this,title, message);
        }
    }

    private void onAcceptTerms(DialogInterface dialog, int which){
        termsAccepted = true;
        startLogin();
    }

    /**
     * The username is trimmed, but the password is kept exactly as typed. Only the first empty
     * field, username before password, gets the error. When both are filled, the terms dialog
     * shows until accepted: Accept sets termsAccepted and starts login, and Reject does nothing.
     */
    private void onLoginClicked(View v) {
        username = usernameInput.getText().toString().trim();
        password = passwordInput.getText().toString();

        EditText focusInput;

        // Check for the users are not leaving empty fields
        if (username.isEmpty()) {
            focusInput = usernameInput;
        } else if (password.isEmpty()) {
            focusInput = passwordInput;
        } else {
            hideKeyboard();
            if(!termsAccepted){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.term_and_cond)
                        .setMessage(String.format("%s\n\n%s",getString(R.string.term_and_cond_content),getString(R.string.term_and_cond_content2)))
                        .setPositiveButton(R.string.accept,(dialog, which) -> onAcceptTerms(dialog,which))
                        .setNegativeButton(R.string.reject,(dialog, which) -> {});
                AlertDialog dialog = builder.create();
                dialog.show();
            }else{
                startLogin();
            }
            // Returning here means the error line below runs only when focusInput was assigned.
            return;
        }

        focusInput.setError("This field is required.");
    }

    private void onTermsClicked(View v) {
        showTerms();
    }

    private void onAboutClicked(View v) {
        final Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    public final void showLoginForm() {
        usernameInput.setVisibility(View.VISIBLE);
        passwordInput.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        termsAboutLayout.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.GONE);
    }

    public final void hideKeyboard() {

        // Check if no view has focus:
        View view = this.getCurrentFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // On API 16 and up, this also finishes the activities below it in the task that share its
        // affinity, so back does not return to an earlier screen. Older versions only finish this
        // activity.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            finishAffinity();
        }else{
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Set up the login form.
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_password);
        loginButton = findViewById(R.id.btn_login);
        termsButton = findViewById(R.id.btn_terms_and_cond);
        aboutButton = findViewById(R.id.btn_about_us);
        termsAboutLayout = findViewById(R.id.ll_terms_about_us);

        progressBar = findViewById(R.id.progressBarStep2);

        // Listeners
        loginButton.setOnClickListener(view -> onLoginClicked(view));
        termsButton.setOnClickListener(view -> onTermsClicked(view));
        aboutButton.setOnClickListener(view -> onAboutClicked(view));
    }

    /**
     * The login button is set to GONE before the thread starts, so it cannot be pressed again
     * while a request runs.
     */
    public final void startLogin() {
        showLoadingState();
        // Start the login process
        new Thread(new LoginRunnable(this)).start();
    }

    public final void showAlert(String title, String message) {
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(this);

        alBuilder.setTitle(title);
        alBuilder.setMessage(message);

        alBuilder.setPositiveButton("OK", (dialog, which) -> {});

        AlertDialog alDialog = alBuilder.create();
        alDialog.show();
    }

    /**
     * Shows only the first terms text, while the acceptance dialog in onLoginClicked shows both
     * parts.
     */
    public final void showTerms(){
        // Show alert dialog for terms and condition
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(this);

        alBuilder.setTitle(R.string.term_and_cond);
        alBuilder.setMessage(R.string.term_and_cond_content);

        alBuilder.setPositiveButton("OK", (dialog, which) -> {});

        AlertDialog alDialog = alBuilder.create();
        alDialog.show();
    }

    public final void showLoadingState() {
        usernameInput.setVisibility(View.GONE);
        passwordInput.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        termsAboutLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Static helpers that forward to the instance methods; LoginRunnable calls them to restore the
     * form and show an alert.
     */
    public static void showForm(LoginActivity la) {
        la.showLoginForm();
    }

    public static void showAlert(LoginActivity la, String title, String message) {
        la.showAlert(title, message);
    }

}
