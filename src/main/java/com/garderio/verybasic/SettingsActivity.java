/*
 * Runs the settings screen, which hosts SettingsFragment, handles logout and content reset, and
 * drives a three-step content update. The update runs as a chain: startDatabaseDownload shows the
 * progress dialog and starts CheckVersionTask on a worker thread. That task reads the server
 * version and either asks for an app update or starts DownloadDatabaseTask, which rebuilds the
 * local tables from server JSON and reports a result code to showDownloadStep. On code 1,
 * DownloadZipTask fetches the archive, and onDownloadFinished then starts UnzipTask, whose outcome
 * reaches onUnzipFinished. The steps share progressDialog, progressLayout and
 * AppConfig.serverVersion, so the dialog must exist before the chain starts.
 */
package com.garderio.verybasic;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.FragmentTransaction;

import app.core.AppConfig;
import app.core.SettingsFragment;
import app.db.DatabaseHelper;
import app.db.Unzipper;
import app.net.HttpRequester;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Serves both as the directory created before the version check and as the target that
     * UnzipTask extracts the archive into.
     */
    public String downloadDir = AppConfig.dataDirectory;
    /**
     * DownloadZipTask writes the archive here, truncating any earlier file, and UnzipTask reads it
     * from here and then deletes it.
     */
    public String zipPath = AppConfig.getDataDirectory() + "zipData2.zip";
    /**
     * Created by showDownloadDialog and dismissed by whichever step ends the update, whether
     * through success, an error dialog or a toast.
     */
    public AlertDialog progressDialog;
    /**
     * The inflated progress view whose step icons, labels and bars are toggled as the update
     * advances; it is null until showDownloadDialog runs.
     */
    public LinearLayout progressLayout;
    /**
     * Set in onCreate, then told to checkVersion after a content reset and after a successful
     * update so the displayed version stays current.
     */
    public SettingsFragment settingsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Intent intent = getIntent();
        // Lets a caller open this screen and start the update at once, without the user pressing
        // anything.
        boolean doUpdate = intent.getBooleanExtra("Direct Update", false);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added and the direct update started only on first creation; on
        // recreation the fragment manager has already restored the fragment, so it is looked up
        // instead of being added twice, and the update does not restart.
        if (savedInstanceState == null) {
            settingsFragment = new SettingsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.pref_container, settingsFragment);
            transaction.commit();
            if (doUpdate) {
                // directly begin update
                startDatabaseDownload();
            }
        } else {
            settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.pref_container);
        }
    }
    //go back to the previous page
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Shows a wait dialog and runs the three AppConfig resets on a worker thread so the UI stays
     * responsive, then returns to the UI thread to dismiss the dialog and open LoginActivity.
     */
    public void logout() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Logout");
        alertDialogBuilder.setMessage("Please wait");
        final AlertDialog logoutDialog = alertDialogBuilder.create();
        logoutDialog.show();
        Thread thread = new Thread(() -> {
            AppConfig.resetState();
            AppConfig.resetApp();
            AppConfig.clearPracticalRecords();
            runOnUiThread(() -> {
                logoutDialog.dismiss();
                Intent intent = new Intent(this, LoginActivity.class);
                // CLEAR_TOP removes any activities above an existing LoginActivity in the task, so
                // the user cannot navigate back into the logged-in screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            });
        });
        thread.start();
    }
    /**
     * AppConfig.resetApp runs off the UI thread, then checkVersion runs on the UI thread so the
     * fragment shows the state after the reset, before the wait dialog closes.
     */
    public void resetContent() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Please wait");
        alertDialogBuilder.setMessage("Resetting the content");
        final AlertDialog resetDialog = alertDialogBuilder.create();
        resetDialog.show();
        Thread thread = new Thread(() -> {
            AppConfig.resetApp();
            runOnUiThread(() -> {
                settingsFragment.checkVersion();
                resetDialog.dismiss();
            });
        });
        thread.start();
    }


    /**
     * Runs on the plain thread started by startDatabaseDownload. It fetches the version JSON,
     * stores the server version, and then either shows the update-required dialog or starts the
     * database step. UI work goes through SettingsActivity.this, while activityRef supplies the
     * dialog context and is handed on to DownloadDatabaseTask.
     */
    public class CheckVersionTask implements Runnable {
        public WeakReference<SettingsActivity> activityRef;
        public String currentVersion;
        public CheckVersionTask(WeakReference<SettingsActivity> activityRef, String currentVersion) {
            this.activityRef = activityRef;
            this.currentVersion = currentVersion;
        }

        @Override
        public void run() {
            try {
                HttpRequester httpRequester = new HttpRequester();
                // The answer arrives through onServerResponse; any exception thrown while issuing
                // the request shows the connection-failure dialog instead.
                httpRequester.requestJson(AppConfig.versionUrlPath, 5000, 1, null, this::onServerResponse);
            } catch (Exception e) {
                Log.e("Setting Check DB ver",e.toString());
                showErrorMessage(SettingsActivity.this.getString(R.string.error), SettingsActivity.this.getString(R.string.text_fail_connect_server));
            }
        }
        /**
         * Only a status from 200 to 399 with a non-null body counts as success, so 304 with JSON
         * passes and 404 does not. A missing database_version or android_build key throws
         * JSONException, which is caught below and shows the generic error message.
         */
        private void onServerResponse(int status, JSONObject json) {
            try {
                if (status >= 200 && status < 400 && json != null) {
                    // The value is stored globally before the build check, because
                    // DownloadDatabaseTask compares against it and onUnzipFinished records it as
                    // the new local version.
                    AppConfig.serverVersion = json.getString("database_version");
                    int androidBuild = json.getInt("android_build");
                    Log.i("Download Database", "Current DB: " + this.currentVersion);
                    Log.i("Download Database", "Latest DB: " + AppConfig.serverVersion);

                    // the server requires a newer app build
                    if (143 < androidBuild) {
                        // For example, android_build 144 shows the update dialog, while 143 or
                        // lower lets the download go ahead.
                        showUpdateRequired();
                    } else {
                        // AsyncTask.execute must be called on the main thread, so the start of the
                        // database task is posted there from this callback's thread.
                        SettingsActivity.this.runOnUiThread(this::startDatabaseTask);
                    }
                } else {
                    Log.e("Check App DB", "Fail to check version, status code " + status);
                    showErrorMessage(SettingsActivity.this.getString(R.string.error), SettingsActivity.this.getString(R.string.text_fail_connect_server));
                }
            } catch (Exception e) {
                Log.e("Check App DB", "Fail to check version with error");
                Log.e("Setting Check DB ver",e.toString());
                showErrorMessage(SettingsActivity.this.getString(R.string.error), SettingsActivity.this.getString(R.string.text_something_get_wrong_content));
            }
        }

        /**
         * Reuses the same weak reference, so the download task cannot keep a finished activity
         * alive.
         */
        private void startDatabaseTask() {
            DownloadDatabaseTask task = new DownloadDatabaseTask(this.activityRef);
            task.execute(String.format("%s", AppConfig.materialVersion));
        }

        /**
         * Dismisses the progress dialog first so that the message replaces it; the dialog is not
         * cancelable, and OK only closes it. This must run on the UI thread, which
         * showErrorMessage ensures.
         */
        private void showMessageDialog(String title, String message) {
            SettingsActivity.getProgressDialog(SettingsActivity.this).dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {});
            builder.setCancelable(false);
            builder.create().show();
        }

        /**
         * Whether the user picks the store or skip, no download task is started, so the update
         * ends here.
         */
        private void showBelowMinDialog() {
            SettingsActivity.getProgressDialog(SettingsActivity.this).dismiss();
            new android.app.AlertDialog.Builder(activityRef.get())
                    .setMessage(getString(R.string.error_update_below_min))
                    .setTitle(R.string.update_required)
                    .setPositiveButton(R.string.update_now, (dialog, which) -> openStore(dialog, which))
                    .setNegativeButton(R.string.skip, (dialog, which) -> {})
                    .setCancelable(false)
                    .create()
                    .show();
        }

        /**
         * Tries the market: URI first, which needs an installed app that handles it; if none does,
         * ActivityNotFoundException triggers a fall back to the https listing page.
         */
        private void openStore(DialogInterface dialog, int which) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garderio.verybasic"));
                startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.garderio.verybasic"));
                startActivity(intent);
            }
        }

        /**
         * Can be called from the worker thread or the request callback because it posts the dialog
         * to the UI thread.
         */
        public final void showErrorMessage(String title, String message) {
            SettingsActivity.this.runOnUiThread(() -> this.showMessageDialog(title, message));
        }

        public final void showUpdateRequired() {
            SettingsActivity.this.runOnUiThread(this::showBelowMinDialog);
        }
    }

    /**
     * Step one of the update rebuilds the local database from the server's JSON. It returns an
     * integer code that onPostExecute passes to showDownloadStep.
     */
    public static class DownloadDatabaseTask extends AsyncTask<String, Void, Integer> {
        public WeakReference<SettingsActivity> activityRef;

        public DownloadDatabaseTask(WeakReference<SettingsActivity> activityRef) {
            Log.i("SettingActivity", "DownloadDatabaseAsyncTask");
            this.activityRef = activityRef;
        }

        @Override
        public Integer doInBackground(String... params) {
            // return 1 means success. return 2 means fail. 6 means no need to update, 3 means JSON fail, 4 means string is null
            Integer download_result;
            // params[0] is the local version formatted with "%s", so a null AppConfig.materialVersion
            // arrives as the text "null" rather than null. Equal versions, ignoring case, return 6
            // without touching any data.
            if (!params[0].equalsIgnoreCase(AppConfig.serverVersion)&&activityRef.get()!=null) {
                // AppConfig.resetApp runs before anything is fetched, whether or not the fetch
                // later fails with code 2, 3 or 4.
                AppConfig.resetApp();
                Log.i(AppConfig.dataDirectory,"Checking outputFile");
                File fileXMLDirectory = new File(AppConfig.dataDirectory);
                // Missing parent directories of the data and database paths are created here.
                // ensureDirectory throws RuntimeException on failure, and because this happens
                // outside the try blocks, that failure is not turned into a result code.
                if (fileXMLDirectory.getParentFile() != null && !fileXMLDirectory.getParentFile().exists()) this.ensureDirectory(fileXMLDirectory.getParentFile());

                Log.i("Download Database", "Checking outputFile");
                File outputFile = new File(AppConfig.dbDirectory);
                if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) this.ensureDirectory(outputFile.getParentFile());

                try {
                    HttpRequester httpRequester = new HttpRequester();
                    String dbJsonString = httpRequester.get(AppConfig.databaseUrlPath, 1);
                    // A null or empty body returns code 4 without preparing any tables.
                    if (dbJsonString != null && !dbJsonString.isEmpty()) {
                        Log.i("progress","create db");
                        DatabaseHelper.createTables(activityRef.get());
                        try {
                            JSONArray tmpJSONArray;
                            ArrayList<ContentValues> data;
                            int i;
                            int j;
                            // Maps JSON section keys to SQLite table names. Keys must match
                            // exactly as written, and any key absent from the map is skipped, so
                            // unknown sections in the payload are ignored.
                            HashMap<String, String> mTableNames = new HashMap<>();
                            mTableNames.put("category_index", "CATEGORYINDEX");
                            mTableNames.put("flowchart_index", "FLOWCHARTINDEX");
                            mTableNames.put("file_flowchart", "FILE_FLOWCHART");
                            mTableNames.put("file_calculator", "FILE_CALCULATOR");
                            mTableNames.put("calculator_index","CALCULATORINDEX");
                            mTableNames.put("calculatorpro_index","CALCULATOR_PRO_INDEX");
                            mTableNames.put("file_keyword", "FILEKEYWORD");
                            mTableNames.put("keyword_index", "KEYWORDINDEX");
                            mTableNames.put("file_index", "FILE");
                            mTableNames.put("lecture_index", "LECTURE_INDEX");
                            mTableNames.put("selecton_index","SELECTION_INDEX");
                            // try-with-resources closes the database even when parsing throws
                            // JSONException.
                            try (SQLiteDatabase db = DatabaseHelper.openLocalDatabase()) {
                                Log.i("progress","insert db");
                                JSONObject dbJsonObject = new JSONObject(dbJsonString);
                                Iterator<String> tableIterator = dbJsonObject.keys();
                                while (tableIterator.hasNext()) {
                                    String tableName = tableIterator.next();
                                    if(mTableNames.get(tableName) != null) {
                                        tmpJSONArray = dbJsonObject.getJSONArray(tableName);
                                        data = new ArrayList<>();
                                        // Each record becomes one ContentValues with every field
                                        // stored as text through getString; for example,
                                        // {"id":5,"name":"x"} gives id="5" and name="x".
                                        for (i = 0; i < tmpJSONArray.length(); i++) {
                                            JSONObject record = tmpJSONArray.getJSONObject(i);
                                            Iterator<String> iteratorObj = record.keys();
                                            ContentValues values = new ContentValues();
                                            while (iteratorObj.hasNext()) {
                                                String v = iteratorObj.next();
                                                values.put(v, record.getString(v));
                                            }
                                            data.add(values);
                                        }
                                        // All records of a table are parsed before any are
                                        // inserted, so a JSONException inside one table inserts
                                        // none of that table's rows, while tables processed
                                        // earlier keep theirs.
                                        for(j = 0; j < data.size(); j++){
                                            ContentValues cv = data.get(j);
                                            // SQLiteDatabase.insert returns -1 on a rejected row
                                            // instead of throwing, so such rows do not change the
                                            // result code.
                                            db.insert(mTableNames.get(tableName), null, cv);
                                        }
                                    }
                                }
                                Log.i("progress","finish insert");
                                download_result = 1;
                            } catch (JSONException e) {
                                download_result = 3;
                                Log.e("Down DB",e.toString());
                            }
                        }catch (Exception e) {
                            download_result = 2;
                            Log.e("Down DB", e.toString());
                        }
                    } else {
                        download_result = 4;
                    }
                } catch (Exception e) {
                    download_result = 2;
                    Log.e("Down DB", e.toString());
                }
            } else {
                download_result = 6;
            }
            return download_result;
        }

        /**
         * Does nothing if the directory exists; mkdirs creates all missing levels, and a false
         * result becomes a RuntimeException.
         */
        public final void ensureDirectory(File dir) {
            if (dir.exists()) return;
            if (!dir.mkdirs()) throw new RuntimeException("Can not create dir " + dir);
        }

        @Override
        public void onPostExecute(Integer result) {
            // Runs on the main thread and is skipped once the activity has been collected, so no
            // UI is touched on a dead activity.
            if (activityRef.get() != null) SettingsActivity.notifyDatabaseResult(activityRef.get(), result);
        }

        @Override
        public void onCancelled() {
            // On cancellation, the reset happens only while the activity is still reachable.
            if (activityRef.get() != null) AppConfig.resetApp();
        }
    }

    /**
     * Step two streams the content archive to the given file with basic authentication, publishing
     * progress text and a percentage as it goes.
     */
    public static class DownloadZipTask extends AsyncTask<String, String, Boolean> {
        /**
         * The URL is fixed from AppConfig when the task is constructed, not when it executes.
         */
        public final String zipUrl = AppConfig.serverUrl + AppConfig.dataArchiveName;
        public WeakReference<SettingsActivity> activityRef;
        public String sizeText;

        public DownloadZipTask(WeakReference<SettingsActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @SuppressLint("NewApi")
        @Override
        public Boolean doInBackground(String... params) {
            String filePath = params[0];

            try {
                // The credential is Base64-encoded with NO_WRAP so that no line break ends up
                // inside the Authorization header.
                byte[] data = Base64.encode(AppConfig.loginCredential.getBytes(), Base64.NO_WRAP);
                String base64 = new String(data);
                // download zip file from url
                URL url = new URL(zipUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Basic " + base64);
                // getContentLength returns -1 when the server sends no length; the value feeds
                // both the size text and the percentages below.
                int totalSize = conn.getContentLength();
                // For example, 5242880 bytes gives "5.00 MB".
                sizeText = String.format(Locale.US,"%.2f MB", totalSize / 1024.0 / 1024.0);

                try (InputStream is = new BufferedInputStream(conn.getInputStream());
                    OutputStream outputStream = new FileOutputStream(filePath, false)) {

                    long downloadedSize = 0;
                    byte[] tmp = new byte[1024];
                    int len;
                    while ((len = is.read(tmp)) != -1) {
                        downloadedSize += len;
                        // Publishes two values: display text and a whole percentage. After 1310720
                        // of 5242880 bytes they are "1.25 MB / 5.00 MB (25.00%)" and "25". Doing
                        // the maths in double avoids integer division.
                        publishProgress(String.format(Locale.US,"%.2f MB / %s (%.2f%%)",
                                downloadedSize / 1024.0 / 1024.0,
                                this.sizeText,
                                100.0 * downloadedSize / totalSize),
                            String.format(Locale.US,"%.0f",
                                    100.0 * downloadedSize / totalSize));
                        // Each chunk is written right after its progress is published; the buffer
                        // is 1 KiB, so progress updates once per read.
                        outputStream.write(tmp, 0, len);
                    }
                } catch (Exception e) {
                    if (activityRef.get() != null) Log.e("Download Zip", activityRef.get().getResources().getString(R.string.fail_to_download_material) + e);
                    return false;
                }
            } catch (Exception e) {
                if (activityRef.get() != null) Log.e("Download Zip", activityRef.get().getResources().getString(R.string.fail_to_download_material) + e);
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean res) {
            // onDownloadFinished chooses between starting extraction and reporting the failure.
            if (activityRef.get() != null) activityRef.get().onDownloadFinished(res);
        }

        @Override
        public void onProgressUpdate(String... values) {
            if (activityRef.get() != null) {
                TextView tvDownloadProgress = SettingsActivity.getProgressLayout(activityRef.get()).findViewById(R.id.tvDownloadProgress);
                tvDownloadProgress.setText(values[0]);
                ProgressBar progressBar = SettingsActivity.getProgressLayout(activityRef.get()).findViewById(R.id.progressBarStep2);
                progressBar.setProgress(Integer.parseInt(values[1]));
            }
        }

        @Override
        public void onCancelled() {
            // Unlike DownloadDatabaseTask, this task resets on cancellation without checking
            // whether the activity is still alive.
            AppConfig.resetApp();
        }
    }

    /**
     * Step three extracts the downloaded archive into the data directory and removes the archive
     * afterwards.
     */
    public static class UnzipTask extends AsyncTask<String, Void, Boolean> {
        public WeakReference<SettingsActivity> activityRef;
        public File zipFile;

        public UnzipTask(WeakReference<SettingsActivity> activityRef) {
            this.activityRef = activityRef;
        }

        public final void ensureDirectory(File dir) {
            if (dir.exists()) return;
            if (!dir.mkdirs()) throw new RuntimeException("Can not create dir " + dir);
        }

        @Override
        public Boolean doInBackground(String... params) {
            // params[0] is the archive and params[1] the target, matching execute(zipPath,
            // downloadDir). Every entry goes through extractEntry before Unzipper runs over the
            // same archive and target. An entry resolving outside the target, or any other
            // exception, makes the whole step return false.
            String unzipPath = params[1];
            String zipPath = params[0];

            // The File is kept in a field so that onPostExecute can delete the archive; inside the
            // try, the local ZipFile shadows it.
            this.zipFile = new File(zipPath);
            try (ZipFile zipFile = new ZipFile(this.zipFile)) {
                Enumeration<?> enu = zipFile.entries();
                while (enu.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) enu.nextElement();

                    extractEntry(zipFile, zipEntry, unzipPath);
                }
                new Unzipper(zipPath, unzipPath).unzip();
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        /**
         * A directory entry has its directory created. A file entry has its parent directories
         * created and an output file opened at the resolved path, and try-with-resources closes
         * both streams.
         */
        public final void extractEntry(ZipFile zf, ZipEntry ze, String unzipPath) throws IOException {
            if (ze.isDirectory()) {
                ensureDirectory(resolveEntry(unzipPath, ze.getName()));
            } else {
                File file = resolveEntry(unzipPath, ze.getName());
                if (file.getParentFile() != null && !file.getParentFile().exists()) this.ensureDirectory(file.getParentFile());
                try (InputStream in = new BufferedInputStream(zf.getInputStream(ze));
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    out.flush();
                }
            }
        }

        /**
         * Both paths are canonicalized, so ".." and links are resolved before comparison, and the
         * entry is accepted only if it equals the base or lies under the base plus a separator.
         * With base /data/out, "a/b.txt" becomes /data/out/a/b.txt and passes, "../x" becomes
         * /data/x and throws, and the separator keeps /data/outer/... from matching.
         */
        private File resolveEntry(String unzipPath, String name) throws IOException {
            File base = new File(unzipPath).getCanonicalFile();
            File file = new File(base, name).getCanonicalFile();
            String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
            if (!file.equals(base) && !file.getPath().startsWith(prefix)) {
                throw new IOException("Zip entry is outside the target directory: " + name);
            }
            return file;
        }

        @Override
        public void onPostExecute(Boolean res) {
            // The archive is deleted whether extraction succeeded or failed, before the activity
            // is notified.
            if (zipFile.exists()) {
                if (zipFile.delete()) Log.i("Unzip", "delete zip success");
            }
            if (activityRef.get() != null) activityRef.get().onUnzipFinished(res);
        }

        @Override
        public void onCancelled() {
            AppConfig.resetApp();
        }
    }

    /**
     * Handles the result code from DownloadDatabaseTask. Code 1 marks step one done and starts the
     * archive download. Codes 6, 2 and 5 show their own toast or dialog, and any other code, such
     * as 3 or 4, shows the generic failure dialog. Every branch except code 1 dismisses the
     * progress dialog.
     */
    public final void showDownloadStep(int result) {
        if (result == 1) {
            // step 1 is done
            progressLayout.findViewById(R.id.ivStep1).setVisibility(View.INVISIBLE);
            TextView tvStep1 = progressLayout.findViewById(R.id.tvStep1);
            tvStep1.setTextColor(Color.LTGRAY);
            progressLayout.findViewById(R.id.progressBarStep1).setVisibility(View.GONE);
            // start step 2: download the zip file
            progressLayout.findViewById(R.id.ivStep2).setVisibility(View.VISIBLE);
            TextView tvStep2 = progressLayout.findViewById(R.id.tvStep2);
            tvStep2.setTextColor(Color.BLACK);
            progressLayout.findViewById(R.id.progressBarStep2).setVisibility(View.VISIBLE);
            progressLayout.findViewById(R.id.tvDownloadProgress).setVisibility(View.VISIBLE);
            // The task receives only a weak reference, so a long download does not keep the
            // activity alive.
            new SettingsActivity.DownloadZipTask(new WeakReference<>(this)).execute(zipPath);
        } else if (result == 6) {
            progressDialog.dismiss();
            Toast.makeText(this, getString(R.string.error_update_no_need), Toast.LENGTH_LONG).show();
        } else if (result == 2) {
            progressDialog.dismiss();
            Toast.makeText(this, getString(R.string.error_network_X), Toast.LENGTH_LONG).show();
        } else if (result == 5) {
            progressDialog.dismiss();
            new android.app.AlertDialog.Builder(this)
                    .setMessage(getString(R.string.error_update_below_min))
                    .setTitle(R.string.update_required)
                    .setPositiveButton(R.string.update_now, this::openStoreListing)
                    .setNegativeButton(R.string.skip, (dialog, which) -> {})
                    .setCancelable(false)
                    .create()
                    .show();
        } else {
            progressDialog.dismiss();
            Log.e("Download Database", getString(R.string.error));
            new android.app.AlertDialog.Builder(this)
                    .setMessage(getString(R.string.error_download_fail))
                    .setTitle(R.string.error)
                    .setNegativeButton(R.string.ok, (dialog, which) -> {})
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * Uses the same fallback as CheckVersionTask.openStore: the market: URI first, then the https
     * page if no app handles it.
     */
    private void openStoreListing(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garderio.verybasic"));
            startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.garderio.verybasic"));
            startActivity(intent);
        }
    }

    /**
     * The last step, which closes the progress dialog in both outcomes. Only on success are
     * AppConfig.materialVersion and the stored last-update record set to the server version and
     * the fragment refreshed; on failure the user gets a low-space toast and the app is reset.
     */
    public void onUnzipFinished(boolean success) {
        progressDialog.dismiss();
        if (!success) {
            Toast.makeText(this,
                    R.string.unzip_fail_no_space,
                    Toast.LENGTH_LONG)
                    .show();
            AppConfig.resetApp();
        } else {
            AppConfig.materialVersion = AppConfig.serverVersion;
            DatabaseHelper.updateLastUpdate(AppConfig.serverVersion, 1L);
            settingsFragment.checkVersion();
            Log.i("SettingsActivity", "Version: " + AppConfig.materialVersion);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.update_database);
            alertDialogBuilder.setMessage(R.string.database_update_success);
            alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {});
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * These static helpers give the static task classes access to the activity's update handling
     * and progress views through the activity they dereference.
     */
    public static void notifyDatabaseResult(SettingsActivity activity, int result) {
        activity.showDownloadStep(result);
    }

    public static LinearLayout getProgressLayout(SettingsActivity activity) {
        return activity.progressLayout;
    }

    public static AlertDialog getProgressDialog(SettingsActivity activity) {
        return activity.progressDialog;
    }

    /**
     * The entry point of the update chain. It runs only when AppConfig.showMaterial is set and the
     * network type equals networkWifi, and the download directory must exist or be creatable
     * before the check starts.
     */
    public void startDatabaseDownload() {
        // Material may be downloaded only when AppConfig.showMaterial is true. Otherwise a
        // notification dialog explains that access is denied.
        if (AppConfig.showMaterial) {
            int status = AppConfig.getNetworkType(this, AppConfig.useMobileData);
            if (status == AppConfig.networkWifi) {
                // ok, need to download now
                File downloadPath = new File(downloadDir);
                boolean ok = true;
                if (!downloadPath.exists()) {
                    ok = downloadPath.mkdirs();
                }
                if (ok) {
                    // The dialog must be shown before the check thread starts, because
                    // CheckVersionTask and the later steps dismiss it and update its layout.
                    this.showDownloadDialog();
                    new Thread(new SettingsActivity.CheckVersionTask(new WeakReference<>(this), AppConfig.materialVersion)).start();
                } else {
                    Toast.makeText(getBaseContext(),
                            "Cannot create directory to download database. Please try later",
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                int messageId;
                // Mobile data gets its own message; any other non-wifi type gets the generic
                // network error.
                if (status == AppConfig.networkMobile) {
                    messageId = R.string.error_network_user_block;
                } else {
                    messageId = R.string.error_network_X;
                }
                Toast.makeText(getBaseContext(),
                        messageId,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            alert.setTitle("Notification");
            alert.setMessage("You have no right to access and download material.");
            alert.setPositiveButton(android.R.string.ok, (dialog, which) -> {});
            alert.setCancelable(false);
            alert.create().show();
        }
    }

    /**
     * Each call inflates a fresh layout and replaces both fields. The dialog is not cancelable, so
     * the back button cannot close it while tasks are running.
     */
    public void showDownloadDialog() {
        View progressView = getLayoutInflater().inflate(R.layout.view_download_database, null);
        progressLayout = (LinearLayout) progressView;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.update_database);
        alertDialogBuilder.setView(progressView);
        alertDialogBuilder.setCancelable(false);
        progressDialog = alertDialogBuilder.create();
        progressDialog.show();
    }

    /**
     * Sets RESULT_OK with an empty intent, which the calling activity receives when this one
     * finishes.
     */
    public void onDatabaseUpToDate() {
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
    }

    /**
     * On success, it marks step two done, hides the download bar and text, shows an indeterminate
     * bar for extraction, and starts UnzipTask with the archive first and the target directory
     * second. On failure, it dismisses the dialog, shows a toast and resets the app.
     */
    public void onDownloadFinished(boolean success) {
        if (success) {
            // step 2 is done
            progressLayout.findViewById(R.id.ivStep2).setVisibility(View.INVISIBLE);
            TextView tvStep2 = progressLayout.findViewById(R.id.tvStep2);
            tvStep2.setTextColor(Color.LTGRAY);
            // start step 3: unzip the downloaded file
            progressLayout.findViewById(R.id.ivStep3).setVisibility(View.VISIBLE);
            TextView tvStep3 = progressLayout.findViewById(R.id.tvStep3);
            tvStep3.setTextColor(Color.BLACK);
            progressLayout.findViewById(R.id.progressBarStep2).setVisibility(View.GONE);
            progressLayout.findViewById(R.id.tvDownloadProgress).setVisibility(View.GONE);
            progressLayout.findViewById(R.id.progressBarStep3).setVisibility(View.VISIBLE);
            ProgressBar progressBarStep3 = progressLayout.findViewById(R.id.progressBarStep3);
            progressBarStep3.setIndeterminate(true);
            new SettingsActivity.UnzipTask(new WeakReference<>(this)).execute(zipPath, downloadDir);
        } else {
            progressDialog.dismiss();
            Toast.makeText(this, R.string.fail_to_download_material, Toast.LENGTH_LONG).show();
            AppConfig.resetApp();
        }
    }
}
