/*
 * Robolectric tests that back over the lock screen puts up one covering overlay before finishing
 * and removes it later, and that back when unlocked finishes with no overlay. The overlay is found
 * by counting SecureExitComponent views held by the shadow window manager.
 */
package com.android.hwmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.android.hwmirror.secureexit.SecureExitComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SecureExitTest {
    @Rule
    public Phone phone = new Phone();

    /**
     * Counts only SecureExitComponent views, so other windows do not affect the result.
     */
    private static int overlays() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        int overlays = 0;
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            if (view instanceof SecureExitComponent) {
                overlays++;
            }
        }
        return overlays;
    }

    @Test
    public void backOverTheLockScreenCoversTheScreenThenFinishes() {
        Mirror mirror = phone.start();
        // Locking the shadow keyguard makes Mirror take the overlay path on back.
        shadowOf((KeyguardManager) mirror.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);

        mirror.onBackPressed();
        idleMainLooper(100, TimeUnit.MILLISECONDS);
        // 100 ms after back, exactly one overlay must exist and the activity must be finishing.
        assertEquals(1, overlays());
        assertTrue(mirror.isFinishing());
        idleMainLooper(5, TimeUnit.SECONDS);
        // Five seconds later the overlay must be gone.
        assertEquals(0, overlays());
    }

    @Test
    public void backWhenUnlockedFinishesWithNoOverlay() {
        Mirror mirror = phone.start();

        mirror.onBackPressed();
        idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(mirror.isFinishing());
        // Unlocked, back takes the plain path, so no overlay is ever added.
        assertEquals(0, overlays());
    }
}
