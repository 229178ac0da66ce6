/*
 * Runs a crack effect and a steam effect side by side, passes lifecycle, back-press and touch
 * events to both, and lets only one be active at a time. Each service reports on/off through the
 * shared mEffectListener: an "on" from one disables the other, and an "off" re-enables both. The
 * change is then passed to the Lisenter on the main looper. The steam service is resumed only when
 * the activity reports steam on or startSteamyService was called. The Activity passed in must be a
 * Mirror, because onResume casts it.
 */
package com.android.hwmirror;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;

import com.android.hwmirror.broken.CrackService;
import com.android.hwmirror.steamy.SteamyService;

public class EffectService {
    private static final String TAG = EffectService.class.getSimpleName();
    private Activity mActivity;
    private Handler mHandler;
    private SteamyService mSteamyService;
    private CrackService mCrackService;
    private Lisenter mLisenter;
    /**
     * Gates touch dispatch and startSteamyService; enable() also drives onResume/onPause from it.
     */
    private boolean mIsEnable = true;
    /**
     * Set by startSteamyService and cleared by clearSteamOnStatus, so onResume can restart steam
     * even when Mirror reports it off.
     */
    private boolean mIsSteamStarted = false;

    /**
     * Shared by both services; the effect argument identifies which one changed, so the sender
     * itself is never disabled.
     */
    private IEffect.OnEffectListener mEffectListener = new IEffect.OnEffectListener() {
        @Override
        public void OnEffect( final IEffect effect, final boolean isOn) {
            if (isOn) {
                if (effect != mSteamyService) {
                    mSteamyService.enable(false);
                }
                if (effect != mCrackService) {
                    mCrackService.enable(false);
                }
            } else {
                mSteamyService.enable(true);
                mCrackService.enable(true);
            }

            // Posting to the main-looper handler makes the Lisenter callback run on the UI thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLisenter != null) {
                        mLisenter.OnEffect(isOn);
                    }
                }
            });
        }
    };

    public EffectService(Activity activity, Lisenter listener) {
        mActivity = activity;
        mLisenter = listener;
        mHandler = new Handler(mActivity.getMainLooper());
        mCrackService = new CrackService(mActivity, mEffectListener);
        mSteamyService = new SteamyService(mActivity, mEffectListener);
    }

    public void enable(boolean enable) {
        mIsEnable = enable;
        if (enable) {
          onResume();
        } else {
          onPause();
        }
    }

    public void onResume() {
        mCrackService.onResume();
        // Throws ClassCastException if the activity is not a Mirror.
        if (((Mirror) mActivity).isSteamyOn() || mIsSteamStarted) {
            mSteamyService.onResume();
        }
    }

    public void onPause() {
        mCrackService.onPause();
        mSteamyService.onPause();
    }

    public boolean onBackPressed() {
        // Non-short-circuit | so both services see the back press even when the first one consumes
        // it.
        return mCrackService.onBackPressed() | mSteamyService.onBackPressed();
    }

    public void onDestroy() {
        mCrackService.onDestroy();
        mSteamyService.onDestroy();
        // onDestroy must be the last call, since onResume and the services' other methods use the
        // activity.
        mActivity = null;
    }

    public void dispatchTouchEvent(MotionEvent m) {
        if (mIsEnable) {
            mSteamyService.dispatchTouchEvent(m);
            mCrackService.dispatchTouchEvent(m);
        }

    }

    public void startSteamyService() {
        mIsSteamStarted = true;
        if (mIsEnable) {
            // When disabled, only the flag is set, and the next onResume starts steam.
            mSteamyService.onResume();
        }
    }

    public void clearSteamOnStatus() {
        mIsSteamStarted = false;
    }

    public interface Lisenter {
        public void OnEffect(boolean isOn);
    }
}
