/*
 * Robolectric tests of the crack effect driven through the real Mirror. A long press must add one
 * cracked-glass animation with a sound and a vibration and hide the bars, and back must first
 * remove the crack rather than leave. Separate tests check that a sound played before its load
 * plays nothing, and that the turn listener reports a turn only when the device reaches the
 * opposite face, with a face-down-then-up turn also clearing a crack.
 */
package com.android.hwmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.hwmirror.broken.listener.TurnListener;
import com.android.hwmirror.broken.models.CrackSoundCollection;
import com.android.hwmirror.broken.sounds.SoundManager;
import com.uoreqyia.xcmvbklsa.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CrackTest {
    @Rule
    public Phone phone = new Phone();

    /**
     * Sends only a down with no up, then advances the main looper 510 ms so the delayed long-press
     * action can run.
     */
    private void longPress(float x, float y) {
        phone.touch(MotionEvent.ACTION_DOWN, x, y);
        idleMainLooper(510, TimeUnit.MILLISECONDS);
    }

    @Test
    public void longPressCracksTheTouchedCellUntilBack() {
        // The crack sound loads in an AsyncTask; run it at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Mirror mirror = phone.start();

        longPress(50, 50);
        // Each crack adds one ImageView to this layout.
        ViewGroup cracks = mirror.findViewById(R.id.ck_layoutCracks);
        assertEquals(1, cracks.getChildCount());
        AnimationDrawable frames = (AnimationDrawable) ((ImageView) cracks.getChildAt(0)).getDrawable();
        // Eight frames in order; at i = 0 the expected resource name is ck_a01 and at i = 7 it is
        // ck_a08.
        assertEquals(8, frames.getNumberOfFrames());
        for (int i = 0; i < 8; i++) {
            assertEquals("ck_a0" + (i + 1), mirror.getResources().getResourceEntryName(
                    shadowOf(frames.getFrame(i)).getCreatedFromResId()));
        }
        // The long press must vibrate for 50 ms.
        assertEquals(50, shadowOf((Vibrator) mirror.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Reaches the SoundPool through private fields in a chain from mEffectService to
        // mCrackService, soundManager and soundPool; renaming any of them breaks this test.
        SoundPool sounds = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(mirror, "mEffectService"), "mCrackService"), "soundManager"), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.ck_crack));
        assertEquals(View.INVISIBLE, MirrorTest.bars(mirror));

        // The first back is used by the effect, so the activity must not finish; the bars stay
        // hidden until 510 ms later, when the crack is gone.
        mirror.onBackPressed();
        assertFalse(mirror.isFinishing());
        assertEquals(View.INVISIBLE, MirrorTest.bars(mirror));
        idleMainLooper(510, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, MirrorTest.bars(mirror));
        assertEquals(0, cracks.getChildCount());
    }

    @Test
    public void aSoundPlayedBeforeItHasLoadedPlaysNothing() {
        // The load never runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        Context app = RuntimeEnvironment.getApplication();
        SoundManager sounds = new SoundManager();
        sounds.initSounds(app, CrackSoundCollection.getInstance(app));
        // playSound must return 0 for a sound that has not loaded yet.
        assertEquals(0, sounds.playSound(CrackSoundCollection.getInstance(app).getRandomShort().getId()));
    }

    /**
     * Only z carries gravity; +9.8 is lying face up and -9.8 face down.
     */
    private static SensorEvent gravity(float z) {
        return SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 0, z})
                .build();
    }

    @Test
    public void turnIsReportedOnlyFromTheOppositeStateAndFaceDownThenUpClearsACrack() {
        Mirror mirror = phone.start();
        final List<String> turns = new ArrayList<>();
        TurnListener listener = new TurnListener(mirror, new TurnListener.OnTurnListener() {
            @Override
            public void onTurnDown() {
                turns.add("down");
            }

            @Override
            public void onTurnUp() {
                turns.add("up");
            }
        });
        // Readings of ±8.9 and 0 never change state while ±9.8 do, and a repeat of the current
        // state reports nothing. So of these nine readings only the third reports down and only
        // the eighth reports up.
        for (float z : new float[]{9.8f, 9.8f, -9.8f, -9.8f, 8.9f, -9.8f, 0f, 9.8f, -8.9f}) {
            listener.onSensorChanged(gravity(z));
        }
        assertEquals(Arrays.asList("down", "up"), turns);

        longPress(160, 240);
        assertEquals(View.INVISIBLE, MirrorTest.bars(mirror));
        SensorManager sensors = (SensorManager) mirror.getSystemService(Context.SENSOR_SERVICE);
        // Sent through the SensorManager so the listener Mirror registered receives them: face up,
        // face down, face up again.
        for (float z : new float[]{9.8f, -9.8f, 9.8f}) {
            shadowOf(sensors).sendSensorEventToListeners(gravity(z));
        }
        idleMainLooper(510, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, MirrorTest.bars(mirror));
        assertEquals(0, ((ViewGroup) mirror.findViewById(R.id.ck_layoutCracks)).getChildCount());
        // With the crack gone, back leaves the mirror.
        mirror.onBackPressed();
        assertTrue(mirror.isFinishing());
    }
}
