package com.velvitia.wellappmessenger;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velvitia.wellappmessenger.audioredactor.RangeSeekBar;

import static org.robolectric.Shadows.shadowOf;

/** What a user's finger and the editors' background saves need in the media screen tests. */
final class MediaScreens {

    private MediaScreens() {
    }

    /** Drags the range thumb standing at fraction from to fraction to. */
    static void drag(RangeSeekBar bar, double from, double to) {
        touch(bar, MotionEvent.ACTION_DOWN, from);
        touch(bar, MotionEvent.ACTION_MOVE, to);
        touch(bar, MotionEvent.ACTION_UP, to);
    }

    private static void touch(RangeSeekBar bar, int action, double at) {
        float x = (float) (bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs the main looper until the activity finishes (its save runs on a background thread). */
    static void awaitFinish(Activity activity) throws InterruptedException {
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.isFinishing()) Thread.sleep(10);
        }
    }
}
