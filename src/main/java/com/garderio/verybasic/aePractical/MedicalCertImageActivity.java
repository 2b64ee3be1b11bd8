/*
 * Shows one image file in a TouchImageView, taking its path from the "imgSrc" intent extra.
 * Decoding runs in two passes: the first reads only the image bounds, and the second decodes with
 * a power-of-two subsample. The subsample keeps the bitmap at least the screen's size while
 * holding memory near what the display needs.
 */
package com.garderio.verybasic.aePractical;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.garderio.verybasic.R;
import com.garderio.verybasic.view.TouchImageView;

public class MedicalCertImageActivity extends AppCompatActivity {
    public TouchImageView tiv;
    /**
     * Doubles the sample size while both halved dimensions, divided by it, still reach the
     * requested size. The result is the largest power of two that keeps the decoded image at least
     * reqWidth by reqHeight. Example: a 4000x3000 image for 1000x700 has halves 2000x1500. At size
     * 1 both fit, so it goes to 2. At 2, 1000 and 750 fit, so it goes to 4. At 4, 500 < 1000 stops
     * the loop, returning 4 for a 1000x750 bitmap.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request in either dimension keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromFile(
            String imagePath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, the decode only fills outWidth and outHeight and returns no bitmap,
        // so the size is read without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Clearing the flag is required, or the second decode would also return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Teaching Sessions");
        setContentView(R.layout.activity_ae_medical_cert);
        tiv = findViewById(R.id.tivMedicalCert);
        String imgSrc = getIntent().getStringExtra("imgSrc");

        // Decoded at about the screen's size; a missing or unreadable file gives no bitmap.
        Bitmap bitmap = decodeSampledBitmapFromFile(imgSrc,
                getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        if (bitmap != null) Log.d("bitmap", bitmap.getWidth() + ", " + bitmap.getHeight());
        tiv.setImageBitmap(bitmap);

    }
}
