/*
 * Keeps case records in a SQLite table and mirrors them in an in-memory list. The constructor
 * opens a connection, creates the table if needed and loads every row into the list, so getAllCase
 * and getCase read from memory, not the database. insertCase writes a row, stores the new row id
 * on the case and appends the case to the list; updateCase and deleteAllRecord change only the
 * table. Each writing method opens its own connection through DatabaseHelper and closes it before
 * returning.
 */
package com.garderio.verybasic.aePractical;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseHelper;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AECaseDAO {
	/**
	 * The table name ends with AEConfig.MED_CERT_BATCH, so changing that constant points the DAO
	 * at a different table and leaves rows in the old one unread.
	 */
	private final String DB_TABLE_CASE = "AE_PRACTICAL_CASE_"
			+ AEConfig.MED_CERT_BATCH;
	
	/**
	 * Column names here must match those used in initCaseList, insertCase and updateCase; since
	 * the table is only created when absent, adding a column here does not add it to a table that
	 * already exists.
	 */
	private String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DB_TABLE_CASE + "(" + "ID INTEGER PRIMARY KEY, "
			+ "REMOTE_ID TEXT, " + "DATETIME TEXT, " + "SID TEXT, "
			+ "PATIENT TEXT, " + "DOCTOR TEXT, " + "uploaded TEXT, "
			+ "status TEXT, " + "remark TEXT, " + "cases TEXT,"
			+ "primary_diagnosis TEXT," 
			+ "differential_diagnosis_1 TEXT," 
			+ "differential_diagnosis_2 TEXT,"
			+ "differential_diagnosis_3 TEXT,"
			+ "learning_point_1 TEXT," 
			+ "learning_point_2 TEXT," 
			+ "learning_point_3 TEXT" 
			+")";
	/**
	 * Filled once by the constructor and appended to by insertCase; it stays null if no connection
	 * could be opened, and getAllCase and getCase then throw NullPointerException.
	 */
	private ArrayList<AECase> caseList;

	public AECaseDAO() {
		SQLiteDatabase db = getDbConnection();
		if ( db != null ) {
			createTable(db);
			caseList = new ArrayList<AECase>();
			initCaseList(db);
			db.close();
		}
	}
	
	private SQLiteDatabase getDbConnection() {
		return DatabaseHelper.openAeDatabase();
	}
	
	private void initCaseList(SQLiteDatabase db) {
		String sql = "SELECT * FROM " + DB_TABLE_CASE;
		Cursor cursor = db.rawQuery(sql, null);
		while ( cursor.moveToNext() ) {
			AECase aeCase = new AECase();
			aeCase.setId( cursor.getString( cursor.getColumnIndex("ID") ) );
			aeCase.setRemoteID( cursor.getString( cursor.getColumnIndex("REMOTE_ID") ) );
			aeCase.setUploaded( cursor.getString( cursor.getColumnIndex("uploaded") ) );
			aeCase.setStatus( cursor.getString( cursor.getColumnIndex("status") ) );
			aeCase.setRemark( cursor.getString( cursor.getColumnIndex("remark") ) );
			aeCase.setSid( cursor.getString( cursor.getColumnIndex("SID") ) );
			aeCase.setDatetime( cursor.getString( cursor.getColumnIndex("DATETIME") ) );
			aeCase.setDoctor( cursor.getString( cursor.getColumnIndex("DOCTOR") ) );
			aeCase.setPatientNumber( cursor.getString( cursor.getColumnIndex("PATIENT") ) );
			aeCase.setCases( cursor.getString( cursor.getColumnIndex("cases") ) );
			
			aeCase.setPrimaryDiagnosis( cursor.getString( cursor.getColumnIndex("primary_diagnosis")) );
			// Column suffixes _1 to _3 go to array slots 0 to 2; a NULL column becomes an empty
			// string through the setter.
			aeCase.setDifferentialDiagnosis( 0, cursor.getString( cursor.getColumnIndex("differential_diagnosis_1") ) );
			aeCase.setDifferentialDiagnosis( 1, cursor.getString( cursor.getColumnIndex("differential_diagnosis_2") ) );
			aeCase.setDifferentialDiagnosis( 2, cursor.getString( cursor.getColumnIndex("differential_diagnosis_3") ) );
			
			aeCase.setLearningPoint( 0, cursor.getString( cursor.getColumnIndex("learning_point_1") ) );
			aeCase.setLearningPoint( 1, cursor.getString( cursor.getColumnIndex("learning_point_2") ) );
			aeCase.setLearningPoint( 2, cursor.getString( cursor.getColumnIndex("learning_point_3") ) );
			caseList.add(aeCase);

			// Prints the primary diagnosis URL-encoded and then decoded back as UTF-8; the setter
			// has already replaced null with an empty string, so encode always gets a value, and
			// the catch covers UnsupportedEncodingException, a subclass of IOException.
			try{
				System.out.println( "primary from " + aeCase.getPrimaryDiagnosis() + " -> " + URLEncoder.encode(aeCase.getPrimaryDiagnosis(), "UTF-8") );
				System.out.println( "Decode from " + URLEncoder.encode(aeCase.getPrimaryDiagnosis(), "UTF-8") + " -> " + URLDecoder.decode(URLEncoder.encode(aeCase.getPrimaryDiagnosis(), "UTF-8"), "UTF-8") );
			} catch( IOException e ){
				System.out.println("cannot encode utf8");
			}
		}
		
		cursor.close();
		db.close();
	}

	public void createTable(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);		
	}
	
	public void deleteAllRecord() {
		SQLiteDatabase db = getDbConnection();
		String sql = "DELETE FROM " + DB_TABLE_CASE;
		db.execSQL(sql);
		db.close();
	}
	
	/**
	 * Returns a shallow copy: adding or removing items does not touch the cache, but editing a
	 * returned case edits the cached object.
	 */
	public List<AECase> getAllCase() {
		return (List<AECase>)caseList.clone();
	}
	
	public AECase getCase(int position) {
		return (position < caseList.size()) ? caseList.get(position) : null;
	}
	
	public void insertCase(AECase aeCase) {
		SQLiteDatabase db = getDbConnection();
		
		// ID is left out so SQLite assigns the next rowid to the INTEGER PRIMARY KEY.
		ContentValues values = new ContentValues();
		values.put("REMOTE_ID", aeCase.getRemoteID());
		values.put("uploaded", aeCase.getUploaded());
		values.put("status", aeCase.getStatus());
		values.put("SID", aeCase.getSid());
		values.put("DATETIME", aeCase.getDatetime());
		values.put("DOCTOR", aeCase.getDoctor());
		values.put("PATIENT", aeCase.getPatientNumber());
		values.put("cases", aeCase.getCases());

		values.put("primary_diagnosis", aeCase.getPrimaryDiagnosis());

		// An unset slot yields null, which is stored as SQL NULL and read back later as an empty
		// string.
		values.put("differential_diagnosis_1", aeCase.getDifferentialDiagnosis(0));
		values.put("differential_diagnosis_2", aeCase.getDifferentialDiagnosis(1));
		values.put("differential_diagnosis_3", aeCase.getDifferentialDiagnosis(2));

		values.put("learning_point_1", aeCase.getLearningPoint(0));
		values.put("learning_point_2", aeCase.getLearningPoint(1));
		values.put("learning_point_3", aeCase.getLearningPoint(2));
		
		// insert returns the new row id, or -1 if the row could not be written; either value
		// becomes the case id below.
		long lastId = db.insert(DB_TABLE_CASE, null, values);
		db.close();
		
		// Setting the id lets a later updateCase find this row; the "id=?" clause matches the ID
		// column because SQLite column names ignore case.
		aeCase.setId(String.valueOf(lastId));
		System.out.println("lastId: " + lastId + " with patient num " + aeCase.getPatientNumber());
		
		// store all the case
		caseList.add(aeCase);
	}
	
	/**
	 * Rewrites every column of the row whose ID equals the case id and leaves the cached list as
	 * it is; a case obtained from getCase is the cached instance, so edits to it already show
	 * there.
	 */
	public void updateCase(AECase aeCase) {
		SQLiteDatabase db = getDbConnection();
		
		ContentValues values = new ContentValues();
		values.put("REMOTE_ID", aeCase.getRemoteID());
		values.put("uploaded", aeCase.getUploaded());
		values.put("status", aeCase.getStatus());
		values.put("SID", aeCase.getSid());
		values.put("DATETIME", aeCase.getDatetime());
		values.put("DOCTOR", aeCase.getDoctor());
		values.put("PATIENT", aeCase.getPatientNumber());
		values.put("cases", aeCase.getCases());

		values.put("primary_diagnosis", aeCase.getPrimaryDiagnosis());

		values.put("differential_diagnosis_1", aeCase.getDifferentialDiagnosis(0));
		values.put("differential_diagnosis_2", aeCase.getDifferentialDiagnosis(1));
		values.put("differential_diagnosis_3", aeCase.getDifferentialDiagnosis(2));

		values.put("learning_point_1", aeCase.getLearningPoint(0));
		values.put("learning_point_2", aeCase.getLearningPoint(1));
		values.put("learning_point_3", aeCase.getLearningPoint(2));
		
		// A case whose id was never set has a null id, which String.valueOf turns into the text
		// "null", matching no row.
		db.update(DB_TABLE_CASE, values, "id=?", new String[] { String.valueOf(aeCase.getId()) });
		db.close();
	}

}
