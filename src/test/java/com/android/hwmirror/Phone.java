/*
 * Test rule that builds the device Mirror runs on and drives it. start registers the cameras with
 * zoom parameters, an accelerometer and a fake microphone, grants the chosen permissions, brings
 * Mirror to the resumed state and creates its preview surface. touch, blow and leave then stand in
 * for the user, and after closes Mirror if leave did not.
 */
package com.android.hwmirror;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.uoreqyia.xcmvbklsa.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host: plays the phone that Android starts Mirror on, under Robolectric. A back and a front
 * camera whose parameters have zoom, an accelerometer, a microphone, a finger on the screen, the
 * permissions that the user allowed and the preview surface that the system creates. Mirror is
 * closed again after each test.
 */
public class Phone extends ExternalResource {
    /**
     * Also checked by MirrorTest against the camera Mirror opened.
     */
    static final int FRONT_CAMERA = 1;
    /**
     * Used as touchMajor on every injected touch.
     */
    private static final float FINGER_SIZE = 40;
    /**
     * Volatile because the recording thread reads it in readInShortArray while blow writes it from
     * the test thread.
     */
    private volatile short soundLevel = 10;
    private ActivityController<Mirror> controller;
    private Mirror mirror;

    public Mirror start() {
        // By default both the camera and the microphone are allowed.
        return start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    public Mirror start(String... allowed) {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(FRONT_CAMERA, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Camera camera = Camera.open(FRONT_CAMERA);
        Camera.Parameters params = camera.getParameters();
        params.set("zoom-supported", "true");
        // With max-zoom 30 the ratios run 100, 110 up to 400 for i = 30, 31 entries in all. The
        // camera is released so Mirror can open it, and the tests rely on Mirror later reading
        // these same parameters.
        params.set("max-zoom", 30);
        StringBuilder ratios = new StringBuilder("100");
        for (int i = 1; i <= 30; i++) {
            ratios.append(',').append(100 + 10 * i);
        }
        params.set("zoom-ratios", ratios.toString());
        camera.setParameters(params);
        camera.release();

        Application app = RuntimeEnvironment.getApplication();
        // Without an accelerometer there is no sensor for the turn listener to use.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // A microphone hands over its samples a few ms apart.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // Each read takes 5 ms; if interrupted it reports 0 samples read, and
                    // otherwise it fills the whole requested range with the current level.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, soundLevel);
                return sizeInShorts;
            }
        });
        // Only the listed permissions are granted, so start(CAMERA) leaves the microphone denied.
        shadowOf(app).grantPermissions(allowed);

        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Mirror.class).setup();
        mirror = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) mirror.findViewById(R.id.preview)).getFakeSurfaceHolder();
        // The fake holder creates no surface itself, so every registered callback is told
        // directly; Mirror's callback starts the preview here.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return mirror;
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * A finger touching the screen at (x, y).
     */
    public void touch(int action, float x, float y) {
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.touchMajor = FINGER_SIZE;
        // Down time equals event time on every event, and the event goes straight to
        // Mirror.dispatchTouchEvent, the route that feeds both gestures and effects.
        long now = SystemClock.uptimeMillis();
        mirror.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1,
                new MotionEvent.PointerProperties[]{finger}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Someone blows into the microphone after a quiet moment, for about a second of real time in
     * which the main looper runs what the recording thread posts.
     */
    public void blow() throws InterruptedException {
        // 100 ms at the quiet level first, then level 10000 for 50 steps of 20 ms; each step idles
        // the main looper so the recording thread's messages are handled during the blow.
        Thread.sleep(100);
        soundLevel = 10000;
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        soundLevel = 10;
    }

    /**
     * The user leaves Mirror: it pauses, stays paused for the given time, then stops and is
     * destroyed.
     */
    public void leave(long pausedMillis) {
        controller.pause();
        ShadowLooper.idleMainLooper(pausedMillis, TimeUnit.MILLISECONDS);
        controller.stop().destroy();
        // Cleared so after does not pause and destroy the activity a second time.
        controller = null;
    }

    @Override
    protected void after() {
        // Tears down only an activity that a test started and did not leave.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }
}
