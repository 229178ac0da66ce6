/*
 * Drives a camera zoom bar made of a seek bar and plus/minus buttons. Taps, drags and double taps
 * become seek-bar progress, which a listener may accept or refuse. initialize must be called
 * first: it inflates a stub if needed, wires the buttons and sizes the bar from the camera
 * parameters. mCurrentProgress holds the last accepted level, which the click, seek and double-tap
 * handlers and the accessibility text all share, and it indexes mZoomRatios. Accepted changes are
 * announced for accessibility after a 200 ms pause.
 */
package com.android.hwmirror.control;

import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityEvent;
import android.widget.SeekBar;

import com.android.hwmirror.util.Util;
import com.uoreqyia.xcmvbklsa.R;

import java.util.List;

public class ZoomControl {
    private static final String TAG = "ZoomBar";
    private static final int ZOOM_DELAY = 200;
    private ViewGroup mRootView;
    private View mZoomPlus;
    private View mZoomMinus;
    private SeekBar mZoomSeekbar;
    /**
     * Camera zoom ratios in hundredths, indexed by zoom level; 100 means 1x.
     */
    private List<Integer> mZoomRatios;

    /**
     * Starts as the camera's current zoom and changes only when the listener accepts a new level.
     */
    private int mCurrentProgress;

    /**
     * Internal click step of zoom bar, plus or minus zoomer this step each click.
     */
    private int mZoomStep;
    private OnZoomBarChangedListener mListener;

    public void setListener(OnZoomBarChangedListener listener) {
        mListener = listener;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int progress;
            switch (v.getId()) {
                case R.id.zoombar_plus:
                    // Clamps to the bar maximum; e.g. max 10, current 10, step 1 gives 11 > 10, so
                    // 10. Clicks only move the bar, and onProgressChanged does the accepting and
                    // notifying.
                    progress = mCurrentProgress + mZoomStep > mZoomSeekbar.getMax() ? mZoomSeekbar.getMax()
                            : mCurrentProgress + mZoomStep;
                    break;
                case R.id.zoombar_minus:
                    // Clamps at 0, so minus at level 0 stays 0.
                    progress = mCurrentProgress - mZoomStep < 0 ? 0 : mCurrentProgress - mZoomStep;
                    break;
                default:
                    Log.w(TAG, "mOnClickListener unknow item clicked.");
                    return;
            }
            mZoomSeekbar.setProgress(progress);
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mListener != null) {
                // Reports the ratio of the last accepted level, which may differ from where the
                // drag ended if the listener refused it.
                mListener.onZoomStoped(mZoomRatios.get(mCurrentProgress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // The setProgress at the end re-enters here with an equal value, so this check ends
            // that recursion.
            if (progress != mCurrentProgress) {
                // With no listener, or a refusal, mCurrentProgress stays put; e.g. current 2, drag
                // to 5, refused, and the bar snaps back to 2.
                if (mListener != null && mListener.onZoomChanged(progress)) {
                    mCurrentProgress = progress;
                    // Removing before reposting means only the last accepted change within 200 ms
                    // is announced.
                    mZoomSeekbar.removeCallbacks(mPerformAccessibilityVoiceAction);
                    mZoomSeekbar.postDelayed(mPerformAccessibilityVoiceAction,
                            ZOOM_DELAY);
                    // Progress not changed by the user: notify the listener
                    // that zooming has stopped.
                    if (!fromUser) {
                        // Clicks and double taps set progress from code, so the stop callback
                        // fires here instead of from onStopTrackingTouch.
                        mListener.onZoomStoped(mZoomRatios.get(mCurrentProgress));
                    }
                }
                // A no-op after acceptance; after refusal it restores the bar.
                mZoomSeekbar.setProgress(mCurrentProgress);
            }
        }
    };

    private Runnable mPerformAccessibilityVoiceAction = new Runnable() {

        @Override
        public void run() {
            if (mZoomSeekbar != null) {
                updateSeekbarContentDescription();
                mZoomSeekbar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            }
        }
    };

    /****
     * Initialize with root view.
     *
     * @param rootView Just pass it in when create view. Could be ViewStub or inflated view.
     * @param params   Current Parameters of Camera.
     ****/
    public void initialize(View rootView, Camera.Parameters params) {
        // rootView must be an uninflated ViewStub or a ViewGroup, or the cast throws
        // ClassCastException.
        mRootView = rootView instanceof ViewStub ?
                (ViewGroup) ((ViewStub) rootView).inflate() : (ViewGroup) rootView;
        show();
        // Must be loaded before initializeSeekBar, since the description lookup indexes it.
        mZoomRatios = params.getZoomRatios();
        mZoomPlus = mRootView.findViewById(R.id.zoombar_plus);
        mZoomMinus = mRootView.findViewById(R.id.zoombar_minus);
        mZoomPlus.setOnClickListener(mOnClickListener);
        mZoomMinus.setOnClickListener(mOnClickListener);

        mZoomSeekbar = mRootView.findViewById(R.id.zoombar_seekbar);
        initializeSeekBar(params);
    }

    private void initializeSeekBar(Camera.Parameters params) {
        int zoomMax = params.getMaxZoom();
        int currentZoom = params.getZoom();
        Log.v(TAG, "initializeSeekBar zoomMax :" + zoomMax + " currentZoom:" + currentZoom);
        // The listener is detached so that setting the max and progress here does not call
        // onZoomChanged; it is reattached at the end.
        mZoomSeekbar.setOnSeekBarChangeListener(null);
        mZoomStep = 1;
        // The bar covers only a third of the levels; e.g. getMaxZoom 30 gives a bar of 0..10.
        mZoomSeekbar.setMax(zoomMax / 3);
        mCurrentProgress = currentZoom;

        // SeekBar clamps this to its max, while mCurrentProgress keeps the camera value as given.
        mZoomSeekbar.setProgress(currentZoom);
        mZoomSeekbar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        updateSeekbarContentDescription();
    }

    /**
     * Goes through onProgressChanged with fromUser false, so the listener gets onZoomChanged and
     * then onZoomStoped.
     */
    public void onDoubleTap() {
        // If progress is zero, set it to "max", otherwise set zoom progress to "0"
        mZoomSeekbar.setProgress(mCurrentProgress != 0 ? 0 : mZoomSeekbar.getMax());
    }

    public void hide() {
        if (mRootView != null) {
            Util.fadeOut(mRootView);
        }
    }

    public void show() {
        if (mRootView != null) {
            Util.fadeIn(mRootView);
        }
    }

    public interface OnZoomBarChangedListener {

        /**
         * Callback when zoom value changed.
         *
         * @param progress zoom value changed to.
         * @return If change value successfully, return true, else to return false.
         */
        boolean onZoomChanged(int progress);

        /**
         * Callback when zoom bar become stoped after dragging.
         *
         * @param zoomtimes stoped zoom value.
         */
        void onZoomStoped(int zoomtimes);
    }

    /**
     * Returns 1 when no ratios are loaded.
     */
    private float getZoomTimes() {
        float zoomTimes = 1f;
        if (mZoomRatios != null) {
            int ratio = mZoomRatios.get(mCurrentProgress);
            // Integer division gives the whole part and the remainder gives hundredths; e.g. 250
            // gives 2 + 50*0.01 = 2.5.
            zoomTimes = (float) (ratio / 100 + (ratio % 100) * 0.01);
        }
        return zoomTimes;
    }

    private void updateSeekbarContentDescription() {
        if (mZoomSeekbar != null) {
            // The zoom string resource is formatted with the float factor.
            mZoomSeekbar.setContentDescription(String.format(mZoomSeekbar.getResources()
                    .getString(R.string.accessibility_zoom_level), getZoomTimes()));
        }
    }
}
