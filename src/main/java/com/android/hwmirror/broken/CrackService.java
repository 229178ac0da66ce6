/*
 * Shows a broken-screen effect: a long press finds the grid cell under the finger, loads that
 * cell's frame animation, stretches it over ck_layoutCracks, vibrates and plays a random short
 * crack sound. A tap, back press, pause, disable, or turning the device down and then up fades the
 * cracks out. The effect "off" report reaches mEffectListener 500 ms after that, while a new crack
 * reports "on" at once and cancels any pending "off". The constructor builds the screen grid,
 * sounds, turn and shake listeners and the layout lookup, so the activity's content view must
 * already be set. onResume and onPause switch the sensor listeners on and off.
 */
package com.android.hwmirror.broken;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.hwmirror.IEffect;
import com.android.hwmirror.broken.listener.ShakeListener;
import com.android.hwmirror.broken.listener.TurnListener;
import com.android.hwmirror.broken.models.Crack;
import com.android.hwmirror.broken.models.CrackSoundCollection;
import com.android.hwmirror.broken.sounds.SoundManager;
import com.android.hwmirror.broken.utils.AnimationaDrawableUtils;
import com.android.hwmirror.util.ResourceUtil;

import java.util.HashMap;
import java.util.Map;

public class CrackService implements IEffect, ShakeListener.OnShakeListener, TurnListener.OnTurnListener {

    private Activity mActivity;
    private GestureDetector mGesture;
    /**
     * True from crack() until a clearing path resets it; decides whether a touch or back press
     * clears cracks.
     */
    private boolean hasCrackOnScreen = false;
    private ImageView crackImage;
    private SoundManager soundManager;
    private ShakeListener mShaker;
    private TurnListener mTurner;
    private CrackSoundCollection crackSounds;
    private AnimationDrawable frameAnimation;
    private ViewGroup layoutCracks;
    private Handler mHandler;
    private IEffect.OnEffectListener mEffectListener;

    private boolean isShaked = false;
    /**
     * Set by onTurnDown and consumed by onTurnUp, so only a down-then-up sequence clears cracks.
     */
    private boolean needClean = false;
    /**
     * When false, dispatchTouchEvent sends a cancelled copy of each event instead of the real one.
     */
    private boolean mIsEnable = true;

    /**
     * Array keys hash by identity, so entries are reached only by iterating, as getDrawable does.
     */
    private Map<String[], Rect> rectMap = new HashMap<String[], Rect>();

    /**
     * Frame names for one grid cell (cellRC means row R of 0..3 and column C of 0..2); the letters
     * run a to l row by row, left to right.
     */
    private String[] cell00Ids = {"ck_a01", "ck_a02", "ck_a03", "ck_a04", "ck_a05", "ck_a06", "ck_a07", "ck_a08"};
    private String[] cell01Ids = {"ck_b01", "ck_b02", "ck_b03", "ck_b04", "ck_b05", "ck_b06", "ck_b07", "ck_b08"};
    private String[] cell02Ids = {"ck_c01", "ck_c02", "ck_c03", "ck_c04", "ck_c05", "ck_c06", "ck_c07", "ck_c08"};
    private String[] cell10Ids = {"ck_d01", "ck_d02", "ck_d03", "ck_d04", "ck_d05", "ck_d06", "ck_d07", "ck_d08"};
    private String[] cell11Ids = {"ck_e01", "ck_e02", "ck_e03", "ck_e04", "ck_e05", "ck_e06", "ck_e07", "ck_e08"};
    private String[] cell12Ids = {"ck_f01", "ck_f02", "ck_f03", "ck_f04", "ck_f05", "ck_f06", "ck_f07", "ck_f08"};
    private String[] cell20Ids = {"ck_g01", "ck_g02", "ck_g03", "ck_g04", "ck_g05", "ck_g06", "ck_g07", "ck_g08"};
    private String[] cell21Ids = {"ck_h01", "ck_h02", "ck_h03", "ck_h04", "ck_h05", "ck_h06", "ck_h07", "ck_h08"};
    private String[] cell22Ids = {"ck_i01", "ck_i02", "ck_i03", "ck_i04", "ck_i05", "ck_i06", "ck_i07", "ck_i08"};
    private String[] cell30Ids = {"ck_j01", "ck_j02", "ck_j03", "ck_j04", "ck_j05", "ck_j06", "ck_j07", "ck_j08"};
    private String[] cell31Ids = {"ck_k01", "ck_k02", "ck_k03", "ck_k04", "ck_k05", "ck_k06", "ck_k07", "ck_k08"};
    private String[] cell32Ids = {"ck_l01", "ck_l02", "ck_l03", "ck_l04", "ck_l05", "ck_l06", "ck_l07", "ck_l08"};

    /**
     * Only one copy is ever pending, because crack and cleanCracks both remove it before anything
     * else.
     */
    private Runnable mEffectOffRunnable = new Runnable() {
        public void run() {
            if (mEffectListener != null) {
                mEffectListener.OnEffect(CrackService.this ,false);
            }
        }
    };

    public CrackService(Activity activity, IEffect.OnEffectListener effectListener) {
        mActivity = activity;
        // While this activity is in front, the volume keys adjust the music stream.
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.mEffectListener = effectListener;
        // initViews needs mActivity already set, and it must run after it because the grid and
        // sounds depend on the activity.
        initViews();
        mGesture = new GestureDetector(activity, mGestureListener);
        mHandler = new Handler(activity.getMainLooper());
    }

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            // The clear branch depends on hasCrackOnScreen.
            if (hasCrackOnScreen) {
                cleanCracks();
                hasCrackOnScreen = false;
            } else {
                crack(e);
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Runs before onLongPress in the same gesture, so any touch first clears an existing
            // crack.
            if (hasCrackOnScreen) {
                cleanCracks();
                hasCrackOnScreen = false;
            }
            return true;
        }
    };

    public void cleanCracks() {
        // Children are removed only when the fade ends, so the crack fades out instead of
        // vanishing.
        Animation anima = AnimationUtils.loadAnimation(mActivity, ResourceUtil.getAnimid(mActivity, "ck_alpha_out"));
        anima.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                layoutCracks.removeAllViews();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        layoutCracks.startAnimation(anima);
        // crackImage is null before the first crack; unbindDrawables ignores null.
        unbindDrawables(crackImage);
        mHandler.removeCallbacks(mEffectOffRunnable);
        // Removing first keeps a single "off" report, which arrives 500 ms after the latest clear.
        mHandler.postDelayed(mEffectOffRunnable, 500);
    }

    public void initApplications() {
        crackSounds = CrackSoundCollection.getInstance(mActivity);
    }

    public void initListeners() {
        mTurner = new TurnListener(mActivity, this);
        mShaker = new ShakeListener(mActivity, 10, this);
    }

    public void initSounds() {
        soundManager = new SoundManager();
        soundManager.initSounds(mActivity, crackSounds);
    }

    public void initViews() {
        // Order matters: initSounds reads crackSounds, which initApplications sets.
        this.initRects();
        this.initApplications();
        this.initSounds();
        this.initListeners();
        // findViewById returns null if the activity's layout has no such view or is not yet set.
        layoutCracks = mActivity.findViewById(ResourceUtil.getId(mActivity, "ck_layoutCracks"));
    }

    // Splits the screen into a 3x4 grid; each cell has its own crack frames.
    private void initRects() {
        DisplayMetrics displayMetrics = getWindowDisplayMetrics(mActivity);
        int hh = displayMetrics.heightPixels;
        int ww = displayMetrics.widthPixels;
        // Integer division, e.g. 1080x2340 gives 360x585 cells, so cell11 spans
        // (360,585)-(720,1170); with width 1081, x=1080 falls in no cell.
        int ave_w = ww / 3;
        int ave_h = hh / 4;

        Rect cell00Rect = new Rect(0, 0, ave_w, ave_h);
        rectMap.put(cell00Ids, cell00Rect);

        Rect cell01Rect = new Rect(ave_w, 0, ave_w * 2, ave_h);
        rectMap.put(cell01Ids, cell01Rect);

        Rect cell02Rect = new Rect(ave_w * 2, 0, ave_w * 3, ave_h);
        rectMap.put(cell02Ids, cell02Rect);

        Rect cell10Rect = new Rect(0, ave_h, ave_w, ave_h * 2);
        rectMap.put(cell10Ids, cell10Rect);

        Rect cell11Rect = new Rect(ave_w, ave_h, ave_w * 2, ave_h * 2);
        rectMap.put(cell11Ids, cell11Rect);

        Rect cell12Rect = new Rect(ave_w * 2, ave_h, ave_w * 3, ave_h * 2);
        rectMap.put(cell12Ids, cell12Rect);

        Rect cell20Rect = new Rect(0, ave_h * 2, ave_w, ave_h * 3);
        rectMap.put(cell20Ids, cell20Rect);

        Rect cell21Rect = new Rect(ave_w, ave_h * 2, ave_w * 2, ave_h * 3);
        rectMap.put(cell21Ids, cell21Rect);

        Rect cell22Rect = new Rect(ave_w * 2, ave_h * 2, ave_w * 3, ave_h * 3);
        rectMap.put(cell22Ids, cell22Rect);

        Rect cell30Rect = new Rect(0, ave_h * 3, ave_w, ave_h * 4);
        rectMap.put(cell30Ids, cell30Rect);

        Rect cell31Rect = new Rect(ave_w, ave_h * 3, ave_w * 2, ave_h * 4);
        rectMap.put(cell31Ids, cell31Rect);

        Rect cell32Rect = new Rect(ave_w * 2, ave_h * 3, ave_w * 3, ave_h * 4);
        rectMap.put(cell32Ids, cell32Rect);
    }

    public DisplayMetrics getWindowDisplayMetrics(Context ctx) {
        Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();

        // Real metrics include system-bar areas, so the grid spans the whole physical display.
        display.getRealMetrics(dm);

        return dm;
    }

    public void crack(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        crack(x, y);
    }

    public void crack(int x, int y) {
        // Cancelling a pending "off" keeps the effect on when a new crack follows a clear within
        // 500 ms.
        mHandler.removeCallbacks(mEffectOffRunnable);
        if (mEffectListener != null) {
            // Reporting "on" lets EffectService disable the other effect.
            mEffectListener.OnEffect(this ,true);
        }
        hasCrackOnScreen = true;
        Drawable drawable = getDrawable(x, y);
        // With FIT_XY, one cell's frames stretch over the whole layout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        crackImage = new ImageView(mActivity);
        // The cast relies on the helper returning an AnimationDrawable.
        frameAnimation = (AnimationDrawable) drawable;
        crackImage.setScaleType(ImageView.ScaleType.FIT_XY);
        crackImage.setImageDrawable(drawable);
        frameAnimation.start();
        // Starts the polling that stops the animation on its last frame.
        checkIfAnimationDone(frameAnimation);
        layoutCracks.addView(crackImage, layoutParams);
        // A 50 ms pulse.
        ((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50L);

        playSound(Crack.Type.SOFT);
    }

    private Drawable getDrawable(int x, int y) {
        AnimationDrawable animationDrawable = null;
        // The first cell containing the point wins; cells never overlap because Rect.contains
        // excludes the right and bottom edges. With no match the result is null.
        for (Map.Entry<String[], Rect> me : rectMap.entrySet()) {
            String[] ids = me.getKey();
            Rect rect = me.getValue();
            if (rect.contains(x, y)) {
                animationDrawable = AnimationaDrawableUtils.getAnimationDrawableByName(mActivity, ids, 200);
                break;
            }
        }
        return animationDrawable;
    }

    // Polls until the last frame is shown, then stops the animation.
    private void checkIfAnimationDone(final AnimationDrawable animation) {
        int timeBetweenChecks = 200;
        // new Handler() binds to the calling thread's looper, which crack supplies from the UI
        // thread. Each recheck re-posts through a fresh handler.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // With 8 frames, it rechecks every 200 ms until frame 7 is current.
                if (animation.getCurrent() != animation.getFrame(animation.getNumberOfFrames() - 1)) {
                    checkIfAnimationDone(animation);
                } else {
                    animation.stop();
                    if (crackImage.getDrawable() != null) {
                        // Detaching the callback stops the finished drawable from holding the
                        // view.
                        crackImage.getDrawable().setCallback(null);
                    }
                }
            }
        }, timeBetweenChecks);
    }


    public boolean onBackPressed() {
        boolean handle = false;
        // The back press is consumed only when a crack was visible.
        if (hasCrackOnScreen) {
            cleanCracks();
            hasCrackOnScreen = false;
            handle = true;
        }
        return handle;
    }

    @Override
    public void onSlowShake(int has) {

    }

    @Override
    public void onTurnDown() {
        try {
            // Only marks the state; the clearing waits for onTurnUp.
            needClean = true;
        } catch (Exception e) {
        }
    }

    @Override
    public void onTurnUp() {
        try {
            if (needClean) {
                cleanCracks();
                hasCrackOnScreen = false;
                needClean = false;
                isShaked = false;
            }
        } catch (Exception e) {
        }
    }

    public void playSound(Crack.Type type) {
        try {
            if (type == Crack.Type.SOFT) {
                // SOFT picks a random short sound and HARD a random long one. Any exception is
                // printed, not thrown.
                soundManager.playSound(crackSounds.getRandomShort().getId());
            } else if (type == Crack.Type.HARD) {
                soundManager.playSound(crackSounds.getRandomLong().getId());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void onPause() {
        // Sensor listeners stay off while paused; onResume switches them back on.
        mTurner.disable();
        mShaker.disable();
        if (hasCrackOnScreen) {
            cleanCracks();
            hasCrackOnScreen = false;
        }
        // The layout is fetched again by id and its children are unbound and removed at once,
        // without waiting for the fade.
        unbindDrawables(mActivity.findViewById(ResourceUtil.getId(mActivity, "ck_layoutCracks")));
    }

    public void onResume() {
        mTurner.enable();
        mShaker.enable();
        // Re-applies fast shake level 10 on each resume.
        mShaker.setFastShakeLevel(10);
    }

    public void onDestroy() {
        try {
            // One try covers every step, so an exception in any step skips the steps after it
            // silently.
            soundManager.release();
            mTurner.unregister();
            mShaker.unregister();
            mActivity = null;
            mEffectListener = null;
        } catch (Exception e) {
        }
    }

    /**
     * Depth-first: it clears each background callback, then empties every ViewGroup except
     * AdapterViews, whose removeAllViews is unsupported. Image drawables are not touched.
     */
    public synchronized void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if ((view instanceof ViewGroup)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                if (!(view instanceof AdapterView)) {
                    ((ViewGroup) view).removeAllViews();
                }
            }
        }
    }

    public void dispatchTouchEvent(MotionEvent event) {
        if (mIsEnable) {
            onTouchEvent(event);
        } else {
            // The cancelled copy resets the detector's gesture state, such as a pending long
            // press, without triggering anything. The copy is recycled after use.
            MotionEvent event1 = MotionEvent.obtain(event);
            event1.setAction(MotionEvent.ACTION_CANCEL);
            onTouchEvent(event1);
            event1.recycle();
        }
    }

    private void onTouchEvent(MotionEvent event) {
        mGesture.onTouchEvent(event);
    }

    public void enable(boolean enable) {
        mIsEnable = enable;
        // Disabling clears a visible crack, which still posts the delayed "off" report.
        if (!enable) {
            if (hasCrackOnScreen) {
                cleanCracks();
                hasCrackOnScreen = false;
            }
        }
    }
}
