package com.android.hwmirror.control;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.hwmirror.util.Util;
import com.uoreqyia.xcmvbklsa.R;

/**
 * Wires the brightness plus and minus buttons to a listener. hide() and show() do nothing until
 * initialize() has run.
 */
public class MirrorControl {
    private ViewGroup mRootView;
    private View mBrightnessPlus;
    private View mBrightnessMinus;
    private OnBrightnessBarChangedListener mListener;
    public interface OnBrightnessBarChangedListener {

        /**
         * Callback when brightness changed.
         *
         * @param increase Supplies a boolean value, true for increase value, false for decrease value.
         * @return Returns a boolean value.
         */
        boolean onBrightnessChanged(boolean increase);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // Both buttons share this handler. The plus id means increase, and any other id
                // means decrease. The callback's return value is not used.
                mListener.onBrightnessChanged(v.getId() == R.id.brightnessbar_plus);
            }
        }
    };

    public void setListener(OnBrightnessBarChangedListener listener) {
        mListener = listener;
    }


    /****
     * Initialize with root view.
     *
     * @param rootView Just pass it in when create view.If it is view stub, make sure it has not been inflated.
     ****/
    public void initialize(View rootView) {
        // A ViewStub can be inflated only once, so passing the same stub a second time throws.
        mRootView = rootView instanceof ViewStub ?
                (ViewGroup) ((ViewStub) rootView).inflate() : (ViewGroup) rootView;
        // Runs after mRootView is set, so the fade-in takes effect.
        show();
        mBrightnessPlus = mRootView.findViewById(R.id.brightnessbar_plus);
        mBrightnessMinus = mRootView.findViewById(R.id.brightnessbar_minus);
        mBrightnessPlus.setOnClickListener(mOnClickListener);
        mBrightnessMinus.setOnClickListener(mOnClickListener);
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
}
