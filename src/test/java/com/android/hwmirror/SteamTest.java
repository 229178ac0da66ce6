/*
 * Robolectric tests of the steam effect, driven by Phone's fake microphone and checked by reading
 * the fog's alpha from real pixels. A blow fogs the mirror and hides the bars, a drag wipes only
 * under its stroke, back clears the fog, and a second blow during the fade-in clears it and leaves
 * nothing scheduled. Further tests cover leaving right after the fade-in, a denied microphone,
 * RecordThread's level rule, and steam blocking the crack.
 */
package com.android.hwmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.hwmirror.steamy.utils.RecordThread;
import com.uoreqyia.xcmvbklsa.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SteamTest {
    @Rule
    public Phone phone = new Phone();

    /**
     * The fog's alpha at (x, y) as the screen shows it. A drawing pass erases the strokes for the
     * pass after it.
     */
    private static int fogAlpha(Mirror mirror, int x, int y) {
        View fog = ((ViewGroup) mirror.findViewById(R.id.ck_layoutFogs)).getChildAt(0);
        Bitmap screen = null;
        // Each pass draws into a fresh 320×470 bitmap and only the second is read; that size
        // covers every point probed, up to (260, 400).
        for (int i = 0; i < 2; i++) {
            screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
            fog.draw(new Canvas(screen));
        }
        return Color.alpha(screen.getPixel(x, y));
    }

    private static int cracks(Mirror mirror) {
        return ((ViewGroup) mirror.findViewById(R.id.ck_layoutCracks)).getChildCount();
    }

    private void blowAndWait() throws InterruptedException {
        phone.blow();
        idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void blowFogsTheMirrorAndHidesTheBars() throws Exception {
        Mirror mirror = phone.start();
        // Before any blow the fog is fully transparent.
        assertEquals(0, fogAlpha(mirror, 160, 240));

        // The blow is followed by 2 s of looper time, so the fade-in has finished before checking.
        blowAndWait();
        assertEquals(View.INVISIBLE, MirrorTest.bars(mirror));
        assertTrue(fogAlpha(mirror, 160, 240) > 0);
    }

    @Test
    public void dragWipesTheFogUnderTheStroke() throws Exception {
        Mirror mirror = phone.start();
        blowAndWait();

        // A stroke from x 60 to x 260 along y 240, sent with no looper time between the events.
        phone.touch(MotionEvent.ACTION_DOWN, 60, 240);
        phone.touch(MotionEvent.ACTION_MOVE, 160, 240);
        phone.touch(MotionEvent.ACTION_MOVE, 260, 240);
        phone.touch(MotionEvent.ACTION_UP, 260, 240);
        assertEquals(0, fogAlpha(mirror, 160, 240));
        // Well away from the stroke, at y 400, the fog must remain.
        assertTrue(fogAlpha(mirror, 160, 400) > 0);
    }

    @Test
    public void backClearsTheFog() throws Exception {
        Mirror mirror = phone.start();
        blowAndWait();

        mirror.onBackPressed();
        // Back is used by the steam effect, so the activity must not finish.
        assertFalse(mirror.isFinishing());
        idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, fogAlpha(mirror, 160, 240));
        assertEquals(View.VISIBLE, MirrorTest.bars(mirror));
    }

    @Test
    public void secondBlowDuringTheFadeInClearsTheMirrorAndEndsItsCheck() throws Exception {
        Mirror mirror = phone.start();
        phone.blow();
        phone.blow();
        idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, fogAlpha(mirror, 160, 240));
        assertEquals(View.VISIBLE, MirrorTest.bars(mirror));
        // The test takes Duration.ZERO as meaning nothing is left queued on the main looper, so
        // the fade-in's check must have ended.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void leavingRightAfterTheFadeInEndsQuietly() throws Exception {
        phone.start();
        phone.blow();
        // The fade-in has shown its last frame, and its check is still due.
        idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Leaves with no paused time; the test passes as long as nothing throws while the last
        // second of looper time runs.
        phone.leave(0);
        idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void blowLeavesTheMirrorClearWhenTheMicrophoneIsRefused() throws Exception {
        Mirror mirror = phone.start(Manifest.permission.CAMERA);
        // With only the camera granted, Mirror must have asked for the microphone as the second
        // requested permission.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(mirror).getLastRequestedPermission().requestedPermissions[1]);
        // Feeds in the result by hand: camera granted and microphone denied, which goes down the
        // clearSteamOnStatus path.
        mirror.onRequestPermissionsResult(0,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        blowAndWait();
        assertEquals(View.VISIBLE, MirrorTest.bars(mirror));
        assertEquals(0, fogAlpha(mirror, 160, 240));
    }

    private static short[] samples(int level) {
        // 4000 samples all at one level, matching the length passed to doProcessRecordBuffer.
        short[] samples = new short[4000];
        Arrays.fill(samples, (short) level);
        return samples;
    }

    @Test
    public void recordThreadReportsABlowOnlyOnceALevelIsStoredAndItIs20dBOverTheirAverage() {
        final List<Integer> reports = new ArrayList<>();
        // The handler runs on the main looper, so reports appear only after the looper is idled;
        // it records what, then arg1, for each message.
        RecordThread thread = new RecordThread(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reports.add(msg.what);
                reports.add(msg.arg1);
            }
        });

        // 17 dB with nothing stored yet, then 31 dB: under 17 + 20.
        thread.doProcessRecordBuffer(samples(10), 4000);
        thread.doProcessRecordBuffer(samples(50), 4000);
        idleMainLooper(0, TimeUnit.MILLISECONDS);
        assertEquals(Collections.emptyList(), reports);
        // 77 dB: over the average 24 + 20.
        thread.doProcessRecordBuffer(samples(10000), 4000);
        idleMainLooper(0, TimeUnit.MILLISECONDS);
        // Exactly one message must arrive, carrying what 1 and arg1 55.
        assertEquals(Arrays.asList(1, 55), reports);
    }

    @Test
    public void steamDisablesTheCrackUntilItIsOff() throws Exception {
        Mirror mirror = phone.start();
        blowAndWait();

        phone.touch(MotionEvent.ACTION_DOWN, 160, 240);
        idleMainLooper(510, TimeUnit.MILLISECONDS);
        // While the fog is on, a long press must add no crack.
        assertEquals(0, cracks(mirror));

        mirror.onBackPressed();
        idleMainLooper(100, TimeUnit.MILLISECONDS);
        phone.touch(MotionEvent.ACTION_DOWN, 160, 240);
        idleMainLooper(510, TimeUnit.MILLISECONDS);
        // Once back has cleared the steam, the same long press must add one crack.
        assertEquals(1, cracks(mirror));
    }
}
