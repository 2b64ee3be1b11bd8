/*
 * Stores medical certificate records in the SQLite table named by AEConfig.TABLE_MEDICAL_CERT and
 * caches them in a list, following the same pattern as AECaseDAO. The constructor creates the
 * table if needed and hands the open connection to init, which loads every row and then closes
 * that connection. insert adds a row and appends the certificate with its new mid; update rewrites
 * a row by mid and leaves the cache alone.
 */
package com.garderio.verybasic.aePractical;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class AEMedicalCertDAO {
	private String dbTable = AEConfig.TABLE_MEDICAL_CERT;
		
	/**
	 * mid is the INTEGER PRIMARY KEY and is left out of the insert values so SQLite assigns it;
	 * status is the only INTEGER data column and is read with getInt.
	 */
	private String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + dbTable
			+ "(mid INTEGER PRIMARY KEY,"
			+ "sid TEXT,"
			+ "status INTEGER,"
			+ "date TEXT,"
			+ "period TEXT,"
			+ "type TEXT,"
			+ "batch TEXT,"
			+ "timestamp TEXT,"
			+ "image TEXT"
		+")";

	/**
	 * Stays null if no connection could be opened, and getAllRecord and getMedicalCert then throw
	 * NullPointerException.
	 */
	private ArrayList<AEMedicalCert> certList;

	public AEMedicalCertDAO() {
		SQLiteDatabase db = getDbConnection();
		if (db != null) {
			createTable(db);
			certList = new ArrayList<AEMedicalCert>();
			// init closes the connection
			init(db);
		}
	}

	private SQLiteDatabase getDbConnection() {
		return DatabaseHelper.openAeDatabase();
	}

	public void createTable(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
	}

	public void deleteAllRecord() {
		SQLiteDatabase db = getDbConnection();
		String sql = "DELETE FROM " + dbTable;
		db.execSQL(sql);
		db.close();
	}

	/**
	 * Shallow copy: list changes stay local, but the certificate objects are shared with the
	 * cache.
	 */
	public List<AEMedicalCert> getAllRecord() {
		return (List<AEMedicalCert>) certList.clone();
	}

	public AEMedicalCert getMedicalCert(int position) {
		return (position < certList.size()) ? certList.get(position) : null;
	}

	/**
	 * Closes the connection it is given, so a caller must not use db afterwards; each call appends
	 * to certList, so calling it again duplicates entries.
	 */
	public void init(SQLiteDatabase db) {
		String sql = "SELECT * FROM " + dbTable;
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			AEMedicalCert cert = new AEMedicalCert();
			cert.setMid(cursor.getString(cursor.getColumnIndex("mid")));
			cert.setSid(cursor.getString(cursor.getColumnIndex("sid")));
			cert.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
			
			cert.setDate(cursor.getString(cursor.getColumnIndex("date")));
			cert.setPeriod(cursor.getString(cursor.getColumnIndex("period")));
			cert.setType(cursor.getString(cursor.getColumnIndex("type")));
			cert.setBatch(cursor.getString(cursor.getColumnIndex("batch")));
			
			cert.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
			cert.setImage(cursor.getString(cursor.getColumnIndex("image")));
			certList.add(cert);

			Log.d("Medical Cert " + cert.getMid(), cert.getImage() + ", " + cert.getStatus());
		}
		cursor.close();
		db.close();
	}

	public void insert(AEMedicalCert cert) {
		SQLiteDatabase db = getDbConnection();

		ContentValues values = new ContentValues();
		values.put("sid", cert.getSid());
		values.put("status", cert.getStatus());

		values.put("date", cert.getDate());
		values.put("period", cert.getPeriod());
		values.put("type", cert.getType());
		values.put("batch", cert.getBatch());

		values.put("timestamp", cert.getTimestamp());
		values.put("image", cert.getImage());

		// Returns the new mid, or -1 if the row could not be written; either value is stored on
		// the certificate as text.
		long lastId = db.insert(dbTable, null, values);
		db.close();

		cert.setMid("" + lastId);
		System.out.println("lastId: " + lastId);

		// keep the certificate in the cached list
		certList.add(cert);
	}

	public void update(AEMedicalCert cert) {
		SQLiteDatabase db = getDbConnection();

		ContentValues values = new ContentValues();
		values.put("sid", cert.getSid());
		values.put("status", cert.getStatus());

		values.put("date", cert.getDate());
		values.put("period", cert.getPeriod());
		values.put("type", cert.getType());
		values.put("batch", cert.getBatch());

		values.put("timestamp", cert.getTimestamp());
		values.put("image", cert.getImage());

		// Matches on mid, so the certificate must come from init or insert, which both set it.
		db.update(dbTable, values, "mid=?", new String[] { String.valueOf(cert.getMid()) });
		db.close();
	}
}
