/*
 * Opens a stored PDF, named by the fid extra, in whatever installed app handles application/pdf,
 * then closes itself at once. The file must exist and resolve inside AppConfig.dataDirectory. If
 * it does not, or if no app accepts the intent, a toast says why.
 */
package com.garderio.verybasic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;

import java.io.File;
import java.io.IOException;

public class ViewPdfActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fid = getIntent().getStringExtra("fid");
        setContentView(R.layout.activity_view_pdf);
        File file = new File(AppConfig.dataDirectory + fid + ".pdf");
        String failureMessage;
        if (file.exists() && isInDataDirectory(file)) {
            Uri path = Uri.fromFile(file);
            Intent pdfOpenIntent = new Intent(Intent.ACTION_VIEW);
            pdfOpenIntent.setDataAndType(path, "application/pdf");
            pdfOpenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            failureMessage = "No Application Available to View PDF";
            try {
                startActivity(pdfOpenIntent);
                // Cleared only when startActivity returns normally, so a null message means the
                // hand-off succeeded.
                failureMessage = null;
            }
            catch (Exception e) {
                Log.e("ViewPdf", e.toString());
            }
        } else {
            Log.e("Error", "File not found");
            failureMessage = "Found not found...";
        }
        if (failureMessage != null) {
            Toast.makeText(this, failureMessage, Toast.LENGTH_SHORT).show();
        }
        // Finishes in every case, because this activity only hands off to the viewer.
        finish();
    }

    private static boolean isInDataDirectory(File file) {
        try {
            // An empty data directory is read as the working directory. Canonical paths resolve ..
            // segments and links, so an fid such as ../x lands outside the base and is rejected.
            String base = new File(AppConfig.dataDirectory.isEmpty() ? "." : AppConfig.dataDirectory).getCanonicalPath();
            // The separator is appended so that a sibling directory such as docs2 does not pass as
            // being inside docs.
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
