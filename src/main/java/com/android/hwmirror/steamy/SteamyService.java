/*
 * Drives a fog-on-the-screen effect from microphone loudness. onResume starts a RecordThread that
 * posts message 1 to BlowHandler on each loud sound, and the handler toggles the fog. When fog is
 * off it plays the ck_fog_1 frame animation and, through checkIfAnimationDone, draws full fog once
 * the last frame shows; when fog is on it stops the animation and clears the fog. onPause and
 * onBackPressed clear fog with the ck_fog_2 animation, though a back press after the user has
 * painted clears it at once. setIsFog reports each change to the effect listener, and touches go
 * to FogView, as cancels while disabled.
 */
package com.android.hwmirror.steamy;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.android.hwmirror.IEffect;
import com.android.hwmirror.steamy.utils.RecordThread;
import com.android.hwmirror.steamy.views.FogView;
import com.android.hwmirror.util.ResourceUtil;
import com.uoreqyia.xcmvbklsa.R;

public class SteamyService  implements IEffect, FogView.OnPaintListener {

    private Activity mActivity;
    private ViewGroup layoutFogs;
    private FogView mFogView;
    private RecordThread rThread = null;
    private boolean mIsEnable = true;
    /**
     * Created on the constructing thread, so messages from the record thread are handled on that
     * thread's looper.
     */
    BlowHandler handler = new BlowHandler();
    /**
     * True while fog is shown; changed through setIsFog so the effect listener hears of it, except
     * in enable.
     */
    private boolean isFog;
    private boolean isPainted = false;
    private IEffect.OnEffectListener mEffectListener;

    public SteamyService(Activity activity,
            IEffect.OnEffectListener effectListener) {
        mActivity = activity;
        mEffectListener = effectListener;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        layoutFogs = activity.findViewById(ResourceUtil.getId(
                activity, "ck_layoutFogs"));

        // Sized to the real display metrics, which include system decoration areas.
        mFogView = new FogView(activity, dm.widthPixels, dm.heightPixels);
        layoutFogs.addView(mFogView);
        mFogView.setOnPaintListener(this);
    }

    /**
     * @param alpha
     *            透明度
     */
    private void checkIfAnimationDone(final AnimationDrawable anim,
            final int alpha) {
        // Polls once a second until the last frame shows. Then it draws fog at alpha if fog is
        // still on and drops the animation background. Polling ends early once the view is
        // destroyed or the animation is no longer its background, as after a clear.
        int timeBetweenChecks = 1000;
        // The Handler binds to the calling thread's looper; each poll re-posts through a fresh
        // one.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if (mFogView == null || mFogView.getBackground() != anim)
                    return;
                // Not yet on the last frame: poll again in another second.
                if (anim.getCurrent() != anim.getFrame(anim.getNumberOfFrames() - 1))
                    checkIfAnimationDone(anim, alpha);
                else {
                    if (isFog) {
                        mFogView.drawFog(alpha);
                    }

                    mFogView.setBackground(null);
                }
            }
        }, timeBetweenChecks);

    }

    /**
     * A finished Thread cannot be restarted, so the old thread is stopped and joined first and a
     * new one is created each time.
     */
    public synchronized void onResume() {
        pauseRThread();
        rThread = new RecordThread(handler);
        if (!rThread.isAlive()) {
            rThread.start();
        }
    }

    private void pauseRThread() {
        if (rThread != null) {
            rThread.pause();
            try {
                // The read in the record thread can block, so the wait is capped at 2 s instead of
                // hanging the caller.
                rThread.join(2000);
            } catch (InterruptedException e) {
                Log.e("SteamyService",
                        "wait record thread met InterruptedException");
            }
        }
    }

    public synchronized void onPause() {
        pauseRThread();

        if (mFogView != null) {
            if (isFog) {
                mFogView.setBackgroundResource(R.drawable.ck_fog_2);
                final AnimationDrawable frameAnimation = (AnimationDrawable) mFogView
                        .getBackground();
                frameAnimation.start();
                mFogView.drawFog(0);
                checkIfAnimationDone(frameAnimation, 0);
                setIsFog(false);
            }
            // Releases the fog view whether or not fog was shown.
            mFogView.release();
        }
    }

    public void onPaint() {
        // Makes a later back press clear the fog at once instead of playing the fade animation.
        isPainted = true;
        if (null != handler)
            handler.sendEmptyMessage(3);
    }

    /**
     * Returns true when the press was used to clear fog, false when there was no fog to clear.
     */
    public boolean onBackPressed() {
        if (isFog) {
            if (isPainted) {
                mFogView.drawFog(0);
                mFogView.setBackground(null);
                isPainted = false;
                setIsFog(false);
            } else {
                mFogView.setBackgroundResource(R.drawable.ck_fog_2);
                final AnimationDrawable frameAnimation = (AnimationDrawable) mFogView
                        .getBackground();
                frameAnimation.start();
                mFogView.drawFog(0);
                checkIfAnimationDone(frameAnimation, 0);
                setIsFog(false);
            }
            return true;
        }

        return false;
    }

    private void setIsFog(boolean isFog) {
        this.isFog = isFog;

        if (mEffectListener != null) {
            mEffectListener.OnEffect(this, isFog);
        }
    }

    class BlowHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (!mIsEnable)
                return;
            if (mFogView == null) {
                return;
            }

            switch (msg.what) {
            case 1:
                if (!isFog) {
                    setIsFog(true);
                    // RecordThread always sends arg1 55, so alpha works out to 55 * 255 / 55.0 =
                    // 255.
                    int alpha = (int) (msg.arg1 * 255 / 55.0);
                    mFogView.setBackgroundResource(R.drawable.ck_fog_1);
                    final AnimationDrawable frameAnimation = (AnimationDrawable) mFogView
                            .getBackground();
                    frameAnimation.start();
                    // Full fog at alpha 255 is drawn once the animation reaches its last frame.
                    checkIfAnimationDone(frameAnimation, 255);

                    Message message = new Message();
                    message.arg1 = alpha;
                    message.what = 2;
                    sendMessageDelayed(message, 1000);
                } else {
                    // The background may already be null after a finished animation, or not an
                    // AnimationDrawable; the exception is swallowed so the fog is still cleared.
                    try {
                        final AnimationDrawable frameAnimation = (AnimationDrawable) mFogView
                                .getBackground();
                        if (frameAnimation.isRunning()) {
                            frameAnimation.stop();
                        }
                    } catch (Exception e) {
                    }
                    mFogView.drawFog(0);
                    setIsFog(false);
                }
                break;
            case 2:
                break;
            default:
                break;
            }
        }
    }

    /**
     * While disabled, a cancel copy of the event is sent so FogView ends any stroke in progress;
     * the copy is recycled afterwards.
     */
    public void dispatchTouchEvent(MotionEvent ev) {
        if (mFogView != null) {
            if (mIsEnable) {
                mFogView.onTouchEventDelegate(ev);
            } else {
                if (mFogView != null) {
                    MotionEvent ev2 = MotionEvent.obtain(ev);
                    ev2.setAction(MotionEvent.ACTION_CANCEL);
                    mFogView.onTouchEventDelegate(ev2);
                    ev2.recycle();
                }
            }
        }
    }

    /**
     * Pending animation polls see the null mFogView and stop.
     */
    public void onDestroy() {
        mActivity = null;
        layoutFogs = null;
        if (mFogView != null) {
            mFogView.setBackground(null);
        }
        mFogView = null;
        mEffectListener = null;
    }

    /**
     * Needs mFogView, so it must not be called after onDestroy; isFog is set directly, so the
     * effect listener is not told.
     */
    public void enable(boolean enable) {
        mIsEnable = enable;

        mFogView.drawFog(0);
        mFogView.setBackground(null);
        isPainted = false;
        isFog = false;
    }
}
