/*
 * Offers three actions for practical records: opening the add screen, opening the history screen,
 * and sending every local row whose UPLOADED column is 'no' to the server. The upload runs in
 * UploadPracticalTask. The activity first shows a spinner that cannot be cancelled. The task then
 * reads the SQLite database and posts the rows off the main thread, and returns one of four status
 * codes. onPostExecute turns that code into a toast or dialog and dismisses the spinner through
 * getProgressDialog, so uploadRecords must set progressDialog before it executes the task.
 */
package com.garderio.verybasic;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.net.HttpRequester;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PracticalRecordMenuActivity extends AppCompatActivity {
    public Button addButton, uploadButton, showButton;
    /**
     * A new dialog is created on each upload tap, and only the task's onPostExecute dismisses it.
     */
    public ProgressDialog progressDialog;

    public static class UploadPracticalTask extends AsyncTask<String, Void, Integer> {
        /**
         * These status codes are returned by doInBackground and compared in onPostExecute. Any
         * value other than the no-record, network-error and success codes is shown as an upload
         * failure.
         */
        public int noRecordCode = 0;
        public int successCode = 10;
        public int failCode = 20;
        public int networkErrorCode = 30;

        /**
         * The activity is held weakly so that a running task does not keep a closed activity in
         * memory. onPostExecute skips all UI work once the reference is cleared.
         */
        public WeakReference<PracticalRecordMenuActivity> activityRef;
        /**
         * Counts the rows turned into JSON by doInBackground. onPostExecute reads it on the same
         * task instance to report how many were sent.
         */
        public int uploadedCount;
        public UploadPracticalTask(PracticalRecordMenuActivity context) {
            activityRef = new WeakReference<>(context);

        }

        @Override
        public Integer doInBackground(String... strings) {
            // handle database operation
            final HttpRequester con = new HttpRequester();

            // The database is opened read-write by its full path because a successful upload
            // writes back to it. Try-with-resources closes it on every return path.
            try(final SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.dbDirectory + AppConfig.defaultDatabaseName,
                    null,
                    SQLiteDatabase.OPEN_READWRITE)) {

                String selectSql = "SELECT * FROM PRACTICAL where UPLOADED='no'";
                try (Cursor cursor = db.rawQuery(selectSql, null)) {

                    // Collects the row objects separated by commas. For two pending rows it ends
                    // as {...},{...}, which the post step wraps into records=[{...},{...}].
                    StringBuilder uploadParams = new StringBuilder();

                    while (cursor.moveToNext()) {
                        @SuppressLint("Range") String datetime = cursor.getString(cursor.getColumnIndex("DATETIME"));
                        @SuppressLint("Range") String sid = cursor.getString(cursor.getColumnIndex("SID"));
                        @SuppressLint("Range") String procedure = cursor.getString(cursor.getColumnIndex("PROCEDURE"));
                        @SuppressLint("Range") String approved = cursor.getString(cursor.getColumnIndex("APPROVED"));
                        @SuppressLint("Range") String sign = cursor.getString(cursor.getColumnIndex("SIGN"));
                        @SuppressLint("Range") String patient = cursor.getString(cursor.getColumnIndex("PATIENT"));
                        @SuppressLint("Range") String batch = cursor.getString(cursor.getColumnIndex("BATCH"));
                        // A comma goes before every object except the first, so the text inside
                        // the brackets stays valid JSON array content.
                        if (uploadParams.length() > 0) {
                            uploadParams.append(",");
                        }

                        try {
                            JSONObject object = new JSONObject();
                            object.put("date",datetime);
                            object.put("sid",sid);
                            object.put("procedural",procedure);
                            object.put("approved",approved);
                            object.put("sign",sign);
                            object.put("patient",patient);
                            object.put("batch",batch);
                            uploadParams.append(object.toString());

                            Log.i("Add practical", object.toString());

                        } catch (JSONException e) {
                            Log.e("Practical add", e.toString());
                            // One row that cannot be encoded aborts the whole upload, so nothing
                            // is sent and no row is marked as uploaded.
                            return failCode;
                        }

                        uploadedCount++;
                    }

                    // no record need to upload
                    if (uploadedCount <= 0) {
                        return noRecordCode;

                    } else {
                        // hv record to be upload
                        String postData = String.format("records=[%s]", uploadParams.toString());
                        System.out.println("Upload Params: " + postData);


                        String result;
                        try
                        {
                            // The form body goes through HttpRequester, and only the reply text
                            // decides the outcome.
                            result = con.post("uploadPractical2.php",
                                    2,
                                    postData);

                            // An empty reply is reported as a network problem rather than as a
                            // rejection.
                            if (result.isEmpty()) return networkErrorCode;

                            // If upload success, change the status of SQLite database
                            if (result.equalsIgnoreCase("Yes")) {
                                // Sets UPLOADED to 'yes' on every PRACTICAL row, so the next run's
                                // query finds none and reports no new record.
                                db.execSQL("update PRACTICAL set UPLOADED='yes'");

                                return successCode;
                            }

                        } catch (Exception ex)
                        {
                            Log.e("Practical add", ex.toString());
                        }

                        return failCode;

                    }
                }
            }
        }

        @Override
        public void onPostExecute(Integer result) {

            // Runs on the main thread after doInBackground. The activity may have been destroyed
            // in the meantime, and then no UI is touched.
            PracticalRecordMenuActivity activity = activityRef.get();
            if (activity != null) {
                // The spinner is dismissed before any message, whatever the result code.
                PracticalRecordMenuActivity.getProgressDialog(activity).dismiss();
                String message, title;
                AlertDialog.Builder builder;
                if (result == noRecordCode) {
                    message = "No new record";
                    Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();
                }

                else if (result == networkErrorCode) {
                    message = "Network problem, please try later.";
                    Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();

                }

                else if (result == successCode) {

                    // For example, three pending rows give the message "3 Record(s) uploaded".
                    message = uploadedCount + " Record(s) uploaded";
                    title = "Upload Successfully";
                    builder = new AlertDialog.Builder(activity)
                            .setIcon(android.R.drawable.btn_star)
                            .setMessage(message)
                            .setTitle(title);

                    builder.setPositiveButton("Close", (di, i) -> {

                    }).create().show();

                }else {
                    message = "Please try later.";
                    title = "Upload Fail";
                    builder = new AlertDialog.Builder(activity)
                            .setIcon(android.R.drawable.btn_star)
                            .setMessage(message)
                            .setTitle(title);
                    builder.setPositiveButton("Close", (di, i) -> {

                    }).create().show();

                }

            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aic_practical_menu);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        addButton = findViewById(R.id.prmenu_add);
        uploadButton = findViewById(R.id.prmenu_upload);
        showButton = findViewById(R.id.prmenu_show);
        // Method references route each button tap to its private handler.
        addButton.setOnClickListener(this::addRecord);
        uploadButton.setOnClickListener(this::uploadRecords);
        showButton.setOnClickListener(this::showRecords);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==android.R.id.home)
        {
            // The toolbar's up arrow behaves like the back key.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void addRecord(View v) {
        Intent intent = new Intent(this, PracticalRecordAddActivity.class);
        // If the add screen is already in this task, the activities above it are closed instead of
        // a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tab_id", 0);
        startActivity(intent);
    }

    private void uploadRecords(View v) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Uploading... ");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Because the dialog cannot be cancelled, the user cannot dismiss it while the task runs.
        progressDialog.setCancelable(false);
        progressDialog.show();
        UploadPracticalTask uploadTask = new UploadPracticalTask(this);
        // execute is called without arguments, and doInBackground never reads its varargs.
        uploadTask.execute();
    }


    /**
     * Gives the static nested task access to the activity's dialog through its weak reference.
     */
    public static ProgressDialog getProgressDialog(PracticalRecordMenuActivity a) {return a.progressDialog; }

    private void showRecords(View v) {
        Intent intent = new Intent(this, PracticalRecordShowActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
