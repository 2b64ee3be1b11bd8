/*
 * Builds the main menu screen, sends each tile to another screen or dialog, and keeps the menu in
 * step with two server checks. On resume (at most once per 15 minutes after the first time),
 * VersionCheckTask and PermissionCheckTask each run on their own thread. The version task reports
 * back through messageHandler with codes 100 and 101. The permission task writes flags into
 * AppConfig and then refreshes the menu through runOnUiThread; those flags decide which tiles are
 * dimmed, which practical buttons show, and whether content tiles open or show a restriction
 * dialog. A top banner offers a database download or update, and after Later is pressed further
 * notices become toasts.
 */
package com.garderio.verybasic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.db.DatabaseHelper;
import app.net.HttpRequester;

import com.garderio.verybasic.aePractical.AEPracticalMenuActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MenuActivity extends AppCompatActivity {
    public TextView versionText;

    public LinearLayout bannerLayout;
    public TextView bannerMessage;
    public Button bannerDownloadButton, bannerLaterButton;

    public LinearLayout allLayout;
    public LinearLayout quickRefLayout;
    public LinearLayout algorithmLayout;
    public LinearLayout audioLayout;
    public LinearLayout calculatorLayout;
    public LinearLayout moodleLayout;
    public LinearLayout emergencyLayout;
    public LinearLayout settingLayout;
    public LinearLayout manualLayout;
    public Button aicPracticalButton;
    public Button aePracticalButton;

    /**
     * Null until the first onResume; after that it holds the time of the last server check, which
     * drives the 15-minute throttle.
     */
    public Date lastCheckTime;
    /**
     * Set by the banner's Later button and never cleared in this class, so for the rest of this
     * activity's life showBanner falls back to a toast.
     */
    public boolean laterPressed = false;

    /* Handle Version Checking Result */
    public Handler messageHandler = new Handler(Looper.getMainLooper()){
        // Runs on the main looper, so the dialog and banner work here happens on the UI thread
        // even though VersionCheckTask posts from a worker thread. Any what value other than 100
        // or 101 is ignored.
        @SuppressLint("SwitchIntDef")
        @Override
        public void handleMessage(@NonNull Message message){
            // A reply that arrives after the screen has closed has no window to show in.
            if (isFinishing() || isDestroyed()) return;
            // Display message according to the result
            switch (message.what){
                // The server's android_build is higher than the build number hard-coded in
                // VersionCheckTask.
                case 100:
                    // Pop up Alert
                    runShowUpdateAlert(MenuActivity.this);
                    break;
                // Passes which = 2 so the banner button is labelled as an update rather than a
                // download.
                case 101:
                    // Database update available
                    runShowBanner(MenuActivity.this, getString(R.string.text_database_update_available), 2);
                    break;
            }
        }
    };

    /**
     * These static helpers only forward to the instance methods. The handler uses the first two,
     * and PermissionCheckTask.refreshMenu uses the three update ones.
     */
    public static void runShowUpdateAlert(MenuActivity context){
        context.showUpdateAlert();
    }

    public static void runShowBanner(MenuActivity context, String message, int which) {
        context.showBanner(message, which);
    }

    public static void runUpdateMenuAlpha(MenuActivity context){
        context.updateMenuAlpha();
    }

    public static void runUpdateAicVisibility(MenuActivity context){
        context.updateAicPracticalVisibility();
    }

    public static void runUpdateAePracticalVisibility(MenuActivity context){
        context.updateAePracticalVisibility();
    }

    /* Open Play Store */
    private void openPlayStore(DialogInterface dialog, int which){
        // Update app to the newest version
        final String urlName = "market://search?q=pname:com.garderio.verybasic";
        // Opens a store search for this package in whatever app handles market: URIs, then closes
        // the menu so the outdated build is left. Both dialog arguments are unused.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlName)));

        // Finish app
        finish();
    }

    /* Show Alert to remind the user update their app to the newest version */
    public final void showUpdateAlert() {
        String errorMessage = getString(R.string.error_update_below_min);
        // Not cancelable, so Back or a touch outside cannot dismiss it. Only Update Now (store,
        // then finish) or Skip (which just closes the dialog) ends it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setTitle("Update Alert")
                .setPositiveButton("Update Now", this::openPlayStore)
                .setNegativeButton("Skip", (dialogInterface, i) -> {})
                .setCancelable(false)
                .create();
        dialog.show();
    }

    public final void showBanner(String message, int which){

        // Until Later is pressed, the same banner is reused in place: message and button label are
        // overwritten, so a later call replaces an earlier notice.
        if(!laterPressed){
            bannerMessage.setText(message);
            // which == 1 labels the button Download, as used when no local database is found; any
            // other value, such as 2 from code 101, labels it Update. Either way the button opens
            // settings with the direct-update extra.
            bannerDownloadButton.setText(which == 1 ? R.string.text_download : R.string.text_update);
            bannerLayout.setVisibility(View.VISIBLE);
        }
        else{
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    public final void updateAePracticalVisibility(){
        // Uses GONE rather than dimming, so the button takes no space when the server flag is off.
        aePracticalButton.setVisibility(AppConfig.showAEPractical ? View.VISIBLE : View.GONE);
    }

    /* Dim menu items according to user's permission */
    public final void updateMenuAlpha(){
        // Only the six tiles whose click handlers check canShowMaterial are dimmed to half
        // opacity; the emergency, portal and settings tiles open without that check and stay
        // opaque. Dimmed tiles still receive taps and show the restriction dialog.
        if (!canShowMaterial()){
            allLayout.setAlpha(.5f);
            quickRefLayout.setAlpha(.5f);
            algorithmLayout.setAlpha(.5f);
            audioLayout.setAlpha(.5f);
            calculatorLayout.setAlpha(.5f);
            manualLayout.setAlpha(.5f);
        }
        else{
            allLayout.setAlpha(1f);
            quickRefLayout.setAlpha(1f);
            algorithmLayout.setAlpha(1f);
            audioLayout.setAlpha(1f);
            calculatorLayout.setAlpha(1f);
            manualLayout.setAlpha(1f);
        }
    }

    public final void updateAicPracticalVisibility(){
        aicPracticalButton.setVisibility(AppConfig.showPractical ? View.VISIBLE : View.GONE);
    }

    /**
     * Only informs and dismisses; it does not trigger a new permission check.
     */
    public final void showNoPermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_restriction);
        builder.setMessage(R.string.message_no_permission_show_material);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {});
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /* Check if user is be able to view contents */
    public final boolean canShowMaterial(){
        // This returns AppConfig.showMaterial, which PermissionCheckTask sets from the server's
        // show_material field.
        return AppConfig.showMaterial;
    }

    /**
     * Must run after the views are looked up in onCreate, since every field used here is null
     * before that. The banner buttons are wired separately in onCreate.
     */
    public final void bindClickListeners(){
        allLayout.setOnClickListener(this::onAllClick);
        quickRefLayout.setOnClickListener(this::onQuickRefClick);
        algorithmLayout.setOnClickListener(this::onAlgorithmClick);
        audioLayout.setOnClickListener(this::onAudioClick);
        calculatorLayout.setOnClickListener(this::onCalculatorClick);
        emergencyLayout.setOnClickListener(this::onEmergencyClick);
        moodleLayout.setOnClickListener(this::onMoodleClick);
        settingLayout.setOnClickListener(this::onSettingsClick);
        manualLayout.setOnClickListener(this::onManualClick);
        aicPracticalButton.setOnClickListener(this::onPracticalRecordClick);
        aePracticalButton.setOnClickListener(this::onAePracticalClick);
    }

    /**
     * The all, quick reference, algorithm, audio and calculator tiles all open MainActivity and
     * differ only in tab_id 0 to 4. CLEAR_TOP means that if a MainActivity is already in this
     * task, the activities above it are closed instead of a second copy being stacked.
     */
    private void onAllClick(View view){
        if(canShowMaterial()){
            Intent intent = new Intent(MenuActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tab_id", 0);
            startActivity(intent);
        }
        else{
            showNoPermissionDialog();
        }
    }

    private void onQuickRefClick(View view){
        if(canShowMaterial()){
            Intent intent = new Intent(MenuActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tab_id", 1);
            startActivity(intent);
        }
        else{
            showNoPermissionDialog();
        }
    }

    private void onAlgorithmClick(View view){
        if(canShowMaterial()){
            Intent intent = new Intent(MenuActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tab_id", 2);
            startActivity(intent);
        }
        else{
            showNoPermissionDialog();
        }
    }

    private void onAudioClick(View view){
        if(canShowMaterial()){
            Intent intent = new Intent(MenuActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tab_id", 3);
            startActivity(intent);
        }
        else{
            showNoPermissionDialog();
        }
    }

    private void onCalculatorClick(View view){
        if(canShowMaterial()){
            Intent intent = new Intent(MenuActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tab_id", 4);
            startActivity(intent);
        }
        else{
            showNoPermissionDialog();
        }
    }

    /**
     * Shown to every user regardless of canShowMaterial; the close button only dismisses.
     */
    private void onEmergencyClick(View view){
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_emergency)
                .setMessage(R.string.text_emergency_message)
                .setTitle(R.string.text_emergency_header)
                .setPositiveButton(R.string.close, (dialogInterface, i) -> {}).create().show();
    }

    private void onMoodleClick(View view){
        // Opens the portal address in whatever app handles https links, with no permission check.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/course/")));
    }

    /**
     * false adds no direct-update extra, so settings opens normally.
     */
    private void onSettingsClick(View view){
        openSettings(false);
    }

    private void onManualClick(View view){
        if(canShowMaterial()){
            Intent intent = new Intent(MenuActivity.this, ManualListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else{
            showNoPermissionDialog();
        }
    }

    /**
     * No canShowMaterial check here; access depends only on the button's visibility set by
     * updateAicPracticalVisibility. The same holds for the AE practical button below.
     */
    private void onPracticalRecordClick(View view){
        Intent intent = new Intent(MenuActivity.this, PracticalRecordMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onAePracticalClick(View view){
        Intent intent = new Intent(MenuActivity.this, AEPracticalMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * When animate is set on Lollipop or newer, the banner slides up by animating its top margin
     * from its current value to minus its measured height over 200 ms. For example, a 120 px
     * banner at margin 0 goes from 0 to -120. Otherwise it is simply set to GONE.
     */
    public final void hideBanner(boolean animate){
        if(animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bannerLayout.getLayoutParams();
            final ValueAnimator animator = ValueAnimator.ofInt(params.topMargin, -bannerLayout.getMeasuredHeight());
            animator.setDuration(200);
            animator.addUpdateListener(valueAnimator -> onBannerAnimationUpdate(params, valueAnimator));
            animator.addListener(new AnimatorListenerAdapter(){

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bannerLayout.setVisibility(View.GONE);
                    // The margin is reset after hiding so that a later showBanner shows the banner
                    // in its normal place rather than still shifted off the top.
                    params.topMargin = 0;
                    bannerLayout.requestLayout();
                }
            });
            animator.start();
        }
        else
            bannerLayout.setVisibility(View.GONE);
    }

    /**
     * update true adds the "Direct Update" extra, which the banner button uses. Request code 100
     * is the value onActivityResult checks.
     */
    public final void openSettings(boolean update){
        Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
        if (update)
            intent.putExtra("Direct Update", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from settings hides the banner, and it does so instantly; a cancelled
        // return leaves the banner showing.
        if(requestCode == 100 && resultCode == Activity.RESULT_OK){
            hideBanner(false);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // finishAffinity also closes the activities below this one in the task, so Back from the
        // menu leaves the app instead of returning to an earlier screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            finish();
        }
    }

    /**
     * Called on each animation frame. The layout params are changed in place, and requestLayout
     * applies the new margin.
     */
    private void onBannerAnimationUpdate(LinearLayout.LayoutParams params, ValueAnimator valueAnimator){
        params.topMargin = (int)valueAnimator.getAnimatedValue();
        bannerLayout.requestLayout();
    }

    private void onBannerDownloadClick(View v){
        openSettings(true);
    }

    /**
     * laterPressed is set before hiding, so any banner raised afterwards, for example by a code
     * 101 from a version check, appears as a toast.
     */
    private void onBannerLaterClick(View v){
        laterPressed = true;
        hideBanner(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would return null
        // otherwise.
        setContentView(R.layout.activity_menu);

        // bind variables with UI
        versionText = findViewById(R.id.text_version_number);

        bannerLayout = findViewById(R.id.ll_banner);
        bannerMessage = findViewById(R.id.tv_bannerMessage);
        bannerDownloadButton = findViewById(R.id.btn_banner_download);
        bannerLaterButton = findViewById(R.id.btn_banner_later);

        allLayout = findViewById(R.id.ll_all);
        quickRefLayout = findViewById(R.id.ll_quick_ref);
        algorithmLayout = findViewById(R.id.ll_algorithm);
        audioLayout = findViewById(R.id.ll_audio);
        calculatorLayout = findViewById(R.id.ll_calculator);
        moodleLayout = findViewById(R.id.ll_moodle);
        emergencyLayout = findViewById(R.id.ll_emergency);
        settingLayout = findViewById(R.id.ll_setting);
        manualLayout = findViewById(R.id.ll_manual);
        aicPracticalButton = findViewById(R.id.btn_aic_practical);
        aePracticalButton = findViewById(R.id.btn_ae_practical);

        versionText.setText(String.format("Version %s", "3.10.25"));
        bindClickListeners();
        // The initial menu state comes from whatever AppConfig holds now; PermissionCheckTask
        // refreshes it later if the server disagrees.
        updateMenuAlpha();
        updateAicPracticalVisibility();
        updateAePracticalVisibility();

        // Runs on its own thread so onCreate does not wait for it; nothing here reads its result.
        new Thread(AppConfig::uploadEventLog).start();

        bannerDownloadButton.setOnClickListener(this::onBannerDownloadClick);
        bannerLaterButton.setOnClickListener(this::onBannerLaterClick);

        // A null, empty or "0" material version means there is no local database, so the banner is
        // shown in download mode (which = 1). laterPressed is still false at creation, so this
        // shows the banner, not a toast.
        if(AppConfig.materialVersion == null || AppConfig.materialVersion.isEmpty() || AppConfig.materialVersion.equalsIgnoreCase("0")) {
            showBanner(getString(R.string.text_database_not_found), 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Start the activity when user press menu item
        if (item.getItemId() == R.id.menuBtn_about) {
            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);
        }
        // Returns true for every item, so unmatched items are also reported as handled.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("Resume", "MenuActivity");

        // Check version on every 15 minutes
        Date currentTime = Calendar.getInstance().getTime();

        // The first resume always runs both checks. Later resumes run them only when more than 900
        // seconds have passed: a return after 600 s is skipped, and exactly 900 s is also skipped
        // because the test is strictly greater. lastCheckTime is set before the threads start, so
        // the next window counts from this check.
        if (lastCheckTime == null) {
            lastCheckTime = currentTime;
            // Create a new instance of task
            new Thread(new VersionCheckTask(messageHandler)).start();

            // Create a new instance of task
            new Thread(new PermissionCheckTask()).start();
        }
        else if (TimeUnit.MILLISECONDS.toSeconds(currentTime.getTime() - lastCheckTime.getTime()) > 900L) {
            lastCheckTime = currentTime;
            // Create a new instance of task
            new Thread(new VersionCheckTask(messageHandler)).start();

            // Create a new instance of task
            new Thread(new PermissionCheckTask()).start();
        }
    }

    /**
     * Fetches version data from AppConfig.versionUrlPath on a worker thread and posts result codes
     * to the given handler. That handler must be on the main looper for the UI work done in
     * handleMessage.
     */
    @SuppressWarnings("ClassCanBeRecord")
    public class VersionCheckTask implements Runnable{
        public Handler handler;

        public VersionCheckTask(Handler handler){
            this.handler = handler;
        }

        /**
         * Message.obtain takes a message from the shared pool. Only what is set, and handleMessage
         * reads nothing else.
         */
        public final void sendWhat(int what) {
            Message sessionMessage = Message.obtain();
            sessionMessage.what = what;
            handler.sendMessage(sessionMessage);
        }

        private void handleVersionResponse(int statusCode, JSONObject response) {
            try {
                // Any 2xx or 3xx status with a body counts as success, so 304 is accepted while
                // 404 is only logged. A missing database_version or android_build key throws and
                // is logged by the catch below, and then neither message is sent.
                if (statusCode >= 200 && statusCode < 400 && response != null) {
                    // Get database version from server
                    AppConfig.serverVersion = response.getString("database_version");

                    // Send message to let UI controller check app and update UI
                    int newVersionCode = response.getInt("android_build");

                    // Both checks below can fire from one response, so the update dialog and the
                    // update banner may both appear. A material version of "0" is not empty, so
                    // unless the server also reports "0", it raises code 101 and replaces the
                    // download banner from onCreate with update text.
                    Log.i("Check Versioning", response.toString());

                    // 143 is this app's build number
                    if (143 < newVersionCode)
                        sendWhat(100);

                    // An empty materialVersion sends nothing here, leaving the "database not found"
                    // banner from onCreate as the only notice. Any other value that differs from
                    // the server's database_version raises the update banner (code 101).
                    if (!AppConfig.materialVersion.isEmpty() && !AppConfig.materialVersion.equalsIgnoreCase(AppConfig.serverVersion))
                        sendWhat(101);
                } else {
                    Log.e("Version checking", "Fail to check version, status code " + statusCode);
                }
            } catch (Exception e) {
                Log.e("Version checking", "Fail to check version with error");
                Log.e("Menu check ver", e.toString());
            }
        }

        /**
         * Runs on the thread started in onResume, with handleVersionResponse as the callback.
         * Exceptions from issuing the request are logged and dropped, so a failure leaves the menu
         * unchanged until the next check.
         */
        @Override
        public void run() {
            try {
                new HttpRequester().requestJson(AppConfig.versionUrlPath, 5000, 1, null, this::handleVersionResponse);

            } catch (JSONException | NumberFormatException e) {
                Log.e("Menu check ver", e.toString());

            } catch (Exception e) {
                Log.e("Menu check ver", e.toString());
            }
        }
    }

    /**
     * Posts the current user name to AppConfig.permissionUrlPath and syncs three AppConfig flags
     * from the reply. It changes views only through refreshMenu on the UI thread.
     */
    public class PermissionCheckTask implements Runnable{

        /**
         * Reapplies all three flag-driven view states together. It touches views, so it must run
         * on the UI thread; handlePermissionResponse schedules it with runOnUiThread.
         */
        private void refreshMenu(){
            MenuActivity context = MenuActivity.this;
            runUpdateMenuAlpha(context);
            runUpdateAicVisibility(context);
            runUpdateAePracticalVisibility(context);
        }

        private void handlePermissionResponse(int statusCode, JSONObject response) {
            try {
                if (statusCode >= 200 && statusCode < 400 && response != null) {
                    // Each field is an integer where only 1 enables the feature; 0, 2 or any other
                    // value disables it. A missing key throws before any flag is written, so a
                    // partial reply changes nothing.
                    int practical = response.getInt("practical");
                    int aePractical = response.getInt("ae_practical");
                    int showMaterial = response.getInt("show_material");

                    // Tracks whether any flag actually changed. For example, if the server sends
                    // practical 1 while showPractical is already true, that field triggers no
                    // refresh.
                    boolean refresh = false;

                    if(AppConfig.showPractical != (practical == 1)){
                        AppConfig.showPractical = practical == 1;
                        refresh = true;
                    }

                    if(AppConfig.showAEPractical != (aePractical == 1)){
                        AppConfig.showAEPractical = aePractical == 1;
                        refresh = true;
                    }

                    if(AppConfig.showMaterial != (showMaterial == 1)){
                        AppConfig.showMaterial = showMaterial == 1;
                        refresh = true;
                    }

                    System.out.println(String.format(Locale.US, "Show: %s, %s, %s", AppConfig.showMaterial, AppConfig.showPractical, AppConfig.showAEPractical));

                    if(refresh) {
                        // The local data row is updated before the menu refresh is queued. Both
                        // steps are skipped when the reply matches the flags already set.
                        DatabaseHelper.updateLocalDataRow(1L);
                        // runOnUiThread moves the view changes onto the main thread; if it is
                        // already called from the main thread, it runs at once.
                        runOnUiThread(this::refreshMenu);
                    }
                } else {
                    Log.e("User permission", "Fail to check user permission, status code " + statusCode);
                }
            } catch (Exception e) {
                Log.e("User permission", "Fail to check user permission with error");
                Log.e("Menu check per", e.toString());
            }
        }

        /**
         * As in VersionCheckTask.run, any exception while building or sending the request is
         * logged, and the flags keep their previous values.
         */
        @Override
        public void run() {
            try {
                JSONObject body = new JSONObject();
                // If userName is null, JSONObject.put removes the key, so the body is sent without
                // a username.
                body.put("username", AppConfig.userName);
                new HttpRequester().requestJson(AppConfig.permissionUrlPath, 5000, 2, body, this::handlePermissionResponse);

            } catch (JSONException e) {
                Log.e("Menu check per", e.toString());

            } catch (NumberFormatException e){
                Log.e("Menu check per", e.toString());
            } catch (Exception e) {
                Log.e("Menu check per", e.toString());
            }
        }
    }
}
