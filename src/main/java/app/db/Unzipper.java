/*
 * Extracts every entry of the zip at _zipFile into the _location directory, streaming each file in
 * 8 KB chunks. Entries whose resolved path falls outside that directory are logged and skipped.
 * Any exception ends the whole extraction at the outer catch, and files already written stay in
 * place.
 */
package app.db;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper {
    public String _zipFile;
    public String _location;

    public Unzipper(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;
    }

    public void unzip() {

        try  {
            String canonicalDirPath = new File(_location).getCanonicalPath();

            try (FileInputStream fin = new FileInputStream(_zipFile);
                 ZipInputStream zin = new ZipInputStream(fin)) {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {

                    File file = new File(_location, ze.getName());
                    String canonicalFilePath = file.getCanonicalPath();

                    Log.i("UnzipUtil", "Unzipping "+ze.getName()+" -> "+canonicalFilePath);
                    // The separator suffix stops a sibling such as /data/app2 from matching
                    // /data/app, and it also means an entry that resolves to the directory itself,
                    // like "./", is skipped.
                    if (!canonicalFilePath.startsWith(canonicalDirPath + File.separator)) {
                        Log.e("UnzipUtil", "Cannot unzip '"+ze.getName()+"' due to security exception");
                    } else if (ze.isDirectory()) {
                        // mkdirs returning false counts as an error only when the directory does
                        // not already exist.
                        if (!file.exists() && !file.mkdirs()) {
                            Log.e("UnzipUtil", "Unable to create directory "+ze.getName());
                        }
                    } else {
                        // An archive need not hold its folders as entries of their own.
                        new File(canonicalFilePath).getParentFile().mkdirs();
                        try (FileOutputStream fout = new FileOutputStream(canonicalFilePath);) {

                            byte[] buffer = new byte[8192];
                            int len;
                            while ((len = zin.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                        }

                        // getNextEntry also closes the current entry, so directory entries need no
                        // explicit closeEntry.
                        zin.closeEntry();
                    }

                }
            }

        }
        catch(Exception e)
        {
            Log.e("Unzip Util", e.toString());
        }
    }
}
