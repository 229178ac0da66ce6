/*
 * Builds frame-by-frame animations from drawable resource names.
 */
package com.android.hwmirror.broken.utils;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;

import com.android.hwmirror.util.ResourceUtil;

public class AnimationaDrawableUtils {

    /**
     * A one-shot animation of the named drawables in the given order, each shown duration ms.
     */
    public static AnimationDrawable getAnimationDrawableByName(Context context, String[] names, int duration) {
        AnimationDrawable animationDrawable = new AnimationDrawable();
        // One-shot, so the animation stops on its last frame instead of looping.
        animationDrawable.setOneShot(true);
        for (String name : names) {
            // Frames are added in array order, so names[0] plays first; an empty array gives an
            // animation with no frames.
            animationDrawable.addFrame(context.getDrawable(ResourceUtil.getDrawableId(context, name)), duration);
        }
        return animationDrawable;
    }
}
