/*
 * Stores AETeachingSession records in one SQLite table of the database returned by
 * DatabaseHelper.openAeDatabase. Constructing the DAO creates the table if it is missing, so an
 * instance must exist before the other methods run against a fresh database. Each public method
 * opens its own connection, runs one statement and closes it, so no connection is shared between
 * calls. Insert and update both map fields to columns through putValue2ContentValue.
 */
package com.garderio.verybasic.aePractical;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseHelper;

public class AETeachingSessionDAO {
    private final static String DB_TABLE = "AE_PRACTICAL_TEACHING_SESSION_2019";
    /**
     * id is an INTEGER PRIMARY KEY, so SQLite fills it when insert leaves it out. Ordering by it
     * descending is how the latest session is found.
     */
    private final static String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + DB_TABLE
            + "(id INTEGER PRIMARY KEY, datetime TEXT, sid TEXT, status TEXT, isUpload INT,suturingDatetime TEXT,sepsisDatetime TEXT,traumaDatetime TEXT,chestPainDatetime TEXT)";

    public AETeachingSessionDAO() {
        final SQLiteDatabase db = getDbConnection();
        // When no database could be opened, table creation is skipped without an error.
        if (db != null) {
            db.execSQL(SQL_CREATE_TABLE);
            db.close();
        }
    }

    private SQLiteDatabase getDbConnection() {
        return DatabaseHelper.openAeDatabase();
    }

    /**
     * id is left out, so insert never sets it and update never changes it.
     */
    private ContentValues putValue2ContentValue(AETeachingSession obj) {
        ContentValues cv = new ContentValues();
        cv.put("sid", obj.getSid());
        cv.put("datetime", obj.getDatetime());
        cv.put("isUpload", obj.getIsUpload());
        cv.put("status", obj.getStatus());
        cv.put("suturingDatetime", obj.getSuturingDatetime());
        cv.put("sepsisDatetime", obj.getSepsisDatetime());
        cv.put("traumaDatetime", obj.getTraumaDatetime());
        cv.put("chestPainDatetime", obj.getChestPainDatetime());
        return cv;
    }

    /**
     * Never returns null. With an empty table the result is a new session with id 0, null sid,
     * datetime and status, and empty per-topic datetimes.
     */
    public AETeachingSession getLatestTeachingSession() {
        AETeachingSession session = new AETeachingSession();
        final SQLiteDatabase db = getDbConnection();
        Cursor cursor = db.rawQuery("SELECT * FROM "
                + DB_TABLE + " order by id desc",null);
        // Only the first row of the descending query is read, which is the one with the highest
        // id.
        if (cursor.moveToNext()) {
            session.setId(cursor.getInt(cursor.getColumnIndex("id")));
            session.setSid(cursor.getString(cursor.getColumnIndex("sid")));
            session.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
            session.setIsUpload(cursor.getInt(cursor.getColumnIndex("isUpload")));
            session.setStatus(cursor.getString(cursor.getColumnIndex("status")));
            session.setSuturingDatetime(cursor.getString(cursor.getColumnIndex("suturingDatetime")));
            session.setSepsisDatetime(cursor.getString(cursor.getColumnIndex("sepsisDatetime")));
            session.setTraumaDatetime(cursor.getString(cursor.getColumnIndex("traumaDatetime")));
            session.setChestPainDatetime(cursor.getString(cursor.getColumnIndex("chestPainDatetime")));
        }
        cursor.close();
        db.close();
        return session;
    }

    public void insert(AETeachingSession obj) {
        final SQLiteDatabase db = getDbConnection();
        ContentValues cv = putValue2ContentValue(obj);
        // db.insert returns the new row id, or -1 on failure. The id is only printed: it is
        // neither returned nor set on obj.
        long lastId = db.insert(DB_TABLE, null, cv);
        db.close();
        System.out.println("lastId: " + lastId);
    }

    public void removeAllRecord() {
        final SQLiteDatabase db = getDbConnection();
        db.execSQL("DELETE FROM " + DB_TABLE);
        db.close();
    }

    public void update(AETeachingSession obj) {
        // A session with a null or empty sid is skipped without writing anything.
        if (obj.getSid() == null || obj.getSid().isEmpty())
            return;
        final SQLiteDatabase db = getDbConnection();
        ContentValues cv = putValue2ContentValue(obj);
        // The row is matched by id alone, so the id must come from a session read back from the
        // table. An id of 0 matches no row that insert created.
        db.update(DB_TABLE, cv, ("id=" + obj.getId()), null);
        db.close();
    }
}
