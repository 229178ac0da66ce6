/*
 * Runs a full-screen front-camera mirror whose preview starts only once both the camera is open
 * and the preview surface exists, in whichever order those arrive. onCreate wires the surface
 * callback, the brightness bar, the gesture detector and the effect service, and opens the camera
 * at once when already permitted; otherwise onRequestPermissionsResult opens it later. Every touch
 * goes to the gestures and the effect service before the views. Effects switching on hide both
 * bars through OnEffect. Back is offered to the effect service first, and over the lock screen the
 * activity finishes only after the covering window has started.
 */
package com.android.hwmirror;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.android.hwmirror.control.MirrorControl;
import com.android.hwmirror.control.ZoomControl;
import com.android.hwmirror.secureexit.SecureCameraTransition;
import com.android.hwmirror.secureexit.TransitionStartCallback;
import com.uoreqyia.xcmvbklsa.R;

import java.io.IOException;

/**
 * Shows the front camera full screen and joins the zoom and brightness bars, the taps and the
 * crack and steam effects.
 */
public class Mirror extends Activity implements SurfaceHolder.Callback,
        ZoomControl.OnZoomBarChangedListener, MirrorControl.OnBrightnessBarChangedListener,
        PreviewGesture.Callback, EffectService.Lisenter {
    private static final String TAG = Mirror.class.getSimpleName();
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private boolean mSurfaceCreated = false;
    /**
     * Starts true because both bars are visible when the layout is first shown; showBars keeps it
     * in step so a single tap toggles from the real state.
     */
    private boolean mBarsShown = true;
    private ZoomControl mZoomControl = new ZoomControl();
    private MirrorControl mMirrorControl = new MirrorControl();
    private PreviewGesture mPreviewGesture;
    private EffectService mEffectService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mirror);
        mHolder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
        mHolder.addCallback(this);
        mMirrorControl.initialize(findViewById(R.id.brightnessbar));
        mMirrorControl.setListener(this);
        mPreviewGesture = new PreviewGesture(this, this);
        mEffectService = new EffectService(this, this);
        if (isGranted(Manifest.permission.CAMERA)) {
            openCamera();
        }
        // The request also goes out when the camera is granted but the microphone is not, so the
        // camera may be asked for again; both answers come back through
        // onRequestPermissionsResult.
        if (!isGranted(Manifest.permission.CAMERA) || !isSteamyOn()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    private boolean isGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The steam effect depends only on the microphone permission, so this reads that grant and
     * nothing else.
     */
    public boolean isSteamyOn() {
        return isGranted(Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissions and grantResults are index-aligned, so entry i of one answers entry i of the
        // other; any other permission in the result is ignored.
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                // The null check stops a second open when onCreate already opened the camera and
                // CAMERA reappears in the result.
                if (granted && mCamera == null) {
                    openCamera();
                }
            } else if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                if (granted) {
                    mEffectService.startSteamyService();
                } else {
                    mEffectService.clearSteamOnStatus();
                }
            }
        }
    }

    private void openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The mCamera == null condition ends the loop at the first front camera; with a back
        // camera at 0 and a front one at 1, camera 1 is opened. With no front camera mCamera stays
        // null and the zoom bar is never initialised.
        for (int i = 0; i < Camera.getNumberOfCameras() && mCamera == null; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCamera = Camera.open(i);
            }
        }
        if (mCamera != null) {
            // The zoom bar is sized from the opened camera's parameters, so it can only be set up
            // here, after the open succeeds.
            mZoomControl.initialize(findViewById(R.id.zoombar), mCamera.getParameters());
            mZoomControl.setListener(this);
            startPreview();
        }
    }

    private void startPreview() {
        // Called from both openCamera and surfaceCreated; whichever happens second finds both
        // conditions true and really starts the preview. If setPreviewDisplay throws, the error is
        // logged and no preview starts.
        if (mCamera != null && mSurfaceCreated) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                Log.e(TAG, "setPreviewDisplay failed", e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes a later startPreview wait for a new surface; the camera itself
        // stays open until onDestroy.
        mSurfaceCreated = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Both receivers see every event regardless of what they return, and the views still get
        // it afterwards through super.
        mPreviewGesture.onTouchEvent(ev);
        mEffectService.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Effects are enabled only between onResume and onPause.
        mEffectService.enable(true);
    }

    @Override
    protected void onPause() {
        mEffectService.enable(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mEffectService.onDestroy();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A true answer means the effect service used the back press, for example to end an active
        // effect, so the activity stays.
        if (mEffectService.onBackPressed()) {
            return;
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardLocked()) {
            // Over the lock screen the overlay covers the screen before the mirror goes.
            new SecureCameraTransition(this).startTransitionWindow(-1, new TransitionStartCallback() {
                @Override
                public void onTransitionStarted() {
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onZoomChanged(int progress) {
        // The bar progress is used directly as the camera's zoom index; returning true accepts the
        // change.
        Camera.Parameters params = mCamera.getParameters();
        params.setZoom(progress);
        mCamera.setParameters(params);
        return true;
    }

    @Override
    public void onZoomStoped(int zoomtimes) {
        Log.v(TAG, "onZoomStoped zoom ratio:" + zoomtimes);
    }

    @Override
    public boolean onBrightnessChanged(boolean increase) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // -1 means the window has no brightness of its own yet.
        float brightness = params.screenBrightness < 0 ? 0.5f : params.screenBrightness;
        // Example: with no window brightness yet, a step up gives 0.5 + 0.1 = 0.6. The result is
        // clamped to 0.1 to 1, so six steps down from 0.6 stop at 0.1 and never reach 0.
        brightness += increase ? 0.1f : -0.1f;
        params.screenBrightness = Math.max(0.1f, Math.min(1f, brightness));
        getWindow().setAttributes(params);
        return true;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        showBars(!mBarsShown);
        return true;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        // The zoom control is only initialised once a camera is open, so a double tap without one
        // is ignored but still reported as handled.
        if (mCamera != null) {
            mZoomControl.onDoubleTap();
        }
        return true;
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY) {
        // A drag belongs to the effects: it wipes the fog.
        return false;
    }

    @Override
    public void OnEffect(boolean isOn) {
        // The bars are hidden while an effect is on and shown when it goes off, overriding any
        // earlier single-tap state.
        showBars(!isOn);
    }

    private void showBars(boolean show) {
        mBarsShown = show;
        if (show) {
            mZoomControl.show();
            mMirrorControl.show();
        } else {
            mZoomControl.hide();
            mMirrorControl.hide();
        }
    }
}
