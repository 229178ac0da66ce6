/*
 * Adapts Android's GestureDetector to a small Callback: each event given to onTouchEvent goes to a
 * detector that calls back into this listener. Double taps and confirmed single taps are forwarded
 * with their coordinates, and scrolls with their distances. With a null callback the superclass
 * defaults are returned.
 */
package com.android.hwmirror;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class PreviewGesture extends GestureDetector.SimpleOnGestureListener {
    private Callback mCallback;
    private GestureDetector mGesture;

    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Log.v("PreviewGesture", "onDoubleTap");
        if (mCallback != null) {
          return mCallback.onDoubleTap(e.getX(), e.getY());
        }
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mCallback != null) {
          // The callback's return value becomes the detector's consumed flag.
          return mCallback.onScroll(distanceX, distanceY);
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Log.v("PreviewGesture", "onSingleTapConfirmed");
        if (mCallback != null) {
          // Fires only after the detector has ruled out a double tap, yet it is passed on as
          // onSingleTapUp.
          return mCallback.onSingleTapUp(e.getX(), e.getY());
        }
        return super.onSingleTapConfirmed(e);
    }

    public PreviewGesture(Context context, Callback callback) {
      this.mCallback = callback;
      // The detector calls back into this object, so gestures fire only for events passed through
      // onTouchEvent.
      mGesture = new GestureDetector(context, this);
    }
    public void onTouchEvent(MotionEvent ev) {
        mGesture.onTouchEvent(ev);
    }

    public interface Callback {
        boolean onSingleTapUp(float x, float y);
        boolean onDoubleTap(float x, float y);
        boolean onScroll(float distanceX, float distanceY);
    }
}
