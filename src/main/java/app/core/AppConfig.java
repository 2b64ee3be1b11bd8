/*
 * Holds process-wide static state for the signed-in user, feature flags, server paths and storage
 * locations, plus helpers that read it. The directory fields are joined to file names by plain
 * concatenation, so they need a trailing separator and must be set before isDatabaseAvailable,
 * resetApp or any path-building call. resetState and resetApp clear user fields or stored files,
 * then update row 1 through DatabaseHelper when the local database file opens. uploadEventLog
 * reads all queued event rows, posts them as one JSON array, and deletes the sent IDs only when
 * the server replies "Yes".
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import app.db.DatabaseHelper;
import app.net.HttpRequester;

import com.garderio.verybasic.R;
import com.garderio.verybasic.aePractical.AECaseDAO;
import com.garderio.verybasic.aePractical.AEMedicalCertDAO;
import com.garderio.verybasic.aePractical.AETeachingSessionDAO;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppConfig {

    /**
     * Months numbered from zero, so JAN is 0 and DEC is 11, the same indexing as
     * java.util.Calendar months.
     */
    public enum Month {
        JAN(0),
        FEB(1),
        MAR(2),
        APR(3),
        MAY(4),
        JUN(5),
        JUL(6),
        AUG(7),
        SEP(8),
        OCT(9),
        NOV(10),
        DEC(11);

        public final int number;
        Month(int number) {
            this.number = number;
        }
        public int getNumber() {
            return number;
        }
    }

    public static String userName;
    public static String userEmail;
    public static String userFirstName;
    public static String userLastName;
    public static String userStartDate;
    public static String expiryDate;
    public static String userPosition;
    /**
     * Starts as "0" and is blanked to "" by resetState and resetApp.
     */
    public static String materialVersion = "0";
    public static Boolean showMaterial = true;
    public static Boolean showPractical = false;
    public static Boolean showAEPractical = false;
    /**
     * Appended directly to dbDirectory when isDatabaseAvailable opens the local database.
     */
    public static String databaseName = "local.db";
    public static String dataDirectory;
    public static String dbDirectory;
    public static String defaultDatabaseName = "local.db";
    public static boolean expandList = false;
    public static boolean useMobileData = false;
    public static String serverUrl;

    public static String versionUrlPath = "api/get-version.php";
    public static String permissionUrlPath = "api/user/get-permission.php";
    public static String databaseUrlPath = "getDatabase.php";
    public static String loginCredential = "USERNAME_PLACEHOLDER:PASSWORD_PLACEHOLDER";
    public static String loginName = "USERNAME_PLACEHOLDER";
    public static String loginSecret = "PASSWORD_PLACEHOLDER";
    public static String dataArchiveName = "zipData2.zip";
    public static String localVersion = "0";
    public static String serverVersion = "0";
    public static String wifiType = "wifi";
    /**
     * Return codes of getNetworkType: none is 0, Wi-Fi-like is 1 and mobile is 2.
     */
    public static int networkNone = 0;
    public static int networkWifi = 1;
    public static int networkMobile = 2;
    public static int listRowLayout = R.layout.list_row;
    public static int categoryRowLayout = R.layout.category_row;
    public static String lectureFileType = "7";

    public static synchronized void setDbDirectory(String dbDirectory) {
        AppConfig.dbDirectory = dbDirectory;
    }
    public static synchronized void setDataDirectory(String dataDirectory) {
        AppConfig.dataDirectory = dataDirectory;
    }
    public static synchronized String getServerVersion() {
        return serverVersion;
    }
    /**
     * Maps a FILETYPE_INDEX value to a display label. The switch has no default and catName starts
     * empty, so index 0 and any value outside 1 to 6 give "". For example, 2 gives "Algorithm" and
     * 9 gives "".
     */
    public static String getCategoryName(int categoryIndex){
        String catName = "";
        switch (categoryIndex){
            case 0:
                catName = "";
                break;
            case 1:
                catName = "Quick Ref.";
                break;
            case 2:
                catName = "Algorithm";
                break;
            case 3:
                catName = "Audio";
                break;
            case 4:
                catName = "Calculator";
                break;
            case 5:
                catName = "Calculator/n";
                break;
            case 6:
                catName = "Calculator/n/n";
                break;
        }
        return catName;
    }

    public static int calculatorLevelLimit = 6;

    // Check if version not expired
    public static boolean isDateValid() {
        Date today = new Date();
        try {
            // expiryDate must use the yyyy-MM-dd HH:mm:ss form. An empty or malformed string
            // throws ParseException and the method returns false, so after resetState the app
            // counts as expired.
            Date expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TRADITIONAL_CHINESE).parse(expiryDate);
            // The expiry must be strictly later than now, so an expiry equal to the current
            // instant counts as expired.
            return expiry != null && expiry.compareTo(today) > 0;
        }
        catch (ParseException e) {
            Log.e("checkDate", e.toString());
            return false;
        }
    }
    // Check if database file existed or not
    public static boolean isDatabaseAvailable() {
        boolean checkDB = true;
        SQLiteDatabase dbLocal = null;
        try {
            // A read-only open only confirms that the file exists and opens as SQLite. On failure
            // the SQLiteException is swallowed and dbLocal stays null, which produces the false
            // result below.
            dbLocal = SQLiteDatabase.openDatabase(dbDirectory + databaseName, null, SQLiteDatabase.OPEN_READONLY);
            dbLocal.close();
        } catch (SQLiteException ignored) {
        }

        if (dbLocal == null) {
            checkDB = false;
        }
        return checkDB;
    }

    // Reset everything
    public static void resetState() {
        // materialVersion becomes "" here, not its initial "0". Row 1 is updated only when the database
        // file can be opened.
        userName = "";
        userEmail = "";
        userFirstName = "";
        userLastName = "";
        userStartDate = "";
        expiryDate = "";
        userPosition = "";
        materialVersion = "";
        showMaterial = true;
        showPractical = showAEPractical = false;
        if (isDatabaseAvailable()) {
            // The update is guarded, so DatabaseHelper is only asked to update row 1 after the
            // database file has opened.
            DatabaseHelper.updateLocalDataRow(1L);
        }
    }

    // Delete file or directory
    public static void deleteDirectory(File fileOrDirectory) {
        // Deletes depth first. Each child directory is emptied by the recursive call before its
        // own delete, because File.delete fails on a non-empty directory. A directory argument
        // keeps itself and loses only its contents, while a plain file argument is deleted
        // directly.
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if (children != null) {
                for (String child : children) {
                    File childFile = new File(fileOrDirectory, child);
                    if (childFile.isDirectory()) {
                        deleteDirectory(childFile);
                    }
                    // A failed delete is only logged, so entries that cannot be removed stay
                    // behind and the loop goes on with the next child.
                    if (!childFile.delete()) {
                        Log.e("deleteDirectory", "Fail to delete " + child);
                    } else {
                        Log.i("deleteDirectory", "Success to delete" + child);
                    }
                }
            }
        } else {
            String fileName = fileOrDirectory.getName();
            boolean result = fileOrDirectory.delete();
            if (result) Log.i("Success del", fileName);
        }
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28.
        return (int) ((dp * displayMetrics.density) + 0.5F);
    }

    public static synchronized String getDbDirectory() {
        return dbDirectory;
    }
    public static synchronized String getDataDirectory() {
        return dataDirectory;
    }

    /**
     * Looks up the file's FILETYPE_INDEX and maps it through getCategoryName. No matching row, or
     * any exception, yields an empty string.
     */
    public static String getFileCategoryFromFid(String fid) {
        String fileInfo = "";
        String statement = "SELECT FILETYPE_INDEX FROM FILE WHERE FID = ?";
        // Try-with-resources closes the cursor and then the database, even when the query throws.
        try (SQLiteDatabase db = DatabaseHelper.openLocalDatabase(); // Open the database safely
        Cursor c = db.rawQuery(statement, new String[]{String.valueOf(fid)})) { // Execute the query safely

            while (c.moveToNext()) { // Loop through the cursor to retrieve data
                // Only the first row that maps to a non-empty label sets the result. A first row
                // with index 0 gives "", which lets a later row still set it.
                if (fileInfo.isEmpty()) {
                    int categoryIndex = c.getInt(0); // Get the value from the first column
                    fileInfo = getCategoryName(categoryIndex); // Get the category name from the index
                }
            }
        } catch (Exception e) {
            System.out.println("Error from get getFileTypeAndCatIDFromFid, " + e.toString());
        }
        return fileInfo;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != inputMethodManager) {
            // The view's window token tells the input method which window's keyboard to hide, and
            // flag 0 adds no extra conditions.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }
    /**
     * getActiveNetwork needs API 23 (M), so older versions fall back to the NetworkInfo type.
     * Ethernet counts as networkWifi. With allowMobileData true, cellular also reports
     * networkWifi, so permitted mobile data is treated like Wi-Fi. No active network, or any other
     * transport, gives networkNone.
     */
    public static int getNetworkType(Context context, boolean allowMobileData) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A null capabilities result, for example when no network is active, is logged and
            // falls through to networkNone.
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (nc == null) {
                Log.e("Network", "Null....");
            }
            else {
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return networkWifi;
                }
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return allowMobileData ? networkWifi : networkMobile;
                }
                else {
                    Log.e("Network", "G9G....");
                }
            }
            return networkNone;
        }
        else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null) {
                return networkNone;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return networkWifi;
            }
            else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return allowMobileData ? networkWifi : networkMobile;
            }
            else {
                return networkNone;
            }
        }
    }
    // Return true when Wi-Fi is connected, or mobile data is connected and allowed by the flag
    public static boolean checkNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isMobileConn = false;
        boolean isWifiConn = false;

        // A null ConnectivityManager leaves both flags false, which leads to the no-network
        // message.
        if(cm != null) {
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(networkInfo != null) {
                // isConnectedOrConnecting also counts a link that is still being set up, so the
                // method can return true before traffic can flow.
                isMobileConn = networkInfo.isConnectedOrConnecting();
            }
            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(networkInfo != null) {
                isWifiConn = networkInfo.isConnectedOrConnecting();
            }
        }

        // If Wifi connected return true
        if(isWifiConn) return true;

        // With mobile data only, the result is true only when useMobileData is true. When it is
        // false, the user-block message is shown and false is returned. With neither link, the
        // other message is shown.
        int mess;
        if (isMobileConn && !useMobileData) {
            mess = R.string.error_network_user_block;
        } else if (isMobileConn) {
            return useMobileData;
        } else {
            mess = R.string.error_network_X;
        }
        // Toast.makeText needs a thread with a Looper, so this method is meant for the main
        // thread.
        Toast message = Toast.makeText(context, context.getString(mess), Toast.LENGTH_LONG);
        message.show();
        return false;
    }

    /**
     * Does the same guarded row-1 update as the end of resetState, without clearing any user
     * fields.
     */
    public static void refreshDatabase(){
        if (AppConfig.isDatabaseAvailable()) {
            DatabaseHelper.updateLocalDataRow(1L);
        }
    }
    public static void resetApp(){
        // Delete folder
        File bookDirectory = new File(dataDirectory);
        String dirName = bookDirectory.getName();
        System.out.println("Remove dir: " + dirName);
        deleteDirectory(bookDirectory);

        // Delete local database
        File file = new File(dbDirectory + "database.db");
        if (file.exists() && !file.delete()) {
            Log.e("reset","Cannot delete file " + file.getName());
        }
        materialVersion = "";
        refreshDatabase();
    }
    public static void clearPracticalRecords(){
        // An empty where clause with null arguments deletes every row. The DAO calls are in the
        // same try block, so an error on any earlier table skips all later deletions and is only
        // logged.
        try ( SQLiteDatabase eventLog = DatabaseHelper.openEventLogDatabase()){
            eventLog.delete("PRACTICAL", "", null);
            eventLog.delete("AE_PRACTICAL_PROCEDURAL_2017", "", null);
            eventLog.delete("AE_PRACTICAL_ATTENDANCE_2019", "", null);
            eventLog.close();
            final AECaseDAO mAECaseDAO = new AECaseDAO();
            mAECaseDAO.deleteAllRecord();
            final AETeachingSessionDAO mAETeachingSessionDAO = new AETeachingSessionDAO();
            mAETeachingSessionDAO.removeAllRecord();
            final AEMedicalCertDAO mAEMedicalCertDAO = new AEMedicalCertDAO();
            mAEMedicalCertDAO.deleteAllRecord();
        }
        catch (Exception e){
            Log.e("removeAllRecord", "Cannot delete AE Practical: " + e.toString());
        }
    }
    /**
     * Exceptions from opening the event-log database or running the query are not caught here and
     * reach the caller.
     */
    public static void uploadEventLog() {
        Log.i("Event Log", "Start upload");
        StringBuilder allIds = new StringBuilder();
        StringBuilder postData = new StringBuilder();
        try (SQLiteDatabase db = DatabaseHelper.openEventLogDatabase()){
            String statement = "SELECT * FROM EVENT_LOG2";
            try (Cursor c = db.rawQuery(statement, null)) {
                while (c.moveToNext()) {
                    String logId = c.getString(c.getColumnIndex("LOG_ID"));
                    String user = c.getString(c.getColumnIndex("USERNAME"));
                    String ftype = c.getString(c.getColumnIndex("FTYPE"));
                    String fid = c.getString(c.getColumnIndex("FID"));
                    String date = c.getString(c.getColumnIndex("LOG_DATE"));
                    if (allIds.length() > 0) allIds.append(", ");
                    allIds.append(logId);
                    // Each row becomes one object, and the objects are joined with commas. For two
                    // rows, the body is data=[{...},{...}].
                    String json = String.format("{\"user\":\"%s\",\"ftype\":\"%s\",\"fid\":\"%s\",\"date\":\"%s\"}", user, ftype, fid, date);
                    if (postData.length() > 0) postData.append(",");
                    postData.append(json);
                }
            }
            // With an empty table, no request is sent.
            if (allIds.length() > 0) {
                HttpRequester post = new HttpRequester();
                String paramsEventLog = "os=Android&version=3.10.25&data=[" + postData + "]";
                Log.i("uploadEventLog", "urlParameter: " + paramsEventLog);
                try {
                    String fileContent = post.post("uploadEventLog3.php", 2, paramsEventLog);
                    boolean isSuccess = fileContent.equalsIgnoreCase("Yes");
                    if (isSuccess) {
                        // Only the IDs collected above are deleted, so events logged during the
                        // upload stay queued for the next call.
                        statement = "delete from event_log2 WHERE LOG_ID IN (%s)";
                        db.execSQL(String.format(statement, allIds.toString()));
                        Log.i("uploadEventLog", "Upload event success");
                    } else {
                        Log.e("uploadEventLog", "Cannot upload event_log due to server not accept");
                    }
                } catch (Exception e) {
                    // A network or server failure leaves every row in place for a later retry.
                    Log.e("uploadEventLog", e.toString());
                }
            }
        }

    }

}
