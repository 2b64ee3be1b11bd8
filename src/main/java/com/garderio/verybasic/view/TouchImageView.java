package com.garderio.verybasic.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that zooms its image by pinch, between 1x and 5x, about the pinch's focus. Taps
 * still reach the click listener.
 */
public class TouchImageView extends AppCompatImageView {
    public static final float MAX_SCALE = 5f;

    public final Matrix zoom = new Matrix();
    public float scale = 1f;
    public final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(zoom);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (scaleDetector.isInProgress() || event.getPointerCount() > 1) {
            if (getScaleType() != ScaleType.MATRIX) {
                // the first pinch starts from the fitted image, not from its raw size
                zoom.set(getImageMatrix());
                setScaleType(ScaleType.MATRIX);
                setImageMatrix(zoom);
            }
            // a pinch is no tap: drop the press so the last finger's lift clicks nothing
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
