/*
 * Reads every row of LECTURE_INDEX, in ascending lid order, into Lecture objects and returns them.
 * Any exception is printed and the rows read so far are returned, so callers get an empty or
 * partial list rather than an error.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class LectureLoader {

    public static List<Lecture> loadLectures() {
        List<Lecture> allLectures = new ArrayList<>();
        SQLiteDatabase db = null;

        try {
            db = DatabaseHelper.openLocalDatabase();

            // Query lecture list
            String query = "SELECT * from LECTURE_INDEX order by lid asc";
            Cursor cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {
                Lecture lec = new Lecture();
                lec.setId(cursor.getString(cursor.getColumnIndex("LID")));
                lec.setName(cursor.getString(cursor.getColumnIndex("LECTURE_NAME")));
                lec.setFilePath(cursor.getString(cursor.getColumnIndex("FILEPATH")));

                allLectures.add(lec);
                System.out.println("Lecture " + lec.getId() + ":" + lec.getName());
            }
            cursor.close();

        } catch (Exception e) {
            System.out.println("Error to load db: " + e.toString());
        } finally {
            if (db != null) {
                // The database is closed in finally whether the read succeeds or throws; db stays
                // null if opening failed, hence the check.
                db.close();
            }
        }

        return allLectures;
    }
}
