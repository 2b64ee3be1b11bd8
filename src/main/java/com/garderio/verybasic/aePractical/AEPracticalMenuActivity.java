/*
 * A menu screen that opens the practical's data-entry, listing and outline screens, and pushes
 * locally stored records to the server in one background pass. The upload button shows a blocking
 * spinner, then StartUpload runs five steps in a fixed order on a worker thread. Procedure and
 * attendance rows are read straight from SQLite tables and sent one POST per row. Case and
 * medical-certificate records come from DAOs and go out as one JSON array each. The latest
 * teaching session goes out as form fields. Each step records replies in the task's shared
 * counters, status arrays and failure code, which onPostExecute turns into a toast or an alert on
 * the main thread.
 */
package com.garderio.verybasic.aePractical;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.net.HttpRequester;
import com.google.common.io.Files;
import com.google.gson.Gson;

import com.garderio.verybasic.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The button fields are filled in onCreate. mProgressDialog is the only state the upload task
 * reads back from the activity, and it does so through a cast in onPostExecute, so the task must
 * be created with an instance of this class.
 */
public class AEPracticalMenuActivity extends AppCompatActivity {
    public Button btn_add_procedural, btn_add_session, btn_add_attendance, btn_add_case,
            btn_upload, btn_show, btnOutline;
    /**
     * Every upload endpoint is this prefix plus a step-specific path, for example
     * "AEPractical/2019/" + "procedure/upload.php". Changing it moves all five endpoints at once.
     */
    public static final String URI_UPLOAD_PREFIX = "AEPractical/2019/";
    /**
     * StartUpload dismisses it through the activity it was started from. Each upload replaces it
     * with a new dialog.
     */
    public ProgressDialog mProgressDialog;

    /**
     * The View argument is unused; the signature only matches View.OnClickListener so onCreate can
     * bind it as a method reference. FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of
     * the target that is already in the back stack and finishes the activities above it. The extra
     * tab_id is set to 0.
     */
    private void openAddProceduralScreen(View view) {
        Intent i = new Intent(getApplicationContext(), AEPracticalAddProceduralActivity.class);
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("tab_id" , 0);
        startActivity(i);
    }

    /**
     * Same pattern as openAddProceduralScreen, aimed at the case entry screen.
     */
    private void openAddCaseScreen(View view) {
        Intent i = new Intent(getApplicationContext(), AEPracticalAddCaseActivity.class);
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("tab_id" , 0);
        startActivity(i);
    }

    /**
     * Same pattern as openAddProceduralScreen, aimed at the teaching-session entry screen.
     */
    private void openAddSessionScreen(View view) {
        Intent i = new Intent(getApplicationContext(), AEPracticalAddSessionActivity.class);
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("tab_id" , 0);
        startActivity(i);
    }

    /**
     * Same pattern as openAddProceduralScreen, aimed at the attendance entry screen.
     */
    private void openAddAttendanceScreen(View view) {
        Intent i = new Intent(getApplicationContext(), AEPracticalAddAttendanceActivity.class);
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("tab_id" , 0);
        startActivity(i);
    }

    /**
     * The dialog must be assigned before the task starts, because onPostExecute dismisses it
     * through this field. Being modal and non-cancelable, it also keeps the upload button from
     * being tapped again while a pass is running.
     */
    private void uploadRecords(View v) {
        mProgressDialog = new ProgressDialog(AEPracticalMenuActivity.this);
        mProgressDialog.setMessage("Uploading... ");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // Passing this activity gives the task its files directory and a weak reference. execute()
        // with no arguments leaves params empty, and doInBackground never reads them.
        new StartUpload(this).execute();
    }

    private void openShowScreen(View view) {
        Intent i = new Intent(getApplicationContext(), AEPracticalShowActivity.class);
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("tab_id" , 0);
        startActivity(i);
    }

    /**
     * Unlike the other screens, this one is started from the activity itself, with no flags and no
     * tab_id extra.
     */
    private void openOutlineScreen(View view) {
        Intent i = new Intent(this , AEPracticalOutlineActivity.class);
        startActivity(i);
    }

    /**
     * Binds each button to its handler by view id. The layout must contain all seven ids;
     * otherwise findViewById returns null and the matching setOnClickListener call throws a
     * NullPointerException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ae_practical_menu);

        // The up arrow is enabled only when an action bar exists, since getSupportActionBar can
        // return null.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        btn_add_procedural = (Button) findViewById(R.id.aemenu_add_procedural);
        btn_add_case = (Button) findViewById(R.id.aemenu_add_case);
        btn_add_session = (Button) findViewById(R.id.aemenu_add_session);
        btn_add_attendance = (Button) findViewById(R.id.aemenu_add_attendance);
        btn_upload = (Button) findViewById(R.id.aemenu_upload);
        btn_show = (Button) findViewById(R.id.aemenu_show);
        btnOutline = (Button) findViewById(R.id.menu_outline);

        btn_add_procedural.setOnClickListener(this::openAddProceduralScreen);
        btn_add_case.setOnClickListener(this::openAddCaseScreen);
        btn_add_session.setOnClickListener(this::openAddSessionScreen);
        btn_add_attendance.setOnClickListener(this::openAddAttendanceScreen);
        btn_upload.setOnClickListener(this::uploadRecords);
        btn_show.setOnClickListener(this::openShowScreen);
        btnOutline.setOnClickListener(this::openOutlineScreen);
    }

    /**
     * The up arrow runs the same back navigation as the system Back key. The item is still passed
     * to the superclass afterwards, and its return value is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Declared static, so it holds no hidden reference to the activity; the activity is reached
     * only through weakActivity, which is cleared if the screen goes away during a long upload.
     * All fields are written on the background thread in doInBackground. AsyncTask then runs
     * onPostExecute on the main thread, where they are read.
     */
    public static class StartUpload extends AsyncTask<String, Void, Boolean> {
        /**
         * Zero means no step has failed yet. 1 marks a failed procedure upload, 2 the case or
         * medical-cert step, 3 the teaching session and 4 attendance. Once it is nonzero, every
         * later step returns at once and onPostExecute shows only the failure toast.
         */
        public int uploadFail = 0;
        public WeakReference<Activity> weakActivity;
        /**
         * Opened in doInBackground and closed in onPostExecute. The procedure and attendance steps
         * query it directly, while the other steps go through DAOs.
         */
        public SQLiteDatabase db;
        /**
         * Captured in the constructor on the calling thread, so the background work never needs
         * the activity. Medical-certificate images are read relative to it.
         */
        public File fileDirectory;
        public HttpRequester httpRequester;
        /**
         * A shared scratch buffer. Each step, and each row within a step, calls setLength(0)
         * before building its request body, and onPostExecute reuses it for the summary text, so
         * its users must run one after another.
         */
        public StringBuilder sb;

        /**
         * Counts of server replies per step, split by reply status for cases and medical
         * certificates. onPostExecute adds them all up to choose between the summary and the "No
         * new record" toast. nMedicalCertFail counts replies whose status was neither Approving
         * nor Reject.
         */
        public int nProcedural = 0, nCaseApproved = 0, nCaseReject = 0, nCaseApproving = 0,
                nTeachingSession = 0, nMedicalCertApproving = 0, nMedicalCertReject = 0,
                nMedicalCertFail = 0, nAttendance = 0;
        /**
         * Index 0 holds the status and index 1 the remark of the latest reply in that step, and
         * each row overwrites them. With three procedure rows, the summary shows only the third
         * reply. They stay null until a reply is counted, and onPostExecute reads them only when
         * the matching counter is above zero.
         */
        public String[] statusProcedure = new String[2], statusTeachingSession = new String[2],
                statusAttendance = new String[2];

        public StartUpload(Activity activity) {
            super();
            httpRequester = new HttpRequester();
            sb = new StringBuilder();
            weakActivity = new WeakReference<>(activity);
            // getFilesDir runs here because the constructor is called on the main thread with a
            // live activity, while the background work has only the weak reference.
            fileDirectory = activity.getFilesDir();
            sb.setLength(0);
        }

        /**
         * The result and uploadFail are separate signals. Each step catches its own network and
         * JSON errors and reports them only through uploadFail. The result turns false only for
         * errors outside those handlers, such as opening the database or a DAO call throwing.
         */
        @Override
        public Boolean doInBackground(String... params) {
            try {
                // Opened read-write at the path built from AppConfig. It stays open
                // after this method returns.
                db = SQLiteDatabase.openDatabase(AppConfig.dbDirectory+AppConfig.defaultDatabaseName,null,SQLiteDatabase.OPEN_READWRITE);
                // Order matters. handleAEPracticalProcedural always runs, and each later step returns
                // early once uploadFail is set, so one failure stops every step after it. Any
                // exception that escapes a step makes the result false.
                this.handleAEPracticalProcedural();
                this.handleAEPracticalCase();
                this.handleAEPracticalTeachingSession();
                this.handleAEPracticalTSMedicalCert();
                this.handleAEPracticalAttendance();
            } catch(Exception e) {
                return false;
            }
            return true;
        }

        /**
         * Sends each AE_PRACTICAL_ATTENDANCE_2019 row still marked UPLOADED='no' as its own form
         * POST. A row is set to 'yes' only when the reply status is approving or approved,
         * ignoring case. Any other status is still counted and shown, but the row stays 'no' and
         * is sent again on the next upload.
         */
        public void handleAEPracticalAttendance(){
            if(this.uploadFail != 0)
                return;
            Log.i("Attendance", "handleAEPracticalAttendance");
            // Selects every column, so the loop below can fetch the twenty numbered slot columns
            // by name.
            final Cursor cursorAllAttendance = db.rawQuery("SELECT * FROM AE_PRACTICAL_ATTENDANCE_2019 where UPLOADED='no'", null);
            System.out.println("AE_PRACTICAL_ATTENDANCE Count record: " + cursorAllAttendance.getCount());

            while (cursorAllAttendance.moveToNext()) {
                String rowId = cursorAllAttendance.getString(cursorAllAttendance.getColumnIndex("ID"));
                String datetime = cursorAllAttendance.getString(cursorAllAttendance.getColumnIndex("DATETIME"));
                String sid = cursorAllAttendance.getString(cursorAllAttendance.getColumnIndex("SID"));
                // Cleared for every row, so no field from the previous row stays in this body.
                sb.setLength(0);
                sb.append("date=").append(datetime);
                sb.append("&sid=").append(sid);

                // Twenty numbered slots, attendance_1 to attendance_20, each add a datetime,
                // hospital and doctor key. Every body therefore carries 60 slot fields plus date,
                // sid and total_hour.
                for(int i = 1 ; i <= 20 ; i++) {
                    String tmpDateTime = cursorAllAttendance.getString(cursorAllAttendance
                            .getColumnIndex("attendance_" + i + "_datetime"));
                    // Each '#' in a slot datetime is replaced by a space before sending, so "x#y"
                    // goes out as "x y". A null slot is appended as the text "null", because
                    // StringBuilder.append writes that for a null String.
                    if(tmpDateTime != null && !tmpDateTime.isEmpty())
                        tmpDateTime = tmpDateTime.replace("#"," ");
                    sb.append("&attendance_").append(i).append("_datetime=").append(tmpDateTime);
                    sb.append("&attendance_").append(i).append("_hospital=").append(cursorAllAttendance
                            .getString(cursorAllAttendance
                                    .getColumnIndex("attendance_"+i+"_hospital") ));
                    sb.append("&attendance_").append(i).append("_doctor=").append(cursorAllAttendance
                            .getString(cursorAllAttendance
                                    .getColumnIndex("attendance_"+i+"_doctor") ));
                }

                sb.append("&total_hour=").append(cursorAllAttendance.getString(cursorAllAttendance.getColumnIndex("total_hour")));

                try {
                    // The body goes out as read from the database, with no URL encoding applied
                    // here. The reply must be a JSON object with both status and remark; otherwise
                    // JSONException sets the failure code.
                    String replyString = httpRequester.post(URI_UPLOAD_PREFIX + "attendance/upload.php", 2, sb.toString());
                    System.out.println("replyString: " + replyString);
                    JSONObject jsonObject = new JSONObject(replyString);
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase("approving") || status.equalsIgnoreCase("approved")) {
                        db.execSQL("update AE_PRACTICAL_ATTENDANCE_2019 set UPLOADED='yes' WHERE ID = ?", new Object[]{rowId});
                        System.out.println("update id " + rowId + " to yes");
                    }

                    // Counted even when the status left the row unmarked, so a rejected row still
                    // appears in the summary.
                    ++this.nAttendance;
                    this.statusAttendance[0] = status;
                    this.statusAttendance[1] = jsonObject.getString("remark");
                } catch(JSONException e) {
                    // Set per row, and the loop still goes on to the next row. One bad reply among
                    // many is therefore enough for onPostExecute to show only the failure toast,
                    // even though earlier rows were already marked 'yes'.
                    this.uploadFail = 4;
                    System.out.println("Fail to json parse");
                } catch (Exception e) {
                    this.uploadFail = 4;
                    System.out.println("Fail to connect server");
                }
            }
            cursorAllAttendance.close();
        }

        /**
         * Uploads every medical certificate whose status equals MED_CERT_STATUS_SAVED in one POST,
         * as a JSON array under the record key, with each entry carrying its image as Base64.
         * Approving and Reject replies update the stored status through the DAO. Any other status
         * is only counted as a failure, and the record keeps its saved status for the next pass.
         * Network and JSON errors set uploadFail to 2, the same code the case step uses.
         */
        public void handleAEPracticalTSMedicalCert() {
            if(this.uploadFail != 0)
                return;
            final AEMedicalCertDAO medicalCertDAO = new AEMedicalCertDAO();
            final Gson gson = new Gson();
            List<AEMedicalCert> allMedicalCert = medicalCertDAO.getAllRecord();
            // Removing at i and stepping i back keeps the next element from being skipped. With
            // statuses [saved, uploaded, uploaded, saved], removing index 1 shifts the second
            // uploaded record into index 1, and i-- makes the loop examine index 1 again.
            for(int i = 0 ; i < allMedicalCert.size() ; ++i) {
                if(allMedicalCert.get(i).getStatus() != AEConfig.MED_CERT_STATUS_SAVED) {
                    allMedicalCert.remove(i--);
                }
            }

            // With nothing saved, no request is made and no counter changes.
            if(allMedicalCert.size() <= 0)
                return;

            List<MedicalCertForUpload> uploadMedicalCert = new ArrayList<>();
            try {
                byte[] imgBytes;
                File imgFile;

                for(AEMedicalCert medicalCert : allMedicalCert) {
                    MedicalCertForUpload newUploadMedicalCertObj = new MedicalCertForUpload();
                    newUploadMedicalCertObj.mid = medicalCert.getMid();
                    newUploadMedicalCertObj.sid = medicalCert.getSid();
                    newUploadMedicalCertObj.date = medicalCert.getDate();
                    newUploadMedicalCertObj.period = medicalCert.getPeriod();
                    newUploadMedicalCertObj.type = medicalCert.getType();
                    newUploadMedicalCertObj.imgName = medicalCert.getImage();
                    // The path is filesDir, a separator, then DIRECTORY_MEDICAL_CERT and the image
                    // name joined directly, with no separator added between those two.
                    imgFile = new File(fileDirectory
                            + File.separator + AEConfig.DIRECTORY_MEDICAL_CERT
                            + newUploadMedicalCertObj.imgName);
                    System.out.println("File length: " + imgFile.length());
                    // Files.toByteArray reads the whole file into memory. A missing or unreadable
                    // file throws; the catch below only logs it, the loop stops at that
                    // certificate, and the request still goes out with the entries built so far.
                    imgBytes = Files.toByteArray(imgFile);
                    // Base64.DEFAULT inserts line breaks into the output, and the string is stored
                    // as is in the img field.
                    newUploadMedicalCertObj.img = Base64.encodeToString(imgBytes, Base64.DEFAULT);
                    uploadMedicalCert.add(newUploadMedicalCertObj);
                }
            } catch(Exception e) {
                Log.e("GG", "load img fail, " + e.toString());
            }

            try {
                // The Gson JSON is appended after "record=" with no URL encoding applied here.
                final String replyString = httpRequester.post(URI_UPLOAD_PREFIX + "medical-cert/upload.php",
                        2,
                        "record=" + gson.toJson(uploadMedicalCert));
                System.out.println("data: " + gson.toJson(uploadMedicalCert));
                System.out.println("replyString: " + replyString);

                final JSONArray jArr = new JSONArray(replyString);
                for(int i = 0 ; i < jArr.length() ; ++ i) {
                    final JSONObject medicalCertReply = jArr.getJSONObject(i);
                    // Replies are matched to allMedicalCert by position, not by mid, so the i-th
                    // reply object updates the i-th saved certificate.
                    final AEMedicalCert medicalCert = allMedicalCert.get(i);
                    final String status = medicalCertReply.getString("status");
                    if(status.equalsIgnoreCase("Approving")) {
                        medicalCert.setStatus(AEConfig.MED_CERT_STATUS_UPLOADED);
                        medicalCertDAO.update(medicalCert);
                        ++this.nMedicalCertApproving;
                    } else if(status.equalsIgnoreCase("Reject")) {
                        medicalCert.setStatus(AEConfig.MED_CERT_STATUS_REJECT);
                        medicalCertDAO.update(medicalCert);
                        ++this.nMedicalCertReject;
                    } else {
                        ++this.nMedicalCertFail;
                    }
                }
            } catch(JSONException e) {
                this.uploadFail = 2;
                System.out.println("Fail to parse json");
            } catch(Exception e) {
                this.uploadFail = 2;
                System.out.println("Fail to connect server");
            }
        }

        /**
         * Considers only the newest teaching session, and skips it when its sid is null or empty
         * or its upload flag is anything other than IS_NOT_UPLOAD. Otherwise its fields go out as
         * one form POST. Approving or Approved, ignoring case, marks it uploaded and stores that
         * status text. Any other status leaves the flag as it was but is still counted and shown.
         * Errors set uploadFail to 3.
         */
        public void handleAEPracticalTeachingSession() {
            if(this.uploadFail != 0)
                return;
            final AETeachingSessionDAO teachingSessionDAO = new AETeachingSessionDAO();
            // getLatestTeachingSession must return an object, never null, because getSid is called
            // on it directly below.
            final AETeachingSession lastAETeachingSession = teachingSessionDAO.getLatestTeachingSession();
            // check empty update
            if(lastAETeachingSession.getSid() == null
                    || lastAETeachingSession.getSid().isEmpty()
                    || lastAETeachingSession.getIsUpload() != AEConfig.IS_NOT_UPLOAD ) {
                return;
            }

            // handle upload
            sb.setLength(0);
            // The body is version, date, sid and four datetime fields, in this order, with values
            // appended as the getters return them.
            sb.append("version=").append(AEConfig.UPLOAD_VERSION_TEACHING_SESSION);
            sb.append("&date=").append(lastAETeachingSession.getDatetime());
            sb.append("&sid=").append(lastAETeachingSession.getSid());
            sb.append("&suturing_datetime=").append(lastAETeachingSession.getSuturingDatetime());
            sb.append("&sepsis_datetime=").append(lastAETeachingSession.getSepsisDatetime());
            sb.append("&trauma_datetime=").append(lastAETeachingSession.getTraumaDatetime());
            sb.append("&chest_pain_datetime=").append(lastAETeachingSession.getChestPainDatetime());

            try {
                final String replyString = httpRequester.post(URI_UPLOAD_PREFIX + "teaching-session/upload.php",
                        2,
                        sb.toString());
                System.out.println("replyString: " + replyString);

                final JSONObject jsonObj = new JSONObject(replyString);
                final String status = jsonObj.getString("status");
                if(status.equalsIgnoreCase("Approving")) {
                    lastAETeachingSession.setIsUpload(AEConfig.IS_UPLOADED);
                    lastAETeachingSession.setStatus("Approving");
                } else if(status.equalsIgnoreCase("Approved")) {
                    lastAETeachingSession.setIsUpload(AEConfig.IS_UPLOADED);
                    lastAETeachingSession.setStatus("Approved");
                }
                ++this.nTeachingSession;
                this.statusTeachingSession[0] = status;
                this.statusTeachingSession[1] = jsonObj.getString("remark");
                // Runs whatever the status, writing back the flag and status set above when either
                // branch changed them.
                teachingSessionDAO.update(lastAETeachingSession);
            } catch(JSONException e) {
                this.uploadFail = 3;
                System.out.println("Fail to json parse");
            } catch(Exception e) {
                this.uploadFail = 3;
                System.out.println("Fail to connect server");
            }
        }

        /**
         * Runs first, and is the only handle step that does not check uploadFail. Each
         * AE_PRACTICAL_PROCEDURAL_2017 row with UPLOADED='no' becomes its own POST: date, sid,
         * status, then patient, worker and hospital values for each procedure. Approving or
         * approved marks the row 'yes'. Any failure sets uploadFail to 1, and the loop continues
         * with the next row.
         */
        public void handleAEPracticalProcedural() {
            final Cursor cursorAll = db.rawQuery("SELECT * FROM AE_PRACTICAL_PROCEDURAL_2017 where UPLOADED='no'", null);
            System.out.println("AE_PRACTICAL_PROCEDURAL Count record: " + cursorAll.getCount());

            // upload each record one by one
            while (cursorAll.moveToNext()) {
                // Columns are looked up by name, so the table must contain every column named
                // below.
                String rowId = cursorAll.getString(cursorAll.getColumnIndex("ID"));
                String datetime = cursorAll.getString(cursorAll.getColumnIndex("DATETIME"));
                String sid = cursorAll.getString(cursorAll.getColumnIndex("SID"));
                sb.setLength(0);
                sb.append("date=").append(datetime);
                sb.append("&sid=").append(sid);
                // status is sent as the fixed text 1 for every row, not read from the table.
                sb.append("&status=").append("1");
                sb.append("&manual_pulse_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("manual_pulse_patient")));
                sb.append("&manual_pulse_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("manual_pulse_worker")));
                sb.append("&manual_pulse_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("manual_pulse_hospital")));
                sb.append("&manual_bp_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("manual_bp_patient")));
                sb.append("&manual_bp_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("manual_bp_worker")));
                sb.append("&manual_bp_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("manual_bp_hospital")));
                sb.append("&apply_cardiac_mon_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("apply_cardiac_mon_patient")));
                sb.append("&apply_cardiac_mon_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("apply_cardiac_mon_worker")));
                sb.append("&apply_cardiac_mon_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("apply_cardiac_mon_hospital")));
                sb.append("&count_rr_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("count_rr_patient")));
                sb.append("&count_rr_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("count_rr_worker")));
                sb.append("&count_rr_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("count_rr_hospital")));
                sb.append("&temperature_recording_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("temperature_recording_patient")));
                sb.append("&temperature_recording_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("temperature_recording_worker")));
                sb.append("&temperature_recording_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("temperature_recording_hospital")));
                sb.append("&apply_O2_saturation_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("apply_O2_saturation_patient")));
                sb.append("&apply_O2_saturation_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("apply_O2_saturation_worker")));
                sb.append("&apply_O2_saturation_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("apply_O2_saturation_hospital")));
                sb.append("&glasgow_coma_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("glasgow_coma_patient")));
                sb.append("&glasgow_coma_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("glasgow_coma_worker")));
                sb.append("&glasgow_coma_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("glasgow_coma_hospital")));
                sb.append("&IV_cannulation_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("IV_cannulation_patient")));
                sb.append("&IV_cannulation_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("IV_cannulation_worker")));
                sb.append("&IV_cannulation_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("IV_cannulation_hospital")));
                sb.append("&take_venous_blood_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("take_venous_blood_patient")));
                sb.append("&take_venous_blood_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("take_venous_blood_worker")));
                sb.append("&take_venous_blood_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("take_venous_blood_hospital")));
                sb.append("&blood_gas_interpretation_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("blood_gas_interpretation_patient")));
                sb.append("&blood_gas_interpretation_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("blood_gas_interpretation_worker")));
                sb.append("&blood_gas_interpretation_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("blood_gas_interpretation_hospital")));
                sb.append("&perform_12_lead_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("perform_12_lead_patient")));
                sb.append("&perform_12_lead_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("perform_12_lead_worker")));
                sb.append("&perform_12_lead_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("perform_12_lead_hospital")));
                sb.append("&ecg_interpretation_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("ecg_interpretation_patient")));
                sb.append("&ecg_interpretation_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("ecg_interpretation_worker")));
                sb.append("&ecg_interpretation_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("ecg_interpretation_hospital")));
                sb.append("&glucose_measurement_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("glucose_measurement_patient")));
                sb.append("&glucose_measurement_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("glucose_measurement_worker")));
                sb.append("&glucose_measurement_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("glucose_measurement_hospital")));
                sb.append("&urinalysis_pregnancy_test_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("urinalysis_pregnancy_test_patient")));
                sb.append("&urinalysis_pregnancy_test_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("urinalysis_pregnancy_test_worker")));
                sb.append("&urinalysis_pregnancy_test_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("urinalysis_pregnancy_test_hospital")));
                sb.append("&urinalysis_interpretation_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("urinalysis_interpretation_patient")));
                sb.append("&urinalysis_interpretation_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("urinalysis_interpretation_worker")));
                sb.append("&urinalysis_interpretation_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("urinalysis_interpretation_hospital")));
                sb.append("&interpretation_cxr_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("interpretation_cxr_patient")));
                sb.append("&interpretation_cxr_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("interpretation_cxr_worker")));
                sb.append("&interpretation_cxr_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("interpretation_cxr_hospital")));
                sb.append("&limb_xray_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("limb_xray_patient")));
                sb.append("&limb_xray_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("limb_xray_worker")));
                sb.append("&limb_xray_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("limb_xray_hospital")));
                sb.append("&ct_brain_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("ct_brain_patient")));
                sb.append("&ct_brain_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("ct_brain_worker")));
                sb.append("&ct_brain_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("ct_brain_hospital")));
                sb.append("&perform_sepsis_screen_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("perform_sepsis_screen_patient")));
                sb.append("&perform_sepsis_screen_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("perform_sepsis_screen_worker")));
                sb.append("&perform_sepsis_screen_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("perform_sepsis_screen_hospital")));
                sb.append("&measure_record_visual_acuity_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("measure_record_visual_acuity_patient")));
                sb.append("&measure_record_visual_acuity_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("measure_record_visual_acuity_worker")));
                sb.append("&measure_record_visual_acuity_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("measure_record_visual_acuity_hospital")));
                sb.append("&basic_life_support_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("basic_life_support_patient")));
                sb.append("&basic_life_support_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("basic_life_support_worker")));
                sb.append("&basic_life_support_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("basic_life_support_hospital")));
                sb.append("&advanced_life_support_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("advanced_life_support_patient")));
                sb.append("&advanced_life_support_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("advanced_life_support_worker")));
                sb.append("&advanced_life_support_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("advanced_life_support_hospital")));
                sb.append("&ultrasound_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("ultrasound_patient")));
                sb.append("&ultrasound_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("ultrasound_worker")));
                sb.append("&ultrasound_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("ultrasound_hospital")));
                sb.append("&logroll_removal_spinal_board_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("logroll_removal_spinal_board_patient")));
                sb.append("&logroll_removal_spinal_board_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("logroll_removal_spinal_board_worker")));
                sb.append("&logroll_removal_spinal_board_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("logroll_removal_spinal_board_hospital")));
                sb.append("&application_bundle_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("application_bundle_patient")));
                sb.append("&application_bundle_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("application_bundle_worker")));
                sb.append("&application_bundle_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("application_bundle_hospital")));
                sb.append("&setup_attach_IV_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("setup_attach_IV_patient")));
                sb.append("&setup_attach_IV_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("setup_attach_IV_worker")));
                sb.append("&setup_attach_IV_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("setup_attach_IV_hospital")));
                sb.append("&take_arterial_blood_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("take_arterial_blood_patient")));
                sb.append("&take_arterial_blood_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("take_arterial_blood_worker")));
                sb.append("&take_arterial_blood_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("take_arterial_blood_hospital")));
                // From this procedure through application_pop, the patient value goes out under
                // the bare procedure name, here manual_manoeuvers_airway, while the column read is
                // manual_manoeuvers_airway_patient. The worker and hospital keys keep their
                // suffix. Renaming either side changes what the server receives.
                sb.append("&manual_manoeuvers_airway=").append(cursorAll.getString(cursorAll.getColumnIndex("manual_manoeuvers_airway_patient")));
                sb.append("&manual_manoeuvers_airway_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("manual_manoeuvers_airway_worker")));
                sb.append("&manual_manoeuvers_airway_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("manual_manoeuvers_airway_hospital")));
                sb.append("&insertion_airway_adjuncts=").append(cursorAll.getString(cursorAll.getColumnIndex("insertion_airway_adjuncts_patient")));
                sb.append("&insertion_airway_adjuncts_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("insertion_airway_adjuncts_worker")));
                sb.append("&insertion_airway_adjuncts_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("insertion_airway_adjuncts_hospital")));
                sb.append("&administration_inotropes=").append(cursorAll.getString(cursorAll.getColumnIndex("administration_inotropes_patient")));
                sb.append("&administration_inotropes_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("administration_inotropes_worker")));
                sb.append("&administration_inotropes_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("administration_inotropes_hospital")));
                sb.append("&meausre_perf=").append(cursorAll.getString(cursorAll.getColumnIndex("meausre_perf_patient")));
                sb.append("&meausre_perf_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("meausre_perf_worker")));
                sb.append("&meausre_perf_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("meausre_perf_hospital")));
                sb.append("&application_local_anesthetic=").append(cursorAll.getString(cursorAll.getColumnIndex("application_local_anesthetic_patient")));
                sb.append("&application_local_anesthetic_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("application_local_anesthetic_worker")));
                sb.append("&application_local_anesthetic_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("application_local_anesthetic_hospital")));
                sb.append("&suturing_wound=").append(cursorAll.getString(cursorAll.getColumnIndex("suturing_wound_patient")));
                sb.append("&suturing_wound_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("suturing_wound_worker")));
                sb.append("&suturing_wound_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("suturing_wound_hospital")));
                sb.append("&application_pop=").append(cursorAll.getString(cursorAll.getColumnIndex("application_pop_patient")));
                sb.append("&application_pop_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("application_pop_worker")));
                sb.append("&application_pop_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("application_pop_hospital")));
                sb.append("&taking_blood_culture_patient=").append(cursorAll.getString(cursorAll.getColumnIndex("taking_blood_culture_patient")));
                sb.append("&taking_blood_culture_worker=").append(cursorAll.getString(cursorAll.getColumnIndex("taking_blood_culture_worker")));
                sb.append("&taking_blood_culture_hospital=").append(cursorAll.getString(cursorAll.getColumnIndex("taking_blood_culture_hospital")));

                try {
                    // The reply must parse as a JSON object with status and remark. A missing
                    // remark throws JSONException only after the row may already have been marked
                    // 'yes' and counted.
                    String replyString = httpRequester.post(URI_UPLOAD_PREFIX + "procedure/upload.php", 2, sb.toString());
                    System.out.println("replyString: " + replyString);
                    JSONObject jsonObject = new JSONObject(replyString);
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase("approving") || status.equalsIgnoreCase("approved")) {
                        db.execSQL("update AE_PRACTICAL_PROCEDURAL_2017 set UPLOADED='yes' WHERE ID = ?", new Object[]{rowId});
                        System.out.println("update id " + rowId + " to yes");
                    }

                    ++this.nProcedural;
                    this.statusProcedure[0] = status;
                    this.statusProcedure[1] = jsonObject.getString("remark");
                } catch(JSONException e) {
                    this.uploadFail = 1;
                    System.out.println("Fail to json parse");
                } catch (Exception e) {
                    this.uploadFail = 1;
                    Log.e("AE upload", e.toString());
                }
            }
            cursorAll.close();
        }

        /**
         * Sends every case whose uploaded flag is not "yes", ignoring case, as one JSON array in a
         * single POST. Each reply object, matched to a case by position, maps approved to
         * "Approved", reject to "Reject" and any other status to "Approving". It also stores the
         * server's id and remark before the DAO update. Errors set uploadFail to 2.
         */
        public void handleAEPracticalCase() {
            if(this.uploadFail != 0)
                return;
            final AECaseDAO caseDAO = new AECaseDAO();
            final Gson gson = new Gson();
            List<AECase> allCases = caseDAO.getAllCase();
            for(int i = 0 ; i < allCases.size() ; ++i) {
                // getUploaded must not return null for any case, because equalsIgnoreCase is
                // called on its result.
                if ( allCases.get(i).getUploaded().equalsIgnoreCase("yes")) // Already uploaded
                    allCases.remove(i--);
            }

            if(allCases.size() <= 0)
                return;

            try {
                // Gson serializes the whole AECase list, so every serialized field of AECase,
                // under its current name, becomes part of the upload.
                final String replyString = httpRequester.post(URI_UPLOAD_PREFIX + "case/upload.php",
                        2,
                        "record=" + gson.toJson(allCases));
                System.out.println("data: " + gson.toJson(allCases));
                System.out.println("replyString: " + replyString);

                final JSONArray jArr = new JSONArray(replyString);
                for(int i = 0 ; i < jArr.length() ; ++ i) {
                    final JSONObject caseReply = jArr.getJSONObject(i);
                    final AECase aeCase = allCases.get(i);
                    // Set before the status is checked, so even a rejected case is not sent again
                    // on the next pass.
                    aeCase.setUploaded("yes");
                    final String status = caseReply.getString("status");
                    if(status.equalsIgnoreCase("approved")) {
                        aeCase.setStatus("Approved");
                        ++this.nCaseApproved;
                    } else if(status.equalsIgnoreCase("reject")) {
                        aeCase.setStatus("Reject");
                        ++this.nCaseReject;
                    } else {
                        aeCase.setStatus("Approving");
                        ++this.nCaseApproving;
                    }
                    // Every reply object needs both id and remark. A missing one throws
                    // JSONException, which stops the loop before this case is saved, while cases
                    // earlier in the loop keep their updates.
                    aeCase.setRemoteID(caseReply.getString("id"));
                    aeCase.setRemark(caseReply.getString("remark"));
                    caseDAO.updateCase(aeCase);
                }
            } catch(JSONException e) {
                this.uploadFail = 2;
                System.out.println("Fail to parse json");
            } catch(Exception e) {
                this.uploadFail = 2;
                System.out.println("Fail to connect server");
            }
        }

        /**
         * Picks exactly one outcome in priority order. Any uploadFail gives the failure toast;
         * otherwise a nonzero record count gives the network-error dialog for a false result or
         * the per-step summary for a true one; otherwise the "No new record" toast is shown. If
         * building or showing an alert throws, its text is shown as a toast instead.
         */
        @Override
        public void onPostExecute(Boolean result) {
            // The activity may be gone by now. Every branch that needs a Context checks it for
            // null.
            final Activity activity = weakActivity.get();
            // The dialog is dismissed on every path, whichever message follows, unless its
            // activity, and with it the dialog's window, is already gone.
            if (activity != null && !activity.isDestroyed())
                ((AEPracticalMenuActivity) activity).mProgressDialog.dismiss();
            // Closed here rather than in doInBackground, so the database stays open for the whole
            // pass. It is null if openDatabase itself threw.
            if (db != null)
                db.close();
            // For example, 2 procedure replies, 1 approved case and 1 rejected medical certificate
            // give 2 + 1 + 0 + 1 + 0 = 4, which selects the summary branch when no step failed.
            final int numberOfUploadRecord = this.nProcedural
                    + (this.nCaseApproved + this.nCaseApproving + this.nCaseReject)
                    + (this.nTeachingSession)
                    + (this.nMedicalCertApproving + this.nMedicalCertReject + this.nMedicalCertFail)
                    + (this.nAttendance);
            // check record any or not
            if(this.uploadFail != 0) { // something went wrong during upload
                if(activity == null)
                    return;
                Toast.makeText(activity, "Upload fail. Please try later." , Toast.LENGTH_LONG).show();
            } else if(numberOfUploadRecord != 0) { // upload successfully show dialog
                // Counted records and a false result can occur together: replies counted before an
                // exception escaped a step still add to the total.
                if(!result) {
                    if(activity == null)
                        return;
                    try {
                        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                        alertDialogBuilder.setTitle("Error")
                                .setMessage("Network problem, please try again.")
                                .setNegativeButton("Close",(dialog, which) -> {
                                    // Do nothing
                                });
                        androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } catch(Exception e) {
                        Log.e("AE upload", e.toString());
                        Toast.makeText(activity, "Network problem, please try again." , Toast.LENGTH_SHORT).show();
                        Log.e("Error", "Network problem, please try again.");
                    }
                } else {
                    // Prepare log display text
                    sb.setLength(0);
                    // Each section is added only when its counter is above zero, and each section
                    // after the first is preceded by a blank line. With status approved, an empty
                    // remark and 2 approving cases, the text reads "Procedure record: approved", a
                    // blank line, then "Case: 2 record approving.".
                    if(this.nProcedural > 0) {
                        sb.append("Procedure record: ").append(this.statusProcedure[0]);
                        if(!this.statusProcedure[1].isEmpty())
                            sb.append("\n").append(this.statusProcedure[1]);
                    }
                    if(this.nCaseApproved + this.nCaseApproving + this.nCaseReject > 0) {
                        if (sb.length() > 0)
                            sb.append("\n\n");
                        // Parts follow the fixed order approved, approving, reject, joined by ", "
                        // and skipping zero counts. nCaseApproved 1 and nCaseReject 2 give "Case:
                        // 1 record approved, 2 record reject.".
                        StringBuilder caseText = new StringBuilder();
                        if (this.nCaseApproved > 0) {
                            caseText.append(this.nCaseApproved).append(" record approved");
                        }
                        if (this.nCaseApproving > 0) {
                            if (caseText.length() > 0)
                                caseText.append(", ");
                            caseText.append(this.nCaseApproving).append(" record approving");
                        }
                        if (this.nCaseReject > 0) {
                            if (caseText.length() > 0)
                                caseText.append(", ");
                            caseText.append(this.nCaseReject).append(" record reject");
                        }
                        sb.append("Case: ").append(caseText.toString()).append(".");
                    }
                    if(this.nTeachingSession > 0) {
                        if (sb.length() > 0)
                            sb.append("\n\n");
                        sb.append("Teaching session: ").append(this.statusTeachingSession[0]);
                        if(!this.statusTeachingSession[1].isEmpty())
                            sb.append("\n").append(this.statusTeachingSession[1]);
                    }
                    // Built the same way as the case text, in the order approving, rejected, fail.
                    // A count of 1 for both approving and fail gives "Medical Certificate: 1
                    // record approving, 1 record fail.".
                    if(this.nMedicalCertApproving + this.nMedicalCertReject + this.nMedicalCertFail > 0) {
                        if (sb.length() > 0)
                            sb.append("\n\n");
                        StringBuilder medicalCertText = new StringBuilder();
                        if (this.nMedicalCertApproving > 0) {
                            medicalCertText.append(this.nMedicalCertApproving).append(" record approving");
                        }
                        if (this.nMedicalCertReject > 0) {
                            if (medicalCertText.length() > 0)
                                medicalCertText.append(", ");
                            medicalCertText.append(this.nMedicalCertReject).append(" record rejected");
                        }
                        if (this.nMedicalCertFail > 0) {
                            if (medicalCertText.length() > 0)
                                medicalCertText.append(", ");
                            medicalCertText.append(this.nMedicalCertFail).append(" record fail");
                        }
                        sb.append("Medical Certificate: ").append(medicalCertText.toString()).append(".");
                    }
                    if(this.nAttendance > 0) {
                        if (sb.length() > 0)
                            sb.append("\n\n");
                        sb.append("Attendance record: ").append(this.statusAttendance[0]);
                        if(!this.statusAttendance[1].isEmpty())
                            sb.append("\n").append(this.statusAttendance[1]);
                    }
                    // Checked only after the text is built, because building it needs no Context
                    // but showing the dialog does.
                    if(activity == null)
                        return;
                    // Show alert dialog
                    try {
                        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                        alertDialogBuilder.setTitle("Upload Status")
                                .setMessage(sb.toString().trim())
                                .setNegativeButton("Close",(dialog, which) -> {
                                    // Do nothing
                                });
                        androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } catch (Exception e) {
                        Log.e("AE upload", e.toString());
                        // The fallback toast shows the untrimmed text.
                        Toast.makeText(activity, sb.toString() , Toast.LENGTH_SHORT).show();
                        Log.e("Upload Status", sb.toString());
                    }
                }
            } else {
                // Reached when no step failed and no reply was counted, for example when every
                // step found no pending record.
                if(activity == null)
                    return;
                Toast.makeText(activity, "No new record" , Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Gson turns these private fields into JSON keys named exactly as declared, so renaming a
         * field changes the payload the endpoint receives. Instances are created and filled only
         * in handleAEPracticalTSMedicalCert, one per saved certificate whose image was read.
         */
        public class MedicalCertForUpload {
            private String mid;
            private String sid;
            private String date;
            private String period;
            private String type;
            private String imgName;
            private String img; // base64 string
        }
    }
}
