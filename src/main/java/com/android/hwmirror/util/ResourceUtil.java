/*
 * Thin wrappers over Resources.getIdentifier, each fixing the resource type so callers pass only a
 * name.
 */
package com.android.hwmirror.util;

import android.content.Context;

/**
 * Looks up the id of a resource by its name and type in the app's own package.
 */
public class ResourceUtil {

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getAnimid(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    public static int getRawId(Context context, String name) {
        return getIdentifier(context, name, "raw");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource matches, so a wrong name shows up as id 0 at
        // the caller rather than as an exception here.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
