/*
 * View fading and dp-to-pixel helpers.
 */
package com.android.hwmirror.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;

public class Util {
    /**
     * Milliseconds, used for both fade directions.
     */
    private static final int FADE_DURATION = 300;

    public static void fadeIn(View view) {
        // Made visible first, otherwise the fade-in animation would run on a view that draws
        // nothing.
        view.setVisibility(View.VISIBLE);
        fade(view, 0f, 1f);
    }

    /**
     * The view is hidden at once, so it takes no taps, and the fade still shows while it runs.
     */
    public static void fadeOut(View view) {
        view.setVisibility(View.INVISIBLE);
        fade(view, 1f, 0f);
    }

    private static void fade(View view, float from, float to) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(FADE_DURATION);
        view.startAnimation(animation);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // giving 5 instead of the truncated 4.
        return (int) (dpValue * scale + 0.5f);
    }
}
