/*
 * Turns a touch stream into swipe callbacks by passing every event from onTouch to a
 * GestureDetector whose listener checks each fling. The fling must be mostly vertical and pass
 * both distance and speed thresholds, and then onSwipeDown or onSwipeUp runs on the touch thread.
 */
package rudy.android.beepukp;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a vertical fling on the view into onSwipeUp or onSwipeDown, which the caller overrides.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Both limits must be strictly exceeded; the distance is in pixels and the velocity the
     * detector reports is in pixels per second.
     */
    private static final int SWIPE_THRESHOLD = 100, SWIPE_VELOCITY_THRESHOLD = 100;
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        // Each listener owns its own detector, so one instance should not be shared between views
        // that are touched at once.
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Does nothing unless overridden, so a fling that qualifies is still consumed with no effect.
     */
    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning the detector's answer means the view consumes the stream only while the
        // detector wants it.
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // The fling is only reported if the gesture's first event is taken.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The detector can report a fling with no start event, and then no direction can be
            // worked out.
            if (e1 == null) {
                return false;
            }
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // Only a mainly vertical move, long and fast enough, counts as a swipe.
            if (Math.abs(diffY) > Math.abs(diffX) && Math.abs(diffY) > SWIPE_THRESHOLD
                    && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                // Screen y grows downward, so a move from y 150 to y 350 gives diffY +200 and
                // counts as a swipe down.
                if (diffY > 0) {
                    onSwipeDown();
                } else {
                    onSwipeUp();
                }
                return true;
            }
            return false;
        }
    }
}
