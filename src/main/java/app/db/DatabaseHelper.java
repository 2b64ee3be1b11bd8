/*
 * Creates, opens and updates the SQLite files behind the app, and copies a settings row between
 * the localdata table and static AppConfig fields. createTables builds the material schema in
 * database.db, and createAeTables builds the practical and event-log schema in the file named by
 * AppConfig.defaultDatabaseName. The open helpers reopen those files read-write without creating
 * them, so the matching create method has to run first. upgradeLocalData adds columns and seeds
 * one row when the table is empty; loadLocalData reads that row into AppConfig, and
 * updateLocalDataRow and updateLastUpdate write fields back. Apart from the open helpers, which
 * hand the connection to the caller, each method that touches a file opens its own connection and
 * closes it before returning normally.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import app.core.AppConfig;

import com.garderio.verybasic.aePractical.AECaseDAO;
import com.garderio.verybasic.aePractical.AEMedicalCertDAO;
import com.garderio.verybasic.aePractical.AETeachingSessionDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatabaseHelper {

    /**
     * Instance methods that create or count files open them through this context; loadLocalData
     * opens its file by path and does not use it.
     */
    public Context context;

    public DatabaseHelper(Context context) {
        this.context = context;
    }

    /**
     * Builds the whole list of statements first, then runs them in order on one connection. Each
     * one is create table if not exists, so calling this again on an existing file changes nothing
     * and keeps existing rows.
     */
    public static void createTables(Context context) {
        List<String> sql = new ArrayList<String>();

        sql.add("create table if not exists FILE(FID TEXT PRIMARY KEY, FILENAME TEXT, FILETYPE_INDEX TEXT, CATID TEXT, UPDATE_DATE TEXT);");
        sql.add("create table if not exists CATEGORYINDEX(CATID TEXT PRIMARY KEY, CATNAME TEXT);");
        sql.add("create table if not exists FLOWCHARTINDEX(FC_INDEX TEXT PRIMARY KEY, " +
                "CHART_NUM TEXT, QUESTION TEXT, CHOICE1 TEXT, CHOICE2 TEXT, " +
                "CHOICE3 TEXT, CHOICE4 TEXT, CHOICE5 TEXT, LINK1 TEXT, " +
                "LINK2 TEXT, LINK3 TEXT, LINK4 TEXT, LINK5 TEXT, " +
                "NUMBEROFCHOICE TEXT , LINKTOFILE TEXT);");
        sql.add("create table if not exists FILEKEYWORD(FID TEXT, KEYWORD_ID TEXT,PRIMARY KEY (FID,KEYWORD_ID));");
        sql.add("create table if not exists KEYWORDINDEX(KEYWORD_ID TEXT PRIMARY KEY, KEYWORD TEXT);");
        sql.add("create table if not exists CALCULATORINDEX(CAL_INDEX TEXT , EQUATION1 TEXT , EQUATION2 TEXT " +
                ", VAR1 TEXT , VAR1_NAME TEXT , ANS1_NAME TEXT , EQUATION_DESC TEXT ," +
                "NUMOFANS TEXT , EQUATION3 TEXT , EQUATION4 TEXT ," +
                "MESSAGE TEXT, TYPEOFBOUND TEXT ," +
                "BOUNDVALUE  TEXT ,BOUNDVALUE2 TEXT," +
                "BTYPE TEXT , BVALUE1 TEXT , BVALUE2 TEXT , BVALUE3 TEXT);");

        sql.add("create table if not exists FILE_FLOWCHART(FID TEXT, FC_INDEX TEXT, PRIMARY KEY (FID, FC_INDEX));");
        sql.add("create table if not exists FILE_CALCULATOR(FID TEXT, CAL_INDEX TEXT, PRIMARY KEY (FID, CAL_INDEX));");
        sql.add("create table if not exists SELECTION_INDEX(SEL_INDEX TEXT,NAME TEXT,SCORE TEXT,TYPE TEXT, PRIMARY KEY (SEL_INDEX));");
        sql.add("create table if not exists KEYWORDINDEX(KEYWORD_ID TEXT PRIMARY KEY, KEYWORD TEXT);");

        sql.add("create table if not exists CALCULATOR_PRO_INDEX(CALPRO_INDEX TEXT PRIMARY KEY , " +
                "EQUATION1 TEXT , EQUATION2 TEXT , EQUATION3 TEXT , EQUATION4 TEXT , " +
                "VAR1 TEXT , VAR1_NAME TEXT , VAR2 TEXT , VAR2_NAME TEXT , " +
                "VAR3 TEXT , VAR3_NAME TEXT , VAR1_UP TEXT , VAR1_DOWN TEXT , " +
                "VAR2_UP TEXT , VAR2_DOWN TEXT , VAR3_UP TEXT , VAR3_DOWN TEXT , " +
                "EQUATION_DESC TEXT , MESSAGE1 TEXT , MESSAGE2 TEXT , ANS1_NAME TEXT , " +
                "ANS2_NAME TEXT , " +
                "VAR22_UP TEXT , VAR22_DOWN TEXT );");

        sql.add("create table if not exists LECTURE_INDEX(LID INTEGER, LECTURE_NAME TEXT, FILEPATH TEXT)");

        //create local database
        SQLiteDatabase db = context.openOrCreateDatabase(AppConfig.dbDirectory + "database.db", Context.MODE_PRIVATE, null);
        for(int i=0;i<sql.size();i++) {
            // Each statement is printed before it runs, so the last one printed is the one that
            // failed.
            System.out.println("Material DB... :"+sql.get(i));
            // A failing statement throws out of the loop, and later statements do not run.
            db.execSQL(sql.get(i));
        }
        db.close();
    }


    /**
     * Reopens the file that createTables made. Without the create flag, openDatabase throws
     * SQLiteException when the file does not exist. The caller owns the returned connection and
     * must close it.
     */
    public static SQLiteDatabase openLocalDatabase() {
        return SQLiteDatabase.openDatabase(AppConfig.dbDirectory + "database.db", null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Opens the file that createAeTables fills, which holds the practical tables and EVENT_LOG2.
     */
    public static SQLiteDatabase openAeDatabase() {
        return SQLiteDatabase.openDatabase(AppConfig.dbDirectory + AppConfig.defaultDatabaseName, null, SQLiteDatabase.OPEN_READWRITE);
    }
    /**
     * Points at the same file as openAeDatabase, so event rows live beside the practical tables
     * and saveEvent needs createAeTables to have run.
     */
    public static SQLiteDatabase openEventLogDatabase() {
        return SQLiteDatabase.openDatabase(AppConfig.dbDirectory + AppConfig.defaultDatabaseName, null, SQLiteDatabase.OPEN_READWRITE);
    }
    /**
     * Appends one EVENT_LOG2 row for AppConfig.userName and returns whether it was written. A file
     * that cannot be opened, a missing table or a failed insert each surface as SQLiteException
     * and give false. Try-with-resources closes the connection on both paths. LOG_ID is left out,
     * so SQLite assigns it as the INTEGER PRIMARY KEY.
     */
    public static boolean saveEvent(String fileType, String fileId) {
        try {
            try (SQLiteDatabase db = DatabaseHelper.openEventLogDatabase()) {
                // Locale.US keeps the digits ASCII on any device locale. The zero-padded fields
                // run from year to second in the device's local time, so the stored text sorts in
                // time order.
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String sql = "insert into EVENT_LOG2(USERNAME, FTYPE, FID, LOG_DATE) values(?, ?, ?, ?)";
                // Values are passed as bound arguments, so quotes in fileType or fileId need no
                // escaping.
                db.execSQL(sql, new Object[]{AppConfig.userName, fileType, fileId, s.format(new Date())});
                System.out.println(String.format("Save event: %s: %s", fileType, fileId));
            }
        } catch (SQLiteException e) {
            System.out.println(String.format("Fail to Save event: %s: %s", fileType, fileId));
            System.out.println("Error: "+e.toString());
            return false;
        }
        return true;
    }

    /**
     * Returns a quoted SQL literal for pasting into statement text: sqlEscapeString wraps the text
     * in single quotes and doubles the inner ones, so it's becomes 'it''s'. A null gives an empty
     * string with no quotes, not a literal.
     */
    public static String escapeSql(String str) {
        if (str == null) {
            return "";
        } else {
            return DatabaseUtils.sqlEscapeString(str);
        }
    }

    /**
     * Runs one statement against the named file under AppConfig.dbDirectory and creates the file
     * if needed. execSQL returns no rows, so this suits schema changes and writes. An SQLException
     * from the statement goes to the caller.
     */
    public void runSqlOnDatabase(String databaseName, String queryStatement) {
        SQLiteDatabase db = context.openOrCreateDatabase(AppConfig.dbDirectory + databaseName, Context.MODE_PRIVATE, null);
        db.execSQL(queryStatement);
        db.close();
    }

    /**
     * Writes every settings field from AppConfig into the localdata row, using the column mapping
     * loadLocalData reads back: materialVersion goes to last_update and localVersion to password.
     * expandList and useMobileData are stored as yes or empty text, and the three show flags as 1
     * or 0, to match the equalsIgnoreCase checks in loadLocalData.
     */
    public static void updateLocalDataRow(long id) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.getDbDirectory() + AppConfig.databaseName, null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues cv = new ContentValues();
        cv.put("username", AppConfig.userName);
        cv.put("list_expand", (AppConfig.expandList ? "yes" : ""));
        cv.put("wifi", (AppConfig.useMobileData ? "yes" : ""));
        cv.put("email", AppConfig.userEmail);
        cv.put("fname", AppConfig.userFirstName);
        cv.put("lname", AppConfig.userLastName);
        cv.put("startdate", AppConfig.userStartDate);
        cv.put("enddate", AppConfig.expiryDate);
        cv.put("position", AppConfig.userPosition);
        cv.put("last_update", AppConfig.materialVersion);
        cv.put("password", AppConfig.localVersion);
        cv.put("show_material", AppConfig.showMaterial?"1":"0");
        cv.put("showpr", AppConfig.showPractical?"1":"0");
        cv.put("showaepr", AppConfig.showAEPractical?"1":"0");

        // The id is put in quotes so it compares as text with the text id column. An id of 1 gives
        // id='1', the row that upgradeLocalData seeds. If no row matches, nothing is written.
        db.update("localdata", cv, "id='" + id + "'", null);
        db.close();
    }

    public static void updateLastUpdate(String lastUpdate, long id) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.getDbDirectory() + AppConfig.databaseName, null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues cv = new ContentValues();
        cv.put("last_update", lastUpdate);
        // The id is bound as String.valueOf(id), so 1 matches the text '1' just like the quoted
        // form in updateLocalDataRow. Only last_update changes.
        db.update("localdata", cv, "id = ?", new String[]{String.valueOf(id)});
        db.close();
    }


    /**
     * Builds the practical and event-log tables in the file named by
     * AppConfig.defaultDatabaseName, creating the file if needed; openAeDatabase and saveEvent
     * rely on this. As in createTables, each statement is create if not exists, so repeat calls
     * keep existing data.
     */
    public void createAeTables() {
        List<String> sql = new ArrayList<String>();


        sql.add("create table if not exists PRACTICAL (DATETIME TEXT, SID TEXT, PROCEDURE TEXT,APPROVED TEXT,SIGN TEXT,PATIENT TEXT,BATCH TEXT,UPLOADED TEXT);");
        sql.add( "create table if not exists EVENT_LOG2(LOG_ID INTEGER PRIMARY KEY, USERNAME TEXT,FTYPE TEXT, FID TEXT, LOG_DATE TEXT);");

        /*
         *
         * AE_PRACTICAL_PROCEDURAL
         *
         * */

        sql.add( "create table if not exists AE_PRACTICAL_PROCEDURAL_2017 (ID INTEGER PRIMARY KEY, DATETIME TEXT, SID TEXT, UPLOADED TEXT, manual_pulse_patient TEXT, manual_pulse_worker TEXT, manual_pulse_hospital TEXT, manual_bp_patient TEXT, manual_bp_worker TEXT, manual_bp_hospital TEXT, apply_cardiac_mon_patient TEXT, apply_cardiac_mon_worker TEXT, apply_cardiac_mon_hospital TEXT, count_rr_patient TEXT, count_rr_worker TEXT, count_rr_hospital TEXT, temperature_recording_patient TEXT, temperature_recording_worker TEXT, temperature_recording_hospital TEXT, apply_O2_saturation_patient TEXT, apply_O2_saturation_worker TEXT, apply_O2_saturation_hospital TEXT, glasgow_coma_patient TEXT, glasgow_coma_worker TEXT, glasgow_coma_hospital TEXT, IV_cannulation_patient TEXT, IV_cannulation_worker TEXT, IV_cannulation_hospital TEXT, take_venous_blood_patient TEXT, take_venous_blood_worker TEXT, take_venous_blood_hospital TEXT, blood_gas_interpretation_patient TEXT, blood_gas_interpretation_worker TEXT, blood_gas_interpretation_hospital TEXT, perform_12_lead_patient TEXT, perform_12_lead_worker TEXT, perform_12_lead_hospital TEXT, ecg_interpretation_patient TEXT, ecg_interpretation_worker TEXT, ecg_interpretation_hospital TEXT, glucose_measurement_patient TEXT, glucose_measurement_worker TEXT, glucose_measurement_hospital TEXT, urinalysis_pregnancy_test_patient TEXT, urinalysis_pregnancy_test_worker TEXT, urinalysis_pregnancy_test_hospital TEXT, urinalysis_interpretation_patient TEXT, urinalysis_interpretation_worker TEXT, urinalysis_interpretation_hospital TEXT, interpretation_cxr_patient TEXT, interpretation_cxr_worker TEXT, interpretation_cxr_hospital TEXT, limb_xray_patient TEXT, limb_xray_worker TEXT, limb_xray_hospital TEXT, ct_brain_patient TEXT, ct_brain_worker TEXT, ct_brain_hospital TEXT, perform_sepsis_screen_patient TEXT, perform_sepsis_screen_worker TEXT, perform_sepsis_screen_hospital TEXT, measure_record_visual_acuity_patient TEXT, measure_record_visual_acuity_worker TEXT, measure_record_visual_acuity_hospital TEXT, basic_life_support_patient TEXT,basic_life_support_worker TEXT,basic_life_support_hospital TEXT,advanced_life_support_patient TEXT,advanced_life_support_worker TEXT,advanced_life_support_hospital TEXT,ultrasound_patient TEXT,ultrasound_worker TEXT,ultrasound_hospital TEXT,logroll_removal_spinal_board_patient TEXT,logroll_removal_spinal_board_worker TEXT,logroll_removal_spinal_board_hospital TEXT,application_bundle_patient TEXT,application_bundle_worker TEXT,application_bundle_hospital TEXT,setup_attach_IV_patient TEXT, setup_attach_IV_worker TEXT, setup_attach_IV_hospital TEXT, take_arterial_blood_patient TEXT, take_arterial_blood_worker TEXT, take_arterial_blood_hospital TEXT, manual_manoeuvers_airway_patient TEXT,manual_manoeuvers_airway_worker TEXT,manual_manoeuvers_airway_hospital TEXT,insertion_airway_adjuncts_patient TEXT,insertion_airway_adjuncts_worker TEXT,insertion_airway_adjuncts_hospital TEXT,administration_inotropes_patient TEXT,administration_inotropes_worker TEXT,administration_inotropes_hospital TEXT,meausre_perf_patient TEXT,meausre_perf_worker TEXT,meausre_perf_hospital TEXT,application_local_anesthetic_patient TEXT,application_local_anesthetic_worker TEXT,application_local_anesthetic_hospital TEXT,suturing_wound_patient TEXT,suturing_wound_worker TEXT,suturing_wound_hospital TEXT,application_pop_patient TEXT,application_pop_worker TEXT,application_pop_hospital TEXT,taking_blood_culture_patient TEXT, taking_blood_culture_worker TEXT, taking_blood_culture_hospital TEXT );");
        AECaseDAO aeDAO = new AECaseDAO();
        AETeachingSessionDAO teachingDAO = new AETeachingSessionDAO();
        AEMedicalCertDAO certDAO = new AEMedicalCertDAO();

        /*
         *
         * AE_PRACTICAL_ATTENDANCE
         *
         * */


        sql.add( "create table if not exists AE_PRACTICAL_ATTENDANCE_2019 (ID INTEGER PRIMARY KEY, DATETIME TEXT, SID TEXT, UPLOADED TEXT,attendance_1_datetime TEXT,attendance_1_hospital TEXT,attendance_1_doctor TEXT,attendance_2_datetime TEXT,attendance_2_hospital TEXT,attendance_2_doctor TEXT,attendance_3_datetime TEXT,attendance_3_hospital TEXT,attendance_3_doctor TEXT,attendance_4_datetime TEXT,attendance_4_hospital TEXT,attendance_4_doctor TEXT,attendance_5_datetime TEXT,attendance_5_hospital TEXT,attendance_5_doctor TEXT,attendance_6_datetime TEXT,attendance_6_hospital TEXT,attendance_6_doctor TEXT,attendance_7_datetime TEXT,attendance_7_hospital TEXT,attendance_7_doctor TEXT,attendance_8_datetime TEXT,attendance_8_hospital TEXT,attendance_8_doctor TEXT,attendance_9_datetime TEXT,attendance_9_hospital TEXT,attendance_9_doctor TEXT,attendance_10_datetime TEXT,attendance_10_hospital TEXT,attendance_10_doctor TEXT,attendance_11_datetime TEXT,attendance_11_hospital TEXT,attendance_11_doctor TEXT,attendance_12_datetime TEXT,attendance_12_hospital TEXT,attendance_12_doctor TEXT,attendance_13_datetime TEXT,attendance_13_hospital TEXT,attendance_13_doctor TEXT,attendance_14_datetime TEXT,attendance_14_hospital TEXT,attendance_14_doctor TEXT,attendance_15_datetime TEXT,attendance_15_hospital TEXT,attendance_15_doctor TEXT,attendance_16_datetime TEXT,attendance_16_hospital TEXT,attendance_16_doctor TEXT,attendance_17_datetime TEXT,attendance_17_hospital TEXT,attendance_17_doctor TEXT,attendance_18_datetime TEXT,attendance_18_hospital TEXT,attendance_18_doctor TEXT,attendance_19_datetime TEXT,attendance_19_hospital TEXT,attendance_19_doctor TEXT,attendance_20_datetime TEXT,attendance_20_hospital TEXT,attendance_20_doctor TEXT,total_hour TEXT)");


        SQLiteDatabase db = context.openOrCreateDatabase(AppConfig.dbDirectory + AppConfig.defaultDatabaseName, Context.MODE_PRIVATE, null);
        for(int i=0;i<sql.size();i++) {
            db.execSQL(sql.get(i));
        }
        db.close();
    }
    /**
     * Brings localdata up to the current schema and makes sure it has a row. Each ALTER adds one
     * show column; only when the add succeeds does the following update give existing rows its
     * default: show_material 1, showpr 0, showaepr 0. When the column already exists, or the table
     * itself is missing, ALTER throws, the catch prints EXISTS and the default is not applied
     * again, so stored choices survive repeat calls.
     */
    public void upgradeLocalData() {
        SQLiteDatabase db = context.openOrCreateDatabase(AppConfig.dbDirectory + AppConfig.databaseName, Context.MODE_PRIVATE, null);
        try{
            db.execSQL("ALTER TABLE localdata ADD COLUMN show_material text;");
            db.execSQL("update localdata set show_material = '1';");
        }catch(Exception e){
            System.out.println("EXISTS..");
        }

        try{
            db.execSQL("ALTER TABLE localdata ADD COLUMN showpr text;");
            db.execSQL("update localdata set showpr='0';");
        }catch(Exception e){
            System.out.println("EXISTS..");
        }

        try{
            db.execSQL("ALTER TABLE localdata ADD COLUMN showaepr text;");
            db.execSQL("update localdata set showaepr = '0';");
            System.out.println("ALTER SUCCESS");
        }catch(Exception e){
            System.out.println("EXISTS..");
        }

        // This runs after the ALTERs. On a fresh file they all fail because the table is missing,
        // and this statement then creates it with the show columns already in place. The
        // connection is closed before countLocalData and runSqlOnDatabase open their own.
        db.execSQL("create table if not exists localdata(id text primary key , username text , password text , wifi text , list_expand text, last_update text , email text ,fname text,lname text, startdate text , enddate text , position text, show_material text, showpr text, showaepr text)");
        db.close();
        // Seeds row id 1 only when the count is exactly 0; a -1 from countLocalData does not
        // trigger it. In the seed, wifi takes AppConfig.wifiType, list_expand is yes, password is
        // 1, and the other listed columns are empty text.
        if(countLocalData() == 0) {
            runSqlOnDatabase(AppConfig.databaseName,
                    "insert into localdata('id','username','password','wifi','list_expand','last_update','email','fname','lname','startdate','enddate','position') values('1','','1','" + AppConfig.wifiType + "','yes','','','','','','','') ;"
            );
        }
    }

    /**
     * Returns the number of localdata rows, or -1 when the cursor is null or has no first row.
     * count(*) always yields exactly one row, so -1 means the query gave nothing back. A missing
     * table makes rawQuery throw instead of returning -1.
     */
    public final int countLocalData() {
        int count = -1;
        SQLiteDatabase db = context.openOrCreateDatabase(AppConfig.dbDirectory + AppConfig.databaseName, Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("select count(*) from localdata", null);
        if(c != null) {
            if(c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
        }
        db.close();
        return count;
    }


    /**
     * Copies localdata into the static AppConfig fields. Every row is visited and each one
     * overwrites the same fields, so with more than one row the last one read wins. Only
     * SQLiteException from the query or cursor is caught and logged. Opening the file happens in
     * the outer try, which has no catch, so a file that cannot be opened throws to the caller.
     */
    public void loadLocalData() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.dbDirectory + AppConfig.databaseName, null, SQLiteDatabase.OPEN_READWRITE)) {
            try (Cursor c = db.rawQuery("Select * from localdata", null)){
                while (c.moveToNext()) {
                    AppConfig.userName = c.getString(c.getColumnIndex("username"));
                    // useMobileData comes from the wifi column, the same column updateLocalDataRow
                    // writes it to. Only yes, in any letter case, gives true.
                    AppConfig.useMobileData = c.getString(c.getColumnIndex("wifi")).equalsIgnoreCase("yes");
                    AppConfig.expandList = c.getString(c.getColumnIndex("list_expand")).equalsIgnoreCase("yes");
                    AppConfig.userEmail = c.getString(c.getColumnIndex("email"));
                    AppConfig.userFirstName = c.getString(c.getColumnIndex("fname"));
                    AppConfig.userLastName = c.getString(c.getColumnIndex("lname"));
                    AppConfig.userStartDate = c.getString(c.getColumnIndex("startdate"));
                    AppConfig.expiryDate = c.getString(c.getColumnIndex("enddate"));
                    AppConfig.userPosition = c.getString(c.getColumnIndex("position"));
                    AppConfig.materialVersion = c.getString(c.getColumnIndex("last_update"));
                    AppConfig.localVersion = c.getString(c.getColumnIndex("password"));
                    // The show columns are NULL in the seeded row and absent before
                    // upgradeLocalData; either throws here. Fields assigned before the failing one
                    // keep their new values, and showAEPractical and showPractical fall back to false.
                    try {
                        AppConfig.showMaterial = c.getString(c.getColumnIndex("show_material")).equalsIgnoreCase("1");
                        AppConfig.showPractical = c.getString(c.getColumnIndex("showpr")).equalsIgnoreCase("1");
                        AppConfig.showAEPractical = c.getString(c.getColumnIndex("showaepr")).equalsIgnoreCase("1");
                    } catch (Exception e) {
                        AppConfig.showAEPractical = AppConfig.showPractical = false;
                    }

                    Log.i("DatabaseHelper", "Version: " + AppConfig.materialVersion);
                }
            } catch (SQLiteException e) {
                Log.e("DatabaseHelper", e.toString());
            }
        }
    }
}
