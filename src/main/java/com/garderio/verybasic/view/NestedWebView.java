/*
 * Lets a WebView take part in AndroidX nested scrolling, so a scrolling parent can take part of a
 * vertical drag before and after the page scrolls. Each nested-scrolling method forwards to one
 * NestedScrollingChildHelper. onTouchEvent copies each event and shifts it by how far the parent
 * has moved this view, then hands it to WebView. A down starts a vertical nested scroll. A move
 * offers the drag to the parent first and the remainder afterwards. An up or cancel stops the
 * nested scroll.
 */
package com.garderio.verybasic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class NestedWebView extends WebView implements NestedScrollingChild {

    /**
     * Filled by the helper with how far this view moved in its window during the last dispatch;
     * index 1 is the vertical shift.
     */
    public final int[] scrollOffsetInWindow = new int[2];
    /**
     * Filled by dispatchNestedPreScroll with how much of the offered delta the parent consumed;
     * index 1 is vertical.
     */
    public final int[] scrollConsumed = new int[2];
    /**
     * The previous event's y, adjusted for window shifts so the next delta counts only finger
     * travel.
     */
    public int lastTouchY;
    /**
     * Total vertical shift of the view in its window since the last down. It is added to each
     * event so WebView sees coordinates that do not jump while the view moves.
     */
    public int scrollOffset;
    /**
     * Field initializers run before the constructor body, so the helper already exists when the
     * constructor enables nested scrolling.
     */
    public NestedScrollingChildHelper nestedScrollHelper = new NestedScrollingChildHelper(this);

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, @Nullable int[] consumed, @Nullable int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                        @Nullable int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        boolean result = false;
        // The copy is shifted instead of ev, so the caller's event keeps its original location.
        MotionEvent trackedEvent = MotionEvent.obtain(ev);
        final int action = MotionEventCompat.getActionMasked(trackedEvent);
        if (action == MotionEvent.ACTION_DOWN) {
            // Reset before the offset is applied, so each gesture starts unshifted.
            scrollOffset = 0;
        }
        // y is read before the shift, so deltas are measured in raw view coordinates.
        final int y = (int) trackedEvent.getY();
        trackedEvent.offsetLocation(0, scrollOffset);

        // Other actions, such as extra pointers going down or up, are not passed to WebView and
        // return false.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                result = super.onTouchEvent(trackedEvent);
                lastTouchY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. Example: lastTouchY 500 and y 480 give deltaY
                // 20.
                int deltaY = lastTouchY - y;
                // When the parent consumes part of the drag, only the rest is kept. lastTouchY
                // absorbs the view's own window shift so it is not counted again as finger travel.
                // Example: the parent takes 15 of 20 and the view moves up 15 (offset -15), so
                // deltaY becomes 5 and lastTouchY becomes 495. A finger held still at the next
                // event, now at y 495, then gives delta 0.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffsetInWindow)) {
                    deltaY -= scrollConsumed[1];
                    lastTouchY = y - scrollOffsetInWindow[1];
                    trackedEvent.offsetLocation(0, -scrollOffsetInWindow[1]);
                    scrollOffset += scrollOffsetInWindow[1];
                }

                result = super.onTouchEvent(trackedEvent);

                // The remaining deltaY is offered to the parent as unconsumed. Any further window
                // shift is folded into the event, the running offset and lastTouchY in the same
                // way as above.
                if (dispatchNestedScroll(0, scrollOffsetInWindow[1], 0, deltaY, scrollOffsetInWindow)) {
                    trackedEvent.offsetLocation(0, scrollOffsetInWindow[1]);
                    scrollOffset += scrollOffsetInWindow[1];
                    lastTouchY -= scrollOffsetInWindow[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = super.onTouchEvent(trackedEvent);
                // Ends the nested scroll so the parent stops tracking this gesture.
                stopNestedScroll();
                break;
        }

        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll();
    }
}
