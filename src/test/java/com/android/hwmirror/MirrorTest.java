/*
 * Robolectric tests of Mirror's camera preview, zoom, brightness and bar toggling, each starting
 * from Phone's default state with both permissions granted. Taps go through Phone.touch and
 * buttons through performClick, and the results are read from the camera parameters, the window
 * attributes and the views' visibility.
 */
package com.android.hwmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;

import com.android.hwmirror.control.ZoomControl;
import com.uoreqyia.xcmvbklsa.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
    @Rule
    public Phone phone = new Phone();

    /**
     * Reads Mirror's private camera field by reflection, so renaming mCamera breaks these tests.
     */
    private static Camera camera(Mirror mirror) {
        return ReflectionHelpers.getField(mirror, "mCamera");
    }

    private static int zoom(Mirror mirror) {
        return camera(mirror).getParameters().getZoom();
    }

    /**
     * The visibility that the zoom and brightness bars share.
     */
    static int bars(Mirror mirror) {
        // Fails if the two bars ever differ, so each visibility check also covers them moving
        // together.
        assertEquals(mirror.findViewById(R.id.zoombar).getVisibility(),
                mirror.findViewById(R.id.brightnessbar).getVisibility());
        return mirror.findViewById(R.id.zoombar).getVisibility();
    }

    private static float brightness(Mirror mirror) {
        return mirror.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void startPreviewsFrontCameraAndShowsBars() {
        Mirror mirror = phone.start();

        // Phone registers a back camera at 0 and a front one at 1, so Mirror must pick camera 1.
        assertEquals(Phone.FRONT_CAMERA, ShadowCamera.getLastOpenedCameraId());
        ShadowCamera camera = shadowOf(camera(mirror));
        assertTrue(camera.isPreviewing());
        assertSame(((SurfaceView) mirror.findViewById(R.id.preview)).getHolder(), camera.getPreviewDisplay());
        assertEquals(View.VISIBLE, bars(mirror));
    }

    @Test
    public void zoomButtonAndDoubleTapZoomTheCamera() {
        Mirror mirror = phone.start();

        mirror.findViewById(R.id.zoombar_plus).performClick();
        // One plus click steps zoom from 0 to 1; the double taps after it must then give 0 and
        // then 10.
        assertEquals(1, zoom(mirror));
        doubleTap();
        assertEquals(0, zoom(mirror));
        doubleTap();
        assertEquals(10, zoom(mirror));
    }

    private void doubleTap() {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            phone.touch(action, 160, 240);
            // Each of the four events is 50 ms after the last; the final 500 ms lets delayed
            // gesture callbacks run before the zoom is read.
            idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void brightnessButtonsStepTheWindowBrightnessWithinItsRange() {
        Mirror mirror = phone.start();
        View brighter = mirror.findViewById(R.id.brightnessbar_plus);
        View dimmer = mirror.findViewById(R.id.brightnessbar_minus);

        brighter.performClick();
        // Starts from no window brightness, read as 0.5; one step up gives 0.6.
        assertEquals(0.6f, brightness(mirror), 0.001f);
        for (int i = 0; i < 6; i++) {
            dimmer.performClick();
        }
        // Six steps down go 0.5, 0.4, 0.3, 0.2, 0.1, and the sixth is clamped at 0.1.
        assertEquals(0.1f, brightness(mirror), 0.001f);
        for (int i = 0; i < 10; i++) {
            brighter.performClick();
        }
        // Nine steps up from 0.1 reach 1.0, and the tenth is clamped.
        assertEquals(1f, brightness(mirror), 0.001f);
    }

    @Test
    public void singleTapHidesTheBarsAndTheNextShowsThem() {
        Mirror mirror = phone.start();

        singleTap();
        assertEquals(View.INVISIBLE, bars(mirror));
        singleTap();
        assertEquals(View.VISIBLE, bars(mirror));
    }

    private void singleTap() {
        phone.touch(MotionEvent.ACTION_DOWN, 160, 240);
        idleMainLooper(50, TimeUnit.MILLISECONDS);
        phone.touch(MotionEvent.ACTION_UP, 160, 240);
        // The 300 ms wait after the up lets the tap count as single, with no second tap following.
        idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void zoomBarStaysWithinItsRangeAndSnapsBackWhenRefused() {
        Mirror mirror = phone.start();
        View plus = mirror.findViewById(R.id.zoombar_plus);
        View minus = mirror.findViewById(R.id.zoombar_minus);
        SeekBar bar = mirror.findViewById(R.id.zoombar_seekbar);

        minus.performClick();
        // Minus at 0 must leave the bar at 0.
        assertEquals(0, bar.getProgress());
        for (int i = 0; i < 12; i++) {
            plus.performClick();
        }
        // Twelve plus clicks must stop at 10 on both the bar and the camera.
        assertEquals(10, bar.getProgress());
        assertEquals(10, zoom(mirror));

        ZoomControl refusing = new ZoomControl();
        // Bound to the same bar views, so the next minus click reaches this refusing listener
        // instead of Mirror's.
        refusing.initialize(mirror.findViewById(R.id.zoombar), camera(mirror).getParameters());
        refusing.setListener(new ZoomControl.OnZoomBarChangedListener() {
            @Override
            public boolean onZoomChanged(int progress) {
                return false;
            }

            @Override
            public void onZoomStoped(int zoomtimes) {
            }
        });
        minus.performClick();
        // Because the change was refused, the bar must snap back to 10 and the camera must keep
        // zoom 10.
        assertEquals(10, bar.getProgress());
        assertEquals(10, zoom(mirror));
    }
}
